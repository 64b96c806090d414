/*
 * Owns one barcode reader driver, picked from the scanner preference, and rebuilds it whenever the
 * scanner-changed broadcast arrives. Clients bind to the service and use the returned Binder to
 * register callbacks and to start, stop or ping reads on the current driver. Drivers report raw
 * strings through onBarcodeRead or onBarcodesRead. Each report starts a ResolveBarcodeTask, which
 * looks the strings up in the Products content provider on a background thread and turns them into
 * BarcodeItem objects. In onPostExecute the task hands the items to every registered callback.
 * Connection changes are posted to the main looper before the callbacks run.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.products.Products;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeReaderService extends Service {
    private static final String TAG = BarcodeReaderService.class.getSimpleName();
    /**
     * Trimmed strings that start with this prefix are resolved as locations, and all other strings
     * as products.
     */
    private static final String LOCATION_PREFIX = "271";

    private BroadcastReceiver broadcastReceiver;
    /**
     * Callbacks added through the Binder, called in the order they were registered. The ArrayList
     * does not reject duplicates, so a callback registered twice is called twice for each result.
     */
    private List<ServiceCallback> clients = new ArrayList<>();
    /**
     * Set by createDriver in onCreate and replaced on each scanner change, so Binder calls always
     * reach whichever driver is current.
     */
    private IBarcodeReaderDriver readerDriver;

    /**
     * barcodeRead gets the one item of a single scan, and barcodesRead gets the whole resolved
     * batch of a multiscan.
     */
    public interface ServiceCallback {
        void barcodeRead(BarcodeItem barcode);
        void barcodesRead(BarcodeItem[] barcode);
        void connectionStateChanged(boolean connected);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Intent received " + intent.getAction());
                switch (intent.getAction()) {
                    case "ch.torsatec.mdc.Preferences.ScannerChanged" :
                        // The old driver is destroyed before its replacement is built, so both
                        // never hold their receivers or services at the same time.
                        readerDriver.destroy();
                        createDriver();
                        break;
                        default:
                            break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ch.torsatec.mdc.Preferences.ScannerChanged");
        // On API 33 and later the receiver is not exported, so only this app's own broadcasts
        // reach it. Older versions use the plain overload.
        if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(broadcastReceiver, filter);

        // The driver is created only after the receiver is registered, so a scanner change that
        // arrives from this point on rebuilds it.
        createDriver();
    }

    private void createDriver() {
        switch (Preferences.getScannerType(this)) {
            case OBSARA :
                // When the OBSARA type is chosen but ObsaraDriver.isInstalled is false, it falls
                // back to the same NoReaderDriver used for NONE.
                if (ObsaraDriver.isInstalled(this))
                    readerDriver = new ObsaraDriver(this);
                else
                    readerDriver = new NoReaderDriver(this);
                break;
            case HANDHELD :
                readerDriver = new HandheldDriver(this);
                break;
            case NONE :
                readerDriver = new NoReaderDriver(this);
                break;
        }
        Log.d(TAG, "driver created " + readerDriver.getClass().getSimpleName());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // A new Binder is created for each bind, but all of them act on this service's shared
        // clients list and driver.
        return new Binder();
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The driver is released before the receiver is unregistered, matching the reverse order
        // of onCreate.
        readerDriver.destroy();
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }


    /**
     * called from the Barcode Reader Driver, if a single Barcode was scanned
     * @param barcode the Barcode as a String
     * @param barcodeType the type of the Barcode
     */
    protected void onBarcodeRead(final String barcode, final BarcodeItem.BarcodeType barcodeType) {
        Log.d(TAG, "barcodeRead " + barcodeType.name() + "  " + barcode);
        // The task gets one string, so the result has at most one item. It is empty when the
        // string was null or empty; in that case each callback gets BarcodeItem.unknown built from
        // the raw barcode and type.
        new ResolveBarcodeTask(barcodeType) {
            @Override
            protected void onPostExecute(BarcodeItem barcodes[]) {
                for (ServiceCallback callback : clients)
                    callback.barcodeRead(barcodes.length > 0 ?
                            barcodes[0] : BarcodeItem.unknown(barcode, barcodeType));
            }
        }.execute(barcode);
    }

    /**
     * called from the Barcode Reader Driver, if one or more Barcode were scanned in multiscan mode
     * @param barcodes the Barcodes as String Array
     */
    protected void onBarcodesRead(final String[] barcodes) {
        // The pipe-joined text is built only for the log. For example, ["A","B"] becomes "|A|B|".
        StringBuilder sb = new StringBuilder();
        for (String s : barcodes) {
            sb.append("|").append(s);
        }
        sb.append("|");

        Log.d(TAG, "barcodesRead " + sb.toString());
        // Multiscan strings carry no type, so every item is tagged UNKNOWN. Callbacks get the
        // whole array, which may be empty and may be shorter than the input because quantity codes
        // are merged and empty strings are dropped.
        new ResolveBarcodeTask(BarcodeItem.BarcodeType.UNKNOWN) {
            @Override
            protected void onPostExecute(BarcodeItem barcodes[]) {
                for (ServiceCallback callback : clients)
                    callback.barcodesRead(barcodes);
            }
        }.execute(barcodes);
    }

    protected void connectionStateChanged(final boolean connected) {
        // Drivers may call this from any thread, and posting to the main looper makes every
        // callback run on the main thread.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ServiceCallback callback : clients)
                    callback.connectionStateChanged(connected);
            }
        });
    }


    /**
     * An in-process binder that gives bound clients direct calls into this service instead of
     * going through an IPC interface.
     */
    public class Binder extends android.os.Binder {
        public void registerCallback(ServiceCallback callback) {
            clients.add(callback);
        }

        public void unregisterCallback(ServiceCallback callback) {
            clients.remove(callback);
        }

        public void readSingleBarcode() throws BarcodeReaderException {
            Log.d(TAG, "startReadSingle");
            // The driver may refuse with BarcodeReaderException. HandheldDriver does this when it
            // is not idle or already reading single.
            readerDriver.readSingleBarcode();
        }

        public void readMultipleBarcodes() throws BarcodeReaderException {
            Log.d(TAG, "startReadMultiple");
            readerDriver.readMultipleBarcodes();
        }

        public void stopRead() {
            Log.d(TAG, "stopRead");
            readerDriver.stopRead();
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Log.d(TAG, "key pressed " + keyCode);
            return readerDriver.onKeyDown(keyCode, event);
        }

        public void ping(PingCallback callback) {
            // The driver later reports success or error through the callback.
            readerDriver.ping(callback);
        }
    }

    /**
     * This Task reads the database to get the details of product
     * or location Barcodes retrieved from the Barcode Reader driver.
     */
    class ResolveBarcodeTask extends AsyncTask<String, Void, BarcodeItem[]> {
        final BarcodeItem.BarcodeType barcodeType;
        /**
         * Matches "$$" followed only by digits. For example, "$$12" matches with group 1 equal to
         * "12", while "$$" or "$$1a" does not.
         */
        Pattern quantityBcPattern = Pattern.compile("^\\$\\$(\\d+)$");

        ResolveBarcodeTask(BarcodeItem.BarcodeType barcodeType) {
            this.barcodeType = barcodeType;
        }

        @Override
        protected BarcodeItem[] doInBackground(String... args) {
            List<BarcodeItem> barcodes = new ArrayList<>();
            for (int i = 0; i < args.length; i++) {
                String line = args[i];
                // Null or empty entries produce no item at all, so the output can be shorter than
                // the input.
                if (line == null || line.isEmpty()) {
                    Log.d(TAG, "Barcode was null or too short");
                } else {
                    // Only the resolved string is trimmed. The quantity strings checked below are
                    // matched as they are.
                    line = line.trim();
                    BarcodeItem item;
                    if (line.startsWith(LOCATION_PREFIX))
                        item = searchLocation(line);
                    else
                        item = searchProduct(line);

                    // following "$$<n>" barcodes add up to the quantity of this item
                    int quantity = 0;
                    // This loop also advances the outer index i past every quantity code it uses.
                    // For example, ["123","$$2","$$3","456"] gives item 123 with quantity 5, then
                    // item 456 with quantity 1. A "$$n" string with no item before it is not
                    // treated as a quantity; it is resolved as a product itself.
                    for (int j = i+1; j < args.length; j++) {
                        if (args[j] == null)
                            break;
                        Matcher m = quantityBcPattern.matcher(args[j]);
                        if (m.matches()) {
                            quantity += Integer.parseInt(m.group(1));
                            i++;
                        } else
                            break;
                    }
                    // No quantity codes, or codes that add up to 0 such as "$$0", both give
                    // quantity 1.
                    if (quantity == 0)
                        quantity = 1;
                    item.quantity = quantity;

                    barcodes.add(item);
                }
            }
            Log.d(TAG, "returning " + barcodes.size() + " items");
            return barcodes.toArray(new BarcodeItem[0]);
        }

        /**
         * Finds the first product row with this ean. It then asks the per-product URI for its
         * location ids and looks each one up for a name and ean. The result is a PRODUCT item with
         * parallel location arrays. An unknown ean still gives a PRODUCT item, with every detail
         * null.
         */
        private BarcodeItem searchProduct(String ean) {
            Cursor mCursor = null;
            Cursor mLocationCursor = null;
            Cursor mProductCursor = null;
            try {
                mCursor = getContentResolver().query(
                        Products.Product.CONTENT_URI,
                        new String[]{
                                "_id",
                                "serverId",
                                "name",
                                "ean",
                                "uom"},
                        "ean = ?",
                        new String[]{ean},
                        null);
                if (mCursor.moveToNext()) {
                    List<String> locationNames = new ArrayList<>();
                    List<String> locationEans = new ArrayList<>();
                    // Column 0 is _id, which builds the product's own URI for the location query.
                    Uri mLocationUri = ContentUris.withAppendedId(Products.Product.CONTENT_URI, mCursor.getLong(0));
                    mLocationCursor = getContentResolver().query(
                            mLocationUri,
                            new String[]{"location"},
                            null, null, null);
                    while (mLocationCursor.moveToNext()) {
                        // Null location ids are skipped, and so are ids with no Location row. This
                        // keeps locationNames and locationEans the same length and in the same
                        // order.
                        if (mLocationCursor.isNull(0))
                            continue;
                        String locationId = mLocationCursor.getString(0);
                        Uri mProductUri = Uri.withAppendedPath(Products.Location.CONTENT_URI, locationId);
                        mProductCursor = getContentResolver().query(
                                mProductUri,
                                new String[]{"name", "ean"},
                                null, null, null);
                        if (mProductCursor.moveToNext()) {
                            locationNames.add(mProductCursor.getString(0));
                            locationEans.add(mProductCursor.getString(1));
                        }
                        // Each per-location cursor is closed inside the loop because a new one is
                        // opened on each pass.
                        mProductCursor.close();
                    }
                    BarcodeItem item = new BarcodeItem(
                            ean,
                            barcodeType,
                            BarcodeItem.ObjectType.PRODUCT,
                            mCursor.getString(1),
                            mCursor.getString(2),
                            mCursor.getString(3),
                            mCursor.getString(4),
                            locationNames.toArray( new String[0]),
                            locationEans.toArray( new String[0]));
                    return item;
                }
                else {
                    BarcodeItem item = new BarcodeItem(
                            ean,
                            barcodeType,
                            BarcodeItem.ObjectType.PRODUCT,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
                    return item;
                }
            } finally {
                // Each close is wrapped on its own, so a cursor that was never opened (still null)
                // or one that fails to close does not stop the others from closing or hide the
                // return value.
                try {
                    mCursor.close();
                } catch (Exception ignore) {
                }
                try {
                    mLocationCursor.close();
                } catch (Exception ignore) {
                }
                try {
                    mProductCursor.close();
                } catch (Exception ignore) {
                }
            }
        }

        /**
         * Looks up the location by appending the ean to the Location URI. If it exists, it lists
         * the products whose location column equals that ean, pairing names with serverId values.
         * An unknown location still gives a LOCATION item, with every detail null.
         */
        private BarcodeItem searchLocation(String ean) {
            Cursor mLocationCursor = null;
            try {
                mLocationCursor = getContentResolver().query(
                        Uri.withAppendedPath(Products.Location.CONTENT_URI, ean),
                        new String[]{"ean", "name"},
                        null, null, null);
                if (mLocationCursor.moveToNext()) {
                    // No sort order is given, so the product order is whatever the provider
                    // returns.
                    Cursor mProductCursor = getContentResolver().query(
                            Products.Product.CONTENT_URI,
                            new String[]{"serverId", "name"},
                            "location = ?",
                            new String[]{ean},
                            null);
                    List<String> productNames = new ArrayList<>();
                    List<String> productIds = new ArrayList<>();
                    while (mProductCursor.moveToNext()) {
                        productNames.add(mProductCursor.getString(1));
                        productIds.add(mProductCursor.getString(0));
                    }
                    mProductCursor.close();
                    BarcodeItem item = new BarcodeItem(
                            ean,
                            barcodeType,
                            BarcodeItem.ObjectType.LOCATION,
                            mLocationCursor.getString(0),
                            mLocationCursor.getString(1),
                            null,
                            null,
                            productNames.toArray(new String[0]),
                            productIds.toArray(new String[0]));
                    return item;
                }
                else
                    return new BarcodeItem(
                            ean,
                            barcodeType, BarcodeItem.ObjectType.LOCATION,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null);
            } finally {
                try {
                    mLocationCursor.close();
                } catch (Exception ignore) {
                }
            }
        }

    }
}
