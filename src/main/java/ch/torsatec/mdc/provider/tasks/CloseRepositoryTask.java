/*
 * Closes transportation groups in the background. For each group key passed to execute, it finds
 * the contracts linked through the group's positions. It asks the content provider to close every
 * position of each contract, then the contract itself. Finally it renames the group and marks it
 * closed. The new name adds the earliest and latest contractDate1 of those contracts, and the task
 * returns these names in the same order as the keys.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.mdc.provider.contracts.Contracts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CloseRepositoryTask extends AsyncTask<String, Void, String[]> {
	
	private static final String TAG = CloseRepositoryTask.class.getSimpleName();
	
	/**
	 * DF formats the start of the span with day, month and year. DF1 formats only the clock time
	 * of the end, so the end shows no date.
	 */
	private static final DateFormat DF = new SimpleDateFormat("dd.MM.yy HH:mm");
	private static final DateFormat DF1 = new SimpleDateFormat("HH:mm");
	
	private final Context context;
	
	
	
	/**
	 * The context supplies the ContentResolver used for every query, provider call and update in
	 * doInBackground.
	 */
	protected CloseRepositoryTask(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	protected String[] doInBackground(String... params) {
		
		// There is one slot per key, so result[n] always belongs to params[n].
		String[] result = new String[params.length];
		
		for (int n = 0; n < params.length; n++) {
			
			String orderGroupKey = params[n];
			Log.d(TAG, "close group " + orderGroupKey);
			
			// get all contracts of orderGroup
			Set<Long> contractIds = new HashSet<Long>();
			
			Cursor cursor = null;
			String orderGroupName;
			Uri orderGroupUri;
			try {
				cursor = context.getContentResolver().query(Contracts.TransportationGroupPosition.CONTENT_URI,
						new String[] { "contract._id" },
						"position.transportationGroup = ?",
						new String[] { orderGroupKey },
						null);
				
				while(cursor.moveToNext()) {
					contractIds.add(cursor.getLong(0));
				}
				
				// Looks up the group's display name and row id by key. The name is the base for
				// the new name, and the id builds the uri that the final update targets.
				Cursor cc = context.getContentResolver().query(Contracts.TransportationGroup.CONTENT_URI,
						new String[] { "name", "_id" },
						"key = ?", new String[] { orderGroupKey }, null);
				
				try {
					// Only the first matching row is read, so the key is expected to identify a
					// single group.
					cc.moveToNext();
					orderGroupName = cc.getString(0);
					orderGroupUri =	ContentUris.withAppendedId(Contracts.TransportationGroup.CONTENT_URI, cc.getLong(1));
				} finally {
					cc.close();
				}
			} finally {
				// Exceptions from close are swallowed, so cleanup does not replace an exception
				// thrown by the queries above.
				try { cursor.close(); } catch (Exception e) {}
			}
			
			// These start values let the first contract date replace both. With no contracts they
			// are never formatted, because the name is then left unchanged.
			long minDate = Long.MAX_VALUE;
			long maxDate = 0;
			
			for (Long contractId : contractIds) {
				Uri contractUri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, contractId);
				
				Log.d(TAG, "close contract " + contractUri);
				
				Cursor dates = null;
				Cursor positions = null;
				
				try {
					dates = context.getContentResolver().query(contractUri,
							new String[] { "contractDate1" },null,null,null);
					
					// Each contract row gives contractDate1 in milliseconds, later wrapped in a
					// Date. For example, dates 1000 and 500 end as minDate 500 and maxDate 1000.
					dates.moveToNext();
					long time = dates.getLong(0);
					minDate = Math.min(minDate, time);
					maxDate = Math.max(maxDate, time);
					
					// Positions are closed before their contract. Each gets a provider "close"
					// call, with its own uri also placed in the extras bundle under "uri".
					positions = context.getContentResolver().query(Contracts.Position.contentUri(contractUri),
							new String[] { "_id" }, null,null,null);
					
					while (positions.moveToNext()) {
						Uri posUri = ContentUris.withAppendedId(Contracts.Position.contentUri(contractUri), positions.getLong(0));
						
						Log.d(TAG, "close position " + posUri);
						
						Bundle bundle = new Bundle();
						bundle.putParcelable("uri", posUri);
						context.getContentResolver().call(posUri, "close", null, bundle);
					}
				}
				finally {
					try { positions.close(); } catch (Exception e) {}
					try { dates.close(); } catch (Exception e) {}
				}
				
				// The contract is closed after its cursors are released, using the same "close"
				// call and bundle shape as for positions.
				Bundle bundle = new Bundle();
				bundle.putParcelable("uri", contractUri);
				context.getContentResolver().call(contractUri, "close", null, bundle);
			}
			
			String groupName = orderGroupName;
			// With no contracts the group keeps its plain name, so the sentinels Long.MAX_VALUE
			// and 0 are never formatted.
			if (!contractIds.isEmpty()) {
				groupName = orderGroupName + " " + DF.format(new Date(minDate)) + "-" + DF1.format(new Date(maxDate));
			}
			result[n] = groupName;
			
			// This update runs last, after all positions and contracts are closed. It stores the
			// new name, closedAt as the current time in milliseconds, and isClosed as 1.
			ContentValues cv = new ContentValues();
			cv.put("name", groupName);
			cv.put("closedAt", System.currentTimeMillis());
			cv.put("isClosed", 1);
			context.getContentResolver().update(orderGroupUri, cv, null, null);
		}
		
		return result;
		
	}
}
