/*
 * Drives the position list of MainActivity through the Feed helpers on a large-screen Robolectric
 * setup. Each test creates a contract of the FEED type, inserts positions with Fixture, and opens
 * one position in the list. It then acts on that position through its buttons and popup menu.
 * Results are checked on screen (dialog text, the button's drawable and enabled state) and in the
 * provider, where Feed.positions reads the rows back. Waits go through App.await because saves and
 * list reloads finish later on the main looper.
 */
package ch.torsatec.mdc.reporting.position;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.Collections;

import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.memolist.ProductMemoListActivity;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large", shadows = TypedBroadcasts.class)
public class PositionActionsTest {
    @Rule
    public final App app = new App();

    /**
     * Runs before each test and before app.main() syncs, because Feed.type writes into the server
     * data that the sync reads.
     */
    @Before
    public void feedType() throws Exception {
        Feed.type(app, "FEED", 0);
    }

    /** Chooses the entry of the position's action menu. */
    private static void act(MainActivity main, int item) {
        // The menu has to be opened by the click first, so that getLatestPopupMenu returns the
        // menu of the position that is open now.
        Feed.click(main, R.id.positionActions_button);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        App.idle();
    }

    /**
     * Reads the message view of the latest alert dialog, so it reflects whichever dialog the app
     * showed last.
     */
    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void aPositionClosesOnlyWhenValidAndIsReopenedRememberedAndDeleted() throws Exception {
        MainActivity main = app.main();
        Uri contract = Feed.contract(main, "FEED");
        Fixture.position(contract, "F-1");
        // Fixture.position inserts F-1 behind the list's back; open waits until the list shows it
        // under its product name and then expands it.
        Feed.open(main, "Hay bale");
        Feed.click(main, R.id.completePosition_button);
        // Neither the quantity nor the Note value is set, so closing is refused. The dialog lists
        // both missing values in this order, each on a line ended by a newline.
        assertEquals(main.getString(R.string.err_required_value_missing, main.getString(R.string.label_quantity)) + "\n"
                + main.getString(R.string.err_required_value_missing, "Note") + "\n", message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Feed.type waits out the delayed save and reload, so the quantity is stored before the
        // note screen is answered.
        Feed.type(main, Feed.field(main, "--quantity"), "2");
        Feed.answer(main, "note", EditCommentActivity.class, "comment", "dry");
        ImageView complete = main.findViewById(R.id.completePosition_button);
        // The drawable switches to btn_close once the required values are present; waiting for it
        // makes the next click a real close and not another refusal.
        App.await(() -> shadowOf(complete.getDrawable()).getCreatedFromResId() == R.drawable.btn_close); // shown valid
        Feed.click(main, R.id.completePosition_button);
        // Feed.positions gives one "productId positionState" string per row, so this requires
        // exactly one row for F-1, with state 1 after closing and state 0 after reopening.
        App.await(() -> Feed.positions(contract, "positionState").equals(Collections.singletonList("F-1 1")));
        App.await(() -> !complete.isEnabled()); // shown closed

        act(main, R.id.menuitem_reopen);
        App.await(() -> Feed.positions(contract, "positionState").equals(Collections.singletonList("F-1 0")));
        App.await(complete::isEnabled); // shown open
        act(main, R.id.menuitem_memolist);
        // The options menu is prepared by hand, so it holds its current items before the memolist
        // entry is triggered.
        main.onPrepareOptionsMenu(shadowOf(main).getOptionsMenu()); // the user opens the menu
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.memolist, 0);
        Activity memo = Feed.opened(main, ProductMemoListActivity.class);
        assertEquals("Hay bale", ((ListView) memo.findViewById(android.R.id.list)).getAdapter().getItem(0).toString());
        // An open position with no related positions is deleted without a dialog, which leaves the
        // contract with no rows.
        act(main, R.id.menuitem_delete);
        assertEquals(Collections.emptyList(), Feed.positions(contract));
    }

    @Test
    public void aPositionWithAClosedRelatedPositionIsNotDeleted() throws Exception {
        MainActivity main = app.main();
        Uri contract = Feed.contract(main, "FEED");
        // addRelatedPositions on F-2 inserts a second row, which appears as F-4 in the final
        // check.
        Fixture.call(Fixture.position(contract, "F-2"), "addRelatedPositions");
        // The related row is closed directly through the provider, so the list never has it open
        // on screen.
        Fixture.call(Uri.withAppendedPath(Contracts.Position.contentUri(contract), "2"), "close"); // the fee
        Feed.open(main, "Gravel");
        act(main, R.id.menuitem_delete);
        // The delete is refused with a titled dialog, and both rows stay in insertion order.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.title_cannot_delete), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(main.getString(R.string.err_position_has_children), message());
        assertEquals(Arrays.asList("F-2", "F-4"), Feed.positions(contract));
    }
}
