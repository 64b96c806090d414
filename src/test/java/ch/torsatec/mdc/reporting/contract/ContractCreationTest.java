/*
 * Drives each way of creating a contract from the main screen: from the type menu, from a new
 * order, with a new product, by copying, from a scheduled order, from a route, on an earlier day,
 * and the lock-out of an outdated app. A test clicks the new-contract button, picks the type from
 * the popup menu, and then passes each picker screen that User.picks or User.presses handles in
 * order. It ends by reading the new row through the provider once the CONTRACT_CREATED_ACTION
 * broadcast was seen. The broadcast must be awaited first, because the contract is written from a
 * task's thread.
 */
package ch.torsatec.mdc.reporting.contract;

import static ch.torsatec.mdc.provider.Fixture.count;
import static ch.torsatec.mdc.provider.Fixture.get;
import static ch.torsatec.mdc.provider.Fixture.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ListActivity;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.activity.PickContact;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract;
import ch.torsatec.mdc.provider.contracts.Contracts.Position;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.PickOrder;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

/**
 * The same shadow as the other contract tests is used, but without the large qualifier.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class)
public class ContractCreationTest {
    @Rule
    public final App app = new App();
    private MainActivity main;

    @Before
    public void start() throws Exception {
        main = User.start(app);
    }

    /**
     * Opens the type menu and walks its items in order. For example, ("Farm...", "Visit") picks
     * the Farm... submenu and then Visit.
     */
    private void create(String... type) {
        main.findViewById(R.id.newContract_button).performClick();
        App.idle();
        User.menu(type);
    }

    /** The contract made, once the app told it is there (a broadcast sent from the task's thread). */
    private String[] contract(String... columns) throws Exception {
        // Waits for the broadcast first, since the row may not exist yet. It then reads the listed
        // columns of the first row under Contract.CONTENT_URI, as strings.
        User.await(this::created);
        return row(Contract.CONTENT_URI, null, columns);
    }

    /**
     * Scans every broadcast sent so far for the created action.
     */
    private boolean created() {
        try {
            return shadowOf(main.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> ContractListFragment.CONTRACT_CREATED_ACTION.equals(i.getAction()));
        } catch (ConcurrentModificationException e) {
            // The broadcast list can change while it is streamed, because another thread is
            // sending. Returning false here lets User.await simply ask again.
            return false; // being sent just now
        }
    }

    @Test
    public void aStandardContractAsksTypePartnerThirdPartyRelatedProductAndReporter() throws Exception {
        // The order of the steps below matches the screens as the app opens them: the partner, the
        // related product, then the reporter. The carrier is skipped because only one exists.
        create("Farm...", "Visit");
        User.picks(main, PickContact.class, "Hofer");
        // the only carrier is taken without asking
        User.picks(main, PickProduct.class, "Cow Bella");
        User.picks(main, PickContact.class, "Berger");
        // The ids come from the names picked: Hofer as C-100, Berger as E-1 for the reporter, and
        // Cow Bella as P-3, with C-200 the only carrier.
        assertArrayEquals(new String[]{"CT-VISIT", "C-100", "C-200", "P-3", "E-1"},
                contract("contractType", "partnerId", "thirdpartyId", "relatedProductId", "reporterId"));
        TextView indicator = main.findViewById(R.id.numberOfItems);
        User.await(() -> indicator.getText().toString().equals("1/1")); // the new contract is opened in the list
    }

    @Test
    public void aNewOrderAsksItsCustomerProductAndText() throws Exception {
        // A delivery asks for an order first, and new_button starts a new order rather than
        // picking one.
        create("Delivery");
        User.presses(main, PickOrder.class, R.id.new_button);
        User.picks(main, PickContact.class, "Meier");
        User.picks(main, PickProduct.class, "Calf|");
        Activity text = User.opens(main, CompleteNewOrder.class);
        User.types(text, R.id.order_name, "Calf for Meier", R.id.customer_reference, "K-9");
        text.findViewById(R.id.ok_button).performClick();
        User.closes(main, text);
        User.picks(main, PickContact.class, "Berger");
        // Only the orderId is used. partnerName is read as well but ignored.
        String order = contract("orderId", "partnerName")[0];
        Uri orderUri = Uri.withAppendedPath(Configuration.Order.CONTENT_URI, order);
        // The new order holds the typed name and reference, the customer picked as C-101, and the
        // product picked as P-1.
        assertArrayEquals(new String[]{"Calf for Meier", "K-9", "C-101", "P-1"},
                row(orderUri, null, "name", "customerReference", "partnerId", "relatedProductId"));
        // The new order must be put into exactly one order group.
        assertEquals(1, count(Configuration.OrderGroupAssignment.CONTENT_URI, "orderServerId = '" + order + "'"));
    }

    @Test
    public void aNewRelatedProductIsCreatedInTheTypesClassification() throws Exception {
        create("Farm...", "Visit");
        User.picks(main, PickContact.class, "Hofer");
        // new_button on the product picker leads to the product creation screen instead of a pick.
        User.presses(main, PickProduct.class, R.id.new_button);
        Activity product = User.opens(main, CreateProductActivity.class);
        User.types(product, R.id.product_name, "Lotta", R.id.product_serialnumber, "CH 120.1");
        product.findViewById(R.id.ok_button).performClick();
        User.closes(main, product);
        User.picks(main, PickContact.class, "Berger");
        String serverId = contract("relatedProductId")[0];
        Uri product1 = Uri.withAppendedPath(Products.Product.CONTENT_URI, serverId);
        assertArrayEquals(new String[]{"Lotta", "CH 120.1"}, row(product1, null, "name", "serialNumber"));
        // The new product is filed under PC-CATTLE, the classification of the chosen visit type.
        assertEquals("PC-CATTLE", get(product1, "classServerId"));
    }

    @Test
    public void aCopyTakesTypePartnerAndThePositionsProducts() throws Exception {
        // With a reporter set in the preferences, the flow has no reporter step, so no reporter
        // pick follows.
        Preferences.getEditor(main).setReporterId("E-1").apply(); // set once in the settings: no reporter step
        Uri source = Fixture.contract("CT-DELIVERY", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100");
        // Positions are added as P-3 and then P-1, to show that the copy's order comes from
        // sorting and not from insertion.
        Fixture.position(source, "P-3");
        Fixture.position(source, "P-1");
        User.open(main, 0);
        User.action(main, R.id.menuitem_copy_contract);
        User.picks(main, PickOrder.class, "Pick-up Hofer");
        // Called with no columns only to wait for the created broadcast.
        contract();
        // The filter _id > 1 skips the source row, so it finds the copy.
        Uri copy = Uri.withAppendedPath(Contract.CONTENT_URI, row(Contract.CONTENT_URI, "_id > 1", "_id")[0]);
        assertArrayEquals(new String[]{"CT-DELIVERY", "O-1", "C-100"}, row(copy, null, "contractType", "orderId", "partnerId"));
        // products() sorts by productId, so the expected text is "[P-1, P-3]" whatever order the
        // copy wrote them in.
        assertEquals("[P-1, P-3]", products(copy));
    }

    @Test
    public void aScheduledOrderGivesAContractOfEachScheduledTypeOfItsGroup() throws Exception {
        Preferences.getEditor(main).setReporterId("E-1").apply();
        create(main.getString(R.string.menu_item_dispo));
        // Picking the scheduled order named Transport Keller should give a CT-DISPO contract with
        // O-3 as its order and C-200 as its partner.
        User.picks(main, PickDisposedOrder.class, "Transport Keller");
        assertArrayEquals(new String[]{"CT-DISPO", "O-3", "C-200", "Transport Keller"},
                contract("contractType", "orderId", "partnerId", "partnerName"));
    }

    @Test
    public void aRouteGivesAContractForEachOrderOfTheRouteAfterAskingFirst() throws Exception {
        Preferences.getEditor(main).setReporterId("E-1").apply();
        create(main.getString(R.string.menu_item_routes));
        // The route picker is a ListActivity, so its adapter count and item click stand for what
        // the user sees and taps.
        ListActivity routes = (ListActivity) User.opens(main, PickRoute.class);
        User.await(() -> routes.getListAdapter().getCount() == 1); // the routes of the first route's vehicle
        shadowOf(routes.getListView()).performItemClick(0);
        User.closes(main, routes);
        // Choosing a route asks for confirmation under the route's name, and no contract is made
        // until the answer is yes.
        User.answers("Route Monday", User.YES);
        contract();
        // The route OG-1 is expected to give two CT-ROUTE contracts, one of them for order O-1.
        assertEquals(2, count(Contract.CONTENT_URI, "contractType = 'CT-ROUTE' AND routeId = 'OG-1'"));
        assertEquals("O-1", row(Contract.CONTENT_URI, "orderId = 'O-1'", "orderId")[0]);
        // The order group with row id 1 is expected to hold this plannedExecutionAt after the
        // route's contracts are made. It is compared as the provider's text.
        assertEquals(Long.toString(32503680000000L), get(Uri.withAppendedPath(Configuration.OrderGroup.CONTENT_URI, "1"), "plannedExecutionAt"));
    }

    @Test
    public void aRouteOfNoVehicleLeavesTheRoutesOfTheFirstRoutesVehicleListed() throws Exception {
        Preferences.getEditor(main).setReporterId("E-1").apply();
        // A route with no vehicle, planned for now, which must not appear among the listed routes.
        Fixture.insert(Configuration.OrderGroup.CONTENT_URI, "serverId", "OG-9", "name", "Route Friday", "type", 0,
                "plannedExecutionAt", System.currentTimeMillis()); // after Route Monday, of no vehicle
        create(main.getString(R.string.menu_item_routes));
        ListActivity routes = (ListActivity) User.opens(main, PickRoute.class);
        User.await(() -> routes.getListAdapter().getCount() == 1);
        // The list still shows only Route Monday, the one route of the first route's vehicle.
        assertEquals("Route Monday", routes.getListAdapter().getItem(0).toString());
    }

    @Test
    public void anEarlierDayAsksFirstAndKeepsThatDay() throws Exception {
        Preferences.getEditor(main).setReporterId("E-1").apply();
        // Moving the list's filter back one day makes the next new contract a backdated one.
        main.findViewById(R.id.contractList_filter).performClick();
        App.idle();
        View dialog = main.getFragmentManager().findFragmentByTag("filterDialog").getView();
        dialog.findViewById(R.id.filter_date_minus).performClick();
        dialog.findViewById(R.id.filter_ok).performClick();
        App.idle();
        main.findViewById(R.id.newContract_button).performClick();
        App.idle();
        // The backdated question comes before the type menu, and yes lets creation go on.
        User.answers(main.getString(R.string.message_backdated), User.YES);
        User.menu(main.getString(R.string.menu_item_dispo));
        User.picks(main, PickDisposedOrder.class, "Transport Keller");
        // The contract date is the start of yesterday. bod truncates now minus ONE_DAY to the
        // beginning of that day, and the result is compared as a millisecond string.
        long yesterday = DateHelper.bod(new Date(System.currentTimeMillis() - DateHelper.ONE_DAY)).getTime();
        assertEquals(Long.toString(yesterday), contract("contractDate1")[0]);
    }

    @Test
    public void anOutdatedAppIsLockedOutOfNewContracts() throws Exception {
        AccountManager accounts = AccountManager.get(main);
        Account account = accounts.getAccountsByType(TorsatecAccount.ACCOUNT_TYPE)[0];
        // The account's user data is what the app reads: currentApp false, with lockAppAt one
        // second in the past, so the lock is already due.
        accounts.setUserData(account, "currentApp", "false"); // as the server's answer to a ping left it
        accounts.setUserData(account, "lockAppAt", Long.toString(System.currentTimeMillis() - 1000));
        main.findViewById(R.id.newContract_button).performClick();
        App.idle();
        // Confirming the out-of-date message ends the flow.
        User.answers("out of date", User.YES);
        // The popup menu would be the type menu, so no menu at all means no type could be chosen.
        assertNull(ShadowPopupMenu.getLatestPopupMenu()); // no type to choose
    }

    /**
     * Reads every position's productId, sorted by productId, and returns the list's text form,
     * such as "[P-1, P-3]". The cursor is closed by try-with-resources.
     */
    private static String products(Uri contract) {
        List<String> products = new ArrayList<>();
        try (Cursor c = Fixture.cr().query(Position.contentUri(contract), new String[]{"productId"}, null, null, "productId")) {
            while (c.moveToNext()) {
                products.add(c.getString(0));
            }
        }
        return products.toString();
    }
}
