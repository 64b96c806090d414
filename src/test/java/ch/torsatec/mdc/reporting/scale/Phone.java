package ch.torsatec.mdc.reporting.scale;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ch.torsatec.mdc.common.settings.Preferences.ScaleType;
import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import scales.BluetoothScale;

/** What the user does around a scale, and time passing for the app and the scale alike. */
final class Phone {
    private Phone() {
    }

    /** The user closes the app (MainActivity ends, and with it the scale service), the scales are put away. */
    static void close(App app) {
        if (app.controller != null) {
            app.controller.pause().stop().destroy();
            App.idle();
        }
        BluetoothScale.unpairAll();
    }

    /** The app's main looper and the scale's threads run for ms. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the app (as run) until done holds, for at most 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            run(50);
        }
        fail("not within 10 s");
    }

    /** Chooses the scale in ScaleSettingsDialog: its type, manual entry, a 1 s detection period, the device. */
    static void choose(ScaleType type, boolean manual, String address) {
        Activity dialog = Robolectric.buildActivity(ScaleSettingsDialog.class).setup().get();
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((RadioGroup) fields.getChildAt(0)).check(type.ordinal() + 1);
        ((CheckBox) fields.getChildAt(1)).setChecked(manual);
        ((EditText) fields.getChildAt(3)).setText("1000");
        ListView devices = (ListView) fields.getChildAt(7);
        for (int i = 0; i < devices.getCount(); i++) {
            if (String.valueOf(devices.getItemAtPosition(i)).contains(String.valueOf(address))) {
                devices.performItemClick(devices.getAdapter().getView(i, null, devices), i, i);
            }
        }
        dialog.finish();
    }

    /** Opens the first contract of MainActivity's list (large screen); returns its position list. */
    static ExpandableListView open(MainActivity main) throws InterruptedException {
        ExpandableListView contracts = main.findViewById(R.id.contractList_container).findViewById(android.R.id.list);
        until(() -> contracts.getExpandableListAdapter().getGroupCount() > 0);
        contracts.expandGroup(0);
        ViewGroup positions = main.findViewById(R.id.positionList_container);
        until(() -> ((TextView) positions.findViewById(R.id.partner)).length() > 0);
        return positions.findViewById(android.R.id.list);
    }

    /** Types into a keyboard field, piece by piece as the user pauses. */
    static void type(Activity activity, int field, String... pieces) throws InterruptedException {
        for (String piece : pieces) {
            ((MdcEditText) activity.findViewById(field)).appendInput(piece);
            run(300);
        }
    }
}
