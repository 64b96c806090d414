/*
 * Checks that an account made with a plain password is moved to a JWT by the next contracts sync.
 * A successful migration clears mustMigrate, assigns the user to this device on the server, and
 * lets the sync go on to its ping; a refused one leaves the account unchanged and nothing reaches
 * the server.
 */
package ch.torsatec.mdc.provider.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.torsatec.mdc.provider.ServerRule;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.contracts.sync.rest.SyncAdapter;

@RunWith(RobolectricTestRunner.class)
public class MigrateExistingAccountToJwtTest {
    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void theNextContractsSyncMigratesAnAccountMadeBeforeJwt() throws Exception {
        Context context = server.context();
        Account account = server.oldAccount("anna", "anna-pw");
        AccountManager manager = AccountManager.get(context);
        // The account was made with its password and no JWT mark, so it must be migrated.
        assertTrue(TorsatecAccount.mustMigrate(manager));
        // The adapter is run directly, as the sync manager would run it, and it migrates the
        // account before syncing.
        new SyncAdapter(context).onPerformSync(account, new Bundle(), "ch.torsatec.content.contract", null, new SyncResult());
        assertFalse(TorsatecAccount.mustMigrate(manager));
        // Index 1 of the server's users is the migrated account's user, who is now bound to this
        // device.
        assertEquals(ServerRule.DEVICE, server.server.data().getJSONArray("users").getJSONObject(1).getString("device"));
        // the sync went on with the token: its ping reached the server
        assertEquals(ServerRule.DEVICE, server.server.data().getJSONObject("devices").getJSONObject(ServerRule.DEVICE)
                .getString("deviceId"));
    }

    @Test
    public void aRefusedMigrationKeepsTheAccountAndStopsTheSync() throws Exception {
        Context context = server.context();
        // This password no longer matches the server's, so the server refuses the exchange.
        Account account = server.oldAccount("anna", "changed-since");
        new SyncAdapter(context).onPerformSync(account, new Bundle(), "ch.torsatec.content.contract", null, new SyncResult());
        assertEquals("changed-since", AccountManager.get(context).getPassword(account));
        assertTrue(TorsatecAccount.mustMigrate(AccountManager.get(context)));
        // No device entry means the sync stopped before its ping.
        assertFalse(server.server.data().getJSONObject("devices").has(ServerRule.DEVICE));
    }
}
