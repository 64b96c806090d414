/*
 * Runs the account setup screen against the test server: the user logs in with a password and a
 * one-time code, then steps through the role list, the user list, confirmation dialogs and the
 * report type list. The tests check the account created in AccountManager, the token stored as its
 * password, the device recorded on the server and the report types hidden in Preferences. Each
 * step is awaited, because the lists fill only after the server answers.
 */
package ch.torsatec.mdc.provider.setup;

import static ch.torsatec.mdc.provider.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.ServerRule;
import example.service.Server;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupActivityTest {
    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * The one-time code comes from the server's totp for the user's secret at the current time, so
     * it is valid at the moment of the click.
     */
    private Activity login(String user, String password, String totpSecret) throws Exception {
        Activity activity = Robolectric.buildActivity(AccountSetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.totp)).setText(Server.totp(totpSecret, System.currentTimeMillis()));
        activity.findViewById(R.id.btn_ok).performClick();
        return activity;
    }

    /**
     * Items match on their toString text; the click passes the view from the adapter, with i as
     * both position and id, and an item that is not listed fails the test.
     */
    private static void pick(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    /**
     * The button belongs to the most recently shown dialog, and idling afterwards runs the click's
     * handling before the next step looks at the screen.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsUpTheAccountOfAUserInUseElsewhere() throws Exception {
        Activity activity = login("lead", "lead-pw", "lead-totp-key");
        ListView users = activity.findViewById(R.id.userList);
        await(() -> users.getAdapter().getCount() > 0); // lead has one role: no role step
        assertEquals(View.VISIBLE, users.getVisibility());
        // The item text joins the user name and the user's state in parentheses; this test picks
        // the user whose state is in_use.
        pick(users, "bruno (in_use)");
        activity.findViewById(R.id.btn_ok).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // move bruno to this device
        ListView types = activity.findViewById(R.id.reporttypeList);
        int typeCount = server.server.data().getJSONArray("contractTypes").length();
        // The type list is complete only when it holds every contract type in the server's data.
        await(() -> types.getAdapter().getCount() == typeCount);
        press(DialogInterface.BUTTON_POSITIVE); // hide report types
        // The picked report types become the hidden ones: picking Weighing leaves exactly
        // CT-WEIGHING in the hidden set checked below.
        pick(types, "Weighing");
        activity.findViewById(R.id.btn_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AccountManager manager = AccountManager.get(activity);
        // The account is named after the chosen user, not after the login user.
        assertEquals("bruno", manager.getAccountsByType("ch.torsatec.account")[0].name);
        String jwt = manager.getPassword(manager.getAccountsByType("ch.torsatec.account")[0]);
        // The stored password is a JWT, which has three dot-separated parts.
        assertEquals(3, jwt.split("\\.").length);
        // Index 2 of the server's users is the chosen user, who is now assigned to this device.
        assertEquals(ServerRule.DEVICE, server.server.data().getJSONArray("users").getJSONObject(2).getString("device"));
        assertEquals(Collections.singleton("CT-WEIGHING"), Preferences.getHiddenReporttypes(activity));
    }

    @Test
    public void refusesAWrongPasswordAndMakesNoAccount() throws Exception {
        Activity activity = login("lead", "guess", "lead-totp-key");
        TextView message = activity.findViewById(R.id.message);
        // The error message view becomes visible only once the server has refused the login.
        await(() -> message.isShown());
        assertEquals(activity.getString(R.string.setup_err_unauthorized), message.getText().toString());
        assertEquals(0, AccountManager.get(activity).getAccountsByType("ch.torsatec.account").length);
    }

    @Test
    public void listsTheUsersOfThePickedRole() throws Exception {
        Activity activity = login("bruno", "bruno-pw", "bruno-totp-key");
        ListView roles = activity.findViewById(R.id.roleList);
        // This login user has two roles, so the role step appears before the user list.
        await(() -> roles.getAdapter().getCount() == 2);
        pick(roles, "Office");
        activity.findViewById(R.id.btn_ok).performClick();
        ListView users = activity.findViewById(R.id.userList);
        await(() -> users.getAdapter().getCount() > 0);
        // The chosen role lists only one user, because its other member is off.
        assertEquals(1, users.getAdapter().getCount()); // carla is off
        assertTrue(users.getAdapter().getItem(0).toString().startsWith("bruno"));
    }
}
