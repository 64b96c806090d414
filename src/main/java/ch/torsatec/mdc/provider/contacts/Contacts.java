/*
 * Static helpers that read and delete entries in the Android contacts provider, keyed by a source
 * id string stored on contact or group rows. Each lookup issues one or two ContentResolver
 * queries, uses the first matching row, and closes its cursors in a finally block. Lookups that
 * find nothing return marker values such as -1, "??", "**", "????", an empty string or an empty
 * map. getPostalAddress and getEmployees first resolve contact ids from a source or sync key, then
 * query again for data rows of those contacts. deleteAll removes the raw contacts of one account
 * type, acting as a sync adapter.
 */
package ch.torsatec.mdc.provider.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class Contacts {
    private Contacts(){
        // Do not instantiate
    }

    /**
     * Matches groups whose SYNC1 column equals sourceId and returns the _ID of the first row; -1
     * means no group matched or the query gave no cursor.
     */
    public static long getGroupId(String sourceId, Context context){
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[] {ContactsContract.Groups._ID},
                ContactsContract.Groups.SYNC1 + "= ?",
                new String[] {sourceId}, null
        );
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return -1;
    }



    final public static String getPostalAddress(String sourceid, Context context){
        Cursor rawCursor;
        long contactId = 0l;

        rawCursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.CONTACT_ID},
                ContactsContract.RawContacts.SOURCE_ID + " = ?",
                new String[] {sourceid},
                null
        );
        // Without a cursor the lookup falls back to contact id 0
        if (rawCursor != null) {
            try {
                // Only the first matching data row is used; with no row the method returns "??"
                // before the address query runs, and the finally block still closes the cursor.
                if (rawCursor.moveToNext()) {
                    contactId = rawCursor.getLong(0);
                } else {
                    return "??";
                }
            } finally {
                try {
                    rawCursor.close();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        }

        Cursor cursor;
        cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ? ",
                new String[] {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, Long.toString(contactId)},
                null
        );
        if (cursor != null) {
            try {
                // A contact with no structured postal row yields an empty string; when several
                // exist, the first one returned wins.
                if (!cursor.moveToNext())
                    return "";
                return cursor.getString(0);
            } finally {
                try {
                    cursor.close();
                } catch(Exception ex) {
                    // Ignore
                }
            }
        }
        // Reached only when the address query itself returned no cursor.
        return "**";
    }

    final public static String getDisplayName(String sourceid, Context context){
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] {ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE},
                    ContactsContract.RawContacts.SOURCE_ID + " = ?",
                    new String[] {sourceid},
                    null
            );
            // Returns "????" both when the query gives no cursor and when no row matches the
            // source id.
            if (cursor == null || (!cursor.moveToNext())) {
                return "????";
            }
            return cursor.getString(0);
        } finally {
            // If the query threw or returned null, cursor is null here and close throws a
            // NullPointerException that this catch absorbs.
            try {
                cursor.close();
            } catch(Exception ex) {
                // Ignore exceptions
            }
        }
    }



    /**
     * Maps each alternative display name to its source id for contacts whose data rows carry
     * sourceid in SYNC1; a null sourceid returns an empty map without querying.
     */
    final public static Map<String, Object> getEmployees(String sourceid, Context context){
        StringBuilder selectWhere = new StringBuilder();
        String sep = "";
        List<String> selectArgs = new ArrayList<>();
        Cursor rawCursor = null, cursor = null;

        Map<String, Object> map = new HashMap<>();
        if (sourceid == null) {
            return map;
        }

        try {
            rawCursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID},
                    ContactsContract.Data.SYNC1 + "= ?",
                    new String[]{sourceid}, null
            );
            // For contact ids 5 and 9 the selection becomes "mimetype = ? AND contact_id in ( ? ,
            // ? )" with arguments the structured name item type, "5" and "9".
            selectWhere.append(ContactsContract.Data.MIMETYPE + " = ? AND ");
            selectArgs.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            selectWhere.append(ContactsContract.Data.CONTACT_ID + " in (");
            while (rawCursor.moveToNext()) {
                selectWhere.append(sep + " ? ");
                selectArgs.add(Long.toString(rawCursor.getLong(0)));
                sep = ",";
            }

            selectWhere.append(")");

            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE,
                            ContactsContract.RawContacts.SOURCE_ID,
                    },
                    selectWhere.toString(),
                    selectArgs.toArray(new String[0]),
                    ContactsContract.Data.CONTACT_ID
            );

            // Rows arrive ordered by CONTACT_ID, and a repeated display name overwrites the
            // earlier entry, so the later contact's source id is kept.
            while (cursor.moveToNext()) {
                map.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            // Each close has its own try so a null or failing first cursor does not stop the
            // second from closing.
            try {
                rawCursor.close();
            } catch (Exception ex) {
                // Ignore
            }
            try {
                cursor.close();
            } catch (Exception ex) {
                // Ignore
            }
        }
        return map;
    }

    public static void deleteAll(Context context) {
        // Marking the caller as a sync adapter makes the provider remove the rows outright instead
        // of only flagging them as deleted.
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        // Only raw contacts with this account type are removed; cnt is the number of rows deleted
        // and is logged at debug level.
        int cnt = context.getContentResolver().delete(rawContactUri, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[] {"ch.torsatec.account"});
        Log.d("Contacts","deleted: " + Integer.toString(cnt));
    }
}
