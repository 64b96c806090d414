/*
 * Syncs contacts into the phone's contacts provider and reads them back by server id: names,
 * postal address, phone and note rows, employees, and which contacts belong to the configured
 * groups. After the server's data is edited and synced again, changes must reach the phone, and a
 * contact removed on the server must leave the groups while its contact stays.
 */
package ch.torsatec.mdc.provider.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ch.torsatec.mdc.provider.SyncRule;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.contacts.sync.ContactManager;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    @Rule
    public final SyncRule sync = new SyncRule();

    /** data1 of a contact's rows of a kind */
    static List<String> data(Context ctx, String sourceId, String mimeType) {
        List<String> values = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.DATA1},
                "sourceid = ? AND " + Data.MIMETYPE + " = ?", new String[]{sourceId, mimeType}, Data._ID)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    static List<String> members(Context ctx) {
        // The ids are sorted so the comparison does not depend on the provider's order.
        List<String> ids = Arrays.asList(ContactManager.getServerIds(ctx));
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void contactsOfTheConfiguredGroupsArriveChangeAndLeaveTheirGroups() throws Exception {
        Context ctx = sync.context();
        sync.contracts(); // the configuration names the groups
        sync.contacts();
        // Members of the configured groups: the client and carrier contacts, along with the
        // employees.
        assertEquals(Arrays.asList("C-100", "C-101", "C-200", "E-1", "E-2", "E-3"), members(ctx));
        assertEquals("Hofer, Hans", Contacts.getDisplayName("C-100", ctx));
        assertEquals("Dorfstrasse 5\n3110 Muensingen", Contacts.getPostalAddress("C-100", ctx));
        assertEquals(Arrays.asList("+41 79 000 00 01", "+41 31 000 00 01"), data(ctx, "C-100", Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("Gate code 4711"), data(ctx, "C-100", Note.CONTENT_ITEM_TYPE));
        // Employees map the shown name to their own server id.
        assertEquals(Collections.singletonMap("Hofer, Peter", "E-3"), Contacts.getEmployees("C-100", ctx));

        // change stamps modifiedAt so the next sync takes the record; the first address entry
        // holds the phone number that replaces both earlier numbers.
        sync.change("accounts", "accountId", "C-101").put("name", "Meier-Graf").put("note", "Calls first")
                .getJSONArray("address").getJSONObject(0).put("address", "+41 31 000 00 09");
        sync.remove("accounts", "accountId", "C-200");
        sync.contacts();
        assertEquals("Meier-Graf, Lisa", Contacts.getDisplayName("C-101", ctx));
        assertEquals(Arrays.asList("+41 31 000 00 09"), data(ctx, "C-101", Phone.CONTENT_ITEM_TYPE));
        assertEquals(Arrays.asList("Calls first"), data(ctx, "C-101", Note.CONTENT_ITEM_TYPE));
        // The removed contact is missing from the group members after the next sync.
        assertEquals(Arrays.asList("C-100", "C-101", "E-1", "E-2", "E-3"), members(ctx));
        assertEquals("Transport Keller", Contacts.getDisplayName("C-200", ctx)); // kept, but in no group
    }
}
