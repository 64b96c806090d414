/*
 * Holds the contract, the selected position and the business produced by the matching load tasks,
 * as plain mutable state. It does no loading or checking, and each field stays null until its
 * setter is called.
 */
package ch.torsatec.mdc.reporting.position;

import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;

public class PositionModel {
	private LoadContractTask.ContractData contract;
	private LoadPositionTask.PositionData selectedPosition;
	private LoadBusinessTask.BusinessData business;

	public LoadContractTask.ContractData getContract() {
		return contract;
	}
	
	public void setContract(LoadContractTask.ContractData contract) {
		this.contract = contract;
	}
	
	public LoadPositionTask.PositionData getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(LoadPositionTask.PositionData selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public LoadBusinessTask.BusinessData getBusiness() {
		return business;
	}

	public void setBusiness(LoadBusinessTask.BusinessData business) {
		this.business = business;
	}
}
