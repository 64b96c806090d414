package ch.torsatec.mdc.reporting.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ch.torsatec.mdc.common.settings.Preferences.ScaleType;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.trucks.JaboCompleteWeightingActivity;
import scales.BluetoothScale;
import scales.TruckScale;

import static ch.torsatec.mdc.provider.Fixture.call;
import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.cr;
import static ch.torsatec.mdc.provider.Fixture.cv;
import static ch.torsatec.mdc.provider.Fixture.count;
import static ch.torsatec.mdc.provider.Fixture.get;
import static ch.torsatec.mdc.provider.Fixture.position;

/** Job 23: a truck weighed on entry and exit on the Bösch/Jabo scale, then the weighing completed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothScale.Link.class, TypedBroadcasts.class}, qualifiers = "large")
public class TrucksTest {
    @Rule
    public final App app = new App();
    // Set only by truckLoadOfHofer; value() and the assertions read it, so they need that helper
    // to have run first.
    private Uri contract;
    private Uri position;

    @After
    public void closeApp() {
        Phone.close(app);
    }

    // Creates the account and runs the syncs before inserting a contract with one position through
    // the provider fixture; the tests then use both Uris.
    private void truckLoadOfHofer() throws Exception {
        app.setup("anna");
        App.sync();
        contract = contract("CT-TRUCK", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100");
        position = position(contract, "P-5");
    }

    // Reads one column of the position's config entry by appending the config type, such as
    // "entryWeight", to the position's config Uri.
    private String value(String configType, String column) {
        return get(Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(position), configType), column);
    }

    // Gives null while the view is not in the layout, so the until loops keep waiting instead of
    // failing before the button appears.
    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void entryAndExitWeighing() throws Exception {
        TruckScale scale = TruckScale.install();
        scale.weigh(18420); // the loaded truck is on the scale (an empty scale collapses the reports)
        truckLoadOfHofer();
        Phone.choose(ScaleType.BOESCH, false, TruckScale.ADDRESS);
        MainActivity main = app.start();
        ExpandableListView positions = Phone.open(main);
        // The contract's single position must be listed as the only group before it can be
        // expanded.
        Phone.until(() -> positions.getExpandableListAdapter().getGroupCount() == 1);
        positions.expandGroup(0);
        // The button text is the grouped weight followed by this label: with 18420 on the scale it
        // reads "18,420 kg " plus the label.
        String fromScale = " kg " + main.getString(R.string.label_take_from_scale);
        Phone.until(() -> ("18,420" + fromScale).equals(text(main, R.id.button1)));
        main.findViewById(R.id.button1).performClick();
        // After the entry weight is taken, the next offer is the exit weight, shown on button2
        // rather than button1.
        Phone.until(() -> !positions.isGroupExpanded(0)); // the positions collapse

        scale.weigh(8200); // back empty
        positions.expandGroup(0);
        Phone.until(() -> ("8,200" + fromScale).equals(text(main, R.id.button2)));
        main.findViewById(R.id.button2).performClick();
        // The weights are stored as plain numbers, and the position's quantity is their
        // difference: 18420 - 8200 = 10220.
        assertEquals("18420", value("entryWeight", "decimalValue"));
        assertEquals("8200", value("exitWeight", "decimalValue"));
        assertNotNull(value("entryTime", "datetimeValue"));
        assertNotNull(value("exitTime", "datetimeValue"));
        assertEquals("10220", get(position, "quantity"));
        // Taking the exit weight starts the completion screen with this position's Uri as its
        // data.
        Intent complete = shadowOf(main).getNextStartedActivity();
        assertEquals(JaboCompleteWeightingActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals(position, complete.getData());

        // The contract list's first group stays expanded while the truck is on the scale; it
        // collapses only once the scale reads 0.
        ExpandableListView contracts = main.findViewById(R.id.contractList_container).findViewById(android.R.id.list);
        assertTrue(contracts.isGroupExpanded(0));
        scale.weigh(0); // the truck has left
        Phone.until(() -> !contracts.isGroupExpanded(0)); // the reports collapse
    }

    @Test
    public void completionWithSignature() throws Exception {
        truckLoadOfHofer(); // weighed in and out, as the exit weighing leaves it
        // Writing both weights and having the provider recalculate the quantity gives the state
        // that the first test's weighing produces, without a scale.
        cr().update(Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(position), "entryWeight"), cv("decimalValue", 18420.0), null, null);
        cr().update(Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(position), "exitWeight"), cv("decimalValue", 8200.0), null, null);
        call(position, "recalculateQuantity");
        Activity complete = Robolectric.buildActivity(JaboCompleteWeightingActivity.class,
                new Intent(Intent.ACTION_VIEW, position)).setup().get();
        Phone.until(() -> complete.findViewById(R.id.savew_button).getVisibility() == View.VISIBLE);
        assertTrue(App.besideKeyboard(complete, R.id.savew_button));
        complete.findViewById(R.id.savew_button).performClick(); // not signed yet
        // Saving with no signature shows an alert whose message is the no-signature error followed
        // by a newline.
        assertEquals(complete.getString(R.string.err_no_signature) + "\n",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message)).getText().toString());

        ViewGroup fields = complete.findViewById(R.id.group);
        // The signature field is the last child of the field group; a down, a move and an up draw
        // one stroke from (10, 10) to (90, 40).
        View signature = fields.getChildAt(fields.getChildCount() - 1);
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 90, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 40, 0));
        complete.findViewById(R.id.save_button).performClick();
        // Once saving succeeds, the print button shows. Position and contract are stored as CLOSED
        // by ordinal, and exactly one signature picture is kept for the contract.
        Phone.until(() -> complete.findViewById(R.id.print_button).getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(Contracts.Position.PositionState.CLOSED.ordinal()), get(position, "positionState"));
        assertEquals(String.valueOf(Contracts.Contract.ContractState.CLOSED.ordinal()), get(contract, "contractState"));
        assertEquals(1, count(Contracts.Picture.contentUri(contract), "type = " + Contracts.Picture.Type.SIGNATURE.ordinal()));
    }
}
