/*
 * Drives MainActivity through the App rule. start() runs without an account to exercise the setup
 * and permission flows, while main() sets up user "anna", runs the first sync and then starts. The
 * tests cover the launcher entry, the setup and permission round trips, the phone and large
 * layouts, the back key, and the menu that switches between standard and transport reporting,
 * stored in shared preferences.
 */
package ch.torsatec.mdc.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ch.torsatec.mdc.provider.setup.AccountSetupActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final App app = new App();

    @Test
    public void theLauncherOpensMainWhichAsksForTheAccountAndEndsWithoutOne() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.context().getPackageName());
        assertEquals(MainActivity.class.getName(),
                app.context().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        MainActivity main = app.start();
        // Without an account, main starts AccountSetupActivity for a result, and a canceled result
        // finishes main.
        Intent setup = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountSetupActivity.class.getName(), setup.getComponent().getClassName());
        shadowOf(main).receiveResult(setup, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheAnswerRecreatesOrEndsMain() {
        // Denying WRITE_CONTACTS before start makes main ask for permissions through
        // RequestPermissionsActivity instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        MainActivity main = app.start();
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<RequestPermissionsActivity> dialog = Robolectric.buildActivity(RequestPermissionsActivity.class, ask).setup();
        dialog.get().findViewById(R.id.btn_ok).performClick();
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(dialog.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS); // the user allows
        // The arrays are empty; the asserts show the outcome follows the grant state set just
        // above.
        dialog.get().onRequestPermissionsResult(0, new String[0], new int[0]);
        // Passing the dialog's result code back to main makes it recreate itself, so the
        // controller then holds a new instance.
        shadowOf(main).receiveResult(ask, shadowOf(dialog.get()).getResultCode(), null);
        App.idle();
        assertNotSame(main, app.controller.get()); // recreated

        main = app.controller.get();
        // A refusal delivered to the recreated instance finishes it.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null); // the user refused
        assertTrue(main.isFinishing());
    }

    @Test
    public void onAPhoneThePagerHoldsBothListsAboveTheKeyboard() throws Exception {
        MainActivity main = app.main();
        ViewPager pager = main.findViewById(R.id.pager);
        // On a phone, the contract and position lists are the two pages of one pager; the position
        // page's button is only checked to exist, not to be shown.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(pager.findViewById(R.id.contractList_filter).isShown());
        assertTrue(pager.findViewById(R.id.newPosition_button) != null);
        assertTrue(main.getKeyboard().getKeyboardView().isShown());
    }

    @Test
    public void theBackKeyEndsMainWhenNoScannerTakesIt() throws Exception {
        MainActivity main = app.main();
        // Both the down and up events are sent, as a real key press would deliver them.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenBothListsShowSideBySide() throws Exception {
        MainActivity main = app.main();
        ViewGroup contracts = main.findViewById(R.id.contractList_container);
        ViewGroup positions = main.findViewById(R.id.positionList_container);
        assertTrue(contracts.findViewById(R.id.contractList_filter).isShown());
        assertTrue(positions.findViewById(R.id.newPosition_button).isShown());
        // The contract list's right edge lies at or left of the position list's left edge, so the
        // two do not overlap.
        assertTrue(contracts.getRight() <= positions.getLeft());
        assertTrue(main.getKeyboard().getKeyboardView().isShown());
    }

    @Test
    public void theMenuSwitchesBetweenStandardAndTransportReporting() throws Exception {
        JSONArray types = app.server.data().getJSONArray("contractTypes");
        // A copy of the second contract type with reportType 1 adds a transport type; because one
        // exists, main opens in transport mode.
        types.put(new JSONObject(types.getJSONObject(1).toString()).put("contractTypeId", "CT-LOAD").put("name", "Load")
                .put("reportType", 1));
        MainActivity main = app.main();
        assertEquals(main.getString(R.string.title_transportation), main.getActionBar().getTitle()); // transport types exist
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.standard_reports).isVisible());
        menu.performIdentifierAction(R.id.standard_reports, 0);
        App.idle();
        assertEquals(main.getString(R.string.title_reports), main.getActionBar().getTitle());
        // The chosen report type is persisted, 0 for standard and 1 for transport; the -1 default
        // makes a missing value fail.
        assertEquals(0, main.getSharedPreferences("reportingPreferences", 0).getInt(MainActivity.REPORT_TYPE_KEY, -1));
        View group = main.findViewById(R.id.transportationGroup); // the list's filter: a day, or a transport group
        // The filter switches asynchronously, so the test waits until the transport group is gone
        // and the day picker shows.
        App.await(() -> group.getVisibility() == View.GONE && main.findViewById(R.id.contractdate).isShown());
        menu.performIdentifierAction(R.id.transportation_reports, 0);
        App.idle();
        assertEquals(main.getString(R.string.title_transportation), main.getActionBar().getTitle());
        assertEquals(1, main.getSharedPreferences("reportingPreferences", 0).getInt(MainActivity.REPORT_TYPE_KEY, -1));
        App.await(group::isShown);
    }
}
