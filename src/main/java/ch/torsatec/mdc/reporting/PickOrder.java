/*
 * Lists orders from the order content provider in an expandable list, filtered by order group and
 * a search text, and either returns the order the user picks or only displays orders read-only.
 * onCreate turns the intent extras into mode flags, a report date and the group id, wires the
 * buttons and listeners, then starts the first query through performSearch. Each search destroys
 * and recreates the one loader, so onCreateLoader builds a new selection, and onLoadFinished swaps
 * the resulting cursor into the adapter. Expanding a group collapses any other, stores its server
 * id in selectedServerId and enables OK, while collapsing clears both. Each child view starts a
 * background task whose order data populateDetails writes into that view, including a popup of
 * attached medias that openMedia hands to a viewer app.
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
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.Files;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.tasks.LoadDisposedOrderTask;
import ch.torsatec.mdc.provider.tasks.MediaData;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick an order of a group, or displays one or several orders read-only.
 * Expanding an order shows its details and attached medias.
 */
public class PickOrder extends ExpandableListActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Keys of the intent extras read in onCreate; PARTNER_NAME_KEY also carries the search text in
     * the loader arguments and the partner name in the result intent.
     */
    public static final String NEW_BUTTON_KEY = "canCreateNew";
    public static final String GROUP_ID_KEY = "orderGroupId";
    public static final String REPORTDATE_KEY = "reportDate";
    public static final String SERVER_ID_KEY = "serverId";
    public static final String PARTNER_ID_KEY = "partnerId";
    public static final String PARTNER_NAME_KEY = "name";
    public static final String READ_ONLY_KEY = "readOnly";

    /**
     * Result code set by the new button; the caller receives it with no data intent, unlike
     * RESULT_OK.
     */
    public static final int RESULT_CREATE_NEW = 1000;
    /**
     * The only loader id; performSearch destroys and recreates this loader for every search.
     */
    private static final int ORDER_LOADER = 1;

    private static final String TAG = PickOrder.class.getSimpleName();
    private static final NumberFormat NF = new DecimalFormat("##0.##");

    ListWithExpandableDetailAdapter adapter;

    /**
     * Stays as the value bound to groupServerId = ? when the intent carries no group id.
     */
    private String groupId = "???";
    /**
     * Set by expanding a group, cleared by collapsing and by every text change; the OK button
     * returns this order, and in single-entry read-only mode it also restricts the query.
     */
    String selectedServerId = null;
    /**
     * At most one of the two read-only flags is true after onCreate.
     */
    boolean readOnlySingleEntry = false;
    boolean readOnlyMultipleEntries = false;

    ImageButton okButton;
    /**
     * Day that populateDetails compares with an order's last report to decide the detail
     * background colour.
     */
    Date reportDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume applies the preference again if it changed while the activity was paused.
        setRequestedOrientation(Preferences.getScreenOrientation(this));

        setContentView(getLayoutInflater().inflate(R.layout.expandable_pick_list, null));

        if (getIntent() != null && getIntent().getExtras().getString(GROUP_ID_KEY) != null) {
            groupId = getIntent().getExtras().getString(GROUP_ID_KEY);
        }
        boolean readOnly = getIntent().getExtras().getBoolean(READ_ONLY_KEY);
        // A server id extra selects single-entry mode, where read-only applies to that one order;
        // without it read-only shows orders of every group.
        if (getIntent() != null && getIntent().getExtras().getString(SERVER_ID_KEY) != null) {
            selectedServerId = getIntent().getExtras().getString(SERVER_ID_KEY);
            readOnlySingleEntry = readOnly;
            readOnlyMultipleEntries = false;
        } else {
            readOnlyMultipleEntries = readOnly;
            readOnlySingleEntry = false;
        }
        // The extra is epoch milliseconds; an absent value (default -1) or any value of zero or
        // less falls back to the current time.
        if (getIntent() != null && getIntent().getExtras().getLong(REPORTDATE_KEY, -1) > 0) {
            reportDate = new Date(getIntent().getExtras().getLong(REPORTDATE_KEY));
        } else {
            reportDate = new Date();
        }

        if (readOnlyMultipleEntries) {
            this.setTitle(R.string.title_display_multiple_orders);
        } else if (readOnlySingleEntry) {
            this.setTitle(R.string.title_display_single_order);
        } else {
            this.setTitle(R.string.title_select_order);
        }

        TextView textView = findViewById(R.id.search_text);
        // Every keystroke drops the current selection and reloads the list with the whole text as
        // filter.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                selectedServerId = null;
                performSearch(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        okButton = findViewById(R.id.ok_button);
        // Looks the order up by its server id appended to the content URI and returns its row URI
        // built from _id plus partner name and id; the indexes 0 to 2 follow the projection given
        // here, not OrderQuery, and with no matching row the activity stays open.
        okButton.setOnClickListener(v -> {
            if (selectedServerId != null) {
                Cursor c = getContentResolver().query(Uri.withAppendedPath(Configuration.Order.CONTENT_URI, selectedServerId),
                        new String[] { BaseColumns._ID,
                                "partnerId",
                                "partnerName"
                        },
                        null, null, null);
                try {
                    if (c.moveToNext()) {
                        Uri uri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, c.getLong(0));
                        Intent intent = new Intent();
                        intent.setData(uri);
                        intent.putExtra(PARTNER_NAME_KEY, c.getString(2));
                        intent.putExtra(SERVER_ID_KEY, selectedServerId);
                        intent.putExtra(PARTNER_ID_KEY, c.getString(1));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (Throwable t1) {
                        }
                    }
                }
            }

        });
        // In both read-only modes nothing can be returned, so OK is hidden.
        if (readOnlySingleEntry || readOnlyMultipleEntries) {
            okButton.setVisibility(View.GONE);
        }

        boolean showNewButton = false;
        if (getIntent() != null) {
            showNewButton = getIntent().getBooleanExtra(NEW_BUTTON_KEY, false);
        }
        // The new button is only shown when the caller asked for it through NEW_BUTTON_KEY.
        if (showNewButton) {
            ImageButton newButton = findViewById(R.id.new_button);
            newButton.setVisibility(View.VISIBLE);
            newButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PickOrder.this.setResult(RESULT_CREATE_NEW);
                    PickOrder.this.finish();
                }
            });
        }

        ImageButton cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickOrder.this.setResult(RESULT_CANCELED);
                PickOrder.this.finish();
            }
        });

        // Groups use separate layouts for the expanded and collapsed state; the single child per
        // group uses the detail layout.
        adapter = new ListWithExpandableDetailAdapter(this,
                R.layout.order_group_open,
                R.layout.order_group_closed,
                R.layout.order_detail) {
            @Override
            protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
                long partnerId = cursor.getLong(OrderQuery.COL_ID);
                String name = cursor.getString(OrderQuery.COL_PARTNER_NAME);
                String orderName = cursor.getString(OrderQuery.COL_ORDER_NAME);
                String relatedProductName = cursor.isNull(OrderQuery.COL_RELATED_PRODUCT_NAME) ? null : cursor.getString(OrderQuery.COL_RELATED_PRODUCT_NAME);

                TextView l1 = (TextView) view.findViewById(R.id.line1);
                l1.setText(name);
                TextView l2 = (TextView) view.findViewById(R.id.line2);
                l2.setText(orderName);
                TextView l3 = view.findViewById(R.id.line3);
                // Orders without a related product hide the third line so the row shrinks to two
                // lines.
                if (relatedProductName == null) {
                    l3.setVisibility(View.GONE);
                } else {
                    l3.setVisibility(View.VISIBLE);
                    l3.setText(relatedProductName);
                }
            }

            @Override
            public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // The group's _id tags its detail view; a recycled view with the same tag already
                // holds this order's details and is returned without loading again.
                final Long partnerId = ((Cursor) adapter.getGroup(groupPosition)).getLong(OrderQuery.COL_ID);

                if (convertView != null && partnerId.equals(convertView.getTag())) {
                    return convertView;
                }
                Log.d(TAG, "create new View contactId:" + partnerId + " convert:" + ((convertView != null) ? convertView.getTag() : "NULL"));
                // Passing null instead of convertView forces a fresh view, so a recycled view of
                // another order never shows stale details while the task runs.
                ViewGroup view = (ViewGroup) super.getChildView(groupPosition, childPosition, isLastChild, null, parent);
                view.setTag(partnerId);
                Uri orderUri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, partnerId);

                // Order data loads off the UI thread; onPostExecute fills the view captured here,
                // or only logs when the task returns no data.
                new LoadDisposedOrderTask(PickOrder.this) {
                    @Override
                    protected void onPostExecute(LoadDisposedOrderTask.OrderData orderData) {
                        if (orderData != null) {
                            PickOrder.this.populateDetails(view, orderData);
                        } else {
                            Log.w(TAG, "orderData was null");
                        }
                    }
                }.execute(orderUri);
                return view;
            }
        };
        setListAdapter(adapter);

        final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps at most one group expanded, which also keeps selectedServerId pointing at
                // the open order.
                for (int i = 0; i < adapter.getGroupCount(); ++i) {
                    if (listView.isGroupExpanded(i) && i != groupPosition) {
                        listView.collapseGroup(i);
                    }
                }
                if (!readOnlySingleEntry && !readOnlyMultipleEntries) {
                    Cursor group = (Cursor) adapter.getGroup(groupPosition);
                    PickOrder.this.selectedServerId = group.getString(OrderQuery.COL_SERVER_ID);
                    okButton.setEnabled(true);
                }
            }
        });

		// Also fires when performSearch collapses groups, so a new search always clears the
		// selection and disables OK.
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				PickOrder.this.selectedServerId = null;
				okButton.setEnabled(false);
			}
		});
        // A null search adds no name filter, so the first load shows every order matching the
        // mode.
        performSearch(null);
    }

    protected void performSearch(String search) {
        // Expanded positions refer to the old cursor, so groups are collapsed before the data
        // changes.
        for (int i = 0; i < adapter.getGroupCount(); ++i) {
            if (getExpandableListView().isGroupExpanded(i)) {
                getExpandableListView().collapseGroup(i);
            }
        }
        Bundle args = new Bundle();
        args.putString(PARTNER_NAME_KEY, search);
        okButton.setEnabled(false);
        LoaderManager loaderManager = getLoaderManager();
        // initLoader alone would reuse the existing loader and ignore the new arguments;
        // destroying it first makes onCreateLoader run again, and forceLoad starts the query right
        // away.
        loaderManager.destroyLoader(ORDER_LOADER);
        loaderManager.initLoader(ORDER_LOADER, args, this).forceLoad();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String search = args.getString(PARTNER_NAME_KEY);
        Log.d(TAG, "search: " + search + " group: " + groupId);

        // Example in pick mode with group "G1" and search "ab": selection "groupServerId = ? AND
        // (partnerName LIKE ? OR name LIKE ? OR searchKey LIKE ? )" with arguments G1, %ab%, %ab%,
        // %ab%.
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();

        if (!readOnlyMultipleEntries) {
            selection.append(selection.length() > 0 ? " AND " : "").append("groupServerId").append(" = ? ");
            selectionArgs.add(groupId);
        } else {
            // Multi-entry read-only mode shows orders of any group, but only those that belong to
            // some group.
            selection.append(selection.length() > 0 ? " AND " : "").append("groupServerId").append(" is not null");
        }
        if (search != null) {
            selection.append(selection.length() > 0 ? " AND " : "").append("(");
            selection.append("partnerName" + " LIKE ? ");
            selection.append(" OR " + "name" + " LIKE ? ");
            selection.append(" OR " + "searchKey" + " LIKE ? )");
            selectionArgs.add("%" + search + "%");
            selectionArgs.add("%" + search + "%");
            selectionArgs.add("%" + search + "%");
        }
        // Single-entry read-only mode narrows the result to the order passed in through
        // SERVER_ID_KEY.
        if (readOnlySingleEntry && selectedServerId != null) {
            selection.append(selection.length() > 0 ? " AND " : "").append("serverId").append(" = ?");
            selectionArgs.add(selectedServerId);
        }
        return new CursorLoader(this, Configuration.Order.CONTENT_URI, OrderQuery.PROJECTION, selection.toString(),
                selectionArgs.toArray(new String[]{}), OrderQuery.SORT_ORDER);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == ORDER_LOADER) {
            // Drops the adapter's reference to the cursor the loader is about to release.
            adapter.swapCursor(null);
        }

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == ORDER_LOADER) {
            Cursor cursor = (Cursor) data;
            adapter.swapCursor(cursor);
            // A single result is expanded at once; in pick mode the expand listener then selects
            // it and enables OK.
            if (cursor.getCount() == 1) {
                getExpandableListView().expandGroup(0);
            }
        }
    }

    /**
     * Unchecks the selector radio buttons of the visible rows.
     */
    protected void deselectAll() {
        ExpandableListView lv = getExpandableListView();
        // The first and last visible flat positions are converted to group positions before rows
        // without a selector are skipped.
        int first = lv.getPackedPositionGroup(lv.getExpandableListPosition(lv.getFirstVisiblePosition()));
        int last = lv.getPackedPositionGroup(lv.getExpandableListPosition(lv.getLastVisiblePosition()));
        for (int i = first; i <= last; i++) {
            ViewGroup child = (ViewGroup) lv.getChildAt(i);
            if (child != null) {
                RadioButton button = child.findViewById(R.id.selector);
                if (button != null) {
                    button.setChecked(false);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        int orientation = getRequestedOrientation();
        int settingOrientation = Preferences.getScreenOrientation(this);
        // Only calls setRequestedOrientation when the preference differs from the orientation
        // already requested.
        if (orientation != settingOrientation) {
            setRequestedOrientation(settingOrientation);
        }
    }


    void populateDetails(ViewGroup view, LoadDisposedOrderTask.OrderData orderData) {
        View labelAddress = view.findViewById(R.id.label_address);
        TextView address = view.findViewById(R.id.address);
        View labelPhone = view.findViewById(R.id.label_phonenumber);
        TextView phone = view.findViewById(R.id.phonenumber);
        View details = view.findViewById(R.id.order_details_standard);

        // Address and its label are shown or hidden together; the same holds for the phone numbers
        // below.
        if (orderData.getPartnerAddress() != null) {
            labelAddress.setVisibility(View.VISIBLE);
            address.setVisibility(View.VISIBLE);
            address.setText(orderData.getPartnerAddress());
        } else {
            labelAddress.setVisibility(View.GONE);
            address.setVisibility(View.GONE);
        }

        if (orderData.getPhoneNumbers() != null && orderData.getPhoneNumbers().length > 0) {
            labelPhone.setVisibility(View.VISIBLE);
            phone.setVisibility(View.VISIBLE);

            // Numbers are joined by line breaks with none before the first, e.g. "111" and "222"
            // give "111\n222".
            StringBuilder b = new StringBuilder();
            String nlString = "";
            for (String num : orderData.getPhoneNumbers()) {
                b.append(nlString + num);
                nlString = "\n";
            }
            phone.setText(b);
        } else {
            labelPhone.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
        }

        boolean orderVisited = false;
        // Visited means the last report falls on the same day of year and year as reportDate in
        // the default time zone; day 45 of the same year gives orange_light, day 45 of another
        // year gives white.
        if (orderData.getLastReportAt() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(reportDate);
            int reportDay = cal.get(Calendar.DAY_OF_YEAR);
            int reportYear = cal.get(Calendar.YEAR);
            cal.setTime(orderData.getLastReportAt());

            if (reportDay == cal.get(Calendar.DAY_OF_YEAR) && reportYear == cal.get(Calendar.YEAR)) {
                orderVisited = true;
            }

        }

        int bgColor = orderVisited ? getResources().getColor(R.color.orange_light) :
                getResources().getColor(android.R.color.white);
        details.setBackgroundColor(bgColor);

        // A details media is rendered as HTML below, and if several are flagged the last one wins;
        // other medias are offered only for these five MIME types, so e.g. image/gif is dropped.
        List<MediaData> infoMedias = new ArrayList<>();
        Set<String> mimetypes = new HashSet<>(Arrays.asList(new String[] { "application/pdf", "text/html", "image/jpeg", "text/plain", "image/png" }));
        MediaData orderDetailsMedia = null;
        for (MediaData media : orderData.getMedias()) {
            if (media.isDetails()) {
                orderDetailsMedia = media;
            } else if (mimetypes.contains(media.getMimeType())) {
                infoMedias.add(media);
            }
        }
        final ImageButton mediasButton = (ImageButton) view.findViewById(R.id.medias_button);
        if (infoMedias.isEmpty()) {
            mediasButton.setVisibility(View.GONE);
        } else {
            mediasButton.setVisibility(View.VISIBLE);

            // Copied into an array so the click listener captures a fixed list for this view.
            final MediaData[] medias = infoMedias.toArray(new MediaData[] {});
            mediasButton.setOnClickListener((btnView) -> showMediaPopup(medias, mediasButton));

        }

        WebView webView = view.findViewById(R.id.order_details_custom);
        if (orderDetailsMedia != null) {
            // Shown in the web view when the media cannot be read, since the failure is only
            // logged.
            String detailsHtml = "???";
            try {
                InputStream is = this.getContentResolver().openInputStream(orderDetailsMedia.getUri());
                detailsHtml = Files.getStringFromInputStream(is);
            } catch (Exception e) {
                Log.w(TAG, "could not read media content", e);
            }
            webView.setVisibility(View.VISIBLE);
            // Matches the web view to the detail background so a visited order stays highlighted
            // behind custom HTML.
            webView.setBackgroundColor(bgColor);
            webView.loadData(detailsHtml, "text/html; charset=utf-8", "utf-8");
            webView.requestLayout();
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the media popup menu
     */
    private void showMediaPopup(MediaData[] medias, View v) {
        PopupMenu popup = new PopupMenu(this, v);
        // Force icons
        try {
            // Reaches PopupMenu's private mPopup helper by reflection and calls
            // setForceShowIcon(true) so the items show their icons; any failure is logged and the
            // menu appears without icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "force Icon failed", e);
        }
        for (int i = 0; i < medias.length; i++) {
            // The item id is the array index, and each listener captures its own media, so a click
            // opens the matching entry.
            MenuItem mi = popup.getMenu().add(0, i, 0, medias[i].getName());
            final MediaData media = medias[i];
            // The five types accepted in populateDetails each get an icon here; any other type
            // would be listed without one.
            switch (medias[i].getMimeType()) {
                case "application/pdf":
                    mi.setIcon(getResources().getDrawable(R.drawable.pdf));
                    break;
                case "text/html":
                    mi.setIcon(getResources().getDrawable(R.drawable.html));
                    break;
                case "text/plain":
                    mi.setIcon(getResources().getDrawable(R.drawable.text));
                    break;
                case "image/jpeg":
                case "image/png":
                    mi.setIcon(getResources().getDrawable(R.drawable.picture));
                    break;
            }
            mi.setOnMenuItemClickListener((item) -> {
                openMedia(media);
                return true;
            });
        }
        popup.show();
    }

    /**
     * Opens the given media content
     */
    private void openMedia(MediaData media) {
        // The media's file name is used as a path; a missing or unreadable file is logged and
        // nothing opens.
        File f = new File(media.getFileName());
        if (!f.exists() || !f.canRead()) {
            Log.w(TAG, "cannot read from " + media.getFileName());
            return;
        }
        // FileProvider gives the viewer a content URI instead of a file path; the authority must
        // match a provider declared for the app, and a file outside its configured paths makes
        // this call throw IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, "ch.torsatec.mdc.files", f);
        Log.d(TAG, "open file " + contentUri + " " + media.getMimeType());

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(contentUri, media.getMimeType());
        // The read grant lets the receiving app open the content URI without storage permission of
        // its own.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            // With no app able to show the MIME type, startActivity throws
            // ActivityNotFoundException, which is only logged.
            startActivity(i);
        } catch (Exception e) {
            Log.e("error", "" + e);
        }
    }

    /**
     * The columns queried for the order list and their indexes.
     */
    private static final class OrderQuery {

        /**
         * COL_* below are indexes into this array; reordering or inserting a column shifts every
         * cursor read in bindGroupView, getChildView and the expand listener.
         */
        static final String[] PROJECTION = {
                "_id",
                "serverId",
                "partnerName",
                "name",
                "partnerId",
                "relatedProductName"
        };

        static final int COL_ID = 0;
        static final int COL_SERVER_ID = 1;
        static final int COL_PARTNER_NAME = 2;
        static final int COL_ORDER_NAME = 3;
        static final int COL_PARTNER_ID = 4;
        static final int COL_RELATED_PRODUCT_NAME = 5;

        /**
         * Sorts by partner name, then order name, with SQLite's LOCALIZED collation on Android so
         * names order by the device locale.
         */
        static final String SORT_ORDER = "partnerName" + " COLLATE LOCALIZED ASC, " + "name" + " COLLATE LOCALIZED ASC";
    }
}
