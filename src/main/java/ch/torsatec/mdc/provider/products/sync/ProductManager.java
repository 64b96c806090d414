/*
 * Turns server-side product, location and product-filter objects into ContentProviderOperations
 * appended to a caller-supplied BatchOperation, and reads the products provider back for known
 * server ids and local row ids. The add, update and delete methods do not write rows themselves;
 * they only queue operations, so the main rows change only when the caller applies the batch.
 * Within addProduct and updateProduct, the classification and location steps call the provider
 * immediately and queue the operations it returns, and updateProduct also queries existing media
 * rows while building the batch. Each lookup method returns -1 when the query yields no row or a
 * null cursor.
 */
package ch.torsatec.mdc.provider.products.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.BatchOperation;
import ch.torsatec.mdc.provider.tools.SyncUtils;

import java.util.ArrayList;
import java.util.List;

import org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT;
import org.melmetra.lifestock.kernel.interface1.jmi1.LocationT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ProductFilterT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ProductT;

/**
 * Manager class for handling transactions on Products provider.
 */
public final class ProductManager {

    private static final String TAG = "ProductManager";

    /**
     * Collects the serverId of every product row except those Products.Product.isLocalId accepts,
     * so products that exist only on the device are left out; a null cursor gives an empty array.
     */
    public static final String[] getServerIds(Context context) {
        Cursor cursor = context.getContentResolver().query(Products.Product.CONTENT_URI, new String[]{"serverId"}, null, null, null);
        if (cursor != null) {
            List<String> serverIds = new ArrayList<String>(cursor.getCount());
            try {
                while (cursor.moveToNext()) {
                    // The column is read twice, once for the test and once for the add; the list
                    // is sized by the full row count, and skipped local rows just leave it
                    // shorter.
                    if (!Products.Product.isLocalId(cursor.getString(0)))
                        serverIds.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
            return serverIds.toArray(new String[0]);
        } else {
            return new String[0];
        }
    }

    /**
     * Finds the product by appending the server id to the content URI as a path segment and
     * returns the _id of the first row, or -1 when nothing matches.
     */
    public static long lookupProduct(Context context, String serverId) {
        Uri uri = Uri.withAppendedPath(Products.Product.CONTENT_URI, serverId);
        Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        long localId = -1;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    localId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return localId;
    }

    /**
     * Queues an update of the product row addressed by its server id, then rebuilds its child
     * rows: configuration, choices and options are each deleted in full before the server's
     * entries are inserted, so entries the server dropped disappear. Each delete is queued ahead
     * of its inserts, and the batch keeps that order, so the new rows are not removed by their own
     * delete. Unlike addProduct, absent values are written as explicit nulls so stale local values
     * are cleared.
     */
    public static Uri updateProduct(Context context, Account account, ProductT product, BatchOperation batchOperation) throws Exception {
        Log.i(TAG, "update " + product.getProductId());
        Uri productUri = Uri.withAppendedPath(Products.Product.CONTENT_URI, product.getProductId());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(productUri);
        builder.withValue("name", product.getName());
        builder.withValue("uom", product.getUomName());
        // Numeric values are stored as their toString text; a null writes null rather than
        // skipping the column, which erases any old value.
        builder.withValue("defaultQuantity", product.getDefaultQuantity() != null ? product.getDefaultQuantity().toString() : null);
        builder.withValue("minQuantity", product.getMinQuantity() != null ? product.getMinQuantity().toString() : null);
        builder.withValue("maxQuantity", product.getMaxQuantity() != null ? product.getMaxQuantity().toString() : null);
        builder.withValue("pricePerUnit", product.getPricePerUnit() != null ? product.getPricePerUnit().toString() : null);
        builder.withValue("salesTaxRate", product.getSalesTaxRate() != null ? product.getSalesTaxRate().toString() : null);
        builder.withValue("descriptionIntern", product.getDescriptionInternal());
        builder.withValue("descriptionExtern", product.getDescriptionExternal());
        builder.withValue("ean", product.getEan());
        builder.withValue("alternateNumber", product.getAlternateNumber());
        builder.withValue("breed", product.getBreed());
        builder.withValue("gender", product.getGender());
        // Dates are stored as epoch milliseconds from getTime(), or null when absent.
        builder.withValue("birthdate", product.getBirthDate() != null ? product.getBirthDate().getTime() : null);
        builder.withValue("lastWeight", product.getLastWeight() != null ? product.getLastWeight().toString() : null);
        builder.withValue("lastWeightingDate", product.getLastWeightingDate() != null ? product.getLastWeightingDate().getTime() : null);
        builder.withValue("lastCalfNr", product.getLastCalfNr());
        builder.withValue("lastCalfingDate", product.getLastCalfingDate() != null ? product.getLastCalfingDate().getTime() : null);
        builder.withValue("motherNr", product.getMotherNr());
        builder.withValue("productType", product.getProductType());
        // A null Boolean is stored as false.
        builder.withValue("worktime", product.isWorktime() != null && product.isWorktime());
        builder.withValue("serialNumber", product.getSerialNumber());
        // Owner id and name are written or cleared together, so a name never stays behind without
        // its id.
        if (product.getOwnerId() != null) {
            builder.withValue("ownerId", product.getOwnerId());
            builder.withValue("ownerName", product.getOwnerName());
        } else {
            builder.withValue("ownerId", null);
            builder.withValue("ownerName", null);
        }
        if (product.getResponsibleId() != null) {
            builder.withValue("responsibleId", product.getResponsibleId());
            builder.withValue("responsibleName", product.getResponsibleName());
        } else {
            builder.withValue("responsibleId", null);
            builder.withValue("responsibleName", null);
        }
        builder.withValue("sortKey", product.getSortKey());
        // withYieldAllowed lets the provider yield its transaction after this operation, which
        // keeps a long batch from blocking other database users.
        builder.withYieldAllowed(true);
        builder.withValue("imageId", product.getImageId());
        batchOperation.add(builder.build());

        // Update product configuration
        Uri configUri = Products.ConfigProduct.contentUri(productUri);
        // Deletes every configuration row of this product; the loop below re-adds the server's
        // current items through SyncUtils.
        builder = ContentProviderOperation.newDelete(configUri);
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
        for (ConfigItemT configItem : product.getConfiguration()) {
            batchOperation.add(SyncUtils.createAddConfigItemOperation(configUri, configItem));
        }

        // Choices
        builder = ContentProviderOperation.newDelete(Products.Product.choiceUri(productUri));
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
        // When the server sends no choice list, the delete above still runs, leaving the product
        // with no choices.
        if (product.getChoiceIds() != null) {
            for (String choiceId : product.getChoiceIds()) {
                builder = ContentProviderOperation.newInsert(Uri.withAppendedPath(Products.Product.choiceUri(productUri), choiceId));
                builder.withYieldAllowed(true);
                // The insert carries no column values; the choice id travels only in the URI path.
                builder.withValues(new ContentValues());
                batchOperation.add(builder.build());
            }
        }

        // Options
        builder = ContentProviderOperation.newDelete(Products.Product.optionUri(productUri));
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
        if (product.getOptionIds() != null) {
            for (String optionId : product.getOptionIds()) {
                builder = ContentProviderOperation.newInsert(Uri.withAppendedPath(Products.Product.optionUri(productUri), optionId));
                builder.withYieldAllowed(true);
                builder.withValues(new ContentValues());
                batchOperation.add(builder.build());
            }
        }

        // Update classification
        ArrayList<String> classificationIds = new ArrayList<String>(product.getClassificationIds());
        Bundle input = new Bundle();
        input.putParcelable("uri", productUri);
        input.putStringArrayList("classification", classificationIds);
        // The call runs now, against the current database state, not when the batch is applied.
        Bundle output = context.getContentResolver().call(productUri, "updateClassification", null, input);
        for (ContentProviderOperation op : output.<ContentProviderOperation>getParcelableArrayList("operation")) {
            batchOperation.add(op);
        }

        // Update location
        ArrayList<String> locationIds = new ArrayList<String>(product.getLocationIds());
        input = new Bundle();
        input.putParcelable("uri", productUri);
        input.putStringArrayList("locations", locationIds);
        // Same round trip as the classification step, using the "updateLocation" method and the
        // "locations" key.
        output = context.getContentResolver().call(productUri, "updateLocation", null, input);
        for (ContentProviderOperation op : output.<ContentProviderOperation>getParcelableArrayList("operation")) {
            batchOperation.add(op);
        }

        // Delete media files that are not referred anymore
        Cursor cursor = null;
        try {
            List<String> mediaIds = product.getMediaIds();
            cursor = context.getContentResolver().query(Products.Media.contentUri(productUri), new String[]{"_id", "serverId"}, null, null, null);
            while (cursor.moveToNext()) {
                if (!mediaIds.contains(cursor.getString(1))) {
                    batchOperation.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Products.Media.contentUri(productUri), cursor.getLong(0))).build());
                }
            }
        } finally {
            // Any exception from close, including one raised when the cursor is still null, is
            // swallowed so it cannot replace an exception thrown by the query or the loop.
            try {
                cursor.close();
            } catch (Exception ex) {
                // ignore
            }
        }
        // Returns the URI keyed by server id, the same form every queued operation above used.
        return productUri;
    }

    /**
     * Queues an insert of a new product row keyed by serverId and then inserts its configuration,
     * choices, options, classification and locations. Optional values that are null are left out
     * of the insert rather than written as null. Child rows are only added, with no deletes first,
     * since the product is new.
     */
    public static Uri addProduct(Context context, Account account, ProductT product, BatchOperation batchOperation) throws Exception {
        Log.i(TAG, "add " + product.getProductId());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Products.Product.CONTENT_URI);
        builder.withValue("serverId", product.getProductId());
        builder.withValue("name", product.getName());
        builder.withValue("uom", product.getUomName());
        if (product.getDefaultQuantity() != null) {
            builder.withValue("defaultQuantity", product.getDefaultQuantity().toString());
        }
        if (product.getMinQuantity() != null) {
            builder.withValue("minQuantity", product.getMinQuantity().toString());
        }
        if (product.getMaxQuantity() != null) {
            builder.withValue("maxQuantity", product.getMaxQuantity().toString());
        }
        if (product.getPricePerUnit() != null) {
            builder.withValue("pricePerUnit", product.getPricePerUnit().toString());
        }
        if (product.getSalesTaxRate() != null) {
            builder.withValue("salesTaxRate", product.getSalesTaxRate().toString());
        }
        builder.withValue("worktime", product.isWorktime() != null && product.isWorktime());
        builder.withValue("descriptionIntern", product.getDescriptionInternal());
        builder.withValue("descriptionExtern", product.getDescriptionExternal());
        builder.withValue("ean", product.getEan());
        builder.withValue("alternateNumber", product.getAlternateNumber());
        builder.withValue("breed", product.getBreed());
        builder.withValue("gender", product.getGender());
        if (product.getBirthDate() != null) {
            builder.withValue("birthdate", product.getBirthDate().getTime());
        }
        if (product.getLastWeight() != null) {
            builder.withValue("lastWeight", product.getLastWeight().toString());
        }
        if (product.getLastWeightingDate() != null) {
            builder.withValue("lastWeightingDate", product.getLastWeightingDate().getTime());
        }
        builder.withValue("lastCalfNr", product.getLastCalfNr());
        if (product.getLastCalfingDate() != null) {
            builder.withValue("lastCalfingDate", product.getLastCalfingDate().getTime());
        }
        builder.withValue("motherNr", product.getMotherNr());
        builder.withValue("productType", product.getProductType());
        builder.withValue("serialNumber", product.getSerialNumber());
        if (product.getSortKey() != null) {
            builder.withValue("sortKey", product.getSortKey());
        }
        if (product.getOwnerId() != null) {
            builder.withValue("ownerId", product.getOwnerId());
            builder.withValue("ownerName", product.getOwnerName());
        }
        if (product.getResponsibleId() != null) {
            builder.withValue("responsibleId", product.getResponsibleId());
            builder.withValue("responsibleName", product.getResponsibleName());
        }
        if (product.getImageId() != null) {
            builder.withValue("imageId", product.getImageId());
        }
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
        // Child operations address the product through its server id in the URI path, not through
        // a back-reference to the insert result, so they depend on the provider resolving that id
        // once the insert has been applied earlier in the batch.
        Uri productUri = Uri.withAppendedPath(Products.Product.CONTENT_URI, product.getProductId());

        // Add product configuration
        Uri configUri = Products.ConfigProduct.contentUri(productUri);
        for (ConfigItemT configItem : product.getConfiguration()) {
            batchOperation.add(SyncUtils.createAddConfigItemOperation(configUri, configItem));
        }

        // Add choices
        for (String choiceId : product.getChoiceIds()) {
            builder = ContentProviderOperation.newInsert(Uri.withAppendedPath(Products.Product.choiceUri(productUri), choiceId));
            builder.withValues(new ContentValues());
            builder.withYieldAllowed(true);
            batchOperation.add(builder.build());
        }

        // Add options
        for (String optionId : product.getOptionIds()) {
            builder = ContentProviderOperation.newInsert(Uri.withAppendedPath(Products.Product.optionUri(productUri), optionId));
            builder.withYieldAllowed(true);
            builder.withValues(new ContentValues());
            batchOperation.add(builder.build());
        }

        // Add classification
        ArrayList<String> classificationIds = new ArrayList<String>(product.getClassificationIds());
        Bundle input = new Bundle();
        input.putParcelable("uri", productUri);
        input.putStringArrayList("classification", classificationIds);
        // This call runs before the queued insert is applied; the operations it returns are queued
        // after that insert.
        Bundle output = context.getContentResolver().call(productUri, "updateClassification", null, input);

        for (ContentProviderOperation op : output.<ContentProviderOperation>getParcelableArrayList("operation")) {
            batchOperation.add(op);
        }

        // Add location
        ArrayList<String> locationIds = new ArrayList<String>(product.getLocationIds());
        input = new Bundle();
        input.putParcelable("uri", productUri);
        input.putStringArrayList("locations", locationIds);
        output = context.getContentResolver().call(productUri, "updateLocation", null, input);

        for (ContentProviderOperation op : output.<ContentProviderOperation>getParcelableArrayList("operation")) {
            batchOperation.add(op);
        }
        return productUri;
    }

    /**
     * Queues one delete of the product row addressed by server id; no child-row deletes are queued
     * here.
     */
    public static void deleteProduct(Context context, Account account, String serverId, BatchOperation batchOperation) {
        Log.i(TAG, "remove " + serverId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(Products.Product.CONTENT_URI, serverId));
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
    }

    /**
     * Returns the ean of every location row, using an array sized by the cursor count; a null
     * cursor gives an empty array.
     */
    public static String[] getLocationIds(Context context) {
        Cursor cursor = context.getContentResolver().query(Products.Location.CONTENT_URI, new String[]{"ean"}, null, null, null);
        if (cursor != null) {
            String[] serverIds = new String[cursor.getCount()];
            int idx = 0;
            try {
                while (cursor.moveToNext()) {
                    serverIds[idx++] = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
            return serverIds;
        } else {
            return new String[0];
        }
    }

    /**
     * Queues a delete of the location addressed by its ean as a path segment.
     */
    public static void deleteLocation(Context context, Account account, String ean, BatchOperation batchOperation) {
        Log.i(TAG, "remove location " + ean);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(Products.Location.CONTENT_URI, ean));
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
    }

    /**
     * Matches the location by an "ean = ?" selection on the base location URI rather than by path,
     * and rewrites name, business id and type.
     */
    public static void updateLocation(Context context, Account account, LocationT location, BatchOperation batchOperation) {
        Log.i(TAG, "update location " + location.getEan() + "/" + location.getName());
        Uri uri = Uri.withAppendedPath(Products.Location.CONTENT_URI, location.getEan());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Products.Location.CONTENT_URI);
        builder.withSelection("ean = ?", new String[]{location.getEan()});
        builder.withValue("name", location.getName());
        builder.withValue("ofBusinessId", location.getOfBusinessId());
        builder.withValue("locationType", location.getLocationType());
        batchOperation.add(builder.build());
    }

    /**
     * Queues an insert of a location keyed by ean, which lookupLocation and deleteLocation later
     * use to find it.
     */
    public static void addLocation(Context context, Account account, LocationT location, BatchOperation batchOperation) {
        Log.i(TAG, "add location " + location.getEan());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Products.Location.CONTENT_URI);
        builder.withValue("ean", location.getEan());
        builder.withValue("name", location.getName());
        builder.withValue("ofBusinessId", location.getOfBusinessId());
        builder.withValue("locationType", location.getLocationType());
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
    }

    /**
     * Unlike lookupProduct, finds the row through an ean selection on the base URI; returns the
     * first _id or -1.
     */
    public static long lookupLocation(Context context, String ean) {
        Cursor c = context.getContentResolver().query(Products.Location.CONTENT_URI, new String[]{"_id"}, "ean = ?", new String[]{ean}, null);
        long localId = -1;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    localId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return localId;
    }

    /**
     * Product filters are stored as rows of the Classification table, with the filter id saved as
     * serverId.
     */
    public static void addProductfilter(Context context, Account account, ProductFilterT productFilter, BatchOperation batchOperation) {
        Log.i(TAG, "add productfilter " + productFilter.getName());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Products.Classification.CONTENT_URI);
        builder.withValue("serverId", productFilter.getId());
        builder.withValue("name", productFilter.getName());
        builder.withValue("partnerId", productFilter.getPartnerId());
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
    }

    /**
     * Addresses the classification row by the filter id as a path segment and rewrites its name
     * and partner id.
     */
    public static void updateProductfilter(Context context, Account account, ProductFilterT productFilter, BatchOperation batchOperation) {
        Log.i(TAG, "update productFilter " + productFilter.getName());
        Uri uri = Uri.withAppendedPath(Products.Classification.CONTENT_URI, productFilter.getId());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        builder.withValue("name", productFilter.getName());
        builder.withValue("partnerId", productFilter.getPartnerId());
        batchOperation.add(builder.build());
    }

    /**
     * Queues a delete of the classification row addressed by server id.
     */
    public static void deleteProductfilter(Context context, Account account, String serverId, BatchOperation batchOperation) {
        Log.i(TAG, "remove productFilter " + serverId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(Products.Classification.CONTENT_URI, serverId));
        builder.withYieldAllowed(true);
        batchOperation.add(builder.build());
    }

    /**
     * Returns the _id of the classification whose server id is appended to the URI path, or -1
     * when none matches.
     */
    public static long lookupProductfilter(Context context, String serverId) {
        Uri uri = Uri.withAppendedPath(Products.Classification.CONTENT_URI, serverId);
        Cursor c = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        long localId = -1;
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    localId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return localId;
    }

    /**
     * Returns the serverId of every classification row; unlike getServerIds there is no local-id
     * filter, and a null cursor gives an empty array.
     */
    public static String[] getProductfilterIds(Context context) {
        Cursor cursor = context.getContentResolver().query(Products.Classification.CONTENT_URI, new String[]{"serverId"}, null, null, null);
        if (cursor != null) {
            String[] serverIds = new String[cursor.getCount()];
            int idx = 0;
            try {
                while (cursor.moveToNext()) {
                    serverIds[idx++] = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
            return serverIds;
        } else {
            return new String[0];
        }
    }
}
