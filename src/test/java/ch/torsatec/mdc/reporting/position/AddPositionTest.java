/*
 * Checks how new positions come into a contract through the pickers the app opens. Feed helpers
 * register contract types and create contracts. Each test registers a type with a report type
 * number, starts MainActivity and makes a contract. It then plays PickProduct, PickMultipleProduct
 * or a repository picker by ticking entries and pressing OK or cancel, and hands the result back
 * to main. Feed.positions returns one string per position: the product id, followed by the
 * requested columns, separated by spaces.
 */
package ch.torsatec.mdc.reporting.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.PickMultipleProduct;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class)
public class AddPositionTest {
    /**
     * Supplies the app under test and its server data.
     */
    @Rule
    public final App app = new App();

    /** Picks the product in PickProduct, which the list opened. */
    private static void pick(MainActivity main, String product) throws Exception {
        Activity pick = Feed.opened(main, PickProduct.class);
        Feed.tick(pick, product);
        pick.findViewById(R.id.ok_button).performClick();
        Feed.back(main, pick);
    }

    /**
     * Sorts in place and returns the same list, so position order does not matter in the
     * comparison.
     */
    private static List<String> sorted(List<String> rows) {
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void aProductOfChoiceAddsTheChosenProductsWithTheirRelatedPositions() throws Exception {
        Feed.type(app, "FEED", 0);
        MainActivity main = app.main();
        Uri contract = Feed.contract(main, "FEED");
        Feed.click(main, R.id.newPosition_button);
        // Feed of choice leads on to PickMultipleProduct, where the concrete products are ticked.
        pick(main, "Feed of choice");
        Activity choose = Feed.opened(main, PickMultipleProduct.class);
        Feed.tick(choose, "Hay bale", "Gravel");
        choose.findViewById(R.id.ok_button).performClick();
        Feed.back(main, choose);
        // F-4 comes in with Gravel (F-2), next to Hay bale (F-1).
        assertEquals(Arrays.asList("F-1", "F-2", "F-4"), sorted(Feed.positions(contract)));
    }

    @Test
    public void scheduledAndRouteContractsAddPositionsSoAndAShortenedTypeStartsByItself() throws Exception {
        Feed.type(app, "FEED-DISPO", 3);
        // The route type, with report type 4, sets shortenedPositionCreation.
        Feed.type(app, "FEED-ROUTE", 4, "shortenedPositionCreation", true);
        MainActivity main = app.main();
        Uri dispo = Feed.contract(main, "FEED-DISPO");
        Feed.click(main, R.id.newPosition_button);
        pick(main, "Hay bale");
        assertEquals(Collections.singletonList("F-1"), Feed.positions(dispo));
        Uri route = Feed.contract(main, "FEED-ROUTE"); // no click: the workflow starts with the new contract
        pick(main, "Gravel");
        // Gravel again brings F-4 along.
        assertEquals(Arrays.asList("F-2", "F-4"), Feed.positions(route));
    }

    @Test
    public void aTransportLoadStartsANewRepositoryOrJoinsAnOpenOneOfItsProduct() throws Exception {
        Feed.type(app, "FEED-LOAD", 1);
        MainActivity main = app.main();
        Uri first = Feed.contract(main, "FEED-LOAD");
        pick(main, "Hay bale"); // no open repository of hay: a new one, without asking
        App.await(() -> Feed.positions(first).size() == 1);
        // The string is "F-1 <group>", so the element after the first space is the new group's
        // key.
        String group = Feed.positions(first, "transportationGroup").get(0).split(" ")[1];
        // Gives the first load's position a quantity of 8 through the provider before the second
        // load is made.
        Fixture.cr().update(Uri.withAppendedPath(Contracts.Position.contentUri(first), "1"), Fixture.cv("quantity", 8.0), null, null);
        Uri second = Feed.contract(main, "FEED-LOAD");
        pick(main, "Hay bale");
        // With a hay repository now in place, the second pick must open
        // PickLoadingRepositoryActivity.
        Activity repositories = Feed.opened(main, PickLoadingRepositoryActivity.class);
        Feed.tick(repositories, "Hay bale");
        repositories.findViewById(R.id.btn_ok).performClick();
        Feed.back(main, repositories);
        // The second load joins the first load's group instead of starting another.
        assertEquals(Collections.singletonList("F-1 " + group), Feed.positions(second, "transportationGroup"));
    }

    @Test
    public void aTransportUnloadTakesTheChosenRepositoryWithItsQuantity() throws Exception {
        Feed.type(app, "FEED-LOAD", 1);
        Feed.type(app, "FEED-UNLOAD", 2);
        MainActivity main = app.main();
        Uri load = Fixture.contract("FEED-LOAD", "contractDate1", System.currentTimeMillis());
        // Both positions start new groups; the gravel group key is read from the second entry,
        // which assumes the positions are listed in creation order.
        Fixture.position(load, "F-1", "quantity", 8.0, "transportationGroup", Contracts.Position.NEW_TRANSPORTATION_GROUP_ID);
        Fixture.position(load, "F-2", "quantity", 3.0, "transportationGroup", Contracts.Position.NEW_TRANSPORTATION_GROUP_ID);
        String gravel = Feed.positions(load, "transportationGroup").get(1).split(" ")[1];
        Uri unload = Feed.contract(main, "FEED-UNLOAD");
        Activity repositories = Feed.opened(main, PickUnloadingRepositoryActivity.class);
        Feed.tick(repositories, "Gravel");
        repositories.findViewById(R.id.btn_ok).performClick();
        Feed.back(main, repositories);
        // The unload takes F-2 with the gravel group and its quantity of 3; F-4 comes along with
        // neither.
        assertEquals(Arrays.asList("F-2 " + gravel + " 3", "F-4 null null"),
                Feed.positions(unload, "transportationGroup", "quantity"));
    }

    @Test
    public void cancellingTheFirstStepOfANewTransportDiscardsItsContract() throws Exception {
        Feed.type(app, "FEED-LOAD", 1);
        MainActivity main = app.main();
        Uri load = Feed.contract(main, "FEED-LOAD");
        Activity pick = Feed.opened(main, PickProduct.class);
        // Cancels the very first picker of the new load contract.
        pick.findViewById(R.id.cancel_button).performClick();
        Feed.back(main, pick);
        // The contract stays in the provider but with the CANCELED ordinal as its state.
        assertEquals(String.valueOf(Contracts.Contract.ContractState.CANCELED.ordinal()), Fixture.row(load, null, "contractState")[0]);
        assertTrue(Feed.positions(load).isEmpty());
    }
}
