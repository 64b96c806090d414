/*
 * Static helpers the provider tests share to write and read rows through the app's
 * ContentResolver. cv turns alternating key/value arguments into ContentValues, and insert,
 * contractType, product, contract and position build on it with fixed defaults. config stores a
 * server-style config item through BatchOperation and SyncUtils. call wraps provider call methods
 * with a Bundle, and row, get and count read results back as strings or row counts.
 */
package ch.torsatec.mdc.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.melmetra.lifestock.kernel.interface1.cci2.ConfigItemT;
import org.robolectric.RuntimeEnvironment;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

import java.math.BigDecimal;
import java.util.Date;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.BatchOperation;
import ch.torsatec.mdc.provider.tools.SyncUtils;

/** Rows written through the registered providers, as the sync and the app write them. */
public final class Fixture {
    private Fixture() {
    }

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    public static ContentResolver cr() {
        return ctx().getContentResolver();
    }

    /**
     * Arguments come in pairs: even indexes are keys, odd ones their values; an odd-length array
     * throws ArrayIndexOutOfBoundsException on the last key. Values other than Integer, Long,
     * Double and byte[] are stored via toString(), so a Boolean true becomes "true".
     */
    public static ContentValues cv(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            // A null value is stored as SQL NULL under its key.
            if (o == null) v.putNull((String) kv[i]);
            else if (o instanceof Integer) v.put((String) kv[i], (Integer) o);
            else if (o instanceof Long) v.put((String) kv[i], (Long) o);
            else if (o instanceof Double) v.put((String) kv[i], (Double) o);
            else if (o instanceof byte[]) v.put((String) kv[i], (byte[]) o);
            else v.put((String) kv[i], o.toString());
        }
        return v;
    }

    public static Uri insert(Uri uri, Object... kv) {
        return cr().insert(uri, cv(kv));
    }

    public static Uri contractType(String id, int reportType, int calcRule, Object... kv) {
        // The caller's values go in first and the fixed ones are put on top, so kv cannot override
        // serverId, name, reportType or calculationRule. The returned URI addresses the type by
        // serverId, not by its _id.
        ContentValues v = cv(kv);
        v.putAll(cv("serverId", id, "name", id, "reportType", reportType, "calculationRule", calcRule));
        cr().insert(Configuration.ContractType.CONTENT_URI, v);
        return Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, id);
    }

    public static Uri product(String id, Object... kv) {
        ContentValues v = cv(kv);
        // The name is always "P " plus the id, which the tests expect back as productName, for
        // example "P A".
        v.putAll(cv("serverId", id, "name", "P " + id));
        cr().insert(Products.Product.CONTENT_URI, v);
        return Uri.withAppendedPath(Products.Product.CONTENT_URI, id);
    }

    /** a config item as the server sends it, stored through SyncUtils into a ".../config" dir */
    public static void config(Uri configDir, String type, ConfigEditor editor, Object value) {
        // The Java type of value picks the DataType: Boolean, Integer, BigDecimal and Date map to
        // their own types, and anything else to STRING.
        DataType dt = value instanceof Boolean ? DataType.BOOLEAN : value instanceof Integer ? DataType.INTEGER
                : value instanceof BigDecimal ? DataType.DECIMAL : value instanceof Date ? DataType.DATETIME : DataType.STRING;
        // The member name is the datatype name lowercased plus "Value", so BOOLEAN gives
        // "booleanValue". DATETIME is spelled "dateTimeValue" here because the rule alone would
        // give "datetimeValue".
        String member = dt == DataType.DATETIME ? "dateTimeValue" : dt.name().toLowerCase() + "Value";
        // Need is always OPTIONAL and priority always 1.
        ConfigItemT item = Structures.create(ConfigItemT.class,
                Datatypes.member(ConfigItemT.Member.configurationType, type),
                Datatypes.member(ConfigItemT.Member.dataType, dt.ordinal()),
                Datatypes.member(ConfigItemT.Member.editor, editor.ordinal()),
                Datatypes.member(ConfigItemT.Member.need, Need.OPTIONAL.ordinal()),
                Datatypes.member(ConfigItemT.Member.priority, (short) 1),
                Datatypes.member(ConfigItemT.Member.valueOf(member), value));
        // A one-operation batch on the dir's authority, run through the same SyncUtils operation
        // the sync builds.
        BatchOperation batch = new BatchOperation(cr(), configDir.getAuthority());
        batch.add(SyncUtils.createAddConfigItemOperation(configDir, item));
        batch.execute();
    }

    public static Uri contract(String type, Object... kv) {
        // Defaults first and the caller's values put on top, so kv may override contractDate1,
        // contractType or partnerName.
        ContentValues v = cv("contractDate1", 1700000000000L, "contractType", type, "partnerName", "Partner");
        v.putAll(cv(kv));
        return cr().insert(Contracts.Contract.CONTENT_URI, v);
    }

    public static Uri position(Uri contract, String productId, Object... kv) {
        ContentValues v = cv(kv);
        // productId is set after kv, so it wins over any productId passed in kv.
        v.put("productId", productId);
        return cr().insert(Contracts.Position.contentUri(contract), v);
    }

    public static Bundle call(Uri uri, String method, Object... kv) {
        Bundle b = new Bundle();
        // The target URI is passed both as the call's uri and in the extras under "uri".
        b.putParcelable("uri", uri);
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            // Values not Uri, Long or Integer are cast to String, so a null value is stored as a
            // null string and any other type throws ClassCastException.
            if (o instanceof Uri) b.putParcelable((String) kv[i], (Uri) o);
            else if (o instanceof Long) b.putLong((String) kv[i], (Long) o);
            else if (o instanceof Integer) b.putInt((String) kv[i], (Integer) o);
            else b.putString((String) kv[i], (String) o);
        }
        return cr().call(uri, method, null, b);
    }

    /** the first row's columns as strings, null if there is no row */
    public static String[] row(Uri uri, String selection, String... columns) {
        try (Cursor c = cr().query(uri, columns, selection, null, null)) {
            if (!c.moveToFirst()) return null;
            String[] r = new String[columns.length];
            // Columns are read in projection order with getString, so the tests compare numbers in
            // their text form.
            for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
            return r;
        }
    }

    public static String get(Uri uri, String column) {
        String[] r = row(uri, null, column);
        // Null both when there is no row and when the first row's column is NULL.
        return r == null ? null : r[0];
    }

    public static int count(Uri uri, String selection) {
        // Counts rows by projecting only _id; the selection takes no arguments, so values are
        // written inline.
        try (Cursor c = cr().query(uri, new String[]{"_id"}, selection, null, null)) {
            return c.getCount();
        }
    }
}
