/*
 * Screen listing the business media cached by the configuration provider. On creation it loads the
 * cached rows in a background task and hands them to the Medias view; the refresh button runs the
 * same task with true, which first forces a configuration sync through the first account of type
 * ch.torsatec.account and then reloads from the provider. The cancel button just finishes the
 * activity.
 */
package ch.torsatec.mdc.reporting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.config.sync.rest.SyncConfig;
import ch.torsatec.mdc.provider.tasks.MediaData;
import ch.torsatec.mdc.reporting.views.Medias;

public class BusinessMediaActivity extends Activity {

    private static final String TAG = BusinessMediaActivity.class.getSimpleName();

    /**
     * Assigned in onCreate before any task starts; each task's onPostExecute writes its result
     * into it on the main thread.
     */
    private Medias mediaList;

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The orientation comes from preferences and is applied before the layout is inflated.
        setRequestedOrientation(Preferences.getScreenOrientation(this));
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.business_media,
                null);
        setContentView(view);

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mediaList = (Medias) findViewById(R.id.media_list);

        // The initial load passes false, so it reads only cached rows without any network sync;
        // the same two size arguments are used here and in the refresh path.
        new RefreshMediaTask() {

            @Override
            protected void onPostExecute(MediaData[] result) {
                mediaList.setMedias(result, 28, 18);
            }

        }.execute(false);

        ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every refresh click starts a new task; earlier tasks are not cancelled, so
                // whichever finishes last sets the list.
                new RefreshMediaTask() {

                    @Override
                    protected void onPostExecute(MediaData[] result) {
                        mediaList.setMedias(result, 28, 18);
                    }

                }.execute(true);
            }
        });
    }

    /**
     * Takes one Boolean: true forces a configuration sync first, while false, null or no argument
     * only reads the cache. Returns one MediaData per provider row, highest _id first.
     */
    private class RefreshMediaTask extends
            AsyncTask<Boolean, Void, MediaData[]> {

        @Override
        protected MediaData[] doInBackground(Boolean... params) {
            if (params.length > 0) {
                if (params[0] != null && params[0]) {
                    // force synchronizing the configuration
                    AccountManager accountManager = AccountManager
                            .get(BusinessMediaActivity.this);
                    Account[] accounts = accountManager
                            .getAccountsByType("ch.torsatec.account");
                    SyncConfig syncConfig = new SyncConfig(
                            BusinessMediaActivity.this);
                    // The sync runs only when an account of that type exists; a skipped or failed
                    // sync is only logged, and the cached data is still loaded afterwards.
                    boolean success = accounts.length > 0
                            && syncConfig.performSync(accounts[0], true);
                    if (!success) {
                        Log.w(TAG, "SyncConfig failed");
                    }
                }
            }
            // continue loading the cached data
            MediaData[] result = new MediaData[0];
            Cursor cursor = null;
            try {

                cursor = getContentResolver()
                        .query(Configuration.Media.BUSINESS_MEDIA_URI,
                                new String[] { "_id",
                                        "name",
                                        "mimeType",
                                        "_data",
                                        "serverId" }, null,
                                null, "_id desc");

                // The array is sized from getCount and filled by row index, so slot i holds the
                // i-th row in _id descending order.
                result = new MediaData[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    // Each media's uri is the business media URI with that row's _id appended,
                    // while the file path and server id are taken as stored.
                    Uri uri = ContentUris.withAppendedId(
                            Configuration.Media.BUSINESS_MEDIA_URI,
                            cursor.getLong(0));
                    String name = cursor.getString(1);
                    String mimeType = cursor.getString(2);
                    String data = cursor.getString(3);
                    String serverId = cursor.getString(4);
                    MediaData media = new MediaData(name, uri, mimeType, data,
                            serverId);
                    result[i] = media;
                }
            } finally {
                // close runs in finally so the cursor is released even if reading a row throws; an
                // exception from close is swallowed and then also skips the log line.
                try {
                    cursor.close();
                    Log.d(TAG, "loaded " + result.length + " medias");
                } catch (Exception e) {
                    // ignore
                }
            }
            return result;
        }

    }

}
