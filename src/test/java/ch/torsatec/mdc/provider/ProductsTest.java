/*
 * Tests the products provider: local ids for products without serverId, locations, option and
 * choice links, and config and media. It also covers the UPDATE_CLASSIFICATION and UPDATE_LOCATION
 * calls, which return operations instead of writing. The apply helper imitates the product sync by
 * running the returned operations in one batch and reporting how many there were, so the tests can
 * check both the operation count and the resulting rows.
 */
package ch.torsatec.mdc.provider;

import static ch.torsatec.mdc.provider.Fixture.*;
import static org.junit.Assert.*;

import android.content.ContentProviderOperation;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.products.Products.Product;
import ch.torsatec.mdc.provider.sync.BatchOperation;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /** calls the provider and applies the operations it returns, as the product sync does */
    private static int apply(Uri product, String method, String key, String... ids) {
        // The product URI goes both as the call's uri and in the extras, next to the id list under
        // the given key.
        Bundle in = new Bundle();
        in.putParcelable("uri", product);
        in.putStringArrayList(key, new ArrayList<>(Arrays.asList(ids)));
        BatchOperation batch = new BatchOperation(cr(), Products.AUTHORITY);
        // The provider returns its ContentProviderOperations under "operation"; each one is added
        // to a batch on the products authority.
        ArrayList<ContentProviderOperation> ops = cr().call(product, method, null, in).getParcelableArrayList("operation");
        for (ContentProviderOperation op : ops) batch.add(op);
        // The size is taken before execute, so the result counts the operations the provider
        // returned.
        int n = batch.size();
        batch.execute();
        return n;
    }

    @Test
    public void productsWithLocationOptionsChoicesConfigAndMedia() {
        insert(Products.Location.CONTENT_URI, "ean", "L1", "name", "Stable 1", "locationType", 1);
        // No serverId, so the provider generates a local id, copied to localId; location holds the
        // location's ean.
        Uri cow = insert(Product.CONTENT_URI, "name", "Cow", "location", "L1");
        String[] r = row(cow, null, "serverId", "localId", "location");
        assertTrue(Product.isLocalId(r[0]));
        assertArrayEquals(new String[]{r[0], r[0], "L1"}, r);
        assertEquals("Stable 1", Products.getLocationName("L1", ctx()));
        // An unknown location ean gives "?".
        assertEquals("?", Products.getLocationName("L9", ctx()));
        // A product with only a serverId and no name is rejected.
        assertThrows(SQLException.class, () -> insert(Product.CONTENT_URI, "serverId", "X"));

        Uri p = product("P");
        product("O");
        product("C");
        // Option and choice links are created by inserting empty values at the list URI plus the
        // target product's serverId.
        cr().insert(Uri.withAppendedPath(Product.optionUri(p), "O"), cv());
        cr().insert(Uri.withAppendedPath(Product.choiceUri(p), "C"), cv());
        assertEquals("O", row(Product.optionUri(p), null, "serverId")[0]);
        assertEquals("C", row(Product.choiceUri(p), null, "serverId")[0]);
        // Deleting the option dir removes the single link, so the option list is empty afterwards.
        assertEquals(1, cr().delete(Product.optionUri(p), null, null));
        assertNull(row(Product.optionUri(p), null, "serverId"));

        // A BigDecimal goes in as DECIMAL, so it is read from decimalValue.
        config(Products.ConfigProduct.contentUri(p), "weight", ConfigEditor.STANDARD, new BigDecimal("12.5"));
        assertEquals("12.5", get(Uri.withAppendedPath(Products.ConfigProduct.contentUri(p), "weight"), "decimalValue"));
        Uri m = insert(Products.Media.contentUri(p), "serverId", "M1", "mimeType", "image/jpeg");
        // The media file name gets the extension from mimeType, here ".jpeg".
        assertTrue(get(m, "_data").endsWith(".jpeg"));
        assertEquals(1, cr().delete(m, null, null));
        assertEquals(1, cr().delete(p, null, null));
        // Cow never had choices, and its choice list is still empty after P is deleted.
        assertNull(row(Product.choiceUri(cow), null, "serverId"));
    }

    @Test
    public void updateClassificationAndLocationReturnTheOperationsThatTheCallerApplies() {
        insert(Products.Classification.CONTENT_URI, "serverId", "K1", "name", "Cattle");
        insert(Products.Classification.CONTENT_URI, "serverId", "K2", "name", "Feed");
        insert(Products.Location.CONTENT_URI, "ean", "L1", "name", "Stable");
        Uri p = product("P");
        // Two classifications give two operations, and afterwards P is listed under K2.
        assertEquals(2, apply(p, Products.Operations.UPDATE_CLASSIFICATION, "classification", "K1", "K2"));
        assertEquals("P", row(Product.CONTENT_URI, "classServerId = 'K2'", "serverId")[0]);
        // Passing only K2 returns one operation and P is no longer under K1, so the list replaces
        // the earlier assignments.
        assertEquals(1, apply(p, Products.Operations.UPDATE_CLASSIFICATION, "classification", "K2"));
        assertNull(row(Product.CONTENT_URI, "classServerId = 'K1'", "serverId"));
        // An unknown classification, K9, ends in an SQLException.
        assertThrows(SQLException.class, () -> apply(p, Products.Operations.UPDATE_CLASSIFICATION, "classification", "K9"));

        // UPDATE_LOCATION stores the given ean as the product's location; an empty list clears it
        // to null.
        apply(p, Products.Operations.UPDATE_LOCATION, "locations", "L1");
        assertEquals("L1", get(p, "location"));
        apply(p, Products.Operations.UPDATE_LOCATION, "locations");
        assertNull(get(p, "location"));
    }
}
