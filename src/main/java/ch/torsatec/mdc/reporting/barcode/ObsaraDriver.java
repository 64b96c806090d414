/*
 * Drives a barcode scanner through a separately installed reader service reached over a bound
 * binder interface. The constructor binds to that service. Once connected, it registers a
 * callback, creates an UploadTool and, if Preferences holds a scanner device, connects to it with
 * auto-connect on. readSingleBarcode arms READ_SINGLE, and the next onDataRead delivers one code
 * to BarcodeReaderService and returns to IDLE. readMultipleBarcodes instead fetches buffered codes
 * in a background UploadTask, and destroy undoes the registration, connection and binding.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.ServiceIntent;
import ch.torsatec.mdc.reporting.R;

import com.obsara.android.baracodamanager.IObsaraReaderService;
import com.obsara.android.baracodamanager.IObsaraReaderServiceCallback;
import com.obsara.android.baracodamanager.UploadTool;

import java.util.List;

class ObsaraDriver implements IBarcodeReaderDriver
{
	private static final String TAG = ObsaraDriver.class.getSimpleName();
	private static final String OBSARA_PACKAGE_NAME = "com.obsara.android.baracodamanager";
	private final BarcodeReaderService barcodeReaderService;

	private IObsaraReaderService obsaraService;
	private ServiceConnection obsaraServiceConnection;
	private IObsaraReaderServiceCallback.Stub obsaraServiceCallback;
	private State state = State.IDLE;
	/**
	 * This is null until the service connects, and null again after a setup failure or a
	 * disconnect; UploadTask checks for that before uploading.
	 */
	UploadTool uploadTool;

	public ObsaraDriver(BarcodeReaderService barcodeReaderService)
	{
		this.barcodeReaderService = barcodeReaderService;
		init();
	}

	private void init()
	{
		/*create the service callback*/
		obsaraServiceCallback = new IObsaraReaderServiceCallback.Stub()
		{
			@Override
			public void onConnectionStateChanged(int state)
			{
				// 0 = disconnected, 2 = connected, anything else = connecting
				if (state == 0)
				{
					Log.d(TAG, "scanner disconnected");
				}
				else if (state == 2)
				{
					Log.d(TAG, "scanner connected");
				}
				else
				{
					Log.d(TAG, "scanner connecting");
				}
				
				if (barcodeReaderService != null)
				{
					// Only connected or not connected is passed on, so every state other than 2,
					// including connecting, is reported as false.
					barcodeReaderService.connectionStateChanged(state == 2);
				}
			}

			@Override
			public void onAutoConnectChanged()
			{
			}

			@Override
			public void onDataRead(int type, String data)
			{
				Log.d(TAG, "onDataRead state: " + state.name() + " type: " + type + " data: " + data);

				// Data that arrives while no single read is armed, including during READ_MULTIPLE,
				// is not delivered; it only raises an error notification.
				if (state != State.READ_SINGLE)
				{
					NotificationHelper.notifiy(barcodeReaderService, 3, R.string.err_notification_title, R.string.err_scanner_invalid_state, 15000L);
				}
				else
				{
					String result = data;
					barcodeReaderService.onBarcodeRead(result, BarcodeItem.BarcodeType.UNKNOWN);
					// Going back to IDLE means each readSingleBarcode call yields at most one
					// barcode.
					state = State.IDLE;
				}
			}

			@Override
			public void onPrefixChanged()
			{
			}

			@Override
			public void onSuffixChanged()
			{
			}

			@Override
			public void onSeparatorChanged()
			{
			}

			@Override
			public void onApplicationAckChanged()
			{
			}

			@Override
			public void onReaderChanged()
			{
			}

			@Override
			public void onRawModeChanged()
			{
			}

			@Override
			public void onDataReadWithApplicationAck(int type, int appack, String data)
			{
			}

			@Override
			public void onImageRead(byte[] imageData)
			{

			}

			@Override
			public void onRawDataRead(byte[] bytes)
			{
				UploadTool tool = uploadTool;
				if (tool != null)
				{
					tool.onReceivedData(bytes);
				}
			}
		};

		obsaraServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				Log.d(TAG, "onServiceConnected");
				try
				{
					obsaraService = IObsaraReaderService.Stub.asInterface(service);

					// Application acknowledgement is switched off, and
					// onDataReadWithApplicationAck is left empty here.
					obsaraService.setApplicationAck(false);
					obsaraService.registerCallback(obsaraServiceCallback);
					uploadTool = new UploadTool(obsaraService);

					String device = Preferences.getScannerDevice(barcodeReaderService);
					// Without a stored device the service is bound but no scanner is connected, so
					// readSingleBarcode reports err_scanner_not_connected until a connection
					// exists.
					if (device != null)
					{
						obsaraService.setAutoConnect(true);
						obsaraService.connect(device);
						Log.d(TAG, "connecting");
					}
				}
				catch (RemoteException rex)
				{
					Log.w(TAG, rex.getMessage(), rex);
					SupportHelper.submitException(TAG, rex);

					// After a failed setup the driver acts as unbound: readSingleBarcode fails and
					// UploadTask finds no uploadTool.
					obsaraService = null;
					uploadTool = null;
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				obsaraService = null;
				// The connection is kept so that destroy still calls unbindService after the
				// service has gone.
				uploadTool = null;
				Log.d(TAG, "ObsaraService disconnected");
			}
		};

		Intent intent = new Intent(IObsaraReaderService.class.getName());

		Intent implicitIntent = ServiceIntent.createExplicitFromImplicitIntent(barcodeReaderService, intent);
		// The intent named after the reader-service interface goes through ServiceIntent before
		// binding, and BIND_AUTO_CREATE starts the service if it is not running.
		barcodeReaderService.bindService(implicitIntent, obsaraServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void destroy()
	{
		// These steps run only while the service is connected. If a RemoteException occurs part
		// way through, it is logged and the unbind below still happens.
		if (obsaraService != null)
		{
			try
			{
				obsaraService.setAutoConnect(false);
				obsaraService.unregisterCallback(obsaraServiceCallback);

				if (obsaraService.getConnectionState() != 0)
				{
					obsaraService.disconnect();
				}
				Log.d(TAG, "disconnected");
			}
			catch (RemoteException rex)
			{
				Log.w(TAG, "disconnect failed", rex);
			}
		}

		if (obsaraServiceConnection != null)
		{
			barcodeReaderService.unbindService(obsaraServiceConnection);
			obsaraServiceConnection = null;
			Log.d(TAG, "unbound");
		}
	}

	@Override
	public void readSingleBarcode() throws BarcodeReaderException
	{
		Log.d(TAG, "readSingleBarcode state: " + state.name());

		try
		{
			// A remote failure while reading the connection state is also reported as not
			// connected, with the RemoteException kept as the cause.
			if ((obsaraService == null) || (obsaraService.getConnectionState() != 2))
			{
				throw new BarcodeReaderException(R.string.err_scanner_not_connected);
			}
		}
		catch (RemoteException e)
		{
			throw new BarcodeReaderException(R.string.err_scanner_not_connected, e);
		}

		// Arming is allowed from IDLE, or again from READ_SINGLE, while READ_MULTIPLE makes the
		// call throw. Nothing is read here; the barcode arrives later through onDataRead.
		if (state != State.IDLE && state != State.READ_SINGLE)
		{
			throw new BarcodeReaderException(R.string.err_scanner_invalid_state);
		}

		state = State.READ_SINGLE;
	}

	@Override
	public void ping(final PingCallback callback)
	{
		// Always reports success without contacting the scanner, posted asynchronously to the main
		// thread; a null callback is ignored.
		if (callback != null)
		{
			Handler handler = new Handler(barcodeReaderService.getMainLooper());
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					callback.onSuccess();
				}
			});
		}
	}

	@Override
	public void readMultipleBarcodes()
	{
		state = State.READ_MULTIPLE;

		Log.d(TAG, "readMultipleBarcodes");
		// onPostExecute runs on the main thread. A null result, whether from a missing uploadTool,
		// a negative return code or an exception, delivers nothing; otherwise, for example,
		// "A1\nB2" becomes the two barcodes "A1" and "B2".
		UploadTask uploadTask = new UploadTask()
		{
			@Override
			protected void onPostExecute(String result)
			{
				Log.d(TAG, "barcodes uploaded");
				state = State.IDLE;

				if (result != null)
				{
					String[] barcodes = result.split("\n");
					barcodeReaderService.onBarcodesRead(barcodes);
				}
			}
		};

		uploadTask.execute();
	}

	@Override
	public void stopRead()
	{
		// This only logs and leaves the read state unchanged.
		Log.d(TAG, "stop Read");
	}

	/**
	 * Scans every installed application for the reader service's package name; a null context
	 * gives false.
	 */
	public static boolean isInstalled(Context context)
	{
		boolean result = false;

		if (context == null)
		{
			result = false;
		}
		else
		{
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo packageInfo : packages)
			{
				if (OBSARA_PACKAGE_NAME.equals(packageInfo.packageName))
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false leaves every key event to other handlers.
		return false;
	}

	private enum State
	{
		IDLE,
		READ_SINGLE,
		READ_MULTIPLE
	}

	class UploadTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... voids)
		{
			String result = null;

			if (uploadTool == null)
			{
				Log.w(TAG, "no uploadTool");
			}
			else
			{
				Log.d(TAG, "start upload");

				try
				{
					StringBuffer tmpbuf = new StringBuffer();
					// The uploaded codes are appended to tmpbuf, and a negative return value
					// leaves the result null.
					final int ret = uploadTool.UploadBufferedData(tmpbuf);
					if (ret < 0)
					{
						Log.w(TAG, "upload failed " + ret);
					}
					else
					{
						result = tmpbuf.toString();
					}
				}
				catch (Exception ex)
				{
					Log.w(TAG, "uploadException", ex);
				}
			}
			return result;
		}
	}
}
