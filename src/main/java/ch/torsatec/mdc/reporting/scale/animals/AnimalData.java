/*
 * Holds one animal's record for the scale report: its identity and history from the product table,
 * plus the values of the current weighting. There are no setters, so code in the same package
 * fills the package-private fields directly and readers use the getters.
 */
package ch.torsatec.mdc.reporting.scale.animals;

import java.util.Date;

public class AnimalData {


	String serverId;

	String numberShort; // last 6 characters of the server id
	String numberLong; // the part of the server id after the colon
	Double lastWeight;
	Date lastWeightingDate;
	Date birthDate;
	String gender;
	String breed;

	/**
	 * BusinessData.addWeighting sets these fields together from a contract position, and
	 * removeWeighting resets them all to null. They stay null for animals that have no position.
	 */
	Double currentWeight;
	String currentBay;
	String currentGroup;
	String currentValuation;
	String currentComment;

	public AnimalData() {
	}

	public String getServerId() {
		return serverId;
	}

	public String getNumberShort() {
		return numberShort;
	}

	public String getNumberLong() {
		return numberLong;
	}

	public Double getLastWeight() {
		return lastWeight;
	}

	public Date getLastWeightingDate() {
		return lastWeightingDate;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public String getGender() {
		return gender;
	}

	public String getBreed() {
		return breed;
	}

	public Double getCurrentWeight() {
		return currentWeight;
	}

	public String getCurrentBay() {
		return currentBay;
	}

	public String getCurrentGroup() {
		return currentGroup;
	}

	public String getCurrentValuation() {
		return currentValuation;
	}

	public String getCurrentComment() {
		return currentComment;
	}

}
