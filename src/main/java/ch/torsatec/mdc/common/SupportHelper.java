package ch.torsatec.mdc.common;

import android.util.Log;

/** Reports an unexpected exception to support: it goes to the device log with its stack trace. */
public final class SupportHelper {

	private SupportHelper() {
	}

	public static void submitException(String tag, Throwable throwable) {
		Log.e(tag, "submitted exception: " + throwable, throwable);
	}
}
