/*
 * Drives a contract list screen hosted in a fragment. It turns the current ContractModel filter
 * into SQL selections, hands the query cursors to an expandable list adapter, and loads the full
 * data of whichever contract the user expands, so the detail controller, validation and the action
 * menu can work on it. Broadcast intents and a content observer on the contract table feed outside
 * changes back in: filter and report-type changes rebuild the loaders, and content changes
 * schedule debounced refreshes through a Handler. The host must call onCreate before onCreateView
 * and onStart, because onCreate sets up the context, detail controller, receiver and refresh
 * handler that later methods use; onDestroy unregisters them. The selected contract's server id
 * and the sub-activity context go into the saved-instance bundle, so a selection and a pending
 * photo survive recreation.
 */
package ch.torsatec.mdc.reporting.contract;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import ch.torsatec.common.mdcinterface.AddOn;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.ContractState;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.SyncState;
import ch.torsatec.mdc.provider.contracts.Contracts.Picture;
import ch.torsatec.mdc.provider.contracts.Contracts.Position;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask.BusinessData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask.ContractData;
import ch.torsatec.mdc.provider.tasks.LoadContractTypeTask;
import ch.torsatec.mdc.provider.tasks.ReopenRepositoryTask;
import ch.torsatec.mdc.reporting.ListController;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.PrintDeliverySlipTask;
import ch.torsatec.mdc.reporting.PrintReceiptTask;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.contract.ContractModel.Filter;
import ch.torsatec.mdc.reporting.contract.ContractModel.FilterOn;
import ch.torsatec.mdc.reporting.contract.ContractModel.TransportationFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the ListController lifecycle for the hosting fragment and the LoaderManager callbacks
 * for the list and open-contract queries. The same instance is passed as the callback object to
 * every initLoader and restartLoader call.
 */
class ContractListController implements LoaderManager.LoaderCallbacks<Cursor>, ListController {

    private static final String TAG = ContractListController.class.getSimpleName();

    /**
     * Bundle key for selectedContractId, which holds a contract server id rather than a list
     * position.
     */
    private static final String KEY_SELECTED_CONTRACT = "expandedPos";
    /**
     * Bundle key for subActivityContext, which carries the target contract Uri across the camera
     * activity.
     */
    private static final String SUB_ACTIVIT_CONTEXT_KEY = "contractList.subActivityContext";

    /**
     * Loader ids. The list loader feeds the adapter; the open-contract loader only tells whether
     * any OPEN or READY contract dated before today exists.
     */
    private static final int CONTRACT_LIST_LOADER = 100;
    private static final int OPEN_CONTRACT_LOADER = 101;

    /**
     * The COL_ indices below point into this array, so reordering these columns means updating
     * them too.
     */
    private static final String[] PROJECTION = new String[]{
            "_id", "partnerName", "contractState",
            "serverId", "syncState", "sortKey"
    };
    private static final int COL_ID = 0;
    private static final int COL_NAME = 1;
    private static final int COL_CONTRACT_STATE = 2;
    private static final int COL_SERVER_ID = 3;
    private static final int COL_SYNC_STATE = 4;
    /**
     * Rows are ordered by sortKey first, and rows with equal sortKey by contractDate1.
     */
    private static final String SORT_ORDER = "sortKey ASC, contractDate1 ASC";

    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, and any code
     * not listed here goes to the running contract creation workflow in its default branch.
     */
    private static final int CLOSE_REPOSITORY = 123;

    private static final int PICK_OPEN_CONTRACT = 120;
    private static final int TAKE_PICTURE = 121;
    private static final int FILTER_CLOSED = 122;
    private static final int CAPTURE_SIGNATURE = 124;
    /**
     * Fragment tag under which the filter dialog is shown.
     */
    private static final String FILTER_DIALOG_TAG = "filterDialog";

    private static final long MIN10 = 10 * 60 * 1000;
    private static final DateFormat TF = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    int updateMessageId = 1234;

    private Activity context;
    private Fragment fragment;
    private ContractListView view;
    private ContractDetailController detail;

    private ListWithExpandableDetailAdapter listAdapter;
    private ContentObserver contractObserver;
    private PopupMenu contractActionsPopup;
    private Handler refreshHandler;
    private BroadcastReceiver broadcastReceiver;

    /**
     * The same model instance goes to ContractDetailController in onCreate, so selection and
     * filter changes made here are what the detail view reads.
     */
    private final ContractModel model = new ContractModel();
    /**
     * True between onStart and onStop. View calls are guarded by it, because the view is dropped
     * in onDestroyView while async tasks and broadcasts can still arrive.
     */
    private boolean isActive = false;
    /**
     * Matched against the COL_SERVER_ID column by view.update, so the same row can be expanded
     * again after the cursor is reloaded.
     */
    private String selectedContractId = null;     // selected contract during filter and list update
    /**
     * Set just before the camera is launched and cleared when its result is handled. It is saved
     * with the instance state so the target contract is still known if the activity is recreated
     * while the camera runs.
     */
    Bundle subActivityContext;

    /**
     * Fixed file the camera writes into. It is deleted before each capture and read back in the
     * TAKE_PICTURE result.
     */
    private File pictureTempFile;
    /**
     * Read once in onCreate; the photo and sketch menu items are only shown when external storage
     * was mounted at that time.
     */
    private boolean storageAvailable;
    private File captureTempFile;
    /**
     * Non-null while a new-contract or copy workflow is running; activity results with unknown
     * request codes are forwarded to it until it reports that it is done.
     */
    private ContractCreationController newContractWf = null;

