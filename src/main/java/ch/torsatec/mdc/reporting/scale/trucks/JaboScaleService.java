/*
 * Keeps a Bluetooth link to one bonded scale, chosen by the address stored in the preferences, and
 * turns its readings into broadcasts. connect() checks the configuration and the adapter, then
 * starts a MyConnectTask. When that task yields a socket, the socket goes to a MyReadWeightTask,
 * whose progress feeds updateRawWeight and the connection state. Each failure path, and each end
 * or cancellation of a read task, schedules MSG_CONNECT on the shared handler, so the service
 * retries every seven seconds while doReconnect is true. setCurrentState only stores the state; it
 * reaches receivers through publishCurrentState, which reschedules itself every five seconds.
 */
package ch.torsatec.mdc.reporting.scale.trucks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.reporting.scale.ConnectTask;
import ch.torsatec.mdc.reporting.scale.ConnectionState;
import ch.torsatec.mdc.reporting.scale.ScaleService;

public class JaboScaleService extends ScaleService {

    private static final String TAG = JaboScaleService.class.getSimpleName();

    protected static final long PUBLISH_WEIGHT_INTERVALL = 500;
    private static final long PUBLISH_STATUS_INTERVALL = 5000;

    private static final long RECONNECT_INTERVALL = 7000;

    /**
     * Starts at Double.MAX_VALUE, so a first reading at or below 0.1 already counts as a drop and
     * sends the collapse broadcast.
     */
    private double lastWeight = Double.MAX_VALUE;

    private static final int MSG_CONNECT = 1;
    private static final int MSG_PUBLISH_STATUS = 2;

