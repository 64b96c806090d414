package ch.torsatec.mdc.common;

import android.content.Context;

/**
 * Reads a field of the app's BuildConfig. Its class is named by the app's code package, which differs
 * from the application id (BuildConfig.APPLICATION_ID).
 */
public final class BuildConfigUtil {

	private static final String BUILD_CONFIG = "ch.torsatec.mdc.reporting.BuildConfig";

	private BuildConfigUtil() {
	}

	/** The value of the static field, boxed (String, Long, Boolean, ...). */
	public static Object getBuildConfigValue(Context context, String fieldName) {
		try {
			return Class.forName(BUILD_CONFIG, true, context.getClassLoader()).getField(fieldName).get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no BuildConfig." + fieldName, e);
		}
	}
}
