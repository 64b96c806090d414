/*
 * Drives the contact list and contact picker screens in Robolectric against contacts synced from
 * the test server. Each test first runs the contracts sync and then the contacts sync, so the
 * phone's contacts provider already holds the server's contacts when an activity opens. Lists,
 * searches and details fill in asynchronously, so every check goes through await, which idles the
 * main looper until the screen reaches the expected state. names and details read back what a
 * screen shows, in display order, so one string comparison can check a whole list.
 */
package ch.torsatec.mdc.provider.activity;

import static ch.torsatec.mdc.provider.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.SyncRule;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {
    @Rule
    public final SyncRule sync = new SyncRule();

    @Before
    public void contacts() {
        // The contracts sync has to run first, because it brings the configuration that names the
        // contact groups the contacts sync fetches.
        sync.contracts();
        sync.contacts();
    }

    /** the names the list shows */
    static List<String> names(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Each group of the adapter is a cursor on that contact's row, and column 0 holds the
        // shown name, so the names come back in the list's own order.
        for (int i = 0; i < adapter.getGroupCount(); i++) names.add(((Cursor) adapter.getGroup(i)).getString(0));
        return names;
    }

    /** the label and text of each detail row, then the note, once the details of the expanded contact are loaded */
    static List<String> details(Activity activity) throws InterruptedException {
        // The table may not exist or may still be empty until the expanded contact's details have
        // loaded, so both conditions are awaited before any row is read.
        await(() -> activity.findViewById(R.id.detail_table) != null && ((ViewGroup) activity.findViewById(R.id.detail_table)).getChildCount() > 0);
        TableLayout table = activity.findViewById(R.id.detail_table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // Each row becomes "label: content"; a mobile number row, for example, yields the
            // mobile label, ": " and the number.
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + ": " + ((TextView) row.findViewById(R.id.content)).getText());
        }
        // The note is read from its own view and is always appended after every table row.
        rows.add(((TextView) activity.findViewById(R.id.note)).getText().toString());
        return rows;
    }

    @Test
    public void contactInformationListsSearchesAndShowsAContact() throws Exception {
        ContactInformation activity = Robolectric.buildActivity(ContactInformation.class).setup().get();
        ExpandableListView list = activity.getExpandableListView();
        // All six synced contacts must be listed before searching; the expected order sorts people
        // last name first, with the company name as it stands.
        await(() -> list.getExpandableListAdapter().getGroupCount() == 6);
        assertEquals("[Berger, Anna, Hofer, Hans, Hofer, Peter, Meier, Lisa, Steiner, Bruno, Transport Keller]", names(list).toString());

        ((EditText) activity.findViewById(R.id.search_text)).setText("hof");
        // The default search matches "hof" in the two entries that contain it.
        await(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        // From here the search uses the phone's contact filter, so "kel" matches the company only
        // because the second word of its name starts with it.
        activity.findViewById(R.id.more_button).performClick(); // the phone's contact filter: names starting so
        ((EditText) activity.findViewById(R.id.search_text)).setText("kel");
        await(() -> names(list).toString().equals("[Transport Keller]"));
        ((EditText) activity.findViewById(R.id.search_text)).setText("hofer");
        // Group 0 is the first of the two matches in sorted order, and expanding it starts the
        // load of its details.
        await(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        list.expandGroup(0);
        // An employee row shows the employee's name and mobile number, with the mobile label in
        // parentheses after the number.
        assertEquals("[" + activity.getString(R.string.partner_postal_address) + ": Dorfstrasse 5\n3110 Muensingen, "
                + activity.getString(R.string.partner_mobilenumber) + ": +41 79 000 00 01, "
                + activity.getString(R.string.partner_phonenumber) + ": +41 31 000 00 01, "
                + "Hofer, Peter: +41 79 000 00 03 (" + activity.getString(R.string.partner_mobilenumber) + "), Gate code 4711]",
                details(activity).toString());
    }

    /** an activity that picks a contact (PickContact hands a skipped pick to its public onActivityResult) */
    public static class Caller extends Activity {
        /**
         * This stays null until a result arrives, so the test can await it to see that a pick
         * finished without showing a screen.
         */
        Intent result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the intent is kept; the request and result codes are not checked.
            result = data;
        }
    }

    @Test
    public void pickContactPicksAGroupMemberOrTheOnlyOneAndShowsOneReadOnly() throws Exception {
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        // This group has a single member, so pickContact hands that member straight back to the
        // caller without starting PickContact.
        PickContact.pickContact(caller, 1, "G-CARRIERS", "Carrier", null, false);
        await(() -> caller.result != null);
        assertEquals("Transport Keller C-200", caller.result.getStringExtra("name") + " " + caller.result.getStringExtra("serverId"));

        PickContact.pickContact(caller, 2, "G-CLIENTS", "Client", null, false);
        await(() -> shadowOf(caller).peekNextStartedActivity() != null);
        // Robolectric does not launch started activities, so the picker is built from the intent
        // the caller started.
        PickContact pick = Robolectric.buildActivity(PickContact.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        ExpandableListView list = pick.getExpandableListView();
        await(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Client", pick.getTitle());
        // The second entry of the sorted list is expanded, and that is the contact OK returns.
        list.expandGroup(1);
        pick.findViewById(R.id.ok_button).performClick();
        // Waiting until the picker is finishing ensures its result intent has been set.
        await(pick::isFinishing);
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals("Meier, Lisa C-101", result.getStringExtra("name") + " " + result.getStringExtra("serverId"));

        // A single server id with the read-only flag opens the picker on that contact's details;
        // here the employee is shown first name first, with no label after the number.
        PickContact.pickContact(caller, 0, null, "Client", "C-100", true);
        await(() -> shadowOf(caller).peekNextStartedActivity() != null);
        pick = Robolectric.buildActivity(PickContact.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals("[" + pick.getString(R.string.partner_postal_address) + ": Dorfstrasse 5\n3110 Muensingen, "
                + pick.getString(R.string.partner_mobilenumber) + ": +41 79 000 00 01, "
                + pick.getString(R.string.partner_phonenumber) + ": +41 31 000 00 01, Peter Hofer: +41 79 000 00 03, Gate code 4711]",
                details(pick).toString());
    }

    @Test
    public void pickContactFindsANameWithASlashOnThePhone() throws Exception {
        // change also stamps modifiedAt, and the contacts sync must run again so the name with a
        // slash reaches the phone.
        sync.change("accounts", "accountId", "C-101").put("name", "Meier/Graf");
        sync.contacts();
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        PickContact.pickContact(caller, 2, "G-CLIENTS", "Client", null, false);
        await(() -> shadowOf(caller).peekNextStartedActivity() != null);
        PickContact pick = Robolectric.buildActivity(PickContact.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // This switches to the phone's contact filter, which must match "meier/g" with its slash
        // to exactly one entry.
        pick.findViewById(R.id.more_button).performClick();
        ((EditText) pick.findViewById(R.id.search_text)).setText("meier/g");
        await(() -> pick.getExpandableListView().getExpandableListAdapter().getGroupCount() == 1); // Meier/Graf, Lisa
    }
}
