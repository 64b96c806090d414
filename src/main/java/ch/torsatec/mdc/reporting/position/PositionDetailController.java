/*
 * Connects the position detail view with the selected position in a PositionModel, the content
 * provider and the sub-activities that edit single fields. Edits from the view arrive as
 * callbacks. They are written with ContentResolver updates to config value or position URIs. Many
 * then call the provider method "recalculateQuantity", and several notify the registered
 * UpdateListeners. Before a sub-activity is launched, the URIs its result must go to are stored in
 * subActivityContext; that bundle survives through onSaveInstanceState and the constructors and is
 * consumed in onActivityResult by request code. onStart registers a scale weight receiver and
 * binds the barcode reader service, onStop undoes both, and barcode listeners are served one read
 * at a time.
 */
package ch.torsatec.mdc.reporting.position;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.mdc.common.activity.CounterActivity;
import ch.torsatec.mdc.common.activity.StopWatchActivity;
import ch.torsatec.mdc.common.activity.Summ1DActivity;
import ch.torsatec.mdc.common.activity.Summ2DActivity;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.activity.PickContact;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.CreatePositionsWithProductreferenceTask;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.PickMultipleProduct;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.barcode.BarcodeItem;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderException;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderService;
import ch.torsatec.mdc.reporting.scale.trucks.JaboCompleteWeightingActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PositionDetailController {
	private final static String TAG = PositionDetailController.class.getSimpleName();
	/**
	 * Key under which onSaveInstanceState stores subActivityContext and under which both
	 * constructors read it back.
	 */
	private static final String SUB_ACTIVIT_CONTEXT_KEY = "positionDetail.subActivityContext";

	/**
	 * Request codes for launched sub-activities; onActivityResult tells results apart only by
	 * these values, so each must stay unique.
	 */
	private static final int PICK_PRODUCT = 1500;
	private static final int PICK_EMPLOYEE = 1501;
	private static final int EDIT_COMMENT = 1502;
	private static final int STOP_WATCH1 = 1503;
	private static final int STOP_WATCH2 = 1504;
	private static final int SUMM2D = 1505;
	private static final int SUMM1D = 1506;
	private static final int COUNTER1 = 1507;
	private static final int COUNTER2 = 1508;
	private static final int PICK_PRODUCTREFERENCE = 1509;
	
	/**
	 * Always the hosting Activity, also when built from a fragment; used for every resolver,
	 * resource, broadcast and service call.
	 */
	private final Activity context;
	/**
	 * Null when built from an Activity; when set, the start helpers launch through it so results
	 * are delivered to the fragment.
	 */
	private final Fragment fragment;
	
	private final PositionModel model;
	/**
	 * The one view this controller owns, created lazily and reused by createView.
	 */
	protected PositionDetailView detailView;
	
	/**
	 * Holds the URIs that a pending sub-activity's result must be written to; set just before a
	 * launch, cleared when onActivityResult consumes it, and null when nothing is pending.
	 */
	Bundle subActivityContext;
	private List<UpdateListener> updateListeners = new ArrayList<>();
	
	/**
	 * Position URI shown at the last refresh, compared to tell whether the view now shows a
	 * different position.
	 */
	private Uri lastSelection = null;
	
	private final BarcodeCallbacks barcodeCallbacks  = new BarcodeCallbacks();
	/**
	 * Set in onStart, and set back to null on disconnect or in onStop so that onStop unbinds only
	 * a live connection.
	 */
	private ServiceConnection barcodeServiceConnection;
	/**
	 * Non-null only between onServiceConnected and disconnect, so every use is guarded by a null
	 * check.
	 */
	private BarcodeReaderService.Binder barcodeService;
	
	/**
	 * While this list is not empty, the service is asked for one barcode after another.
	 */
	private List<BarcodeListener> barcodeListener = new ArrayList<>();
	
    public PositionDetailController(PositionModel model, Activity context, Bundle savedInstaceState) {
		this.context = context;
		this.fragment = null;
		this.model = model;
		
		// Restoring the bundle lets a result that arrives after the activity was recreated still
		// find its target URIs.
		if (savedInstaceState != null) {
			subActivityContext = savedInstaceState.getBundle(SUB_ACTIVIT_CONTEXT_KEY);
		}
	}

	public PositionDetailController(PositionModel model, Fragment fragment, Bundle savedInstaceState) {
	    // The fragment must already be attached here, because its Activity is taken once and kept
	    // as the final context.
	    this.context  = fragment.getActivity();
		this.fragment = fragment;
		this.model = model;
		
		if (savedInstaceState != null) {
            subActivityContext = savedInstaceState.getBundle(SUB_ACTIVIT_CONTEXT_KEY);
        }
	}
	
	
	protected View getView() {
		return detailView;
	}

	/**
	 * Reuses the existing view and re-initialises it only when the position changes: a view
	 * showing position 7 is cleared and re-initialised for a call with 9, while a second call with
	 * 9 returns it unchanged, and the keyboard argument is then not applied.
	 */
	public PositionDetailView createView(long positionId, MdcKeyboard keyboard) {
	    
	    /* Vorhandene View wiederverwenden */
	    if (detailView != null) {
	        if (detailView.getPositionId() != positionId) {
	            detailView.clear();
                detailView.init(positionId, this, keyboard);
	        }
	        return detailView;
	    }
	    
		// Inflated without a parent; the root of position_detail must be a PositionDetailView or
		// the cast fails.
		PositionDetailView dv = (PositionDetailView) context.getLayoutInflater().inflate(R.layout.position_detail, null);
		dv.init(positionId, this, keyboard);
		Log.d(TAG, "new detail view created for pos " + positionId);
		detailView = dv;
		return detailView;
	}

	/**
	 * Receives weight broadcasts from the scale and passes them to the view; a missing extra
	 * yields a weight of 0.
	 */
	BroadcastReceiver scaleEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			final double weight = i.getDoubleExtra("currentWeight", 0);
			// Only the scale weight action is handled; other intents are ignored even though the
			// extra was already read.
			if("ch.torsatec.mdc.reporting.Scale.weight".equals(i.getAction())) {
				if(detailView != null) {
					// onReceive does not promise to run on the UI thread, so the view update is
					// posted there.
					context.runOnUiThread(new Runnable() {
                        public void run() {
                            detailView.updateWeight(weight);
                        }
                    });
				}
			}
		}
	};
	
    /**
     * Registers the receiver only for the BOESCH scale type with a configured device, and creates
     * a fresh barcode service binding on each start.
     */
    public void onStart() {
        Log.d(TAG, "onStart");
        if (Preferences.getScaleType(context) == Preferences.ScaleType.BOESCH) {
            if (Preferences.getScaleDevice(context) != null) {
                IntentFilter f = new IntentFilter();
                f.addAction("ch.torsatec.mdc.reporting.Scale.weight");
                // From API 33 a receiver registered at runtime needs an explicit export flag;
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
                if (android.os.Build.VERSION.SDK_INT >= 33) context.registerReceiver(scaleEventReceiver, f, Context.RECEIVER_NOT_EXPORTED);
                else context.registerReceiver(scaleEventReceiver, f);
                Log.d(TAG, "scaleEvents registered");
            }
        }
        
        barcodeServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "barcode service connected");
                // Registering the callbacks here is what routes every read barcode into
                // BarcodeCallbacks; this method does not start a read by itself.
                barcodeService = (BarcodeReaderService.Binder)service;
                barcodeService.registerCallback(barcodeCallbacks);
            }
            
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "barcode service disconnected");
                barcodeService = null;
                barcodeServiceConnection = null;
            }
        };
        Intent conIntent = new Intent(context, BarcodeReaderService.class);
        // Binding is asynchronous, so barcodeService stays null until onServiceConnected runs.
        context.bindService(conIntent, barcodeServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
	/**
	 * Mirrors onStart: it checks the same preferences before unregistering the scale receiver and
	 * unbinds only if the connection still exists.
	 */
	public void onStop() {
	    if (Preferences.getScaleType(context) == Preferences.ScaleType.BOESCH
	            && Preferences.getScaleDevice(context) != null) {
            // The preferences may have changed since onStart, so the receiver may not be
            // registered; the exception is logged instead of thrown.
            try {
            	context.unregisterReceiver(scaleEventReceiver);
            	Log.d(TAG, "scaleEvents unregistered");
            } catch (Exception e) {
                Log.d(TAG, "could not unregister ScaleEvents", e);
            }
        }
        
        if (barcodeServiceConnection != null) {
            if (barcodeService != null) {
                // Reading is stopped and the callback removed before unbinding, so no barcode is
                // delivered to a controller that has stopped.
                barcodeService.stopRead();
                barcodeService.unregisterCallback(barcodeCallbacks);
            }
            
            context.unbindService(barcodeServiceConnection);
            barcodeServiceConnection = null;
        }
	}
	
	/**
	 * Receives each barcode read while registered through addBarcodeListener.
	 */
	public interface BarcodeListener {
	    void barcodeRead(BarcodeItem item);
	}
	
	/**
	 * Registers the listener and, if the service is bound, asks for a single barcode; if that
	 * request throws, it is tried once more after 4000 ms and a second failure is only logged.
	 */
	public void addBarcodeListener(BarcodeListener listener) throws BarcodeReaderException {
	    barcodeListener.add(listener);
	    if (barcodeService != null) {
            try {
                barcodeService.readSingleBarcode();
            } catch (BarcodeReaderException e) {
                /* Nach kurzer Wartezeit erneut versuchen */
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            barcodeService.readSingleBarcode();
                        } catch (BarcodeReaderException e1) {
                            Log.w(TAG, "could not init readSingle", e1);
                        }                        
                    }
                }, 4000);
                
            }
        }
	}
	
	/**
	 * Reading is stopped only when the last listener is gone; the other listeners keep the read
	 * cycle going.
	 */
	public void removeBarcodeListener(BarcodeListener listener) {
	    barcodeListener.remove(listener);
	    if (barcodeListener.isEmpty() && barcodeService != null) {
	        barcodeService.stopRead();
	    }
	}
	
	/**
	 * Only single-barcode callbacks are acted on; the connection-state and multi-barcode callbacks
	 * do nothing.
	 */
	class BarcodeCallbacks implements BarcodeReaderService.ServiceCallback {

        @Override
        public void connectionStateChanged(boolean connected) {
        }

        @Override
        public void barcodeRead(BarcodeItem item) {
            // Every registered listener gets the same item, in registration order.
            for (BarcodeListener listener : barcodeListener) {
                listener.barcodeRead(item);
            }
            // The next single read is requested right away while listeners remain, which gives
            // continuous scanning one code at a time, with the same one-time 4000 ms retry as
            // addBarcodeListener.
            if (!barcodeListener.isEmpty() && barcodeService != null) {
                try {
                    barcodeService.readSingleBarcode();
                } catch (BarcodeReaderException e) {
                    /* Nach kurzer Wartezeit erneut versuchen */
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            try {
                                barcodeService.readSingleBarcode();
                            } catch (BarcodeReaderException e1) {
                                Log.w(TAG, "could not init readSingle", e1);
                            }                        
                        }
                    }, 4000);
                    
                }
            }
        }

        @Override
        public void barcodesRead(BarcodeItem[] items) {
        }
	    
	}
	
	/**
	 * Does nothing without a view, and lastSelection is then left unchanged.
	 */
	public void refresh() {
		if (detailView != null) {
			// isNew is true if there was no earlier selection, nothing is selected now, or the URI
			// differs; for example, last A and now A gives false, now B gives true, after which
			// lastSelection becomes B.
			boolean isNew = (lastSelection == null || model.getSelectedPosition() == null
					|| !model.getSelectedPosition().getPositionUri().equals(lastSelection));
			detailView.refresh(model.getContract(), model.getSelectedPosition(), isNew);
			lastSelection = model.getSelectedPosition() != null ? model.getSelectedPosition().getPositionUri() : null;
		}
	}
	
	
	/**
	 * Inform DetailControll about changed worktimeParams
	 * @param starttime
	 * @param startTimeUri
	 * @param endtime
	 * @param endTimeUri
	 * @param breakMinutes
	 * @param breakMinutesUri
	 */
	protected void worktimeParamsChanged(Date starttime, Uri startTimeUri, Date endtime, Uri endTimeUri, Integer breakMinutes, Uri breakMinutesUri) {
		
		// Start and end times are stored as epoch milliseconds in datetimeValue, and null clears
		// them; both URIs must be non-null. The break is written only when its URI is given.
		if (model.getSelectedPosition() != null) {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			if (starttime != null) {
				values.put("datetimeValue", starttime.getTime());
			} else {
				values.putNull("datetimeValue");
			}
			cr.update(startTimeUri, values, null, null);
			
	        values = new ContentValues();
			if (endtime != null) {
				values.put("datetimeValue", endtime.getTime());
			} else {
				values.putNull("datetimeValue");
			}
			cr.update(endTimeUri, values, null, null);
			
			if (breakMinutesUri != null) {
				values = new ContentValues();
				if (breakMinutes != null) {
					values.put("integerValue", breakMinutes);	
				} else {
					values.putNull("integerValue");
				}
				cr . update(breakMinutesUri, values, null, null);
			}
			
			// The recalculation runs after all three writes so the provider computes the quantity
			// from the new values; the position URI is both the call target and the "uri" extra.
			Bundle bfqc = new Bundle();
			bfqc.putParcelable("uri", model.getSelectedPosition().getPositionUri());
			cr.call(model.getSelectedPosition().getPositionUri(), 
					"recalculateQuantity",
					null, bfqc);
		}
	}

	/**
	 * Opens the multi-product picker for a product reference field, with a classification as its
	 * filter.
	 */
	public void productreferenceClick(String configType, boolean readOnly) {
		if (model.getSelectedPosition() == null) {
		    return;
		}
        // configData is dereferenced without a check, so configType must name a config value of
        // the selected position.
        ConfigData configData = model.getSelectedPosition().getConfigValues().getWithType(configType);
		ConfigData relatesTo = model.getContract().getConfigValues().getWithEditor(ConfigEditor.PRODUCTREFERENCE_FILTER);
		
		String classification  = null;
		
		// The position's own string value takes precedence; otherwise the contract's
		// PRODUCTREFERENCE_FILTER value is used, and with neither, or when readOnly, nothing is
		// opened.
		if (configData.getValue() != null && configData.getValue() instanceof String) {
		    classification = (String) configData.getValue();
		} else if (relatesTo != null && relatesTo.getValue() != null && relatesTo.getValue() instanceof String) {
		    classification = (String) relatesTo.getValue();
		}

		if (!readOnly && classification != null) {
			// Contract and position are kept with the request so the result goes to the position
			// chosen now, even if the selection changes meanwhile.
			subActivityContext = new Bundle();
			subActivityContext.putParcelable("contractUri", model.getContract().getContractUri());
			subActivityContext.putParcelable("positionUri", model.getSelectedPosition().getPositionUri());
			
			Intent i = new Intent(Intent.ACTION_PICK, Products.Product.CONTENT_URI, context, PickMultipleProduct.class);
			i.putExtra("classification", classification);
			i.putExtra("title", MessageFormat.format(context.getResources().getString(R.string.title_choose_product), configData.getLabel()));
			startActivityForResult(i, PICK_PRODUCTREFERENCE);
		}
	}
	
	/**
	 * The contact picker is opened even when readOnly or when no config value exists;
	 * subActivityContext is then null, so onActivityResult drops the result with a warning.
	 */
	protected void employeeClick(String configType, boolean readOnly) {
		if (model.getSelectedPosition() == null) {
		    return;
		}
		ConfigData configData = model.getSelectedPosition().getConfigValues().getWithType(configType);
		
		if (configData != null && !readOnly) {
			subActivityContext = new Bundle();
			subActivityContext.putParcelable("configUri", configData.getUri());
		} else {
			subActivityContext = null;
		}
		// PickContact accepts either host; the fragment is preferred so the result reaches it.
		Object startFromContext = fragment != null ? fragment : context;
		PickContact.pickContact(startFromContext, PICK_EMPLOYEE,
				model.getBusiness().getId(),
				context.getResources().getString(R.string.title_select_employee), 
				configData != null ? (String)configData.getValue() : null, readOnly);

	}

	/**
	 * Inserts one new position for each whole unit of the selected position's quantity, each with
	 * the MULTIPOS_PRODUCT product id, then clears that config value.
	 */
	protected void multiposClick() {
		if (model.getSelectedPosition() == null) {
		    return;
		}

		ConfigData configData = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.MULTIPOS_PRODUCT);
		// The config value must exist; an empty value means there is nothing to multiply.
		if (configData.getValue() == null) {
			return;
		}
		
		// longValue truncates, so a quantity of 3.7 creates three positions; the quantity must not
		// be null. Above maxLen, nothing is inserted.
		Long nPositions = model.getSelectedPosition().getQuantity().longValue();
		if (configData.getMaxLen() != null && nPositions > configData.getMaxLen()) {
			return;
		}
		
		for (int i = 0; i < nPositions; i++) {
			ContentValues cv = new ContentValues();
			cv.put("productId", (String)configData.getValue());
			Uri uriToUpdate = Contracts.Position.contentUri(model.getContract().getContractUri());
			context.getContentResolver().insert(uriToUpdate, cv);
		}
		
		// löschen des Produktes im ConfigValue
		ContentValues cv = new ContentValues();
		// Clearing the product makes a second click return early at the empty-value check instead
		// of inserting the positions again.
		cv.putNull("stringValue");
		context.getContentResolver().update(configData.getUri(), cv, null, null);
	}	
	
	/**
	 * Inform {@link PositionDetailController} about changed quantitycalculation
	 *  
	 * @param value1
	 * @param value1Uri
	 * @param value2
	 * @param value2Uri
	 * @param coefficient
	 */
	protected void quantityCalc1ParamsChanged(Double value1, Uri value1Uri, Double value2,
			Uri value2Uri, Double coefficient) {
		
		// Both values are written as decimalValue, and null values are stored as null; the
		// provider then recalculates the position quantity from them.
		if (model.getSelectedPosition() != null) {
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("decimalValue", value1);
			cr.update(value1Uri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("decimalValue", value2);
			cr . update(value2Uri, cv, null, null);
			
			Bundle bfqc = new Bundle();
			bfqc.putParcelable("uri", model.getSelectedPosition().getPositionUri());
			cr.call(model.getSelectedPosition().getPositionUri(), 
					"recalculateQuantity", null, bfqc);		
			
		}
	}

	public void counterParamsChanged(Double startCount, Uri startCountUri, Double endCount,
            Uri endCountUri, Double coefficient) {
        
        // Start and end counts go to their config values before the quantity is recalculated from
        // them.
        if (model.getSelectedPosition() != null) {
            ContentResolver cr = context.getContentResolver();
                        
            ContentValues cv = new ContentValues();
            cv.put("decimalValue", startCount);
            cr . update(startCountUri, cv, null, null);
            
            cv = new ContentValues();
            cv.put("decimalValue", endCount);
            cr . update(endCountUri, cv, null, null);
            
            Bundle bfqc = new Bundle();
            bfqc.putParcelable("uri", model.getSelectedPosition().getPositionUri());
            cr.call(model.getSelectedPosition().getPositionUri(), 
                    "recalculateQuantity", null, bfqc);        
            
        }
    }
	
	public void quantityCalc2ParamsChanged(Double area, 
			Uri areaUri, Double arealDensity,
			Uri arealDensityUri, Double packageSize,
			Uri packageSizeUri, Double coefficient) {
		
		// All three inputs are stored before a single recalculation of the position quantity.
		if (model.getSelectedPosition() != null) {
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("decimalValue", area);
			cr.update(areaUri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("decimalValue", arealDensity);
			cr.update(arealDensityUri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("decimalValue", packageSize);
			cr . update(packageSizeUri, cv, null, null);
			
			Bundle bfqc = new Bundle();
			bfqc.putParcelable("uri", model.getSelectedPosition().getPositionUri());
			cr.call(model.getSelectedPosition().getPositionUri(), 
					"recalculateQuantity", null, bfqc);
		}
	}

	public void truckWeightChanged(Double entryWeight, Uri entryWeightUri, Uri entryTimeUri, 
			Double exitWeight, Uri exitWeightUri, Uri exitTimeUri) {
		
		// An entry weight takes precedence: when it is non-null the exit values are ignored, and
		// when both are null nothing happens. Each branch stamps the current time next to the
		// weight.
		if (model.getSelectedPosition() != null) {
			ContentResolver cr = context.getContentResolver();
			
			if (entryWeight != null) {
				
				ContentValues cv = new ContentValues();
				cv.put("decimalValue", entryWeight);
				cr.update(entryWeightUri, cv, null, null);
				
				cv = new ContentValues();
				cv.put("datetimeValue", System.currentTimeMillis());
				cr.update(entryTimeUri, cv, null, null);

                Uri projectParam = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, 0L);
                Intent assignWeightIntent = new Intent("ch.torsatec.mdc.collapsePositions", projectParam);
                // sendBroadcast is asynchronous, so receivers of the collapse broadcast may run
                // before or after the recalculation below.
                context.sendBroadcast(assignWeightIntent);
				
				Bundle bfqc = new Bundle();
				bfqc.putParcelable("uri", model.getSelectedPosition().getPositionUri());
				cr.call(model.getSelectedPosition().getPositionUri(), 
							"recalculateQuantity", null, bfqc);
				
			} else if (exitWeight != null) {
				// On exit, the quantity is recalculated before the broadcast, and then the
				// activity that completes the weighing is opened for the position.
				ContentValues cv = new ContentValues();
				cv.put("decimalValue", exitWeight);
				cr.update(exitWeightUri, cv, null, null);
				
				cv = new ContentValues();
				cv.put("datetimeValue", System.currentTimeMillis());
				cr.update(exitTimeUri, cv, null, null);
				
				Bundle bfqc = new Bundle();
				bfqc.putParcelable("uri", model.getSelectedPosition().getPositionUri());
				cr.call(model.getSelectedPosition().getPositionUri(), 
							"recalculateQuantity", null, bfqc);
				
				
				Uri projectParam = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, 0L);
		        Intent assignWeightIntent = new Intent("ch.torsatec.mdc.collapsePositions", projectParam);
		        context.sendBroadcast(assignWeightIntent);

				/* Wägung vervollständigen */
				startActivity(new Intent(Intent.ACTION_VIEW, model.getSelectedPosition().getPositionUri(),
						context, JaboCompleteWeightingActivity.class));
			}
		}
	}

	protected void priceCalcParamsChanged(
			Double purchasePrice, Uri purchasePriceUri,
			Double exchangeRate, Uri exchangeRateUri, 
			Double margin, Uri marginUri) {
		
		// Stores the three inputs, then derives pricePerUnit = purchasePrice * exchangeRate *
		// (margin + 100) / 100 and writes it to the position; for example, 10 * 1.1 * 120 / 100 =
		// 13.2. If any input is null, the price is cleared.
		if (model.getSelectedPosition() != null) {
			ContentResolver cr = context.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("decimalValue", purchasePrice);
			cr.update(purchasePriceUri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("decimalValue", exchangeRate);
			cr.update(exchangeRateUri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("decimalValue", margin);
			cr . update(marginUri, cv, null, null);
			
			cv = new ContentValues();
			
			if (purchasePrice != null && margin != null && exchangeRate != null) {
				double pricePerUnit = (purchasePrice * exchangeRate * (margin + 100) / 100);
				cv.put("pricePerUnit", pricePerUnit);
			} else {
				cv.putNull("pricePerUnit");
			}
			// This path neither calls recalculateQuantity nor notifies the update listeners.
			cr.update(model.getSelectedPosition().getPositionUri(), cv, null, null);
		}
	}
	
	/**
	 * Does nothing without a selection. An editable position in PENDING_PRODUCT_CHOICE opens the
	 * multi-product picker; every other case opens the single product viewer read-only, with no
	 * result expected.
	 */
	protected void productClick(boolean readOnly) {
		// start product picker
		if (model.getSelectedPosition() != null) {
			if (!readOnly && model.getSelectedPosition().getPositionState() == Contracts.Position.PositionState.PENDING_PRODUCT_CHOICE){
				Intent i = new Intent(Intent.ACTION_PICK, Products.Product.CONTENT_URI, context, PickMultipleProduct.class);
				// The choice holder is the product URI built from the pending product's server id,
				// so the picker can offer the choices that product holds.
				i.putExtra("choiceHolder", Uri.withAppendedPath(Products.Product.CONTENT_URI, 
						model.getSelectedPosition().getProduct().getServerId()));
				
				i.putExtra("title", MessageFormat.format(
						context.getResources().getString(R.string.title_choose_product),
						model.getSelectedPosition().getProduct().getName()));

				subActivityContext = new Bundle();
				subActivityContext.putParcelable("contractUri", model.getContract().getContractUri());
				subActivityContext.putParcelable("positionUri", model.getSelectedPosition().getPositionUri());
				startActivityForResult(i , PICK_PRODUCT);
			} else {
				Intent i = new Intent(Intent.ACTION_PICK, Products.Product.CONTENT_URI, context, PickProduct.class);
				i.putExtra("title", 
						MessageFormat.format(context.getResources().getString(R.string.title_choose_product),
								model.getSelectedPosition().getProduct().getName()));
				i.putExtra("serverId", model.getSelectedPosition().getProduct().getServerId());
				i.putExtra("readOnly", Boolean.TRUE);
				startActivity(i);
			}
		}
	}
	
	/**
	 * Results other than RESULT_OK, and results with no stored context, are ignored. Each handled
	 * case reads its target URIs from subActivityContext and clears it; a request code without a
	 * case leaves the context as it is.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (subActivityContext == null) {
			Log.w(TAG, "subActivityContext was null");
			return;
		}

		switch (requestCode) {
		case PICK_PRODUCT : 
			Uri contractUri = subActivityContext.getParcelable("contractUri");
			Uri positionUri = subActivityContext.getParcelable("positionUri");
			subActivityContext = null;
			
			// The picker returns product URIs under "uris"; the last path segment of each is used
			// as the product id.
			Parcelable[] serverIds = data.getExtras().getParcelableArray("uris");
			
			/* First in Position */
			if (serverIds.length > 0) {
				ContentValues cv = new ContentValues();
				String productId = ((Uri)serverIds[0]).getLastPathSegment();
				cv.put("productId", productId);
				cv.put("positionState", Contracts.Position.PositionState.OPEN.ordinal());
				context.getContentResolver().update(positionUri, cv, null, null);
				
				fireUpdateListeners(PositionDetailView.NAME_PRODUCT, null, productId);
				
				Bundle bfqc = new Bundle();
				bfqc.putParcelable("uri", positionUri);
				// The provider adds the related positions for the updated position, and likewise
				// for each inserted one below.
				context.getContentResolver().call(positionUri, "addRelatedPositions", null, bfqc);
			}
			
			/* Additional positions */
			for (int i = 1; i < serverIds.length; i++) {
				String productId = ((Uri)serverIds[i]).getLastPathSegment();
				ContentValues cv = new ContentValues();
				cv.put("productId", productId);
				Uri inserted = context.getContentResolver().insert(Contracts.Position.contentUri(contractUri), cv);

				Bundle bfqc = new Bundle();
				bfqc.putParcelable("uri", inserted);
				context.getContentResolver().call(inserted, "addRelatedPositions", null, bfqc);
			}
			break;
		case PICK_PRODUCTREFERENCE:
		    
            contractUri = (Uri)subActivityContext.getParcelable("contractUri");
            positionUri = (Uri)subActivityContext.getParcelable("positionUri");
            subActivityContext = null;
    
		    if (resultCode == Activity.RESULT_OK && model != null && model.getContract() != null) {
		        serverIds =  data.getExtras().getParcelableArray("uris");
	            
	            // The Parcelable array is copied element by element into a Uri array, as the task
	            // constructor requires.
	            Uri[] prodUris = new Uri[serverIds.length];
	            
	            for (int i = 0; i < serverIds.length; i++) {
	                prodUris[i] = (Uri) serverIds[i];
	            }
	            
	            Uri projectParam = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, 0L);
                Intent collapseIntent = new Intent("ch.torsatec.mdc.collapsePositions", projectParam);
                context.sendBroadcast(collapseIntent);
	            // Position creation runs in the background on the shared thread pool, so it does
	            // not wait behind other AsyncTasks on the serial executor.
	            new CreatePositionsWithProductreferenceTask(this.context, 
	                    contractUri, 
	                    positionUri,
	                    prodUris).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    }
		    break;
		case PICK_EMPLOYEE:
			ContentValues cv = new ContentValues();
			// The picked contact's server id becomes the string value of the employee config value
			// stored at launch.
			cv.put("stringValue", data.getStringExtra("serverId"));
			
			/* this Uri references the ConfigData for the selected Employee */
			Uri configUri = (Uri)subActivityContext.getParcelable("configUri");
			subActivityContext = null;
			context.getContentResolver().update(configUri, cv, null, null);
			break;
		case EDIT_COMMENT:
			cv = new ContentValues();
			cv.put("stringValue", data.getExtras().getString("comment"));
			
			/* this Uri references the ConfigData for the edited comment */
			configUri = (Uri)subActivityContext.getParcelable("configUri");
			subActivityContext = null;
			context.getContentResolver().update(configUri, cv, null, null);
			break;
		// Details go to a string config value and the measured duration to a decimal config value;
		// the position quantity itself is left unchanged. A missing "quantity" extra reads as 0.0.
		case STOP_WATCH1:
			// StopWatch1 Details
			cv = new ContentValues();
			cv.put("stringValue", data.getExtras().getString("details"));
			Uri configDetailsUri = (Uri)subActivityContext.getParcelable("configDetailsUri");
			context.getContentResolver().update(configDetailsUri, cv, null, null);
			
			// StopWatch1 Duration
			cv = new ContentValues();
			cv.put("decimalValue", data.getExtras().getDouble("quantity"));
			Uri configDurationUri = (Uri)subActivityContext.getParcelable("configDurationUri");
			context.getContentResolver().update(configDurationUri, cv, null, null);
			
			subActivityContext = null;
			break;
		// Unlike STOP_WATCH1, the measured duration becomes the position quantity.
		case STOP_WATCH2:
			cv = new ContentValues();
			cv.put("stringValue", data.getExtras().getString("details"));
			configDetailsUri = (Uri)subActivityContext.getParcelable("configDetailsUri");
			context.getContentResolver().update(configDetailsUri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("quantity", data.getExtras().getDouble("quantity"));
			positionUri = (Uri)subActivityContext.getParcelable("positionUri");
			context.getContentResolver().update(positionUri, cv, null, null);
			
			subActivityContext = null;
			break;
		// The entered details and the computed total are stored in the same way as for SUMM1D
		// below.
		case SUMM2D:
			positionUri = (Uri)subActivityContext.getParcelable("positionUri");
			configDetailsUri = (Uri)subActivityContext.getParcelable("configDetailsUri");
			
			cv = new ContentValues();
			cv.put("stringValue", data.getExtras().getString("details"));
			context.getContentResolver().update(configDetailsUri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("quantity", data.getExtras().getDouble("quantity"));
			context.getContentResolver().update(positionUri, cv, null, null);
			
			subActivityContext = null;
			break;
		case SUMM1D:
			positionUri = (Uri)subActivityContext.getParcelable("positionUri");
			configDetailsUri = (Uri)subActivityContext.getParcelable("configDetailsUri");
			
			cv = new ContentValues();
			cv.put("stringValue", data.getExtras().getString("details"));
			context.getContentResolver().update(configDetailsUri, cv, null, null);
			
			cv = new ContentValues();
			cv.put("quantity", data.getExtras().getDouble("quantity"));
			context.getContentResolver().update(positionUri, cv, null, null);

			subActivityContext = null;
			break;
		// The count is stored as an integer config value rather than as the position quantity.
		case COUNTER1:
			// Counter1 Details
			cv = new ContentValues();
			cv.put("stringValue", data.getExtras().getString("details"));
			configDetailsUri = (Uri)subActivityContext.getParcelable("configDetailsUri");
			context.getContentResolver().update(configDetailsUri, cv, null, null);
			
			// Counter1 Count
			cv = new ContentValues();
			cv.put("integerValue", data.getExtras().getInt("quantity"));
			Uri configCounterUri = (Uri)subActivityContext.getParcelable("configCounterUri");
			context.getContentResolver().update(configCounterUri, cv, null, null);
			
			subActivityContext = null;
			break;
		case COUNTER2:
			cv = new ContentValues();
			cv.put("stringValue", data.getExtras().getString("details"));
			configDetailsUri = (Uri)subActivityContext.getParcelable("configDetailsUri");
			context.getContentResolver().update(configDetailsUri, cv, null, null);
			
			cv = new ContentValues();
			// The counter returns an int, which is widened to double for the quantity column.
			cv.put("quantity", (double) data.getExtras().getInt("quantity"));
			positionUri = (Uri)subActivityContext.getParcelable("positionUri");
			context.getContentResolver().update(positionUri, cv, null, null);
			
			subActivityContext = null;
			break;
		}
	}
	
	/**
	 * Writes the quantity, or clears it for null, and notifies listeners with the same value; no
	 * recalculation is requested.
	 */
	public void quantityChanged(Double value) {
		// update quantity
		if (model.getSelectedPosition() == null) {
			Log.w(TAG, "no position selected");
			return;
		}
		
		Uri uriToUpdate = model.getSelectedPosition().getPositionUri();
		
		ContentValues cv = new ContentValues();
		if (value != null) {
		    cv.put("quantity", value);
		} else {
		    cv.putNull("quantity");
		}
		
		context.getContentResolver().update(uriToUpdate, cv, null, null);
		
		fireUpdateListeners(PositionDetailView.NAME_QUANTITY, null, value);
	}

	/**
	 * Works on the URI passed in, not on the current selection, and reports the change as a
	 * product field update.
	 */
	public void positionNameChanged(Uri positionUri, String value) {
		ContentValues cv = new ContentValues();
		cv.put("productName", value);
		context.getContentResolver().update(positionUri, cv, null, null);
		fireUpdateListeners(PositionDetailView.NAME_PRODUCT, null, value);
	}

	public void locationChanged(String location) {
		// No null check is made here, so a position must be selected.
		Uri uriToUpdate = model.getSelectedPosition().getPositionUri();
		
		ContentValues cv = new ContentValues();
        if (location != null) {
            cv.put("location", location);
        } else {
            cv.putNull("location");
        }
        
        context.getContentResolver().update(uriToUpdate, cv, null, null);        
        fireUpdateListeners(PositionDetailView.NAME_LOCATION, null, location);
	}
	
	protected void priceChanged(Double value) {
		// Without a selection, the call returns silently.
		if (model.getSelectedPosition() == null) return;
		Uri uriToUpdate = model.getSelectedPosition().getPositionUri();
		
		ContentValues cv = new ContentValues();
        if (value != null) {
            cv.put("pricePerUnit", value);
        } else {
            cv.putNull("pricePerUnit");
        }
        
        context.getContentResolver().update(uriToUpdate, cv, null, null);        
        fireUpdateListeners(PositionDetailView.NAME_PRICE, null, value);
	}
	
	protected void discountChanged(Integer value) {
		if (model.getSelectedPosition() == null) return;
		Uri uriToUpdate = model.getSelectedPosition().getPositionUri();
		
		
		ContentValues cv = new ContentValues();
		if (value != null) {
			cv.put("discountPercent", value);
		} else {
			cv.putNull("discountPercent");
		}
        
        context.getContentResolver().update(uriToUpdate, cv, null, null);        
        fireUpdateListeners(PositionDetailView.NAME_DISCOUNT, null, value);
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// May store null; the constructors then restore a null context and pending results are
		// dropped.
		savedInstanceState.putBundle(SUB_ACTIVIT_CONTEXT_KEY, subActivityContext);
	}

	protected void addUpdateListener(UpdateListener l) {
		updateListeners.add(l);
	}

	protected void clearUpdateListeners() {
		updateListeners.clear();
	}
	
	/**
	 * Listeners run in registration order; editor is null for fixed position fields and set only
	 * for config values.
	 */
	private void fireUpdateListeners(String fieldTag, ConfigEditor editor, Object value) {
		for (UpdateListener l : updateListeners) {
			l.onFieldUpdated(fieldTag, editor, value);
		}
	}

	/**
	 * Opens the comment editor with the current text and the contract type name; configType must
	 * match an existing config value.
	 */
	protected void textFieldClick(String configType) {
		if (model.getSelectedPosition() == null) return;
		ConfigData configData = model.getSelectedPosition().getConfigValues().getWithType(configType);
		Intent i = new Intent();
		i.setClass(context, EditCommentActivity.class);
		i.putExtra("comment", (String)configData.getValue());
		i.putExtra("contractType", model.getContract().getContractType().getName());
		subActivityContext = new Bundle();
		subActivityContext.putParcelable("configUri", configData.getUri());
		startActivityForResult(i , EDIT_COMMENT);
		
	}

	/**
	 * Passes the current details, duration and unit of measure; the duration value must be a
	 * Double or the cast fails.
	 */
	public void stopWatch1Click() {
		if (model.getSelectedPosition() == null) return;
		
		ConfigData configDetails = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DETAILS);
		ConfigData configDuration = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DURATION);
		
		Intent i = new Intent();
		i.setClass(context, StopWatchActivity.class);
		i.putExtra("details", (String)configDetails.getValue());
		i.putExtra("quantity", (Double)configDuration.getValue());
		i.putExtra("Uom", configDuration.getUom());
		
		subActivityContext = new Bundle();
		subActivityContext.putParcelable("configDetailsUri", configDetails.getUri());
		subActivityContext.putParcelable("configDurationUri", configDuration.getUri());
		startActivityForResult(i , STOP_WATCH1);
	}
	
	/**
	 * When a fragment is set, the result goes to the fragment's onActivityResult, which must
	 * forward it to this controller's onActivityResult.
	 */
	private void startActivityForResult(Intent i, int subActivity) {
	    if (fragment != null) {
	        fragment.startActivityForResult(i, subActivity);
	    } else {
	        context.startActivityForResult(i, subActivity);
	    }
	}
	
	private void startActivity(Intent i) {
	    if (fragment != null) {
            fragment.startActivity(i);
        } else {
            context.startActivity(i);
        }
	}

	/**
	 * Starts the stop watch from the position quantity and unit instead of from a duration config
	 * value.
	 */
	public void stopWatch2Click() {
		if (model.getSelectedPosition() == null) return;
		
		ConfigData configDetails = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.STOPWATCH2_DETAILS);
		
		Intent i = new Intent();
		i.setClass(context, StopWatchActivity.class);
		i.putExtra("details", (String)configDetails.getValue());
		i.putExtra("quantity", model.getSelectedPosition().getQuantity());
		i.putExtra("Uom", model.getSelectedPosition().getUom());

		subActivityContext = new Bundle();
		subActivityContext.putParcelable("configDetailsUri", configDetails.getUri());
		subActivityContext.putParcelable("positionUri", model.getSelectedPosition().getPositionUri());
		startActivityForResult(i , STOP_WATCH2);
	}
	
	/**
	 * The count config value must hold an Integer for the cast.
	 */
	public void counter1Click() {
		if (model.getSelectedPosition() == null) return;
		
		ConfigData configDetails = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.COUNTER1_DETAILS);
		ConfigData configCount = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.COUNTER1_COUNT);
		
		Intent i = new Intent();
		i.setClass(context, CounterActivity.class);
		i.putExtra("details", (String)configDetails.getValue());
		i.putExtra("quantity", (Integer)configCount.getValue());
		i.putExtra("Uom", configCount.getUom());
		
		subActivityContext = new Bundle();
		subActivityContext.putParcelable("configDetailsUri", configDetails.getUri());
		subActivityContext.putParcelable("configCounterUri", configCount.getUri());
		startActivityForResult(i , COUNTER1);
	}
	
	public void counter2Click() {
		if (model.getSelectedPosition() == null) return;
		
		ConfigData configDetails = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.COUNTER2_DETAILS);
		
		Intent i = new Intent();
		i.setClass(context, CounterActivity.class);
		i.putExtra("details", (String)configDetails.getValue());
		// A null quantity starts the counter at 0, and a fractional one is truncated, so 4.8
		// starts at 4.
		i.putExtra("quantity", (model.getSelectedPosition().getQuantity() != null ? model.getSelectedPosition().getQuantity().intValue() : 0));
		i.putExtra("Uom", model.getSelectedPosition().getUom());
	
		subActivityContext = new Bundle();
		subActivityContext.putParcelable("configDetailsUri", configDetails.getUri());
		subActivityContext.putParcelable("positionUri", model.getSelectedPosition().getPositionUri());
		startActivityForResult(i , COUNTER2);
	}
	
	/**
	 * The product name serves as the title; the result comes back as details plus a total quantity
	 * for the position.
	 */
	public void summ1dClick() {
		if (model.getSelectedPosition() == null) return;
		
		ConfigData configDetails = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.SUMM1D);
		
		Intent i = new Intent();
		i.setClass(context, Summ1DActivity.class);
		i.putExtra("details", (String)configDetails.getValue());
		i.putExtra("quantity", model.getSelectedPosition().getQuantity());
		i.putExtra("Uom", model.getSelectedPosition().getUom());
		i.putExtra("title", model.getSelectedPosition().getProduct().getName());
		
		subActivityContext = new Bundle();
		subActivityContext.putParcelable("configDetailsUri", configDetails.getUri());
		subActivityContext.putParcelable("positionUri", model.getSelectedPosition().getPositionUri());
		startActivityForResult(i , SUMM1D);
	}
	
	/**
	 * Same launch as summ1dClick, but with the SUMM2D config value and Summ2DActivity.
	 */
	public void summ2dClick() {
		if (model.getSelectedPosition() == null) return;
		
		ConfigData configDetails = model.getSelectedPosition().getConfigValues().getWithEditor(ConfigEditor.SUMM2D);
		
		Intent i = new Intent();
		i.setClass(context, Summ2DActivity.class);
		i.putExtra("details", (String)configDetails.getValue());
		i.putExtra("quantity", model.getSelectedPosition().getQuantity());
		i.putExtra("Uom", model.getSelectedPosition().getUom());
		i.putExtra("title", model.getSelectedPosition().getProduct().getName());
		
		subActivityContext = new Bundle();
		subActivityContext.putParcelable("configDetailsUri", configDetails.getUri());
		subActivityContext.putParcelable("positionUri", model.getSelectedPosition().getPositionUri());
		startActivityForResult(i , SUMM2D);
	}

	/**
	 * Chooses the column from the data type and casts obj to match, so for example DECIMAL needs a
	 * Double and an Integer would throw; null clears the column. Other data types return without
	 * writing or notifying.
	 */
	protected void updateConfigValue(String fieldTag, DataType dataType, 
			Uri configValueUri, ConfigEditor editor, Object obj) {
		
		ContentValues cv = new ContentValues();
		switch (dataType) {
			case BOOLEAN:
				if (obj != null) {
					cv.put("booleanValue", (Boolean)obj);
				} else {
					cv . putNull("booleanValue");
				}
				break;
			case DATETIME:
				if (obj != null) {
					cv.put("datetimeValue", ((Date)obj).getTime());
				} else {
					cv . putNull("datetimeValue");
				}
				break;
			case DECIMAL:
				if (obj != null) {
					cv.put("decimalValue", (Double)obj);
				} else {
					cv . putNull("decimalValue");
				}
				break;
			case INTEGER:
				if (obj != null) {
					cv.put("integerValue", (Integer)obj);
				} else {
					cv . putNull("integerValue");
				}
				break;
			case STRING:
				if (obj != null) {
					cv.put("stringValue", (String)obj);
				} else {
					cv . putNull("stringValue");
				}
				break;
			default:
				return;
		}
		
		context.getContentResolver().update(configValueUri, cv, null, null);
		fireUpdateListeners(fieldTag, editor, obj);
		
	}
	
	/**
	 * Notified after a field is written, with the view's field tag, the config editor if there is
	 * one, and the new value.
	 */
	protected interface UpdateListener {
		void onFieldUpdated(String fieldTag, ConfigEditor editor, Object obj);
	}
	
}
