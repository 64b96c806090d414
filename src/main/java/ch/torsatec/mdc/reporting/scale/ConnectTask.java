package ch.torsatec.mdc.reporting.scale;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens a serial (RFCOMM, SPP) connection to a paired scale in the background. The result is the
 * connected socket, or null if it could not be opened; subclasses take it in onPostExecute.
 */
public abstract class ConnectTask extends AsyncTask<BluetoothDevice, Void, BluetoothSocket> {
	private static final String TAG = ConnectTask.class.getSimpleName();

	/** The serial port profile. */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private volatile String deviceAddress;
	private volatile String deviceName;

	@Override
	protected BluetoothSocket doInBackground(BluetoothDevice... devices) {
		BluetoothDevice device = devices[0];
		deviceAddress = device.getAddress();
		deviceName = device.getName();
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return socket;
		} catch (IOException e) {
			Log.w(TAG, "could not connect to " + deviceAddress, e);
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignore) {
				}
			}
			return null;
		}
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
