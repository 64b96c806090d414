/*
 * Formats a localized sync progress message and broadcasts it with the table's display name and
 * the send time in epoch milliseconds, under the action and extra keys defined in TorsatecAccount.
 */
package ch.torsatec.mdc.provider.sync;

import android.content.Context;
import android.content.Intent;

public class ProgressHelper {
	private ProgressHelper() {
	}

	public static void publishProgress(final Context context, final int res_tablename, final
	int res_message, final Object... objects) {
		// Both int arguments are string resource ids; the varargs fill the placeholders of
		// res_message.
		final String msg = context.getString(res_message, objects);
		final String tablename = context.getString(res_tablename);
		final Intent intent = new Intent(TorsatecAccount.SYNC_PROGRESS_ACTION);
		intent.putExtra(TorsatecAccount.SYNC_PROGRESS_MESSAGE, msg);
		intent.putExtra(TorsatecAccount.SYNC_PROGRESS_TIMESTAMP, System.currentTimeMillis());
		intent.putExtra(TorsatecAccount.SYNC_PROGRESS_PROVIDER, tablename);
		context.sendBroadcast(intent);
	}
}
