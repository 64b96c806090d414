/*
 * Screen for recording an add-to-stock position. The user gives a product and a storage location,
 * mostly by barcode scans, and types a quantity on an on-screen numeric keyboard. OK inserts a
 * closed position under the contract uri from the intent. A bound barcode reader service delivers
 * scans through BarcodeCallbacks, processItem copies them into the activity's fields, and refresh
 * redraws fields, messages and the OK state from them and re-arms the reader. The product can also
 * be picked from PickProduct, and after a save clear resets the form for the next position.
 */
package ch.torsatec.mdc.reporting.position;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.keyboard.NumericKeyboard;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.LoadProductTask;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.barcode.BarcodeItem;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderException;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderService;
import ch.torsatec.mdc.reporting.barcode.PingCallback;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CreateAddToStockPositionActivity extends Activity {

  static final String TAG = CreateAddToStockPositionActivity.class.getSimpleName();

  /**
   * Parses typed quantities; in an English locale, for example, the text "1,250.5" parses to
   * 1250.5.
   */
  static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("###,##0.##");

    public static final String PRODUCT_CLASSIFICATION_KEY = "classification";
    public static final String CONTRACT_URI_KEY = "contractUri";

    /**
     * Request code that matches the product picker's result in onActivityResult.
     */
    private static final int PICK_PRODUCT = 100;

  private final BarcodeCallbacks barcodeCallbacks = new BarcodeCallbacks();
  private BarcodeReaderService.Binder barcodeService;
  private ServiceConnection barcodeServiceConnection;

  private MdcTextView product;
  private TextView productMessage;
  private TextView location;
  private TextView locationMessage;
  private MdcEditText quantityView;
  private TextView uom;

  private ImageButton okBtn;
  private MdcKeyboard keyboard;



    /**
     * Form state shared by refresh, processItem, the picker result and CreatePositionTask, where
     * null means not set yet. assignEan holds a scanned code that matched no product, and
     * unknownLocationId holds one that matched no location.
     */
    String productId;
  String productName;
  String productEan;
  String productUom;
  String[] productLocations;
  String locationId;
  String locationName;
  String[] locationProducts;
  String assignEan;
  String unknownLocationId;
  Double quantity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    // Both extras are optional and default to null, so the picker can get a null classification
    // and the task a null contract uri.
    final String classificationId = getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("classification") ? getIntent().getExtras().getString("classification") : null;
    final Uri contractUri = getIntent() != null  && getIntent().getExtras() != null && getIntent().getExtras().containsKey("contractUri") ? (Uri)getIntent().getExtras().getParcelable("contractUri") : null;

    setRequestedOrientation(Preferences.getScreenOrientation(this));

    View layout = getLayoutInflater().inflate(R.layout.add_to_stock, null);
    setContentView(layout);

    // numeric keyboard, placed at the bottom right of top_group
    ViewGroup group = (ViewGroup) layout.findViewById(R.id.top_group);
    keyboard = new NumericKeyboard(this);
    android.widget.RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, // width
        ViewGroup.LayoutParams.WRAP_CONTENT);// height
    // Margins are left, top, right and bottom, in pixels.
    params.setMargins(0, 20, 8, 0);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    group.addView(keyboard.getKeyboardView(), params);
    group.recomputeViewAttributes(keyboard.getKeyboardView());

      keyboard.attachTo(layout);

    product = (MdcTextView) findViewById(R.id.product_text);
    productMessage = (TextView) findViewById(R.id.product_message);
      product.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              final Intent pick = new Intent(Intent.ACTION_PICK, Products.Product.CONTENT_URI, CreateAddToStockPositionActivity.this, PickProduct.class);
              // With no product chosen, the picker is opened with the classification. Once a
              // product is set, it is opened with readOnly and the current product id instead.
              if (productId == null) {
                pick.putExtra("classification", classificationId);
              } else {
                pick.putExtra("readOnly", true);
                pick.putExtra("serverId", productId);
              }
              startActivityForResult(pick, PICK_PRODUCT);
          }
      });

    location = (TextView) findViewById(R.id.location_text);
    locationMessage = (TextView) findViewById(R.id.location_message);

    quantityView = (MdcEditText) findViewById(R.id.quantity);
    uom = (TextView) findViewById(R.id.uom);

    quantityView.setReadOnly(false);
    quantityView.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
      @Override
      public void onTextChanged(View textView, CharSequence text) {
        Double result = null;
        // Text that does not parse, including empty text, leaves quantity null, which keeps OK
        // disabled.
        try {
          result = DECIMAL_FORMAT.parse(text.toString()).doubleValue();
        }
        catch (Exception ignored) {
        }

        quantity = result;
        refresh();
      }
    });

    okBtn = (ImageButton) layout.findViewById(R.id.ok);
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new CreatePositionTask().execute(contractUri);
      }
    });

    ImageButton cancelBtn = (ImageButton) layout.findViewById(R.id.cancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {


      // Only a successful pick is handled. The product id is the last path segment of the returned
      // uri, for example "42" from a uri ending in "/42".
      if(requestCode == PICK_PRODUCT && resultCode == Activity.RESULT_OK) {
          productId = data.getData().getLastPathSegment();
          productName = data.getExtras().getString("name");

          LoadProductTask.ProductData productData = LoadProductTask.getProductData(
                  Uri.withAppendedPath(Products.Product.CONTENT_URI, productId), this);

          productEan = productData.getEan();
          productUom = productData.getUom();
          // An empty locations array is stored as null, so refresh shows no existing-locations
          // text.
          if (productData.getLocations() != null && productData.getLocations().length > 0) {
              productLocations = new String[productData.getLocations().length];
              for (int i = 0; i < productData.getLocations().length; ++i) {
                  productLocations[i] = productData.getLocations()[i].getName();
              }
          } else {
              productLocations = null;
          }
      }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the service is bound, every key press goes to it first; keys it declines, and all keys
    // while unbound, go on to the base activity.
    if (barcodeService != null && barcodeService.onKeyDown(keyCode, event)) {
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart");

    // A new connection is made on each start and released in onStop, so the reader is bound only
    // between those two callbacks.
    barcodeServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "barcode service connected");
        barcodeService = (BarcodeReaderService.Binder) service;

        barcodeService.registerCallback(barcodeCallbacks);

        // The first refresh waits for the ping reply, success or error, so the messages reflect
        // whether the reader answers; focus then moves to the keyboard's first field.
        barcodeService.ping(new PingCallback() {
          @Override
          public void onSuccess() {
            refresh();
            keyboard.setFocusToFirst();
          }

          @Override
          public void onError() {
            refresh();
            keyboard.setFocusToFirst();
          }
        });
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        Log.d(TAG, "barcode service disconnected");
        // Clearing the connection as well makes onStop skip unbinding once the service has gone
        // away.
        barcodeService = null;
        barcodeServiceConnection = null;
      }
    };
    bindService(new Intent(this, BarcodeReaderService.class), barcodeServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    Log.d(TAG, "onStop");
    if (barcodeServiceConnection != null) {
      // the service may not be connected yet
      if (barcodeService != null) {
        // Stops any pending read and removes the callback before unbinding, so scans no longer
        // reach this activity.
        barcodeService.stopRead();
        barcodeService.unregisterCallback(barcodeCallbacks);
      }
      unbindService(barcodeServiceConnection);
      barcodeServiceConnection = null;
    }
    super.onStop();
  }

  /**
   * Redraws the form from the fields and arms the reader for whatever is still missing. OK is
   * enabled only when quantity, product and location are all set. While the product is missing,
   * the reader is armed for it; if the reader is missing or fails, the method returns early and
   * leaves the location part unchanged. The location part works the same way. When both product
   * and location are set, the reader is armed once more, ignoring errors, so later scans keep
   * arriving.
   */
  void refresh() {

    okBtn.setEnabled(quantity != null && productId != null && locationId != null);

    product.setReadOnly(productId != null);

    if (productId == null) {
      product.setText(null);
      uom.setText(null);
      if (barcodeService == null) {
        productMessage.setText(R.string.err_scanner_not_connected);
        return;
      }

      try {
        barcodeService.readSingleBarcode();
      }
      catch (BarcodeReaderException e) {
        productMessage.setText(e.getMessage(this));
        return;
      }

      if (assignEan == null) {
        productMessage.setText(getResources().getString(R.string.msg_select_product));
      }
      else {
        productMessage.setText(getResources().getString(R.string.msg_select_product_ean, assignEan));
      }
    } else {
        // sep adds a line break between the locations text and the EAN text only when both are
        // shown.
        StringBuilder sb = new StringBuilder();
        String sep = "";

        product.setText(productName);
        uom.setText(productUom);

      if (productLocations != null) {
        StringBuilder sb2 = new StringBuilder();
        // Each location goes on its own indented line; for example locations A and B give "\n  A\n
        // B".
        for (String productName : productLocations) {
          sb2.append("\n  " + productName);
        }
        sb.append(getResources().getString(R.string.msg_existing_location, sb2));
        sep = "\n";
      }

      if (assignEan != null) {
        sb.append(sep);
        // A scanned code is offered for assignment only to a product that has no EAN yet;
        // CreatePositionTask applies the same test when saving.
        if (productEan == null) {
          sb.append(getResources().getString(R.string.msg_assign_ean, assignEan));
        }
        else {
          sb.append(getResources().getString(R.string.msg_dont_assign_ean, assignEan));
        }
      }

      productMessage.setText(sb);
    }

    if (locationId == null) {
      location.setText(null);
      if (barcodeService == null) {
        locationMessage.setText(R.string.err_scanner_not_connected);
        return;
      }

      try {
        barcodeService.readSingleBarcode();
      }
      catch (BarcodeReaderException e) {
        locationMessage.setText(e.getMessage(this));
        return;
      }

      if (unknownLocationId == null) {
        locationMessage.setText(getResources().getString(R.string.msg_select_location));
      }
      else {
        locationMessage.setText(getResources().getString(R.string.msg_invalid_location, unknownLocationId));
      }
    }
    else {
      location.setText(locationName);

      if (locationProducts != null) {
        StringBuilder sb = new StringBuilder();
        for (String productName : locationProducts) {
          sb.append("\n  " + productName);
        }
        locationMessage.setText(getResources().getString(R.string.msg_products_at_location, sb));
      }
      else {
        locationMessage.setText(null);
      }
    }






    // rearm reader
    if (locationId != null && productId != null && barcodeService != null) {
      try {
        barcodeService.readSingleBarcode();
      }
      catch (BarcodeReaderException e) {
          // ignore
      }
    }
  }

  /**
   * Copies a scanned item into the form fields. A non-null key selects the product or location. A
   * null key means the code matched nothing, so the raw code is kept in assignEan or
   * unknownLocationId for the messages. A known location also clears unknownLocationId, and other
   * object types change nothing.
   */
  private void processItem(BarcodeItem item) {
    switch (item.objectType) {
      case PRODUCT:
        if (item.key != null) {
          productId = item.key;
          productName = item.name;
          productEan = item.ean;
          productUom = item.uom;
          productLocations = item.availableNames;
        }
        else {
          assignEan = item.rawCode;
        }
        break;

      case LOCATION:
        if (item.key != null) {
          unknownLocationId = null;
          locationId = item.key;
          locationName = item.name;
          locationProducts = item.availableNames;
        }
        else {
          unknownLocationId = item.rawCode;
        }
        break;
    }
  }

  /**
   * Resets the form after a save; the refresh at the end arms the reader for a new product.
   */
  void clear() {
    productId = null;
    productName = null;
    productLocations = null;
    productEan = null;
    productUom = null;

    locationId = null;
    locationName = null;
    locationProducts = null;

    quantity = null;
    quantityView.setText(null);
    assignEan = null;
    refresh();
  }

  /**
   * Inserts the position in the background and clears the form afterwards on the main thread. It
   * reads the form fields directly, so it saves their values as they are when doInBackground runs.
   */
  class CreatePositionTask extends AsyncTask<Uri, Void, Void> {
    @Override
    protected Void doInBackground(Uri... args) {
      Uri contractUri = args[0];

      Log.d(TAG, "create position with quantity " + quantity + " for " + contractUri);

      ContentValues values = new ContentValues();
      values.put("productId", productId);
      values.put("location", locationId);
      values.put("quantity", quantity);

      // The scanned code is saved with the position only when the product has no EAN, matching the
      // message refresh shows.
      if (assignEan != null && productEan == null) {
        values.put("assignedEan", assignEan);
      }

      // The state is stored as the enum's ordinal, so its meaning depends on the order of the
      // PositionState constants.
      values.put("positionState", Contracts.Position.PositionState.CLOSED.ordinal());

      getContentResolver().insert(Contracts.Position.contentUri(contractUri), values);

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      clear();
    }
  }

  /**
   * Receives reader events from the service. A single scan is applied by processItem and the form
   * is redrawn, both on the main thread in onPostExecute. Multi-barcode reads
   * are ignored, and a connection change only triggers a redraw.
   */
  class BarcodeCallbacks implements BarcodeReaderService.ServiceCallback {

    @Override
    public void barcodeRead(final BarcodeItem item) {
      new AsyncTask<Object, Object, Object>() {
        @Override
        protected Object doInBackground(Object[] objects) {
          return null;
        }

        @Override
        protected void onPostExecute(Object o) {
          processItem(item);
          refresh();
        }
      }.execute();
    }

    @Override
    public void barcodesRead(BarcodeItem[] items) {
    }

    @Override
    public void connectionStateChanged(boolean isConnected) {
      refresh();
    }
  }
}
