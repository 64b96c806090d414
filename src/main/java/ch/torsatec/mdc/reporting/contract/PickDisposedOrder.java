/*
 * Shows the orders of the given order groups in an expandable list, loaded from the order content
 * provider, and returns the one the user expands and confirms. onCreate reads the intent extras,
 * builds the filter, the adapter and the list listeners, then starts the list loader.
 * onCreateLoader turns orderGroupIds, filterResourceId and, in read-only mode, selectedServerId
 * into a query, and onLoadFinished hands the cursor to the adapter. Expanding a group sets
 * selectedServerId and enables the OK button, while collapsing clears both. handleOk then looks up
 * the partner and the scheduled contract types for that order and returns them as the activity
 * result.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.Files;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.tasks.LoadDisposedOrderTask;
import ch.torsatec.mdc.provider.tasks.MediaData;
import ch.torsatec.mdc.reporting.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * LoaderCallbacks is used as a raw type, so onCreateLoader returns a plain Loader and
 * onLoadFinished receives an Object that it must cast to Cursor.
 */
public class PickDisposedOrder extends ExpandableListActivity implements LoaderManager.LoaderCallbacks {


    /**
     * Projection and column positions for the list query; every COL_ constant is an index into
     * PROJECTION, so reordering or inserting a column means renumbering them all.
     */
    static final class DisposedOrderQuery {

        static final String[] PROJECTION = {
                "_id",
                "partnerName",
                "serverId",
                "orderDate",
                "name",
                "relatedProductName"
        };
        static final int COL_ID = 0;
        static final int COL_PARTNER_NAME = 1;
        static final int COL_SERVER_ID = 2;
        static final int COL_ORDER_DATE = 3;
        static final int COL_ORDER_NAME = 4;
        static final int COL_RELATED_PRODUCT_NAME = 5;
        /**
         * orderDate is read as a long in bindGroupView, so this sorts the list chronologically,
         * with the earliest order on top.
         */
        static final String SORT_ORDER = "orderDate COLLATE LOCALIZED ASC";

    }


    static final String TAG = "PickDisposedOrder";
    /**
     * Used in both directions: as an input it preselects the order to show in read-only mode, and
     * as a result extra it carries the chosen order's server id.
     */
    public static final String SERVER_ID_KEY = "serverId";
    /**
     * The result extra under this key is a String array of contract type server ids, which may be
     * empty, not a single id.
     */
    public static final String TYPE_ID_KEY = "typeId";
    public static final String PARTNER_ID_KEY = "partnerId";
    public static final String PARTNER_NAME_KEY = "partnerName";
    public static final String READ_ONLY_KEY = "readOnly";
    /**
     * Expects epoch milliseconds; a missing value (read as -1) or any value that is not positive
     * falls back to the current time.
     */
    public static final String REPORTDATE_KEY = "reportDate";
    /**
     * A String array of order group server ids; both the list query and handleOk expand it into an
     * IN clause with one placeholder per entry.
     */
    public static final String GROUP_IDS_KEY = "groupIds";
    /**
     * onCreateLoader returns null for any other id, and both loader callbacks ignore other ids.
     */
    private static final int DISPOSED_ORDER_LIST_LOADER = 1;

    private static final DateFormat LONG_DF = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm");
    /**
     * Formats the group header date with no leading zeros; Monday 5 March at 14:07 prints as "Mon
     * 5.3. 14:07" in an English locale.
     */
    static final DateFormat SHORT_DF = new SimpleDateFormat("EEE d.M. H:mm");
    /**
     * Prints at most two decimals and drops trailing zeros: 2.0 gives "2", 1.5 gives "1.5" and
     * 1.256 gives "1.26".
     */
    private static final NumberFormat NF = new DecimalFormat("##0.##");


