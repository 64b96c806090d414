/*
 * Lets the user step a whole-number count up or down and returns it to the caller together with a
 * timestamped text log of every step. onCreate wires the four buttons, then seeds the log and
 * count from the launching intent. add changes the count, appends one log line and calls updateUi,
 * which copies the log and count into the two text views. OK returns quantity and details as
 * result extras, while cancel returns an empty result. The log, count, unit and title are written
 * to the saved state bundle and read back in onRestoreInstanceState, which Android calls after
 * onCreate, so saved values replace those taken from the intent.
 */
package ch.torsatec.mdc.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class CounterActivity extends Activity {
	public static final String KEY_TITLE = "title"; //$NON-NLS-1$
	public static final String KEY_UOM = "Uom"; //$NON-NLS-1$
	public static final String KEY_DETAILS = "details"; //$NON-NLS-1$
	public static final String KEY_QUANTITY = "quantity"; //$NON-NLS-1$

	/**
	 * Pads to at least two digits: 4 shows as "04", 123 as "123" and -1 as "-01".
	 */
	private static final NumberFormat NF = new DecimalFormat("##00"); //$NON-NLS-1$
	private static final DateFormat DF = DateFormat.getDateTimeInstance(
		DateFormat.MEDIUM, DateFormat.MEDIUM);
	private static final String TAG = CounterActivity.class.getSimpleName();

	private ImageButton okButton;
	private ImageButton cancelButton;
	private ImageButton minusButton;
	private ImageButton plusButton;
	private TextView detailsView;
	private TextView countView;

	/**
	 * Current count, changed only by add in steps of one, with no lower bound, so it can go below
	 * zero.
	 */
	int count;
	/**
	 * Log shown in the details view and returned as the details extra; add appends one line per
	 * step.
	 */
	StringBuilder details;
	/**
	 * Unit written after each logged count; it is set only from the intent or from saved state.
	 */
	private String uom;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.counter);

		if (getIntent() != null
			&& getIntent().getExtras().containsKey("title")
			&& getIntent().getExtras().getString("title") != null) {
			setTitle(getIntent().getExtras().getString("title"));
		}

		okButton = (ImageButton)findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent data = new Intent();
				data.putExtra("quantity", count); //$NON-NLS-1$
				data.putExtra("details", details.toString()); //$NON-NLS-1$
				setResult(RESULT_OK, data);
				CounterActivity.this.finish();
			}
		});
		cancelButton = (ImageButton)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent data = new Intent();
				setResult(RESULT_CANCELED, data);
				CounterActivity.this.finish();
			}
		});
		minusButton = (ImageButton)findViewById(R.id.btn_minus);
		minusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				add(-1);
			}
		});
		plusButton = (ImageButton)findViewById(R.id.btn_plus);
		plusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				add(1);
			}
		});

		if (getIntent() != null && getIntent().getExtras().containsKey(KEY_UOM)) {
			uom = getIntent().getExtras().getString(KEY_UOM, "");
		}

		count = 0;
		details = new StringBuilder();

		detailsView = (TextView)findViewById(R.id.details);
		countView = (TextView)findViewById(R.id.count);

		// Details and quantity are taken from the intent only together, and only when the trimmed
		// details are longer than one character; otherwise the count starts at 0 with an empty
		// log.
		if (getIntent() != null
			&& getIntent().getExtras().containsKey(KEY_DETAILS)
			&& getIntent().getExtras().getString(KEY_DETAILS) != null) {
			final String details = getIntent().getExtras().getString(KEY_DETAILS);
			if (details.trim().length() > 1) {
				this.details.append(details);
				count = getIntent().getIntExtra(KEY_QUANTITY, 0);
			}
		}

		updateUi();
	}

	protected void add(int i) {
		count += i;
		// Each step adds one line; for example, pressing minus at count 3 with unit "kg" appends
		// the current date and time followed by " (-1) = 02 kg".
		this.details.append(DF.format(new Date()));
		if (i<0)
			this.details.append(" (-1) = "); //$NON-NLS-1$
		else
			this.details.append(" (+1) = "); //$NON-NLS-1$
		this.details.append(NF.format(count) + " " + uom); //$NON-NLS-1$
		this.details.append('\n');
		updateUi();
	}

	protected void updateUi() {
		detailsView.setText(details);
		countView.setText(NF.format(count));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString(KEY_DETAILS, details.toString());
		outState.putInt(KEY_QUANTITY, count);
		outState.putString(KEY_UOM, uom);
		outState.putString(KEY_TITLE, getTitle().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// The unit is read back only when details were saved as well; onSaveInstanceState always
		// writes both keys.
		if (savedInstanceState.containsKey(KEY_DETAILS)
			&& savedInstanceState.containsKey(KEY_UOM)) {
			uom = savedInstanceState.getString(KEY_UOM);
		}
		if (savedInstanceState.containsKey(KEY_TITLE)) {
			setTitle(savedInstanceState.getString(KEY_TITLE));
		}
		if (savedInstanceState.containsKey(KEY_DETAILS)) {
			// replace the details already taken from the intent in onCreate
			details.setLength(0);
			details.append(savedInstanceState.getString(KEY_DETAILS));
		}
		if (savedInstanceState.containsKey(KEY_QUANTITY)) {
			count = savedInstanceState.getInt(KEY_QUANTITY);
		}

		updateUi();

		super.onRestoreInstanceState(savedInstanceState);
	}
}
