/*
 * Mirrors server contact records into the Android contacts provider for one sync account. Group
 * definitions come from two configuration content URIs and become read-only contact groups whose
 * SYNC1 column holds the server group id, and getGroupId maps server ids back to local group rows
 * through that column. Raw contacts are found by SOURCE_ID, and addContact, updateContact,
 * removeFromGroup and deleteContact queue their changes through ContactOperations onto the
 * caller's BatchOperation instead of writing directly. Groups must exist before contacts reference
 * them, because unresolved group ids are skipped. separateMergedContacts runs at most once per
 * hour and keeps its timestamp in the account's user data.
 */
package ch.torsatec.mdc.provider.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import ch.torsatec.common.mdcinterface.AddressType;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.sync.BatchOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melmetra.lifestock.kernel.interface1.jmi1.AccountT;
import org.melmetra.lifestock.kernel.interface1.jmi1.AddressT;

/**
 * Every method is static; no instance state is kept, and all data lives in the contacts provider
 * or the account's user data.
 */
public final class ContactManager {

    private static final String TAG = "ContactManager";
    /**
     * Account user-data key under which separateMergedContacts stores the wall-clock millis of its
     * last run.
     */
    private static final String LAST_CONTACT_SEPARATION = "lastContactSeparation";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, the minimum gap between two separation runs.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;


    /**
     * Needs exactly one account of the type. With zero or several it logs, reports the exception
     * through SupportHelper and returns false without creating any group. Otherwise it creates
     * each configured group; createGroup skips ids already present, so repeated calls add no
     * duplicates.
     */
    public static boolean initContacts(Context context)
    {
        Account[] a = AccountManager.get(context).getAccountsByType("ch.torsatec.account");
        if( a.length != 1 ) {
            String msg = "found " + a.length + " accounts of type ch.torsatec.account";
            Log.w(TAG, msg);
            SupportHelper.submitException(TAG, new Exception(msg));
            return false;
        }
        Map<String,String> groups = getContactGroups(context);
        for( Map.Entry<String,String> e : groups.entrySet() ) {
            createGroup(e.getKey(), e.getValue(), context, a[0], true);
        }
        // True only when configuration yielded at least one group, even though the account itself
        // was found.
        return !groups.isEmpty();
    }

