/*
 * Runs a background loop that reads bytes from a connected Bluetooth socket, splits them into
 * lines ending in LF, and publishes each line with STATUS_OK. Each read runs on an executor thread
 * so it can be abandoned after PksaScaleService.RESOLUTION milliseconds; this reports
 * STATUS_TIMEOUT while the socket is still connected. A disconnect, an interruption, or too many
 * failed reads publishes STATUS_EXCEPTION and calls cancel, which closes the socket and cancels
 * the task.
 */
package ch.torsatec.mdc.reporting.scale.animals;

import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads weight lines from a PKSA scale over a Bluetooth socket.
 */
public class PksaReadWeightTask extends AsyncTask<BluetoothSocket, Object, Void> {

	private static final String TAG = "PksaReadWeightTask";
	private static byte STX = 2;
	private static byte CR = 13;
	private static byte LF = 10;
	/**
	 * Sent as the first progress value. A STATUS_OK update carries the completed line as the
	 * second value.
	 */
	public static int STATUS_OK = 0;
	public static int STATUS_TIMEOUT = 1;
	public static int STATUS_EXCEPTION = 2;
	private final String deviceAddress;
	private final String deviceName;
	private BluetoothSocket socket;
	OutputStream out;
	InputStream in;

	public PksaReadWeightTask(String deviceAddress, String deviceName) {
		this.deviceAddress = deviceAddress;
		this.deviceName = deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	@Override
	protected Void doInBackground(BluetoothSocket... params) {
		this.socket = params[0];

		// get/set streams
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "could not open socket", e);
			cancel();
			return null;
		}
		StringBuilder resultBuilder = new StringBuilder();

		// the read task is submitted so we can time the call out
		ExecutorService executorService = Executors.newCachedThreadPool();
		final byte[] buffer = new byte[1024];
		final Callable<Integer> readTask = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return in.read(buffer);
			}
		};

		// holds the bytes read, or the number of failed reads since the last
		// successful one
		int bytes = 0;
		// pending read, kept across timeouts so only one read uses the stream
		Future<Integer> future = null;
		// read from socket
		while (true) {
			if (future == null) {
				future = executorService.submit(readTask);
			}
			try {
				bytes = future.get(PksaScaleService.RESOLUTION,
						TimeUnit.MILLISECONDS);
				future = null;
			} catch (TimeoutException e) {
				// The pending read is kept for the next wait. The connection state then decides
				// whether the quiet period is an idle scale or a lost link.
				if (params[0].isConnected()) {
					// timed out - the read stays pending
					publishProgress(STATUS_TIMEOUT);
				} else {
					Log.d(TAG, "socket disconnected");
					publishProgress(STATUS_EXCEPTION);
					executorService.shutdownNow();
					cancel();
					return null;
				}
				continue;
			} catch (InterruptedException e) {
				Log.d(TAG, "interrupted exception");
				publishProgress(STATUS_EXCEPTION);
				executorService.shutdownNow();
				cancel();
				return null; // no retry
			} catch (ExecutionException e) {
				Log.d(TAG, "read exception", e);
				future = null;
				// limit read retries to 5
				bytes++;
				if (bytes > 5) {
					publishProgress(STATUS_EXCEPTION);
					executorService.shutdownNow();
					cancel();
					return null;
				} else {
					// wait before retrying
					try {
						Thread.sleep(2000);
					} catch (InterruptedException ignore) {
						Thread.currentThread().interrupt();
					}
					continue;
				}
			}

			// A line may span several reads because resultBuilder is kept between them. Each byte
			// becomes one char, and CR is dropped, so CR LF and a bare LF end lines the same way.
			for (int i = 0; i < bytes; i++) {
				if (buffer[i] == LF) {
					publishProgress(STATUS_OK, resultBuilder.toString());
					resultBuilder = new StringBuilder();
				} else if (buffer[i] == CR) {
					// ignore
				} else {
					resultBuilder.append((char) buffer[i]);
				}
			}
			bytes = 0;
		}
	}

	public synchronized void cancel() {
		if (this.socket != null) {
			try {
				this.socket.close();
				Log.d(TAG, "socket closed");
				// Clearing the field makes a second cancel call skip the close.
				this.socket = null;
			} catch (IOException e) {
				Log.e(TAG, "close socket failed", e);
			}
		}
		super.cancel(true);
	}

}
