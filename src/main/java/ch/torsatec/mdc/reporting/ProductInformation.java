/*
 * Lists products by name in an expandable list that is filtered as the user types and loads a
 * product's details when its group is expanded. Each text change calls performSearch, which
 * collapses all groups and restarts the single loader with the search string; the loader queries
 * the product content URI, and onLoadFinished swaps the resulting cursor into the adapter.
 * Building a child view starts a LoadProductTask for that group's product id and fills the detail
 * view when the task finishes. The expand listener keeps at most one group open at a time.
 */
package ch.torsatec.mdc.reporting;

import android.app.ExpandableListActivity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.LoadProductTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the major information about a product. The product details are loaded when a group is expanded.
 */
public class ProductInformation extends ExpandableListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int PRODUCT_LIST_LOADER = 1;
	private static final String NAME_KEY = "name";

	final static String TAG = ProductInformation.class.getSimpleName();
	final static NumberFormat DECIMAL_FORMAT = new DecimalFormat("###,##0.00");
	/**
	 * Created in onCreate before the first search; performSearch and the listeners read it, so
	 * they rely on that order.
	 */
	ListWithExpandableDetailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setRequestedOrientation(Preferences.getScreenOrientation(this));
		final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.expandable_list, null);

		setContentView(layout);

		((TextView) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				performSearch(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		((ImageButton) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		// Prepare the empty adapter with columns for the outer list
		adapter = new ListWithExpandableDetailAdapter(ProductInformation.this, R.layout.group_item_open,
				R.layout.group_item_closed, R.layout.product_detail) {

			@Override
			protected void bindGroupView(final View view, Context context, Cursor cursor, boolean isExpanded) {

				// Group rows only show the name; details come from the product load in
				// getChildView.
				final String label = cursor.getString(ListQuery.COL_NAME);
				((TextView) view.findViewById(R.id.name)).setText(label);
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
					ViewGroup parent) {

				// The convertView argument is not passed on (null goes to the superclass).
				final ViewGroup detail = (ViewGroup) super.getChildView(groupPosition, childPosition, isLastChild,
						null, parent);
				// The group cursor supplies the product id, which is appended to the product
				// content URI for the detail load.
				final Cursor cursor = (Cursor) adapter.getGroup(groupPosition);
				final long id = cursor.getLong(ListQuery.COL_ID);
				final Uri uri = ContentUris.withAppendedId(Products.Product.CONTENT_URI, id);
				// The detail view is returned at once with whatever the superclass bound, and is
				// filled in only when the task completes on the UI thread.
				final LoadProductTask task = new LoadProductTask(
						ProductInformation.this) {

					@Override
					protected void onPostExecute(LoadProductTask.ProductData productData) {

						Log.d(TAG, "done loading product data");
						ProductViewHelper.displayProductDetails(productData, detail);
					}
				};
				task.execute(uri);
				return detail;
			}
		};
		setListAdapter(adapter);

		final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				// keep only one group expanded at a time
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (listView.isGroupExpanded(i) && i !=
							groupPosition) {
						listView.collapseGroup(i);
					}
				}
			}
		});

		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
		// A null search string builds a query without a filter, so the full list shows at start.
		performSearch(null);
	}

	void performSearch(String searchString) {

		Log.d(TAG, "Search " + searchString);

		// Groups are collapsed before the new cursor arrives so no group stays open at a position
		// that may belong to a different product afterwards.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (getExpandableListView().isGroupExpanded(i)) {
				getExpandableListView().collapseGroup(i);
			}
		}
		final Bundle args = new Bundle();
		args.putString(NAME_KEY, searchString);
		final LoaderManager loaderManager = getLoaderManager();
		// initLoader reuses an existing loader with the same id and ignores new arguments, so the
		// old one is destroyed first to make the new search string take effect; forceLoad then
		// starts the query.
		loaderManager.destroyLoader(PRODUCT_LIST_LOADER);
		loaderManager.initLoader(PRODUCT_LIST_LOADER, args, this).forceLoad();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The orientation preference may have changed while the activity was paused, so it is
		// reapplied only when it differs from the current request.
		final int orientation = getRequestedOrientation();
		final int o2 = Preferences.getScreenOrientation(this);
		if (orientation != o2) {
			setRequestedOrientation(o2);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		switch (id) {
			case PRODUCT_LIST_LOADER:
				return createProductListLoader(this, args, true);
			default:
				// PRODUCT_LIST_LOADER is the only loader id handled; any other id gets no loader.
				return null;
		}
	}

	/**
	 * Creates a list loader filtered by the search string in the arguments.
	 * 
	 * @param context
	 *            the application context
	 * @param args
	 *            extra arguments
	 * @param wholeList
	 *            <code>true</code> to sort the list, <code>false</code> for no sort order
	 * @return the cursor loader
	 */
	private static CursorLoader createProductListLoader(Context context, Bundle args, boolean wholeList) {

		final String searchString = args.getString(NAME_KEY);

		String selection = "";
		final List<String> selectionArgs = new ArrayList<String>();
		final Uri queryUri = Products.Product.CONTENT_URI;
		// A non-null search string matches anywhere in the name or the alternate number, e.g. "ab"
		// binds "%ab%" to both placeholders; with null, selection stays empty and no arguments are
		// passed.
		if (searchString != null) {
			selection += "(" + "name" + " LIKE ? OR "
					+ "alternateNumber" + " LIKE ? )";
			selectionArgs.add("%" + searchString + "%");
			selectionArgs.add("%" + searchString + "%");
		}
		CursorLoader listLoader;
		listLoader = new CursorLoader(context, queryUri, ListQuery.PROJECTION, selection,
				selectionArgs.toArray(new String[0]),
				wholeList ? ListQuery.SORT_ORDER : null);
		return listLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (loader.getId() == PRODUCT_LIST_LOADER) {
			// Results of any other loader id are ignored.
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		if (loader.getId() == PRODUCT_LIST_LOADER) {
			// Clearing the cursor stops the adapter from reading a cursor that the loader has
			// released.
			adapter.swapCursor(null);
		}
	}

	/**
	 * Specifies database fields that are fetched by the content provider.
	 */
	private static final class ListQuery {

		/**
		 * The order here fixes the column indexes COL_ID and COL_NAME below.
		 */
		static final String[] PROJECTION = {
				"_id",
				"name",
		};

		static final int COL_ID = 0;
		static final int COL_NAME = 1;
		/**
		 * Rows with a null sortKey sort last; the rest sort by sortKey, then by name, both using
		 * localized collation.
		 */
		static final String SORT_ORDER = "case when sortKey is null then 1 else 0 end"
				+ ", sortKey COLLATE LOCALIZED ASC,name COLLATE LOCALIZED ASC";
	}
}
