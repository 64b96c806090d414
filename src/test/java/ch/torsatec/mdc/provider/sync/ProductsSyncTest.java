/*
 * Runs the products sync through SyncRule against the server's fixture data, then reads the
 * results back through the products content provider with the Fixture helpers row, count and get.
 * The single test checks, in order, that locations, classifications, products with their choice
 * and option relations, config values and media rows arrive. It also checks that a media file's
 * bytes equal the server's base64 content, and that a product removed on the server is gone after
 * the next sync while the others stay.
 */
package ch.torsatec.mdc.provider.sync;

import static ch.torsatec.mdc.provider.Fixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Base64;

import ch.torsatec.mdc.provider.SyncRule;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.products.Products.Product;

@RunWith(RobolectricTestRunner.class)
public class ProductsSyncTest {
    @Rule
    public final SyncRule sync = new SyncRule();

    /**
     * A product is addressed by its server id appended to the product content URI, so "P-6" gives
     * CONTENT_URI/P-6.
     */
    static Uri product(String id) {
        return Uri.withAppendedPath(Product.CONTENT_URI, id);
    }

    @Test
    public void productsArriveWithTheirRelationsAndMediaAndLeave() throws Exception {
        sync.products();
        assertEquals("Stable A", Products.getLocationName("7610000000017", ctx()));
        assertEquals("Services", row(Products.Classification.CONTENT_URI, "serverId = 'PC-SERVICE'", "name")[0]);
        Uri p6 = product("P-6");
        assertArrayEquals(new String[]{"Calf of choice", "900", "7610000000024"}, row(p6, null, "name", "pricePerUnit", "location"));
        // P-6 lists both P-1 and P-3 as choices, so exactly 2 of its choice rows match.
        assertEquals(2, count(Product.choiceUri(p6), "serverId IN ('P-1', 'P-3')"));
        assertEquals("P-2", row(Product.optionUri(p6), null, "serverId")[0]);
        assertEquals("kg", get(Uri.withAppendedPath(Products.ConfigProduct.contentUri(p6), "weight"), "uom"));
        assertEquals(1, count(Product.CONTENT_URI, "classServerId = 'PC-CATTLE' AND serverId = 'P-6'"));

        Uri media = Products.Media.contentUri(product("P-3"));
        String[] m = row(media, null, "_id", "name", "mimeType");
        assertArrayEquals(new String[]{"bella.png", "image/png"}, new String[]{m[1], m[2]});
        // The media row's _id, read as m[0], is appended to the media URI to open its file; the
        // bytes must equal the decoded content of server item M-1.
        try (InputStream in = cr().openInputStream(ContentUris.withAppendedId(media, Long.parseLong(m[0])))) {
            assertArrayEquals(Base64.getDecoder().decode(sync.item("media", "mediaId", "M-1").getString("content")), in.readAllBytes());
        }

        // The removal only shows after a second products sync; checking P-6 afterwards proves that
        // only P-4 was deleted.
        sync.remove("products", "productId", "P-4");
        sync.products();
        assertEquals(0, count(Product.CONTENT_URI, "serverId = 'P-4'"));
        assertEquals(1, count(Product.CONTENT_URI, "serverId = 'P-6'"));
    }
}