    /**
     * Set only once a socket has been handed to a read task, and cleared when that task ends or is
     * cancelled; while it is non-null, connect() treats the scale as connected.
     */
    MyReadWeightTask connection = null;
    ConnectionState currentState = ConnectionState.DISCONNECTED;
    String currentStateTxt = null;
    /**
     * Cleared by disconnect(); the handler then ignores MSG_CONNECT, so retries already scheduled
     * by failing or cancelled tasks do nothing.
     */
    boolean doReconnect = true;

    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONNECT && doReconnect) {
                connect();
            } else if (msg.what == MSG_PUBLISH_STATUS) {
                publishCurrentState();
            }
        }

    };

    public JaboScaleService() {
    }

    @Override
    public void connect() {
        // Re-enables retries, so a call after disconnect() resumes the retry loop.
        doReconnect = true;
        // Restarts the five-second status timer; removing first keeps a single MSG_PUBLISH_STATUS
        // pending.
        handler.removeMessages(MSG_PUBLISH_STATUS);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_PUBLISH_STATUS), PUBLISH_STATUS_INTERVALL);
        String configuredDevice = Preferences.getScaleDevice(this);
        if (configuredDevice == null) {
            Log.w(TAG, "no scale configured");
            // With no scale configured, any open connection is cancelled and the check repeats in
            // seven seconds, so a device configured later is picked up without another call.
            if (connection != null) {
                Log.d(TAG, "close existing connection");
                connection.cancel();
            }
            handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
            return;
        }
        if (connection != null) {
            // The same device already has a read task; return without scheduling anything, since
            // that task's end or cancellation schedules the next attempt.
            if (configuredDevice.equals(connection.getDeviceAddress())) {
                Log.d(TAG, "allready connected to device");
                return;
            }
            Log.d(TAG, "close existing connection");
            connection.cancel();
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null) {
            setCurrentState(ConnectionState.CONFIGURATION_ERROR, "kein Bluetooth");
            Log.w(TAG, "no bluetooth");
            handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
            return;
        }
        if (!bluetooth.isEnabled()) {
            Log.w(TAG, "bluetooth disabled");
            setCurrentState(ConnectionState.CONFIGURATION_ERROR, "Bluetooth nicht aktiviert");
            handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
            return;
        }
        // Only bonded devices are searched, so a scale that is in range but not paired ends in the
        // "keine Waage gefunden" error.
        Set<BluetoothDevice> devices = bluetooth.getBondedDevices();
        boolean found = false;
        for (BluetoothDevice dev : devices) {
            if (dev.getAddress().equals(configuredDevice)) {
                Log.d(TAG, "starting " + dev.getName());
                setCurrentState(ConnectionState.CONNECTING, null);
                // The connect task runs on the thread pool and its result arrives in
                // MyConnectTask.onPostExecute; until then connection stays null, so another
                // connect() call in the meantime starts a second attempt.
                new MyConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dev);
                found = true;
            }
        }
        if (!found) {
            setCurrentState(ConnectionState.CONFIGURATION_ERROR, "keine Waage gefunden");
            handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
        }
    }

    class MyConnectTask extends ConnectTask {

        @Override
        protected void onPostExecute(BluetoothSocket socket) {
            if (socket != null) {
                // waits off the main thread, and not for a scale that was disconnected meanwhile
                handler.postDelayed(() -> {
                    if (!doReconnect) {
                        try {
                            socket.close();
                        } catch (IOException ignore) {
                        }
                        return;
                    }
                    // Device address and name come from the connect task, so the new read task
                    // reports the device that was just connected.
                    connection = new MyReadWeightTask(getDeviceAddress(), getDeviceName());
                    connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, socket);
                }, 2000);
            } else {
                // No socket means the attempt failed; the state falls back to DISCONNECTED and the
                // next try runs in seven seconds.
                setCurrentState(ConnectionState.DISCONNECTED, null);
                handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
            }
        }

    }

    class MyReadWeightTask extends JaboReadWeightTask {

        protected MyReadWeightTask(String deviceAddress, String deviceName) {
            super(deviceAddress, deviceName);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // values[0] carries the status as an Integer; with STATUS_OK, values[1] carries the
            // raw text of one reading.
            int status = (Integer)values[0];
            if (status == STATUS_OK) {
                updateRawWeight((String)values[1]);
                // A good reading marks the link CONNECTED and any other status marks it
                // COMMUNICATION_ERROR; both become visible at the next status broadcast.
                setCurrentState(ConnectionState.CONNECTED, null);
            } else {
                Log.d(TAG, "status " + status);
                setCurrentState(ConnectionState.COMMUNICATION_ERROR, null);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            // A read task that ends by itself counts as DISCONNECTED, while one ended by cancel()
            // counts as COMMUNICATION_ERROR; both clear connection and schedule a reconnect.
            Log.d(TAG, "connection closed");
            connection = null;
            setCurrentState(ConnectionState.DISCONNECTED, null);
            handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
        }

        @Override
        protected void onCancelled(Void unused) {
            Log.d(TAG, "connection canceled");
            connection = null;
            setCurrentState(ConnectionState.COMMUNICATION_ERROR, null);
            handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
        }

    }

    /**
     * Sends the state as the ordinal of ConnectionState plus the optional description, then
     * re-arms itself. Once started by onCreate, the cycle repeats every five seconds until
     * onDestroy removes the message. Reordering the enum changes the stateId that receivers see.
     */
    void publishCurrentState() {
        Intent intent = new Intent("ch.torsatec.mdc.reporting.Scale.state");
        intent.putExtra("stateId", currentState.ordinal());
        if (currentStateTxt != null) {
            intent.putExtra("description", currentStateTxt);
        }
        sendBroadcast(intent);
        handler.removeMessages(MSG_PUBLISH_STATUS);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_PUBLISH_STATUS), PUBLISH_STATUS_INTERVALL);
    }

    // parses the last number in the raw scale output, scanning from the end
    void updateRawWeight(String rawWeight) {
        // Trace for "W: 12.5 kg": 'g', 'k' and the space are skipped because no digit was seen
        // yet. '5' gives value 5 and decimalPlaces 1. '.' clears foundDecimal, so later digits no
        // longer count as places. '2' and '1' raise value to 125, and the next space ends the
        // scan. The result is 125 / 10^1 = 12.5. A comma works like the point, and a '-' met
        // before the scan stops makes the value negative, even when it follows the number.
        char[] chars = rawWeight.toCharArray();
        long value = 0;
        int decimalPlaces = 0;
        boolean foundDecimal = true;
        boolean foundWholeNumber = false;
        long multiplier = 1;
        int sign = 1;
        for (int i = chars.length - 1; i >= 0; i--) {
            if (chars[i] == '-') {
                sign = -1;
            } else if (chars[i] == '.' || chars[i] == ',') {
                foundDecimal = false;
            } else if (chars[i] >= '0' && chars[i] <= '9') {
                value += (chars[i] - '0') * multiplier;
                multiplier *= 10;
                if (foundDecimal) {
                    decimalPlaces += 1;
                }
                foundWholeNumber = true;
            } else if (foundWholeNumber) {
                break;
            }
        }
        // Text without any digit yields no broadcast and leaves lastWeight unchanged.
        if (!foundWholeNumber) {
            return;
        }
        double weight = sign * value;
        // foundDecimal stays true when no separator was met, so whole numbers keep value as it is
        // and decimalPlaces is ignored; for example, "250" gives 250.0.
        if (!foundDecimal) {
            weight = weight / Math.pow(10, decimalPlaces);
        }
        Intent intent = new Intent("ch.torsatec.mdc.reporting.Scale.weight");
        intent.putExtra("currentWeight", weight);
        sendBroadcast(intent);
        // Fires only on the step from above 0.1 to at most 0.1, for example 3.2 followed by 0.0,
        // and not on each further empty reading.
        if (lastWeight > 0.1 && weight <= 0.1) {
            intent = new Intent("ch.torsatec.reporting.collapseReports");
            sendBroadcast(intent);
        }
        lastWeight = weight;
    }

    /**
     * Only stores the state; receivers learn it at the next publishCurrentState, up to five
     * seconds later.
     */
    void setCurrentState(ConnectionState state, String descriptionTxt) {
        currentState = state;
        currentStateTxt = descriptionTxt;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        publishCurrentState();
    }

    @Override
    protected void onScreenOff() {
    }

    @Override
    protected void onScreenOn() {
    }

    @Override
    public void onDestroy() {
        // disconnect() clears doReconnect first, so an onCancelled that arrives after the messages
        // are removed still posts MSG_CONNECT, but the handler ignores it.
        disconnect();
        if (handler != null) {
            handler.removeMessages(MSG_PUBLISH_STATUS);
            handler.removeMessages(MSG_CONNECT);
        }
        super.onDestroy();
    }

    @Override
    public void disconnect() {
        // With doReconnect false, a socket that arrives during the two-second wait is closed
        // instead of read.
        doReconnect = false;
        if (connection != null) {
            connection.cancel();
        }
    }

}
