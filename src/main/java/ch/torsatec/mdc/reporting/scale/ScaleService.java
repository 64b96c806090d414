package ch.torsatec.mdc.reporting.scale;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Base of the services that talk to a Bluetooth scale. Clients bind to it and call connect(). By
 * default the connection is dropped while the screen is off and made again when it comes on;
 * a scale that must stay connected overrides onScreenOff/onScreenOn.
 */
public abstract class ScaleService extends Service {
	private static final String TAG = ScaleService.class.getSimpleName();

	public class ScaleBinder extends Binder {
		public ScaleService getService() {
			return ScaleService.this;
		}
	}

	private final IBinder binder = new ScaleBinder();

	private boolean screenOn = true;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Log.d(TAG, "screen off");
				screenOn = false;
				onScreenOff();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Log.d(TAG, "screen on");
				screenOn = true;
				onScreenOn();
			}
		}
	};

	/** Opens (or keeps) the connection to the scale set in the preferences. */
	public abstract void connect();

	/** Closes the connection and stops reconnecting. */
	public abstract void disconnect();

	@Override
	public void onCreate() {
		super.onCreate();
		screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public boolean isScreenOn() {
		return screenOn;
	}

	protected void onScreenOff() {
		disconnect();
	}

	protected void onScreenOn() {
		connect();
	}
}
