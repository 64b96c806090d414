/*
 * Drives the position list pane for the currently selected contract. Contract broadcasts trigger
 * an asynchronous contract load, and applying it recreates a cursor loader that fills the
 * expandable list adapter. Expanding a group loads that position into the shared PositionModel,
 * which PositionDetailController renders as the child view. Content observers on the contract and
 * position URIs trigger reloads, with position reloads debounced by 300 ms through a Handler.
 * onCreate registers the receivers and must run before onCreateView; onStart sets isActive, which
 * gates most view updates, and binds the barcode service; onStop unbinds it; onDestroy unregisters
 * what onCreate registered.
 */
package ch.torsatec.mdc.reporting.position;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.InventoryBookings;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.settings.Preferences.ScannerType;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.ContractState;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.SyncState;
import ch.torsatec.mdc.provider.contracts.Contracts.Position;
import ch.torsatec.mdc.provider.contracts.Contracts.Position.PositionState;
import ch.torsatec.mdc.provider.contracts.PositionHasChildException;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask.BusinessData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask.ContractData;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask.PositionData;
import ch.torsatec.mdc.reporting.ListController;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.barcode.BarcodeItem;
import ch.torsatec.mdc.reporting.barcode.BarcodeItem.ObjectType;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderException;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderService;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderService.ServiceCallback;
import ch.torsatec.mdc.reporting.barcode.PingCallback;
import ch.torsatec.mdc.reporting.barcode.ResolveAmbiguousCodesActivity;
import ch.torsatec.mdc.reporting.barcode.basket.Basket;
import ch.torsatec.mdc.reporting.barcode.basket.CreatePositionFromBasketTask;
import ch.torsatec.mdc.reporting.barcode.basket.PickProductsFromBasketActivity;
import ch.torsatec.mdc.reporting.barcode.basket.StoreItemsInBasketTask;
import ch.torsatec.mdc.reporting.memolist.ProductMemoRepository;
import ch.torsatec.mdc.reporting.position.Validation.Result;
import ch.torsatec.mdc.reporting.scale.animals.AnimalWeightingActivity;

/**
 * Serves as the LoaderCallbacks for the position list cursor and as the ListController whose
 * lifecycle hooks the hosting fragment forwards.
 */
class PositionListController implements LoaderCallbacks<Cursor>, ListController {

	/**
	 * Bundle key for the expanded position id; when restoring, a missing or negative value is
	 * mapped back to null.
	 */
	private static final String KEY_SELECTED_POS = "expandedPos";
	private static final String TAG = PositionListController.class.getSimpleName();

	/**
	 * Loader id; the loader callbacks ignore any other id.
	 */
	private static final int POSITION_LIST_LOADER = 1000;

	/**
	 * These indexes must match the order of PROJECTION; groupExpanded reads the id from column 0.
	 */
	private static final int COL_ID = 0;
	private static final int COL_PRODUCT_NAME = 1;
	private static final int COL_POSITION_STATE = 2;

	private static final String[] PROJECTION = { "_id", "productName", "positionState" };

	/**
	 * Rows with a null productSortkey sort last, because the case expression gives them 1 and
	 * everything else 0; then the sort key, the name and finally _id make the order stable.
	 * Example: keys null and "A" list "A" first.
	 */
	private static final String SORT_ORDER = "case when productSortkey is null then 1 else 0 end, "
			+ "productSortkey" + " COLLATE LOCALIZED ASC" + ", " + "productName"
			+ " COLLATE LOCALIZED ASC" + ", " + "_id" + " COLLATE LOCALIZED ASC";

	/**
	 * Loader args key that carries the contract Uri into onCreateLoader.
	 */
	private static final String URI_KEY = "URI";

	/**
	 * True between onStart and onStop; while it is false, results that arrive are not pushed to
	 * the view.
	 */
	private boolean isActive = false;

	private Fragment fragment;
	/**
	 * Shared with PositionDetailController, so both see the same contract, selected position and
	 * business data.
	 */
	private final PositionModel model = new PositionModel();
	/**
	 * Id of the expanded position, or null when none is expanded; it is saved in and restored from
	 * the instance state.
	 */
	private Long selectedPosId = null;

	private PopupMenu positionActionsPopup;
	private Activity context;
	private ContentObserver contractObserver;

	private PositionDetailController detail;

	/**
	 * Set by the contractCreated broadcast; when that contract is next applied it may start the
	 * creation workflow on its own, and it is then cleared.
	 */
	protected Uri newContractUri = null;

	private PositionListView view;

	private ContentObserver positionObserver;
	/**
	 * Active creation workflow; it receives activity results until it returns a position URI, and
	 * is then dropped.
	 */
	private AbstractPositionCreationController newPositionWf;

