/*
 * Shows, in a window sized like a dialog, the contracts in OPEN or READY state dated before the
 * start of today, and returns the one the user taps to the caller. A CursorLoader queries the
 * contract provider off the main thread, and onLoadFinished hands the cursor to a
 * SimpleCursorAdapter. A view binder formats the date column as it is shown. The click handler
 * reads the tapped row by the same column positions the loader's projection sets up, puts the
 * contract URI and some row values into a result Intent, and finishes.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PickOpenContract extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id, checked in onCreateLoader and onLoadFinished so that only this loader's cursor
	 * reaches the adapter.
	 */
	private static final int OPEN_CONTRACT_LOADER = 1;
	
	/**
	 * Extra keys under which onListItemClick returns the tapped row's values to the calling
	 * activity.
	 */
	public static final String SERVER_ID_KEY = "serverId";
	public static final String CONTRACT_TYPE_KEY = "contractType";
	public static final String DATE_KEY = "contractDate";
	
	SimpleCursorAdapter listAdapter;
	
    /**
     * Day, month and four-digit year joined by dots.
     */
    static final DateFormat DF = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(this.getLayoutInflater().inflate(R.layout.open_contract_list, null));
		
		DisplayMetrics dmO = new DisplayMetrics();        
		getWindowManager().getDefaultDisplay().getMetrics(dmO);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(getWindow().getAttributes());
		// Screen size minus the margin dimensions, so the window stays inset on every side; for
		// example, a 1080 px wide screen with an 80 px margin gives a 1000 px wide window.
		params.width = dmO.widthPixels - getResources().getDimensionPixelSize(R.dimen.dialogMarginHorizontal);
		params.height = dmO.heightPixels - getResources().getDimensionPixelSize(R.dimen.dialogMarginVertical);
		getWindow().setAttributes(params);
		
		// The cursor starts as null and is set later by onLoadFinished; the two column names map
		// onto the name and date views in that order.
		listAdapter = new SimpleCursorAdapter(this, 
				R.layout.open_contract_item, 
				null, 
				new String[] {"partnerName", "contractDate1"}, 
				new int[] {R.id.name, R.id.date}, 
				0);
		listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// the date column holds epoch millis and is shown formatted
				if(columnIndex == 1) {
					((TextView)view).setText(DF.format(new Date(cursor.getLong(1))));
				} else {
					// Returning false lets the adapter bind the column as plain text, which is how
					// partnerName is shown.
					return false;
				}
				return true;
			}
		});
		setListAdapter(listAdapter);
        
        LoaderManager lm = this.getLoaderManager();
        // Starts the query, or reconnects to an existing loader with this id, which then calls
        // onCreateLoader and onLoadFinished.
        lm.initLoader(OPEN_CONTRACT_LOADER, new Bundle(), this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        int curOrientation = this.getRequestedOrientation();
        int newOrientation = Preferences.getScreenOrientation(this); 
        // Applies an orientation preference that was changed while the activity was paused.
        if(curOrientation != newOrientation) {
        	setRequestedOrientation(newOrientation);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Cursor cursor = listAdapter.getCursor();
    	// Row values are read by projection position: 1 date, 2 type, 3 server id, 4 local _id,
    	// which also forms the returned contract URI.
    	cursor.moveToPosition(position);
    	Uri contractUri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, cursor.getLong(4));
    	Intent data = new Intent();
    	data.setData(contractUri);
    	data.putExtra(DATE_KEY, cursor.getLong(1));
    	data.putExtra(CONTRACT_TYPE_KEY, cursor.getString(2));
    	data.putExtra(SERVER_ID_KEY, cursor.getString(3));
    	setResult(RESULT_OK, data);
    	finish();
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Other ids get no loader.
		if(loaderId != OPEN_CONTRACT_LOADER) return null;
		// open or ready contracts dated before the beginning of today
		CursorLoader result = new CursorLoader(this, 
				Contracts.Contract.CONTENT_URI, 
				new String[] {"partnerName", "contractDate1", "contractType", "serverId", "_id"}, 
					"contractState" + " IN (?,?)"
					+ " AND " + "contractDate1" + " < ?", 
					new String[] { 
						Integer.toString(Contracts.Contract.ContractState.OPEN.ordinal()), 
						Integer.toString(Contracts.Contract.ContractState.READY.ordinal()),
						Long.toString(DateHelper.bod(new Date()).getTime())
						},
				"contractDate1" + " ASC"
				);
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(loader.getId() == OPEN_CONTRACT_LOADER) {
			listAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
