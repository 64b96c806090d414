/*
 * Shows a text field prefilled from the ADDRESS_KEY extra. It returns the edited text under the
 * same key with RESULT_OK, or RESULT_CANCELED with an empty intent. Screen orientation follows the
 * stored preference, set in onCreate and checked again in onResume.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.reporting.R;

public class EditAddress extends Activity {
	static final String TAG = EditAddress.class.getSimpleName();
	/**
	 * The same key carries the incoming text and the returned text.
	 */
	public static final String ADDRESS_KEY = "address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the orientation
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.edit_address);

		TextView edittext = findViewById(R.id.comment);
		// The field is prefilled only when the extra is present. Otherwise it keeps its layout
		// default.
		if (this.getIntent() != null && this.getIntent().getExtras() != null
				&& this.getIntent().getExtras().containsKey(ADDRESS_KEY))
			edittext.setText(this.getIntent().getExtras().getString(ADDRESS_KEY));

		final ImageButton btnok = findViewById(R.id.btn_ok);
		btnok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The field is looked up again at click time, so the text as currently edited is
				// returned.
				TextView edittext = findViewById(R.id.comment);
				Log.d(TAG, "return " + edittext.getText().toString());
				Intent retIntent = new Intent();
				retIntent.putExtra(ADDRESS_KEY, edittext.getText().toString());
				EditAddress.this.setResult(Activity.RESULT_OK, retIntent);
				EditAddress.this.finish();
			}
		});

		final ImageButton btncancel = findViewById(R.id.btn_cancel);
		btncancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent retIntent = new Intent();
				EditAddress.this.setResult(Activity.RESULT_CANCELED, retIntent);
				EditAddress.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume so that a preference changed while the screen was hidden takes
		// effect. The orientation is set only when it differs.
		int currentOrientation = getRequestedOrientation();
		int expectedOrientation = Preferences.getScreenOrientation(this);
		if (currentOrientation != expectedOrientation)
			setRequestedOrientation(expectedOrientation);

	}
}
