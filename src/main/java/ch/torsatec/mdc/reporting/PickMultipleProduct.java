/*
 * Lets the user tick several products from a searchable, expandable list and returns their names
 * and content URIs to the caller. onCreate wires the search field, OK and cancel buttons and the
 * adapter, then starts the first search; performSearch restarts the cursor loader, whose selection
 * and URI onCreateLoader builds from the search term and the launching intent's extras. The
 * checked products live in selectedProducts, shared by the row binder, itemSelected, the OK
 * handler and state saving. Expanding a row loads that product's details in the background into
 * one shared detail view. A selection saved across recreation is reapplied only once the first
 * list load has finished.
 */
package ch.torsatec.mdc.reporting;

import android.app.ExpandableListActivity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import java.util.Set;
import java.util.TreeSet;

public class PickMultipleProduct extends ExpandableListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Formats numbers with grouping separators and exactly two decimal places, e.g. 1234.5 becomes
     * "1,234.50" in an English locale.
     */
    static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("###,##0.00");
    public static final String PRODUCT_ID_KEY = "serverId";
    public static final String NAME_KEY = "name";
    public static final String URIS_KEY = "uris";
    public static final String TITLE_KEY = "title";
    public static final String CHOICE_HOLDER_URI_KEY = "choiceHolder";
    public static final String OPTION_HOLDER_URI_KEY = "optionHolder";
    private static final String TAG = "pickProduct";

    /**
     * Id of the single cursor loader; onCreateLoader, onLoadFinished and onLoaderReset act only
     * for this id.
     */
    private static final int PRODUCT_LIST_LOADER = 1;
    public static final String CLASSIFICATION_KEY = "classification";
    
    ListWithExpandableDetailAdapter adapter;
    ViewGroup detailView;
    ImageButton okButton;
    /**
     * Ordered by SelectedProduct.compareTo, so the set is sorted by descending row id; equality
     * for add and remove is decided by that comparison.
     */
    Set<SelectedProduct> selectedProducts = new TreeSet<SelectedProduct>();
    /**
     * Holds the restored bundle only until the first list load completes, so onLoadFinished can
     * reapply the saved selection once.
     */
    private Bundle savedInstanceState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(Preferences.getScreenOrientation(this));

        // All views looked up below belong to this layout, so it must be set before any
        // findViewById call.
        ViewGroup content = (ViewGroup) getLayoutInflater().inflate(R.layout.expandable_pick_list, null);
        setContentView(content);

        if (getIntent() != null && getIntent().getExtras().containsKey(TITLE_KEY))
            setTitle(getIntent().getExtras().getString(TITLE_KEY));

        ((TextView) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            // Each keystroke starts a new query, which also clears the current selection.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                performSearch(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        okButton = (ImageButton) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Lists are filled in set order, so NAME_KEY and URIS_KEY stay index-aligned, with
                // the highest row id first.
                ArrayList<Uri> uris = new ArrayList<Uri>();
                ArrayList<String> titles = new ArrayList<String>();
                for (SelectedProduct p : selectedProducts) {
                    // Builds each URI from the product's server id, while row expansion builds
                    // URIs from the local row id.
                    uris.add(Uri.withAppendedPath(Products.Product.CONTENT_URI, p.serverId));
                    titles.add(p.name);
                }

                Intent i = new Intent();
                i.putExtra(NAME_KEY, titles.toArray(new String[0]));
                i.putExtra(URIS_KEY, (Parcelable[]) uris.toArray(new Uri[0]));
                setResult(RESULT_OK, i);
                finish();
            }
        });

        ((ImageButton) findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Inflated once and handed to the adapter, so every expanded row shows this same detail
        // view.
        detailView = (ViewGroup) getLayoutInflater().inflate(R.layout.product_detail, null);

        adapter = new ListWithExpandableDetailAdapter(this,
            R.layout.group_item_multi_selectable_open, R.layout.group_item_multi_selectable_closed, detailView) {
            @Override
            protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
                final String name = cursor.getString(ListQuery.COL_NAME);
                final Long id = cursor.getLong(ListQuery.COL_ID);
                final String serverId = cursor.getString(ListQuery.COL_SERVER_ID);
                final SelectedProduct sp = new SelectedProduct(id, serverId, name);

                ((TextView) view.findViewById(R.id.name)).setText(name);

                CheckBox checkBox = (CheckBox) view.findViewById(R.id.selector);
                // Removes the listener left from the recycled row first, so setChecked here does
                // not call itemSelected with the previous row's product.
                checkBox.setOnCheckedChangeListener(null);
                // Checks by row id, because SelectedProduct orders and compares on id alone.
                checkBox.setChecked(selectedProducts.contains(sp));

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        itemSelected(isChecked, sp);
                    }
                });
            }
        };

        setListAdapter(adapter);

        final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                // Collapses every other expanded row so the shared detail view is shown under one
                // row at a time.
                for (int i = 0; i < adapter.getGroupCount(); i++)
                    if (listView.isGroupExpanded(i) && i != groupPosition)
                        listView.collapseGroup(i);

                Cursor c = (Cursor) adapter.getGroup(groupPosition);
                long product_id = c.getLong(ListQuery.COL_ID);
                Uri uri = ContentUris.withAppendedId(Products.Product.CONTENT_URI, product_id);
                // Uses the local _id column, not the server id, to address the product for
                // details.
                loadProduct(uri);
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
            }
        });

        // The loader delivers its result after onCreate returns, so the saved bundle stored just
        // below is already set when onLoadFinished runs.
        performSearch(null);
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_PRODUCTS))
        	this.savedInstanceState = savedInstanceState; 
    }

    private static final String SAVED_PRODUCTS = "selectedProducts";
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Copies the TreeSet into a list because the bundle stores parcelable lists, not sets.
    	outState.putParcelableArrayList(SAVED_PRODUCTS, new ArrayList<SelectedProduct>(selectedProducts));
    	super.onSaveInstanceState(outState);
    }
    
    void performSearch(String searchTerm) {

        Log.d(TAG, "Search " + searchTerm);
        Bundle arg = new Bundle();

        // A null term adds no name filter; an empty term gives the pattern "%%", which matches
        // every row with a non-null name or alternate number.
        arg.putString("name", searchTerm);
        if (getIntent() != null) {
            if (getIntent().getExtras().getString(CLASSIFICATION_KEY) != null)
                arg.putString(CLASSIFICATION_KEY, getIntent().getExtras().getString(CLASSIFICATION_KEY));

            if (getIntent().getExtras().getParcelable(CHOICE_HOLDER_URI_KEY) != null)
            	arg.putParcelable(CHOICE_HOLDER_URI_KEY, getIntent().getExtras().getParcelable(CHOICE_HOLDER_URI_KEY));

            if (getIntent().getExtras().getParcelable(OPTION_HOLDER_URI_KEY) != null)
            	arg.putParcelable(OPTION_HOLDER_URI_KEY, getIntent().getExtras().getParcelable(OPTION_HOLDER_URI_KEY));
        }

        // Every new search drops the selection, and OK stays disabled until something is checked
        // again.
        selectedProducts.clear();
        okButton.setEnabled(false);
        LoaderManager lm = getLoaderManager();
        // The old loader is destroyed first because initLoader on an existing id would keep it and
        // ignore the new arguments.
        lm.destroyLoader(PRODUCT_LIST_LOADER);
        lm.initLoader(PRODUCT_LIST_LOADER, arg, this).forceLoad();
    }
    

    @Override
    protected void onResume() {
        super.onResume();

        // check that the screen orientation hasn't changed
        int currentOrientation = getRequestedOrientation();
        // Re-applies the preferred orientation in case the preference changed while the activity
        // was paused.
        int screenOrientation = Preferences.getScreenOrientation(this);
        if (currentOrientation != screenOrientation)
            setRequestedOrientation(screenOrientation);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
        case PRODUCT_LIST_LOADER:
            String name = bundle.getString("name");
            String classServerId = bundle.getString(CLASSIFICATION_KEY);
            Uri choiceHolder_uri = bundle.getParcelable(CHOICE_HOLDER_URI_KEY);
            Uri optionHolder_uri = bundle.getParcelable(OPTION_HOLDER_URI_KEY);
            // performSearch never puts this key, so the server id filter applies only when a
            // bundle carries it.
            String serverId = bundle.getString(PRODUCT_ID_KEY);

            StringBuilder sb = new StringBuilder();
            String andStmt = "";
            List<String> args = new ArrayList<String>();

            // The option holder URI is checked after the choice holder URI, so it wins when both
            // are given.
            Uri coupledUri = Products.Product.CONTENT_URI;

            if (classServerId != null) {
                sb.append(andStmt + "classServerId" + " = ? ");
                args.add(classServerId);
                andStmt = " AND ";
            }
            if (choiceHolder_uri != null) {
                coupledUri = Products.Product.choiceUri(choiceHolder_uri);
            }
            if (optionHolder_uri != null) {
                coupledUri = Products.Product.optionUri(optionHolder_uri);
            }

            // Example: classification "C1" and term "ab" give "classServerId = ?  AND (name LIKE ?
            // OR alternateNumber LIKE ? )" with arguments C1, %ab%, %ab%.
            if (name != null) {
                sb.append(andStmt + "(name LIKE ? OR alternateNumber LIKE ? )");
                args.add("%" + name + "%");
                args.add("%" + name + "%");
                andStmt = " AND ";
            }

            if (!TextUtils.isEmpty(serverId)) {
                sb.append(andStmt + "serverId = ?");
                args.add(serverId);
            }
            // With no filters the selection is an empty string and the argument array is empty.
            return new CursorLoader(this, coupledUri, ListQuery.PROJECTION, sb.toString(),
                args.toArray(new String[0]), ListQuery.SORT_ORDER);
        default:
            return null;
        }
    }
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case PRODUCT_LIST_LOADER:
            adapter.swapCursor(data);
            if (savedInstanceState != null) {
            	Log.d(TAG, "restoring saved instance state");
                // Each saved product goes through itemSelected, which enables OK and forces one
                // reload per product actually added.
                List<SelectedProduct> selected = savedInstanceState.getParcelableArrayList(SAVED_PRODUCTS);
                for (SelectedProduct sp : selected)
                	itemSelected(true, sp);
            	
                // Cleared so later loads, including those forced by the restore itself, do not
                // apply the saved selection again.
                savedInstanceState = null;
            	Log.d(TAG, "restore fininshed");
            }
            break;
        }
    }

    final void loadProduct(Uri uri) {
    	Log.d(TAG, "start loading product data");
        new LoadProductTask(this) {
            @Override
            protected void onPostExecute(ProductData data) {
            	Log.d(TAG, "done loading product data");
                // Runs on the UI thread after the background load and fills the shared detail
                // view.
                ProductViewHelper.displayProductDetails(data, detailView);
            }
        }.execute(uri);
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case PRODUCT_LIST_LOADER:
            // Releases the adapter's reference to the cursor the loader is about to close.
            adapter.swapCursor(null);
            break;
        }
    }

    private static final class ListQuery {
        /**
         * These indices follow the order of PROJECTION below.
         */
        public static final int COL_ID = 0;
        public static final int COL_NAME = 1;
        public static final int COL_SERVER_ID = 2;
        
        /**
         * Rows with a null sortKey come after all others, then rows sort by sortKey and name in
         * locale order.
         */
        public static final String SORT_ORDER =
            "case when sortKey is null then 1 else 0 end, " +
                "sortKey COLLATE LOCALIZED ASC," +
                "name COLLATE LOCALIZED ASC";
        public static final String[] PROJECTION = { "_id", "name", "serverId" };
    }

    void itemSelected(boolean isChecked, SelectedProduct product) {
        boolean modified;
        if (isChecked)
            modified = selectedProducts.add(product);
        else
            modified = selectedProducts.remove(product);

        // OK is enabled exactly when at least one product is selected.
        okButton.setEnabled(!selectedProducts.isEmpty());
        Log.d(TAG, "selected: " + product.name + " modified: " + modified + " checked: " + isChecked);
        if (modified) {
            // Reloads the list only when the set changed, so rows rebind with the new check
            // states.
            getLoaderManager().getLoader(PRODUCT_LIST_LOADER).forceLoad();

        }
    }

    /**
     * Identifies a product by its local row id; serverId and name are carried along for building
     * the result.
     */
    private static class SelectedProduct implements Parcelable, Comparable {
        final Long id;
        final String serverId;
        final String name;

        SelectedProduct(Long id, String serverId, String name) {
            this.id = id;
            this.name = name;
            this.serverId = serverId;
        }

        @Override
        public boolean equals(Object o) {
            // Equal ids mean equal products, even when server id or name differ.
            return id.equals(((SelectedProduct) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Unboxes the id, so a null id cannot be written; createFromParcel reads the fields
			// back in this same order.
			dest.writeLong(id);
			dest.writeString(serverId);
			dest.writeString(name);
		}
        public static final Parcelable.Creator<SelectedProduct> CREATOR = new Parcelable.Creator<SelectedProduct>() {
            public SelectedProduct createFromParcel(Parcel in) {
            	Long id = in.readLong();
            	String sI = in.readString();
            	String n = in.readString();
                return new SelectedProduct(id, sI, n);
            }

            public SelectedProduct[] newArray(int size) {
                return new SelectedProduct[size];
            }
        };

		@Override
		public int compareTo(Object another) {
			// Compares the other id against this one, reversing natural order: ids 3 and 7 give a
			// positive result for 3, so 7 sorts first.
			return ((SelectedProduct) another).id.compareTo(id);
		}

    }
    
}
