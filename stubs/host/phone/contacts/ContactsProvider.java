// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks: raw contacts,
// their data rows, groups, contacts (one per raw contact unless aggregation exceptions join them) with display names,
// the data view (data joined with raw contact, contact id, account, source id and display names), the contact filter
// URI and batch operations; kept in SQLite.
package phone.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {
    private static final int RAW = 0, DATA = 1, GROUPS = 2, CONTACTS = 3, FILTER = 4, EXCEPTIONS = 5, BY_ID = 8;
    /** per match: the table written, the table or view read */
    private static final String[][] TABLES = {{"raw_contacts", "raw_contacts"}, {"data", "view_data"},
            {"groups", "groups"}, {null, "view_contacts"}, {null, "view_contacts"}, {"agg_exceptions", "agg_exceptions"}};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"raw_contacts", "data", "groups", "contacts", "contacts/filter", "aggregation_exceptions"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(ContactsContract.AUTHORITY, paths[i], i);
            MATCHER.addURI(ContactsContract.AUTHORITY, paths[i] + (i == FILTER ? "/*" : "/#"), i == FILTER ? i : i + BY_ID);
        }
    }

    private SQLiteOpenHelper helper;

    /** Registers a new provider for com.android.contacts, as a phone has it. */
    public static ContactsProvider register() {
        return Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                String sync = columns("sync", 4);
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                        + "account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1, "
                        + "dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, "
                        + "display_name TEXT, display_name_alt TEXT, " + sync + ")");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL "
                        + "REFERENCES raw_contacts(_id) ON DELETE CASCADE, mimetype TEXT NOT NULL, is_primary INTEGER "
                        + "DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, "
                        + columns("data", 15) + ", " + columns("data_sync", 4) + ")");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type "
                        + "TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER "
                        + "DEFAULT 0, title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER DEFAULT 0, "
                        + "should_sync INTEGER DEFAULT 1, group_is_read_only INTEGER DEFAULT 0, " + sync + ")");
                db.execSQL("CREATE TABLE agg_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, "
                        + "raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
                // a contact shows the names of its first raw contact
                db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, display_name, display_name_alt, "
                        + "starred FROM raw_contacts r WHERE deleted = 0 AND _id = (SELECT MIN(_id) FROM raw_contacts "
                        + "WHERE contact_id = r.contact_id AND deleted = 0)");
                db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type, "
                        + "r.sourceid, r.version, r.dirty, c.display_name, c.display_name_alt FROM data d JOIN "
                        + "raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String columns(String prefix, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            s.append(i > 1 ? ", " : "").append(prefix).append(i).append(" TEXT");
        }
        return s.toString();
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** the selection narrowed to the row of a ".../#" URI or to the names the filter URI starts */
    private static String where(Uri uri, int match, String selection) {
        String own = match >= BY_ID ? "_id = ?" : match == FILTER && uri.getPathSegments().size() > 2
                ? "(display_name LIKE ? OR display_name LIKE ? OR display_name_alt LIKE ?)" : null;
        return DatabaseUtils.concatenateWhere(own, selection);
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        String text = match == FILTER && uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : null;
        String[] own = match >= BY_ID ? new String[]{uri.getLastPathSegment()}
                : text != null ? new String[]{text + "%", "% " + text + "%", text + "%"} : new String[0];
        return selectionArgs == null ? own : DatabaseUtils.appendSelectionArgs(own, selectionArgs);
    }

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor c = helper.getReadableDatabase().query(TABLES[match % BY_ID][1], projection, where(uri, match, selection),
                args(uri, match, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub. The phone's provider returns the MIME type of the rows the URI
        // names.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(TABLES[match][0], null, values);
        if (match == RAW) {
            // Each new raw contact becomes its own contact here, and only an aggregation exception
            // joins two. The phone's provider also joins raw contacts on its own, for example when
            // their names match.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        } else if (match == DATA) {
            names(db, !values.containsKey(StructuredName.DISPLAY_NAME), "_id = ?", new String[]{Long.toString(id)});
        }
        changed();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == EXCEPTIONS) {
            return except(db, values);
        }
        String where = rows(match, uri, selection);
        String[] args = args(uri, match, selectionArgs);
        // Only the given values are written, and the same holds for inserts and soft deletes. The
        // phone's provider also sets dirty and raises version when a caller other than a sync
        // adapter changes a raw contact or its data.
        int count = db.update(TABLES[match % BY_ID][0], values, where, args);
        if (match % BY_ID == DATA) {
            names(db, !values.containsKey(StructuredName.DISPLAY_NAME), where, args);
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = rows(match, uri, selection);
        String[] args = args(uri, match, selectionArgs);
        int count;
        if (match % BY_ID == RAW && !isSyncAdapter(uri)) {
            // the sync adapter removes the rows a user deleted
            ContentValues deleted = new ContentValues();
            deleted.put(ContactsContract.RawContacts.DELETED, 1);
            count = db.update("raw_contacts", deleted, where, args);
        } else {
            count = db.delete(TABLES[match % BY_ID][0], where, args);
        }
        names(db, false, where, args);
        changed();
        return count;
    }

    /** the rows of the table written that the read view selects (its selection may name columns of the view) */
    private static String rows(int match, Uri uri, String selection) {
        String where = where(uri, match, selection);
        return "_id IN (SELECT _id FROM " + TABLES[match % BY_ID][1] + (where == null ? ")" : " WHERE " + where + ")");
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** Builds the display name of name rows written without one, then the names of all raw contacts. */
    private static void names(SQLiteDatabase db, boolean build, String where, String[] args) {
        String[] name = {StructuredName.CONTENT_ITEM_TYPE};
        if (build) {
            try (Cursor c = db.query("data", new String[]{"_id", StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                            StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX},
                    DatabaseUtils.concatenateWhere("mimetype = ?", where), DatabaseUtils.appendSelectionArgs(name, args),
                    null, null, null)) {
                while (c.moveToNext()) {
                    StringBuilder s = new StringBuilder();
                    for (int i = 1; i < 6; i++) {
                        if (!c.isNull(i)) {
                            s.append(s.length() > 0 ? " " : "").append(c.getString(i));
                        }
                    }
                    if (s.length() > 0) {
                        db.execSQL("UPDATE data SET data1 = ? WHERE _id = ?", new Object[]{s.toString(), c.getLong(0)});
                    }
                }
            }
        }
        String first = " FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = ? ORDER BY _id LIMIT 1)";
        // Only name rows give a raw contact its display name in this stub, so a raw contact
        // without one gets null. The phone's provider falls back to other rows, such as a
        // nickname, organization, phone number or email.
        db.execSQL("UPDATE raw_contacts SET display_name = (SELECT data1" + first
                + ", display_name_alt = (SELECT ifnull(data3 || ', ' || data2, data1)" + first, new Object[]{name[0], name[0]});
    }

    /** Keeps two raw contacts in one contact or apart, as the exception says. */
    private int except(SQLiteDatabase db, ContentValues values) {
        Object[] ids = {values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1),
                values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2)};
        db.delete("agg_exceptions", "raw_contact_id1 = ? AND raw_contact_id2 = ?", new String[]{ids[0].toString(),
                ids[1].toString()});
        db.insert("agg_exceptions", null, values);
        int type = values.getAsInteger(AggregationExceptions.TYPE);
        if (type == AggregationExceptions.TYPE_KEEP_TOGETHER) {
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) "
                    + "WHERE _id = ?", ids);
        } else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id IN (?, ?) AND (SELECT COUNT(DISTINCT "
                    + "contact_id) FROM raw_contacts WHERE _id IN (?, ?)) = 1", new Object[]{ids[0], ids[1], ids[0], ids[1]});
        }
        changed();
        return 1;
    }

    private void changed() {
        Context context = getContext();
        context.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
    }
}
