/*
 * Posts and cancels the app's error notifications. Each public entry point resolves its text and
 * hands it to one private builder. Notifications are keyed by id, so posting again under the same
 * id replaces the earlier one, and clear(id) removes it. A positive timeout dismisses the
 * notification automatically, by one mechanism from API 26 and another below it.
 */
package ch.torsatec.mdc.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** Shows the app's error notifications (one per id) on one channel. */
public final class NotificationHelper {

	static final String CHANNEL_ID = "mdc";

	private NotificationHelper() {
	}

	public static void notifiy(Context context, int id, int titleRes, int textRes) {
		// A timeout of 0 fails both timeout > 0 checks, so the notification stays until it is
		// tapped, swiped or cleared.
		notifiy(context, id, titleRes, context.getString(textRes), 0);
	}

	/** Like {@link #notifiy(Context, int, int, int)}; the notification goes away after timeout ms. */
	public static void notifiy(Context context, int id, int titleRes, int textRes, long timeout) {
		notifiy(context, id, titleRes, context.getString(textRes), timeout);
	}

	public static void notifiyException(Context context, int id, int titleRes, Throwable e) {
		String text = e.getLocalizedMessage();
		// getLocalizedMessage may return null, and then the exception's simple class name is shown
		// instead (e.g. IllegalStateException).
		notifiy(context, id, titleRes, text != null ? text : e.getClass().getSimpleName(), 0);
	}

	public static void clear(Context context, int id) {
		manager(context).cancel(id);
	}

	private static void notifiy(Context context, int id, int titleRes, String text, long timeout) {
		NotificationManager nm = manager(context);
		Notification.Builder b;
		// From API 26 a notification needs a channel. Creating it on every call with the same
		// CHANNEL_ID keeps a single channel.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
			b = new Notification.Builder(context, CHANNEL_ID);
			if (timeout > 0) {
				b.setTimeoutAfter(timeout);
			}
		} else {
			b = new Notification.Builder(context);
			if (timeout > 0) {
				// setTimeoutAfter does not exist below API 26, so a main-looper Handler cancels
				// the id after timeout ms, whatever notification holds that id by then.
				new Handler(Looper.getMainLooper()).postDelayed(() -> nm.cancel(id), timeout);
			}
		}
		b.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(context.getString(titleRes))
				.setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text))
				.setAutoCancel(true);
		nm.notify(id, b.build());
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
