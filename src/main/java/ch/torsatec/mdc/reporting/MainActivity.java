/*
 * Hosts the reporting screen: a contract list and a position list, either side by side with a
 * numeric keyboard at the bottom right (when the inflated main layout's root has id main_large) or
 * as a two-page swiper with the keyboard below. Report type and date change only through
 * broadcasts this activity sends to itself: setReportType broadcasts and persists the type, and
 * the receiver calls displayReportType, which sets the title and rebuilds the menu. onStart
 * requires three permissions, then loads report types, may launch account setup and binds the
 * barcode service. A scale service chosen from preferences runs from onCreate to onDestroy.
 */
package ch.torsatec.mdc.reporting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.keyboard.NumericKeyboard;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.settings.Printing;
import ch.torsatec.mdc.common.settings.ScreenOrientation;
import ch.torsatec.mdc.provider.activity.ContactInformation;
import ch.torsatec.mdc.provider.activity.ManualSync;
import ch.torsatec.mdc.provider.setup.AccountSetupActivity;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadContractTypeTask;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderService;
import ch.torsatec.mdc.reporting.contract.ContractListFragment;
import ch.torsatec.mdc.reporting.memolist.ProductMemoListActivity;
import ch.torsatec.mdc.reporting.memolist.ProductMemoRepository;
import ch.torsatec.mdc.reporting.position.PositionListFragment;
import ch.torsatec.mdc.reporting.scale.ConnectionState;
import ch.torsatec.mdc.reporting.scale.ScaleService;
import ch.torsatec.mdc.reporting.scale.ScaleSettingsDialog;
import ch.torsatec.mdc.reporting.scale.animals.PksaScaleService;
import ch.torsatec.mdc.reporting.scale.trucks.JaboScaleService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends FragmentActivity {
    static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Extra key for the report type ordinal in REPORT_TYPE_CHANGED_ACTION broadcasts, and also the
     * key under which the chosen ordinal is stored in the "reportingPreferences" shared
     * preferences.
     */
    public static final String REPORT_TYPE_KEY = "reportType";
    /**
     * Extra key for the report date in epoch milliseconds; the daily summary menu item passes the
     * date under this same literal.
     */
    public static final String REPORT_DATE = "reportDate";
    public static final String REPORT_TYPE_CHANGED_ACTION = "ch.torsatec.reporting.reportTypeChanged";
    public static final String REPORT_DATE_CHANGED_ACTION = "ch.torsatec.reporting.reportDateChanged";
    /**
     * Both swipe actions only move the pager, so they have no effect in the two-pane layout, where
     * viewPager stays null.
     */
    public static final String SWIPE_TO_CONTRACTS = "ch.torsatec.reporting.swipeToContracts";
    public static final String SWIPE_TO_POSITIONS = "ch.torsatec.reporting.swipeToPos";
    public static final String COLLAPSE_REPORTS_ACTION = "ch.torsatec.reporting.collapseReports";

    /**
     * Every fragment attached through onAttachFragment is recorded here; weak references do not
     * keep a fragment reachable once the framework drops it.
     */
    private List<WeakReference<Fragment>> fragmentList = new ArrayList<>();

    /**
     * Only set in the pager layout; each use checks it for null.
     */
    private ViewPager viewPager;

    /**
     * Request codes that onActivityResult uses to tell the account setup result from the
     * permission request result.
     */
    private static final int REGISTRATION = 1;
    private static final int PERMISSIONS = 2;

    /**
     * Null until displayReportType runs, either from restored state or from a
     * REPORT_TYPE_CHANGED_ACTION broadcast; onPrepareOptionsMenu keeps both report-type switches
     * hidden while it is null.
     */
    ReportType currentReportType = null;
    /**
     * Rebuilt from the loaded contract types on each loadReportTypes result; it decides which
     * report-type switch the menu may offer.
     */
    Set<ReportType> availableTypes = new HashSet<>();
    private MdcKeyboard keyboard;
    private BroadcastReceiver broadcastReceiver;
    private StickyContractsHandler stickyContractsHandler;
    /**
     * Set before launching account setup and never reset, so within one activity instance setup is
     * launched at most once even though onStart runs again after the setup screen returns.
     */
    private boolean registrationStarted = false;
    /**
     * Starts at creation time and changes only on REPORT_DATE_CHANGED_ACTION; the daily summary
     * screen receives this value.
     */
    long currentReportDate = System.currentTimeMillis();
    /**
     * Non-null only between connect and disconnect of the binding made in onStart; onKeyDown
     * offers keys to it only then.
     */
    private BarcodeReaderService.Binder barcodeService;
    private ServiceConnection barcodeServiceConnection;
    ScaleService scaleService;
    /**
     * The class that was started, kept so stopScaleService can build a matching intent; null means
     * no scale service was started.
     */
    private Class scaleServiceClass;
    /**
     * Result of bindService; unbindService is only called when it is true, and it is reset to
     * false on every stop.
     */
    private boolean scaleServiceBound = false;
    /**
     * Last state delivered by a scale broadcast; stays DISCONNECTED until the first one arrives.
     */
    ConnectionState scaleState = ConnectionState.DISCONNECTED;
    String scaleStateDescription = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The type ordinal was written by onSaveInstanceState; restoring it here sets the title
        // and menu before report types are loaded, so loadReportTypes then keeps this type instead
        // of picking a default.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentReportType")) {
                displayReportType(ReportType.values()[savedInstanceState.getInt("currentReportType")]);
            }
        }

        // The keyboard must exist before the layout branches, because both add its view to the
        // root and both layout passes read its size.
        keyboard = new NumericKeyboard(this);
        setRequestedOrientation(Preferences.getScreenOrientation(this));
        // Inflated without a parent; the layout resource picked for the current configuration
        // decides the root id, and that id alone selects the two-pane or the pager layout.
        final ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.main, null);
        final boolean isLarge = (rootView.getId() == R.id.main_large);

        if (isLarge) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // After recreation the fragment manager can already hold fragments under these tags,
            // so they are reattached instead of adding a second copy to the same container.
            Fragment contractListFragment = fragmentManager.findFragmentByTag("ContractListFragment");
            if (contractListFragment == null) {
                Log.d(TAG, "create new ContractListFragment");
                ContractListFragment newFragment = new ContractListFragment();
                fragmentTransaction.add(R.id.contractList_container, newFragment, "ContractListFragment");
            } else {
                Log.d(TAG, "attach ContractListFragment");
                fragmentTransaction.attach(contractListFragment);
            }
             Fragment positionListFragment = fragmentManager.findFragmentByTag("PositionListFragment");
            if (positionListFragment == null) {
                Log.d(TAG, "create new PositionListFragment");
                PositionListFragment newFragment = new PositionListFragment();
                fragmentTransaction.add(R.id.positionList_container, newFragment, "PositionListFragment");
            } else {
                Log.d(TAG, "attach PositionListFragment");
                fragmentTransaction.attach(positionListFragment);
            }
            // One transaction adds or reattaches both list fragments together.
            fragmentTransaction.commit();
            // Provisional placement at the bottom right; layoutFragmentsLarge replaces these
            // parameters with half-width ones once the root has a size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            rootView.addView(keyboard.getKeyboardView(), params);

            // The half-width split needs the root's measured width, which is not known until the
            // first layout pass; the listener removes itself so the split is computed only once.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        layoutFragmentsLarge(rootView);
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
        } else {
            // Pager layout: page 0 holds the contract list and page 1 the position list, as built
            // by PagerAdapter.
            final PagerAdapter adapter = new PagerAdapter(getFragmentManager());

            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            viewPager.setAdapter(adapter);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageScrolled(int position, float positionOffset,
                                                     int positionOffsetPixels) {}

                // Landing on the position page is undone while the contract list's navButton is
                // not visible; instantiateItem returns the fragment already held for page 0 and
                // only creates one through getItem if none exists.
                @Override public void onPageSelected(int position) {
                    if (position == 1) {
                        Fragment frag = (Fragment)adapter.instantiateItem(viewPager, 0);
                        View view = frag.getView();
                        // Before page 0 has a view no check is possible, so the pager stays on the
                        // positions page.
                        if (view != null) {
                            View navButton = view.findViewById(R.id.navButton);
                            if (navButton.getVisibility() != View.VISIBLE)
                                viewPager.setCurrentItem(0);
                        }
                    }
                }

                @Override public void onPageScrollStateChanged(int state) {}
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The keyboard goes below the pager; the pager's height is fixed after the first
            // layout so both fit in the root.
            rootView.addView(keyboard.getKeyboardView(), params);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    layoutFragmentsSmall(rootView);
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        setContentView(rootView);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.title_reports);
        // The home icon view may not be found, hence the null check; when present it gets 20 px of
        // right padding to separate it from the title.
        final ImageView home = (ImageView)findViewById(android.R.id.home);
        if (home != null)
            home.setPadding(0,0,20, 0);

        keyboard.attachTo(rootView);

        // Started here and stopped in onDestroy, so the handler lives as long as the activity.
        stickyContractsHandler = new StickyContractsHandler(this);
        stickyContractsHandler.startHandlingStickyContracts();

        // Handles the four actions registered just below; any other action falls through to the
        // ignored default.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Intent received " + intent.getAction());
                switch (intent.getAction()) {
                    case REPORT_TYPE_CHANGED_ACTION:
                        // A missing extra defaults to 0, the first constant; a negative value or
                        // one equal to or above values().length is logged and dropped without
                        // changing the current type.
                        int reportTypeAsInt = intent.getIntExtra(REPORT_TYPE_KEY, 0);
                        ReportType[] reportTypes = ReportType.values();
                        if (reportTypeAsInt < 0 || reportTypeAsInt >= reportTypes.length) {
                            Log.w(TAG, "unknown report type " + reportTypeAsInt);
                            break;
                        }
                        ReportType reportType = reportTypes[reportTypeAsInt];
                        displayReportType(reportType);
                        break;
                    case REPORT_DATE_CHANGED_ACTION:
                        // A missing date extra falls back to the current time rather than keeping
                        // the previous date.
                        currentReportDate = intent.getLongExtra(REPORT_DATE, System.currentTimeMillis());
                        Log.d(TAG, "date changed received " + new Date(currentReportDate));
                        break;
                    case SWIPE_TO_CONTRACTS:
                        if (viewPager != null)
                            viewPager.setCurrentItem(0);
                        break;
                    case SWIPE_TO_POSITIONS:
                        if (viewPager != null)
                            viewPager.setCurrentItem(1);
                        break;
                    default:
                        // ignore
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(REPORT_TYPE_CHANGED_ACTION);
        filter.addAction(REPORT_DATE_CHANGED_ACTION);
        filter.addAction(SWIPE_TO_CONTRACTS);
        filter.addAction(SWIPE_TO_POSITIONS);

        // From API 33 a runtime receiver can be registered with RECEIVER_NOT_EXPORTED, which keeps
        // broadcasts from other apps out; older releases register without the flag.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(broadcastReceiver, filter);


        // scaleEventReceiver reads the "stateId" and "description" extras from broadcasts with
        // this action.
        IntentFilter scaleFilter = new IntentFilter("ch.torsatec.mdc.reporting.Scale.state");
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(scaleEventReceiver, scaleFilter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(scaleEventReceiver, scaleFilter);

        // Both services are started here for the activity's lifetime; the barcode service is
        // additionally bound and unbound in onStart and onStop.
        startScaleService();

        startBarcodeReaderService();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (stickyContractsHandler != null)
            stickyContractsHandler.stopHandlingStickyContracts();
        if (broadcastReceiver != null)
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so failures are swallowed to let the rest of the teardown run.
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (Exception ignored) {}
        }
        if (scaleEventReceiver != null)
        {
            try {
                unregisterReceiver(scaleEventReceiver);
            } catch (Exception ignored) {}
        }
        // Does nothing when startScaleService found no configured scale.
        stopScaleService();
        stopBarcodeReaderService();

        super.onDestroy();
    }

    /**
     * Gives the pager the root height minus the keyboard height minus 12 px; for a 1200 px root
     * and a 400 px keyboard the pager gets 788 px. It runs once, so later keyboard size changes do
     * not resize the pager.
     */
    protected void layoutFragmentsSmall(final ViewGroup rootView) {
        View keyboardView = keyboard.getKeyboardView();
        View pager = findViewById(R.id.pager);

        final int rootViewHeight = rootView.getHeight();
        final int keyboardViewHeight = keyboardView.getHeight();

        // Raw pixels, unlike the dimension resource used by the two-pane layout.
        final int margins = 12;
        final int height = rootViewHeight - keyboardViewHeight - margins;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        pager.setLayoutParams(params);
    }

    /**
     * Splits the root width in half: for width 1281 and 16 px margins, Math.round(640.5) gives
     * 641, so the contract list is 625 px wide with a 16 px right margin and the position list and
     * keyboard are each 641 px wide.
     */
    protected void layoutFragmentsLarge(final ViewGroup rootView) {

        View contractListView = findViewById(R.id.contractList_container);
        View positionListView = findViewById(R.id.positionList_container);
        View keyboardView = keyboard.getKeyboardView();

        int margins = getResources().getDimensionPixelSize(R.dimen.areaMargins);

        int width = rootView.getWidth();
        int width50percent = (int) Math.round(width * 0.5);

        RelativeLayout.LayoutParams params;

        // The contract list takes the full height on the left; only the right half is shared with
        // the keyboard.
        params = new RelativeLayout.LayoutParams(width50percent - margins, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.rightMargin = margins;
        contractListView.setLayoutParams(params);

        /* fix contractListViews ListViews height */
        rootView.recomputeViewAttributes(contractListView); // LISTVIEW FIX


        // The position list sits right of the contract list and ends above the keyboard, using the
        // keyboard view's id as the anchor, with a margin below.
        params = new RelativeLayout.LayoutParams(width50percent, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.contractList_container);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ABOVE, keyboardView.getId());
        params.bottomMargin = margins;
        positionListView.setLayoutParams(params);

        // The keyboard keeps its own height and is pinned to the bottom right corner, under the
        // position list.
        params = new RelativeLayout.LayoutParams(width50percent, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        keyboardView.setLayoutParams(params);

        rootView.recomputeViewAttributes(contractListView); // LISTVIEW FIX
        rootView.recomputeViewAttributes(positionListView); // LISTVIEW FIX
        rootView.recomputeViewAttributes(keyboardView); // LISTVIEW FIX

    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // All three permissions must be granted; otherwise RequestPermissionsActivity runs and the
        // rest of this setup waits for its result, where onActivityResult recreates the activity
        // on success or finishes it.
        if (ContextCompat.checkSelfPermission(this, WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "permissions are ok");

            // Runs on every start with permissions, so availableTypes follows the contract types
            // currently stored.
            loadReportTypes();

            // Account setup is launched only when no account exists; onActivityResult finishes the
            // activity if there is still none afterwards.
            if (TorsatecAccount.getAccountId(this) == null && !registrationStarted) {
                Log.d(TAG, "start Registration Activity");
                registrationStarted = true;
                Intent registrationIntent = new Intent(this, AccountSetupActivity.class);
                startActivityForResult(registrationIntent, REGISTRATION);
            }

            // A fresh connection per start; onStop unbinds it and clears the field, so each bind
            // here is paired with one unbind.
            barcodeServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Log.d(TAG, "barcode service connected");
                    barcodeService = (BarcodeReaderService.Binder)iBinder;
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.d(TAG, "barcode service disconnected");
                    barcodeService = null;
                    barcodeServiceConnection = null;
                }
            };

            // The service was already started in onCreate, so unbinding in onStop leaves it
            // running until stopService in onDestroy.
            bindService(new Intent(this, BarcodeReaderService.class), barcodeServiceConnection, BIND_AUTO_CREATE);

            // Skips the permission request, which is only reached when a permission is missing.
            return;
        }
        Log.d(TAG, "requesting permisssions");
        Intent permissionIntent = new Intent(this, RequestPermissionsActivity.class);
        startActivityForResult(permissionIntent, PERMISSIONS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode service sees each key first; when it returns true the key is consumed and
        // the default handling is skipped.
        if (barcodeService != null && barcodeService.onKeyDown(keyCode, event))
            return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        // Null when onStart took the permission path or when the service disconnected, in which
        // case nothing is unbound.
        if (barcodeServiceConnection != null) {
            unbindService(barcodeServiceConnection);
            barcodeServiceConnection = null;
        }

        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // Saved as an ordinal and read back in onCreate; nothing is saved before a type is known.
        if (currentReportType != null)
            outState.putInt("currentReportType", currentReportType.ordinal());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        int curOrientation= getRequestedOrientation();
        // The orientation preference can change in the ScreenOrientation screen while this
        // activity is paused; it is applied only when different, since applying it can trigger a
        // configuration change.
        int requestedOrientation= Preferences.getScreenOrientation(this);
        if (curOrientation != requestedOrientation)
            setRequestedOrientation(requestedOrientation);
    }

    /**
     * Every click listener returns false so normal menu handling continues; orientation, scanner
     * and scale are null-checked because findItem returns null when the inflated menu lacks that
     * id, while the other items are used unchecked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_activity_options, menu);

        MenuItem standard = menu.findItem(R.id.standard_reports);
        standard.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Goes through setReportType, so the title and menu change only once the broadcast
                // reaches the receiver.
                setReportType(ReportType.STANDARD);
                return false;
            }
        });

        MenuItem transportation = menu.findItem(R.id.transportation_reports);
        transportation.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // select Load as default reportType for Transportation
                setReportType(ReportType.TRANSPORTATION_LOAD);
                return false;
            }
        });

        MenuItem reporting = menu.findItem(R.id.rapporting_settings);
        reporting.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, ReportingSettingsDialog.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        MenuItem amacos = menu.findItem(R.id.amacos_account_settings);
        amacos.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, ch.torsatec.mdc.provider.setup.AccountSetupActivity.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        MenuItem orientation = menu.findItem(R.id.orientation_settings);
        if (orientation != null) {
            orientation.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent i = new Intent(MainActivity.this, ScreenOrientation.class);
                    MainActivity.this.startActivity(i);
                    return false;
                }
            });
        }

        MenuItem infoitem = menu.findItem(R.id.info);
        infoitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, InfoActivity.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem printing = menu.findItem(R.id.printing);
        printing.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, Printing.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem scanner = menu.findItem(R.id.scanner);
        if (scanner != null) {
            scanner.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent i = new Intent(MainActivity.this, ch.torsatec.mdc.common.settings.Scanner.class);
                    MainActivity.this.startActivity(i);
                    return false;
                }
            });
        }

        final MenuItem dailyReports = menu.findItem(R.id.daily_summary);
        dailyReports.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, DailySummaryActivity.class);
                // The date chosen through REPORT_DATE_CHANGED_ACTION, or the creation time if none
                // was received.
                i.putExtra("reportDate", currentReportDate );
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem medialist = menu.findItem(R.id.medialist);
        medialist.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, BusinessMediaActivity.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem orderlist = menu.findItem(R.id.orderlist);
        orderlist.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, PickOrder.class);
                // The pick order screen is opened for viewing only.
                i.putExtra("readOnly", true);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem productlist = menu.findItem(R.id.productlist);
        productlist.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, ProductInformation.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem memolist = menu.findItem(R.id.memolist);
        memolist.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, ProductMemoListActivity.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem accountlist = menu.findItem(R.id.accountlist);
        accountlist.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, ContactInformation.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });
        final MenuItem sync = menu.findItem(R.id.manual_sync);
        sync.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(MainActivity.this, ManualSync.class);
                MainActivity.this.startActivity(i);
                return false;
            }
        });

        final MenuItem upgrade = menu.findItem(R.id.upgrade);
        upgrade.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The task gets this activity as its context for each run.
                new UpgradeTask(MainActivity.this).execute();
                return false;
            }
        });

        final MenuItem scale = menu.findItem(R.id.scale);
        if (scale != null) {
            scale.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent i = new Intent(MainActivity.this, ScaleSettingsDialog.class);
                    MainActivity.this.startActivity(i);
                    return false;
                }
            });
        }

        return true;
    }

    /**
     * Sets the type, then invalidateOptionsMenu makes onPrepareOptionsMenu re-evaluate which
     * switch to show; STANDARD and ROUTE_POSITION share one title, both transportation types share
     * another, and any other type shows "???".
     */
    void displayReportType(ReportType type)
    {
        Log.d(TAG, "display Type " + type.name());
        currentReportType = type;

        invalidateOptionsMenu();
        switch (currentReportType)
        {
            case STANDARD:
            case ROUTE_POSITION:
                getActionBar().setTitle(R.string.title_reports);
                break;

            case TRANSPORTATION_LOAD:
            case TRANSPORTATION_UNLOAD:
                getActionBar().setTitle(R.string.title_transportation);
                break;

            default:
                getActionBar().setTitle("???");
        }
    }

    /**
     * Only broadcasts and persists; the state change happens in the receiver registered in
     * onCreate. The stored ordinal lets loadReportTypes choose this type the next time the
     * activity starts with no type.
     */
    void setReportType(ReportType type) {
        Log.d(TAG, "set type " + type.name());
        Intent intent = new Intent(MainActivity.REPORT_TYPE_CHANGED_ACTION, null);
        intent.putExtra(MainActivity.REPORT_TYPE_KEY, type.ordinal());

        sendBroadcast(intent);

        SharedPreferences preferences = getSharedPreferences("reportingPreferences", MODE_PRIVATE);
        // apply writes the preference asynchronously, so the broadcast may be handled before the
        // value is on disk.
        preferences.edit().putInt(REPORT_TYPE_KEY, type.ordinal()).apply();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The switch to the other group shows only when that group is available and not current;
        // with availableTypes {STANDARD, TRANSPORTATION_LOAD} and current TRANSPORTATION_UNLOAD,
        // standard is shown and transportation hidden.
        MenuItem transportation = menu.findItem(R.id.transportation_reports);
        transportation.setVisible(
                currentReportType != null && // verhindert das einbleden vor der Definierung
                (availableTypes.contains(ReportType.TRANSPORTATION_LOAD)
                || availableTypes.contains(ReportType.TRANSPORTATION_UNLOAD))
                && currentReportType != ReportType.TRANSPORTATION_LOAD && currentReportType != ReportType.TRANSPORTATION_UNLOAD);

        MenuItem standard = menu.findItem(R.id.standard_reports);
        standard.setVisible(
                currentReportType != null && // verhindert das einbleden vor der Definierung
                availableTypes.contains(ReportType.STANDARD) && currentReportType != ReportType.STANDARD);

        MenuItem amacos = menu.findItem(R.id.amacos_account_settings);
        amacos.setVisible(true);

        MenuItem memolist = menu.findItem(R.id.memolist);
        // The memo list can only be opened when the product memo repository holds entries.
        memolist.setEnabled( ! ProductMemoRepository.isEmpty(this));

        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Framework fragments attached to this activity, including those from the pager and the
        // two-pane transaction, are recorded.
        fragmentList.add(new WeakReference<>(fragment));
    }

    public MdcKeyboard getKeyboard() { return keyboard; }

    /**
     * Supplies the two pager pages; getItem is only called for a page whose fragment the adapter
     * does not already hold, so each call builds a new instance.
     */
    static class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return new ContractListFragment();

                case 1:
                    return new PositionListFragment();

                default:
                    // Not reachable through this pager, since getCount limits positions to 0 and
                    // 1.
                    throw new IllegalArgumentException("position " + position + " not supported");
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Loads contract types on the thread pool executor, so the load is not queued behind other
     * tasks on the default serial executor; onPostExecute then updates state on the main thread.
     */
    void loadReportTypes() {

        Log.d(TAG, "start loading report types, current type: " +
                (currentReportType != null ? currentReportType.name() : "NULL") );

        new LoadContractTypeTask(this) {

            @Override
            protected void onPostExecute(ContractTypeData[] contractTypeData) {

                Log.d(TAG, "done loading report types, current type: " +
                    (currentReportType != null ? currentReportType.name() : "NULL") );

                // Cleared first so types no longer present disappear from the menu.
                availableTypes.clear();

                for (ContractTypeData data : contractTypeData)
                    availableTypes.add(data.getReportType());

                // Picks a type only when none is known: the stored ordinal first, else
                // TRANSPORTATION_LOAD if either transportation type is available, else STANDARD.
                // With no stored value and types {STANDARD, TRANSPORTATION_UNLOAD} the choice is
                // TRANSPORTATION_LOAD.
                if (currentReportType == null){
                    SharedPreferences preferences = getSharedPreferences("reportingPreferences", MODE_PRIVATE);
                    if (preferences.contains(REPORT_TYPE_KEY)) {
                        ReportType reportType = ReportType.values()[preferences.getInt(REPORT_TYPE_KEY, 0)];
                        setReportType(reportType);
                    } else if (availableTypes.contains(ReportType.TRANSPORTATION_LOAD) ||
                               availableTypes.contains(ReportType.TRANSPORTATION_UNLOAD)) {
                        setReportType(ReportType.TRANSPORTATION_LOAD);
                    } else {
                        setReportType(ReportType.STANDARD);
                    }
                }

                // The menu is refreshed even when the type was kept, because availableTypes may
                // have changed.
                invalidateOptionsMenu();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode);
        // Results for other request codes are ignored.
        switch (requestCode) {
            case REGISTRATION:
                // Without an account after setup the activity cannot work, so it closes.
                if (TorsatecAccount.getAccountId(this) == null) {
                    finish();
                    return;
                }
                break;

            case PERMISSIONS:
                // recreate runs onCreate and onStart again now that the permissions are granted; a
                // refusal closes the activity.
                if (resultCode == RESULT_OK)
                    recreate();
                else
                    finish();
                break;

        }
    }

    /**
     * PKSA needs a scale device and no manual weight entry; BOESCH only needs a device. Any other
     * combination starts nothing and leaves scaleServiceClass null.
     */
    private void startScaleService() {
        Class serviceClass=null;
        if (Preferences.getScaleType(this) == Preferences.ScaleType.PKSA &&
                !Preferences.isManualWeightEntry(this) &&
                Preferences.getScaleDevice(this) != null)
        {
            serviceClass = PksaScaleService.class;
        }
        else if (Preferences.getScaleType(this) == Preferences.ScaleType.BOESCH &&
                Preferences.getScaleDevice(this) != null)
        {
            serviceClass = JaboScaleService.class;
        }
        if (serviceClass != null) {
            Log.d(TAG, "starting scaleService " + serviceClass.getSimpleName());
            Intent intent = new Intent(this, serviceClass);
            // Started as well as bound, so the service keeps running after unbinding until
            // stopScaleService calls stopService.
            startService(intent);
            scaleServiceClass = serviceClass;
            scaleServiceBound = bindService(intent, scaleConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startBarcodeReaderService() {
        Intent service = new Intent(this, BarcodeReaderService.class);
        startService(service);
    }

    private void stopBarcodeReaderService() {
        Intent service = new Intent(this, BarcodeReaderService.class);
        stopService(service);
    }

    private void stopScaleService() {
        if (scaleServiceClass != null) {
            Log.d(TAG, "stoping scaleService");
            if (scaleServiceBound)
                unbindService(scaleConnection);
            scaleServiceBound = false;
            Intent intent = new Intent(this, scaleServiceClass);
            stopService(intent);
            scaleServiceClass = null;
        }
    }

    /**
     * On connect it takes the service from the binder and asks it to connect; on disconnect it
     * only drops the reference.
     */
    ServiceConnection scaleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Log.d(TAG, "scaleService connected");
            scaleService = ((ScaleService.ScaleBinder)iBinder).getService();
            scaleService.connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "scaleService disconnected");
            scaleService = null;
        }
    };

    /**
     * A field initializer runs when the activity is constructed, so the receiver exists before
     * onCreate registers it.
     */
    final BroadcastReceiver scaleEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing stateId means DISCONNECTED; an out-of-range id is logged and ignored,
            // keeping the previous state and description.
            int stateId = intent.getIntExtra("stateId", ConnectionState.DISCONNECTED.ordinal());
            ConnectionState[] states = ConnectionState.values();
            if (stateId < 0 || stateId >= states.length) {
                Log.w(TAG, "unknown scale state " + stateId);
                return;
            }
            scaleState = states[stateId];
            // The description may be null; it replaces the previous one on every valid state
            // broadcast.
            scaleStateDescription = intent.getStringExtra("description");
            Log.d(TAG, "scaleState: " + scaleState.getText() + " " + (scaleStateDescription != null ? scaleStateDescription : ""));
        }
    };
}
