package ch.torsatec.mdc.common;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/** Day arithmetic in the default time zone. */
public final class DateHelper {

	/** Milliseconds in a day. */
	public static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private DateHelper() {
	}

	/** The beginning of the day (00:00:00.000) of the given date. */
	public static Date bod(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** The date in the locale's short form, e.g. 31.12.24. */
	public static String toShortDisplayString(Date date) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}
}
