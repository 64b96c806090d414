/*
 * Loads contract types from the configuration provider, ordered by descending orderingPriority and
 * then by name, and returns them as a ContractTypeData array. Types whose id is in the hidden set
 * from Preferences are dropped unless includeHiddenTypes is set. The static helpers call
 * doInBackground directly, so the query runs on the calling thread.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LoadContractTypeTask extends AsyncTask<Void, Void, ContractTypeData[]> {

	private final Context context;
	private final boolean includeHiddenTypes;

	public static ContractTypeData[] getContractTypeData(Context context) {
		return new LoadContractTypeTask(context).doInBackground();
	}

	public static ContractTypeData[] getContractTypeData(Context context, boolean includeHiddenTypes) {
		return new LoadContractTypeTask(context, includeHiddenTypes).doInBackground();
	}

	public LoadContractTypeTask(Context context) {
		this(context, false);
	}

	public LoadContractTypeTask(Context context, boolean includeHiddenTypes) {
		this.context = context;
		this.includeHiddenTypes = includeHiddenTypes;
	}

	@Override
	protected ContractTypeData[] doInBackground(Void... params) {
		final Set<String> hiddenReportTypes;
		// An empty set makes the contains check below reject nothing, so every row is kept.
		if(includeHiddenTypes) {
			hiddenReportTypes = Collections.emptySet();
		}
		else {
			hiddenReportTypes = Preferences.getHiddenReporttypes(context);
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query( 
				Configuration.ContractType.CONTENT_URI, 
				ContractTypeData.PROJECTION, 
				null, 
				null,
				"orderingPriority DESC, name ASC ");

			if (cursor != null) {
				List<ContractTypeData> types = new ArrayList<>();
	
				while (cursor.moveToNext()) {
					// Each row becomes a ContractTypeData before filtering, because the id used
					// for the hidden check comes from that object.
					ContractTypeData ctData = new ContractTypeData(cursor, context.getContentResolver());
					if(!hiddenReportTypes.contains(ctData.getContractTypeId())) {
						types.add(ctData);
					}
				}
	
				return types.toArray(new ContractTypeData[0]);
			}
		} finally {
			try {
				cursor.close();
			} catch(Exception e) {/* ignore */}
		}

		// Reached only when the query returned a null cursor; the close above then fails on null
		// and is ignored.
		return new ContractTypeData[0];
	}
}
