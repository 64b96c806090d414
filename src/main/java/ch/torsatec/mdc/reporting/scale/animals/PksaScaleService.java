/*
 * Keeps a Bluetooth connection to the one bonded scale whose address is stored in the preferences,
 * turns its raw readings into an averaged weight with a stability flag, and broadcasts both the
 * weight and the connection state. connect() finds the device and starts a MyConnectTask, whose
 * socket is handed, after a delay, to a MyReadWeightTask. That task's progress callbacks feed
 * updateRawWeight and setCurrentState. All timing goes through one Handler: reconnect retries,
 * status broadcasts and, while connected, weight broadcasts. connection, currentState and
 * doReconnect are shared between these callbacks, and disconnect() clears doReconnect so that
 * queued reconnects and delayed read starts do nothing.
 */
package ch.torsatec.mdc.reporting.scale.animals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.reporting.scale.ConnectTask;
import ch.torsatec.mdc.reporting.scale.ConnectionState;
import ch.torsatec.mdc.reporting.scale.ScaleService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PksaScaleService extends ScaleService {
	public static final Long RESOLUTION = 350L;

	static final String TAG = PksaScaleService.class.getSimpleName();

	/**
	 * delay between weight publishing while connected
	 */
	private static final long PUBLISH_WEIGHT_INTERVALL = 500;
	/**
	 * delay between status publishing
	 */
	private static final long PUBLISH_STATUS_INTERVALL = 5000;
	/**
	 * delay before reconnecting after connection lost.
	 */
	private static final long RECONNECT_INTERVALL = 7000;
	private static final int MSG_CONNECT = 1;
	private static final int MSG_PUBLISH_STATUS = 2;
	private static final int MSG_PUBLISH_WEIGHT = 3;

	/**
	 * The running read task, or null when none is running; it is set only when a read task starts
	 * and is cleared again in that task's end callbacks.
	 */
	MyReadWeightTask connection = null;
	ConnectionState currentState = ConnectionState.DISCONNECTED;
	String currentStateTxt = null;
	boolean doReconnect = true;

	/**
	 * A MSG_CONNECT that arrives after disconnect() is ignored because doReconnect is false, which
	 * ends the retry loop.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CONNECT && doReconnect) {
				connect();
			} else if (msg.what == MSG_PUBLISH_STATUS) {
				publishCurrentState();
			} else if (msg.what == MSG_PUBLISH_WEIGHT) {
				publishWeight();
			}
		}
	};


	/**
	 * holds the last weights.
	 * <p>
	 * Irrelevant items are removed automatically
	 */
	private final List<Weight> lastWeights = new ArrayList<Weight>();

	/**
	 * the current (averaged) weight
	 */
	private double currentWeight = 0;

	/** is #currentWeight stable? */
	private boolean currentWeightIsStable = false;


	@Override
	public void connect() {
		// Set first so that retry messages scheduled below are accepted by the handler again.
		doReconnect = true;

		// switch on status publishing
		handler.removeMessages(MSG_PUBLISH_STATUS);
		// Removing before sending keeps at most one status message pending.
		handler.sendMessageDelayed(Message.obtain(handler, MSG_PUBLISH_STATUS), PUBLISH_STATUS_INTERVALL);

		String defaultScale = Preferences.getScaleDevice(PksaScaleService.this);
		if (defaultScale == null) {
			Log.w(TAG, "no scale configured");
			if (connection != null) {
				Log.d(TAG, "close existing connection");
				connection.cancel();
			}
			return;
		}
		// do we have an connection?
		if (connection != null) {
			// The same device is already being read, so no second connect task is started.
			if (defaultScale.equals(connection.getDeviceAddress())) {
				Log.d(TAG, "allready connected to device");
				return;
			}
			// close connection in background.
			Log.d(TAG, "close existing connection");
			// The old task's end callbacks later clear connection and schedule a MSG_CONNECT of
			// their own.
			connection.cancel();
		}
	
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			setCurrentState(ConnectionState.CONFIGURATION_ERROR, "kein Bluetooth");
			Log.w(TAG, "no bluetooth");
			// Retried after RECONNECT_INTERVALL, so Bluetooth that appears later is picked up
			// without user action.
			handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
			return;
		}
		if (!adapter.isEnabled()) {
			Log.w(TAG, "bluetooth disabled");
			setCurrentState(ConnectionState.CONFIGURATION_ERROR, "Bluetooth nicht aktiviert");
			handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
			return;
		}

		boolean connected = false;
		// Only bonded devices are searched, so a scale that is in range but not paired ends in the
		// "keine Waage gefunden" error and a retry.
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (device.getAddress().equals(defaultScale)) {
				// connect to default scale
				Log.d(TAG, "starting " + device.getName());
				connected = true;
				setCurrentState(ConnectionState.CONNECTING, null);
				// open connection (and start reading)
				new MyConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
			}
		}
		if (!connected) {
			setCurrentState(ConnectionState.CONFIGURATION_ERROR, "keine Waage gefunden");
			handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		publishCurrentState();
	}
	
	@Override
	public void onDestroy() {
		disconnect();
		
		// remove pending messages from handler
		if (handler != null) {
			handler.removeMessages(MSG_PUBLISH_STATUS);
			handler.removeMessages(MSG_CONNECT);
			handler.removeMessages(MSG_PUBLISH_WEIGHT);
		}

		super.onDestroy();
	}

	void setCurrentState(ConnectionState status, String text) {
		// The weight loop is started only on the change into CONNECTED, so repeated CONNECTED
		// updates from each reading do not keep pushing the first broadcast back.
		if (status == ConnectionState.CONNECTED && currentState != ConnectionState.CONNECTED) {
			handler.removeMessages(MSG_PUBLISH_WEIGHT);
			handler.sendMessageDelayed(Message.obtain(handler, MSG_PUBLISH_WEIGHT), PUBLISH_WEIGHT_INTERVALL);
		}

		currentState = status;
		currentStateTxt = text;
	}

	/**
	 * Broadcasts the current state.
	 * <p>
	 * While the screen is on, the broadcast is repeated after a specific intervall.
	 */
	void publishCurrentState() {
		Intent intent = new Intent("ch.torsatec.mdc.reporting.Scale.state");
		// The state is sent as the enum ordinal, so receivers must decode it with the same
		// ConnectionState order.
		intent.putExtra("stateId", currentState.ordinal());
		if (currentStateTxt != null) {
			intent.putExtra("description", currentStateTxt);
		}
		sendBroadcast(intent);

		handler.removeMessages(MSG_PUBLISH_STATUS);
        // With the screen off the repetition stops until connect() or another call here starts it
        // again.
        if(isScreenOn()) {
            handler.sendMessageDelayed(Message.obtain(handler, MSG_PUBLISH_STATUS), PUBLISH_STATUS_INTERVALL);
        }
	}

	@Override
	public void disconnect() {
		doReconnect = false;
		if (connection != null) {
			connection.cancel();
		}
	}
	
	/**
	 * parse the integer from raw weight without any checks for reasonableness or inform other
	 * threads. Therefore, the weight might be 0 or negative or whatever garbage
	 */
	protected void updateRawWeight(String rawWeight) {
		// Scans right to left, adding each digit at a growing place value; a '.' discards what was
		// read so far, a '-' anywhere makes the result negative, and all other characters are
		// skipped. Example "-12.5 kg": 'g', 'k' and ' ' are skipped, '5' gives 5, '.' resets to 0,
		// '2' then '1' give 12, and '-' gives -12.
		int sign = 1;
		char[] chars = rawWeight.toCharArray();
		long digitValue = 1;
		long weight = 0;
		boolean foundDigit = false;
		for (int x = chars.length - 1; x >= 0; x--) {
			if (chars[x] == '-') {
				sign = -1;
			} else if (chars[x] == '.') {
				// the digits so far were decimals: only the integer is kept
				weight = 0;
				digitValue = 1;
			} else if (chars[x] >= '0' && chars[x] <= '9') {
				foundDigit = true;
				weight += digitValue * (chars[x] - 48);
				digitValue *= 10;
			}
		}
		// A reading without digits adds no sample and leaves the current weight and stability
		// unchanged.
		if (!foundDigit) {
			return;
		}

		long currentTime = System.currentTimeMillis();
		lastWeights.add(new Weight(sign * weight, currentTime));

		// Samples older than the detection period are dropped below, so the average covers only
		// that time window.
		long relevantTimeStart = currentTime - Preferences.getConstantWeightDetectionPeriod(this);

		int count = 0;
		double sum = 0;
		for (Iterator<Weight> iter = lastWeights.iterator(); iter.hasNext();) {
			Weight weightEntry = iter.next();
			if (weightEntry.timestamp < relevantTimeStart) {
				iter.remove();
			} else {
				sum += weightEntry.weight;
				count++;
			}
		}
		// As long as the period is not negative, the sample just added is inside the window, so
		// count is at least 1.
		currentWeight = sum / count;

		// The variance setting is in per mille of the average; with an average of 500 and a
		// setting of 10, the allowed range is 495 to 505.
		double maxDiffAllowed = currentWeight * Preferences.getConstantWeightDetectionVariance(this) / 1000;
		double referenceWeightMin = currentWeight - maxDiffAllowed;
		double referenceWeightMax = currentWeight + maxDiffAllowed;

		// stable only if all remaining weights are within maxDiffAllowed
		// of currentWeight
		currentWeightIsStable = true;
		for (Weight weightEntry : lastWeights) {
			if (weightEntry.weight >= referenceWeightMin
					&& weightEntry.weight <= referenceWeightMax) {
				continue;
			}
			currentWeightIsStable = false;
			break;
		}
	}

	/**
	 * Sends the latest average and stability flag and reschedules itself only while CONNECTED;
	 * setCurrentState restarts it when the state returns to CONNECTED.
	 */
	private void publishWeight() {
		Intent intent = new Intent("ch.torsatec.mdc.reporting.Scale.weight");
		intent.putExtra("currentWeight", currentWeight);
		intent.putExtra("constant", currentWeightIsStable);
		sendBroadcast(intent);

		if (currentState == ConnectionState.CONNECTED) {
			handler.sendMessageDelayed(Message.obtain(handler, MSG_PUBLISH_WEIGHT), PUBLISH_WEIGHT_INTERVALL);
		}
	}
	
	class MyReadWeightTask extends PksaReadWeightTask {

		protected MyReadWeightTask(String deviceAddress, String deviceName) {
			super(deviceAddress, deviceName);
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			// progress[0] is the status code, and for STATUS_OK progress[1] holds the raw reading
			// string.
			int status = (Integer) progress[0];
			if (status == PksaReadWeightTask.STATUS_OK) {
				String rawWeight = (String) progress[1];
				PksaScaleService.this.updateRawWeight(rawWeight);
				// Every good reading marks the state CONNECTED, so a reading after a
				// COMMUNICATION_ERROR restarts weight publishing.
				PksaScaleService.this.setCurrentState(ConnectionState.CONNECTED, null);
			} else {
				Log.d(TAG, "status " + status);
				PksaScaleService.this.setCurrentState(ConnectionState.COMMUNICATION_ERROR, null);
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "connection closed");
			// Clearing the reference lets the next connect() open a new connection instead of
			// treating this device as still connected.
			connection = null;
			PksaScaleService.this.setCurrentState(ConnectionState.DISCONNECTED, null);
			handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
		}
		
		@Override
		protected void onCancelled(Void result) {
			Log.d(TAG, "connection canceled");
			// After a cancel the state shows COMMUNICATION_ERROR and a retry is queued; that retry
			// is dropped if the cancel came from disconnect().
			connection = null;
			PksaScaleService.this.setCurrentState(ConnectionState.COMMUNICATION_ERROR, null);
			handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
		}

	}

	class MyConnectTask extends ConnectTask {

		@Override
		protected void onPostExecute(BluetoothSocket socket) {
			if (socket != null) {
				// wait before starting the read task, off the main thread, and not for a scale
				// that was disconnected meanwhile
				handler.postDelayed(() -> {
					// If disconnect() ran during the delay, the socket is closed here because no
					// read task will own it.
					if (!doReconnect) {
						try {
							socket.close();
						} catch (IOException ignore) {
						}
						return;
					}
					connection = new MyReadWeightTask(getDeviceAddress(), getDeviceName());
					// open connection (and start reading)
					connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, socket);
				}, 2000);
			} else {
				// A null socket means the connect attempt failed, so the state falls back to
				// DISCONNECTED and another attempt is queued.
				PksaScaleService.this.setCurrentState(ConnectionState.DISCONNECTED, null);
				handler.sendMessageDelayed(Message.obtain(handler, MSG_CONNECT), RECONNECT_INTERVALL);
			}
		}
		
	}


	/**
	 * One parsed reading together with the time it arrived; the timestamp decides when it leaves
	 * the averaging window.
	 */
	public static class Weight {
		/** milliseconds since 1970 */
		final long timestamp;
		final double weight;

		public Weight(double weight, long timestamp) {
			this.timestamp = timestamp;
			this.weight = weight;
		}

	}

}
