/*
 * Tests RestUtilities.ping against the ServerRule server. Each test starts from an old password
 * account for "anna", migrated to a JWT, with the server's latest app version set to the installed
 * versionCode. A test then changes the server data or the account, pings, and checks the returned
 * AuthResult and the last sync-progress broadcast. On failure it also checks the message stored in
 * the account user data under the key passed to ping.
 */
package ch.torsatec.mdc.provider.sync.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.ServerRule;
import ch.torsatec.mdc.provider.setup.MigrateExistingAccountToJwt;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

@RunWith(RobolectricTestRunner.class)
public class RestUtilitiesTest {
    @Rule
    public final ServerRule server = new ServerRule();
    private Context context;
    private Account account;
    private int versionCode;

    @Before
    public void account() throws Exception {
        context = server.context();
        account = server.oldAccount("anna", "anna-pw");
        assertTrue(MigrateExistingAccountToJwt.migrate(context)); // anna's JWT for this device
        // Setting the server's latest version to the installed versionCode makes the app count as
        // current unless a test raises it.
        versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        server.server.data().put("latestAppVersionCode", versionCode);
    }

    /**
     * Reads the most recent broadcast, so at least one must have been sent or the index lookup
     * throws.
     */
    private String lastProgress() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra(TorsatecAccount.SYNC_PROGRESS_MESSAGE);
    }

    /** The last progress is the message res with the time the ping took. */
    private void assertTimedProgress(int res) {
        String message = lastProgress();
        // Strips every non-digit from the message to recover the elapsed time, then formats the
        // resource with it. A message "Ping 42 ms" yields 42. This only works if the resource's
        // own text holds no digits.
        assertEquals(context.getString(res, Long.parseLong(message.replaceAll("\\D", ""))), message);
    }

    @Test
    public void pingsOkAndTellsTheDevice() throws Exception {
        assertEquals(RestUtilities.AuthResult.OK, RestUtilities.ping(context, "contractsMessage"));
        assertTimedProgress(R.string.progress_ping);
        // A successful ping also records the device's versionCode on the server, under this
        // device's entry.
        assertTrue(TorsatecAccount.isAppCurrent(context, false));
        JSONObject device = server.server.data().getJSONObject("devices").getJSONObject(ServerRule.DEVICE);
        assertEquals(versionCode, device.getInt("appVersionCode"));
    }

    @Test
    public void anOutdatedAppStillSyncsButIsNotCurrent() throws Exception {
        // With a server version one above the installed one, ping still returns OK but reports the
        // outdated message, and the app is no longer current.
        server.server.data().put("latestAppVersionCode", versionCode + 1);
        assertEquals(RestUtilities.AuthResult.OK, RestUtilities.ping(context, "contractsMessage"));
        assertTimedProgress(R.string.progress_ping_outdated);
        assertFalse(TorsatecAccount.isAppCurrent(context, false));
    }

    @Test
    public void aUserMovedToAnotherDeviceIsRejected() throws Exception {
        // Binding the user at index 1 of the server's list to another device makes the server
        // refuse this one.
        server.server.data().getJSONArray("users").getJSONObject(1).put("device", "phone-2");
        assertEquals(RestUtilities.AuthResult.REJECTED, RestUtilities.ping(context, "contractsMessage"));
        assertEquals(context.getString(R.string.progress_ping_rejected), lastProgress());
        assertEquals(context.getString(R.string.sync_rejected),
                AccountManager.get(context).getUserData(account, "contractsMessage"));
    }

    @Test
    public void anUnknownTokenFailsTheLogin() {
        // Storing the plain password where the migration left the token makes ping send a
        // credential the server does not know as a token.
        AccountManager.get(context).setPassword(account, "anna-pw");
        assertEquals(RestUtilities.AuthResult.LOGIN_FAILED, RestUtilities.ping(context, "contractsMessage"));
        assertEquals(context.getString(R.string.progress_ping_login_failed), lastProgress());
        assertEquals(context.getString(R.string.sync_login_failed),
                AccountManager.get(context).getUserData(account, "contractsMessage"));
    }
}
