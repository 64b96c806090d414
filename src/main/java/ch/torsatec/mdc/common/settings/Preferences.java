/*
 * Holds typed access to the device settings. Each static getter reads one key from the default
 * SharedPreferences and returns a fixed fallback when the key is absent. Writes are batched in the
 * nested Editor and are stored only when apply() is called. The two enum settings are stored by
 * constant name: renaming a constant makes the matching getter throw IllegalArgumentException on
 * devices that still hold the old name.
 */
package ch.torsatec.mdc.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

/**
 * The device settings, kept in the app's default SharedPreferences under the KEY_ names. The defaults
 * are those of a new install: no scanner, no scale, no printer, CHF, no hidden report types.
 */
public final class Preferences {

	/**
	 * Scanner gives each constant the radio id ordinal + 1 and takes its label from
	 * R.array.settings_scanner_types at the ordinal. The array order must therefore match this
	 * declaration order.
	 */
	public enum ScannerType { OBSARA, HANDHELD, NONE }

	/**
	 * Stored by name through setScaleType and read back with valueOf, so a constant's name must
	 * not change once it has been stored.
	 */
	public enum ScaleType { PKSA, BOESCH, NONE }

	/**
	 * These strings are the stored keys; changing one orphans the value already stored under the
	 * old key.
	 */
	public static final String KEY_SCREEN_ORIENTATION = "screenOrientation";
	public static final String KEY_CURRENCY = "currency";
	public static final String KEY_PRINTING_DEVICE = "printingDevice";
	public static final String KEY_SCANNER_TYPE = "scannerType";
	public static final String KEY_SCANNER_DEVICE = "scannerDevice";
	public static final String KEY_CREATE_POSITIONS_WITH_SCANNER = "createPositionsWithScanner";
	public static final String KEY_SCALE_TYPE = "scaleType";
	public static final String KEY_SCALE_DEVICE = "scaleDevice";
	public static final String KEY_MANUAL_WEIGHT_ENTRY = "manualWeightEntry";
	/** milliseconds */
	public static final String KEY_CONSTANT_WEIGHT_DETECTION_PERIOD = "constantWeightDetectionPeriod";
	/** per mille */
	public static final String KEY_CONSTANT_WEIGHT_DETECTION_VARIANCE = "constantWeightDetectionVariance";
	public static final String KEY_REPORTER_ID = "reporterId";
	public static final String KEY_RESOURCE_ID = "resourceId";
	public static final String KEY_SHOW_ALL_DISPOSED_ORDERS = "showAllDisposedOrders";
	public static final String KEY_HIDDEN_REPORTTYPES = "hiddenReporttypes";
	public static final String KEY_FIREBASE_INSTANCE_TOKEN = "firebaseInstanceToken";
	public static final String KEY_RECORDING_TRACE = "recordingTrace";

