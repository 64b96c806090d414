/*
 * Runs as an AsyncTask. onPreExecute shows a toast, and doInBackground copies the HTTP response
 * into a fixed file and returns that file or null. onPostExecute then either opens the installer
 * on the file or shows the stored error. The error field links the two steps: it is set only when
 * doInBackground returns null.
 */
package ch.torsatec.mdc.reporting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the current release of the app from BuildConfig.UPDATE_URL into the app's external
 * files and hands it to the package installer. A failed download is shown in a dialog.
 */
public class UpgradeTask extends AsyncTask<Void, Void, File> {
	private static final String TAG = UpgradeTask.class.getSimpleName();
	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	private final Activity activity;
	private Exception error;

	public UpgradeTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(activity, R.string.upgrade_downloading, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected File doInBackground(Void... params) {
		// Same name on every run, so a new download overwrites the last one.
		File apk = new File(activity.getExternalFilesDir(null), "update.apk");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(BuildConfig.UPDATE_URL).openConnection();
			// Any status but 200 is turned into an IOException, so it takes the same failure path
			// as a network error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			}
			return apk;
		} catch (IOException e) {
			Log.w(TAG, "download of " + BuildConfig.UPDATE_URL + " failed", e);
			error = e;
			// Removes a partial file so no broken package stays behind.
			apk.delete();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(File apk) {
		if (apk == null) {
			AlertDialog.Builder builder = new MdcAlertDialogBuilder(activity);
			builder.setTitle(R.string.upgrade_failed);
			builder.setMessage(error.getMessage());
			builder.setNegativeButton(R.string.close, null);
			builder.show();
			return;
		}
		// The file is shared through the FileProvider with this authority, and the read grant lets
		// the installer open the content URI.
		Uri uri = FileProvider.getUriForFile(activity, "ch.torsatec.mdc.files", apk);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(uri, APK_MIME_TYPE);
		install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(install);
	}
}