	private BarcodeReaderService.Binder barcodeService;
	private ServiceConnection barcodeServiceConnection;
	private final BarcodeCallbacks barcodeCallbacks = new BarcodeCallbacks();

	private BroadcastReceiver broadcastReceiver;

	private ListWithExpandableDetailAdapter listAdapter;

	private BroadcastReceiver broadcastReceiverContract;

	/**
	 * Request code of the basket pick activity; subActivityContext carries the contract Uri across
	 * that round trip and is kept in the instance state so it survives recreation.
	 */
	private static final int PICK_PRODUCTS_FROM_BASKET = 1001;
	private static final String SUB_ACTIVIT_CONTEXT_KEY = "positionList.subActivityContext";
	Bundle subActivityContext;

	@Override
	public void onCreate(Bundle savedInstanceState, Fragment fragment) {
		this.fragment = fragment;
		this.context = fragment.getActivity();

		// Created before the selection is restored so the detail controller can read its own state
		// from the same bundle.
		detail = new PositionDetailController(model, fragment, savedInstanceState);
		if (savedInstanceState != null) {
			// The -1 default marks a missing key and is turned into null just below.
			setSelectedPositionId(savedInstanceState.getLong(KEY_SELECTED_POS, -1));
			if (getSelectedPositionId() < 0)
				setSelectedPositionId(null);

			subActivityContext = savedInstanceState.getBundle(SUB_ACTIVIT_CONTEXT_KEY);
		}

		// No Handler is given, so onChange can run on a binder thread; it reloads the current
		// contract. It is registered in applyContractData.
		contractObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				if (model.getContract() != null)
					loadContractData(model.getContract().getContractUri());
			}
		};

		// The Handler binds to the thread that runs onCreate, so queued refreshes run there.
		final Handler refresHandler = new RefreshHandler();
		Log.d(TAG, "Refresh Handler created");

		positionObserver = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				if (model.getSelectedPosition() != null) {
					Log.d(TAG, "queue refresh");
					// Removing pending messages before posting coalesces a burst of change
					// notifications into one reload 300 ms after the last one.
					Message msg = Message.obtain(refresHandler, 1);
					synchronized (refresHandler) {
						refresHandler.removeMessages(1);
						refresHandler.sendMessageDelayed(msg, 300);
					}
				}
			}
		};

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "intent received " + action);

				// Only the report-type change action is handled here; it toggles button
				// visibility.
				if ("ch.torsatec.reporting.reportTypeChanged".equals(action))
					processReportTypeChanged(intent);
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ch.torsatec.reporting.reportTypeChanged");
		// From API 33 on, receivers registered at runtime need an export flag;
		// RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
		if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else context.registerReceiver(broadcastReceiver, intentFilter);

		broadcastReceiverContract = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, action + " message received for " + intent.getData());
				switch (action) {
				case "ch.torsatec.mdc.contractSelected":
					processContractSelected(intent);
					break;
				case "ch.torsatec.mdc.contractCreated":
					processContractCreated(intent);
					break;
				case "ch.torsatec.mdc.collapsePositions":
					// The view is collapsed only while active, but the selection is always
					// cleared.
					if (isActive)
						view.collapseGroups();
					nothingSelected();
					break;
				}

			}

		};
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("ch.torsatec.mdc.contractSelected");
		intentFilter2.addAction("ch.torsatec.mdc.contractCreated");
		intentFilter2.addAction("ch.torsatec.mdc.collapsePositions");
		try {
			// Because the filter declares a data type, an intent matches only if it carries this
			// MIME type, and that holds for the collapsePositions action too.
			intentFilter2.addDataType("vnd.android.cursor.item/vnd.torsatec.contract");
		} catch (MalformedMimeTypeException e) {
			Log.e(TAG, "could not create filter", e);
		}
		if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(broadcastReceiverContract, intentFilter2, Context.RECEIVER_NOT_EXPORTED);
		else context.registerReceiver(broadcastReceiverContract, intentFilter2);

	}

	@Override
	public View onCreateView(ViewGroup container) {
		Log.d(TAG, "createView");

		// The cast requires the root of position_list to be a PositionListView.
		view = (PositionListView) context.getLayoutInflater().inflate(R.layout.position_list, container, false);

		listAdapter = new ListWithExpandableDetailAdapter(context, R.layout.position_list_item_open,
				R.layout.position_list_item_closed) {
			@Override
			protected void bindGroupView(View view, Context context, Cursor cursor, boolean open) {
				// Guards against binding with the cursor outside its rows, where the column reads
				// would throw.
				if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
					Log.w(TAG, "cursor out of range");
					return;
				}

				// The stored state int is used as an index into PositionState.values(); without a
				// contract the row is drawn as STANDARD.
				PositionListView.bindGroupView(view, cursor.getString(COL_PRODUCT_NAME),
						PositionState.values()[cursor.getInt(COL_POSITION_STATE)],
						model.getContract() != null ? model.getContract().getContractType().getReportType()
								: ReportType.STANDARD);
			}

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
					final ViewGroup parent) {
				// Every child is the detail view of the selected position, whatever the group or
				// child index; the host activity must be a MainActivity.
				return detail.createView(getSelectedPositionId(),
						((MainActivity) PositionListController.this.context).getKeyboard());
			}

		};
		view.init(this);
		enableBarcodeButtons();

		return view;
	}

	/**
	 * Decides whether the scan and basket buttons are enabled and visible. Example: contract
	 * present, outgoing bookings and an empty basket gives scan enabled and visible with basket
	 * hidden; a non-empty basket instead hides scan and enables and shows basket; incoming or
	 * inventory contracts always show scan, never basket. Without a contract nothing is enabled. A
	 * scanner type of NONE, or scanner creation turned off, disables and hides both. The buttons
	 * are touched only while active.
	 */
	void enableBarcodeButtons() {
		boolean incomming = false;
		if (model != null && model.getContract() != null) {

			if (model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INCOMMING
					|| model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INVENTORY)
				incomming = true;
		}

		boolean basketEmpty = Basket.isEmpty(context);

		boolean simpleInsertEnabled = model != null && model.getContract() != null;
		boolean simpleInsertAvaliable = basketEmpty || incomming;
		boolean basketEnabled = !basketEmpty && !incomming && model != null && model.getContract() != null;
		boolean basketAvaliable = !basketEmpty && !incomming;

		if (Preferences.getScannerType(fragment.getActivity()) == ScannerType.NONE
				|| Preferences.isCreatePositionsWithScanner(fragment.getActivity()) == false) {
			basketEnabled = false;
			simpleInsertEnabled = false;
			basketAvaliable = false;
			simpleInsertAvaliable = false;
		}

		Log.d(TAG, "barcode: scanerEnabled "+simpleInsertEnabled+", scannerVisible "+simpleInsertAvaliable+", basketEnabled "+
		 basketEnabled+", basketVisible "+basketAvaliable+", active "+isActive);
		 
		if (isActive) {
			view.enableScan(simpleInsertEnabled, simpleInsertAvaliable);
			view.enableBasket(basketEnabled, basketAvaliable);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);

		// The detail controller gets every result first, whatever the request code.
		detail.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case RESOLVE_AMBIGOUS_CODES:
			if (resultCode == Activity.RESULT_OK) {
				// Each entry is cast on its own because the Parcelable[] from the extras cannot be
				// cast to BarcodeItem[] as a whole.
				Parcelable[] parcels = data.getExtras().getParcelableArray("barcodeItems");
				BarcodeItem[] items = new BarcodeItem[parcels.length];
				for (int i = 0; i < parcels.length; i++)
					items[i] = (BarcodeItem) parcels[i];
				new StoreItemsInBasketTask(context) {
					@Override
					protected void onPostExecute(Void result) {
						enableBarcodeButtons();
					}
				}.execute(items);
			}
			// Returning here keeps this result away from the creation workflow below.
			return;
		case PICK_PRODUCTS_FROM_BASKET:
			// Uses the contract captured when the basket was opened, not whichever contract is
			// current now.
			Uri contractUri = subActivityContext.getParcelable("contractUri");
			subActivityContext = null;
			if (model != null && model.getContract() !=null) {
				Long[] basketEntryIds = new Long[] {};
				// Without extras an empty id array is sent; the primitive long array is boxed into
				// Long[] for execute.
				if (data!=null && data.getExtras()!=null) {
					long[] baskets = data.getExtras().getLongArray("basketIds");
					basketEntryIds = new Long[baskets.length];
					for (int i=0;i<basketEntryIds.length;i++) {
						basketEntryIds[i] = baskets[i]; 
					}
				}
				
				new CreatePositionFromBasketTask(context, contractUri) {
					@Override
					protected void onPostExecute(Void result) {
						enableBarcodeButtons();
					}
				}.execute(basketEntryIds);
			}
			
		}

		// The PICK_PRODUCTS_FROM_BASKET case has no return, so its result also reaches the
		// workflow here. When the workflow yields a URI, its last segment becomes the selected id,
		// e.g. .../positions/15 selects 15.
		if (newPositionWf != null && newPositionWf.isActive()) {
			Uri newPos = newPositionWf.onActivityResult(requestCode, resultCode, data);
			if (newPos != null) {
				Log.d(TAG, "WF finished " + newPos);
				setSelectedPositionId(Long.parseLong(newPos.getLastPathSegment()));
				loadPositionData(newPos);
				newPositionWf = null;

				((MainActivity) context).getKeyboard().setFocusToFirst();
			}
		}
	}

	@Override
	public void onStart() {
		// Business data is reloaded on each start.
		loadBusinessData();

		Log.d(TAG, "start selected:" + getSelectedPositionId());
		isActive = true;
		// Without a contract there is nothing to list, so the view is emptied.
		if (model == null || model.getContract() == null)
			view.clear();

		// A fresh connection is made on every start. onServiceDisconnected nulls it, and onStop
		// then skips the unbind.
		barcodeServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				Log.d(TAG, "barcode service connected");
				barcodeService = (BarcodeReaderService.Binder) binder;
				barcodeService.registerCallback(barcodeCallbacks);
				// The ping callbacks are empty; only the call is made.
				barcodeService.ping(new PingCallback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onError() {
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "barcode service disconnected");
				barcodeService = null;
				barcodeServiceConnection = null;
			}
		};

		Intent bindIntent = new Intent(fragment.getActivity(), BarcodeReaderService.class);
		fragment.getActivity().bindService(bindIntent, barcodeServiceConnection, Context.BIND_AUTO_CREATE);

		enableBarcodeButtons();

		detail.onStart();

	}

	@Override
	public void onStop() {
		Log.d(TAG, "stop");
		isActive = false;

		// The callback is unregistered before unbinding, so no read reaches this controller after
		// stop.
		if (barcodeService != null) {
			barcodeService.unregisterCallback(barcodeCallbacks);
			barcodeService = null;
		}
		if (barcodeServiceConnection != null) {
			fragment.getActivity().unbindService(barcodeServiceConnection);
			barcodeServiceConnection = null;
		}

		detail.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "destroyView");
		// Later code checks for a null view, e.g. refreshSelectedPosition.
		view = null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "destroy");
		// Pairs with the registrations in onCreate; unregisterReceiver throws for a receiver that
		// is not registered, so this must run once per onCreate.
		if (contractObserver != null)
			context.getContentResolver().unregisterContentObserver(contractObserver);
		if (positionObserver != null)
			context.getContentResolver().unregisterContentObserver(positionObserver);
		context.unregisterReceiver(broadcastReceiver);
		context.unregisterReceiver(broadcastReceiverContract);

		contractObserver = null;
		positionObserver = null;
		broadcastReceiver = null;
		broadcastReceiverContract = null;

		this.fragment = null;
		this.detail = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (getSelectedPositionId() != null)
			outState.putLong(KEY_SELECTED_POS, getSelectedPositionId());

		// subActivityContext may be null here; putBundle stores null as well.
		outState.putBundle(SUB_ACTIVIT_CONTEXT_KEY, subActivityContext);

		detail.onSaveInstanceState(outState);
	}

	/**
	 * Loads a position asynchronously into the model. The observer is removed first so changes
	 * made during the load queue no refresh, and it is registered again on the loaded URI together
	 * with its descendants. A null result clears the selected position. RefreshHandler also calls
	 * this.
	 */
	private void loadPositionData(Uri position) {
		Log.d(TAG, "start loading Position Data " + position);
		if (context == null) {
			Log.w(TAG, "no context");
			return;
		}
		context.getContentResolver().unregisterContentObserver(positionObserver);
		new LoadPositionTask(context) {
			@Override
			protected void onPostExecute(PositionData result) {
				Log.d(TAG, "done loading Position Data " + position);

				Uri positionUri = result != null ? result.getPositionUri() : null;
				if (result != null && context != null && positionObserver != null)
					context.getContentResolver().registerContentObserver(positionUri, true, positionObserver);

				model.setSelectedPosition(result);
				refreshSelectedPosition();
			}
		}.execute(position);
	}

	/**
	 * Refreshes the detail even without a view, then updates the options and complete buttons.
	 * Complete shows for positions that are not closed on contracts that are not rejected, when
	 * validation passes or returns a message longer than one character, so pressing it can show
	 * the errors. Example: an invalid position with a non-empty message still shows Complete, and
	 * completePosition then opens the error dialog.
	 */
	private void refreshSelectedPosition() {
		if (isActive == false)
			return;
		detail.refresh();

		if (view == null) {
			Log.d(TAG, "view was null");
			return;
		}

		boolean showComplete = false;

		if (model.getSelectedPosition() == null || model.getContract() == null) {
			showComplete = false;
			view.enableOptions(false);
		} else {
			view.enableOptions(model.getContract().getContractType() != null);
			if (model.getSelectedPosition().getPositionState() == PositionState.CLOSED
					|| model.getContract().getSyncState() == SyncState.REJECTED) 
				showComplete = false;
			else {
				Result validationResult = Validation.validate("",model.getSelectedPosition(), model.getContract(), context);
			
				view.setPositionValid(validationResult.isValid);
				showComplete = model.getContract().getContractType() != null && ( validationResult.isValid || validationResult.message.length()>1 );
			}
		}
		view.enableComplete(showComplete);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id != POSITION_LIST_LOADER)
			return null;

		Uri contract = (Uri) args.getParcelable(URI_KEY);
		Log.d(TAG, "create positionlist loader " + contract);
		String selection = "contractId" + " = "
				+ (contract != null ? contract.getPathSegments().get(1) : -1);
		return new CursorLoader(context, Position.contentUri(contract), PROJECTION, selection, null, SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() != POSITION_LIST_LOADER)
			return;

		Log.d(TAG, "positionlist loader finished");

		// The adapter always takes the new cursor; the view is updated only while active, passing
		// the selected id so the same group can expand again.
		listAdapter.swapCursor(cursor);

		if (isActive) {
			view.update(cursor, getSelectedPositionId(), 0);
		}

	}

	/**
	 * On a URI change it clears the indicator, drops the old loader and empties the model at once,
	 * so the old contract's positions and selection stop showing while the new one loads. The
	 * contract observer stays off until applyContractData registers it again. A result that
	 * arrives while inactive is discarded.
	 */
	private void loadContractData(Uri contract) {
		Log.d(TAG, "start loading Contract Data " + contract);
		boolean contractChanged = true;
		if (model.getContract() != null && model.getContract().getContractUri().equals(contract))
			contractChanged = false;

		if (contractChanged) {
			if (isActive)
				view.clearPositionIndicator();
			try {
				fragment.getLoaderManager().destroyLoader(POSITION_LIST_LOADER);
			} catch (Exception e) {
				Log.d(TAG, "destroy poslist loader failed", e);
			}
		}

		context.getContentResolver().unregisterContentObserver(contractObserver);

		if (model.getContract() != null && !model.getContract().getContractUri().equals(contract)) {
			Log.d(TAG, "old uri " + model.getContract().getContractUri());
			model.setContract(null);
			model.setSelectedPosition(null);
		}
		new LoadContractTask(context, false, true) {
			@Override
			protected void onPostExecute(ContractData result) {
				Log.d(TAG, "done  loading Contract Data " + contract);
				if (isActive) {
					applyContractData(result);
				}
			}
		}.execute(contract);
	}

	/**
	 * The change check must run before setContract; null data also counts as a change. For a new
	 * contract the selection is cleared and the loader is rebuilt with forceLoad. For the same
	 * contract the selected position is reloaded instead. With no contract the loader gets id 0
	 * appended to the contract URI.
	 */
	private void applyContractData(ContractData contractData) {
		boolean contractChanged = model.getContract() == null || contractData == null
				|| !model.getContract().getContractUri().equals(contractData.getContractUri());
		model.setContract(contractData);
		Bundle data = new Bundle();
		data.putParcelable(URI_KEY,
				model.getContract() != null ? model.getContract().getContractUri() : ContentUris.withAppendedId(Contract.CONTENT_URI, 0));
		if (model.getContract() != null)
			try {
				context.getContentResolver().registerContentObserver(model.getContract().getContractUri(), true, contractObserver);
			} catch (Exception e) {
				Log.w(TAG, "registring contract observer failed", e);
			}

		if (contractChanged) {
			Log.d(TAG, "contract changed, recreate loader");
			model.setSelectedPosition(null);
			setSelectedPositionId(null);
			refreshSelectedPosition();

			try {
				LoaderManager loaderManager = fragment.getLoaderManager();
				loaderManager.destroyLoader(POSITION_LIST_LOADER);
				loaderManager.initLoader(POSITION_LIST_LOADER, data, this).forceLoad();
			} catch (Exception e) {
				Log.d(TAG, "recreate poslist loader failed", e);
			}

		}

		else if (model.getSelectedPosition() != null && model.getContract() != null) {
			loadPositionData(model.getSelectedPosition().getPositionUri());
		}

		// Automatic creation only runs for the contract that was just created, and only for
		// transport types or shortened creation; either way the marker is cleared.
		if (model.getContract() != null && model.getContract().getContractUri().equals(newContractUri)) {
			if ((model.getContract().getContractType().getReportType() == ReportType.TRANSPORTATION_LOAD)
					|| (model.getContract().getContractType().getReportType() == ReportType.TRANSPORTATION_UNLOAD)
					|| model.getContract().getContractType().isShortenedPositionCreation())
				startPositionWf(newContractUri);
			newContractUri = null;
		}

		if (isActive) {
			if (model.getContract() == null) {
				view.clear();
			} else {
				// New is offered only for OPEN or READY contracts that are not rejected: standard,
				// scheduled and route types also need a product classification, a template or an
				// option master, and animal weighting always qualifies.
				boolean newEnabled = false;

				if (model.getContract().getContractType() != null
						&& (model.getContract().getContractState() == ContractState.OPEN || model.getContract()
								.getContractState() == ContractState.READY)
						&& model.getContract().getSyncState() != SyncState.REJECTED) {

					if ((model.getContract().getContractType().getReportType() == ReportType.STANDARD)
							|| (model.getContract().getContractType().getReportType() == ReportType.SCHEDULED)
							|| (model.getContract().getContractType().getReportType() == ReportType.ROUTE_POSITION)) {
						// new standard positions need a product classification,
						// a position template or an option master
						newEnabled = model.getContract().getContractType().getProductClassificationId() != null
								|| model.getContract().getContractType().getPositionTemplateId() != null
								|| model.getContract().getOptionMasterUri() != null;

					} else if ((model.getContract().getContractType().getReportType() == ReportType.ANIMAL_WEIGHTING)) {
						newEnabled = true;
					}
				}

				view.enableNew(newEnabled);
				view.setTitle(model.getContract().getPartnerName());
				enableBarcodeButtons();
			}
		}
	}

	/**
	 * Uses the thread pool executor, so this load runs alongside the other tasks rather than
	 * queued on the default serial executor.
	 */
	private void loadBusinessData() {
		Log.d(TAG, "start loading Business Data");
		new LoadBusinessTask(context) {
			protected void onPostExecute(BusinessData result) {
				Log.d(TAG, "done  loading Business Data");
				model.setBusiness(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() != POSITION_LIST_LOADER)
			return;

		// Releases the old cursor so the adapter holds no reference to it.
		listAdapter.swapCursor(null);
	}

	/**
	 * Builds the position URI from the contract's positions URI plus the id in column 0, e.g. id 7
	 * gives .../7. A contract must be loaded.
	 */
	protected void groupExpanded(int groupPosition) {
		long positionId = ((Cursor) listAdapter.getGroup(groupPosition)).getLong(0);

		loadPositionData(Position.contentUri(model.getContract().getContractUri()).buildUpon()
				.appendPath(String.valueOf(positionId)).build());
		view.updatePositionIndicator(groupPosition);

		setSelectedPositionId(positionId);
	}

	/**
	 * Unlike nothingSelected, this leaves selectedPosId unchanged.
	 */
	protected void groupCollapsed() {
		model.setSelectedPosition(null);
		refreshSelectedPosition();
		view.clearPositionIndicator();
	}

	/**
	 * Clears both the stored id and the model, so the detail and buttons show no position.
	 */
	private void nothingSelected() {
		setSelectedPositionId(null);
		model.setSelectedPosition(null);
		refreshSelectedPosition();
		if (isActive)
			view.clearPositionIndicator();
	}

	/*
	 * Starts the creation of a new position for the current contract
	 */
	protected void startPositionWf(Uri position) {
		// Works only for OPEN or READY contracts; the list is collapsed first so no old position
		// stays selected. Transport workflows receive the passed URI; animal weighting starts an
		// activity and sets no workflow, so no result is routed to one.
		if (model != null 
				&& model.getContract()!=null 
				&& (model.getContract().getContractState() == ContractState.OPEN || model.getContract().getContractState() == ContractState.READY)) {

			view.collapseGroups();
			nothingSelected();

			if ((model.getContract().getContractType().getReportType() == ReportType.TRANSPORTATION_LOAD)
					|| (model.getContract().getContractType().getReportType() == ReportType.TRANSPORTATION_UNLOAD)) {
				newPositionWf = new TransportPositionCreationController(fragment, model.getContract(), position);
				newPositionWf.nextStep();
			} else if ((model.getContract().getContractType().getReportType() == ReportType.ANIMAL_WEIGHTING)) {
				Intent intent = new Intent(Intent.ACTION_EDIT, model.getContract().getContractUri(), context,
						AnimalWeightingActivity.class);
				fragment.startActivity(intent);
			} else {
				newPositionWf = new StandardPositionCreationController(fragment, model.getContract());
				newPositionWf.nextStep();
			}
		}
	}

	/**
	 * For incoming or inventory contracts it opens the add-to-stock activity; otherwise it asks
	 * the barcode service for a batch read, whose results arrive through
	 * BarcodeCallbacks.barcodesRead. A read error becomes a notification.
	 */
	protected void downloadBarcodes() {
		if (model != null && model.getContract() != null
				&& (model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INCOMMING
				|| model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INVENTORY)) {
			enableBarcodeButtons();
			Intent intent = new Intent(context, CreateAddToStockPositionActivity.class);

			intent.putExtra("classification", model.getContract().getContractType()
					.getProductClassificationId());
			intent.putExtra("contractUri", model.getContract().getContractUri());

			fragment.startActivity(intent);
		} else
			try {
				barcodeService.readMultipleBarcodes();
			} catch (BarcodeReaderException e) {
				NotificationHelper.notifiy(fragment.getActivity(), 3, R.string.err_notification_title,
						e.getResource(), 30000);
			}
	}

	/**
	 * Basket picking is refused for incoming or inventory contracts; the contract Uri is stored so
	 * the result is applied to this contract.
	 */
	protected void openBasket() {
		if (model != null && model.getContract() != null
				&& (model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INCOMMING
				|| model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INVENTORY)) {
			Log.w(TAG, "open Basket while Contract is transferToStore");
			return;
		}

		Intent intent = new Intent(context, PickProductsFromBasketActivity.class);
		
		subActivityContext = new Bundle();
		subActivityContext.putParcelable("contractUri", model.getContract().getContractUri());
		
		fragment.startActivityForResult(intent, PICK_PRODUCTS_FROM_BASKET);
	}
	
	
	/**
	 * A valid position is closed through the provider's "close" call; an invalid one with a
	 * message longer than one character opens an error dialog; otherwise nothing happens.
	 */
	protected void completePosition() {
		Result validationResult = Validation.validate("",model.getSelectedPosition(), model.getContract(), context);
		if (validationResult.isValid && model!=null && model.getSelectedPosition()!=null) {
			Bundle arg = new Bundle();
			arg.putParcelable("uri", model.getSelectedPosition().getPositionUri());
			context.getContentResolver().call(model.getSelectedPosition().getPositionUri(), "close", null, arg);
		} else if (validationResult.message.length()>1) {
			AlertDialog.Builder builder = new MdcAlertDialogBuilder(context);
			builder.setTitle(R.string.title_position_error);
			builder.setMessage(validationResult.message);
			builder.setNegativeButton(R.string.close, null);
			builder.show();
			
		}
	}

	/**
	 * Delete is enabled for OPEN or PENDING_PRODUCT_CHOICE positions on contracts that are not
	 * rejected. Reopen is enabled only for other states, when the contract is OPEN or READY, not
	 * rejected, and the CAN_REOPEN_POSITION setting is missing or true.
	 */
	protected void positionOptions(View v) {
		Menu menu = getPositionActionsPopup(v).getMenu();
		menu.findItem(R.id.menuitem_delete)
				.setEnabled(
						model.getSelectedPosition() != null
								&& (model.getSelectedPosition().getPositionState() == PositionState.OPEN || model
										.getSelectedPosition().getPositionState() == PositionState.PENDING_PRODUCT_CHOICE)
								&& model.getContract().getSyncState() != SyncState.REJECTED);

		MenuItem reopenItem = menu.findItem(R.id.menuitem_reopen);
		if (model.getSelectedPosition() != null  && model.getContract() != null 
				&& model.getSelectedPosition().getPositionState() != PositionState.OPEN 
				&& model.getSelectedPosition().getPositionState() != PositionState.PENDING_PRODUCT_CHOICE) {
			if (model.getContract().getContractState() != ContractState.OPEN && model.getContract().getContractState() != ContractState.READY)
				reopenItem.setEnabled(false);
			else if (model.getContract().getSyncState() == SyncState.REJECTED)
				reopenItem.setEnabled(false);
			else {
				ConfigData canReopenValue = model.getSelectedPosition().getConfigValues()
						.getWithEditor(ConfigEditor.CAN_REOPEN_POSITION);
				if ((canReopenValue == null) || ((boolean) canReopenValue.getValue()))
					reopenItem.setEnabled(true);
				else
					reopenItem.setEnabled(false);
			}
		} else
			reopenItem.setEnabled(false);

		getPositionActionsPopup(v).show();
	}

	/**
	 * The popup is built once, anchored to the first view passed in, and reused after that.
	 */
	private PopupMenu getPositionActionsPopup(View v) {
		if (positionActionsPopup == null) {

			positionActionsPopup = new PopupMenu(context, v);
			positionActionsPopup.inflate(R.menu.position_actions);
			positionActionsPopup
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Without a selected position no item is handled.
							if (model.getSelectedPosition() == null)
								return false;
							
							switch (item.getItemId()) {
							case R.id.menuitem_delete:
								try {
									context.getContentResolver().delete(model.getSelectedPosition().getPositionUri(), null, null);
								} catch (PositionHasChildException e) {
									AlertDialog.Builder builder = new MdcAlertDialogBuilder(context);
									builder.setTitle(R.string.title_cannot_delete);
									builder.setMessage(R.string.err_position_has_children);
									builder.setNegativeButton(R.string.close, null);
									builder.show();
									return true;
								}
								// After a delete the list is collapsed because the expanded row is
								// gone.
								view.collapseGroups();
								nothingSelected();
								return true;
							case R.id.menuitem_memolist:
								ProductMemoRepository.addProduct(model.getSelectedPosition().getProduct().getServerId(), model.getSelectedPosition().getProduct().getName(), context);
								return true;
							case R.id.menuitem_reopen:
								Bundle arg = new Bundle();
								arg.putParcelable("uri", model.getSelectedPosition().getPositionUri());
								// Reopen goes through the provider's "reopen" call with the
								// position URI as argument.
								context.getContentResolver().call(model.getSelectedPosition().getPositionUri(), "reopen", null, arg);
								return true;
							default:
								return false;
							}
						}
					});
		}
		return positionActionsPopup;

	}

	@Override
	public ListWithExpandableDetailAdapter getListAdapter() {
		return listAdapter;
	}

	/**
	 * Only batch reads are acted on; single reads and connection changes do nothing.
	 */
	private class BarcodeCallbacks implements ServiceCallback {
		@Override
		public void connectionStateChanged(boolean connected) {

		}

		@Override
		public void barcodeRead(BarcodeItem readBarcode) {
			// currently not used
		}

		@Override
		public void barcodesRead(BarcodeItem[] readBarcodes) {
			processBarcodeItems(readBarcodes);
		}
	}

	/**
	 * Runs the debounced refresh queued by positionObserver and reloads whatever position is
	 * selected when the message fires.
	 */
	private class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handle refresh");
			if (model.getSelectedPosition() != null) {
				Uri uri = model.getSelectedPosition().getPositionUri();
				loadPositionData(uri);
			} else
				Log.d(TAG, "position was null");
		}

	}

	/**
	 * Request code of the ambiguity resolution activity.
	 */
	private static final int RESOLVE_AMBIGOUS_CODES = 1000;

	/**
	 * Ignored without a contract or for incoming or inventory contracts. Resolution is needed if
	 * any item is null, has no key, has more than one available key, or is a location with no
	 * available keys. Example: one item with two available keys sends the whole batch to
	 * ResolveAmbiguousCodesActivity; otherwise all items go straight to the basket.
	 */
	private void processBarcodeItems(BarcodeItem[] readBarcodes) {
		if ((model != null) && (model.getContract() != null)) {
			boolean needBasket = true;

			if (model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INCOMMING
					|| model.getContract().getContractType().getInventoryBookings() == InventoryBookings.INVENTORY)
				needBasket = false;
			else
				needBasket = true;

			if (needBasket == false) {
				Log.w(TAG, "Barcodes downloaded while Position is transferToStore");
				return;
			}
		} else
			return;

		boolean needResolve = false;
		for (BarcodeItem item : readBarcodes) {
			if ((item == null) || (item.key == null)
					||
					((item.availableKeys != null) && (item.availableKeys.length > 1))
					||
					((item.objectType == ObjectType.LOCATION)
							&& ((item.availableKeys == null) || (item.availableKeys.length == 0)))
					) {
				needResolve = true;
				break;
			}
		}

		if (needResolve) {
			Intent intent = new Intent(context, ResolveAmbiguousCodesActivity.class);
			intent.putExtra("barcodeItems", readBarcodes);
			fragment.startActivityForResult(intent, RESOLVE_AMBIGOUS_CODES);
			
		} else {
			new StoreItemsInBasketTask(context) {
				@Override
				protected void onPostExecute(Void result) {
					enableBarcodeButtons();
				}
			}.execute(readBarcodes);
			
		}
	}

	private void processContractSelected(Intent intent) {
		Uri contract = intent.getData();
		Log.d(TAG, "processContractSelected " + contract);
		// Non-null URIs from another authority are ignored; a null URI is passed on to
		// loadContractData.
		if (contract != null && !Contract.CONTENT_URI.getAuthority().equals(contract.getAuthority())) {
			Log.w(TAG, "ignoring contract with unexpected authority " + contract);
			return;
		}
		loadContractData(contract);
	}

	private void processContractCreated(Intent intent) {
		// Only remembered here; applyContractData acts on it once that contract is loaded.
		newContractUri = intent.getData();
	}

	protected void navLeft() {
		// Asks the host to swipe back to the contract list.
		Intent intent = new Intent("ch.torsatec.reporting.swipeToContracts");
		context.sendBroadcast(intent);
	}

	private void processReportTypeChanged(Intent intent) {
		if (isActive) {
			// The extra is an index into ReportType.values(); out-of-range values are logged and
			// ignored, and transport types hide the buttons.
			int reportTypeIndex = intent.getIntExtra("reportType", 0);
			ReportType[] reportTypes = ReportType.values();
			if (reportTypeIndex < 0 || reportTypeIndex >= reportTypes.length) {
				Log.w(TAG, "unknown report type " + reportTypeIndex);
				return;
			}
			ReportType type = reportTypes[reportTypeIndex];
			view.showButtons(type != ReportType.TRANSPORTATION_LOAD && type != ReportType.TRANSPORTATION_UNLOAD);
		}
	}

	/**
	 * Every change is logged, which traces how the selection evolves.
	 */
	private void setSelectedPositionId(Long selectedPosId) {
		Log.d(TAG, "set selected positionId to "+selectedPosId);
		this.selectedPosId = selectedPosId;
	}

	private Long getSelectedPositionId() {
		return selectedPosId;
	}

}