	private Preferences() {
	}

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** An ActivityInfo.SCREEN_ORIENTATION_* value. */
	public static int getScreenOrientation(Context ctx) {
		// UNSPECIFIED lets the orientation follow how the device is held; it is ORIENTATIONS[0] in
		// ScreenOrientation.
		return prefs(ctx).getInt(KEY_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static Currency getCurrency(Context ctx) {
		// setCurrency stores getCurrencyCode(), so the value round-trips. A stored code that is
		// not a valid ISO 4217 code makes Currency.getInstance throw IllegalArgumentException.
		return Currency.getInstance(prefs(ctx).getString(KEY_CURRENCY, "CHF"));
	}

	/** The printer's port name, null without a printer. */
	public static String getPrintingDevice(Context ctx) {
		return prefs(ctx).getString(KEY_PRINTING_DEVICE, null);
	}

	public static ScannerType getScannerType(Context ctx) {
		// A stored string that is not a constant name makes valueOf throw
		// IllegalArgumentException. When nothing is stored, the result is NONE.
		return ScannerType.valueOf(prefs(ctx).getString(KEY_SCANNER_TYPE, ScannerType.NONE.name()));
	}

	/** The reader's address, null if none is chosen. */
	public static String getScannerDevice(Context ctx) {
		return prefs(ctx).getString(KEY_SCANNER_DEVICE, null);
	}

	public static boolean isCreatePositionsWithScanner(Context ctx) {
		// Defaults to true, so scanning creates positions until the user turns this off.
		return prefs(ctx).getBoolean(KEY_CREATE_POSITIONS_WITH_SCANNER, true);
	}

	public static ScaleType getScaleType(Context ctx) {
		return ScaleType.valueOf(prefs(ctx).getString(KEY_SCALE_TYPE, ScaleType.NONE.name()));
	}

	/** The scale's Bluetooth address, null without a scale. */
	public static String getScaleDevice(Context ctx) {
		return prefs(ctx).getString(KEY_SCALE_DEVICE, null);
	}

	public static boolean isManualWeightEntry(Context ctx) {
		return prefs(ctx).getBoolean(KEY_MANUAL_WEIGHT_ENTRY, false);
	}

	/** The time span (ms) over which a weight must stay within the variance to count as stable. */
	public static long getConstantWeightDetectionPeriod(Context ctx) {
		// getLong needs the value to have been written with putLong, as the Editor does. Any other
		// stored type under this key throws ClassCastException.
		return prefs(ctx).getLong(KEY_CONSTANT_WEIGHT_DETECTION_PERIOD, 2000L);
	}

	/** The allowed deviation from the mean weight, per mille. */
	public static int getConstantWeightDetectionVariance(Context ctx) {
		// Example: the default of 5 per mille at a mean of 80 kg allows 80 * 5 / 1000 = 0.4 kg
		// either way.
		return prefs(ctx).getInt(KEY_CONSTANT_WEIGHT_DETECTION_VARIANCE, 5);
	}

	/** The fixed reporter (employee) of this device, null if none. */
	public static String getReporterId(Context ctx) {
		return prefs(ctx).getString(KEY_REPORTER_ID, null);
	}

	/** The resource (equipment) of this device, null if none. */
	public static String getResourceId(Context ctx) {
		return prefs(ctx).getString(KEY_RESOURCE_ID, null);
	}

	public static boolean isShowAllDisposedOrders(Context ctx) {
		return prefs(ctx).getBoolean(KEY_SHOW_ALL_DISPOSED_ORDERS, false);
	}

	/** The ids of the contract types not offered on this device. */
	public static Set<String> getHiddenReporttypes(Context ctx) {
		// The set returned by getStringSet must not be modified, so a copy is returned that
		// callers may change.
		return new HashSet<>(prefs(ctx).getStringSet(KEY_HIDDEN_REPORTTYPES, Collections.<String>emptySet()));
	}

	public static String getFirebaseInstanceToken(Context ctx) {
		return prefs(ctx).getString(KEY_FIREBASE_INSTANCE_TOKEN, null);
	}

	public static boolean isRecordingTrace(Context ctx) {
		return prefs(ctx).getBoolean(KEY_RECORDING_TRACE, false);
	}

	public static Editor getEditor(Context ctx) {
		// Each call starts a separate editor. Its changes stay invisible to the getters until its
		// apply() runs.
		return new Editor(prefs(ctx).edit());
	}

	/** Changes settings; they are stored by {@link #apply()}. */
	public static final class Editor {
		/**
		 * The platform editor that every setter writes into; each setter returns this so calls can
		 * be chained.
		 */
		private final SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		public Editor setCurrency(Currency currency) {
			editor.putString(KEY_CURRENCY, currency.getCurrencyCode());
			return this;
		}

		public Editor setReporterId(String reporterId) {
			editor.putString(KEY_REPORTER_ID, reporterId);
			return this;
		}

		public Editor setHiddenReporttypes(Set<String> ids) {
			// Replaces the whole set; an empty set hides no contract type.
			editor.putStringSet(KEY_HIDDEN_REPORTTYPES, ids);
			return this;
		}

		public Editor setScreenOrientation(int orientation) {
			editor.putInt(KEY_SCREEN_ORIENTATION, orientation);
			return this;
		}

		public Editor setPrintingDevice(String port) {
			// putString with null acts as remove, so getPrintingDevice falls back to null, meaning
			// no printer.
			editor.putString(KEY_PRINTING_DEVICE, port);
			return this;
		}

		public Editor setScannerType(ScannerType type) {
			editor.putString(KEY_SCANNER_TYPE, type.name());
			return this;
		}

		public Editor setScannerDevice(String address) {
			editor.putString(KEY_SCANNER_DEVICE, address);
			return this;
		}

		public Editor setCreatePositionsWithScanner(boolean on) {
			editor.putBoolean(KEY_CREATE_POSITIONS_WITH_SCANNER, on);
			return this;
		}

		public Editor setResourceId(String resourceId) {
			editor.putString(KEY_RESOURCE_ID, resourceId);
			return this;
		}

		public Editor setShowAllDisposedOrders(boolean on) {
			editor.putBoolean(KEY_SHOW_ALL_DISPOSED_ORDERS, on);
			return this;
		}

		public Editor setScaleType(ScaleType type) {
			editor.putString(KEY_SCALE_TYPE, type.name());
			return this;
		}

		public Editor setScaleDevice(String address) {
			editor.putString(KEY_SCALE_DEVICE, address);
			return this;
		}

		public Editor setManualWeightEntry(boolean on) {
			editor.putBoolean(KEY_MANUAL_WEIGHT_ENTRY, on);
			return this;
		}

		public Editor setConstantWeightDetectionPeriod(long ms) {
			editor.putLong(KEY_CONSTANT_WEIGHT_DETECTION_PERIOD, ms);
			return this;
		}

		public Editor setConstantWeightDetectionVariance(int perMille) {
			editor.putInt(KEY_CONSTANT_WEIGHT_DETECTION_VARIANCE, perMille);
			return this;
		}

		public void apply() {
			// apply() commits to memory at once and writes to disk in the background. Setters that
			// are never followed by apply() are lost.
			editor.apply();
		}
	}
}
