/*
 * Drives the reporting app's main options menu under Robolectric and checks that each entry leads
 * to the right screen and that the screen does its job. The shared App rule supplies the main
 * activity, a fake server whose data each test may edit, and the idle and await helpers. open
 * clicks an item, takes the started intent and builds the target activity from that intent, so the
 * screen's own setup runs. The settings, upgrade and error tests then work on the opened screen's
 * dialogs and views. They read back preferences, the downloaded file, toasts and dialogs.
 */
package ch.torsatec.mdc.reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.settings.Printing;
import ch.torsatec.mdc.common.settings.Scanner;
import ch.torsatec.mdc.common.settings.ScreenOrientation;
import ch.torsatec.mdc.provider.activity.ContactInformation;
import ch.torsatec.mdc.provider.activity.ManualSync;
import ch.torsatec.mdc.provider.setup.AccountSetupActivity;
import ch.torsatec.mdc.reporting.memolist.ProductMemoListActivity;
import ch.torsatec.mdc.reporting.memolist.ProductMemoRepository;
import ch.torsatec.mdc.reporting.scale.ScaleSettingsDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Gives each test a fresh app with its main activity and fake server. Server data can be
     * changed per test, as the error test does with the downloads.
     */
    @Rule
    public final App app = new App();

    /** Clicks the menu entry and opens the screen it asks for. */
    private static Activity open(MainActivity main, int item, Class<? extends Activity> screen) {
        // performIdentifierAction runs the same handler a tap would, so the activity's own menu
        // code decides what gets started.
        shadowOf(main).getOptionsMenu().performIdentifierAction(item, 0);
        // getNextStartedActivity also removes the intent from the recorded starts, so each call
        // sees the start its click caused; no start gives null and fails on the next line.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the menu sent, so extras such as readOnly reach
        // its onCreate.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets work posted during setup finish before the caller inspects the screen.
        App.idle();
        return activity;
    }

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        // All opens share one main activity; each one consumes only the start it caused, so the
        // entries can be checked one after another.
        MainActivity main = app.main();
        open(main, R.id.daily_summary, DailySummaryActivity.class);
        open(main, R.id.medialist, BusinessMediaActivity.class);
        // The order list is the picking screen in view-only mode. The extra defaults to false
        // here, so a missing readOnly extra fails the check.
        assertTrue(open(main, R.id.orderlist, PickOrder.class).getIntent().getBooleanExtra("readOnly", false));
        open(main, R.id.productlist, ProductInformation.class);
        open(main, R.id.accountlist, ContactInformation.class);
        open(main, R.id.manual_sync, ManualSync.class);
        open(main, R.id.amacos_account_settings, AccountSetupActivity.class);
        open(main, R.id.orientation_settings, ScreenOrientation.class);
        open(main, R.id.printing, Printing.class);
        open(main, R.id.scanner, Scanner.class);
        open(main, R.id.scale, ScaleSettingsDialog.class);
        open(main, R.id.info, InfoActivity.class);
    }

    @Test
    public void theMemoListIsEnabledOnlyWhenItHoldsProducts() throws Exception {
        MainActivity main = app.main();
        Menu menu = shadowOf(main).getOptionsMenu();
        // With nothing in the memo list the item starts disabled.
        assertFalse(menu.findItem(R.id.memolist).isEnabled());
        ProductMemoRepository.addProduct("P-1", "Calf", main);
        // The menu is prepared again after the product is stored, so the enabled state reflects
        // the new entry before the item is clicked.
        main.onPrepareOptionsMenu(menu);
        open(main, R.id.memolist, ProductMemoListActivity.class);
    }

    @Test
    public void reportingSettingsAskTheBusinessCodeAndStoreWhatIsChosen() throws Exception {
        MainActivity main = app.main();
        Activity settings = open(main, R.id.rapporting_settings, ReportingSettingsDialog.class);
        // The settings screen first asks for a code in a dialog whose view is a single text field.
        AlertDialog code = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(code).getView()).setText("2468"); // the business' settings code
        // The right code lets the settings form appear; a wrong one closes the screen, as the last
        // test shows.
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        // The form is read by child position under the content frame: child 2 is the
        // show-all-disposed-orders box and child 4 the equipment list. Reordering the layout
        // breaks these casts.
        LinearLayout root = (LinearLayout) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        ((CheckBox) root.getChildAt(2)).setChecked(true);
        ListView equipment = (ListView) root.getChildAt(4);
        // Clicking row 1 stores that row's resource: the preference becomes R-1, and the adapter's
        // row 1 reads Truck 1.
        equipment.performItemClick(null, 1, 1);
        assertTrue(Preferences.isShowAllDisposedOrders(main));
        assertEquals("R-1", Preferences.getResourceId(main));
        assertEquals("Truck 1", equipment.getAdapter().getItem(1));
    }

    @Test
    public void upgradeDownloadsTheReleaseAndHandsItToTheInstaller() throws Exception {
        MainActivity main = app.main();
        // The download does not finish within one idle, so the test polls until the installer
        // intent is recorded.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.upgrade, 0);
        App.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The bytes saved as update.apk in the app's external files folder must equal the server's
        // entry for the release path after Base64 decoding.
        assertArrayEquals(Base64.getDecoder().decode(app.server.data().getJSONObject("downloads")
                .getString("/mobile/reporting-ics-release.apk")),
                Files.readAllBytes(new File(main.getExternalFilesDir(null), "update.apk").toPath()));
    }

    @Test
    public void aWrongSettingsCodeOrAMissingReleaseEndInAMessage() throws Exception {
        MainActivity main = app.main();
        Activity settings = open(main, R.id.rapporting_settings, ReportingSettingsDialog.class);
        AlertDialog code = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(code).getView()).setText("1234");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(main.getString(R.string.settings_wrong_code), ShadowToast.getTextOfLatestToast());
        // A refused code closes the settings screen as well as showing the toast.
        assertTrue(settings.isFinishing());

        app.server.data().put("downloads", new JSONObject()); // the server has no release
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.upgrade, 0);
        // Waits for a dialog other than the code dialog, which is the error shown for the failed
        // download.
        App.await(() -> ShadowAlertDialog.getLatestDialog() != code);
        TextView message = ShadowAlertDialog.getLatestDialog().findViewById(R.id.message);
        // The error dialog shows the status line of the failed request, and no installer is
        // started.
        assertEquals("HTTP 404 Not Found", message.getText().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
