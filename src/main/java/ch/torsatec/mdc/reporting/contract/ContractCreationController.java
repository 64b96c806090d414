/*
 * Drives a step-by-step flow that collects the columns of a new contract and then inserts it,
 * together with an optional new product, a new order, or a batch of route-position contracts. The
 * constructor and setType turn the defaults and the chosen contract type into boolean "must"
 * flags. nextStep checks those flags in a fixed priority and opens one dialog, popup menu or
 * picker activity for the first flag still set. Each answer re-enters through onActivityResult,
 * either from dialog buttons or from activities started with fragment.startActivityForResult,
 * whose results must be passed in there. That method stores the values, clears the flag and calls
 * nextStep again; when no flag remains, CreateReportTask writes everything on a background thread
 * and broadcasts the new contract's Uri.
 */
package ch.torsatec.mdc.reporting.contract;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.activity.PickContact;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.BatchOperation;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.reporting.PickOrder;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/*
 * this is basically a workflow element that initiates a serial workflow for
 * the creation of (mostly) ContentValues of a new contract.
 * each step asks a question (dialog or picker) and the nextStep method
 * resumes the workflow after each answer.
 * 
 * to facilitate the workflow, this class keeps the state of all steps
 * in member variables.
 */
class ContractCreationController {
	private static final String TAG = ContractCreationController.class.getSimpleName();

	private static final int ORDER_RADIUS = 300; // radius around requested
													// locables to associate a
													// report with an order
	private static final int CONFIRM_ROUTE = 210;
	/**
	 * Request codes tag each step: picker activities return them through startActivityForResult,
	 * dialog buttons pass them to onActivityResult directly, and its switch routes the answer by
	 * them.
	 */
	private static final int PICK_ROUTE = 209;
	private static final int CONFIRM_DATE = 207;
	private static final int CHECK_SYNC_STATE = 208;
	private static final int COMPLETE_ORDER = 205;
	private static final int CREATE_PRODUCT = 211;
	private static final int PICK_DISPOSED_ORDER = 206;
	private static final int ORDER_REQUEST = 204;
	private static final int PICK_RELATED_PRODUCT = 201;
	private static final int PICK_PARTNER = 202;
	private static final int PICK_REPORTER = 203;
	private static final int PICK_RELATED_PRODUCT_OF_ORDER = 213;
	private static final int PICK_PARTNER_OF_ORDER = 212;
	private static final int PICK_THIRDPARTY = 214;
	private static final long MIN10 = 10 * 60 * 1000; // 10min in ms
	private static final long DAYS1 = 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000 /* milliseconds */;

	/**
	 * Written into the picked route's plannedExecutionAt after its position contracts were
	 * inserted.
	 */
	private static final long FUTURE_DATE = 32503680000000L;
	
	/**
	 * Extra keys of the broadcast sent once the contract exists.
	 */
	public static final String SWITCH_TO_CURRENT_DAY = "switchToCurrentDay";
	public static final String CONTRACT_SERVER_ID = "serverId";
	private static final DateFormat TF = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Accumulates the columns of the contract to insert; route-position and disposed-order
	 * contracts are copies of it with a few columns overridden.
	 */
	private final ContentValues contractValues = new ContentValues();
	private final View anchor;
	private final ContractTypeData[] types;
	private final LoadBusinessTask.BusinessData business;
	private final Fragment fragment;
	/**
	 * Step flags: nextStep serves the first set flag in its fixed order, and each answer clears
	 * its own flag and may set others, for example choosing a new order sets the three
	 * mustCreateOrder_ flags.
	 */
	private boolean mustCheckCurrentness = true;
	private boolean mustPickPartner = false;
	private boolean mustPickThirdparty = false;
	private boolean mustPickType;
	private boolean mustPickDisposedOrder = false;
	private boolean mustPickRoute = false;
	private boolean mustPickReporter;
	private boolean mustPickOrder = false;
	private boolean mustPickProduct = false;
	private boolean mustConfirmDate = false;
	private boolean mustConfirmRoute = false;
	private boolean mustCreateOrder_CustomerSelection = false;
	private boolean mustCreateOrder_ProductSelection = false;
	private boolean mustCreateOrder_TextEntry = false;
	private boolean mustCreateProduct = false;
	/**
	 * Set to false by any cancelled step, a menu closed without a choice, or the start of the
	 * final task; nextStep does nothing while it is false, and the menu actions set it back to
	 * true.
	 */
	private boolean active = true;
	private boolean switchToCurrentDate = false;
	private final ReportType reportType;
	ContractTypeData type;
	/**
	 * Non-null only after the user asked for a new order; CreateReportTask then inserts an order
	 * from it before the contract.
	 */
	private ContentValues newOrderValues = null;
	private ContentValues newProductValues = null;
	String[] disposedOrderTypes;
	/**
	 * Prepared contracts, one per route order that is not on a break today; when set,
	 * CreateReportTask inserts these instead of contractValues.
	 */
	private ContentValues[] routePositionValues;
	private String routeConfirmationMessage;
	private Uri routeUri;
	/**
	 * Whole days between today and the requested day; compared with each type's allowed backdating
	 * to disable menu entries.
	 */
	private long backdatingDays;
	private String defaultPartnerId;
	/**
	 * Contract whose positions are copied into the new one; setType clears it for any type that is
	 * not STANDARD.
	 */
	private Uri copyPositionsOfContract;

