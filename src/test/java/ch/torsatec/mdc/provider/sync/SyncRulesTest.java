/*
 * Tests how syncs behave when they start out of order or when the server has dropped data they
 * rely on. Earlier sync state is faked by writing account user data directly through
 * AccountManager. Each test then runs contracts, contacts or products syncs through SyncRule and
 * checks provider rows, server items or the user data left behind.
 */
package ch.torsatec.mdc.provider.sync;

import static ch.torsatec.mdc.provider.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.torsatec.mdc.provider.SyncRule;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contacts.sync.ContactManager;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract;
import ch.torsatec.mdc.provider.products.Products.Product;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    @Rule
    public final SyncRule sync = new SyncRule();

    /**
     * Takes alternating key and value arguments, so it needs an even count: ("a", "1", "b", "2")
     * sets a=1 and b=2.
     */
    void userData(String... kv) {
        for (int i = 0; i < kv.length; i += 2) AccountManager.get(ctx()).setUserData(sync.account, kv[i], kv[i + 1]);
    }

    String userData(String key) {
        return AccountManager.get(ctx()).getUserData(sync.account, key);
    }

    @Test
    public void contactsWaitForTheConfigurationAndFeedsTheServerForgotStartAgain() {
        // Run before any contracts sync, so no configuration exists yet; the asserts show that
        // contacts then neither opens a feed nor stores a contact.
        sync.contacts();
        assertNull(userData("contactsSyncFeed"));
        assertEquals(0, ContactManager.getServerIds(ctx()).length);

        // feeds left open by an interrupted sync, which the server has since forgotten
        userData("ordersSyncFeed", "gone", "ordersCurrentSequenceNumber", "1", // getUpdates
                "contactsSyncFeed", "gone", "contactsCurrentSequenceNumber", "2",
                "productsSyncFeed", "gone"); // endUpdate
        // Contracts run first because they bring the configuration that contacts need; each sync
        // must get past its stale feed id, which the server no longer knows.
        sync.contracts();
        sync.contacts();
        sync.products();
        assertEquals(1, count(Configuration.OrderGroupAssignment.CONTENT_URI, "orderServerId = 'O-3'"));
        assertEquals(6, ContactManager.getServerIds(ctx()).length);
        assertEquals(1, count(Product.CONTENT_URI, "serverId = 'P-6'"));
        // Every feed key ends up cleared, including locations, which was never set here.
        for (String feed : new String[]{"orders", "contacts", "products", "locations"}) assertNull(userData(feed + "SyncFeed"));
    }

    @Test
    public void anOrderTheServerDropsLosesItsRouteAndCoordinates() throws Exception {
        sync.contracts();
        sync.remove("orders", "orderId", "O-1");
        // Resetting lastSyncConfig makes the second contracts sync take in the order the server
        // dropped.
        userData("lastSyncConfig", "0"); // as a manual sync asks
        sync.contracts();
        assertEquals(0, count(Configuration.OrderGroupAssignment.CONTENT_URI, "orderServerId = 'O-1'"));
        // The O-1 order row itself stays, since its _id is still found, but its group assignment
        // and coordinates are gone.
        Uri o1 = Uri.withAppendedPath(Configuration.Order.CONTENT_URI, row(Configuration.Order.CONTENT_URI, "serverId = 'O-1'", "_id")[0]);
        assertEquals(0, count(Configuration.OrderCoordinates.contentUri(o1), null));
    }

    @Test
    public void aRefusedContractIsMarkedAndACanceledOneIsSentAsDelete() throws Exception {
        sync.contracts();
        Uri refused = contract("CT-WEIGHING");
        Uri canceled = contract("CT-DELIVERY");
        sync.remove("contractTypes", "contractTypeId", "CT-WEIGHING");
        sync.contracts();
        // syncState is stored as the enum ordinal, so it is compared as a string such as "2".
        assertEquals(Contract.SyncState.REJECTED.ordinal() + "", get(refused, "syncState"));
        String id = get(canceled, "serverId");
        // Before the local delete, the server item for the canceled contract still exists, with
        // operation "0".
        assertEquals("0", sync.item("contracts", "contractId", id).getString("operation"));

        // A provider delete does not remove the contract row; it marks it DIRTY so that the next
        // sync sends the deletion, after which the server item is gone and the row is IN_SYNC.
        cr().delete(canceled, null, null);
        assertEquals(Contract.SyncState.DIRTY.ordinal() + "", get(canceled, "syncState"));
        sync.contracts();
        assertNull(sync.item("contracts", "contractId", id));
        assertEquals(Contract.SyncState.IN_SYNC.ordinal() + "", get(canceled, "syncState"));
    }
}
