/*
 * Shows facts about the installation on one screen. The version and account are set at once while
 * the layout is built. The business name, reporter, equipment and last sync time are looked up on
 * a background thread and written into their text views when that work finishes. The OK button
 * only closes the screen.
 */
package ch.torsatec.mdc.reporting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows what this installation is: the app's version, the device account, the business, the
 * reporter and equipment set for this device, and when the data was last synchronized.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.info);

		((TextView) findViewById(R.id.info_version)).setText(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
		((TextView) findViewById(R.id.info_account)).setText(TorsatecAccount.getAccountId(this));

		final ImageButton okButton = findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs on the thread pool rather than the serial default executor, so it does not wait
		// behind other tasks. The array slots 0 to 3 are business, reporter, equipment and last
		// sync, in the order onPostExecute reads them; a null slot leaves its text view empty.
		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				LoadBusinessTask.BusinessData business = LoadBusinessTask.getBusinessData(InfoActivity.this);
				String reporterId = Preferences.getReporterId(InfoActivity.this);
				String resourceId = Preferences.getResourceId(InfoActivity.this);
				// since is used as the milliseconds elapsed since the last sync, with
				// Long.MAX_VALUE meaning there was none. Subtracting it from the current time
				// gives the moment of the sync, e.g. 3,600,000 shows the time one hour ago.
				long since = TorsatecAccount.lastSyncSince(InfoActivity.this);
				return new String[] {
						business != null ? business.getName() : null,
						reporterId != null ? Contacts.getDisplayName(reporterId, InfoActivity.this) : null,
						resourceId != null ? Configuration.getResourceName(resourceId, InfoActivity.this) : null,
						since != Long.MAX_VALUE ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
								.format(new Date(System.currentTimeMillis() - since)) : getString(R.string.info_never) };
			}

			@Override
			protected void onPostExecute(String[] values) {
				((TextView) findViewById(R.id.info_business)).setText(values[0]);
				((TextView) findViewById(R.id.info_reporter)).setText(values[1]);
				((TextView) findViewById(R.id.info_equipment)).setText(values[2]);
				((TextView) findViewById(R.id.info_last_sync)).setText(values[3]);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