	/**
	 * Sets the reporter, date and type defaults and the initial flags but shows nothing; the
	 * caller starts the flow with nextStep. A reporter id stored in preferences skips the reporter
	 * picker.
	 */
	ContractCreationController(Fragment fragment, View anchor, String defaultContractTypeName, ReportType defaultReportType, Date day,
			ContractTypeData[] contractTypes, LoadBusinessTask.BusinessData business, String defaultPartnerId, Uri copyPositionsOfContract) {
		this.fragment = fragment;
		this.anchor = anchor;
		this.reportType = defaultReportType;
		this.defaultPartnerId = defaultPartnerId;
		this.copyPositionsOfContract = copyPositionsOfContract;
		
		String reporterId = Preferences.getReporterId(fragment.getActivity());
		mustPickReporter = reporterId == null;
		if (reporterId != null) {
			contractValues.put("reporterId", reporterId);
		}

		// Midnight of today, so that the difference to midnight of the requested day is a whole
		// number of days.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		// check if day is in the past and calculate backdating days
		Calendar tmp = Calendar.getInstance();
		if (day != null) {
			tmp.setTime(day);
			tmp.set(Calendar.HOUR_OF_DAY, 0);
			tmp.set(Calendar.MINUTE, 0);
			tmp.set(Calendar.SECOND, 0);
			tmp.set(Calendar.MILLISECOND, 0);
			// For a day two days ago the difference is 2 * DAYS1, giving backdatingDays 2; a day
			// in the future gives a negative value.
			backdatingDays = (today.getTimeInMillis() - tmp.getTimeInMillis()) / DAYS1;
		}
		else {
			backdatingDays = 0;
		}

		types = contractTypes;
		this.business = business;

		if (day != null) {
			// Today keeps the current time; any other day is stored as its start of day and needs
			// the backdating confirmation.
			mustConfirmDate = !DateUtils.isToday(day.getTime());
			if (DateUtils.isToday(day.getTime())) {
				contractValues.put("contractDate1", System.currentTimeMillis());
			}
			else {
				contractValues.put("contractDate1", DateHelper.bod(day).getTime());
			}
		}
		else {
			contractValues.put("contractDate1", System.currentTimeMillis());
		}
		
		// Transport report types always show the type menu, built from transport types only; for
		// other report types a default type id matching one of the types preselects it.
		switch (defaultReportType) {
		case TRANSPORTATION_LOAD:
		case TRANSPORTATION_UNLOAD:
			mustPickType = true;
			break;
		default:
			mustPickType = defaultContractTypeName == null;
			if (defaultContractTypeName != null) {
				for (ContractTypeData type : types) {
					if (type.getContractTypeId().equals(defaultContractTypeName)) {
						setType(type);
						break;
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Applies a chosen contract type: stores its id, derives which pickers are still needed from
	 * its client, order, product and third-party settings, and looks up a default partner. Types
	 * linked to an order group take partner and product from the order, so the direct partner and
	 * product pickers stay off for them.
	 */
	private void setType(ContractTypeData contractType) {
		this.type = contractType;
		if (type.getReportType() != ReportType.STANDARD) {
			this.copyPositionsOfContract = null;
		}
		
		// A type that requires equipment cannot continue without a resource id in preferences: the
		// alert is shown and the workflow is stopped.
		ConfigData equipmentConfig = type.getConfigValues().getWithType("equipment");
		if (equipmentConfig != null && equipmentConfig.getNeed() == Need.REQUIRED) {
			if (Preferences.getResourceId(fragment.getActivity()) == null) {
				AlertDialog.Builder alert = new MdcAlertDialogBuilder(fragment.getActivity());

				alert.setTitle(R.string.err_no_equipment_title);
				alert.setMessage(R.string.err_no_equipment_text);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Request code 0 with RESULT_CANCELED hits the early exit in onActivityResult,
				// which only sets active to false, so the nextStep call that follows a menu click
				// returns at once.
				onActivityResult(0, Activity.RESULT_CANCELED, null);
				alert.show();
			}
		}
		
		mustPickType = false;

		mustPickProduct = type.getRelatedProductClassificationId() != null
				&& type.getOrderGroupId() == null;

		mustPickPartner = type.getClientGroupId() != null && type.getOrderGroupId() == null;

		// Only STANDARD types use the order picker.
		mustPickOrder = type.getOrderGroupId() != null && type.getReportType() == ReportType.STANDARD;

		contractValues.put("contractType", type.getContractTypeId());
		
		Cursor query = null;
		try {
			// Without a caller-supplied default, the partner of the newest non-cancelled contract
			// of this type becomes the preselection offered by the partner picker.
			if (defaultPartnerId == null) {
				query = fragment.getActivity().getContentResolver().query(Contracts.Contract.CONTENT_URI, new String[] { "partnerId" },
						"contractType = ? AND partnerId IS NOT NULL AND contractState != ? ",
					    new String[] {type.getContractTypeId(), Integer.toString(Contracts.Contract.ContractState.CANCELED.ordinal())}, 
					    "contractDate1 DESC");
				if (query.moveToNext()) {
					this.defaultPartnerId = query.getString(0);
				}
			}
		} finally {
			// query is still null when a default partner was supplied; the catch absorbs that as
			// well as any failure to close.
			try { query.close(); } catch (Exception e) {}
		}
		// The third-party picker runs only if the type's third-party editor is required and a
		// third-party group exists.
		ConfigData thirdpartyConfig = type.getConfigValues().getWithEditor(ConfigEditor.THIRDPARTY);
		mustPickThirdparty = thirdpartyConfig != null && thirdpartyConfig.getNeed() == Need.REQUIRED
				&& type.getThirdPartyGroupId() != null;
	}

	// stores the answer of a workflow step and continues with the next step
	protected boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than OK, PickOrder.RESULT_CREATE_NEW (new order) or PickProduct.RESULT_CREATE_NEW (new product) ends the workflow,
		// except for CONFIRM_DATE, where cancel means "use today". Returns whatever nextStep
		// returns, so true only when the final task was started.
		Log.d(TAG, "resultcode " + resultCode + ", requestcode " + requestCode);
		if (resultCode != Activity.RESULT_OK && resultCode != PickOrder.RESULT_CREATE_NEW // new order requested
				&& resultCode != PickProduct.RESULT_CREATE_NEW // new product requested
				&& requestCode != CONFIRM_DATE) {
			active = false;
			return false;
		}

		switch (requestCode) {
		// PickProduct.RESULT_CREATE_NEW from the product picker means the user wants a new product, which the
		// create-product step then asks for.
		case PICK_RELATED_PRODUCT:
			if (resultCode == Activity.RESULT_OK) {
				String productId = intent.getData().getLastPathSegment();
				contractValues.put("relatedProductId", productId);
				mustPickProduct = false;
			} else if (resultCode == PickProduct.RESULT_CREATE_NEW) {
				mustPickProduct = false;
				mustCreateProduct = true;
			}
			break;
		case PICK_PARTNER:
			// The picker returns the contact's name and serverId; the serverId becomes the
			// contract's partnerId.
			String partnerName = intent.getStringExtra("name");
			String partnerServerId = intent.getStringExtra("serverId");
			contractValues.put("partnerId", partnerServerId);
			contractValues.put("partnerName", partnerName);
			mustPickPartner = false;
			break;
		// The partner of a new order goes into the order; only its name is also copied into the
		// contract.
		case PICK_PARTNER_OF_ORDER:
			newOrderValues.put("partnerId", intent.getStringExtra("serverId"));
			newOrderValues.put("partnerName", intent.getStringExtra("name"));
			contractValues.put("partnerName", intent.getStringExtra("name"));
			mustCreateOrder_CustomerSelection = false;
			break;
		case PICK_THIRDPARTY:
			partnerName = intent.getStringExtra("name");
			partnerServerId = intent.getStringExtra("serverId");
			contractValues.put("thirdpartyId", partnerServerId);
			contractValues.put("thirdpartyName", partnerName);
			mustPickThirdparty = false;
			break;
		case PICK_RELATED_PRODUCT_OF_ORDER:
			if (resultCode == Activity.RESULT_OK) {
				newOrderValues.put("relatedProductId", intent.getData().getLastPathSegment());
				newOrderValues.put("relatedProductName", intent.getStringExtra("name"));
				mustCreateOrder_ProductSelection = false;
			} else if (resultCode == PickProduct.RESULT_CREATE_NEW) { 
				mustCreateOrder_ProductSelection = false;
				mustCreateProduct = true;
			}
			break;
		case PICK_REPORTER:
			// save the selected reporter and continue
			String reporterId = intent.getStringExtra("serverId");
			contractValues.put("reporterId", reporterId);
			mustPickReporter = false;
			break;
		// An existing order supplies partner id and name, so neither the partner nor the product
		// picker is needed. PickOrder.RESULT_CREATE_NEW instead starts a new order, which asks for the customer, the text
		// and, if the type has a product classification, a product.
		case ORDER_REQUEST:
			if (resultCode == Activity.RESULT_OK) { // use selected order
				partnerName = intent.getStringExtra("name");
				String partnerId = intent.getStringExtra("partnerId");
				String orderId = intent.getStringExtra("serverId");

				contractValues.put("orderId", orderId);
				contractValues.put("partnerName", partnerName);
				contractValues.put("partnerId", partnerId);

				mustPickOrder = false;
				mustPickProduct = false;
			} else if (resultCode == PickOrder.RESULT_CREATE_NEW) { // create new order
												// alternatively
				mustPickOrder = false;
				mustCreateOrder_CustomerSelection = true;
				mustCreateOrder_TextEntry = true;

				mustCreateOrder_ProductSelection = type.getRelatedProductClassificationId() != null;
				newOrderValues = new ContentValues();
				newOrderValues.put("typeId", type.getContractTypeId());
			}
			break;
		// disposedOrderTypes receives the order's type ids; CreateReportTask later inserts one
		// contract per entry instead of a single one.
		case PICK_DISPOSED_ORDER:
			if (resultCode == Activity.RESULT_OK) { // use selected order
				partnerName = intent.getStringExtra("partnerName");
				String partnerId = intent.getStringExtra("partnerId");
				String orderId = intent.getStringExtra("serverId");
				disposedOrderTypes = intent.getStringArrayExtra("typeId");

				contractValues.put("orderId", orderId);
				contractValues.put("partnerName", partnerName);
				contractValues.put("partnerId", partnerId);

				mustPickDisposedOrder = false;
				mustPickProduct = false;
			}
			break;
		case COMPLETE_ORDER:
			newOrderValues.put("name", intent.getStringExtra("orderName"));
			newOrderValues.put("notesText", intent.getStringExtra("comment"));
			newOrderValues.put("customerReference", intent.getStringExtra("customerReference"));
			mustCreateOrder_TextEntry = false;
			break;
		case CREATE_PRODUCT:
			// create a the new product entity as content values that will
			// be inserted at the end of the workflow, associated with the
			// new order or contract as the relatedProduct
			newProductValues = new ContentValues();
			newProductValues.put("name", intent.getStringExtra("orderName"));
			newProductValues.put("descriptionIntern", intent.getStringExtra("comment"));
			newProductValues.put("serialNumber", intent.getStringExtra("serialNumber"));
			// A customer-specific product is owned by the partner id stored in contractValues at
			// this point.
			if (type.isRelatedProductIsCustomerSpecific()) {
				newProductValues.put("ownerId", (String) contractValues.get("partnerId"));
			}
			newProductValues.put("contractTypeId", type.getContractTypeId());

			if (newOrderValues != null) { // new order with new product: assoc it to the order
				newOrderValues.put("relatedProductName", intent.getStringExtra("orderName"));
			}
			mustCreateProduct = false;
			break;
		// Cancel resets the date to now and asks the caller to switch to today; it then falls
		// through, so both answers clear mustConfirmDate.
		case CONFIRM_DATE:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				contractValues.put("contractDate1", System.currentTimeMillis());
				switchToCurrentDate = true;
				backdatingDays = 0;
			case Activity.RESULT_OK:
			default:
				mustConfirmDate = false;
				break;
			}
			break;
		// Reached only with RESULT_OK, because a cancelled sync check already stopped the workflow
		// in the guard above.
		case CHECK_SYNC_STATE:
			mustCheckCurrentness = false;
			break;
		case PICK_ROUTE:
			ContentValues newValues;
			routeUri = intent.getData();
			// The route's group id is the last segment of the returned Uri; the route columns are
			// put into contractValues first, so every position contract copied from it below
			// carries them.
			long routeGroupId = Long.parseLong(routeUri.getLastPathSegment());
			contractValues.put("routeId", intent.getStringExtra("serverId"));
			contractValues.put("routePlannedExecutionAt", intent.getLongExtra("nextExecutionAt", 0));
			String routeName = intent.getStringExtra("name");
			contractValues.put("routeName", routeName);
			String assignedTo = intent.getStringExtra("assignedTo");
			// auto-select the contracttype for route-positions - should be
			// only one
			for (ContractTypeData type : types) {
				if (type.getReportType() == ReportType.ROUTE_POSITION) {
					contractValues.put("contractType", type.getContractTypeId());
					break;
				}
			}

			// build new contract entries and fill the fields, filtering areas
			Cursor query = null;
			Cursor reports = null;
			Cursor query2 = null;
			try {
				// Contracts dated after today's start that have a sortKey set the base for new
				// sort keys: the highest plus 1, or 0 if none. Example: highest sortKey 14 gives
				// startSeq 15, so an order with sequenceNumber 3 gets sortKey 18.
				long startOfDay = bod(new Date()).getTime();
				query = fragment.getActivity().getContentResolver()
						.query(Contracts.Contract.CONTENT_URI, new String[] { "sortKey" }, "contractDate1 > ? AND sortKey IS NOT NULL",
								new String[] { Long.toString(startOfDay) },
								"sortKey DESC");

				long startSeq;
				if (query.moveToNext()) {
					try {
						startSeq = query.getLong(0) + 1;
					} catch (Exception e) {
						startSeq = 0;
					}
				} else {
					startSeq = 0;
				}
				Log.d(TAG, "startSeq: " + Long.toString(startSeq));
				// The route's order assignments in sequence order, each with an optional break
				// interval.
				query2 = fragment.getActivity().getContentResolver()
						.query(Configuration.OrderGroupAssignment.CONTENT_URI,
								new String[] { "orderId", "breakFrom", "breakUntil", "sequenceNumber" },
								"groupId = ?", new String[] { Long.toString(routeGroupId) }, "sequenceNumber ASC");
				startOfDay = bod(new Date()).getTime();
				long endOfDay = eod(new Date()).getTime();
				ArrayList<ContentValues> toInsert = new ArrayList<ContentValues>();
				while (query2.moveToNext()) {
					Uri orderUri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, query2.getLong(0));
					reports = fragment.getActivity().getContentResolver()
							.query(orderUri, new String[] { "serverId", "partnerId", "partnerName" },
									null, null, null);
					reports.moveToNext();
					// A break overlaps today when it starts before the end of today and ends after
					// its start; both bounds must be present, otherwise the order is included.
					if (!query2.isNull(1) && !query2.isNull(2) && query2.getLong(1) < endOfDay && query2.getLong(2) > startOfDay) {
						// the order has a break today
						Log.d(TAG, "skip (break): " + reports.getString(0));
					} else { // add a contract
						Log.d(TAG, "add: " + reports.getString(2) + " sortk: " + Long.toString(startSeq + query2.getLong(3)));
						// Each position contract is a copy of contractValues taken now, so later
						// changes to contractValues do not reach it.
						newValues = new ContentValues(contractValues);
						newValues.put("orderId", reports.getString(0));
						newValues.put("partnerName", reports.getString(2));
						newValues.put("partnerId", reports.getString(1));
						newValues.put("sortKey", startSeq + query2.getLong(3));
						toInsert.add(newValues);
					}
					reports.close();
				}
				// The count in the confirmation message is the number of contracts that will be
				// created, which leaves out orders on a break.
				routePositionValues = toInsert.toArray(new ContentValues[0]);
				routeConfirmationMessage = fragment.getActivity().getResources()
						.getString(R.string.confirm_route, routeName, assignedTo, toInsert.size());
				mustPickRoute = false;
				mustConfirmRoute = true;
			} finally {
				try { query2.close(); } catch (Exception e) {} 
				try { query.close(); } catch (Exception e) {} 
				try { reports.close(); } catch (Exception e) {} 
			}
			break;
		// A "no" never arrives here; the guard above ends the workflow on cancel.
		case CONFIRM_ROUTE:
			mustConfirmRoute = false;
			break;
		}

		boolean next = nextStep();
		Log.d(TAG, "returning " + next);
		return next;
	}

	/**
	 * Serves the first pending step in a fixed order: sync currentness, backdated date, contract
	 * type, then the pickers from partner to route confirmation, and finally starts
	 * CreateReportTask. Each step opens UI and returns false; the answer later re-enters through
	 * onActivityResult or a menu listener. Returns true only when the task was started.
	 */
	@SuppressLint("MissingPermission")
	protected boolean nextStep() {
		if (!active) {
			Log.d(TAG, "not active");
			return false;
		}
		
		// When data or app is out of date but no lock time is known, no dialog is shown and the
		// flag stays set, so this check runs again on every later call.
		if (mustCheckCurrentness) {
			boolean isLocked = false;
			boolean dataCurrent = TorsatecAccount.isDataCurrent(fragment.getActivity(), true);
			boolean appCurrent = TorsatecAccount.isAppCurrent(fragment.getActivity(), true);
			if (!dataCurrent || !appCurrent) {
				if (TorsatecAccount.getLockAt(fragment.getActivity()) != null){
					isLocked = true;
				}
			} else {
				mustCheckCurrentness = false;
			}
			
			if (isLocked) {
				final Long lockAt = TorsatecAccount.getLockAt(fragment.getActivity());
				AlertDialog.Builder alertDialog = new MdcAlertDialogBuilder(fragment.getActivity());
				alertDialog.setTitle(R.string.title_sync_overdue);

				int id;
				// Once the lock time has passed, the only button cancels the workflow; before
				// that, Next lets the user continue and Cancel stops.
				if (lockAt != null && lockAt < System.currentTimeMillis()) {
					if (!dataCurrent && !appCurrent)
						id = R.raw.m460_locked_both;
					else if (!dataCurrent)
						id = R.raw.m450_locked_sync;
					else
						id = R.raw.m440_locked_app;
					
					alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
				            onActivityResult(CHECK_SYNC_STATE, Activity.RESULT_CANCELED, new Intent());
						}
					});
				} else {
					if (!dataCurrent && !appCurrent)
						id = R.raw.m430_both_overdue;
					else if (!dataCurrent)
						id = R.raw.m420_sync_overdue;
					else
						id = R.raw.m410_app_overdue;
			
					alertDialog.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
				            onActivityResult(CHECK_SYNC_STATE, Activity.RESULT_OK, new Intent());
						}
					});
					alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
								dialog.dismiss();
								onActivityResult(CHECK_SYNC_STATE, Activity.RESULT_CANCELED, new Intent());
						}
					});
				}

				// The chosen raw resource text is passed through MessageFormat with the lock time
				// (or now, if there is none) as its argument and rendered as HTML.
				String s = "Ooops";
				InputStream is = null;
				try {
					is = fragment.getActivity().getResources().openRawResource(id);
					byte[] b	= new byte[is.available()];
					is.read(b);
					s = new String(b);
				} catch (Exception e) {
					Log.w(TAG, "cannot read message resource", e);
				} finally {
					try { is.close(); } catch (Exception e) {}
				}
				alertDialog.setMessage(Html.fromHtml(MessageFormat.format(s, (lockAt == null) ? new Date() : new Date(lockAt))));
				alertDialog.show();
				return false;
			}
		}
		// Shown for any date other than today; Yes keeps the backdated date, No switches to now.
		if (mustConfirmDate) {
			Log.d(TAG, "mustConfirmDate");
			AlertDialog.Builder alertDialog = new MdcAlertDialogBuilder(fragment.getActivity());
			alertDialog.setTitle(R.string.title_backdated);
			alertDialog.setMessage(R.string.message_backdated);
			alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onActivityResult(CONFIRM_DATE, Activity.RESULT_OK, new Intent());
				}
			});
			alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onActivityResult(CONFIRM_DATE, Activity.RESULT_CANCELED, new Intent());
				}
			});
			alertDialog.show();
		} else if (mustPickType) {
			Log.d(TAG, "mustPickType");
			if (this.anchor == null)
				return false;
			PopupMenu menu = new PopupMenu(fragment.getActivity(), this.anchor);
			Menu menuHandle = menu.getMenu();
			MenuNode tree = null;
			switch (reportType) {
			case TRANSPORTATION_LOAD:
			case TRANSPORTATION_UNLOAD:
				tree = buildTransportMenuTree(types);
				break;

			default:
				// Adds one dispo entry if any SCHEDULED type exists; it leads to the
				// disposed-order picker instead of setting a type.
				for (ContractTypeData type : types) {
					if (type.getReportType() == ReportType.SCHEDULED) {
						menuHandle.add(fragment.getActivity().getResources().getString(R.string.menu_item_dispo))
								.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
									@Override
									public boolean onMenuItemClick(MenuItem item) {
										active = true;
										mustPickDisposedOrder = true;
										mustPickType = false;
										nextStep();
										return true;
									}
								});
						break;
					}
				}

				// Route entry for the first ROUTE_POSITION type, disabled when backdatingDays
				// exceeds that type's limit; for example, a limit of 1 with backdatingDays 2
				// disables it.
				for (final ContractTypeData type : types) {
					if (type.getReportType() == ReportType.ROUTE_POSITION) {
						if (type.getBackdatingDays() != null && type.getBackdatingDays() < backdatingDays) {
							menuHandle.add(fragment.getActivity().getResources().getString(R.string.menu_item_routes))
							.setEnabled(false);
						}
						else {
							menuHandle.add(fragment.getActivity().getResources().getString(R.string.menu_item_routes))
									.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											active = true;
											mustPickRoute = true;
											mustPickType = false;
											nextStep();
											return true;
										}
									});
						}
						break;
					}
				}

				tree = buildReportMenuTree(types);
				break;
			}
			
			addChildren(menuHandle, tree.children);
			
			// Closing the menu while type is null and neither the dispo nor the route flag is set
			// ends the workflow; picking an entry sets one of these.
			menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					if (type == null && !mustPickDisposedOrder && !mustPickRoute) {
						active = false;
					}
				}
			});
			
			menu.show();
		} else {
			// Partner selection offers defaultPartnerId as the preselection.
			if (mustPickPartner) {
				Log.d(TAG, "mustPickPartner");
				PickContact.pickContact(fragment, PICK_PARTNER, type.getClientGroupId(),
						fragment.getResources().getString(R.string.title_select_client),
						defaultPartnerId, false);
			}
			else if (mustPickThirdparty) {
				Log.d(TAG, "mustPickThirdparty");
				PickContact.pickContact(fragment, PICK_THIRDPARTY, type.getThirdPartyGroupId(),
						fragment.getResources().getString(R.string.title_select_thirdparty, type.getThirdPartyLabel()),
						null, false);		
			} else if (mustPickOrder) { // contractValues do not contain a
										// partnerInfo
				Log.d(TAG, "mustPickOrder");
				// The order picker filters by the type's order group and the report date;
				// canCreateNew lets it return RESULT_CREATE_NEW to request a new order.
				Intent orderSelectionIntent = new Intent(Intent.ACTION_PICK, Configuration.Order.CONTENT_URI, fragment.getActivity(), PickOrder.class);
				orderSelectionIntent.putExtra("orderGroupId", type.getOrderGroupId());
				if (this.contractValues.containsKey("contractDate1")) {
					orderSelectionIntent.putExtra("reportDate", this.contractValues.getAsLong("contractDate1"));
				}
				orderSelectionIntent.putExtra("canCreateNew", type.isCanCreateOrder());
				fragment.startActivityForResult(orderSelectionIntent, ORDER_REQUEST);
			} else if (mustPickDisposedOrder) { // contractValues do not contain a
										// partnerInfo
				Log.d(TAG, "mustPickDisposedOrder");
				// Disposed orders may come from the order group of any SCHEDULED type.
				List<String> orderGroups = new ArrayList<String>();
				for (ContractTypeData type : types) {
					if (type.getReportType() == ReportType.SCHEDULED) {
						orderGroups.add(type.getOrderGroupId());
					}
				}
				Intent dispoOrderSelectionIntent = new Intent(Intent.ACTION_PICK, Configuration.Order.CONTENT_URI, fragment.getActivity(), PickDisposedOrder.class);
				dispoOrderSelectionIntent.putExtra("groupIds", orderGroups.toArray(new String[0]));
				if (this.contractValues.containsKey("contractDate1")) {
					dispoOrderSelectionIntent.putExtra("reportDate", this.contractValues.getAsLong("contractDate1"));
				}

				fragment.startActivityForResult(dispoOrderSelectionIntent, PICK_DISPOSED_ORDER);
			} else if (mustCreateOrder_CustomerSelection) {
				Log.d(TAG, "mustCreateOrder_CustomerSelection");
				// a business can serve several customers, so the worker
				// must select the one
				PickContact.pickContact(fragment, PICK_PARTNER_OF_ORDER, type.getClientGroupId(),
						fragment.getResources().getString(R.string.title_select_client_of_order), null, false);
			} else if (mustCreateOrder_ProductSelection) {
				Log.d(TAG, "mustCreateOrder_ProductSelection");
				// show the assets existing for that customer to associate the
				// order with
				// one particular, selected asset
				String partnerId = null;
				// Customer-specific products need the partner chosen for the new order; customer
				// selection is served earlier in this chain, and a missing id throws.
				if (type.isRelatedProductIsCustomerSpecific()) {
					partnerId = (String) newOrderValues.get("partnerId");
				}
				if (type.isRelatedProductIsCustomerSpecific() && partnerId == null) {
					throw new NoSuchElementException("missing partnerId while selecting related product");
				}
				PickProduct.pickProduct(fragment, PICK_RELATED_PRODUCT_OF_ORDER, 
						type.getRelatedProductClassificationId(), null, 
						partnerId, null, 
						fragment.getResources().getString(R.string.title_select_relatedproduct_of_order),
						null, null, null, type.isCanCreateRelatedProduct(), false);
			} else if (mustPickProduct) {
				Log.d(TAG, "mustPickProduct");
				String partnerId = null;
				// Uses the contract's partner, filled in earlier by the partner picker or the
				// order picker.
				if (type.isRelatedProductIsCustomerSpecific()) {
					partnerId = (String) contractValues.get("partnerId");
				}
				if (type.isRelatedProductIsCustomerSpecific() && partnerId == null) {
					throw new NoSuchElementException("missing partnerId while selecting related product");
				}
				PickProduct.pickProduct(fragment, PICK_RELATED_PRODUCT, type.getRelatedProductClassificationId(), null, partnerId, null,
						fragment.getResources().getString(R.string.title_select_relatedproduct), null, null, null, type.isCanCreateRelatedProduct(), false);
			} else if (mustCreateProduct) {
				Log.d(TAG, "mustCreateProduct");
				// The create-product screen returns name, comment and serial number in the extras
				// read by the CREATE_PRODUCT case.
				Intent createProductIntent = new Intent(Intent.ACTION_PICK, Products.Product.CONTENT_URI, fragment.getActivity(), CreateProductActivity.class);
				createProductIntent.putExtra("contractTypeName", type.getName());
				fragment.startActivityForResult(createProductIntent, CREATE_PRODUCT);
			} else if (mustCreateOrder_TextEntry) {
				Log.d(TAG, "mustCreateOrder_TextEntry");
				// Order text entry comes after the other new-order steps, so it can show the
				// partner and product names already chosen.
				Intent createOrderIntent = new Intent(Intent.ACTION_PICK, Configuration.Order.CONTENT_URI, fragment.getActivity(), CompleteNewOrder.class);
				createOrderIntent.putExtra("partnerName", (String) newOrderValues.get("partnerName"));
				createOrderIntent.putExtra("contractTypeName", type.getName());
				String relatedProductTxt = (String) newOrderValues.get("relatedProductName");
				if (relatedProductTxt != null) {
					createOrderIntent.putExtra("productName", relatedProductTxt);
				}
				fragment.startActivityForResult(createOrderIntent, COMPLETE_ORDER);
			} else if (mustPickReporter) {
				Log.d(TAG, "mustPickReporter");
				// Reporters are contacts of the business's own group.
				PickContact.pickContact(fragment, PICK_REPORTER, business.getId(),
						fragment.getResources().getString(R.string.title_select_reporter), null, false);
			} else if (mustPickRoute) {
				Log.d(TAG, "mustPickRoute");
				Intent routeSelectionIntent = new Intent(Intent.ACTION_PICK, Configuration.OrderGroup.CONTENT_URI, fragment.getActivity(), PickRoute.class);
				fragment.startActivityForResult(routeSelectionIntent, PICK_ROUTE);
			} else if (mustConfirmRoute) {
				Log.d(TAG, "mustConfirmRoute");
				AlertDialog.Builder alertDialog = new MdcAlertDialogBuilder(fragment.getActivity());
				alertDialog.setTitle(R.string.title_confirm);
				alertDialog.setMessage(routeConfirmationMessage);
				alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onActivityResult(CONFIRM_ROUTE, Activity.RESULT_OK, new Intent());
					}
				});
				alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onActivityResult(CONFIRM_ROUTE, Activity.RESULT_CANCELED, new Intent());
					}
				});
				alertDialog.show();
			} else {
				Log.d(TAG, "execute");
				// All steps are answered: insertion runs off the UI thread and the controller
				// becomes inactive, so repeated calls do nothing.
				new CreateReportTask(fragment.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				active = false;
				return true;
			}
		}

		return false; // algorithm continues in asynchronous code
	}

	/**
	 * Finds the order whose stored coordinates are closest to loc within ORDER_RADIUS meters and
	 * returns a bundle with its serverId, or null when loc is null or nothing is near enough. A
	 * coarse bounding box in the query limits the candidates, and Location.distanceTo decides
	 * exactly.
	 */
	private Bundle getNearbyOrder(Location loc) {
		if (loc == null) {
			return null;
		}

		double mpd_lat = 111132.954 - 559.822 * Math.cos(2 * loc.getLatitude()) + 1.175 * Math.cos(4 * loc.getLatitude());
		double mpd_lng = 111132.954 * Math.cos(loc.getLatitude());

		// Bounds are 360 meters expressed in degrees through the estimates above, a bit more than
		// ORDER_RADIUS, so the box itself does not drop orders the exact distance check would
		// accept.
		double bound_lat = 360 / Math.abs(mpd_lat);
		double bound_lng = 360 / Math.abs(mpd_lng);

		Cursor query = null;
		Bundle returnBundle = null;
		Float minDistance = null;
		try {
			query = fragment.getActivity().getContentResolver()
					.query(ch.torsatec.mdc.provider.config.Configuration.OrderCoordinates.directUri,
							new String[] { "orderId", "lng", "lat" },
							"lng > ? AND lng < ? AND lat > ? AND lat < ?",
									new String[] { Double.toString(loc.getLongitude() - bound_lng),
									Double.toString(loc.getLongitude() + bound_lng),
									Double.toString(loc.getLatitude() - bound_lat),
									Double.toString(loc.getLatitude() + bound_lat) }, null);
			while (query.moveToNext()) {
				Location compare = new Location("");
				compare.setLatitude(query.getDouble(2));
				compare.setLongitude(query.getDouble(1));
				float distance = compare.distanceTo(loc);
				// A candidate replaces the current best only when strictly closer, so on equal
				// distance the earlier row wins.
				if (distance < ORDER_RADIUS && (minDistance == null || minDistance > distance)) {
					Cursor orderCursor = null;
					try {
						orderCursor = fragment.getActivity().getContentResolver()
								.query(ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, query.getLong(0)),
										new String[] { "serverId", "partnerId" }, null, null, null);
						if (orderCursor.moveToNext()) {
							returnBundle = new Bundle();
							returnBundle.putString(CONTRACT_SERVER_ID, orderCursor.getString(0));
							minDistance = distance;
						}
					} finally {
						try { orderCursor.close(); } catch (Exception e) {}
					}
				}
			}
		} finally {
			try { query.close(); } catch (Exception e) {}
		}

		return returnBundle;
	}

	/**
	 * Menu tree of STANDARD and ANIMAL_WEIGHTING types; each name is split on "-" into a path, so
	 * "A-B" and "A-C" share a submenu "A" with entries "B" and "C".
	 */
	private static MenuNode buildReportMenuTree(ContractTypeData[] datas) {
		// build in temporary queue
		MenuNode tree = new MenuNode("root", null);
		for (ContractTypeData data : datas) {
			if (!(data.getReportType() == ReportType.STANDARD || data.getReportType() == ReportType.ANIMAL_WEIGHTING))
				continue;
			tree.addChild(new ArrayDeque<String>(Arrays.asList(data.getName().split("-"))), data);
		}
		return tree;
	}
	
	/**
	 * Same tree as buildReportMenuTree, built from the two transportation report types.
	 */
	private static MenuNode buildTransportMenuTree(ContractTypeData[] types) {
		// build in temporary queue
		MenuNode tree = new MenuNode("root", null);
		for (ContractTypeData data : types) {
			if (!(data.getReportType() == ReportType.TRANSPORTATION_UNLOAD || data.getReportType() == ReportType.TRANSPORTATION_LOAD))
				continue;
			tree.addChild(new ArrayDeque<String>(Arrays.asList(data.getName().split("-"))), data);
		}
		return tree;
	}
	
	/**
	 * Recursively fills a menu or submenu from the tree: leaves become selectable type entries,
	 * inner nodes become submenus whose names end in "...".
	 */
	private void addChildren(Menu menu, List<MenuNode> children) {
		// sort as demanded

		Collections.sort(children, new Comparator<MenuNode>() {
			@Override
			public int compare(MenuNode o1, MenuNode o2) {
				// Nodes without a priority come first; among nodes with a priority, higher comes
				// first, and ties as well as pairs without priority go by name. Example:
				// priorities 5, 2 and none sort as none, 5, 2.
				Short order1 = o1.getOrder();
				Short order2 = o2.getOrder();
				if ((order1 == null) ^ (order2 == null))
					return order1 == null ? -1 : 1;
				else if (order1 == null && order2 == null)
					return o1.name.compareTo(o2.name);
				else {
					int result = order2.compareTo(order1);
					if (result == 0)
						return o1.name.compareTo(o2.name);
					else
						return result;
				}
			}
		});

		// add to the menu
		for(final MenuNode child : children) {
			if (child.children.isEmpty()) {
				MenuItem item = menu.add(child.name);
				// Leaves always carry a contract type; those whose backdating limit is below
				// backdatingDays are shown disabled.
				if (child.contractType.getBackdatingDays() != null && child.contractType.getBackdatingDays() < backdatingDays) {
					item.setEnabled(false);
				}
				else {
					item.setEnabled(true);
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Choosing a type reactivates the flow, applies the type and continues
							// with the next step.
							active = true;
							setType(child.contractType);
							nextStep();
							return true;
						}
					});
				}
			} else {
				SubMenu subm = menu.addSubMenu(child.name + "...");
				addChildren(subm, child.children);
			}
		}
	}

	/**
	 * True until the workflow was ended by a cancel, a menu closed without a choice, or the start
	 * of the final task.
	 */
	protected boolean isActive() {
		return active;
	}

	/**
	 * Node of the type menu tree: the root and intermediate nodes have no contract type, and
	 * leaves hold one.
	 */
	static class MenuNode {
		final String name;
		final ContractTypeData contractType;
		List<MenuNode> children;
		/**
		 * Ordering priority, taken from the contract type for leaves; for inner nodes getOrder
		 * computes it lazily and caches it.
		 */
		private Short order;

		public MenuNode(String name, ContractTypeData contractType) {
			super();
			this.children = new ArrayList<MenuNode>();
			this.name = name;
			this.contractType = contractType;
			this.order = null;

			if (this.contractType != null) {
				this.order = contractType.getOrderingPriority();
			}
		}

		/**
		 * Consumes the first path component and descends. When it is the last one, a leaf is added
		 * unless a node of that name exists, so a duplicate path keeps the first type. The calls
		 * empty the queue.
		 */
		public void addChild(Queue<String> childComponents, ContractTypeData child) {
			String childComponent = childComponents.poll();
			MenuNode existingChild = getChild(childComponent);
			if (childComponents.isEmpty()) {
				// we have to add a contract type here
				if (existingChild == null) {
					this.children.add(new MenuNode(childComponent, child));
				}
			} else {
				// we have to add an intermediate node here
				if (existingChild == null) {
					existingChild = new MenuNode(childComponent, null);
					this.children.add(existingChild);
				}
				existingChild.addChild(childComponents, child);
			}
		}

		public MenuNode getChild(String childComponent) {
			for (MenuNode child : this.children) {
				if (childComponent.equals(child.name)) {
					return child;
				}
			}
			return null;
		}

		/**
		 * Inner nodes take the highest non-null priority among their descendants; the value is
		 * cached once it is non-null, while a subtree without any priority is recomputed on each
		 * call.
		 */
		public Short getOrder() {
			if (this.order == null) {
				for (MenuNode child : this.children) {
					Short order = child.getOrder();
					if (this.order == null) {
						this.order = order;
					} else if (order != null && order > this.order) {
						this.order = order;
					}
				}
			}
			return this.order;
		}
	}

	/**
	 * Writes the collected data in dependency order. The new product comes first, so its serverId
	 * can be linked; then the new order and its group assignment, so its serverId goes into the
	 * contract; then the contracts. Finally it broadcasts the created contract's Uri.
	 */
	class CreateReportTask extends AsyncTask<Void, Void, Void> {
		private final Context c;

		public CreateReportTask(Context c) {
			this.c = c;
		}

		@SuppressLint("MissingPermission")
		@Override
		protected Void doInBackground(Void... params) {
			Uri uri;
			Cursor query = null;
			// The inserted product's serverId forms the product Uri passed to the provider's
			// updateClassification call together with the type's classification id.
			if (newProductValues != null) {
				uri = fragment.getActivity().getContentResolver().insert(Products.Product.CONTENT_URI, newProductValues);
				try {
					query = fragment.getActivity().getContentResolver().query(uri,
							new String[] { "serverId", "name" }, null, null, null);
					if (query.moveToNext()) {
						Uri productUri = Uri.withAppendedPath(Products.Product.CONTENT_URI, query.getString(0));
						Bundle arg = new Bundle();
						arg.putParcelable("uri", productUri);
						arg.putStringArrayList(
								"classification",
								new ArrayList<String>(Arrays.asList(type
										.getRelatedProductClassificationId())));
						BatchOperation classification = new BatchOperation(c.getContentResolver(), Products.AUTHORITY);
						for (ContentProviderOperation op : c.getContentResolver().call(productUri, "updateClassification", null, arg)
								.<ContentProviderOperation>getParcelableArrayList("operation")) {
							classification.add(op);
						}
						classification.execute();

						if (newOrderValues == null) { // new contract with new
														// product:
														// assoc it to the
														// contract
							contractValues.put("relatedProductId", query.getString(0));
							contractValues.put("relatedProductName", query.getString(1));
						} else { // new order with new product: assoc it to the
									// order
							newOrderValues.put("relatedProductId", query.getString(0));
							newOrderValues.put("relatedProductName", query.getString(1));
						}
					} else {
						throw new RuntimeException("product insert failed - no serverid returned");
					}
				} finally {
					try { query.close(); } catch (Exception e) {} 
				}
			}
			// A new order is assigned to the group whose serverId is the type's order group id,
			// and the contract then references the new order's serverId.
			if (newOrderValues != null) {
				uri = fragment.getActivity().getContentResolver().insert(Configuration.Order.CONTENT_URI, newOrderValues);
				try {
					query = fragment.getActivity().getContentResolver().query(uri,
							new String[] { "serverId", "_id" }, null, null, null);
					if (query.moveToNext()) {
						String newOrderId = query.getString(0);
						// go on assign the order to its group
						Cursor groupQuery = null;
						try {
							groupQuery = fragment.getActivity().getContentResolver()
									.query(Configuration.OrderGroup.CONTENT_URI, new String[] { "_id" }, "serverId = ?", 
											new String[] { type.getOrderGroupId() }, null);
							if (groupQuery.moveToNext()) {
								ContentValues values = new ContentValues();
								values.put("orderServerId", newOrderId);
								values.put("orderId", query.getLong(1));
								values.put("groupServerId", type.getOrderGroupId());
								values.put("groupId", groupQuery.getLong(0));
								fragment.getActivity().getContentResolver().insert(Configuration.OrderGroupAssignment.CONTENT_URI, values);
								Log.d(TAG, "order created, serverId: " + newOrderId);
								contractValues.put("orderId", newOrderId);
							} else {
								throw new RuntimeException("order insert failed - no serverid returned");
							}
						} finally {
							try { groupQuery.close(); } catch (Exception e) {}
						}
					} else {
						throw new RuntimeException("order insert failed - no serverid returned");
					}
				} finally {
					try { query.close(); } catch (Exception e) {}
				}
			}
			
			// Route positions are inserted one by one and the first contract's Uri is kept for the
			// broadcast; afterwards the route's plannedExecutionAt is set to FUTURE_DATE.
			if (routePositionValues != null) {
				uri = null;
				for (ContentValues newValues : routePositionValues) {
					Uri contractUri = fragment.getActivity().getContentResolver()
							.insert(Contracts.Contract.CONTENT_URI, newValues);
					if (uri == null) {
						uri = contractUri;
					}
				}
				ContentValues routeValues = new ContentValues();
				routeValues.put("plannedExecutionAt", FUTURE_DATE);
				fragment.getActivity().getContentResolver().update(routeUri, routeValues, null, null);
			} else {
				// doNotAutocreate is set when positions are copied from another contract; those
				// positions are then inserted under the new contract in the source's product
				// order.
				if (copyPositionsOfContract != null) {
					contractValues.put("doNotAutocreate", 1);
				}
				if (disposedOrderTypes == null) {
					uri = fragment.getActivity().getContentResolver().insert(Contracts.Contract.CONTENT_URI, contractValues);
					Log.d(TAG, "new report " + uri);

					addGpsCoordinates(uri, type.getContractTypeId());
					
					if (copyPositionsOfContract != null) {
						Cursor positions = null;
						try {
							positions = fragment.getActivity().getContentResolver().query(Contracts.Position.contentUri(copyPositionsOfContract), new String[]{"productId"}, null, null,
									"case when productSortkey is null then 1 else 0 end, productSortkey COLLATE LOCALIZED ASC, productName COLLATE LOCALIZED ASC, _id COLLATE LOCALIZED ASC");
							while (positions.moveToNext()) {
								ContentValues newPos = new ContentValues();
								newPos.put("productId", positions.getString(0));
								fragment.getActivity().getContentResolver().insert(Contracts.Position.contentUri(uri), newPos);
							}
						} finally {
							try { positions.close(); } catch (Exception e) {} 
						}
					}
				} else {
					// One contract per type id of the disposed order, each a copy of
					// contractValues with its own contractType; uri ends up as the last one
					// inserted.
					uri = null;
					for (String type : disposedOrderTypes) {
						ContentValues newValues = new ContentValues(contractValues);
						newValues.put("contractType", type);
						uri = fragment.getActivity().getContentResolver().insert(Contracts.Contract.CONTENT_URI, newValues);
						Log.d(TAG, "new dispo-report " + uri);
						addGpsCoordinates(uri, type);
					}
				}
			}
			
			// The broadcast carries the contract Uri, whether to switch to today, and the
			// contract's serverId when the provider returns one.
			if (uri != null) {
				Intent reportCreatedIntent = new Intent("ch.torsatec.mdc.contractCreated", uri);
				reportCreatedIntent.putExtra(SWITCH_TO_CURRENT_DAY, switchToCurrentDate);
				query = null;
				try {
					query = fragment.getActivity().getContentResolver().query(uri, new String[] { "serverId" }, null, null, null);
					if (query.moveToNext()) {
						reportCreatedIntent.putExtra(CONTRACT_SERVER_ID, query.getString(0));
					}
				} finally {
					try { query.close(); } catch (Exception e) {} 
				}
				c.sendBroadcast(reportCreatedIntent);
				Log.d(TAG, "contract creation broadcasted " + uri);
			} else {
				Log.d(TAG, "nothing to broadcast, uri was null");
			}

			return null;
		}
		
		@SuppressLint("MissingPermission")
		private void addGpsCoordinates(Uri uri, String contractTypeId) {
			for (ContractTypeData type : types) {
				if (type.getContractTypeId().equals(contractTypeId)) {
					break;
				}
			}
		}
	}
	
	/**
	 * Start of the given day in the default time zone; for example, 14:30 becomes 00:00:00.000 of
	 * the same day.
	 */
	private static final Date bod(Date day) {
		Calendar temp = Calendar.getInstance();
		temp.setTime(day);
		temp.set(Calendar.HOUR_OF_DAY, 0);
		temp.set(Calendar.MINUTE, 0);
		temp.set(Calendar.SECOND, 0);
		temp.set(Calendar.MILLISECOND, 0);
		return temp.getTime();
	}
	
	/**
	 * Last millisecond of the given day: the start of the next day minus 1 ms, which is
	 * 23:59:59.999.
	 */
	private static final Date eod(Date day) {
		Calendar temp = Calendar.getInstance();
		temp.setTime(day);
		temp.set(Calendar.HOUR_OF_DAY, 0);
		temp.set(Calendar.MINUTE, 0);
		temp.set(Calendar.SECOND, 0);
		temp.set(Calendar.MILLISECOND, 0);
		temp.add(Calendar.DAY_OF_YEAR, 1);
		temp.add(Calendar.MILLISECOND, -1);
		return temp.getTime();
	}
}
