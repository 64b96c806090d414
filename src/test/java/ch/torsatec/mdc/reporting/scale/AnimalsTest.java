/*
 * Weighs animals into a weighing report on AnimalWeightingActivity, with the weight either read
 * from the PKSA animal scale over the shadowed Bluetooth link or typed in. The weighing helper
 * sets up the user and syncs, chooses the scale in the settings dialog and inserts a CT-WEIGHING
 * contract for today. It then opens that contract in MainActivity and starts the activity from the
 * new-position button. Each test types animal numbers and weights through Phone, then checks the
 * warnings, which save buttons are offered and the rows written to the provider. Phone.close after
 * each test ends MainActivity and unpairs the scales, so no scale thread carries over into the
 * next test.
 */
package ch.torsatec.mdc.reporting.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.count;
import static ch.torsatec.mdc.provider.Fixture.get;
import static ch.torsatec.mdc.provider.Fixture.row;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ch.torsatec.mdc.common.settings.Preferences.ScaleType;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.animals.AnimalWeightingActivity;
import scales.AnimalScale;
import scales.BluetoothScale;

/** Job 24: animals of Hofer's herd weighed on the PKSA scale (or by hand) into an animal weighing report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothScale.Link.class, TypedBroadcasts.class}, qualifiers = "large")
public class AnimalsTest {
    @Rule
    public final App app = new App();
    // Both are set by weighing and then read by the tests' provider checks.
    private Uri contract;
    private MainActivity main;

    @After
    public void closeApp() {
        Phone.close(app);
    }

    /** MainActivity with the scale chosen, Hofer's weighing report opened, and its new position. */
    private Activity weighing(boolean manual) throws Exception {
        app.setup("anna");
        App.sync();
        // The scale is chosen before app.start, because MainActivity picks its scale service from
        // the setting when it starts, as ScaleServiceTest checks.
        Phone.choose(ScaleType.PKSA, manual, AnimalScale.ADDRESS);
        contract = contract("CT-WEIGHING", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100");
        main = app.start();
        Phone.open(main);
        main.findViewById(R.id.newPosition_button).performClick();
        // Under Robolectric the button click only records the started intent; building the
        // activity from that intent is what actually runs the weighing screen.
        final Activity weighing = Robolectric.buildActivity(AnimalWeightingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waiting for the title keeps the number checks below from running before the herd has
        // been loaded.
        Phone.until(() -> "Hofer, Hans".contentEquals(weighing.getTitle())); // the herd is loaded
        // Every test types the bay first; its value 12 comes back as a config row and in the
        // unknown-animal comment.
        Phone.type(weighing, R.id.bay, "12");
        return weighing;
    }

    private static String warnings(Activity weighing) {
        return ((TextView) weighing.findViewById(R.id.warnings)).getText().toString();
    }

    // A button counts as offered only when it is both visible and enabled. The save button can be
    // visible but disabled while the weight still sways.
    private static boolean shown(Activity weighing, int button) {
        return weighing.findViewById(button).getVisibility() == View.VISIBLE && weighing.findViewById(button).isEnabled();
    }

    @Test
    public void stableWeightFromTheScale() throws Exception {
        // The scale is installed (paired) before weighing, so the settings dialog lists it among
        // the devices when Phone.choose picks it.
        AnimalScale scale = AnimalScale.install();
        Activity weighing = weighing(false);
        Phone.type(weighing, R.id.nr_short, "2222");
        // With four digits typed, the field adds a trailing dot and warns that the check digit is
        // still needed.
        assertEquals("2222.", ((TextView) weighing.findViewById(R.id.nr_short)).getText().toString());
        assertEquals(weighing.getString(R.string.warn_checkdigit_required), warnings(weighing));
        // The appended check digit completes the short number, but it matches more than one animal
        // of the herd, so the warning changes.
        Phone.type(weighing, R.id.nr_short, "3"); // Alma and Cora share it
        assertEquals(weighing.getString(R.string.warn_short_number_not_unique), warnings(weighing));
        // The long number is typed in four pieces with pauses between them, and the field formats
        // it as a country prefix followed by dot-separated groups.
        Phone.type(weighing, R.id.nr_long, "120", "1111", "2222", "3");
        assertEquals("CH 120.1111.2222.3", ((TextView) weighing.findViewById(R.id.nr_long)).getText().toString());

        View save = weighing.findViewById(R.id.btn_save);
        scale.weigh(612);
        // While the reading sways, save appears but stays disabled. Once the sway stops, the
        // weight must stay within the variance for the 1000 ms period that Phone.choose set before
        // save is enabled.
        scale.sway(25); // Alma moves
        Phone.until(() -> save.getVisibility() == View.VISIBLE);
        assertFalse(save.isEnabled());
        scale.sway(0);
        Phone.until(save::isEnabled); // constant for the period (1 s) within the variance
        assertEquals("612", ((TextView) weighing.findViewById(R.id.weight)).getText().toString());
        ((Spinner) weighing.findViewById(R.id.group)).setSelection(1);
        ((RadioGroup) weighing.findViewById(R.id.tax_group)).check(R.id.tax_h);
        weighing.findViewById(R.id.comment).performClick();
        // The comment screen is not run; its result is handed back with receiveResult, as it would
        // be when it finishes.
        Intent edit = shadowOf(weighing).getNextStartedActivity();
        assertEquals(EditCommentActivity.class.getName(), edit.getComponent().getClassName());
        shadowOf(weighing).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("comment", "calm"));
        assertTrue(shown(weighing, R.id.btn_save));
        assertTrue(App.besideKeyboard(weighing, R.id.btn_save));
        weighing.findViewById(R.id.btn_save).performClick();
        // This is the first position of the new contract, so its _id is 1.
        Uri position = Uri.withAppendedPath(Contracts.Position.contentUri(contract), "1");
        Phone.until(() -> String.valueOf(Contracts.Position.PositionState.CLOSED.ordinal()).equals(get(position, "positionState")));
        assertEquals("TVD:CH 120.1111.2222.3", get(position, "productId"));
        assertEquals("612", get(position, "quantity"));
        Uri config = Contracts.ConfigPosition.contentUri(position);
        // Config rows are addressed by their type under the position: spinner index 1 is stored as
        // B, and the tax_h radio button as H.
        for (String[] value : new String[][]{{"bay", "12"}, {"group", "B"}, {"valuation", "H"}, {"comment", "calm"}}) {
            assertEquals(value[1], get(Uri.withAppendedPath(config, value[0]), "stringValue"));
        }
        // After a save the short number is cleared, ready for the next animal.
        assertEquals("", ((TextView) weighing.findViewById(R.id.nr_short)).getText().toString()); // the next animal
    }

    @Test
    public void typedWeightWithWarnings() throws Exception {
        Activity weighing = weighing(true);
        Phone.type(weighing, R.id.nr_short, "2222", "5"); // Berta, last weighed 480 kg on 1.5.2024
        // A weight of 1500 is over the 1200 maximum, and the animal was last weighed more than 365
        // days ago, so both warnings show together.
        Phone.type(weighing, R.id.weight, "1500");
        String warnings = warnings(weighing);
        assertTrue(warnings, warnings.contains(weighing.getString(R.string.message_animal_max_weight, 1200)));
        assertTrue(warnings, warnings.contains(weighing.getString(R.string.message_animals_max_days_since_last_weighting, 365)));
        // The plain save button is not offered while warnings stand; btn_save_ignore stores the
        // position anyway.
        assertFalse(shown(weighing, R.id.btn_save));
        weighing.findViewById(R.id.btn_save_ignore).performClick();
        Phone.until(() -> row(Contracts.Position.contentUri(contract), null, "quantity") != null);
        assertEquals("1500", row(Contracts.Position.contentUri(contract), null, "quantity")[0]);
    }

    @Test
    public void unknownAnimalInTheComment() throws Exception {
        Activity weighing = weighing(true);
        Phone.type(weighing, R.id.nr_short, "9999");
        assertEquals(weighing.getString(R.string.warn_no_such_animal), warnings(weighing));
        // Choosing unknown_animal lets the weight be saved for a number that is not in the herd.
        shadowOf(weighing).getOptionsMenu().performIdentifierAction(R.id.unknown_animal, 0);
        Phone.type(weighing, R.id.weight, "455");
        weighing.findViewById(R.id.btn_save).performClick();
        Phone.until(() -> get(contract, "comment") != null);
        // No position is written for an unknown animal. Instead, the contract comment gets the
        // number, the weight in kg and the bay.
        assertEquals(0, count(Contracts.Position.contentUri(contract), null));
        assertEquals("9999 : 455 kg Bay 12", get(contract, "comment"));
    }
}
