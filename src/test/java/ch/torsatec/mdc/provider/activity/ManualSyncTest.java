/*
 * Checks the manual sync screen against a migrated account: it shows each provider's last sync
 * time, or a stored message in its place, lists live progress messages, and its play button
 * requests one sync per authority. The times and messages are placed in the account's user data
 * before the activity is built, so the screen reads them when it starts.
 */
package ch.torsatec.mdc.provider.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.ServerRule;
import ch.torsatec.mdc.provider.setup.MigrateExistingAccountToJwt;
import ch.torsatec.mdc.provider.sync.rest.RestUtilities;

@RunWith(RobolectricTestRunner.class)
public class ManualSyncTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private static final String[] AUTHORITIES = {"ch.torsatec.content.contract", "ch.torsatec.content.product",
            ContactsContract.AUTHORITY};

    @Test
    public void showsTheLastSyncsAndLiveProgressAndRequestsTheSyncs() throws Exception {
        Account account = server.oldAccount("anna", "anna-pw");
        MigrateExistingAccountToJwt.migrate(server.context());
        AccountManager manager = AccountManager.get(server.context());
        for (String authority : AUTHORITIES) {
            // All three authorities that the play button must request are made syncable for the
            // account before the screen opens.
            ContentResolver.setIsSyncable(account, authority, 1);
        }
        // A fixed epoch millisecond time, which the screen must show in the short date and time
        // format of the default locale, rebuilt the same way below.
        long contacts = 1717400000000L;
        manager.setUserData(account, "lastSyncContacts", Long.toString(contacts));
        // A message stored for a provider is shown in that provider's last sync field in place of
        // a time.
        manager.setUserData(account, "productsMessage", "Exception: timeout");
        ManualSync activity = Robolectric.buildActivity(ManualSync.class).setup().get();
        // One second of idling lets the screen fill in the values it reads at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        assertEquals(format.format(new Date(contacts)),
                ((TextView) activity.findViewById(R.id.last_sync_contacts)).getText().toString());
        assertEquals("Exception: timeout", ((TextView) activity.findViewById(R.id.last_sync_products)).getText().toString());

        // A ping posts a progress entry, and idling the main looper delivers it to the list;
        // although it is keyed by contactsMessage, its entry carries the no-provider name.
        RestUtilities.ping(activity, "contactsMessage");
        shadowOf(Looper.getMainLooper()).idle();
        ListView progress = activity.findViewById(android.R.id.list);
        ManualSync.ProgressUpdate update = (ManualSync.ProgressUpdate) progress.getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.progress_provider_none), update.providerName);
        assertTrue(update.message, update.message.startsWith("Ping"));

        activity.findViewById(R.id.btn_play).performClick();
        // Pressing play stores "0" as lastSyncConfig and makes exactly one sync request for each
        // authority.
        assertEquals("0", manager.getUserData(account, "lastSyncConfig"));
        for (String authority : AUTHORITIES) {
            assertEquals(1, ShadowContentResolver.getStatus(account, authority).syncRequests);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After another second of idling, the contracts box shows that sync as running.
        assertTrue(((CheckBox) activity.findViewById(R.id.contracts_running)).isChecked());
    }
}
