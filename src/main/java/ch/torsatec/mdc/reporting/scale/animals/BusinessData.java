/*
 * Indexes the loaded animals so that a number entered at the scale resolves to one animal, and
 * stores weighting values on them. addAnimal fills two maps: one keyed by the 15-character long
 * number, and one of buckets keyed by the first four characters of the short number. findAnimal
 * checks these maps and returns either the AnimalData or an AnimalAccessState that tells the
 * caller what to ask for next.
 */
package ch.torsatec.mdc.reporting.scale.animals;

import android.util.Log;

import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessData {

	private static final String TAG = BusinessData.class.getSimpleName();
	/**
	 * Accepts only the full server id form, e.g. "TVD:AB 123.4567.8901.2". Group 1 captures the
	 * 15-character "123.4567.8901.2", which is used as the long-number key.
	 */
	private static final Pattern NR_PATTERN = Pattern
			.compile("TVD:[A-Z]+ (\\d{3}\\.\\d{4}\\.\\d{4}\\.\\d{1})");

	private final LoadContractTask.ContractData contractData;

	/**
	 * Buckets are plain arrays. Each addAnimal copies the bucket into an array one slot longer, so
	 * insertion order is kept.
	 */
	private Map<String, AnimalData[]> shortNumberMap = new HashMap<String, AnimalData[]>();
	private Map<String, AnimalData> longNumberMap = new HashMap<String, AnimalData>();

	public BusinessData(LoadContractTask.ContractData contractData) {
		this.contractData = contractData;
	}

	public LoadContractTask.ContractData getContractData() {
		return contractData;
	}

	public void addAnimal(AnimalData animal) {
		// report and skip animals whose number does not match the long format
		Matcher tvdLong = NR_PATTERN.matcher(animal.getServerId());
		if (!tvdLong.matches()) {
			Exception ex = new Exception("invalid number format "
					+ animal.getServerId());
			SupportHelper.submitException(TAG, ex);
			Log.e(TAG, "invalid number format", ex);
			return;
		}

		String longnr = tvdLong.group(1);
		String shortnr = animal.getNumberShort();
		// Example: short number "8901.2" gives the bucket key "8901". numberShort must have at
		// least four characters, or substring throws.
		String tvdCountry = shortnr.substring(0, 4);

		if (this.longNumberMap.containsKey(longnr)) {
			Exception ex = new Exception("duplicate number (different country?) "
					+ animal.getServerId());
			SupportHelper.submitException(TAG, ex);
			Log.e(TAG, "duplicate number", ex);
			return;
		}

		// The long-number entry and the bucket entry are written only for non-duplicates, so both
		// maps always index the same set of animals.
		this.longNumberMap.put(longnr, animal);

		AnimalData[] array;
		if (this.shortNumberMap.containsKey(tvdCountry)) {
			AnimalData[] curArray = shortNumberMap.get(tvdCountry);
			array = new AnimalData[curArray.length + 1];
			for (int i = 0; i < curArray.length; i++) {
				array[i] = curArray[i];
			}
			array[curArray.length] = animal;
		} else {
			array = new AnimalData[] { animal };
		}
		this.shortNumberMap.put(tvdCountry, array);
	}

	/**
	 * Returns Object, so callers must check whether they got an AnimalData or an
	 * AnimalAccessState. A full server id is looked up by its long part; any other input is
	 * handled according to its length.
	 */
	public Object findAnimal(String nr) {
		if (nr == null)
			return AnimalAccessState.INVALID_NUMBER;
		Matcher tvdLong = NR_PATTERN.matcher(nr);
		if (tvdLong.matches()) {
			if (this.longNumberMap.containsKey(tvdLong.group(1)))
				return this.longNumberMap.get(tvdLong.group(1));
			else
				return AnimalAccessState.NO_SUCH_ANIMAL;
		}

		switch (nr.length()) {
		case 6:
			String tvdCountry = nr.substring(0, 4);
			if (!shortNumberMap.containsKey(tvdCountry))
				return AnimalAccessState.NO_SUCH_ANIMAL;
			int match = 0;
			AnimalData ret = null;
			for (AnimalData a : shortNumberMap.get(tvdCountry)) {
				if (a.getNumberShort().equals(nr)) {
					ret = a;
					match++;
				}
			}
			// Several animals sharing the same six-character short number cannot be told apart
			// here, so the caller must ask for the long number.
			if (match > 1)
				return AnimalAccessState.CONTINUE_WITH_LONG_NUMBER;
			if (match == 0)
				return AnimalAccessState.NO_SUCH_ANIMAL;
			return ret;
		case 4:
			// four digits without check digit
			if (!shortNumberMap.containsKey(nr))
				return AnimalAccessState.NO_SUCH_ANIMAL;
			// E.g. "8901" resolves directly when only one animal's short number starts with it;
			// otherwise the sixth character is needed to narrow it down.
			if (shortNumberMap.get(nr).length == 1)
				return shortNumberMap.get(nr)[0];
			return AnimalAccessState.CONTINUE_WITH_CHECK_DIGIT;
		case 15:
			// normally the long number
			if (longNumberMap.containsKey(nr)) {
				return longNumberMap.get(nr);
			} else
				return AnimalAccessState.NO_SUCH_ANIMAL;
		default:
			return AnimalAccessState.INVALID_NUMBER;

		}
	}

	/**
	 * Add weighting data to an animal.
	 * 
	 * @param animal
	 *            TVD number in long format - unknown numbers are reported and
	 *            ignored
	 * @param weightKg
	 * @param valuation
	 * @param bay
	 * @param group
	 * @param comment
	 */
	public void addWeighting(String animal, Double weightKg, String valuation,
			String bay, String group, String comment) {
		AnimalData data = null;
		Matcher tvdLong = NR_PATTERN.matcher(animal);
		if (tvdLong.matches()) {
			data = this.longNumberMap.get(tvdLong.group(1));
		}

		if (data == null) {
			Exception ex = new Exception("weight for unknown animal " + animal);
			SupportHelper.submitException(TAG, ex);
			Log.e(TAG, "unknown animal", ex);
			return;
		}

		// All five fields are overwritten at once, so passing nulls, as removeWeighting does,
		// clears any earlier weighting.
		data.currentWeight = weightKg;
		data.currentBay = bay;
		data.currentComment = comment;
		data.currentGroup = group;
		data.currentValuation = valuation;
	}

	/**
	 * Removes a previously added weighting.
	 * 
	 * @param animal
	 *            - TVD number in long format. Unknown numbers are reported and
	 *            ignored
	 */
	public void removeWeighting(String animal) {
		addWeighting(animal, null, null, null, null, null);
	}

	public enum AnimalAccessState {
		CONTINUE_WITH_CHECK_DIGIT, CONTINUE_WITH_LONG_NUMBER, NO_SUCH_ANIMAL, INVALID_NUMBER;
	}

}
