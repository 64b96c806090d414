/*
 * Times one or more intervals with start and stop buttons and returns their summed duration,
 * converted to the unit "min" or "h", together with a text table of the intervals. Finished
 * intervals live in two parallel lists of start and stop timestamps. startTime holds the running
 * interval's start and is null while the watch is idle. A Handler message re-posts itself every
 * second to refresh the hour, minute and second fields. updateDescription rebuilds the table from
 * the lists and computes the quantity; onCreate can refill the lists by parsing a table passed in
 * the intent, and the lists and running start survive through the saved state bundle.
 */
package ch.torsatec.mdc.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopWatchActivity extends Activity {
	/**
	 * Message code of the once-per-second tick; onPause and stopTimer cancel pending ticks by this
	 * code.
	 */
	static final int TIMER_MESSAGE = 1;
	public static final String KEY_TITLE = "title"; //$NON-NLS-1$
	public static final String KEY_UOM = "Uom"; //$NON-NLS-1$
	public static final String KEY_DETAILS = "details"; //$NON-NLS-1$
	public static final String KEY_QUANTITY = "quantity"; //$NON-NLS-1$

	private static final String KEY_CURRENT_STARTTIME = "currentStartTime"; //$NON-NLS-1$
	private static final String KEY_STOPTIMES = "stopTimes"; //$NON-NLS-1$
	private static final String KEY_STARTTIMES = "startTimes"; //$NON-NLS-1$

	/**
	 * First line of the table; when parsing details from the intent, onCreate discards the first
	 * line as this header.
	 */
	private static final String HEADER = "Start      Stop     Dauer"; //$NON-NLS-1$
	private static final String TOTAL0 = "Total               "; //$NON-NLS-1$

	private static final NumberFormat NF = new DecimalFormat("##00"); //$NON-NLS-1$
	// HH:mm:ss in every locale, as TIME_PATTERN reads it back
	private static final DateFormat DF = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$
	/**
	 * Groups 1 to 3 are the start and groups 4 to 6 the stop of one table row, such as "09:00:00 -
	 * 09:45:10 45:10 min". The total line begins with text, so it never matches.
	 */
	private static final Pattern TIME_PATTERN = Pattern
		.compile("\\s*(\\d\\d):(\\d\\d):(\\d\\d)[\\s-]*(\\d\\d):(\\d\\d):(\\d\\d).*"); //$NON-NLS-1$
	private static final String TAG = StopWatchActivity.class.getSimpleName();

	private ImageButton okButton;
	private ImageButton cancelButton;
	private ImageButton startButton;
	private ImageButton stopButton;

	private TextView hours;
	private TextView minutes;
	private TextView seconds;

	private String uom;
	/** start time as timestamp in ms since 01.01.1970. */
	private final List<Long> startTimes = new ArrayList<Long>();
	/** stop time as timestamp in ms since 01.01.1970. */
	private final List<Long> stopTimes = new ArrayList<Long>();
	/**
	 * Shows the table; its text is also what OK returns as the details extra.
	 */
	TextView details;
	/** current start time as timestamp in ms since 01.01.1970. */
	private Long startTime;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_watch);

		if (getIntent() != null && getIntent().getExtras().containsKey(KEY_TITLE)
			&& getIntent().getExtras().getString(KEY_TITLE) != null) {
			setTitle(getIntent().getExtras().getString(KEY_TITLE));
		}

		okButton = (ImageButton)findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Double quantity = updateDescription();
				final Intent data = new Intent();
				data.putExtra(KEY_QUANTITY, quantity);
				data.putExtra(KEY_DETAILS, details.getText().toString());
				setResult(RESULT_OK, data);
				StopWatchActivity.this.finish();
			}
		});
		cancelButton = (ImageButton)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent data = new Intent();
				setResult(RESULT_CANCELED, data);
				StopWatchActivity.this.finish();
			}
		});
		startButton = (ImageButton)findViewById(R.id.btn_start);
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startTimer();
			}
		});
		stopButton = (ImageButton)findViewById(R.id.btn_stop);
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopTimer();
			}
		});
		if (getIntent() != null && getIntent().getExtras().containsKey(KEY_UOM)) {
			uom = getIntent().getExtras().getString(KEY_UOM);
		}

		hours = (TextView)findViewById(R.id.hours);
		minutes = (TextView)findViewById(R.id.minutes);
		seconds = (TextView)findViewById(R.id.seconds);
		details = (TextView)findViewById(R.id.details);

		// Rebuilds the interval lists from a table written earlier by updateDescription. Rows
		// carry no date, so both times are placed on today's date with milliseconds cleared.
		if (getIntent() != null
			&& getIntent().getExtras().containsKey(KEY_DETAILS)
			&& getIntent().getExtras().getString(KEY_DETAILS) != null) {
			final String description = getIntent().getExtras()
				.getString(KEY_DETAILS);
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new StringReader(description));
				reader.readLine(); // header
				String line = reader.readLine();
				while (line != null) {
					final Matcher m = TIME_PATTERN.matcher(line);
					if (m.matches()) {
						final Calendar startTime = Calendar.getInstance();
						startTime.set(Calendar.MILLISECOND, 0);
						startTime
							.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
						startTime.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
						startTime.set(Calendar.SECOND, Integer.parseInt(m.group(3)));

						final Calendar stopTime = Calendar.getInstance();
						stopTime.set(Calendar.MILLISECOND, 0);
						stopTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
						stopTime.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
						stopTime.set(Calendar.SECOND, Integer.parseInt(m.group(6)));

						// A stop earlier than the start means the interval crossed midnight:
						// "23:50:00 - 00:10:00" moves the start back to yesterday and gives 20
						// minutes.
						while (startTime.after(stopTime)) {
							startTime.add(Calendar.DAY_OF_YEAR, -1);
						}

						startTimes.add(startTime.getTimeInMillis());
						stopTimes.add(stopTime.getTimeInMillis());
					}
					line = reader.readLine();
				}
			} catch (final IOException e) {
				Log.w(TAG, "error while parsing description", e); //$NON-NLS-1$
			}
		}

		// OK starts disabled; only stopping an interval, or restoring a state that holds
		// intervals, enables it.
		updateDescription();
		stopButton.setEnabled(false);
		startButton.setEnabled(true);
		okButton.setEnabled(false);
		cancelButton.setEnabled(true);
	}

	/**
	 * Resets the display to zero, records the start and schedules the first tick one second later.
	 * Only stop stays enabled, so the running interval can't be left through OK or cancel.
	 */
	protected void startTimer() {
		seconds.setText("00"); //$NON-NLS-1$
		minutes.setText("00"); //$NON-NLS-1$
		hours.setText("00"); //$NON-NLS-1$
		startTime = System.currentTimeMillis();
		handler.sendMessageDelayed(Message.obtain(handler, TIMER_MESSAGE), 1000);
		stopButton.setEnabled(true);
		startButton.setEnabled(false);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
	}

	/**
	 * Elapsed time is always recomputed from startTime, not counted per tick. For example, 3725000
	 * ms gives 3725 s, so sec is 5, min is 62 % 60 = 2 and hour is 1, shown as 01:02:05. Hours are
	 * not wrapped. The re-post at the end keeps the tick going until the message is removed.
	 */
	protected void updateTimer() {
		final long elapsedMillis = System.currentTimeMillis() - startTime;
		long sec = elapsedMillis / 1000;
		sec %= 60;
		long min = elapsedMillis / 1000;
		min /= 60;
		min %= 60;
		long hour = elapsedMillis / 1000;
		hour /= 60;
		hour /= 60;
		seconds.setText(NF.format(sec));
		minutes.setText(NF.format(min));
		hours.setText(NF.format(hour));

		handler.sendMessageDelayed(Message.obtain(handler, TIMER_MESSAGE), 1000);
	}

	/**
	 * Closes the running interval by adding its start and the current time at the same index of
	 * the two lists. It then enables OK but not cancel, because recorded data now exists.
	 */
	protected void stopTimer() {
		handler.removeMessages(TIMER_MESSAGE);
		startTimes.add(startTime);
		startTime = null;
		stopTimes.add(System.currentTimeMillis());
		updateDescription();
		stopButton.setEnabled(false);
		startButton.setEnabled(true);
		okButton.setEnabled(true);
		cancelButton.setEnabled(false);
	}

	/**
	 * Returns the total in the unit given by uom, and 0.0 when there are no intervals or the unit
	 * is neither "min" nor "h". With any other unit, the table holds only the header and the start
	 * and stop times, with no durations.
	 */
	Double updateDescription() {
		if (startTimes.isEmpty()) {
			details.setText(""); //$NON-NLS-1$
			return 0.0;
		}

		final StringBuilder sb = new StringBuilder();
		sb.append(HEADER);
		sb.append('\n');
		long totalSeconds = 0;
		for (int i = 0; i < startTimes.size(); i++) {
			final long startTimeStamp = startTimes.get(i);
			final long stopTimeStamp = stopTimes.get(i);
			sb.append(DF.format(startTimeStamp));
			sb.append(" - "); //$NON-NLS-1$
			sb.append(DF.format(stopTimeStamp));
			sb.append(" "); //$NON-NLS-1$

			// sec is the seconds part of the interval, and totalSeconds grows by the interval's
			// whole seconds before min is reduced to minutes.
			final long pauseMillis = stopTimeStamp - startTimeStamp;
			long sec = pauseMillis / 1000;
			sec %= 60;
			long min = pauseMillis / 1000;
			totalSeconds += min;
			min /= 60;
			min %= 60;

			// For a 330000 ms interval, sec is 30 and min is 5, so the row ends in "05:30 min".
			if ("min".equalsIgnoreCase(uom)) { //$NON-NLS-1$
				sb.append(NF.format(min));
				sb.append(":"); //$NON-NLS-1$
				sb.append(NF.format(sec));
				sb.append(" min"); //$NON-NLS-1$
				sb.append('\n');
			} else if ("h".equalsIgnoreCase(uom)) { //$NON-NLS-1$
				long hour = pauseMillis / 1000;
				hour /= 60;
				hour /= 60;
				if (sec >= 30)
					min++;
				if (min == 60) {
					min = 0;
					hour++;
				}
				sb.append(NF.format(hour));
				sb.append(":"); //$NON-NLS-1$
				sb.append(NF.format(min));
				sb.append(" h"); //$NON-NLS-1$
				sb.append('\n');
			}
		}


		Double quantity = 0.;
		// With 330 total seconds this writes "05:30 min" and returns 5.5.
		if ("min".equalsIgnoreCase(uom)) { //$NON-NLS-1$
			long min = totalSeconds;
			long sec = min % 60;
			min /= 60;
			sb.append(TOTAL0);
			sb.append(NF.format(min));
			sb.append(":"); //$NON-NLS-1$
			sb.append(NF.format(sec));
			sb.append(" min"); //$NON-NLS-1$
			sb.append('\n');
			quantity = totalSeconds/60.0;
		} else if ("h".equalsIgnoreCase(uom)) { //$NON-NLS-1$
			long min = totalSeconds;
			min /= 60;
			final long minutes = min % 60;
			final long hours = min / 60;
			sb.append(TOTAL0);
			sb.append(NF.format(hours));
			sb.append(":"); //$NON-NLS-1$
			sb.append(NF.format(minutes));
			sb.append(" h"); //$NON-NLS-1$
			sb.append('\n');
			quantity = totalSeconds/3600.0;
		}

		details.setText(sb);

		return quantity;
	}

	/**
	 * Ignores the back key, so the activity is left only through OK or cancel.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeMessages(TIMER_MESSAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (startTime != null)
			updateTimer();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Bundle stores primitive long arrays, so both lists are unboxed here and re-boxed in
		// onRestoreInstanceState.
		final long[] start = new long[startTimes.size()];
		for (int i = 0; i < startTimes.size(); i++) {
			start[i] = startTimes.get(i);
		}
		outState.putLongArray(KEY_STARTTIMES, start);
		final long[] stop = new long[stopTimes.size()];
		for (int i = 0; i < stopTimes.size(); i++) {
			stop[i] = stopTimes.get(i);
		}
		outState.putLongArray(KEY_STOPTIMES, stop);
		// The key is present only while running, which is how onRestoreInstanceState recognises a
		// running watch.
		if (startTime != null)
			outState.putLong(KEY_CURRENT_STARTTIME, startTime);
		outState.putString(KEY_UOM, uom);
		outState.putString(KEY_TITLE, getTitle().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Android calls this after onCreate, so any intervals parsed from the intent details are
		// cleared here before the saved ones are added.
		if (savedInstanceState.containsKey(KEY_STARTTIMES)
			&& savedInstanceState.containsKey(KEY_STOPTIMES)) {
			startTimes.clear();
			final long[] starts = savedInstanceState.getLongArray(KEY_STARTTIMES);
			for (final long s : starts) {
				startTimes.add(s);
			}
			stopTimes.clear();
			final long[] stops = savedInstanceState.getLongArray(KEY_STOPTIMES);
			for (final long s : stops) {
				stopTimes.add(s);
			}
		}
		if (savedInstanceState.containsKey(KEY_CURRENT_STARTTIME)) {
			startTime = savedInstanceState.getLong(KEY_CURRENT_STARTTIME);
		}
		if (savedInstanceState.containsKey(KEY_UOM)) {
			uom = savedInstanceState.getString(KEY_UOM);
		}
		if (savedInstanceState.containsKey(KEY_TITLE)) {
			setTitle(savedInstanceState.getString(KEY_TITLE));
		}
		// The button states repeat those set by onCreate, stopTimer and startTimer for idle
		// without data, idle with data, and running.
		if (startTime == null) {
			stopButton.setEnabled(false);
			startButton.setEnabled(true);
			if (startTimes.isEmpty()) {
				okButton.setEnabled(false);
				cancelButton.setEnabled(true);
			} else {
				okButton.setEnabled(true);
				cancelButton.setEnabled(false);
			}
		} else {
			stopButton.setEnabled(true);
			startButton.setEnabled(false);
			okButton.setEnabled(false);
			cancelButton.setEnabled(false);
		}
		super.onRestoreInstanceState(savedInstanceState);
		updateDescription();
	}

	/**
	 * Handles only TIMER_MESSAGE, whose updateTimer call posts the next tick, which keeps the
	 * once-per-second refresh going.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TIMER_MESSAGE) {
				updateTimer();
			} else {
				super.handleMessage(msg);
			}
		}
	};
}