    ListWithExpandableDetailAdapter adapter;
    /**
     * The server id of the expanded order, or null when nothing is expanded; in read-only mode it
     * starts from the extras and restricts the query to that order.
     */
    private String selectedServerId = null;
    boolean readOnly = false;
    String[] orderGroupIds = null;
    /**
     * A null value means orders of any resource are shown; otherwise only orders assigned to this
     * resource id are listed.
     */
    String filterResourceId = null;
    /**
     * The day that decides whether an order counts as already visited in populateDetails.
     */
    Date reportDate;
    /**
     * Enabled only while a group is expanded in selection mode; handleOk still checks
     * selectedServerId itself.
     */
    ImageButton okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setRequestedOrientation(Preferences.getScreenOrientation(this));

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.disposed_order_list, null);
        setContentView(root);

        // Sizes the window to the display minus the dialog margin dimensions; a 1080 px wide
        // display with a 64 px horizontal margin gives a 1016 px wide window.
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = display.widthPixels - getResources().getDimensionPixelSize(R.dimen.dialogMarginHorizontal);
        params.height = display.heightPixels - getResources().getDimensionPixelSize(R.dimen.dialogMarginVertical);
        getWindow().setAttributes(params);


        // The caller must supply extras, because every read below calls getExtras() without a null
        // check.
        readOnly = getIntent().getExtras().getBoolean(READ_ONLY_KEY);
        if (getIntent().getExtras().getString(SERVER_ID_KEY) != null) {
            selectedServerId = getIntent().getExtras().getString(SERVER_ID_KEY);
        }

        orderGroupIds = getIntent().getExtras().getStringArray(GROUP_IDS_KEY);
        // Only a positive timestamp is used; the default of -1 marks a missing extra.
        if (getIntent() != null && getIntent().getExtras().getLong(REPORTDATE_KEY, -1) > 0) {
            reportDate = new Date(getIntent().getExtras().getLong(REPORTDATE_KEY));
        } else {
            reportDate = new Date();
        }
        if (readOnly) {
            this.setTitle(R.string.title_display_single_order);
        } else {
            this.setTitle(R.string.title_select_order);
        }

        // On first start the filter comes from the preferences. After recreation the saved value
        // is used, and because onSaveInstanceState stores nothing for null, a missing key restores
        // the "all orders" choice as null.
        if (savedInstanceState == null) {
            filterResourceId = Preferences.getResourceId(this);
        }
        else {
            this.filterResourceId = savedInstanceState.getString("filterResourceId");
        }

        View w = findViewById(R.id.warning_group);
        // The warning is shown only in selection mode when no resource filter is active.
        if (filterResourceId == null && !readOnly) {
            w.setVisibility(View.VISIBLE);
        } else {
            w.setVisibility(View.GONE);
        }

        // Without the radio group the resource filter chosen above stays fixed for the life of the
        // activity.
        if (readOnly || !Preferences.isShowAllDisposedOrders(this)) {
            View v = findViewById(R.id.filter_group);
            v.setVisibility(View.GONE);
        } else {
            RadioButton b1 = (RadioButton) findViewById(R.id.filter_disposed_orders);
            b1.setText(filterResourceId != null ? Configuration.getResourceName(filterResourceId, this) : null);
            RadioButton b2 = (RadioButton) findViewById(R.id.filter_all_orders);
            // Exactly one button ends up checked. The state is set before the listener is attached
            // below, so this does not trigger a reload.
            b1.setChecked(filterResourceId != null);
            b2.setChecked(!b1.isChecked());
            RadioGroup group = (RadioGroup) findViewById(R.id.filter_group);
            // A filter change drops the current selection and rebuilds the loader, so
            // onCreateLoader runs again with the new filterResourceId. okButton is assigned
            // further down, but this listener only runs after onCreate has finished.
            group.setOnCheckedChangeListener((group1, checkedId) -> {
                if (checkedId == R.id.filter_all_orders) {
                    filterResourceId = null;
                } else {
                    // Choosing the resource button reads the resource id again from the
                    // preferences instead of restoring an earlier value.
                    filterResourceId = Preferences.getResourceId(PickDisposedOrder.this);
                }
                selectedServerId = null;
                okButton.setEnabled(false);
                LoaderManager manager = getLoaderManager();
                manager.destroyLoader(DISPOSED_ORDER_LIST_LOADER);
                manager.initLoader(DISPOSED_ORDER_LIST_LOADER, new Bundle(), PickDisposedOrder.this).forceLoad();
            });
        }

        okButton = (ImageButton) findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> handleOk());
        okButton.setEnabled(false);
        if (readOnly) {
            okButton.setVisibility(View.GONE);
        }

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        // The adapter uses one layout for an expanded group, one for a collapsed group, and
        // disposed_order_detail for the single child that holds the order details.
        adapter = new ListWithExpandableDetailAdapter(this, R.layout.order_group_open, R.layout.order_group_closed, R.layout.disposed_order_detail) {

            @Override
            protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
                final long orderId = cursor.getLong(DisposedOrderQuery.COL_ID);
                final String serverId = cursor.getString(DisposedOrderQuery.COL_SERVER_ID);
                final String partnerName = cursor.getString(DisposedOrderQuery.COL_PARTNER_NAME);
                final Date plannedAt = new Date(cursor.getLong(DisposedOrderQuery.COL_ORDER_DATE));
                final String orderName = cursor.getString(DisposedOrderQuery.COL_ORDER_NAME);
                // The null check keeps line3 hidden instead of showing an empty row.
                final String relatedProductName = cursor.isNull(DisposedOrderQuery.COL_RELATED_PRODUCT_NAME) ? null : cursor.getString(DisposedOrderQuery.COL_RELATED_PRODUCT_NAME);

                ((TextView) view.findViewById(R.id.line1)).setText(SHORT_DF.format(plannedAt) + " - " + partnerName);


                TextView orderNameView = (TextView) view.findViewById(R.id.line2);
                orderNameView.setText(orderName);

                TextView relatedProductView = (TextView) view.findViewById(R.id.line3);
                if (relatedProductName == null) {
                    relatedProductView.setVisibility(View.GONE);
                } else {
                    relatedProductView.setVisibility(View.VISIBLE);
                    relatedProductView.setText(relatedProductName);
                }
            }

            @Override
            public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                Cursor item = (Cursor) adapter.getGroup(groupPosition);
                // The variable named contactId holds the order's _id from COL_ID.
                final Long contactId = item.getLong(DisposedOrderQuery.COL_ID);
                if (convertView == null || !contactId.equals(convertView.getTag())) {
                    Log.d(TAG, "create new View contactId:" + contactId + " convert:" + (convertView != null ? convertView.getTag() : "NULL"));
                    // Passing null instead of convertView makes the superclass inflate a new
                    // detail view rather than rebind the old one.
                    final ViewGroup v = (ViewGroup) super.getChildView(groupPosition, childPosition, isLastChild, null, parent);
                    v.setTag(contactId);

                    // The detail task receives the order URI with the row _id appended.
                    final Uri contactUri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, contactId);
                    new LoadDisposedOrderTask(PickDisposedOrder.this) {

                        @Override
                        protected void onPostExecute(LoadDisposedOrderTask.OrderData orderData) {
                            // If the task yields no data the detail view stays unfilled; only a
                            // warning is logged.
                            if (orderData != null) {
                                populateDetails(v, orderData);
                            } else {
                                Log.w(TAG, "orderData was null");
                            }
                        }
                    }.execute(contactUri);
                    return v;
                } else {
                    return convertView;
                }
            }
        };
        setListAdapter(adapter);
        final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
        // Only one group is kept open. The other groups are collapsed first, which fires the
        // collapse listener and clears the selection; the selection for the new group is set after
        // that loop, so it survives.
        listView.setOnGroupExpandListener(groupPosition -> {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (listView.isGroupExpanded(i) && i != groupPosition) {
                    listView.collapseGroup(i);
                }
            }
            // In read-only mode expanding a group only shows its details and never makes it
            // selectable.
            if (!readOnly) {
                Cursor cursor = (Cursor) adapter.getGroup(groupPosition);
                selectedServerId = cursor.getString(DisposedOrderQuery.COL_SERVER_ID);
                okButton.setEnabled(!readOnly);
            }
        });

        // Any collapse, including the automatic ones from the expand listener, leaves nothing
        // selected.
        listView.setOnGroupCollapseListener(groupPosition -> {
            selectedServerId = null;
            okButton.setEnabled(false);
        });


        // Destroying the loader first makes initLoader call onCreateLoader with the current field
        // values instead of reconnecting to an existing loader with the old query.
        LoaderManager manager = getLoaderManager();
        manager.destroyLoader(DISPOSED_ORDER_LIST_LOADER);
        manager.initLoader(DISPOSED_ORDER_LIST_LOADER, null, this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null filter is stored; a missing key is read back as null, meaning all
        // orders.
        if (this.filterResourceId != null) {
            outState.putString("filterResourceId", this.filterResourceId);
        }
        Log.d(TAG, "onSaveInstanceState");
    }

    /**
     * Builds a parameterised selection. With groups {g1, g2}, read-only mode with selectedServerId
     * s7, and filterResourceId r3, it yields "groupServerId in ( ? ,? ) AND serverId = ? and
     * resourceId = ?" with the arguments g1, g2, s7, r3 in that order.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id != DISPOSED_ORDER_LIST_LOADER) {
            return null;
        }
        final List<String> selectionArgs = new ArrayList<>();
        final StringBuilder selection = new StringBuilder();
        String seperator = "";
        selection.append("groupServerId in ( ");
        for (String orderGroupId : orderGroupIds) {
            selection.append(seperator + "? ");
            selectionArgs.add(orderGroupId);
            seperator = ",";
        }
        selection.append(")");

        // In selection mode selectedServerId does not narrow the list, so the other orders stay
        // pickable.
        if (readOnly && selectedServerId != null) {
            selection.append(" AND serverId = ?");
            selectionArgs.add(selectedServerId);
        }

        if (filterResourceId != null) {
            selection.append(" and resourceId = ?");
            selectionArgs.add(filterResourceId);
        }

        Log.d(TAG, selection.toString());
        // Joins the arguments with commas only to log them next to the selection.
        StringBuilder p = new StringBuilder();
        seperator = "";
        for (String s : selectionArgs) {
            p.append(seperator + s);
            seperator = ",";
        }
        Log.d(TAG, p.toString());

        CursorLoader loader = new CursorLoader(this, Configuration.Order.CONTENT_URI,
                DisposedOrderQuery.PROJECTION,
                selection.toString(),
                selectionArgs.toArray(new String[0]),
                DisposedOrderQuery.SORT_ORDER);

        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor reference means the adapter no longer reads from a cursor the loader
        // is about to close.
        if (loader.getId() == DISPOSED_ORDER_LIST_LOADER) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        if (loader.getId() == DISPOSED_ORDER_LIST_LOADER) {
            Cursor data = (Cursor) object;
            adapter.swapCursor(data);
            // A single result is expanded automatically, which through the expand listener also
            // selects it and, in selection mode, enables OK.
            if (data.getCount() == 1) {
                getExpandableListView().expandGroup(0);
            }
        }
    }


    /**
     * Fills one detail view from the loaded order data. Each optional field hides its label and
     * value together when absent. The background colour marks an order already reported on
     * reportDate, and the attachments are split into an inline HTML detail and a popup menu of
     * files.
     */
    void populateDetails(ViewGroup v, LoadDisposedOrderTask.OrderData plan) {

        // set duration
        TextView duration = (TextView) v.findViewById(R.id.planned_duration);
        // A null duration leaves the text empty instead of showing "0".
        duration.setText(plan.getPlannedDuration() != null ? NF.format(plan.getPlannedDuration()) : null);

        // set resourceId
        View resourceLabel = v.findViewById(R.id.label_resource);
        TextView resource = (TextView) v.findViewById(R.id.resource);
        if (plan.getResourceName() != null) {
            resourceLabel.setVisibility(View.VISIBLE);
            resource.setVisibility(View.VISIBLE);
            resource.setText(plan.getResourceName());
        } else {
            resourceLabel.setVisibility(View.GONE);
            resource.setVisibility(View.GONE);
        }

        // set partnerAddress
        View addressLabel = v.findViewById(R.id.label_address);
        TextView address = (TextView) v.findViewById(R.id.address);
        if (plan.getPartnerAddress() != null) {
            addressLabel.setVisibility(View.VISIBLE);
            address.setVisibility(View.VISIBLE);
            address.setText(plan.getPartnerAddress());
        } else {
            addressLabel.setVisibility(View.GONE);
            address.setVisibility(View.GONE);
        }

        // set phoneNumbers
        View phoneLabel = v.findViewById(R.id.label_phonenumber);
        TextView phone = (TextView) v.findViewById(R.id.phonenumber);
        // Phone numbers are shown one per line, so {"a", "b"} becomes "a\nb"; a null or empty
        // array hides the row.
        if (plan.getPhoneNumbers() != null && plan.getPhoneNumbers().length > 0) {
            phoneLabel.setVisibility(View.VISIBLE);
            phone.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            String sep = "";
            for (String s : plan.getPhoneNumbers()) {
                sb.append(sep + s);
                sep = "\n";
            }
            phone.setText(sb);
        } else {
            phoneLabel.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
        }

        // set lastOrderAt status
        boolean visited = false;
        if (plan.getLastReportAt() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(reportDate);
            int doy1 = cal.get(Calendar.DAY_OF_YEAR);
            int year1 = cal.get(Calendar.YEAR);
            cal.setTime(plan.getLastReportAt());
            int doy2 = cal.get(Calendar.DAY_OF_YEAR);
            visited = doy1 == doy2 && year1 == cal.get(Calendar.YEAR);
        }

        // The same colour is also used for the WebView below, so the HTML details blend with the
        // standard section.
        final int bgColor = visited ? getResources().getColor(R.color.orange_light) : getResources().getColor(android.R.color.white);
        View top = v.findViewById(R.id.order_details_standard);
        top.setBackgroundColor(bgColor);

        // fill medias menu
        Set<String> mimeTypes = new HashSet<>(Arrays.asList(
                "application/pdf",
                "text/html",
                "image/jpeg", "text/plain", "image/png"));

        MediaData details = null;
        List<MediaData> mediaList = new ArrayList<>();
        // The media flagged as details is kept apart from the rest; if several are flagged, the
        // last one wins. Other media are listed only when their MIME type is in the set above, and
        // the rest are dropped.
        for (MediaData data : plan.getMedias()) {
            if (data.isDetails()) {
                details = data;
            } else if (mimeTypes.contains(data.getMimeType())) {
                mediaList.add(data);
            }
            // ignore not digestable attachments
        }

        ImageButton mediasButton = v.findViewById(R.id.medias_button);
        if (mediaList.isEmpty()) {
            mediasButton.setVisibility(View.GONE);
        } else {
            mediasButton.setVisibility(View.VISIBLE);
            // The listener captures a fixed array built for this view, so a rebound view cannot
            // show another order's media.
            final MediaData[] mediasArray = mediaList.toArray(new MediaData[0]);
            mediasButton.setOnClickListener(m -> {
                showMediaPopup(mediasArray, mediasButton);
            });
        }

        final WebView details_web = (WebView) v.findViewById(R.id.order_details_custom);
        // The details media is read as text and rendered as UTF-8 HTML. A read failure shows "???"
        // instead of hiding the view.
        if (details != null) {
            String content;
            try {
                content = Files.getStringFromInputStream(getContentResolver().openInputStream(details.getUri()));
            } catch (Exception x) {
                Log.w(TAG, "could not read media content", x);
                content = "???";
            }

            details_web.setBackgroundColor(bgColor);
            details_web.setVisibility(View.VISIBLE);
            details_web.loadData(content, "text/html; charset=utf-8", "utf-8");
            details_web.requestLayout();
        } else {
            details_web.setVisibility(View.GONE);
        }

    }


    /**
     * The orientation preference may have changed while the activity was in the background, so it
     * is applied again, but only when it differs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int desiredOrientation = Preferences.getScreenOrientation(this);
        if (getRequestedOrientation() != desiredOrientation) {
            setRequestedOrientation(desiredOrientation);
        }
    }

    /**
     * Looks up the PopupMenu's "mPopup" field by reflection and calls setForceShowIcon(true) on
     * it, so the icons set below appear. Any failure is only logged and the menu opens without
     * icons. Each menu item id is the media's index in the array.
     */
    private void showMediaPopup(MediaData[] medias, View view) {
        PopupMenu popup = new PopupMenu(this, view);
        // force the popup menu to show item icons
        try {
            for (Field field : popup.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon",
                            boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception x) {
            Log.d(TAG, "force Icon failed", x);
        }
        for (int i = 0; i < medias.length; i++) {
            MenuItem mi = popup.getMenu().add(Menu.NONE, i, Menu.NONE, medias[i].getName());
            MediaData media = medias[i];
            // Every MIME type accepted in populateDetails has a case here; any other type would
            // get no icon.
            switch (media.getMimeType()) {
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
            mi.setOnMenuItemClickListener(m -> {
                openMedia(media);
                return true;
            });
        }
        popup.show();
    }

    private void openMedia(MediaData media) {
        // Opens the media by its file path, not by its content URI; a missing or unreadable file
        // is only logged.
        File file = new File(media.getFileName());
        if (!file.exists() || !file.canRead()) {
            Log.w(TAG, "cannot read from " + media.getFileName());
            return;
        }
        // The authority must match a FileProvider configured for this app whose paths cover the
        // file's directory, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "ch.torsatec.mdc.files", file);
        Log.d(TAG, "open file " + uri + " " + media.getMimeType());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, media.getMimeType());
        // The read grant lets the viewing app open the content URI. A failure to start a viewer,
        // such as when no app handles the type, is only logged.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (Exception x) {
            Log.e("error", "" + x);
        }

    }


    void handleOk() {
        // Ignores clicks while no group is selected.
        if (selectedServerId == null) {
            return;
        }
        // Queries the Order URI with the server id appended, under the same group restriction as
        // the list. The projection is read by position: 0 orderDate, 1 serverId, 2 partnerName, 3
        // partnerId, 4 _id.
        Uri returnUri = Uri.withAppendedPath(Configuration.Order.CONTENT_URI, selectedServerId);


        Cursor cursor = null, cg = null, c = null;
        final Set<String> serverIds = new HashSet<>();
        try {
            List<String> selectionArgs = new ArrayList<>();
            StringBuilder selection = new StringBuilder();
            String seperator = "";
            selection.append("groupServerId in ( ");
            for (String orderGroupId : orderGroupIds) {
                selection.append(seperator + "? ");
                seperator = ",";
                selectionArgs.add(orderGroupId);
            }
            selection.append(")");


            cursor = getContentResolver().query(returnUri,
                    new String[]{"orderDate", "serverId", "partnerName", "partnerId", "_id"},
                    selection.toString(),
                    selectionArgs.toArray(new String[0]),
                    null);
            // Moves to the first row; the reads below assume the order was found.
            cursor.moveToNext();
            final String serverId = cursor.getString(1);
            final String partnerName = cursor.getString(2);
            final String partnerId = cursor.getString(3);
            final long orderDate = cursor.getLong(0);


            // orderGroup serverIds
            cg = getContentResolver().query(Configuration.OrderGroupAssignment.CONTENT_URI,
                    new String[]{"groupServerId"},
                    "orderId = ?",
                    new String[]{cursor.getString(4)},
                    null);

            while (cg.moveToNext()) {
                // contracttype serverId
                c = getContentResolver().query(Configuration.ContractType.CONTENT_URI, new String[]{"serverId"}, "orderGroupId = ? and reportType = ?", new String[]{cg.getString(0), Integer.toString(ReportType.SCHEDULED.ordinal())}, null);
                while (c.moveToNext()) {
                    serverIds.add(c.getString(0));
                }
                c.close();
            }
            // Asks for confirmation only when the order lies on a later day. At 10:00, an order at
            // 15:00 today is in the future but isToday, so it returns at once, while one tomorrow
            // at 08:00 opens the dialog.
            if (orderDate > System.currentTimeMillis() && !DateUtils.isToday(orderDate)) {
                AlertDialog.Builder builder = new MdcAlertDialogBuilder(this);
                builder.setTitle(R.string.title_predated);
                builder.setMessage(getResources().getString(R.string.message_predated, new Date(orderDate)));
                // The dialog closes after the finally block has closed the cursors, so its
                // callbacks use only the strings and id set captured here.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent returnIntent = new Intent();
                        returnIntent.setData(returnUri);
                        returnIntent.putExtra(SERVER_ID_KEY, serverId);
                        returnIntent.putExtra(PARTNER_NAME_KEY, partnerName);
                        returnIntent.putExtra(PARTNER_ID_KEY, partnerId);
                        returnIntent.putExtra(TYPE_ID_KEY, serverIds.toArray(new String[0]));
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                });
                // Cancelling only closes the dialog and keeps the activity and its selection.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();

            } else {
                Intent returnIntent = new Intent();
                returnIntent.setData(returnUri);
                returnIntent.putExtra(SERVER_ID_KEY, serverId);
                returnIntent.putExtra(PARTNER_NAME_KEY, partnerName);
                returnIntent.putExtra(PARTNER_ID_KEY, partnerId);
                returnIntent.putExtra(TYPE_ID_KEY, serverIds.toArray(new String[0]));
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception x) {
                // no sonar
            }
            try {
                c.close();
            } catch (Exception x) {
                // no sonar
            }
            try {
                cg.close();
            } catch (Exception x) {
                // no sonar
            }
        }
    }
}
