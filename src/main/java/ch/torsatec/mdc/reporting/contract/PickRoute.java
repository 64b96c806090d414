/*
 * Lets the user pick a transportation route in a window sized like a dialog, showing only the
 * routes assigned to the resource chosen in a spinner, and returns the picked route to the caller.
 * PrepareRoutesTask reads all routes and all resources off the main thread into a PreparedRoutes
 * holder. Its onPostExecute stores the holder, fills the spinner and chooses a first resource.
 * From then on, every spinner change calls applySelection, which rebuilds the list from the stored
 * routes. A click puts the route's order-group URI, its values and the name of its assigned
 * resource into the result Intent.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import ch.torsatec.common.mdcinterface.OrderGroupType;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.reporting.R;

public class PickRoute extends ListActivity {

    private static final String TAG = PickRoute.class.getSimpleName();

    /**
     * Extra keys for the values onListItemClick returns.
     */
    public static final String ROUTE_NAME_KEY = "name";
    public static final String ROUTE_SERVERID_KEY = "serverId";
    public static final String ROUTE_ASSIGNET_TO_KEY = "assignedTo";
    public static final String ROUTE_PLANNED_EXECUTION_AT = "nextExecutionAt";

    private static final int ROUTE_LOADER = 1;

	/**
	 * Shows each route through Route.toString, i.e. its name, in the R.id.name view of each row.
	 */
	ArrayAdapter<Route> listAdapter;
	Spinner selections;
	/**
	 * Shows each resource through Selection.toString, i.e. its name.
	 */
	ArrayAdapter<Selection> spinnerAdapter;
	
	/**
	 * Set in onPostExecute and read by applySelection and onListItemClick; it is null until the
	 * background task has finished.
	 */
	PreparedRoutes preparedRoutes;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(this.getLayoutInflater().inflate(R.layout.route_list, null));
		
        DisplayMetrics dmO = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dmO);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        // Screen size minus the margin dimensions, so the window stays inset on every side.
        params.width = dmO.widthPixels - getResources().getDimensionPixelSize(R.dimen.dialogMarginHorizontal);
        params.height = dmO.heightPixels - getResources().getDimensionPixelSize(R.dimen.dialogMarginVertical);
        getWindow().setAttributes(params);
		
		listAdapter = new ArrayAdapter<Route>(this, R.layout.route_item, R.id.name);
		
		spinnerAdapter = new ArrayAdapter<Selection>(this, android.R.layout.simple_spinner_dropdown_item);
		selections = (Spinner)findViewById(R.id.assignedTo);
		selections.setAdapter(spinnerAdapter);
		selections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Filters by the id of the resource at that position. The spinner stays empty
				// until onPostExecute has set preparedRoutes, so this cannot run before that field
				// exists.
				applySelection(spinnerAdapter.getItem(position).id);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		setListAdapter(listAdapter);
		
		new PrepareRoutesTask() {
			@Override
			protected void onPostExecute(PreparedRoutes theResult) {
				// preparedRoutes has to be set before addAll, because filling the spinner can lead
				// to the selection callback, which reads preparedRoutes.
				preparedRoutes = theResult;
				spinnerAdapter.addAll(preparedRoutes.selections);
				// prefer the configured resource, else the resource of the first route
				String selectionId = null;
				// The resource id stored in the preferences wins; with none, the first route in
				// planned-execution order gives the resource, and with no routes the list stays
				// empty.
				if(preparedRoutes.initialSelection != null) {
					selectionId = preparedRoutes.initialSelection;
				} else if (preparedRoutes.routes.length > 0) {
					selectionId = preparedRoutes.routes[0].assignedId;
				}
				if(selectionId != null) {
					for(int i=0; i<preparedRoutes.selections.length; i++) {
						if(preparedRoutes.selections[i].id.equals(selectionId)) {
							// Moves the spinner to the matching resource; if none matches, the
							// spinner keeps its position but the list is still filtered by
							// selectionId below.
							selections.setSelection(i);
							break;
						}
					}
					// Filters at once instead of waiting for the spinner callback, so the list
					// also fills when selectionId matches no spinner entry.
					applySelection(selectionId);
				}
			}
		}.execute();
    }
    
    /**
     * Replaces the list contents with the routes whose assignedId equals id. TextUtils.equals also
     * counts two nulls as equal, so a null id shows the unassigned routes.
     */
    void applySelection(String id) {
    	listAdapter.clear();
    	for(int i=0; i<preparedRoutes.routes.length; i++) {
    		if(TextUtils.equals(preparedRoutes.routes[i].assignedId, id)) {
    			listAdapter.add(preparedRoutes.routes[i]);
    		}
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        int curOrientation = this.getRequestedOrientation();
        int newOrientation = Preferences.getScreenOrientation(this); 
        if(curOrientation != newOrientation) {
        	setRequestedOrientation(newOrientation);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Route selection = listAdapter.getItem(position);
    	Intent data = new Intent();
    	// Builds the order-group content URI from the route's local _id.
    	Uri contractUri = ContentUris.withAppendedId(Configuration.OrderGroup.CONTENT_URI, selection.id);
    	data.setData(contractUri);
    	data.putExtra(ROUTE_SERVERID_KEY, selection.serverId);
    	data.putExtra(ROUTE_PLANNED_EXECUTION_AT, selection.plannedExecutionAt);
    	data.putExtra(ROUTE_NAME_KEY, selection.name);

    	// Finds the resource name for the route's assignedId; without a match the extra is left
    	// out, and with several matches the last one wins because the loop does not break.
    	for(int i=0; i<preparedRoutes.selections.length; i++) {
    		if(preparedRoutes.selections[i].id.equals(selection.assignedId)) {
    			data.putExtra(ROUTE_ASSIGNET_TO_KEY, preparedRoutes.selections[i].name);
    		}
    	}
    	setResult(RESULT_OK, data);
    	finish();
    }
    
    /**
     * Runs both provider queries on a worker thread and returns the result to onPostExecute on the
     * main thread.
     */
    class PrepareRoutesTask extends AsyncTask<Void, Void, PreparedRoutes> {

    	@Override
    	protected PreparedRoutes doInBackground(Void... args) {
    		Cursor routesCursor = null;
    		Cursor selectionCursor = null;
    		try {
    			routesCursor = PickRoute.this.getContentResolver().query(
        				Configuration.OrderGroup.CONTENT_URI, 
        				new String[] {	
        						"serverId",
        						"name", 
        						"resourceId",
        						"_id", 
        						"plannedExecutionAt",
        				}, 
        				"type" + " = ?", 
        				new String[] {Integer.toString(OrderGroupType.TRANSPORTATION_ROUTE.ordinal())},
        				"plannedExecutionAt" + " ASC");
    			
    			PreparedRoutes result = new PreparedRoutes();
    			
    			// The arrays are sized from getCount and filled in cursor order, so each index
    			// matches the sort order of its query.
    			result.routes = new Route[routesCursor.getCount()];
    			int idx = 0;
    			while(routesCursor.moveToNext()) {
    				Route r = new Route();
    				r.name = routesCursor.getString(1);
    				r.id = routesCursor.getLong(3);
    				r.plannedExecutionAt = routesCursor.getLong(4);
    				r.serverId = routesCursor.getString(0);
    				// resourceId holds the resource's server id, matching Selection.id below, and
    				// is compared with it in applySelection and onListItemClick.
    				r.assignedId = routesCursor.getString(2);
    				result.routes[idx] = r;
    				idx++;
    			}
    			
    			selectionCursor = PickRoute.this.getContentResolver().query(
    					Configuration.Resource.CONTENT_URI, 
    					new String[] {
    							"serverId", 
    							"name", 
    							},
    					null, null, "sortKey" + " asc");

    			result.selections = new Selection[selectionCursor.getCount()];
    			idx = 0;
    			while(selectionCursor.moveToNext()) {
    				Selection s = new Selection();
    				s.name = selectionCursor.getString(1);
    				s.id = selectionCursor.getString(0);
    				result.selections[idx] = s;
    				idx++;
    			}

    			// May be null, in which case onPostExecute falls back to the first route's
    			// resource.
    			result.initialSelection = Preferences.getResourceId(PickRoute.this);
    			
    			Log.d(TAG, "returning " + result.routes.length + " routes with " + result.selections.length + " selections");
				return result;
    		} finally {
    			// Each cursor is closed in its own try, so a cursor left null by a failed or
    			// skipped query throws an exception here that is ignored and does not stop the
    			// other close.
    			try {
    				routesCursor.close();
    			} catch (Exception e) {
    			}
    			try {
    				selectionCursor.close();
    			} catch (Exception e) {
    			}
    		}
    	}
    	
    }
    
    /**
     * A resource in the spinner: id is its server id and name is the text shown.
     */
    static class Selection {
    	String name, id;
    	public String toString() {
			return name;
    	}
    }
    
    /**
     * One route row: id is the local _id used for the result URI, serverId and plannedExecutionAt
     * are passed back to the caller, and assignedId links the route to a Selection.
     */
    static class Route {
    	String name;
    	long id;
    	String serverId;
    	String assignedId;
    	long plannedExecutionAt;
    	public String toString() {
			return name;
    	}
    }
    
    /**
     * Everything the background task hands to the main thread in one object.
     */
    static class PreparedRoutes {
    	Route routes[];
    	Selection selections[];
    	String initialSelection;
    }
}