    /**
     * Builds a map from server group id to display title. Each contract-type row can add two
     * entries, client and third-party, each only when its id column is non-null. Then the business
     * table adds its serverId and name, plus the employees group titled from a string resource.
     * Since this is a HashMap, a later put with the same id replaces the title. For example, two
     * contract types sharing client group id "7" keep the name from whichever row is read last.
     */
    public static Map<String,String> getContactGroups(Context context)
    {
        Cursor cursor = context.getContentResolver().query(
                Configuration.ContractType.CONTENT_URI,
                new String[]{"clientGroupId", "clientGroupName","thirdpartyGroupId", "thirdpartyGroupName"}, null, null, null);
        Map<String, String> result = new HashMap<String, String>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if( !cursor.isNull(0)) {
                        result.put(cursor.getString(0), cursor.getString(1));
                    }
                    if( !cursor.isNull(2)) {
                        result.put(cursor.getString(2), cursor.getString(3));
                    }
                }
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        // Only the first business row is read, because moveToNext is called once rather than in a
        // loop.
        cursor = context.getContentResolver().query(
                Configuration.Business.CONTENT_URI,
                new String[]{"serverId", "name", "clientEmployeesGroupId"}, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Unlike the other columns, serverId and name are put without a null check.
                    result.put(cursor.getString(0), cursor.getString(1));
                    if( !cursor.isNull(2)) {
                        result.put(cursor.getString(2), context.getResources().getString(R.string.clientEmployeesGroupName));
                    }
                }
            }
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Returns the distinct SOURCE_IDs of raw contacts of the account type that hold a membership
     * in any configured group. Each server group id is resolved to its local row id with
     * getGroupId. For example, two groups resolving to 12 and -1 give args [membership mimetype,
     * "12", "-1"] and the clause "in (?,?)". The -1 matches no group row.
     */
    public static final String[] getServerIds(Context context)
    {
        Map<String,String> groups = getContactGroups(context);
        StringBuilder placeholders = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // The mimetype argument must come first because its placeholder precedes the in-list in
        // the selection string.
        args.add(GroupMembership.CONTENT_ITEM_TYPE);
        String sep = "";
        for (String id : groups.keySet()) {
            placeholders.append(sep+"?");
            sep = ",";
            args.add(Long.toString(ContactManager.getGroupId(id, context)));
        }
        final String selection = RawContacts.ACCOUNT_TYPE + "='ch.torsatec.account' AND " + Data.MIMETYPE + " = ? AND " + Data.DATA1 + " in (" + placeholders.toString() + ")";
        final String[] projection = new String[] {RawContacts.SOURCE_ID};
        Cursor c = context.getContentResolver().query(
                Data.CONTENT_URI, projection,
                selection, args.toArray(new String[0]), null);
        // A set is used because a raw contact in several configured groups returns one data row
        // per membership.
        Set<String> result = new HashSet<String>();
        try {
            if( c != null ) {
                while (c.moveToNext()) {
                    result.add(c.getString(0));
                }
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }
        return result.toArray(new String[0]);
    }


    /**
     * Lists the local group row ids from the raw contact's group-membership rows. Rows holding 0
     * are skipped; 0 is the value removeFromGroup and deleteContact write to clear a membership.
     * An unknown serverId makes lookupRawContact return 0, so the query then runs for raw contact
     * 0.
     */
    public static Long[] getGroupIds(Context context, String serverId)
    {
        final String[] DATA_PROJECTION = new String[] {
                Data._ID,
                Data.MIMETYPE,
                GroupMembership.GROUP_ROW_ID
        };
        List<Long> result = new ArrayList<Long>();
        long rawContactId = lookupRawContact(context, serverId);
        Cursor c1 = context.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
                Data.RAW_CONTACT_ID + "= ?",
                new String[]{String.valueOf(rawContactId)}, null);
        try {
            while (c1.moveToNext()) {

                String mimeType = c1.getString(1);
                boolean isGroupMembership = mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE);
                if (isGroupMembership && c1.getLong(2) != 0) {
                    result.add(c1.getLong(2));
                }
            }
        } finally {
            c1.close();
        }
        return result.toArray(new Long[0]);
    }

    /**
     * Maps a server group id, stored in Groups.SYNC1, to the local Groups._ID. The result is -1
     * when no group matches or the query returns null; if several match, the first row wins.
     */
    public static long getGroupId(String sourceId, Context context)
    {
        final String[] projection = new String[] {ContactsContract.Groups._ID};
        Cursor c = context.getContentResolver().query(
                ContactsContract.Groups.CONTENT_URI, projection,
                ContactsContract.Groups.SYNC1 + "= ?", new String[]{sourceId}, null);
        long result = -1;
        try {
            if( c != null ) {
                if (c.moveToFirst()) {
                    result = c.getLong(0);
                }
            }
        } finally {
            if( c != null ) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Inserts a read-only group owned by the given account unless a group with this SYNC1 id
     * already exists. The visible flag is stored as 1 or 0.
     */
    private static void createGroup(String id, String title, Context context, Account account, boolean visible)
    {
        if( getGroupId(id, context) >= 0 ) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
        cv.put(ContactsContract.Groups.ACCOUNT_TYPE, account.type);
        // SYNC1 holds the server id that getGroupId later searches for.
        cv.put(ContactsContract.Groups.SYNC1, id);
        cv.put(ContactsContract.Groups.TITLE, title);
        cv.put(ContactsContract.Groups.GROUP_IS_READ_ONLY, 1);
        cv.put(ContactsContract.Groups.GROUP_VISIBLE, visible ? 1 : 0);
        context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, cv);
        Log.i(TAG, "group created " + title);
    }
    /**
     * Find the raw contact of this account that belongs to the given account id.
     *
     * @param context The context
     * @param accountId The source id of the raw contact
     * @return The id of the raw contact, or 0 if none was found
     */
    public static long lookupRawContact(Context context, String accountId) {
        // Stays 0 when no raw contact matches, and callers pass that 0 on as a raw contact id.
        long rawContactId = 0;
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor c =
                contentResolver.query(
                        RawContacts.CONTENT_URI,
                        new String[]{RawContacts._ID, RawContacts.CONTACT_ID},
                        RawContacts.ACCOUNT_TYPE + "='ch.torsatec.account' AND " + RawContacts.SOURCE_ID + "= ?",
                        new String[] {accountId}, null);
        try {
            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactId;
    }




    /**
     * Throttled to once per hour. It walks every aggregated contact and, where several raw
     * contacts were merged into one, collects those of this account type. For every pair it writes
     * a keep-separate aggregation exception. Three ids a, b, c give the pairs (a,b), (a,c), (b,c),
     * i.e. n(n-1)/2 updates. Raw contacts of other account types are not collected and get no
     * exception.
     */
    public static void separateMergedContacts(Context context) throws RemoteException, OperationApplicationException {

        AccountManager am = AccountManager.get(context);
        Account account = am.getAccountsByType("ch.torsatec.account")[0];

        String lastSeparationStr = am.getUserData(account, LAST_CONTACT_SEPARATION);
        // Missing user data yields 0, so the first call ever always runs.
        long lastSeparation = (lastSeparationStr != null) ? Long.parseLong(lastSeparationStr) : 0;

        // Example: a run 30 minutes ago gives 1,800,000 < 3,600,000, so this returns early.
        if (System.currentTimeMillis() - lastSeparation < ONE_HOUR) {
            return; // separated recently
        }

        Log.d(TAG, "start separating merged contacts");
        Cursor contactCursor = null;
        Cursor rawCursor = null;
        try {
            contactCursor = context.getContentResolver().query(
                    Contacts.CONTENT_URI,
                    new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null,null);
            while (contactCursor.moveToNext()) {
                rawCursor = context.getContentResolver().query(
                        RawContacts.CONTENT_URI,
                        new String[]{
                                RawContacts._ID,
                                RawContacts.ACCOUNT_TYPE,
                                RawContacts.SOURCE_ID},
                        RawContacts.CONTACT_ID + " = ?",
                        new String[]{contactCursor.getString(0)}, null);
                // More than one raw contact under a contact id means the provider aggregated them.
                if (rawCursor.getCount() > 1) {
                    List<Long> ids = new ArrayList<Long>();
                    StringBuilder sb = new StringBuilder();
                    sb.append("separating ");
                    sb.append(contactCursor.getString(1) + ":");
                    while (rawCursor.moveToNext()) {
                        if( "ch.torsatec.account".equals(rawCursor.getString(1))) {
                            ids.add(rawCursor.getLong(0));
                            sb.append(" " + rawCursor.getString(2));
                        }
                    }
                    Log.d(TAG, sb.toString());
                    Long[] separate = ids.toArray(new Long[0]);
                    // i runs to length-1 and j starts at i+1, so each unordered pair is visited
                    // once and no id is paired with itself.
                    for (int i = 0; i < separate.length-1; i++) {
                        for (int j = i+1; j < separate.length; j++ ) {
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_SEPARATE);
                            cv.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, separate[i]);
                            cv.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, separate[j]);
                            context.getContentResolver().update(
                                    ContactsContract.AggregationExceptions.CONTENT_URI, cv, null, null);
                        }
                    }
                }
                rawCursor.close();
            }
        } catch(Exception e) {
            Log.w(TAG, e);
        } finally {
            // Each close is wrapped separately so a null or already closed cursor does not stop
            // the other close or the timestamp update.
            try {
                contactCursor.close();
            } catch(Exception ignored) {
            }
            try {
                rawCursor.close();
            } catch(Exception ignored) {
            }
        }
        am.setUserData(account, LAST_CONTACT_SEPARATION, Long.toString(System.currentTimeMillis()));
        Log.d(TAG, "done separating merged contacts");
    }




    /**
     * Reconciles the existing raw contact's data rows with the server record. The first
     * StructuredName row is updated and later ones deleted. Organization and Note rows are updated
     * or deleted depending on whether the record has an employer id or note. Other rows are
     * matched to server addresses through data SYNC1. Matched addresses leave the map; leftovers
     * are then added as new rows, unmatched email, phone and postal rows are deleted, and other
     * mimetypes are left alone. Finally, missing company or note rows are added and group
     * memberships are reconciled.
     */
    public static void updateContact(Context context, Account account, AccountT contact, BatchOperation batchOperation) {

        final ContentResolver resolver = context.getContentResolver();

        List<AddressT> contactAddresses = contact.getAddress();

        // Keyed by server address id; if two addresses share an id, the later one wins.
        Map<String,AddressT> addresses = new HashMap<String, AddressT>();
        for( AddressT address : contactAddresses) {
            addresses.put(address.getAddressId(), address);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("updating");
        sb.append(" name:" + contact.getName());
        sb.append(" id:" + contact.getAccountId());
        if (contact.getFirstName() != null) {
            sb.append(" firstName:" + contact.getFirstName());
        }
        if (contact.getEmployerId() != null) {
            sb.append(" employerId:" + contact.getEmployerId());
        }
        Log.i(TAG, sb.toString());


        // 0 when the server record has no local raw contact yet.
        long rawContactId = lookupRawContact(context, contact.getAccountId());

        final String[] DATA_PROJECTION = new String[] {
                Data._ID,
                RawContacts.SOURCE_ID,
                Data.MIMETYPE,
                Data.DATA1,
                Data.DATA2,
                Data.SYNC1,
                Data.SYNC2
        };

        // These flags record whether a row of that kind existed, so the code after the loop adds
        // one only when none did.
        boolean companyFound = false;
        boolean notesFound = false;
        Cursor c1 = resolver.query(Data.CONTENT_URI, DATA_PROJECTION,
                Data.RAW_CONTACT_ID + "=? ",
                new String[]{String.valueOf(rawContactId)}, null);
        // Changes are only queued on batchOperation; nothing is written until the caller executes
        // the batch.
        ContactOperations contactOp =
                ContactOperations.updateExistingContact(context, rawContactId, true, batchOperation);
        try {
            boolean nameFound = false;
            Log.d(TAG, c1.getCount() + " rows found");
            while (c1.moveToNext()) {
                long id = c1.getLong(0);
                String mimeType = c1.getString(2);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    if( !nameFound ) {
                        Log.d(TAG, "update name");
                        contactOp.updateName(
                                uri, contact.getName(), contact.getFirstName(), contact.getAccountNumber());
                        nameFound = true;
                    } else {
                        Log.d(TAG, "delete name");
                        contactOp.deleteAnyAddress(uri);
                    }
                } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                    if( contact.getEmployerId() == null ) {
                        Log.d(TAG, "delete company");
                        contactOp.deleteCompany(uri);
                    } else {
                        Log.d(TAG, "update company");
                        contactOp.updateCompany(
                                uri, contact.getEmployerName(), contact.getEmployerId(), c1.getString(3), c1.getString(5));
                    }
                    companyFound = true;
                } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                    if( contact.getNote() == null ) {
                        Log.d(TAG, "delete note");
                        contactOp.deleteNote(uri);
                    } else {
                        contactOp.updateNote(uri, contact.getNote(), c1.getString(3));
                        Log.d(TAG, "update note");
                    }
                    notesFound = true;
                } else {
                    // data_sync1 holds the address id of the server
                    AddressT address = addresses.remove(c1.getString(5));
                    if( address != null ) {
                        int type;
                        // The numeric address type is used as an ordinal into
                        // AddressType.values().
                        switch(AddressType.values()[address.getAddressType()]) {
                            case EMAIL_BUSINESS:
                            case PHONE_MOBILE:
                            case POSTAL_BUSINESS:
                                type = Email.TYPE_WORK;
                                break;
                            case EMAIL_PRIVATE:
                            case POSTAL_PRIVATE:
                            case PHONE_PRIVATE:
                                type = Email.TYPE_HOME;
                                break;
                            case PHONE_BUSINESS:
                                type = Phone.TYPE_WORK;
                                break;
                            case PHONE_FAX:
                                type = Phone.TYPE_FAX_WORK;
                                break;
                            default:
                                Log.d(TAG, "unknown type, ignore");
                                // Skips the row unchanged. The address was already removed from
                                // the map, so it is not added again after the loop either.
                                continue;
                        }
                        Log.d(TAG, "update address " + uri + " (" + address.getAddressType()+")");
                        // Passes the row's current DATA1 and DATA2 alongside the new address and
                        // type.
                        contactOp.updateAnyAddress(uri, address.getAddress(), type, c1.getString(3), c1.getInt(4));
                    } else if( mimeType.equals(Email.CONTENT_ITEM_TYPE) || mimeType.equals(Phone.CONTENT_ITEM_TYPE) || mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                        Log.d(TAG, "remove address " + uri);
                        contactOp.deleteAnyAddress(uri);
                    } else {
                        Log.d(TAG, "skip " + uri + " " + mimeType);
                    }
                }
            }
        } finally {
            c1.close();
        }
        // Server addresses that matched no existing row are added here. Unlike the update branch,
        // each kind gets its own constant, e.g. PHONE_MOBILE is added as Phone.TYPE_MOBILE.
        for( AddressT address : addresses.values()) {
            switch(AddressType.values()[address.getAddressType()]) {
                case EMAIL_BUSINESS:
                    contactOp.addEmail(address.getAddress(), Email.TYPE_WORK, address.getAddressId());
                    break;
                case EMAIL_PRIVATE:
                    contactOp.addEmail(address.getAddress(), Email.TYPE_HOME, address.getAddressId());
                    break;
                case PHONE_BUSINESS:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_WORK, address.getAddressId());
                    break;
                case PHONE_FAX:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_FAX_WORK, address.getAddressId());
                    break;
                case PHONE_MOBILE:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_MOBILE, address.getAddressId());
                    break;
                case PHONE_PRIVATE:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_HOME, address.getAddressId());
                    break;
                case POSTAL_BUSINESS:
                    contactOp.addAddress(address.getAddress(), StructuredPostal.TYPE_WORK, address.getAddressId());
                    break;
                case POSTAL_PRIVATE:
                    contactOp.addAddress(address.getAddress(), StructuredPostal.TYPE_HOME, address.getAddressId());
                    break;
                default:
                    break;
            }
        }
        // Adds a company only when no Organization row existed; an existing row was already
        // updated or deleted in the loop.
        if( !companyFound && contact.getEmployerId() != null) {
            contactOp.addCompany(contact.getEmployerName(), contact.getEmployerId());
        }
        if( !notesFound && contact.getNote() != null) {
            Log.d(TAG, contact.getNote().length() + " bytes of note");
            contactOp.addNote(contact.getNote());
        }

        // Memberships currently stored for this contact, with cleared (0) memberships already
        // filtered out by getGroupIds.
        List<Long> existingGroupIds = Arrays.asList(getGroupIds(context, contact.getAccountId()));
        Set<Long> groupIds = new HashSet<Long>();
        // Server group ids with no local group (getGroupId gives -1) are ignored, neither added
        // nor counted as wanted.
        for (String sourceId : contact.getGroupIds()) {
            long groupId = ContactManager.getGroupId(sourceId, context);
            if (groupId < 0) {
                continue;
            }
            groupIds.add(groupId);
            // Example: server groups resolve to {12, 15} and existing memberships are [12, 20].
            // The code adds 15, keeps 12, and the next loop removes 20.
            if( !existingGroupIds.contains(groupId)) {
                contactOp.addGroupMembership(groupId);
            }
        }

        for( Long id : existingGroupIds) {
            if( !groupIds.contains(id)) {
                // removeFromGroup queries the data rows again and queues its update onto the same
                // batch.
                removeFromGroup(context, account, contact.getAccountId(), id, batchOperation);
            }
        }
    }

    /**
     * Creates a new raw contact whose source id is the server account id. It then adds the name,
     * each address according to its type, the company and note when present, and memberships for
     * groups that already exist locally. Address types outside the listed cases fall to default
     * and are dropped.
     */
    public static void addContact(Context context, Account account, AccountT contact, BatchOperation batchOperation) {

        ContactOperations contactOp =
                ContactOperations.createNewContact(context, contact.getAccountId(), account.name, true, batchOperation);

        StringBuilder sb = new StringBuilder();
        sb.append("adding");
        sb.append(" name:" + contact.getName());
        sb.append(" id:" + contact.getAccountId());
        if (contact.getFirstName() != null) {
            sb.append(" firstName:" + contact.getFirstName());
        }
        if (contact.getEmployerId() != null) {
            sb.append(" employerId:" + contact.getEmployerId());
        }
        Log.i(TAG, sb.toString());

        // The account number is passed with the name fields, the same argument order that
        // updateName receives in updateContact.
        contactOp.addName(contact.getName(), contact.getFirstName(), contact.getAccountNumber());

        for( AddressT address : contact.getAddress()) {
            switch(AddressType.values()[address.getAddressType()]) {
                case EMAIL_BUSINESS:
                    contactOp.addEmail(address.getAddress(), Email.TYPE_WORK, address.getAddressId());
                    break;
                case EMAIL_PRIVATE:
                    contactOp.addEmail(address.getAddress(), Email.TYPE_HOME, address.getAddressId());
                    break;
                case PHONE_BUSINESS:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_WORK, address.getAddressId());
                    break;
                case PHONE_FAX:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_FAX_WORK, address.getAddressId());
                    break;
                case PHONE_MOBILE:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_MOBILE, address.getAddressId());
                    break;
                case PHONE_PRIVATE:
                    contactOp.addPhone(address.getAddress(), Phone.TYPE_HOME, address.getAddressId());
                    break;
                case POSTAL_BUSINESS:
                    contactOp.addAddress(address.getAddress(), StructuredPostal.TYPE_WORK, address.getAddressId());
                    break;
                case POSTAL_PRIVATE:
                    contactOp.addAddress(address.getAddress(), StructuredPostal.TYPE_HOME, address.getAddressId());
                    break;
                default:
                    break;
            }
        }

        if( contact.getEmployerId() != null ) {
            contactOp.addCompany(contact.getEmployerName(), contact.getEmployerId());
        }
        if( contact.getNote() != null ) {
            Log.d(TAG, contact.getNote().length() + " bytes of note");
            contactOp.addNote(contact.getNote());
        }
        // Groups not yet created locally are skipped, so initContacts has to have run for
        // memberships to be recorded.
        for (String sourceId : contact.getGroupIds()) {
            long groupId = ContactManager.getGroupId(sourceId, context);
            if (groupId >= 0) {
                contactOp.addGroupMembership(groupId);
            }
        }
    }


    /**
     * Finds this contact's membership rows pointing at groupId and queues an update setting them
     * to 0. Rows are not deleted; getGroupIds ignores 0 afterwards. An unknown accountId resolves
     * to raw contact 0.
     */
    public static void removeFromGroup(Context context, Account account, String accountId, long groupId, BatchOperation batchOperation)
    {
        Log.i(TAG, "removing " + accountId + " from group " + groupId);
        long rawContactId = lookupRawContact(context, accountId);

        final String[] DATA_PROJECTION = new String[] {
                Data._ID,
                RawContacts.SOURCE_ID,
                Data.MIMETYPE,
                Data.DATA1,
                Data.DATA7
        };

        Cursor c1 = context.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
                Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(rawContactId)}, null);
        ContactOperations contactOp =
                ContactOperations.updateExistingContact(context, rawContactId, true, batchOperation);
        try {
            while (c1.moveToNext()) {
                long id = c1.getLong(0);
                String mimeType = c1.getString(2);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                    // For membership rows DATA1 is GroupMembership.GROUP_ROW_ID, the local group
                    // id.
                    long gid = c1.getLong(3);
                    if (gid == groupId) {
                        contactOp.updateGroupMembership(uri, 0, groupId);
                    }
                }
            }
        } finally {
            c1.close();
        }
    }



    /**
     * Removes the raw contact of the given account id from all its groups.
     *
     * @param context The context
     * @param account The sync account
     * @param accountId The source id of the raw contact
     * @param batchOperation The batch the changes are added to
     */
    public static void deleteContact(Context context, Account account, String accountId, BatchOperation batchOperation) {

        // The raw contact row itself is not removed. Each membership row, whatever its group, gets
        // the same update to 0 that removeFromGroup uses.
        Log.i(TAG, "deleting " + accountId);
        long rawContactId = lookupRawContact(context, accountId);

        final String[] DATA_PROJECTION = new String[] {
                Data._ID,
                RawContacts.SOURCE_ID,
                Data.MIMETYPE,
                Data.DATA1,
                Data.DATA7
        };

        Cursor c1 = context.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
                Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(rawContactId)}, null);
        ContactOperations contactOp =
                ContactOperations.updateExistingContact(context, rawContactId, true, batchOperation);
        try {
            while (c1.moveToNext()) {
                long id = c1.getLong(0);
                String mimeType = c1.getString(2);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                    // The old group id from DATA1 is passed along with the new value 0.
                    long groupId = c1.getLong(3);
                    contactOp.updateGroupMembership(uri, 0, groupId);
                }
            }
        } finally {
            c1.close();
        }
    }
}