    @Override
    public void onCreate(final Bundle savedInstanceState, Fragment fragment) {
        Log.d(TAG,"onCreate");

        this.fragment = fragment;
        context = fragment.getActivity();

        // Created before the saved state is restored, with the same model and bundle, so the
        // detail controller can restore its own keys.
        detail = new ContractDetailController(model, fragment, savedInstanceState);

        final File picturePath = context.getExternalFilesDir(null);
        pictureTempFile = new File(picturePath, "temppic_torsatec.jpg");
        // Storage is considered available only when the state is exactly MEDIA_MOUNTED; a
        // read-only mount does not count.
        storageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        captureTempFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tempsig_torsatec.jpg");

        // savedInstanceState is null on a first start, and the filter key is absent if no filter
        // existed at save time; loadContractTypes creates a default filter later in that case.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("filter")) {
                model.updateFilter(savedInstanceState.getBundle("filter"), context);
            }
            selectedContractId = savedInstanceState.getString(KEY_SELECTED_CONTRACT);
            subActivityContext = savedInstanceState.getBundle(SUB_ACTIVIT_CONTEXT_KEY);
        }

        // One receiver handles printer changes, report-type switches, collapse requests and
        // contract creation; it is registered twice below with different filters.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG,"Intent received "+intent.getAction());
                // Printing controls are enabled only when the intent carries a printer address; a
                // missing extra disables them.
                if ("ch.torsatec.mdc.Preferences.PrinterChanged".equals(intent.getAction())) {
                    final String newPrinter = intent.getStringExtra("ch.torsatec.mdc.Preferences.newAddress");
                    if (isActive) { view.showPrinting(newPrinter != null); }
                } else if ("ch.torsatec.reporting.reportTypeChanged".equals(intent.getAction())) {
                    // The extra is an ordinal into ReportType.values(). A negative index or one at
                    // or past the array length is logged and ignored, and a missing extra defaults
                    // to index 0.
                    final ReportType[] reportTypes = ReportType.values();
                    final int reportTypeIndex = intent.getIntExtra("reportType", 0);
                    if (reportTypeIndex < 0 || reportTypeIndex >= reportTypes.length) {
                        Log.w(TAG, "unknown report type " + reportTypeIndex);
                        return;
                    }
                    ReportType rt = reportTypes[reportTypeIndex];
                    // The filter is replaced only when the report type actually differs, so a
                    // repeated broadcast for the current type keeps the user's date and other
                    // filter settings.
                    if (model.getFilter() == null || rt != model.getFilter().getReportType()) {
                        setFilter(model.getDefaultFilter(rt, ContractListController.this.context).asBundle());
                    }
                } else if ("ch.torsatec.reporting.collapseReports".equals(intent.getAction())) {
                    // The collapse request also clears the selection so the detail view and
                    // selection broadcast match the collapsed list.
                    if (isActive) { view.collapseGroups(); }
                    nothingSelected();
                } else if ("ch.torsatec.mdc.contractCreated".equals(intent.getAction())) {
                    Log.d(TAG,"new Contract created");
                    // Remembering the new contract's server id lets the next list load expand it,
                    // through view.update in onLoadFinished.
                    selectedContractId = intent.getStringExtra("serverId");
                    // With switchToCurrentDay set, the list is moved to today after a 200 ms
                    // delay. The current filter is copied through its bundle and given today's
                    // date, and the copy goes through setFilter, which only reloads when
                    // updateFilter reports a change. A filter that is neither standard nor
                    // transportation is left as it is.
                    if (intent.getBooleanExtra("switchToCurrentDay", false)) {
                        Handler h = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                ContractModel.Filter f = model.getFilter();
                                if (f instanceof ContractModel.StandardFilter) {
                                    ContractModel.StandardFilter sf = new ContractModel.StandardFilter(f.asBundle());
                                    sf.setDate(new Date());
                                    setFilter(sf.asBundle());
                                } else if (f instanceof ContractModel.TransportationFilter) {
                                    ContractModel.TransportationFilter sf = new ContractModel.TransportationFilter(f.asBundle());
                                    sf.setDate(new Date());
                                    setFilter(sf.asBundle());
                                }
                            }
                        };
                        h.sendMessageDelayed(Message.obtain(h, 1), 200);
                    }
                }
            }
        };
        // These three actions are app-internal, so on API 33 and later the receiver is registered
        // as not exported, which means broadcasts from other apps are not delivered to it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ch.torsatec.mdc.Preferences.PrinterChanged");
        intentFilter.addAction("ch.torsatec.reporting.reportTypeChanged");
        intentFilter.addAction("ch.torsatec.reporting.collapseReports");
        if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(broadcastReceiver, intentFilter);

        // Because a data type is added, a contractCreated intent matches only if it carries this
        // contract item MIME type. If the type cannot be parsed, the filter is still registered
        // and the error is logged.
        IntentFilter mdcFilter = new IntentFilter();
        mdcFilter.addAction("ch.torsatec.mdc.contractCreated");
        try {
            mdcFilter.addDataType("vnd.android.cursor.item/vnd.torsatec.contract");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG,"could not create filter", e);
        }
        if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(broadcastReceiver, mdcFilter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(broadcastReceiver, mdcFilter);

        // RefreshHandler runs on the thread that creates it here, so the refresh messages queued
        // by the observer and by onStart are handled on that thread.
        refreshHandler = new RefreshHandler();
        contractObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // The legacy callback without a Uri is routed to the Uri variant with null, which
                // takes the refresh path for a selected contract.
                onChange(selfChange, null);
            }
            
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.d(TAG,"onChange "+uri);
                // A change reported on a Uri with fewer than two path segments while a contract is
                // selected drops the selection and collapses the list instead of reloading the
                // selected contract.
                if (model.getSelectedContract() != null && uri != null && uri.getPathSegments().size() < 2) {
                    Log.d(TAG,"nothing selected");
                    if (isActive) { view.collapseGroups(); }
                    nothingSelected();
                } else if (model.getSelectedContract() != null && (uri == null || uri.getPathSegments().size() < 2 || isParent(model.getSelectedContract().getContractUri(), uri))) {
                    Log.d(TAG,"queue refresh");
                    final Message msg = Message.obtain(refreshHandler, 1);
                    Bundle b = new Bundle();
                    b.putInt("mode", 1);
                    msg.setData(b);
                    // Removing any pending message of the same kind before queuing means a burst
                    // of changes within 300 ms leads to only one reload of the selected contract.
                    synchronized (refreshHandler) {
                        refreshHandler.removeMessages(1);
                        refreshHandler.sendMessageDelayed(msg, 300);
                    }                    
                } 
                // Every change, whatever branch ran above, re-checks for old open contracts one
                // second later; pending checks are dropped first, so bursts collapse into one.
                final Message msg = Message.obtain(refreshHandler, 2);
                Bundle b = new Bundle();
                b.putInt("mode", 2);
                msg.setData(b);
                synchronized (refreshHandler) {
                    refreshHandler.removeMessages(2);
                    refreshHandler.sendMessageDelayed(msg, 1000);
                }
            }
            
            // Decides whether uri is the selected contract or something beneath it by comparing
            // path segments. For example, self /contract/5 with uri /contract/5/position/3 matches
            // on the first two segments and returns true; /contract/6/position/3 returns false at
            // the second segment; a uri with fewer segments than self returns false; equal lengths
            // compare the whole Uri.
            private boolean isParent(Uri selfContract, Uri uri) {
                List<String> selfPath = selfContract.getPathSegments();
                List<String> childPath = uri.getPathSegments();
                if (selfPath.size() == childPath.size()) {  // self is uri
                    return selfContract.equals(uri);
                } else if (selfPath.size() < childPath.size()) {    // self is parent of uri
                    for (int i = 0; i < selfPath.size(); i++) {
                        if (!selfPath.get(i).equals(childPath.get(i))) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
        // notifyForDescendants is true, so changes to Uris below the contract Uri, such as a
        // contract's positions or pictures, also reach the observer.
        context.getContentResolver().registerContentObserver(Contract.CONTENT_URI, true, contractObserver);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        Log.d(TAG,"onCreateView");
        view = (ContractListView) context.getLayoutInflater().inflate(R.layout.contract_list, parent, false);
        listAdapter = new ListWithExpandableDetailAdapter(context, R.layout.contract_list_item_open, R.layout.contract_list_item_closed) {
            @Override
            protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
                // Contract and sync states are stored as enum ordinals and mapped back with
                // values(); an ordinal outside the enum range throws
                // ArrayIndexOutOfBoundsException.
                ContractListView.bindGroupView(view, cursor.getString(COL_NAME),
                        ContractState.values()[cursor.getInt(COL_CONTRACT_STATE)], SyncState.values()[cursor.getInt(COL_SYNC_STATE)]);
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Every child view comes from the detail controller for the currently selected
                // contract id; the group and child positions are not used.
                return detail.createView(selectedContractId);
            }
        };
        // Gives the view a reference back to this controller.
        view.init(this);

        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG,"onStart");
        loadBusinessData();
        loadContractTypes();
        isActive = true;

        Log.d(TAG,"queue refresh");
        final Message msg = Message.obtain(refreshHandler, 1);
        Bundle b = new Bundle();
        b.putInt("mode", 1);
        msg.setData(b);
        // Uses the same what code and debounce as the content observer, so a change arriving right
        // after start merges with this refresh.
        synchronized (refreshHandler) {
            refreshHandler.removeMessages(1);
            refreshHandler.sendMessageDelayed(msg, 300);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG,"onStop");
        isActive = false;
        
        try {
            final LoaderManager loaderManager = fragment.getLoaderManager();

            loaderManager.destroyLoader(OPEN_CONTRACT_LOADER);
        } catch (Exception e) {
            Log.w(TAG,"destroy loader failed",e);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG,"onDestroyView");
        // After this point every view access is guarded either by isActive or by a null check on
        // view.
        view = null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        if (contractObserver != null) {
            context.getContentResolver().unregisterContentObserver(contractObserver);
        }
        context.unregisterReceiver(broadcastReceiver);

        fragment = null;
        context = null;
        detail = null;
        broadcastReceiver = null;
        contractObserver = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG,"onSaveInstanceState");
        if (model.getFilter() != null) { savedInstanceState.putBundle("filter", model.getFilter().asBundle()); }
        savedInstanceState.putString(KEY_SELECTED_CONTRACT, selectedContractId);
        savedInstanceState.putBundle(SUB_ACTIVIT_CONTEXT_KEY, subActivityContext);
        detail.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Log.d(TAG,"create Loader id: "+loaderId);

        switch (loaderId) {
            case CONTRACT_LIST_LOADER:
                StringBuilder selection = new StringBuilder();
                ArrayList<String> args2 = new ArrayList<>();
                // Transportation lists are filtered by day, by transportation group, or by open
                // state, depending on the filter's FilterOn value.
                if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                    ContractModel.TransportationFilter filter = (ContractModel.TransportationFilter) model.getFilter();
                    switch (filter.getFilterOn()) {
                        case DAY:
                            // The DAY view shows OPEN, READY, CLOSED and LOCKED contracts of the
                            // transportation contract types whose contractDate1 falls on the
                            // filter day.
                            selection.append("contractState IN (?,?,?,?)");
                            args2.add(Integer.toString(ContractState.OPEN.ordinal()));
                            args2.add(Integer.toString(ContractState.READY.ordinal()));
                            args2.add(Integer.toString(ContractState.CLOSED.ordinal()));
                            args2.add(Integer.toString(ContractState.LOCKED.ordinal()));
                            selection.append(" AND ");
                            selection.append("contractType IN (");
                            // The separator starts empty and becomes a comma after the first
                            // match, so two matching types produce "?,?" with two ids added to
                            // args2.
                            String d = "";
                            for (ContractTypeData ctd : model.getAvailableTypes()) {
                                if (ctd.getReportType() == ReportType.TRANSPORTATION_LOAD || ctd.getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                                    selection.append(d + "?");
                                    args2.add(ctd.getContractTypeId());
                                    d = ",";
                                }
                            }
                            selection.append(") ");
                            selection.append(" AND ");
                            // The day is the half-open range from bod to bod plus ONE_DAY: a
                            // contract dated exactly at the next midnight belongs to the next day.
                            long bod = DateHelper.bod(filter.getDate()).getTime();
                            selection.append("contractDate1 >= ? AND contractDate1 < ?");
                            args2.add(Long.toString(bod));
                            args2.add(Long.toString(bod + DateHelper.ONE_DAY));
                            break;
                        case GROUP:
                            // The GROUP view shows the same four states, limited by the provider's
                            // transportation group selection, which receives exactly one argument
                            // here: the group id.
                            selection.append("contractState IN (?,?,?,?)");
                            args2.add(Integer.toString(ContractState.OPEN.ordinal()));
                            args2.add(Integer.toString(ContractState.READY.ordinal()));
                            args2.add(Integer.toString(ContractState.CLOSED.ordinal()));
                            args2.add(Integer.toString(ContractState.LOCKED.ordinal()));
                            selection.append(" AND ");
                            selection.append(Contract.transportationGroupSelection(1));
                            args2.add(filter.getTransportationGroupId());
                            break;
                        case OPEN:
                            // The OPEN view has no date limit and shows only OPEN and READY
                            // contracts; the type clause is added only when contract types are
                            // already loaded.
                            selection.append("contractState IN (?,?)");
                            args2.add(Integer.toString(ContractState.OPEN.ordinal()));
                            args2.add(Integer.toString(ContractState.READY.ordinal()));
                            if (model.getAvailableTypes() != null) {
                                selection.append(" AND ");
                                selection.append("contractType IN (");
                                d = "";
                                for (ContractTypeData ctd : model.getAvailableTypes()) {
                                    if (ctd.getReportType() == ReportType.TRANSPORTATION_LOAD || ctd.getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                                        selection.append(d + "?");
                                        args2.add(ctd.getContractTypeId());
                                        d = ",";
                                    }
                                }
                                selection.append(") ");
                            }
                            break;
                    }
                } else {
                    // Standard lists always cover one day. With a type chosen in the filter, only
                    // that type is shown; otherwise every loaded type that is not a transportation
                    // type is shown. For example, a chosen type with filterAll off gives
                    // "contractDate1 >= ? AND contractDate1 < ? AND contractType = ? AND
                    // contractState IN (?,?)" with five arguments.
                    ContractModel.StandardFilter filter = (ContractModel.StandardFilter) model.getFilter();
                    long bod = DateHelper.bod(filter.getDate()).getTime();
                    selection.append("contractDate1 >= ? AND contractDate1 < ?");
                    args2.add(Long.toString(bod));
                    args2.add(Long.toString(bod + DateHelper.ONE_DAY));
                    if (filter.getContractTypeId() != null) {
                        selection.append(" AND contractType = ?");
                        args2.add(filter.getContractTypeId());
                    } else {
                        selection.append(" AND contractType IN (");
                        String d = "";
                        for (ContractTypeData ctd : model.getAvailableTypes()) {
                            if (ctd.getReportType() != ReportType.TRANSPORTATION_LOAD && ctd.getReportType() != ReportType.TRANSPORTATION_UNLOAD) {
                                selection.append(d + "?");
                                args2.add(ctd.getContractTypeId());
                                d = ",";
                            }
                        }
                        selection.append(") ");
                    }
                    // Without filterAll, only OPEN and READY contracts are listed; with it, every
                    // state except CANCELED is listed.
                    if (!filter.isFilterAll()) {
                        selection.append(" AND contractState IN (?,?)");
                        args2.add(Integer.toString(ContractState.OPEN.ordinal()));
                        args2.add(Integer.toString(ContractState.READY.ordinal()));
                    } else {
                        selection.append(" AND contractState NOT IN (?)");
                        args2.add(Integer.toString(ContractState.CANCELED.ordinal()));
                	}
                }

                CursorLoader loader = new CursorLoader(context, Contract.CONTENT_URI, PROJECTION, selection.toString(),
                        args2.toArray(new String[0]), SORT_ORDER);

                return loader;
            // Matches OPEN or READY contracts dated before the start of today. Only the _id column
            // is needed, because the caller only checks whether any row exists.
            case OPEN_CONTRACT_LOADER:
                loader = new CursorLoader(context, Contract.CONTENT_URI, new String[]{"_id"},
                		"contractState IN (?,?) AND contractDate1 < ?", new String[]{Integer.toString(ContractState.OPEN.ordinal()), Integer.toString(ContractState.READY.ordinal()), Long.toString(DateHelper.bod(new Date()).getTime())}, null);
                return loader;
            default:
                // Loader ids other than the two above get no loader.
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG,"finished Loader loaderId: "+loader.getId());

        switch (loader.getId()) {
            case CONTRACT_LIST_LOADER:
                listAdapter.swapCursor(cursor);

                if (isActive) {
                    // view.update tries to expand the row whose server id equals
                    // selectedContractId. If it reports failure and a contract was selected, the
                    // selection is cleared so detail and broadcasts do not refer to a contract
                    // that is not listed.
                    if (!view.update(cursor, selectedContractId, COL_SERVER_ID, model.getFilter())) {
                        if (selectedContractId != null) {
                            nothingSelected();
                        }
                    }
                }
                break;
            case OPEN_CONTRACT_LOADER:
                if (isActive) {
                    try {
                        // moveToFirst is true when at least one old open contract exists. The
                        // cursor is closed here because nothing else reads it.
                        view.enableOpenContracts(cursor.moveToFirst());
                    } finally {
                        try { cursor.close(); } catch (Exception e) {}
                    }
                }
                break;
        }
    }

    /**
     * Loads contract types on the thread pool, then on the UI thread stores them, creates a
     * default filter if none exists, updates the "new" control, and restarts both loaders. Loaders
     * always restart through here, so they never query before types and a filter exist.
     */
    private void loadContractTypes() {
        Log.d(TAG,"start loading ContractType Data");
        if (context == null) {
            Log.w(TAG, "no context");
            return;
        }
        new LoadContractTypeTask(context) {
            @Override
            protected void onPostExecute(ContractTypeData[] result) {
                Log.d(TAG,"done loading ContractType Data");
                model.setAvailableTypes(result);
                final Filter filter = model.getFilter();
                if (filter == null) {
                    // The first transportation type in the loaded list decides the default view.
                    // For example, types STANDARD, TRANSPORTATION_UNLOAD, TRANSPORTATION_LOAD give
                    // a TRANSPORTATION_UNLOAD filter; with no transportation type, the default is
                    // STANDARD.
                    ReportType type = ReportType.STANDARD;
                    for (ContractTypeData ctd : model.getAvailableTypes()) {
                        if (ctd.getReportType() == ReportType.TRANSPORTATION_LOAD || ctd.getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                            type = ctd.getReportType();
                            break;
                        }
                    }
                    model.updateFilter(model.getDefaultFilter(type, context).asBundle(), context);
                }
                // New contracts cannot be created from a transportation group view; every other
                // filter allows it.
                boolean enableNew = true;
                if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                    ContractModel.TransportationFilter ctf  = (ContractModel.TransportationFilter) model.getFilter();
                    if (ctf.getFilterOn() == ContractModel.FilterOn.GROUP) {
                        enableNew = false;
                    }
                }
                if (isActive) {
                    view.enableNew(enableNew);
                }
                try {
                    // restartLoader makes the loaders query again with the current filter, because
                    // onCreateLoader reads the model only when a loader is created. forceLoad
                    // starts the query at once.
                    fragment.getLoaderManager().restartLoader(CONTRACT_LIST_LOADER, null, ContractListController.this).forceLoad();
                    fragment.getLoaderManager().restartLoader(OPEN_CONTRACT_LOADER, null, ContractListController.this).forceLoad();
            	} catch (Exception e) {
            		Log.w(TAG, "restart loader failed", e);
            	}
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    /**
     * Loads the full data of one contract. The result becomes the model's selected contract and
     * drives the detail view and controls through refreshSelectedContract.
     */
    private void loadContractData(final Uri contractUri) {
        Log.d(TAG,"start loading Contract Data "+contractUri);
        if (context == null) {
            Log.w(TAG, "no context");
            return;
        }
        new LoadContractTask(context, true,false) {
            @Override
            protected void onPostExecute(ContractData result) {
                Log.d(TAG,"done  loading Contract Data "+String.valueOf(contractUri));
                model.setSelectedContract(result);
                refreshSelectedContract();
            }
        }.execute(contractUri);
    }

    /**
     * Business data is needed by newContract and copyContract, which return early while it is
     * still null.
     */
    private void loadBusinessData() {
        Log.d(TAG,"start loading Business Data");
        if (context == null) {
            Log.w(TAG, "no context");
            return;
        }
        new LoadBusinessTask(context) {
            @Override
            protected void onPostExecute(BusinessData result) {
                Log.d(TAG,"done  loading Business Data");
                model.setBusiness(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG,"loader reset "+loader.getId());
        if (loader.getId() == CONTRACT_LIST_LOADER) {
            listAdapter.swapCursor(null);
        }
    }

    /**
     * Opens the filter dialog that matches the current report type with a copy of the filter.
     * Setting the target fragment with FILTER_CLOSED delivers the result to onActivityResult,
     * which passes it to setFilter.
     */
    protected void openContractFilter() {
        DialogFragment df;
        if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
            df = TransportFilterDialog.newInstance(model.getFilter().asBundle());
        } else {
            df = StandardFilterDialog.newInstance(model.getFilter().asBundle());
        }

        final FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
        df.setTargetFragment(fragment, FILTER_CLOSED);
        try {
            df.show(ft, FILTER_DIALOG_TAG);
        } catch (IllegalStateException e) {
            Log.w(TAG,"cannot open contract filter",e);
        }
    }

    /**
     * Applies a filter bundle. Nothing happens unless updateFilter reports a change. On a change,
     * the selection is cleared, both loaders are dropped, the new report date is broadcast, and
     * loadContractTypes restarts the loaders, which then query with the new filter.
     */
    protected void setFilter(final Bundle contractFilter) {
        boolean changed = model.updateFilter(contractFilter, context);

        Log.d(TAG,"Filter "+(changed ?"updated":"unchanged")+" "+contractFilter.toString());
        if (changed) {
            // collapse list (if visible) and reload
            if (isActive) {
                view.collapseGroups();
            }
            nothingSelected();
            try {
                LoaderManager loaderManager = fragment.getLoaderManager();
                loaderManager.destroyLoader(CONTRACT_LIST_LOADER);
                loaderManager.destroyLoader(OPEN_CONTRACT_LOADER);
            } catch (Exception e) {
                Log.w(TAG, "destroy loader failed", e);
            }
            try {
                // The broadcast date is the filter date for standard lists and for transportation
                // DAY views; group and open views report the current time.
                Date date;
                if (model.getFilter().getReportType() == ReportType.STANDARD) {
                    date = ((ContractModel.StandardFilter) model.getFilter()).getDate();
                } else if (((ContractModel.TransportationFilter) model.getFilter()).getFilterOn() == ContractModel.FilterOn.DAY) {
                    date = ((ContractModel.TransportationFilter) model.getFilter()).getDate();
                } else {
                    date = new Date();
                }
                Intent broadcastIntent = new Intent("ch.torsatec.reporting.reportDateChanged");
                broadcastIntent.putExtra("reportDate", date.getTime());
                context.sendBroadcast(broadcastIntent);
                Log.d(TAG,"date changed sent "+date);
            } catch (Exception e) {
                Log.w(TAG, "could not broadcast reportDate", e);
            }

            loadContractTypes();
        }
    }

    /**
     * Clears the selection everywhere. A contractSelected broadcast with contract id 0 tells
     * listeners that nothing is selected, and the model and controls are reset to match.
     */
    private void nothingSelected() {
        selectedContractId = null;
        Uri uri = ContentUris.withAppendedId(Contract.CONTENT_URI, 0L);
        Intent broadcastIntent = new Intent("ch.torsatec.mdc.contractSelected", uri);
        context.sendBroadcast(broadcastIntent);
        Log.d(TAG,"nothingSelected broadcasted");

        model.setSelectedContract(null);
        refreshSelectedContract();

        if (isActive) {
            view.clearPositionIndicator();
        }
    }

    /**
     * Lets the user pick an open contract; the choice returns in the PICK_OPEN_CONTRACT branch of
     * onActivityResult.
     */
    protected void showOpenContracts() {
        Intent i = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI, context, PickOpenContract.class);
        fragment.startActivityForResult(i, PICK_OPEN_CONTRACT);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult, requestCode: "+requestCode+", resultCode: "+resultCode);
        detail.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILTER_CLOSED:
                if (resultCode == Activity.RESULT_OK) {
                    setFilter(data.getBundleExtra("filter"));
                }
                break;
            case PICK_OPEN_CONTRACT:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked contract's type id is looked up among the loaded types; an
                    // unknown id keeps the STANDARD report type.
                    String type = data.getStringExtra("contractType");

                    ReportType rt = ReportType.STANDARD;
                    for (ContractTypeData ctd : model.getAvailableTypes()) {
                        if (ctd.getContractTypeId().equals(type)) {
                            rt = ctd.getReportType();
                            break;
                        }
                    }

                    // Route-position, scheduled and animal-weighting contracts are shown in the
                    // standard list.
                    if (rt == ReportType.ROUTE_POSITION || rt == ReportType.SCHEDULED || rt == ReportType.ANIMAL_WEIGHTING) {
                        rt = ReportType.STANDARD;
                    }
                    // Compared before setFilter changes the model's filter, so it reflects the
                    // list the user came from.
                    boolean reportTypeChanged = rt != model.getFilter().getReportType();
                    
                    ContractModel.Filter filter = model.getDefaultFilter(rt, context);
                    // For standard lists, the default filter is set to the picked contract's date;
                    // a missing contractDate extra gives time 0.
                    if (rt == ReportType.ROUTE_POSITION || rt == ReportType.STANDARD) {
                        ContractModel.StandardFilter stdFilter = (ContractModel.StandardFilter) filter;
                        stdFilter.setDate(new Date(data.getLongExtra("contractDate", 0)));
                        filter = stdFilter;
                    }
                    setFilter(filter.asBundle());
                    // Set after setFilter because setFilter clears the selection when the filter
                    // changes; setting the id afterwards lets the reloaded list expand the picked
                    // contract.
                    selectedContractId = data.getStringExtra("serverId");

                    // Tells other screens about the new report type. This controller's own
                    // receiver also gets the broadcast, but the model already has that type, so it
                    // does not replace the filter again.
                    if (reportTypeChanged) {
                        Intent i = new Intent("ch.torsatec.reporting.reportTypeChanged", null);
                        i.putExtra("reportType", rt.ordinal());
                        context.sendBroadcast(i);
                    }
                }
                break;
            case TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap image = null;
                    Bitmap imgThumb = null;
                    try {
                        // The target contract is read and subActivityContext cleared at once, so a
                        // later result cannot reuse it.
                        Uri contractUri = subActivityContext.getParcelable("contractUri");
                        subActivityContext = null;
                        ContentValues values = new ContentValues();

                        // prepare thumbnail
                        ExifInterface exifReader = new ExifInterface(pictureTempFile.getAbsolutePath());
                        Log.d(TAG,"orientation = "+exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1000));
                        // The photo is decoded at reduced size in RGB_565, which needs less memory
                        // than the default config.
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inSampleSize = 3;
                        image = BitmapFactory.decodeFile(pictureTempFile.getAbsolutePath(), options);
                        // The thumbnail is 120 pixels high with a width that keeps the aspect
                        // ratio; for example, a decoded 1600 by 1200 image gives 1600 * 120 / 1200
                        // = 160, so a 160 by 120 thumbnail.
                        imgThumb = ThumbnailUtils.extractThumbnail(image, (int) (image.getWidth() * 120.0f / image.getHeight()), 120);
                        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
                        imgThumb.compress(Bitmap.CompressFormat.PNG, 100, thumb);
                        values.put("thumbnail", thumb.toByteArray());
                        values.put("type", Picture.Type.FOTO.ordinal());

                        // store picture in database
                        Uri uri = context.getContentResolver().insert(Picture.contentUri(contractUri), values);
                        OutputStream os = context.getContentResolver().openOutputStream(uri);
                        image.compress(Bitmap.CompressFormat.JPEG, 95, os);
                        os.close();

                        Bundle b = new Bundle();
                        // The EXIF orientation is sent to the provider after storing, with -1000
                        // when the tag is absent.
                        b.putInt("orientation", exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1000));
                        b.putParcelable("uri", uri);
                        context.getContentResolver().call(uri, "setPictureOrientation", null, b);
                    } catch (Exception e) {
                        Log.e(TAG, "unable to save picture", e);
                        SupportHelper.submitException(TAG, e);
                    } finally {
                        // Both bitmaps are recycled even on failure; the catch covers bitmaps that
                        // were never created.
                        try { image.recycle(); } catch (Exception e) {}
                        try { imgThumb.recycle(); } catch (Exception e) {}
                    }
                }
                break;
            case CLOSE_REPOSITORY:
                if (resultCode == Activity.RESULT_OK) {
                    // A repository close only changes the list in a transportation group view. The
                    // returned id and name arrays are read in parallel: the entry whose id equals
                    // the filter's group id gives the name, and the filter is rebuilt as closed,
                    // which reloads the list.
                    if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                        TransportationFilter filter = (TransportationFilter) model.getFilter();
                        if (filter.getFilterOn() == FilterOn.GROUP) {
                            final String[] rIds = data.getStringArrayExtra("repositoryNumber");
                            final String[] rNames = data.getStringArrayExtra("repositoryName");
                            for (int i = 0; i < rIds.length; i++) {
                                if (filter.getTransportationGroupId().equals(rIds[i])) {
                                    TransportationFilter newFilter = new TransportationFilter(filter.asBundle());
                                    newFilter.setTransportationGroupName(rNames[i]);
                                    newFilter.setTransportationGroupClosed(true);
                                    setFilter(newFilter.asBundle());
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            case CAPTURE_SIGNATURE:
                // A captured signature ends work on that contract, so the list collapses and the
                // selection is cleared.
                if (resultCode == Activity.RESULT_OK) {
                    view.collapseGroups();
                    nothingSelected();
                }
                break;
            default:
                // Unknown request codes belong to the contract creation workflow while it is
                // active. When it reports done, keyboard focus goes back to the first field and
                // the workflow is dropped; this requires the host activity to be a MainActivity.
                if (newContractWf != null && newContractWf.isActive()) {
                    Log.d(TAG,"continue WF");
                    boolean done = newContractWf.onActivityResult(requestCode, resultCode, data);
                    Log.d(TAG,"WF finished with result "+done);
                    if (done) {
                        ((MainActivity) context).getKeyboard().setFocusToFirst();
                        newContractWf = null;
                    }
                }
                break;
        }
    }

    /**
     * Handles the delayed refresh messages queued by the content observer and onStart. Mode 1
     * reloads the selected contract, and mode 2 rebuilds the open-contract loader.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int mode = Integer.valueOf(msg.getData().getInt("mode"));
            switch (mode) {
                case 1:
                    Log.d(TAG,"handle refresh");
                    if (model.getSelectedContract() != null) {
                        // The selection is read when the message runs, not when it was queued, so
                        // a contract deselected in the meantime is not reloaded.
                        loadContractData(model.getSelectedContract().getContractUri());
                    } else {
                        Log.d(TAG,"contract was null");
                    }
                    break;
                case 2:
                	Log.d(TAG, "handle open contracts");
                    try {
                        LoaderManager loaderManager = fragment.getLoaderManager();

                        // Destroying before initLoader makes initLoader create a fresh loader,
                        // which re-runs the query for old open contracts with today's
                        // start-of-day.
                        loaderManager.destroyLoader(OPEN_CONTRACT_LOADER);
                        loaderManager.initLoader(OPEN_CONTRACT_LOADER, new Bundle(), ContractListController.this).forceLoad();
                    } catch (Exception e) {
                        Log.w(TAG,"recreate loader failed", e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Brings the detail view and the complete, options, printing and validity controls in line
     * with the selected contract. It does nothing while inactive; onStart's queued refresh brings
     * it up to date later.
     */
    private void refreshSelectedContract() {
        if (!isActive) { return; }

        detail.refresh();

        if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
            TransportationFilter filter = (TransportationFilter) model.getFilter();
            // In transportation lists, options are available for a selected contract or for a
            // closed group view, the contract is always shown as valid, and printing needs a
            // selection.
            view.enableOptions(model.getSelectedContract() != null || (filter.getFilterOn() == FilterOn.GROUP && filter.isTransportationGroupClosed()));
            view.setContractValid(true);
            view.enablePrinting(model.getSelectedContract() != null);
        } else if (model.getSelectedContract() == null) {
            view.enableComplete(false);
            view.enableOptions(false);
            view.enablePrinting(false);
        } else {
            // validate the selected contract
            view.enableOptions(true);
            // Printing needs a contract type and a state of READY, CLOSED or LOCKED; OPEN
            // contracts cannot be printed.
            boolean printing = model.getSelectedContract().getContractType() != null && (model.getSelectedContract().getContractState() == ContractState.READY || model.getSelectedContract().getContractState() == ContractState.CLOSED
                    || model.getSelectedContract().getContractState() == ContractState.LOCKED);
            view.enablePrinting(printing);

            // Validation runs asynchronously. Complete is enabled when the contract is valid or
            // validation returned a message longer than one character, so completeContract can
            // show that message.
            StandardValidation validation = new StandardValidation(context) {
                @Override
                protected void onPostExecute(ValidationResult validationResult) {
                    // The view may be destroyed before validation finishes; in that case the
                    // result is dropped.
                    if (view != null) {
                        view.setContractValid(validationResult.isValid());
                        view.enableComplete(model.getSelectedContract() != null && (validationResult.isValid() || validationResult.getMessage().length() > 1));
                    }
                }
            };
            validation.execute(model.getSelectedContract());
        }
    }

    /**
     * Starts a new-contract workflow prefilled from the selected standard contract's partner, type
     * and contract Uri. Those values are read before nothingSelected clears the selection.
     */
    protected void copyContract() {
        if (model == null || model.getSelectedContract() == null || model.getSelectedContract().getContractType().getReportType() != ReportType.STANDARD) {
            return;
        }
        if (model.getAvailableTypes() == null) {
            Log.w(TAG, "no Types");
            return;
        }
        if (model.getBusiness() == null) {
            Log.w(TAG, "no Business");
            return;
        }

        String partnerId = model.getSelectedContract().getPartnerId();
        String contractTypeId = model.getSelectedContract().getContractType().getContractTypeId();
        Uri copyFromContract = model.getSelectedContract().getContractUri();

        if (isActive) {
            view.collapseGroups();
        }
        nothingSelected();

        // The workflow's date is the filter date for standard lists and transportation DAY views,
        // and null for other transportation views.
        Date filteredDate = null;
        if (model.getFilter().getReportType() == ReportType.STANDARD) {
            filteredDate = ((ContractModel.StandardFilter) model.getFilter()).getDate();
        } else if (((ContractModel.TransportationFilter) model.getFilter()).getFilterOn() == ContractModel.FilterOn.DAY) {
            filteredDate = ((ContractModel.TransportationFilter) model.getFilter()).getDate();
        }

        // The workflow is anchored to the filter view and its later activity results arrive
        // through the default branch of onActivityResult.
        newContractWf = new ContractCreationController(fragment, view.findViewById(R.id.contractList_filter), contractTypeId,
                model.getFilter().getReportType(), filteredDate, model.getAvailableTypes(), model.getBusiness(), partnerId, copyFromContract);
        newContractWf.nextStep();
    }

    /**
     * Starts a new-contract workflow. The partner of the contract selected before the call is
     * carried over, and a standard filter's contract type and date are passed on.
     */
    protected void newContract() {
        if (model.getAvailableTypes() == null) {
            Log.w(TAG, "no Types");
            return;
        }
        if (model.getBusiness() == null) {
            Log.w(TAG, "no Business");
            return;
        }

        String partnerId = model.getSelectedContract() != null ? model.getSelectedContract().getPartnerId() : null;

        if (isActive) {
            view.collapseGroups();
        }
        nothingSelected();

        String contractTypeId = null;
        Date filteredDate = null;
        if (model.getFilter().getReportType() == ReportType.STANDARD) {
            ContractModel.StandardFilter filter = (ContractModel.StandardFilter) model.getFilter();
            contractTypeId = filter.getContractTypeId();
            filteredDate = filter.getDate();
        } else if (((ContractModel.TransportationFilter) model.getFilter()).getFilterOn() == ContractModel.FilterOn.DAY) {
            filteredDate = ((ContractModel.TransportationFilter) model.getFilter()).getDate();
        }
        newContractWf = new ContractCreationController(fragment, view.findViewById(R.id.contractList_filter), contractTypeId,
                model.getFilter().getReportType(), filteredDate, model.getAvailableTypes(), model.getBusiness(), partnerId, null);
        newContractWf.nextStep();
    }

    /**
     * Finishes the selected contract. Transportation lists open the repository close screen;
     * standard contracts are validated first, then either sent to signature capture or closed
     * directly through the provider.
     */
    protected void completeContract() {
        if (model.getSelectedContract() == null) {
            Log.w(TAG, "selecte contract was null");
            return;
        }
        if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
            Intent i = new Intent(context, CloseRepositoryActivity.class);
            fragment.startActivityForResult(i, CLOSE_REPOSITORY);
        } else {
            ReportType rt = model.getSelectedContract().getContractType().getReportType();
            // Config entries are read before the async validation starts, so the signature rule
            // refers to the contract that was selected when the user pressed complete.
            final ConfigData signatureCfg = model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_IMG);
            final ConfigData signTime = model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_TIME);
            final ConfigData signedBy = model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_SIGNER);
            final ConfigData latitudeCfg = model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.GPS_LATITUDE);
            final ConfigData longitudeCfg = model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.GPS_LONGITUDE);

            if (latitudeCfg != null && longitudeCfg != null && latitudeCfg.isInput(rt) && longitudeCfg.isInput(rt)) {
                // GPS coordinates are not recorded here
            }

            StandardValidation validation = new StandardValidation(context) {
                @Override
                protected void onPostExecute(ValidationResult validationResult) {
                    // The activity may be gone by the time validation finishes; then nothing is
                    // done.
                    if (context == null) {
                        Log.w(TAG, "context was null");
                        return;
                    }
                    boolean ok = validationResult.isValid();
                    if (ok && model.getSelectedContract() != null) {
                        boolean needsSignature;
                        // No signature config means no signature; a REQUIRED one always asks for
                        // it; any other need lets the provider decide through
                        // checkSignatureRequired.
                        if (signatureCfg == null) {
                            needsSignature = false;
                        } else if (signatureCfg.getNeed() == Need.REQUIRED) {
                            needsSignature = true;
                        } else {
                            final Bundle b = new Bundle();
                            b.putParcelable("uri", model.getSelectedContract().getContractUri());
                            Bundle result = context.getContentResolver().call(model.getSelectedContract().getContractUri(), "checkSignatureRequired", null, b);
                            needsSignature = result.getBoolean("needsSignature");
                        }

                        if (needsSignature) {
                            // The capture activity receives the contract Uri as output; its result
                            // returns as CAPTURE_SIGNATURE, which collapses the list.
                            Intent i = new Intent(Intent.ACTION_VIEW, Contacts.CONTENT_URI, context, CaptureSignatureActivity.class);
                            i.putExtra("output", model.getSelectedContract().getContractUri());
                            fragment.startActivityForResult(i, CAPTURE_SIGNATURE);
                        } else {
                            ReportType rt = model.getSelectedContract().getContractType().getReportType();
                            final Bundle b = new Bundle();
                            b.putParcelable("uri", model.getSelectedContract().getContractUri());

                            // The provider closes the contract through its "close" method; the
                            // list is then collapsed and the selection cleared.
                            Bundle result = context.getContentResolver().call(model.getSelectedContract().getContractUri(), "close", null, b);

                            if (isActive) { view.collapseGroups(); }
                            nothingSelected();
                        }
                    } else if (validationResult.getMessage().length() > 1) {
                        final AlertDialog.Builder builder = new MdcAlertDialogBuilder(context);
                        builder.setTitle(R.string.title_contract_error);
                        builder.setMessage(validationResult.getMessage());
                        builder.setNegativeButton(R.string.close, null);
                        builder.show();
                    }
                }
            };
            validation.execute(model.getSelectedContract());
        }
    }

    /**
     * Enables and shows the actions for the current selection and filter, then opens the popup.
     */
    protected void contractOptions(View anchor) {
        final ContractData contractData = model.getSelectedContract();
        // Editing needs an OPEN or READY contract that the sync was not rejected for.
        boolean canEdit = contractData != null && (contractData.getContractState() == ContractState.OPEN || contractData.getContractState() == ContractState.READY)
                && contractData.getSyncState() != SyncState.REJECTED;
        boolean canDelete = contractData != null;
        // Rejected contracts can always be deleted; other contracts only while OPEN or READY.
        // Transportation and shortened-creation types can then always be deleted; other types only
        // when the contract has no positions, which is checked with a query on its position Uri.
        if (canDelete) {
            if (contractData.getSyncState() == SyncState.REJECTED) {
                canDelete = true;
            } else if (contractData.getContractState() != ContractState.OPEN && contractData.getContractState() != ContractState.READY) {
                canDelete = false;
            } else if (contractData.getContractType().getReportType() == ReportType.TRANSPORTATION_LOAD || contractData.getContractType().getReportType() == ReportType.TRANSPORTATION_UNLOAD || contractData.getContractType().isShortenedPositionCreation()) {
                canDelete = true;
            } else {
                Uri posUri = Position.contentUri(contractData.getContractUri());

                Cursor c = null;
                try {
                    c = context.getContentResolver().query(posUri, new String[]{"_id"}, null, null, null);
                    canDelete = !c.moveToFirst();
                } finally {
                    try { c.close(); } catch (Exception e) {}
                }
            }
        }

        Menu menu = getContractActionsPopup(anchor).getMenu();
        MenuItem menuItem = menu.findItem(R.id.menuitem_delete);
        menuItem.setEnabled(canDelete);

        menuItem = menu.findItem(R.id.menuitem_reopen_contract);
        menuItem.setEnabled(contractData != null && contractData.getContractState() == ContractState.CLOSED && contractData.getSyncState() != SyncState.REJECTED);
        // Reopen is shown outside transportation lists and hidden for animal-weighting contracts;
        // it is enabled only for a CLOSED contract whose sync was not rejected.
        menuItem.setVisible((contractData == null || contractData.getContractType().getReportType() != ReportType.ANIMAL_WEIGHTING) && model.getFilter().getReportType() != ReportType.TRANSPORTATION_LOAD && model.getFilter().getReportType() != ReportType.TRANSPORTATION_UNLOAD);

        menuItem = menu.findItem(R.id.menuitem_reopen_transport);
        // Reopening a repository is offered only in transportation lists and enabled only for a
        // closed group view.
        if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
            menuItem.setVisible(true);
            TransportationFilter filter = (TransportationFilter) model.getFilter();
            menuItem.setEnabled(filter.getFilterOn() == FilterOn.GROUP && filter.isTransportationGroupClosed());
        } else {
            menuItem.setVisible(false);
            menuItem.setEnabled(false);
        }

        menuItem = menu.findItem(R.id.menuitem_copy_contract);
        // Copy is hidden in transportation lists and for shortened-creation types, and enabled
        // only for a selected standard contract.
        menuItem.setVisible(model.getFilter().getReportType() != ReportType.TRANSPORTATION_LOAD && model.getFilter().getReportType() != ReportType.TRANSPORTATION_UNLOAD && (contractData == null || !contractData.getContractType().isShortenedPositionCreation()));
        menuItem.setEnabled(contractData != null && contractData.getContractType().getReportType() == ReportType.STANDARD);

        menuItem = menu.findItem(R.id.menuitem_sketch);
        // Sketch and photo appear only with mounted storage and the matching add-on on the
        // contract type, and are enabled only while the contract is editable.
        menuItem.setVisible(storageAvailable && contractData != null && contractData.getContractType().getAddOns().contains(AddOn.CREATE_SKETCHES));
        menuItem.setEnabled(canEdit);

        menuItem = menu.findItem(R.id.menuitem_photo);
        menuItem.setVisible(storageAvailable && contractData != null && contractData.getContractType().getAddOns().contains(AddOn.TAKE_PICTURES));
        menuItem.setEnabled(canEdit);

        getContractActionsPopup(anchor).show();
    }

    /**
     * Creates the popup and its click handling on first use. Later calls reuse it, so it stays
     * anchored to the view passed the first time.
     */
    private PopupMenu getContractActionsPopup(View anchor) {
        if (contractActionsPopup == null) {
            contractActionsPopup = new PopupMenu(context, anchor);
            contractActionsPopup.inflate(R.menu.contract_actions);
            contractActionsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menuitem_copy_contract:
                            copyContract();
                            return true;
                        case R.id.menuitem_delete:
                            if (model.getSelectedContract() == null) {
                                return false;
                            }
                            final Bundle b = new Bundle();
                            b.putParcelable("uri", model.getSelectedContract().getContractUri());

                            // The contract is deleted through its content Uri, then the list is
                            // collapsed and the selection cleared.
                            context.getContentResolver().delete(model.getSelectedContract().getContractUri(), null, null);

                            view.collapseGroups();
                            nothingSelected();
                            return true;
                        case R.id.menuitem_photo:
                            if (model.getSelectedContract() == null) {
                                return false;
                            }
                            // The old temp file is deleted before each capture, so a file left by
                            // an earlier capture is not stored for this contract.
                            if (pictureTempFile != null) {
                                pictureTempFile.delete();
                            }
                            // prepare request to take a picture
                            Uri pUri = FileProvider.getUriForFile(context, "ch.torsatec.mdc.files", pictureTempFile);

                            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, pUri);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // Every activity that can handle the capture intent is granted read
                            // and write access to the Uri, so whichever camera app runs can write
                            // the photo.
                            List<ResolveInfo> resInfoList = context.getPackageManager()
                                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, pUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            // The contract Uri is kept for the TAKE_PICTURE result before the
                            // camera starts.
                            subActivityContext = new Bundle();
                            subActivityContext.putParcelable("contractUri", model.getSelectedContract().getContractUri());
                            fragment.startActivityForResult(intent, TAKE_PICTURE);
                            return true;
                        case R.id.menuitem_sketch:
                            if (model.getSelectedContract() == null) {
                                return false;
                            }
                            // The sketch screen is started without a result; it gets the contract
                            // Uri as its data.
                            final Intent skch = new Intent("torsatec.DrawSketch.New", model.getSelectedContract().getContractUri(), context, DrawSketchActivity.class);
                            context.startActivity(skch);
                            return true;
                        case R.id.menuitem_reopen_contract:
                            if (model.getSelectedContract() == null) {
                                return false;
                            }
                            final Bundle b2 = new Bundle();
                            b2.putParcelable("uri", model.getSelectedContract().getContractUri());

                            // The provider reopens the contract through its "reopen" method.
                            context.getContentResolver().call(model.getSelectedContract().getContractUri(), "reopen", null, b2);
                            return true;
                        case R.id.menuitem_reopen_transport:
                            if (model.getFilter().getReportType() == ReportType.TRANSPORTATION_LOAD || model.getFilter().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                                final TransportationFilter transportFilter = (TransportationFilter) model.getFilter();
                                if (transportFilter.getFilterOn() == FilterOn.GROUP && transportFilter.isTransportationGroupClosed()) {
                                    // reopen repository
                                    new ReopenRepositoryTask(context) {
                                        @Override
                                        protected void onPostExecute(String repositoryName) {
                                            if (repositoryName != null) {
                                                TransportationFilter newFilter = new TransportationFilter(transportFilter.asBundle());
                                                newFilter.setTransportationGroupName(repositoryName);
                                                newFilter.setTransportationGroupClosed(false);
                                                setFilter(newFilter.asBundle());
                                            }
                                        }
                                    }.execute(transportFilter.getTransportationGroupId());
                                }
                            }
                            // The click counts as handled even when the filter no longer allows
                            // reopening.
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }

        return contractActionsPopup;
    }

    /**
     * Chooses the print job from the selected contract's type: invoices and customer credits print
     * a receipt, delivery advice prints a delivery slip, and other types print nothing.
     */
    protected void printContract() {
        if (model.getSelectedContract() != null) {
            switch (model.getSelectedContract().getContractType().getContractTypeType()) {
                case INVOICE:
                case CREDIT_CUSTOMER:
                    new PrintReceiptTask(context).execute(model.getSelectedContract().getContractUri());
                    break;
                case DELIVERY_ADVICE:
                    new PrintDeliverySlipTask(context).execute(model.getSelectedContract().getContractUri());
                    break;
            }
        }
    }

    /**
     * Selects the contract of an expanded row. Its Uri is broadcast, its full data loaded
     * asynchronously, and its server id remembered so reloads keep it expanded.
     */
    protected void groupExpanded(int groupPosition) {
        Log.d(TAG,"group expanded "+groupPosition);

        // The adapter's group is its cursor moved to that row, so the columns are read straight
        // from it.
        Cursor cursor = (Cursor) listAdapter.getGroup(groupPosition);
        long id = cursor.getLong(COL_ID);
        final String serverId = cursor.getString(COL_SERVER_ID);

        Uri uri = ContentUris.withAppendedId(Contract.CONTENT_URI, id);
        Intent broadcastIntent = new Intent("ch.torsatec.mdc.contractSelected", uri);
        context.sendBroadcast(broadcastIntent);
        loadContractData(uri);
        view.updatePositionIndicator(groupPosition);
        view.enableNavRight(true);
        selectedContractId = serverId;
    }

    /**
     * Clears the selection when a row is collapsed, with the same id-0 broadcast as
     * nothingSelected, and turns off the right navigation control.
     */
    protected void groupCollapsed() {
        Uri uri = ContentUris.withAppendedId(Contract.CONTENT_URI, 0L);
        Intent broadcastIntent = new Intent("ch.torsatec.mdc.contractSelected", uri);
        context.sendBroadcast(broadcastIntent);
        Log.d(TAG,"nothingSelected broadcasted");

        model.setSelectedContract(null);
        refreshSelectedContract();

        selectedContractId = null;

        view.clearPositionIndicator();
        view.enableNavRight(false);
    }

    @Override
    public ExpandableListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Asks, by broadcast, for a swipe to the next position page; the intent carries no extras.
     */
    protected void navRight() {
        Intent broadcastIntent = new Intent("ch.torsatec.reporting.swipeToPos");
        context.sendBroadcast(broadcastIntent);

    }

}
