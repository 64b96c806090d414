/*
 * Shows the basket rows from the content provider in an expandable list with a checkbox on each
 * row, and lets the user either return the checked basket row ids to the caller or delete those
 * rows. A CursorLoader feeds the adapter. Every checkbox change goes through itemSelected, which
 * updates the shared selectedItems set, enables or disables the OK and trash buttons, and forces a
 * reload. Expanding a group collapses the others and loads that product's details asynchronously
 * into one shared detail view. The selection survives recreation: the ids are saved in the bundle
 * and reapplied after the first load finishes.
 */
package ch.torsatec.mdc.reporting.barcode.basket;

import android.app.ExpandableListActivity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.LoadProductTask;
import ch.torsatec.mdc.reporting.ProductViewHelper;
import ch.torsatec.mdc.reporting.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PickProductsFromBasketActivity extends ExpandableListActivity implements LoaderManager.LoaderCallbacks<Cursor>  {
	private static final String TAG = PickProductsFromBasketActivity.class.getSimpleName();

	private static final int PRODUCT_LIST_LOADER = 1;
	
	/**
	 * Result extra key for a long[] of the checked basket row ids; the same key stores the
	 * selection in the saved-state bundle.
	 */
	public static final String BASKET_IDS = "basketIds";
	
	ListWithExpandableDetailAdapter adapter;
	
	ImageButton okButton;
	ViewGroup detailView;
	ImageButton trashButton;
	
	/**
	 * Holds basket row _id values, not product ids. Because it is a set, add and remove report
	 * whether anything changed, and itemSelected relies on that.
	 */
	Set<Long> selectedItems = new HashSet<>();
	/**
	 * Non-null only between onCreate and the first finished list load, because the saved ids can
	 * only be applied once the rows exist.
	 */
	private Bundle savedInstanceState = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		
		setContentView(getLayoutInflater().inflate(R.layout.picklist_products, null));

		okButton = (ImageButton)findViewById(R.id.ok_button);
		// Stays disabled until at least one row is checked; itemSelected keeps both buttons in
		// step with the set.
		okButton.setEnabled(false);
		okButton.setOnClickListener( (view) -> {
				Intent i = new Intent();
				// The ids are copied in the set's iteration order, which is not the order of the
				// list.
				i.putExtra(BASKET_IDS, toLongArray(selectedItems));
				setResult(RESULT_OK, i);
				finish();			
			}
		);
		
		((ImageButton)findViewById(R.id.cancel_button)).setOnClickListener((view) -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		
		trashButton = (ImageButton)findViewById(R.id.trash_button);
		trashButton.setEnabled(false);
		trashButton.setOnClickListener( (view) -> {
			MdcAlertDialogBuilder builder = new MdcAlertDialogBuilder(PickProductsFromBasketActivity.this);
			builder.setTitle(R.string.title_confirm);
			builder.setMessage(R.string.message_confirm_delete_from_basket);
			builder.setPositiveButton(R.string.yes, (dlg, id) -> {
				dlg.dismiss();
				
				// delete all selected items from database
				new ItemRemover(PickProductsFromBasketActivity.this).doInBackground(selectedItems.toArray(new Long[0]));
				
				// After a delete the caller gets a cancelled result and no ids.
				setResult(RESULT_CANCELED);
				finish();
			});
			builder.setNegativeButton(R.string.no, (dlg,id) -> dlg.dismiss() );
			builder.show();
		});

		// A single detail view is shared by every group, so at most one group may be expanded at a
		// time.
		detailView = (ViewGroup)getLayoutInflater().inflate(R.layout.product_detail, null);
		
		adapter = new ListWithExpandableDetailAdapter(this, R.layout.basket_item_open, R.layout.basket_item_closed, detailView) {
			protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

				final long id = cursor.getLong(ListQuery.COL_BASKET_ID);
				final String productId = cursor.getString(ListQuery.COL_PRODUCT_ID);
				
				String productName = cursor.getString(ListQuery.COL_PRODUCT_NAME);
				int quantity = cursor.getInt(ListQuery.COL_QUANTITY);
				
				((TextView)view.findViewById(R.id.name)).setText(productName);
				((TextView)view.findViewById(R.id.quantity)).setText(Integer.toString(quantity));
				
				CheckBox cb = (CheckBox)view.findViewById(R.id.selector);
				cb.setOnCheckedChangeListener(null);
				// Views are recycled, so the checkbox state is taken from selectedItems on every
				// bind rather than kept in the view.
				cb.setChecked(selectedItems.contains(id));
				// The listener is replaced on every bind so that it captures the id of the row now
				// shown.
				cb.setOnCheckedChangeListener( (btn, isChecked) -> itemSelected(isChecked, id) );
			}
		};
		
		setListAdapter(adapter);
		
		// handle detail view for list items
		final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				// Collapsing every other expanded group keeps the shared detail view attached to
				// only one row.
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (listView.isGroupExpanded(i) && i != groupPosition)
						listView.collapseGroup(i);
				}
				
				// load details of the expanded product
				Cursor cursor = (Cursor) adapter.getGroup(groupPosition);
			
				String productId = cursor.getString(ListQuery.COL_PRODUCT_ID);
				final Uri productUri = Uri.withAppendedPath(Products.Product.CONTENT_URI, productId);
				loadProduct(productUri);
			}
		});
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
			}
		});
		
		final Bundle data = new Bundle();
		LoaderManager loaderManager = getLoaderManager();
		// Destroying the loader first stops a loader kept from an earlier instance from handing
		// back its cached cursor; forceLoad then starts the query at once.
		loaderManager.destroyLoader(PRODUCT_LIST_LOADER); // always refresh list from database
		loaderManager.initLoader(PRODUCT_LIST_LOADER, data, this).forceLoad();
		
		// The bundle is kept only if it holds saved ids; onLoadFinished applies them.
		if(savedInstanceState!=null) {
			if(savedInstanceState.containsKey(BASKET_IDS))
				this.savedInstanceState = savedInstanceState;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLongArray(BASKET_IDS, toLongArray(selectedItems));
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// handle orientation change in preferences
		int currentOrientation = getRequestedOrientation();
		int requestedOrientation = Preferences.getScreenOrientation(this);

		// The orientation is reapplied only when the preference differs from the current request.
		if(currentOrientation!=requestedOrientation)
			setRequestedOrientation(requestedOrientation);
	}

	/**
	 * Copies the collection into a primitive array in iterator order; an empty collection gives a
	 * zero-length array.
	 */
	private long[] toLongArray(Collection<Long> longies) {
		long[] result = new long[longies.size()];
		
		int i = 0;
		Iterator<Long> it = longies.iterator();
		while(i<longies.size()) {
			result[i] = it.next().longValue();
			i++;
		}
		return result;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// return appropriate loader instance depending on id
		switch(id) {
			case PRODUCT_LIST_LOADER: {
				// Queries every basket item with no filter, sorted by _id ascending, and returns
				// the columns in ListQuery order.
				return new CursorLoader(this, Basket.Item.CONTENT_URI, ListQuery.PROJECTION, null, null, ListQuery.SORT_ORDER);
			}
			default: {
				return null;
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// handle callback for appropriate loader
		final int loaderId = loader.getId();
		if(loaderId==PRODUCT_LIST_LOADER) {
			// swap cursor
			adapter.swapCursor(cursor);
			
			// Runs once: each saved id is re-added through itemSelected, which enables the buttons
			// and forces another load for ids that are new to the set. That second load finds the
			// field null, so the restore does not repeat.
			if(savedInstanceState!=null) {
				Log.d(TAG, "restoring saved instance state");
				long[] ids = savedInstanceState.getLongArray(BASKET_IDS);
				for(long id : ids)
					itemSelected(true, id);
				savedInstanceState = null;
				Log.d(TAG, "restore fininshed");
			}
		}
	}
	
	/**
	 * Each finished LoadProductTask fills the shared detailView from onPostExecute on the UI
	 * thread, overwriting whatever details it showed before.
	 */
	final void loadProduct(Uri uri) {
		Log.d(TAG, "start loading product data");
        new LoadProductTask(this) {
			@Override
			protected void onPostExecute(LoadProductTask.ProductData data) {
				Log.d(TAG, "done loading product data");
				ProductViewHelper.displayProductDetails(data, detailView);
			}
        }.execute(uri);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// handle reset for appropriate loader
		final int loaderId = loader.getId();
		if(loaderId==PRODUCT_LIST_LOADER) {
			// Drops the adapter's reference to the cursor the loader is releasing.
			adapter.swapCursor(null);
		}		
	}
	
	/**
	 * changed is true only when the set really changed. For example, checking an id that is
	 * already selected returns false and skips the reload. When the reload rebinds a row,
	 * setChecked receives the same state, so no new change follows and the reloads do not cycle.
	 */
	void itemSelected(boolean isChecked, long id) {
		boolean changed = false;
		if(isChecked)
			changed = selectedItems.add(id);
		else
			changed = selectedItems.remove(id);
		
		// enable/disable OK and trash buttons
		okButton.setEnabled(!selectedItems.isEmpty());
		trashButton.setEnabled(!selectedItems.isEmpty());
		
		// reload list, but only if something changed to prevent cyclic reload
		if(changed)
			getLoaderManager().getLoader(PRODUCT_LIST_LOADER).forceLoad();
	}
	
	/**
	 * The COL_ indices must match the order of PROJECTION; changing one means changing the other.
	 */
	private static final class ListQuery {
		static final String [] PROJECTION = {
			"_id","product_id","product_name","quantity"
		};
		
		static final int COL_BASKET_ID    = 0;
		static final int COL_PRODUCT_ID    = 1;
		static final int COL_PRODUCT_NAME  = 2;
		static final int COL_QUANTITY      = 3;
		
		static final String SORT_ORDER = "_id ASC";
	}

	/**
	 * Issues one provider delete per id, each on the basket item URI with the id appended; an
	 * empty array deletes nothing.
	 */
	static class ItemRemover extends AsyncTask<Long,Void,Void> {
		
		private final Context context;
		
		public ItemRemover(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Long... itemIds) {
			for(long id : itemIds) {
				context.getContentResolver().delete(ContentUris.withAppendedId(Basket.Item.CONTENT_URI, id), null, null);
			}
			
			return null;
		}
		
	}
}
