/*
 * Shows a busy screen until an ACTION_CLOSE broadcast arrives and then finishes itself. The
 * receiver is registered in onCreate and unregistered in onDestroy, so it lives exactly as long as
 * the activity.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import ch.torsatec.mdc.reporting.R;

public class BusyActivity extends Activity {
	static final String TAG = BusyActivity.class.getSimpleName();

	/**
	 * Other components broadcast this action to close the busy screen.
	 */
	public static final String ACTION_CLOSE = "ch.torsatec.mdc.BusyActivity.Close";

	BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutInflater().inflate(R.layout.busy_screen, null));
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "close received");
				finish();
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CLOSE);
		
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver stays registered while the activity is paused or stopped, so a close sent
		// then still finishes it.
		if(receiver!=null)
			unregisterReceiver(receiver);
	}
}
