/*
 * Connects the contract detail view to the contract content provider. It builds or reuses the
 * detail view, opens picker and editor activities for the selected contract, and writes their
 * results back through the ContentResolver. A click handler saves in subActivityContext the URIs
 * that the coming result must update, then starts an activity with one of the request codes.
 * onActivityResult matches that code, reads those URIs, clears the bundle and runs the update.
 * Duration, work time, sort key and typed config edits write directly to the resolver, and typed
 * config edits also notify the registered UpdateListeners.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.activity.CounterActivity;
import ch.torsatec.mdc.common.activity.StopWatchActivity;
import ch.torsatec.mdc.common.util.Files;
import ch.torsatec.mdc.provider.activity.PickContact;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.MediaData;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.PickOrder;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ContractDetailController {

	/**
	 * Bundle key under which subActivityContext is saved in onSaveInstanceState and read back in
	 * the constructor; both places must use this same key.
	 */
	private static final String SUB_ACTIVIT_CONTEXT_KEY="contractDetail.subActivityContext";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
	 * value must stay distinct (PICK_THIRDPARTY takes 501, between PICK_PARTNER and
	 * PICK_RELATED_PRODUCT).
	 */
	private static final int PICK_PARTNER = 500;
	private static final int PICK_RELATED_PRODUCT = 502;
	private static final int PICK_REPORTER=503;
	private static final int EDIT_COMMENT=504;
	private static final int PICK_ORDER=505;
	private static final int EDIT_TEXT=506;
	private static final int PICK_EMPLOYEE=507;
	private static final int STOP_WATCH=508;
	private static final int COUNTER1=509;
	private static final int PICK_THIRDPARTY=501;

	private final Fragment fragment;
	private final Activity context;
	private final ContractModel model;
	/**
	 * Created lazily by createView and then reused; a later call for another contract clears and
	 * re-initialises this same instance.
	 */
	protected ContractDetailView detailView;

	/**
	 * URIs that the pending activity result will update, keyed "contractUri", "configUri" or the
	 * two "config...Uri" pairs. Null means the result is dropped, which is how read-only pickers
	 * avoid writing. Each handled result sets it back to null.
	 */
	Bundle subActivityContext;
	/**
	 * Notified only from updateConfigValue, through fireUpdateListeners.
	 */
	private List<UpdateListener> updateListeners = new ArrayList<ContractDetailController.UpdateListener>();

	private final static String TAG=ContractDetailController.class.getSimpleName();

	/**
	 * The host activity is taken from the fragment at construction, so the fragment must already
	 * be attached. A saved bundle without the key leaves subActivityContext null.
	 */
	protected ContractDetailController(ContractModel model,Fragment fragment,Bundle savedInstance) {
		this.model=model;
		this.fragment=fragment;
		this.context=this.fragment.getActivity();
		if (savedInstance!=null) {
			this.subActivityContext=savedInstance.getBundle(SUB_ACTIVIT_CONTEXT_KEY);
		}
	}


	/**
	 * Three cases: no view yet, so inflate and init; same contract already shown, so return the
	 * view unchanged; otherwise clear and re-init. The host activity must be a MainActivity,
	 * because its keyboard is passed to init.
	 */
	protected View createView(String contractId) {
		if (detailView == null) {
            ContractDetailView dv = (ContractDetailView) context.getLayoutInflater().inflate(R.layout.contract_detail, null);
            dv.init(contractId, this, ((MainActivity)context).getKeyboard());
            Log.d(TAG,"new detail view created for contract "+contractId);
            detailView = dv;
        } else {
            // A view whose contract id is null always falls through to clear and re-init.
            if(detailView.getContractId()!=null && detailView.getContractId().equals(contractId))  {
                // wenn bereits korrekter Vertrag angezeigt wird, einfach die View zurückgeben
            } else {
                // ansonsten die View erst einmal leeren und mit neuen Infos laden
                detailView.clear();
                detailView.init(contractId, this, ((MainActivity)context).getKeyboard());
            }
        }

		return detailView;

	}

	/**
	 * Cancelled results and results with no saved context are ignored. Read-only pickers leave the
	 * context null, so anything they return never reaches the provider.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode!=Activity.RESULT_OK) return;
		if (subActivityContext==null) {
			Log.d(TAG,"activityResult without subActivityContext");
			return;
		}

		String id;
		Uri parcel;
		switch (requestCode) {

		case PICK_RELATED_PRODUCT:
			// The picked product id is the last path segment of the returned data URI; for
			// example, a URI ending in /42 yields "42".
			parcel=intent.getData();
			id=parcel.getLastPathSegment();
			ContentValues relProdCv=new ContentValues();
			relProdCv.put("relatedProductId", id);
			parcel=(Uri) subActivityContext.getParcelable("contractUri");
			// The context is cleared before the update, so a second result for the same request
			// finds null and is ignored.
			subActivityContext=null;
			context.getContentResolver().update(parcel,relProdCv,null,null);
			break;

		case PICK_ORDER:
			ContentValues orderCv=new ContentValues();
			parcel=(Uri) subActivityContext.getParcelable("contractUri");
			subActivityContext=null;
			// The order title prefers the "name" extra and falls back to "partnerName". It is
			// stored as partnerName together with the order's partnerId, so picking an order also
			// sets the client.
			String orderTitle=intent.hasExtra("name") ? intent.getStringExtra("name") : intent.getStringExtra("partnerName");
			String orderServerId=intent.getStringExtra("serverId");
			String partnerId=intent.getStringExtra("partnerId");
			orderCv.put("orderId", orderServerId);
			orderCv.put("partnerName", orderTitle);
			orderCv.put("partnerId", partnerId);
			context.getContentResolver().update(parcel,orderCv,null,null);
			break;

		case PICK_PARTNER:
			ContentValues partnerCv=new ContentValues();
			parcel=(Uri) subActivityContext.getParcelable("contractUri");
			subActivityContext=null;

            String name = intent.getStringExtra("name");

			// The contact picker returns the partner's id in the "serverId" extra, and its display
			// name is stored next to it.
			partnerCv.put("partnerId", intent.getStringExtra("serverId"));
			partnerCv.put("partnerName", name);
			context.getContentResolver().update(parcel,partnerCv,null,null);
			break;

		case PICK_THIRDPARTY:
			ContentValues thirdpartyCv=new ContentValues();
			parcel=(Uri) subActivityContext.getParcelable("contractUri");
			subActivityContext=null;
			String thirdpartyServerId=intent.getStringExtra("serverId");
			thirdpartyCv.put("thirdpartyId", thirdpartyServerId);
			context.getContentResolver().update(parcel,thirdpartyCv,null,null);
			break;


		case PICK_REPORTER:
			ContentValues reporterCv=new ContentValues();
			parcel=(Uri) subActivityContext.getParcelable("contractUri");
			subActivityContext=null;
			String reporterId=intent.getStringExtra("serverId");
			reporterCv.put("reporterId", reporterId);
			context.getContentResolver().update(parcel,reporterCv,null,null);
			break;

		// EditCommentActivity returns its text under "comment". EDIT_TEXT reads the same key
		// because it uses the same editor, but writes the text into the stringValue of a config
		// row instead.
		case EDIT_COMMENT:
			ContentValues commentCv=new ContentValues();
			commentCv.put("comment", intent.getExtras().getString("comment"));
			parcel=(Uri) subActivityContext.getParcelable("contractUri");
			subActivityContext=null;
			context.getContentResolver().update(parcel,commentCv,null,null);
			break;

		case EDIT_TEXT:
			ContentValues textCv=new ContentValues();
			textCv.put("stringValue", intent.getExtras().getString("comment"));
			parcel=(Uri) subActivityContext.getParcelable("configUri");
			subActivityContext=null;
			context.getContentResolver().update(parcel,textCv,null,null);
			break;

		case PICK_EMPLOYEE:
			ContentValues mitarbeiterCv=new ContentValues();
			// The picked employee's server id is stored as the config row's string value.
			mitarbeiterCv.put("stringValue", intent.getStringExtra("serverId"));
			parcel=(Uri) subActivityContext.getParcelable("configUri");
			subActivityContext=null;
			context.getContentResolver().update(parcel,mitarbeiterCv,null,null);
			break;

		// One result updates two config rows, the details text and the decimal duration. The
		// context is cleared only after both updates, because both URIs are read from it.
		case STOP_WATCH:
			ContentValues details=new ContentValues();
			details.put("stringValue", intent.getExtras().getString("details"));
			Uri configDetailsUri=(Uri) subActivityContext.getParcelable("configDetailsUri");
			context.getContentResolver().update(configDetailsUri,details,null,null);
			ContentValues duration=new ContentValues();
			duration.put("decimalValue", intent.getExtras().getDouble("quantity"));
			Uri configDurationUri=(Uri) subActivityContext.getParcelable("configDurationUri");
			context.getContentResolver().update(configDurationUri, duration, null, null);
			subActivityContext=null;
			break;

		// Same pattern as STOP_WATCH, but the quantity is an int written to integerValue of the
		// counter row.
		case COUNTER1:
			ContentValues counterDetailsCv=new ContentValues();
			counterDetailsCv.put("stringValue", intent.getExtras().getString("details"));
			Uri counterDetailsUri=(Uri) subActivityContext.getParcelable("configDetailsUri");
			context.getContentResolver().update(counterDetailsUri,counterDetailsCv,null,null);
			ContentValues countCv=new ContentValues();
			countCv.put("integerValue", intent.getExtras().getInt("quantity"));
			Uri configCounterUri=(Uri) subActivityContext.getParcelable("configCounterUri");
			context.getContentResolver().update(configCounterUri, countCv, null, null);
			subActivityContext=null;
			break;

		}
	}

	/**
	 * Does nothing until createView has built the view, and passes the model's current selection,
	 * which may be null.
	 */
	protected void refresh() {
		if (detailView!=null) detailView.refresh(model.getSelectedContract());
	}


	/**
	 * The picker is restricted to the client filter when the call is read-only or the related
	 * product is customer-specific. In that case no context is saved, so the PICK_PARTNER result
	 * is dropped.
	 */
	protected void clientClick(boolean readOnly) {
		if (model.getSelectedContract()==null) return;
		boolean restrictToClientFilter = readOnly || model.getSelectedContract().getContractType().isRelatedProductIsCustomerSpecific();
        subActivityContext=null;
		// c/d type =contact and order type = unknown => contract is for client selection
		if (	(model.getSelectedContract().getContractType().getClientGroupId() != null)&& (model.getSelectedContract().getContractType().getOrderGroupId() == null)) {
			// select client/destination
				if (!restrictToClientFilter) {
					subActivityContext=new Bundle();
					subActivityContext.putParcelable("contractUri",model.getSelectedContract().getContractUri());
				}
				// A client can be picked only when the contract type has a client group and no
				// order group; otherwise the client comes from the order.
				PickContact.pickContact(fragment, PICK_PARTNER, 
						model.getSelectedContract().getContractType().getClientGroupId(), 
						fragment.getResources().getString(R.string.title_select_client), 
						model.getSelectedContract().getPartnerId(), 
						restrictToClientFilter);

		} else {
			// else: only show name of client, if already selected (cannot select new client from order)
			if (model.getSelectedContract().getPartnerId() != null) {
				// Request code 0 matches no case in onActivityResult, so this only displays the
				// current client, and only if one is set.
				PickContact.pickContact(fragment, 0, null, fragment.getResources().getString(R.string.title_select_client), model.getSelectedContract().getPartnerId(), true);
			}
		}
	}
	
	/**
	 * The readOnly flag is not consulted here: both branches save the contract URI and expect
	 * PICK_ORDER. Scheduled report types use PickDisposedOrder with a groupIds array; other types
	 * use PickOrder with a single orderGroupId.
	 */
	protected void orderClick(boolean readOnly) {

		if (model.getSelectedContract().getContractType().getOrderGroupId()!=null) {
			// Vertragsart zeigt auf einen Auftrag
			if (model.getSelectedContract().getContractType().getReportType() == ReportType.SCHEDULED) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI, context, PickDisposedOrder.class);
				intent.putExtra("groupIds",new String[] {model.getSelectedContract().getContractType().getOrderGroupId()});
				intent.putExtra("readOnly", true);
				// The current order id is passed so the picker can preselect it.
				if (model.getSelectedContract().getOrderId()!=null) {
					intent.putExtra("serverId", model.getSelectedContract().getOrderId());
				}

				subActivityContext=new Bundle();
				subActivityContext.putParcelable("contractUri",model.getSelectedContract().getContractUri());
				fragment.startActivityForResult(intent, PICK_ORDER);
			} else {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI, context, PickOrder.class);
				intent.putExtra("orderGroupId",model.getSelectedContract().getContractType().getOrderGroupId());
				intent.putExtra("readOnly", true);
				if (model.getSelectedContract().getOrderId()!=null) {
					intent.putExtra("serverId", model.getSelectedContract().getOrderId());
				}
				subActivityContext=new Bundle();
				subActivityContext.putParcelable("contractUri",model.getSelectedContract().getContractUri());
				fragment.startActivityForResult(intent, PICK_ORDER);
			}
		}
	}

	/**
	 * The third-party picker preselects the contract's carrierId, and its title is built from the
	 * type's third-party label. Only a non-read-only call saves the URI that PICK_THIRDPARTY
	 * needs.
	 */
	protected void thirdPartyClick(boolean readOnly) {
		if (model.getSelectedContract()==null) return;
		if (model.getSelectedContract().getContractType().getThirdPartyGroupId()!=null) {
				if (!readOnly) {
					subActivityContext=new Bundle();
					subActivityContext.putParcelable("contractUri",model.getSelectedContract().getContractUri());
				} else subActivityContext=null;
				PickContact.pickContact(fragment, PICK_THIRDPARTY,
						model.getSelectedContract().getContractType().getThirdPartyGroupId(),
						model.getSelectedContract().getContractType().getThirdPartyLabel() + " " + fragment.getResources().getString(R.string.select_text),
						model.getSelectedContract().getCarrierId(),
						readOnly);
		}
	}

	/**
	 * When the related product is customer-specific, ownerId limits the products to the contract's
	 * partner. A read-only call starts a plain activity, so no result comes back at all.
	 */
	protected void relatedProductClick(boolean readOnly) {
		if (model.getSelectedContract()==null) return;

		if (model.getSelectedContract().getContractType().getRelatedProductClassificationId() != null) {
			Intent intent = new Intent(Intent.ACTION_PICK,Products.Product.CONTENT_URI,context,PickProduct.class);
			intent.putExtra("classification",model.getSelectedContract().getContractType().getRelatedProductClassificationId());
			if (model.getSelectedContract().getContractType().isRelatedProductIsCustomerSpecific()) {
				intent.putExtra("ownerId",model.getSelectedContract().getPartnerId());
			}
			intent.putExtra("title",fragment.getResources().getString(R.string.title_select_relatedproduct));
			if (model.getSelectedContract().getRelatedProductId()!=null) {
				intent.putExtra("serverId", model.getSelectedContract().getRelatedProductId());
			}

			// settings for returning result
			if (!readOnly) {
				subActivityContext=new Bundle();
				subActivityContext.putParcelable("contractUri",model.getSelectedContract().getContractUri());
				fragment.startActivityForResult(intent, PICK_RELATED_PRODUCT);
			} else {
				subActivityContext=null;
				intent.putExtra("readOnly", Boolean.TRUE);
				fragment.startActivity(intent);
			}
		}
	}
	
	/**
	 * Reporters are picked from the group identified by the model's business id, with the current
	 * reporter preselected.
	 */
	protected void reporterClick(boolean readOnly) {
		if (model.getSelectedContract()==null) return;

			if (!readOnly) {
				subActivityContext=new Bundle();
				subActivityContext.putParcelable("contractUri",model.getSelectedContract().getContractUri());
			}
			else subActivityContext=null;
			PickContact.pickContact(fragment,
					PICK_REPORTER,
					model.getBusiness().getId(),
					fragment.getResources().getString(R.string.title_select_reporter),
					model.getSelectedContract().getReporterId(),
					readOnly);
	}

	/**
	 * The config row is looked up by type name and its value is cast to String, which is both the
	 * preselected employee id and the stringValue that PICK_EMPLOYEE later overwrites.
	 */
	protected void employeeClick(String typeName,boolean readOnly) {
		if (model.getSelectedContract()==null) return;

		ConfigData data=model.getSelectedContract().getConfigValues().getWithType(typeName);
		
			if (!readOnly) {
				subActivityContext=new Bundle();
				subActivityContext.putParcelable("configUri", data.getUri());
			} else {
				subActivityContext=null;
			}
			
			String configValue=null;
			configValue = (String) data.getValue();

			PickContact.pickContact(
					fragment,
					PICK_EMPLOYEE,
					model.getBusiness().getId(), 
					fragment.getResources().getString(R.string.title_select_employee), 
					configValue, 
					readOnly
					);
		}


	/**
	 * Opens the comment editor with the current comment and the contract type name. The contract
	 * URI is saved so EDIT_COMMENT can write the edited text back.
	 */
	protected void commentClick() {
		if (model.getSelectedContract()==null) return;
		
			Intent i=new Intent();
			i.setClass(context, EditCommentActivity.class);
			i.putExtra("comment",model.getSelectedContract().getComment());
			i.putExtra("contractType",model.getSelectedContract().getContractType().getName());

			subActivityContext=new Bundle();
			subActivityContext.putParcelable("contractUri",model.getSelectedContract().getContractUri());
			fragment.startActivityForResult(i,EDIT_COMMENT);
	}

	/**
	 * Both config rows are looked up by editor role. The duration value must be a Double and the
	 * details value a String, or the casts throw. Both URIs are saved so the single STOP_WATCH
	 * result can update both rows.
	 */
	protected void stopWatch1Click() {
		if (model.getSelectedContract()==null) return;

		ConfigData detailsData=model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DETAILS);
		ConfigData durationData=model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DURATION) ;
		Intent i=new Intent();
		i.setClass(context, StopWatchActivity.class);
		i.putExtra("details",  (String)detailsData.getValue());
		i.putExtra("quantity", (Double) durationData.getValue());
		i.putExtra("Uom",durationData.getUom());

		subActivityContext=new Bundle();
		subActivityContext.putParcelable("configDetailsUri",detailsData.getUri());
		subActivityContext.putParcelable("configDurationUri",durationData.getUri());
		fragment.startActivityForResult(i,STOP_WATCH);
	}

	/**
	 * Counter version of stopWatch1Click: the count value must be an Integer, and the result
	 * writes the details text and the integer count.
	 */
	protected void counter1Click() {
		if (model.getSelectedContract()==null) return;

		ConfigData detailsData=model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.COUNTER1_DETAILS);
		ConfigData counterData=model.getSelectedContract().getConfigValues().getWithEditor(ConfigEditor.COUNTER1_COUNT) ;
		Intent i=new Intent();
		i.setClass(context, CounterActivity.class);
		i.putExtra("details",  (String)detailsData.getValue());
		i.putExtra("quantity", (Integer) counterData.getValue());
		i.putExtra("Uom",counterData.getUom());

		subActivityContext=new Bundle();
		subActivityContext.putParcelable("configDetailsUri",detailsData.getUri());
		subActivityContext.putParcelable("configCounterUri",counterData.getUri());
		fragment.startActivityForResult(i,COUNTER1);
	}

	/**
	 * Reuses the comment editor for a string config row found by type name; the result is written
	 * under EDIT_TEXT to that row's stringValue.
	 */
	protected void textFieldClick(String typeName) {
		if (model.getSelectedContract()==null) return;

		ConfigData data=model.getSelectedContract().getConfigValues().getWithType(typeName);
		String configValue=null;
		configValue = (String) data.getValue();

		Intent i=new Intent();
		i.setClass(context, EditCommentActivity.class);
		i.putExtra("comment",configValue);
		i.putExtra("contractType",model.getSelectedContract().getContractType().getName());

		subActivityContext=new Bundle();
		subActivityContext.putParcelable("configUri",data.getUri());
		fragment.startActivityForResult(i,EDIT_TEXT);
	}

	/**
	 * Like textFieldClick, but when the row holds no value it uses, as the default, the first
	 * text/plain order media whose name equals the row's label.
	 */
	protected void orderdefaultTextFieldClick(String typeName) {
		if (model.getSelectedContract()==null) return;

		ConfigData data=model.getSelectedContract().getConfigValues().getWithType(typeName);
		String configValue=null;
		configValue = (String) data.getValue();
		if (configValue==null) {
			// kein Wert in den Daten gesetzt: Standardwerte aus der Nachricht nehmen
			for (MediaData media : model.getSelectedContract().getOrderMedias() ) {
				if ("text/plain".equals(media.getMimeType())) {
					if (data.getLabel().equals(media.getName())) {

						// übertragene Datei als Default-Wert anzeigen
						try {
							 // The file content is only put into the editor; it is stored only if
							 // the editor returns RESULT_OK.
							 configValue = Files.getStringFromInputStream(context.getContentResolver().openInputStream(media.getUri()));
						} catch (Exception e) {
							Log.w(TAG, "could not read media content",e);
							// A read failure is logged and the editor opens with the text "???"
							// instead of aborting.
							configValue="???";
						}
						break;
					}
				}
			}
		}
		Intent i=new Intent();
		i.setClass(context, EditCommentActivity.class);
		i.putExtra("comment",configValue);
		i.putExtra("contractType",model.getSelectedContract().getContractType().getName());

		subActivityContext=new Bundle();
		subActivityContext.putParcelable("configUri",data.getUri());
		fragment.startActivityForResult(i,EDIT_TEXT);
	}


    /**
     * Writes three config rows: the start and end times as epoch milliseconds from Date.getTime,
     * and the duration as a decimal. A null argument stores NULL in that row rather than skipping
     * it, so all three URIs must be non-null.
     */
    public void durationParamsChanged(Date durationStart, Uri durationStartUri, Date durationEnd, Uri durationEndUri, Double durationValue, Uri durationValueUri) {
		if (model.getSelectedContract()==null) return;

		ContentResolver resolver=context.getContentResolver();

		ContentValues dtCv=new ContentValues();
		if (durationStart!=null) dtCv.put("datetimeValue", durationStart.getTime());
		else dtCv.putNull("datetimeValue");
		resolver.update(durationStartUri, dtCv, null, null);

		dtCv=new ContentValues();
		if (durationEnd!=null) dtCv.put("datetimeValue", durationEnd.getTime());
		else dtCv.putNull("datetimeValue");
		resolver.update(durationEndUri, dtCv, null, null);

		ContentValues durationCv=new ContentValues();
		if (durationValue!=null)durationCv.put("decimalValue", durationValue);
		else durationCv.putNull("decimalValue");
		resolver.update(durationValueUri, durationCv, null, null);

	}


    /**
     * Writes two start/end pairs as epoch milliseconds, an optional break in minutes and the
     * working duration. Null values are stored as NULL; every URI except breakMinutesUri is
     * updated unconditionally.
     */
    public void worktimeParamsChanged(
            Date start1, Uri start1Uri,
            Date end1, Uri end1Uri,
            Date start2, Uri start2Uri,
            Date end2, Uri end2Uri,
			Integer breakMinutes, Uri breakMinutesUri,
			Double workingDurationValue, Uri workingDurationValueUri) {
		if (model.getSelectedContract()==null) return;

		ContentResolver resolver=context.getContentResolver();

		{
			ContentValues dtCv=new ContentValues();
			if (start1!=null) dtCv.put("datetimeValue", start1.getTime());
			else dtCv.putNull("datetimeValue");
			resolver.update(start1Uri, dtCv, null, null);

			dtCv=new ContentValues();
			if (end1!=null) dtCv.put("datetimeValue", end1.getTime());
			else dtCv.putNull("datetimeValue");
			resolver.update(end1Uri, dtCv, null, null);
		}

		{
			ContentValues dtCv=new ContentValues();
			if (start2!=null) dtCv.put("datetimeValue", start2.getTime());
			else dtCv.putNull("datetimeValue");
			resolver.update(start2Uri, dtCv, null, null);

			dtCv=new ContentValues();
			if (end2!=null) dtCv.put("datetimeValue", end2.getTime());
			else dtCv.putNull("datetimeValue");
			resolver.update(end2Uri, dtCv, null, null);
		}

		// The break row is optional: with no URI it is left untouched, while a URI with a null
		// value clears it.
		if (breakMinutesUri!=null) {
			ContentValues breakCv=new ContentValues();
			if (breakMinutes!=null)breakCv.put("integerValue", breakMinutes);
			else breakCv.putNull("integerValue");
			resolver.update(breakMinutesUri, breakCv, null, null);
		}

		ContentValues durationCv=new ContentValues();
		if (workingDurationValue!=null)durationCv.put("decimalValue", workingDurationValue);
		else durationCv.putNull("decimalValue");
		resolver.update(workingDurationValueUri, durationCv, null, null);
	}


	/**
	 * Writes the new sort key to the selected contract's own row; nothing happens without a
	 * selection.
	 */
	protected void updateSortKey(String updatedKey){
		if (model.getSelectedContract()==null) return;
		ContentValues cv = new ContentValues();
		cv.put("sortKey", updatedKey);
		context.getContentResolver().update(model.getSelectedContract().getContractUri(), cv, null, null);
	}

	/**
	 * The column is chosen by dataType, and the value is cast to the matching Java type, so a
	 * mismatch such as an Integer passed for DECIMAL throws ClassCastException. Null stores NULL.
	 * Any other data type returns before the update and before the listeners.
	 */
	protected void updateConfigValue(String configType,DataType dataType,Uri uri,ConfigEditor editor,Object value) {
		ContentValues contentValues = new ContentValues();
		switch (dataType) {
		case STRING: {
			if (value!=null) contentValues.put("stringValue", (String) value);
			else contentValues.putNull("stringValue");
			break;
		}
		case BOOLEAN: {
			if (value!=null) contentValues.put("booleanValue", (Boolean) value);
			else contentValues.putNull("booleanValue");
			break;
		}
		case DATETIME: {
			if (value!=null) contentValues.put("datetimeValue", ((Date) value).getTime());
			else contentValues.putNull("datetimeValue");
			break;
		}
		case INTEGER: {
			if (value!=null) contentValues.put("integerValue", (Integer) value);
			else contentValues.putNull("integerValue");
			break;
		}
		case DECIMAL: {
			if (value!=null) contentValues.put("decimalValue", (Double) value);
			else contentValues.putNull("decimalValue");
			break;
		}
		default: {
			return;
		}
		}

		context.getContentResolver().update(uri, contentValues, null, null);

		// Listeners are told only after the provider update, and they receive the value as passed
		// in.
		fireUpdateListeners(configType,editor,value);
	}


	/**
	 * A null context is saved as null and comes back null through the constructor, so a result
	 * arriving after recreation is then ignored.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBundle(SUB_ACTIVIT_CONTEXT_KEY, subActivityContext);
	}

	/**
	 * Reads the picture row's type as an ordinal into Contracts.Picture.Type.values(); a stored 0,
	 * for example, maps to the first constant. Photos, and every picture when read-only, open in
	 * the viewer; other types open in the sketch editor.
	 */
	protected void imageClick(Uri imageUri,boolean readOnly) {
		Cursor cursor = null;
		try {
			cursor=context.getContentResolver().query(imageUri, new String[] {"type","context"}, null, null, null);
			if (cursor.moveToNext()) {
				Contracts.Picture.Type picType = Contracts.Picture.Type.values()[cursor.getInt(0)];
				if (readOnly || picType == Contracts.Picture.Type.FOTO) {
					Intent intent= new Intent();
					intent.setClass(context, PictureViewerActivity.class);
					intent.putExtra("contract",model.getSelectedContract().getContractUri());
					intent.putExtra("picture",imageUri);
					fragment.startActivity(intent);					
				} else {
					// Skizzen zur Bearbeitung im Zeichen-Editor öffnen
					Intent intent = new Intent("torsatec.DrawSketch.Edit", imageUri, context, DrawSketchActivity.class);
					// Started from the activity rather than the fragment and without a request
					// code, so no result returns to this controller.
					context.startActivity(intent);
				}

			}
		} finally {

			// Closing is wrapped so that a failure there, including a null cursor after a failed
			// query, does not replace the original outcome.
			try { cursor.close();
			} catch (Exception ex){}
		}
	}

	/**
	 * Read-only calls are a no-op; otherwise the picture row is deleted straight away, with no
	 * confirmation.
	 */
	protected void deleteImage(Uri imageUri,boolean readOnly) {
		if (!readOnly) context.getContentResolver().delete(imageUri, null,null);
	}

	protected void addUpdateListener(UpdateListener updateListener) {
		updateListeners.add(updateListener);
	}

	protected void clearUpdateListeners() {
		updateListeners.clear();
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	private void fireUpdateListeners(String configType,ConfigEditor configEditor, Object fieldValue) {
		for (UpdateListener l:updateListeners) {
			l.onFieldUpdated(configType,configEditor,fieldValue);
		}
	}

    /**
     * Callback for typed config edits made through updateConfigValue, receiving the config type,
     * the editor role and the new value, which may be null.
     */
    protected interface UpdateListener {

		public abstract void onFieldUpdated(String configType, ConfigEditor configEditor, Object fieldValue);

    }

}
