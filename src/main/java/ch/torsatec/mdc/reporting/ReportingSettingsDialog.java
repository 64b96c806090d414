/*
 * No layout exists until the business has been loaded in the background. That result decides
 * between the code prompt and showSettings, which builds the whole screen in code. Settings are
 * written through the Preferences editor with apply as soon as they change. The reporter row is
 * filled by showReporter, which reads the stored reporter again after each change. The loaded
 * business is kept in a field because the reporter picker needs its id.
 */
package ch.torsatec.mdc.reporting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.activity.PickContact;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The reporting settings of this device: its fixed reporter (an employee of the business, or none
 * so that each report asks for one), its equipment (a resource of the business) and whether all
 * scheduled orders are offered. When the business protects its settings, its code is asked first.
 * Each change is stored at once; a new reporter or equipment refreshes the home-screen widget.
 */
public class ReportingSettingsDialog extends Activity {
	/**
	 * Request code matched in onActivityResult for the contact picker.
	 */
	private static final int PICK_REPORTER = 1;

	private LoadBusinessTask.BusinessData business;
	private TextView reporterName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		new LoadBusinessTask(this) {
			@Override
			protected void onPostExecute(BusinessData result) {
				business = result;
				// A missing business and an empty protection string both mean no code is asked.
				String protection = business != null ? business.getSettingsProtection() : null;
				if (protection == null || protection.isEmpty()) {
					showSettings();
				} else {
					askCode(protection);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void askCode(final String protection) {
		final EditText code = new EditText(this);
		code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new MdcAlertDialogBuilder(this);
		builder.setTitle(R.string.settings_code);
		builder.setView(code);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The entered code must equal the protection text exactly. A wrong code ends the
				// activity with a message and no second try.
				if (protection.equals(code.getText().toString())) {
					showSettings();
				} else {
					Toast.makeText(ReportingSettingsDialog.this, R.string.settings_wrong_code, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// Not cancelable, so the dialog can only be left through its buttons; each of them either
		// shows the settings or finishes.
		builder.setCancelable(false);
		builder.show();
	}

	private void showSettings() {
		TextView reporterLabel = new TextView(this);
		reporterLabel.setText(R.string.label_reporter);
		reporterName = new TextView(this);
		Button pick = new Button(this);
		pick.setText(R.string.settings_choose);
		// employees are the contacts of the business' group
		pick.setEnabled(business != null);
		// Only reachable while business is non-null, because the button is disabled otherwise. The
		// business id limits the choice, and the current reporter is passed in.
		pick.setOnClickListener(v -> PickContact.pickContact(this, PICK_REPORTER, business.getId(),
				getString(R.string.title_select_reporter), Preferences.getReporterId(this), false));
		Button none = new Button(this);
		none.setText(R.string.settings_none);
		none.setOnClickListener(v -> setReporter(null));
		LinearLayout reporterRow = new LinearLayout(this);
		// Zero width with weight 1 lets the name take the space the two buttons leave.
		reporterRow.addView(reporterName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		reporterRow.addView(pick);
		reporterRow.addView(none);
		showReporter();

		CheckBox allOrders = new CheckBox(this);
		allOrders.setText(R.string.settings_show_all_disposed_orders);
		allOrders.setChecked(Preferences.isShowAllDisposedOrders(this));
		allOrders.setOnCheckedChangeListener((view, on) -> Preferences.getEditor(this).setShowAllDisposedOrders(on).apply());

		TextView equipmentLabel = new TextView(this);
		equipmentLabel.setText(R.string.label_equipment);
		final List<String> resourceIds = new ArrayList<>();
		final List<String> labels = new ArrayList<>();
		// resourceIds and labels are parallel lists. The null at index 0 pairs with the none row,
		// so a list position maps straight to an id.
		resourceIds.add(null);
		labels.add(getString(R.string.settings_none));
		Cursor c = getContentResolver().query(Configuration.Resource.CONTENT_URI,
				new String[] { Configuration.Resource.SERVER_ID, Configuration.Resource.NAME }, null, null,
				Configuration.Resource.SORT_KEY);
		try {
			while (c.moveToNext()) {
				resourceIds.add(c.getString(0));
				labels.add(c.getString(1));
			}
		} finally {
			c.close();
		}
		ListView equipment = new ListView(this);
		equipment.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		equipment.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
		// indexOf(null) is 0, so a device with no stored equipment shows none checked.
		equipment.setItemChecked(resourceIds.indexOf(Preferences.getResourceId(this)), true);
		equipment.setOnItemClickListener((parent, view, position, id) -> {
			// Picking the none row stores null.
			Preferences.getEditor(this).setResourceId(resourceIds.get(position)).apply();
			updateWidget();
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(reporterLabel);
		root.addView(reporterRow);
		root.addView(allOrders);
		root.addView(equipmentLabel);
		// Height 0 with weight 1 gives the list all the height left below the other rows.
		root.addView(equipment, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// public: PickContact returns a single employee by calling this directly
		if (requestCode == PICK_REPORTER && resultCode == RESULT_OK) {
			setReporter(data.getStringExtra(PickContact.SERVER_ID_KEY));
		}
	}

	/**
	 * Order matters: the reporter is stored before showReporter reads it back from the
	 * preferences.
	 */
	private void setReporter(String reporterId) {
		Preferences.getEditor(this).setReporterId(reporterId).apply();
		updateWidget();
		showReporter();
	}

	/**
	 * The name lookup runs off the main thread, and its result is set into the row when it ends.
	 */
	private void showReporter() {
		final String reporterId = Preferences.getReporterId(this);
		if (reporterId == null) {
			reporterName.setText(R.string.settings_none);
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Contacts.getDisplayName(reporterId, ReportingSettingsDialog.this);
			}

			@Override
			protected void onPostExecute(String name) {
				reporterName.setText(name);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void updateWidget() {
		// Restricted to this package, so only the app's own receivers get the update.
		sendBroadcast(new Intent(AmacosWidget.WIDGET_UPDATE_INTENT).setPackage(getPackageName()));
	}
}
