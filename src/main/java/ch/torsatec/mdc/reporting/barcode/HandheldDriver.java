/*
 * Drives a scanner that runs as a separate app and is reached only through broadcasts. The driver
 * starts that app's service and asks it to confirm it is running, and it receives barcode, error
 * and running messages from it. It also receives finish and key messages from
 * HandheldMultiscanActivity. A small state machine goes from STARTING to IDLE once the scanner
 * answers. Read requests move it to READING_SINGLE or READING_MULTIPLE. Key 131 while reading
 * sends the start-decode command. A decoded barcode is either passed to
 * BarcodeReaderService.onBarcodeRead at once, or collected until the multiscan screen finishes and
 * then passed to onBarcodesRead.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.reporting.R;

import java.util.ArrayList;
import java.util.List;

public class HandheldDriver implements IBarcodeReaderDriver {
    private static final String TAG = HandheldDriver.class.getSimpleName();
    private final BarcodeReaderService barcodeReaderService;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Starts as STARTING, so read requests throw until a running message, or an error during
     * startup, moves the state to IDLE.
     */
    private State state = State.STARTING;
    /**
     * Multiscan results. The list is null until a multiscan starts, filled while READING_MULTIPLE,
     * and handed over and set back to null when the finished message arrives.
     */
    private List<String> barcodes;

    /**
     * The callback of the last ping. It is cleared before the callback is posted, so each ping is
     * answered at most once.
     */
    private PingCallback pingCallback;

    private enum State {
        STARTING,
        IDLE, READING_SINGLE, READING_MULTIPLE}

    public HandheldDriver(BarcodeReaderService barcodeReaderService) {
        this.barcodeReaderService = barcodeReaderService;

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "message received " + intent.getAction());

                // The action is first mapped to a code. An action that matches none leaves -1, and
                // the second switch then does nothing.
                int msgCode = -1;
                switch (intent.getAction()) {
                    case HandheldReaderConstants.MSG_SERVICE_RUNNING :
                        msgCode = 0;
                        break;
                    case HandheldReaderConstants.MSG_ERROR :
                        msgCode = 1;
                        break;
                    case HandheldReaderConstants.MSG_BARCODE :
                        msgCode = 2;
                        break;
                    case HandheldMultiscanActivity.MSG_MULTISCAN_FINISHED :
                        msgCode = 3;
                        break;
                    case HandheldMultiscanActivity.MSG_KEY_PRESSED :
                        msgCode = 4;
                }

                switch (msgCode) {
                    case 0 :
                        // Any running message makes the driver idle, even in the middle of a read.
                        state = State.IDLE;
                        if (pingCallback != null) {
                            final PingCallback callback = pingCallback;
                            pingCallback = null;
                            new Handler(barcodeReaderService.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess();
                                }
                            });
                        }
                        break;
                    case 1 :
                        HandheldReaderConstants.ErrorCode[] errorCodes =
                                HandheldReaderConstants.ErrorCode.values();
                        // A missing extra or an out-of-range index falls back to the first error
                        // code. For example, index 7 with three codes uses codes[0].
                        int errorIndex = intent.getIntExtra(HandheldReaderConstants.EXTRA_ERRORCODE, 0);
                        if (errorIndex < 0 || errorIndex >= errorCodes.length)
                            errorIndex = 0;
                        HandheldReaderConstants.ErrorCode errorCode = errorCodes[errorIndex];
                        notifyError(errorCode);
                        // Only an error during startup ends it and makes the ping report onError.
                        // Errors at other times only raise the notification and leave the state
                        // unchanged.
                        if (state == State.STARTING) {
                            state = State.IDLE;
                            if (pingCallback != null) {
                                final PingCallback callback = pingCallback;
                                pingCallback = null;
                                new Handler(barcodeReaderService.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError();
                                    }
                                });
                            }
                        }
                        break;
                    case 2 :
                        String barcode = intent.getStringExtra(HandheldReaderConstants.EXTRA_BARCODE);
                        BarcodeItem.BarcodeType barcodeType = BarcodeItem.BarcodeType.UNKNOWN;
                        // A missing extra (-1) or a value outside TypeCode keeps UNKNOWN. Only
                        // four TypeCode values map to a specific BarcodeType.
                        int typeCode = intent.getIntExtra(HandheldReaderConstants.EXTRA_TYPE, -1);
                        if (typeCode >= 0 && typeCode < HandheldReaderConstants.TypeCode.values().length) {
                            HandheldReaderConstants.TypeCode mTypeCode =
                                    HandheldReaderConstants.TypeCode.values()[typeCode];
                            switch (mTypeCode) {
                                case CODE39:
                                    barcodeType = BarcodeItem.BarcodeType.CODE_39;
                                    break;
                                case EAN13:
                                    barcodeType = BarcodeItem.BarcodeType.EAN_13;
                                    break;
                                case EAN128:
                                    barcodeType = BarcodeItem.BarcodeType.EAN_128;
                                    break;
                                case DATAMATRIX:
                                    barcodeType = BarcodeItem.BarcodeType.DATA_MATRIX;
                                    break;
                                default:
                                    barcodeType = BarcodeItem.BarcodeType.UNKNOWN;
                                    break;
                            }
                        }
                        handleDecodedBarcode(barcode, barcodeType);
                        break;
                    case 3 :
                        // The list is null when no multiscan was started, so no batch is
                        // delivered. The state still returns to IDLE, even from READING_SINGLE.
                        if (barcodes != null) {
                            barcodeReaderService.onBarcodesRead(barcodes.toArray(new String[0]));
                            barcodes = null;
                        }
                        state = State.IDLE;
                        break;
                    case 4 :
                        int keyCode = intent.getIntExtra(HandheldMultiscanActivity.KEY_KEYCODE, -1);
                        // Keys forwarded from the multiscan screen carry no KeyEvent. onKeyDown
                        // only uses the code, so passing null is enough.
                        onKeyDown(keyCode, null);
                        break;
                }
            }
        };

        // The same receiver is registered with two filters that both route to onReceive, and the
        // single unregisterReceiver call in destroy removes both registrations.
        IntentFilter filter = new IntentFilter();
        filter.addAction(HandheldReaderConstants.MSG_BARCODE);
        filter.addAction(HandheldReaderConstants.MSG_ERROR);
        filter.addAction(HandheldReaderConstants.MSG_SERVICE_RUNNING);
        if (android.os.Build.VERSION.SDK_INT >= 33) barcodeReaderService.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        else barcodeReaderService.registerReceiver(broadcastReceiver, filter);

        // the scanner's messages come from its own app; the multiscan screen's only from this one
        IntentFilter multiscanFilter = new IntentFilter();
        multiscanFilter.addAction(HandheldMultiscanActivity.MSG_MULTISCAN_FINISHED);
        multiscanFilter.addAction(HandheldMultiscanActivity.MSG_KEY_PRESSED);
        if (android.os.Build.VERSION.SDK_INT >= 33) barcodeReaderService.registerReceiver(broadcastReceiver, multiscanFilter, Context.RECEIVER_NOT_EXPORTED);
        else barcodeReaderService.registerReceiver(broadcastReceiver, multiscanFilter);
    }

    @Override
    public void readSingleBarcode() throws BarcodeReaderException {
        // A repeated single-read request is ignored. The actual scan starts only when key 131 is
        // pressed.
        switch (state) {
            case IDLE:
                state = State.READING_SINGLE;
                break;

            case READING_SINGLE:
                break;

            default:
                Log.w(TAG, "invalide state while readingSingle " + state.name());
                throw new BarcodeReaderException(R.string.err_scanner_invalid_state);
        }
    }

    @Override
    public void readMultipleBarcodes() throws BarcodeReaderException {
        switch (state) {
            case IDLE:
                state = State.READING_MULTIPLE;
                // A list left over from an unfinished multiscan is kept, so its barcodes carry
                // over into the new session.
                if (barcodes == null)
                    barcodes = new ArrayList<>();
                else
                    Log.d(TAG, "barcodes found");
                break;

            case READING_MULTIPLE:
                break;

            default:
                Log.w(TAG, "invalide state while readingMultiple " + state.name());
                throw new BarcodeReaderException(R.string.err_scanner_invalid_state);
        }

        // The screen is launched even when a multiscan is already running. FLAG_ACTIVITY_NEW_TASK
        // is required because the launch comes from a Service context.
        Intent intent = new Intent(barcodeReaderService, HandheldMultiscanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        barcodeReaderService.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "key " + keyCode + ", state " + state.name());
        // key 131 triggers a scan while reading
        if (keyCode == 131) {
            // Key 131 is always reported as handled, but in STARTING or IDLE no command is sent.
            // Any other key returns false.
            switch (state) {
                case READING_SINGLE :
                case READING_MULTIPLE :
                    Intent intent = new Intent(HandheldReaderConstants.CMD_START_DECODE);
                    barcodeReaderService.sendBroadcast(intent);
                    break;
            }
            return true;
        }
        else
            return false;
    }

    private void handleDecodedBarcode(String barcode, BarcodeItem.BarcodeType barcodeType) {
        Log.d(TAG, "handleDecodedBarcode " + barcodeType.name() + "  " + barcode);
        // In STARTING or IDLE the decoded barcode is dropped with only a warning. A single read
        // returns to IDLE after its first barcode.
        switch (state) {
            case READING_SINGLE:
                barcodeReaderService.onBarcodeRead(barcode, barcodeType);
                state = State.IDLE;
                break;

            case READING_MULTIPLE:
                // Duplicate scans are kept, one entry per decode.
                barcodes.add(barcode);
                break;

            default:
                Log.w(TAG, "invalid state " + state.name());
                break;
        }
    }

    @Override
    public void stopRead() {
        // Only the state is reset. Collected multiscan barcodes stay and are reused by the next
        // readMultipleBarcodes.
        state = State.IDLE;
    }

    @Override
    public void destroy() {
        // The null check makes a second destroy skip the unregister. The scanner's service is
        // stopped by an explicit package either way.
        if (broadcastReceiver != null) {
            barcodeReaderService.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        Intent intent = new Intent(HandheldReaderConstants.START_SERVICE_ACTION);
        intent.setPackage("ch.torsatec.mdc.handheld");
        barcodeReaderService.stopService(intent);
    }

    @Override
    public void ping(PingCallback callback) {
        // Each ping resets to STARTING and replaces any callback still waiting, which is then
        // never called. The reply is MSG_SERVICE_RUNNING or MSG_ERROR, and without one the driver
        // stays in STARTING.
        Log.d(TAG, "assert Handheld service running " + state.name());
        state = State.STARTING;
        pingCallback = callback;
        Intent intent = new Intent(HandheldReaderConstants.START_SERVICE_ACTION);
        intent.setPackage("ch.torsatec.mdc.handheld");
        barcodeReaderService.startService(intent);
        Intent assertRunningIntent = new Intent(HandheldReaderConstants.CMD_ASSERT_RUNNING);
        barcodeReaderService.sendBroadcast(assertRunningIntent);
    }

    private void notifyError(HandheldReaderConstants.ErrorCode errorCode) {
        // Error codes other than the two named ones use the generic scan-error text.
        int descResId = R.string.err_scan_error;
        switch (errorCode) {
            case OPEN_FAILURE :
                descResId =  R.string.err_initialize;
                break;
            case INVALID_SYMBOLOGY :
                descResId =  R.string.err_invalid_symbology;
                break;
        }
        NotificationHelper.notifiy(barcodeReaderService,
                3,
                R.string.err_notification_title,
                descResId);
    }
}
