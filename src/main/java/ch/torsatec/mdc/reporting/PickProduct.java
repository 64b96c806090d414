/*
 * Shows a searchable, expandable list of products and lets the user pick one, returning the
 * product's content URI, its name and a flag saying whether the product has choices. Filters
 * arrive as intent extras. performSearch copies them into a Bundle and restarts the list loader,
 * and createProductListLoader turns that Bundle into a URI plus an AND-joined selection. Expanding
 * a row loads its details into one shared detail view and selects that row. The selection fields
 * are cleared on every search. The static pickProduct helper builds the launch intent and, when
 * the picker is neither read-only nor offers a new button, first queries in the background and
 * hands back a sole match directly without showing this screen.
 */
package ch.torsatec.mdc.reporting;

import android.app.ExpandableListActivity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.LoadProductTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PickProduct extends ExpandableListActivity implements LoaderCallbacks<Cursor> {
	private static final String TAG = "pickProduct";

	/**
	 * These keys serve three purposes: launch intent extras, the loader argument Bundle, and
	 * result extras (NAME_KEY and CHOICE_HOLDER_FLAG_KEY).
	 */
	public static final String RESPONSIBLE_ID_KEY = "responsibleId";
	public static final String OWNER_ID_KEY = "ownerId";
	public static final String OPTION_HOLDER_URI_KEY = "optionHolder";
	public static final String CHOICE_HOLDER_URI_KEY = "choiceHolder";
	public static final String CHOICE_HOLDER_FLAG_KEY = "isChoiceHolder";
	public static final String EXTENDED_CLASSIFICATION_KEY = "extClassification";
	public static final String NEW_BUTTON_KEY = "canCreateNew";
	public static final String PRODUCT_ID_KEY = "serverId";
	public static final String READ_ONLY_KEY = "readOnly";
	public static final String CLASSIFICATION_KEY = "classification";
	public static final String TITLE_KEY = "title";
	public static final String NAME_KEY = "name";
	/**
	 * Result code set by the new button, so callers can tell it apart from RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public static final int RESULT_CREATE_NEW = 1001;
	
	/**
	 * onLoadFinished and onLoaderReset only act on a loader with this id; onCreateLoader returns
	 * null for any other id.
	 */
	private static final int PRODUCT_LIST_LOADER = 1;
	
	ImageButton okButton;
	ListWithExpandableDetailAdapter adapter;
	ViewGroup detailView;
	private View view;
	/**
	 * Taken from the PRODUCT_ID_KEY extra. onLoadFinished expands the matching row once and then
	 * clears this field, so later searches do not re-expand it.
	 */
	private String preSelectedServerId = null;
	
	/**
	 * The pattern always shows two decimals and groups thousands, e.g. 1234.5 becomes 1,234.50
	 * with the default locale's separators.
	 */
	static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("###,##0.00");
	
	boolean readOnly = false;
	/**
	 * Current selection; all three fields are null when nothing is selected, and the OK button
	 * only acts when selectedServerId is set.
	 */
	Long selectedId = null;
	String selectedServerId = null,
			selectedName = null;
	String currentSearchName = null;
	/**
	 * True after the more button is pressed; it makes performSearch filter by the extended
	 * classification instead of the normal one.
	 */
	boolean extended = false;
	/**
	 * Holds the restored state only when it contains a saved selection; the first onLoadFinished
	 * consumes it.
	 */
	private Bundle savedInstanceState = null;
	
	
	@Override
	protected void onCreate(Bundle state2) {
		super.onCreate(state2);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		view = getLayoutInflater().inflate(R.layout.expandable_pick_list, null);
		// The whole layout stays hidden until onLoadFinished makes it visible, so no empty list
		// flashes before the first results arrive.
		view.setVisibility(View.GONE);
		setContentView(view);
		
		if (getIntent() != null) {
			if (getIntent().getExtras().containsKey(TITLE_KEY))
				setTitle(getIntent().getExtras().getString(TITLE_KEY));
		}
		
		// hook up the search field to the product search
		((TextView)findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change starts a fresh search, which also clears the current
				// selection.
				currentSearchName = s.toString();
				performSearch();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// nothing to do here
			}
			@Override
			public void afterTextChanged(Editable s) {
				// nothing to do here
			}});
		
		final ImageButton moreButton = (ImageButton)findViewById(R.id.more_button);
		final ImageButton lessButton = (ImageButton)findViewById(R.id.less_button);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				moreButton.setVisibility(View.GONE);
				lessButton.setVisibility(View.VISIBLE);
				extended = true;
				performSearch();
			}
		});
		lessButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				lessButton.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
				extended = false;
				performSearch();
			}
		});
		// The more button is offered only when an extended classification was supplied, since
		// otherwise toggling would change nothing.
		boolean hasExtendedClassification = getIntent() == null ? false : 
			(getIntent().getExtras().getString(EXTENDED_CLASSIFICATION_KEY) != null);
		lessButton.setVisibility(View.GONE);
		moreButton.setVisibility(hasExtendedClassification ? View.VISIBLE : View.GONE);
		
		okButton = (ImageButton)findViewById(R.id.ok_button);
		okButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (selectedServerId != null) {
					boolean containsChoices = false;
					Cursor cursor = null;
					try {
						// The product counts as a choice holder if its choice URI returns at least
						// one row; only the first row is checked.
						cursor = getContentResolver().query(
								Products.Product.choiceUri(Uri.withAppendedPath(
										Products.Product.CONTENT_URI, selectedServerId)),
								new String[] { "_id" }, null, null, null);
						containsChoices = cursor != null && cursor.moveToNext();
					}
					finally
					{
						try { cursor.close(); }
						catch(Exception e) {}
					}
					
					// The result URI is built from the server id, not the local _id.
					Uri data = Uri.withAppendedPath(Products.Product.CONTENT_URI, selectedServerId);
					
					Intent resultIntent = new Intent();
					resultIntent.setData(data);
					
					resultIntent.putExtra(NAME_KEY, selectedName);
					resultIntent.putExtra(CHOICE_HOLDER_FLAG_KEY, containsChoices);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		});
		boolean canCreateNew = getIntent() != null && getIntent().getBooleanExtra(NEW_BUTTON_KEY, false);
		if (canCreateNew) {
			ImageButton button = (ImageButton)findViewById(R.id.new_button);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					setResult(RESULT_CREATE_NEW);
					finish();
				}
			});
		}
		
		((ImageButton)findViewById(R.id.cancel_button)).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			};
		});
		// One detail view is shared by the adapter for whichever group is open; loadProduct fills
		// it.
		detailView = (ViewGroup) getLayoutInflater().inflate(R.layout.product_detail, null);
		adapter = new ListWithExpandableDetailAdapter(PickProduct.this, 
				R.layout.group_item_single_selectable_open, 
				R.layout.group_item_single_selectable_closed, 
				detailView) {
			@Override
			protected void bindGroupView(View v, Context context, final Cursor cursor, boolean isExpanded) {
				// Column positions follow ListQuery.PROJECTION: 0 is _id, 1 is name, 2 is
				// serverId.
				final String name = cursor.getString(1);
				final Long productId = cursor.getLong(0);
				final String serverId = cursor.getString(2);
				((TextView)v.findViewById(R.id.name)).setText(name);
				RadioButton selector = ((RadioButton)v.findViewById(R.id.selector));
				if (!readOnly) {
					selector.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							itemSelected(isChecked, productId, serverId, name);
						}
					});
				}
				else {
					selector.setEnabled(false);
				}
				// This runs after the listener is attached, so checking the selected row calls
				// itemSelected with the same id, which the equality check there ignores.
				selector.setChecked(selectedId != null && selectedId.equals(productId));
			}
		};
		setListAdapter(adapter);
		
		// Read before performSearch and before any row binds, because both the loader arguments
		// and the selectors depend on it.
		readOnly = getIntent().getExtras().getBoolean(READ_ONLY_KEY);
		
		if (getIntent().getExtras().getString(PRODUCT_ID_KEY) != null) 
			preSelectedServerId = getIntent().getExtras().getString(PRODUCT_ID_KEY);
		
		final ExpandableListView listView = (ExpandableListView)findViewById(android.R.id.list);
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override public void onGroupExpand(int groupPosition) {
				
				// Keeps at most one group expanded at a time.
				for(int position = 0; position < adapter.getGroupCount(); ++position) {
					if (listView.isGroupExpanded(position) && position != groupPosition) {
						listView.collapseGroup(position);
					}
				}
				
				Cursor cursor = (Cursor)adapter.getGroup(groupPosition);
				long productId = cursor.getLong(0);
				String serverId = cursor.getString(2);
				String productName = cursor.getString(1);
				
				Uri uri = ContentUris.withAppendedId(Products.Product.CONTENT_URI, productId);
				
				// Expanding a row both fetches its details and makes it the selection, so opening
				// a row is enough to pick it.
				loadProduct(uri);
				itemSelected(true, productId, serverId, productName);
			}
		});
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override public void onGroupCollapse(int groupPosition) { }
		});
		
		performSearch();
		
		// A saved selection is kept until the first load finishes, because performSearch above has
		// just cleared the selection fields.
		if (state2 != null && state2.containsKey(PRODUCT_ID_KEY))
			this.savedInstanceState = state2; 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is written when no row is selected, so onCreate sees no PRODUCT_ID_KEY and skips
		// restoring.
		if (selectedId != null) {
			outState.putLong("ID", selectedId);
			outState.putString(NAME_KEY, selectedName);
			outState.putString(PRODUCT_ID_KEY, selectedServerId);
		}
		super.onSaveInstanceState(outState);
	}
	
	// performs the serach for the selected filter criteria
	void performSearch() { 
		Log.d(TAG, "Search " + currentSearchName + " - " + extended);

		// Groups are collapsed before new results arrive, because group positions refer to the old
		// cursor.
		for(int position = 0; position < adapter.getGroupCount(); ++position) {
			if (getExpandableListView().isGroupExpanded(position))
				getExpandableListView().collapseGroup(position);
		}
		
		Bundle bundle = new Bundle();
		bundle.putString(NAME_KEY, currentSearchName);
		if (getIntent() != null) {
			// Only one of the two classifications is ever sent, and both go under
			// CLASSIFICATION_KEY, so the loader reads a single key.
			if (!extended && getIntent().getExtras().getString(CLASSIFICATION_KEY) != null)
				bundle.putString(CLASSIFICATION_KEY, 
						getIntent().getExtras().getString(CLASSIFICATION_KEY));
			if (extended && getIntent().getExtras().getString(EXTENDED_CLASSIFICATION_KEY) != null)
				bundle.putString(CLASSIFICATION_KEY, 
						getIntent().getExtras().getString(EXTENDED_CLASSIFICATION_KEY));
			if (getIntent().getExtras().getParcelable(CHOICE_HOLDER_URI_KEY) != null)
				bundle.putParcelable(CHOICE_HOLDER_URI_KEY, 
						(Uri)getIntent().getExtras().getParcelable(CHOICE_HOLDER_URI_KEY));
			if (getIntent().getExtras().getParcelable(OPTION_HOLDER_URI_KEY) != null)
				bundle.putParcelable(OPTION_HOLDER_URI_KEY, 
						(Uri)getIntent().getExtras().getParcelable(OPTION_HOLDER_URI_KEY));
			if (getIntent().getExtras().getString(OWNER_ID_KEY) != null) {
				bundle.putString(OWNER_ID_KEY, 
						getIntent().getExtras().getString(OWNER_ID_KEY));
			}
			if (getIntent().getExtras().getString(RESPONSIBLE_ID_KEY) != null) {
				bundle.putString(RESPONSIBLE_ID_KEY, 
						getIntent().getExtras().getString(RESPONSIBLE_ID_KEY));
			}
			
			// In read-only mode the preselected id becomes a filter, so only that product is
			// listed; otherwise it only marks a row to expand.
			if (readOnly && getIntent().getExtras().getString(PRODUCT_ID_KEY) != null) {
				bundle.putString(PRODUCT_ID_KEY, 
						getIntent().getExtras().getString(PRODUCT_ID_KEY));
			}
		}
		
		// A new result set invalidates the old selection, so OK stays disabled until a row is
		// chosen again.
		selectedId = null;
		selectedName = null;
		selectedServerId = null;
		okButton.setEnabled(false);
		
		LoaderManager manager = getLoaderManager();
		// Destroying first makes initLoader build a new loader with the new arguments; on its own,
		// initLoader would reuse the existing loader and its old Bundle.
		manager.destroyLoader(PRODUCT_LIST_LOADER);
		manager.initLoader(PRODUCT_LIST_LOADER, bundle, this).forceLoad();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the orientation preference in case it changed while this activity was paused.
		int orientation = getRequestedOrientation();
		int preferredOrientation = Preferences.getScreenOrientation(this); 
		if (orientation != preferredOrientation) {
			setRequestedOrientation(preferredOrientation);
		}
	}

	/**
	 * query projection.
	 */
	private static final class ListQuery {
		/**
		 * The order must match the COL_ constants below and the indexes used in bindGroupView and
		 * onGroupExpand.
		 */
		static final String[] PROJECTION = { 
			"_id", 
			"name", 
			"serverId" 
		};

		/**
		 * Rows without a sortKey come last; the rest are ordered by sortKey and then by name, both
		 * using localized collation.
		 */
		static final String SORT_ORDER = "case when sortKey is null then 1 else 0 end, sortKey COLLATE LOCALIZED ASC,name COLLATE LOCALIZED ASC";

		static final int COL_ID = 0;
		static final int COL_NAME = 1;
		static final int COL_SERVER_ID = 2;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case PRODUCT_LIST_LOADER:
			return createProductListLoader(this, args, true);
		}
		return null;
	}
	
	/**
	 * Each filter that is present adds one clause, and the flag named first prevents a leading
	 * AND. Example: classification "C" with name "ab" gives "classServerId = ? AND (name LIKE ? OR
	 * alternateNumber LIKE ? )" with arguments C, %ab%, %ab%. With no filters the selection is
	 * empty, so every row at the URI is returned.
	 */
	private static CursorLoader createProductListLoader(Context ctx, Bundle args, boolean sort)
	{
		String name = args.getString(NAME_KEY);
		String classification = args.getString(CLASSIFICATION_KEY);
		Uri choiceHolder = (Uri)args.getParcelable(CHOICE_HOLDER_URI_KEY);
		Uri optionHolder = (Uri)args.getParcelable(OPTION_HOLDER_URI_KEY);
		String productId = args.getString(PRODUCT_ID_KEY);
		String ownerId = args.getString(OWNER_ID_KEY);
		String responsibleId = args.getString(RESPONSIBLE_ID_KEY);
		
		StringBuilder builder = new StringBuilder();
		
		List<String> args2 = new ArrayList<String>();
		
		Uri uri = Products.Product.CONTENT_URI;
		boolean first = true;
		
		if (classification != null) {
			if (!first) builder.append(" AND ");
			first = false;
			builder.append("classServerId = ? ");
			args2.add(classification);
		}
		// Holder URIs replace the base URI rather than adding a clause; if both holders are given,
		// the option URI wins because it is applied last.
		if (choiceHolder != null) {
			uri = Products.Product.choiceUri(choiceHolder);
		}
		if (optionHolder != null) {
			uri = Products.Product.optionUri(optionHolder);
		}
		// A blank or whitespace-only name adds no clause; % and _ typed by the user keep their
		// LIKE meaning.
		if (name != null && name.trim().length() > 0) {
			if (!first) builder.append(" AND ");
			first = false;
			
			builder.append("(name LIKE ? OR alternateNumber LIKE ? )");
			args2.add("%" + name + "%");
			args2.add("%" + name + "%"); 
		}
		
		// TextUtils.isEmpty treats null and "" alike, so an empty id adds no clause.
		if (!TextUtils.isEmpty(productId)) {
			if (!first) builder.append(" AND ");
			first = false;
			
			builder.append("serverId = ?");
			args2.add(productId);
		}
		
		if (!TextUtils.isEmpty(ownerId)) {
			if (!first) builder.append(" AND ");
			first = false;
			
			builder.append("ownerId = ?");
			args2.add(ownerId);
		}
		
		if (!TextUtils.isEmpty(responsibleId)) {
			if (!first) builder.append(" AND ");
			first = false;
			
			builder.append("responsibleId = ?");
			args2.add(responsibleId);
		}
		
		return new CursorLoader(ctx, uri, ListQuery.PROJECTION, builder.toString(),
				args2.toArray(new String[] {}), sort ? ListQuery.SORT_ORDER : null);
	}
	
	/**
	 * Starts the picker from a fragment with the given filters; the result comes back through the
	 * fragment's onActivityResult with requestCode.
	 */
	public static void pickProduct(final Fragment activity, final int requestCode, String classification, String extendedClassification, 
			String ownerIdFilter, String responsibleIdFilter, String title, Uri choiceHolder, 
			Uri optionHolder, String preSelectedServerId, boolean hasNewButton, boolean readOnly) {
		
		final Intent startIntent = new Intent(Intent.ACTION_PICK, Products.Product.CONTENT_URI,
				activity.getActivity(), PickProduct.class);
		
		if (classification != null) startIntent.putExtra(CLASSIFICATION_KEY, classification);
		if (extendedClassification != null) startIntent.putExtra(EXTENDED_CLASSIFICATION_KEY, 
				extendedClassification);
		if (ownerIdFilter != null) startIntent.putExtra(OWNER_ID_KEY, ownerIdFilter);
		if (responsibleIdFilter != null) startIntent.putExtra(RESPONSIBLE_ID_KEY, responsibleIdFilter);
		if (choiceHolder != null) startIntent.putExtra(CHOICE_HOLDER_URI_KEY, choiceHolder);
		if (optionHolder != null) startIntent.putExtra(OPTION_HOLDER_URI_KEY, optionHolder);
		
		startIntent.putExtra(TITLE_KEY, title);
		if (preSelectedServerId != null) 
			startIntent.putExtra(PRODUCT_ID_KEY, preSelectedServerId);
		startIntent.putExtra(READ_ONLY_KEY, readOnly);
		startIntent.putExtra(NEW_BUTTON_KEY, hasNewButton);
		
		// Read-only callers always see the list; no shortcut is tried.
		if (readOnly) {
			activity.startActivityForResult(startIntent, requestCode);
		} else {
			// This Bundle has no extended classification, preselected id or name, so the shortcut
			// counts only products matching the base filters.
			final Bundle bundle = new Bundle();
			bundle.putString(TITLE_KEY, title);
			if (classification != null) bundle.putString(CLASSIFICATION_KEY, classification);
			if (choiceHolder != null) bundle.putParcelable(CHOICE_HOLDER_URI_KEY, choiceHolder);
			if (optionHolder != null) bundle.putParcelable(OPTION_HOLDER_URI_KEY, optionHolder);
			if (ownerIdFilter != null) bundle.putString(OWNER_ID_KEY, ownerIdFilter);
			if (responsibleIdFilter != null) bundle.putString(RESPONSIBLE_ID_KEY, responsibleIdFilter);
			bundle.putBoolean(READ_ONLY_KEY, readOnly);
			
			// The shortcut is skipped when a new button is wanted, because the user must still be
			// able to choose to create one.
			if (!hasNewButton) {
				final CursorLoader loader = createProductListLoader(activity.getActivity(), bundle, false);
				new AsyncTask<Void, Void, Intent>() {
					@Override protected Intent doInBackground(Void... params) {
						Cursor cursor = null;
						try {
							// The query runs on the AsyncTask worker thread, not through a
							// LoaderManager.
							cursor = loader.loadInBackground();
							if (cursor.moveToFirst()) {
								String serverId = cursor.getString(ListQuery.COL_SERVER_ID);
								String name = cursor.getString(ListQuery.COL_NAME);

								// Exactly one matching row becomes a ready result carrying the URI
								// and name, without the choice-holder flag. Zero rows or more than
								// one row lead to null.
								if (!cursor.moveToNext()) {
									Uri data = Uri.withAppendedPath(Products.Product.CONTENT_URI, serverId);
									Intent intent = new Intent();
									intent.setData(data);
									intent.putExtra(NAME_KEY, name);
									return intent;
								}
							}
						}
						finally
						{
							try { cursor.close(); }
							catch(Exception ie) {}
						}
						return null;
					}
					@Override protected void onPostExecute(Intent result) {
						// onPostExecute runs on the UI thread. A single match is delivered
						// straight to the fragment as if the user had picked it with RESULT_OK;
						// otherwise the picker is launched.
						if (result != null) {
							activity.onActivityResult(requestCode, RESULT_OK, result);
						}
						else
						{
							activity.startActivityForResult(startIntent, requestCode);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				activity.startActivityForResult(startIntent, requestCode);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == PRODUCT_LIST_LOADER) {
			// With a restored selection, this load only re-applies that selection. The forceLoad
			// inside itemSelected then triggers a second call, which takes the else branch and
			// swaps in the cursor.
			if (savedInstanceState != null)
			{
				Long lastSelectedId = savedInstanceState.getLong("ID");
				String lastSelectedName = savedInstanceState.getString(NAME_KEY);
				itemSelected(true, lastSelectedId, 
						savedInstanceState.getString(PRODUCT_ID_KEY), lastSelectedName);
				// Cleared so that later loads take the normal path.
				savedInstanceState = null;
				view.setVisibility(View.VISIBLE);
			}
			else {
				adapter.swapCursor(data);
				// Expanding the matching row fires onGroupExpand, which loads its details and
				// selects it.
				if (preSelectedServerId != null) {
					for(int i = 0; i < adapter.getGroupCount(); ++i) {
						Cursor cursor = (Cursor)adapter.getGroup(i);
						String serverId = cursor.getString(ListQuery.COL_SERVER_ID);
						if (preSelectedServerId.equals(serverId)) {
							getExpandableListView().expandGroup(i);
							getExpandableListView().setSelection(i);
							break;
						}
					}
					preSelectedServerId = null;
				}
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The details load asynchronously, and onPostExecute writes them into the shared detailView on
	 * the UI thread.
	 */
	final void loadProduct(Uri url) {
		Log.d(TAG, "start loading product data");
		new LoadProductTask(this){
			@Override
			protected void onPostExecute(LoadProductTask.ProductData data) {
				Log.d(TAG, "done loading product data");
				ProductViewHelper.displayProductDetails(data, detailView);
			}
			
		}.execute(url);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == PRODUCT_LIST_LOADER) {
			// Drops the adapter's cursor when the loader is reset.
			adapter.swapCursor(null);
		}
	}
	
	/**
	 * Only a check of a different, non-null id changes anything; unchecks and repeat checks are
	 * ignored. The forced reload rebinds all rows so each radio button reflects the new
	 * selectedId, which keeps the choice single. OK stays disabled in read-only mode.
	 */
	void itemSelected(boolean checked, Long id, String serverId, String name) {
		if (checked && id != null && !id.equals(this.selectedId)) {
			this.selectedId = id;
			this.selectedName = name;
			this.selectedServerId = serverId;
			getLoaderManager().getLoader(PRODUCT_LIST_LOADER).forceLoad();
			
			okButton.setEnabled(!readOnly);
		}
	}
}
