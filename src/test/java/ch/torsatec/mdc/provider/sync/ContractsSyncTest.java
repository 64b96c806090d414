/*
 * Runs the contracts sync both ways against the test server. Downloading brings the configuration
 * (contract types, their configuration fields, business, logo, keywords, resources, media) and the
 * orders with their positions, coordinates and media, which are then read back through the app's
 * provider. Uploading sends locally recorded location points and clears them, and sends new
 * contracts with positions, configuration values and pictures. When a new contract refers to a
 * product and an order made on the phone, those go up first, and the contract goes up holding the
 * server's ids for them.
 */
package ch.torsatec.mdc.provider.sync;

import static ch.torsatec.mdc.provider.Fixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

import ch.torsatec.mdc.provider.SyncRule;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.config.Configuration.Order;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products.Product;

@RunWith(RobolectricTestRunner.class)
public class ContractsSyncTest {
    @Rule
    public final SyncRule sync = new SyncRule();

    /**
     * The stream is closed after all bytes are read, even if reading fails.
     */
    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = cr().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * The server keeps media content as Base64, so decoding it gives the bytes the phone must
     * hold.
     */
    byte[] content(String mediaId) throws Exception {
        return Base64.getDecoder().decode(sync.item("media", "mediaId", mediaId).getString("content"));
    }

    @Test
    public void theContractsSyncBringsTheConfigurationAndOrdersAndSubmitsTheLocationTrace() throws Exception {
        long sixHoursAgo = System.currentTimeMillis() - 6 * 3600000L;
        // The two points are one minute apart and are expected on the server in time order.
        insert(Configuration.LocationTrace.CONTENT_URI, "time", sixHoursAgo - 60000, "longitude", 7.44, "latitude", 46.95);
        insert(Configuration.LocationTrace.CONTENT_URI, "time", sixHoursAgo, "longitude", 7.45, "latitude", 46.96);
        sync.contracts();

        Uri delivery = Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, "CT-DELIVERY");
        // Row values come back as strings: addOns as "1" and the third-party group as its server
        // id.
        assertArrayEquals(new String[]{"Delivery", "1", "G-CARRIERS"}, row(delivery, null, "name", "addOns", "thirdpartyGroupId"));
        assertEquals("Comment", get(Uri.withAppendedPath(Configuration.ConfigContractType.contentUri(delivery), "comment"), "label"));
        assertArrayEquals(new String[]{"Alpine Livestock Trading", "2468"},
                row(Configuration.Business.CONTENT_URI, null, "name", "settingsProtection"));
        assertArrayEquals(Base64.getDecoder().decode(sync.server.data().getJSONObject("business").getString("logo")),
                read(Uri.withAppendedPath(Configuration.Business.CONTENT_URI, "B-1")));
        // A keyword list is stored as one string with its words joined by "##".
        assertArrayEquals(new String[]{"comment", "healthy##limping##calm"}, row(Configuration.Keywords.CONTENT_URI, null, "name", "keywordlist"));
        assertEquals("Trailer", Configuration.getResourceName("R-2", ctx()));
        // The business media row is looked up first, and its _id then names the file that must
        // match the server's content.
        assertArrayEquals(content("M-3"), read(Uri.withAppendedPath(Configuration.Media.BUSINESS_MEDIA_URI, get(Configuration.Media.BUSINESS_MEDIA_URI, "_id"))));

        assertEquals(2, count(Configuration.OrderGroup.CONTENT_URI, null));
        // The order is found by its server id, and its URI is built from the local _id.
        Uri o1 = Uri.withAppendedPath(Order.CONTENT_URI, row(Order.CONTENT_URI, "serverId = 'O-1'", "_id")[0]);
        assertArrayEquals(new String[]{"Pick-up Hofer", "OG-1"}, row(o1, null, "name", "groupServerId"));
        assertArrayEquals(new String[]{"P-1", "3"}, row(Configuration.OrderPosition.contentUri(o1), null, "productId", "quantity"));
        assertEquals(1, count(Configuration.OrderCoordinates.contentUri(o1), "lat = 46.88"));
        Uri details = Configuration.Media.contentUri(o1);
        // The order's details medium is the media row with isDetails = 1.
        assertArrayEquals(content("M-2"), read(Uri.withAppendedPath(details, row(details, "isDetails = 1", "_id")[0])));

        // Sent points are deleted locally; the server gets one line per point,
        // time;longitude;latitude, such as the first point's time followed by ";7.44;46.95".
        assertEquals(0, count(Configuration.LocationTrace.CONTENT_URI, null));
        JSONObject trace = sync.server.data().getJSONArray("locationTraces").getJSONObject(0);
        assertEquals((sixHoursAgo - 60000) + ";7.44;46.95\n" + sixHoursAgo + ";7.45;46.96\n", trace.getString("points"));
    }

    @Test
    public void newContractsGoUpWithLocalProductAndOrderPositionsConfigAndPicture() throws Exception {
        sync.contracts();
        sync.products();
        Uri c = contract("CT-DELIVERY", "partnerId", "C-100", "reporterId", "E-1");
        position(c, "P-1", "quantity", 2.0);
        cr().update(Uri.withAppendedPath(Contracts.ConfigContract.contentUri(c), "comment"), cv("stringValue", "calm"), null, null);
        // The picture row gives the path of its file and its server id, and the file is then
        // written directly.
        String[] pic = row(insert(Contracts.Picture.contentUri(c), "type", 0, "thumbnail", new byte[]{1}), null, "_data", "serverId");
        try (OutputStream out = new FileOutputStream(pic[0])) {
            // These bytes start with the JPEG start marker 0xff 0xd8.
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2});
        }
        // The product and the order made on the phone have server ids as soon as they are
        // inserted, and the second contract refers to both.
        String calf = get(insert(Product.CONTENT_URI, "name", "Lotta", "contractTypeId", "CT-DELIVERY", "ownerId", "C-100"), "serverId");
        String order = get(insert(Order.CONTENT_URI, "partnerId", "C-100", "name", "Lotta", "typeId", "CT-DELIVERY"), "serverId");
        Uri local = contract("CT-DELIVERY", "partnerId", "C-100", "relatedProductId", calf, "orderId", order);
        sync.contracts();

        JSONObject sent = sync.item("contracts", "contractId", get(c, "serverId"));
        JSONObject position = sent.getJSONArray("positions").getJSONObject(0);
        assertEquals("P-1 2.0", position.getString("productId") + " " + position.getDouble("quantity"));
        assertEquals("calm", sent.getJSONArray("configuration").getJSONObject(0).getString("stringValue"));
        assertEquals(pic[1], sent.getJSONArray("mediaIds").getString(0));
        // The contract went up as complete, together with its picture's bytes.
        assertTrue(sent.getBoolean("complete"));
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2}, content(pic[1]));
        // Sync states are stored as the ordinal of the enum, read back as a string.
        assertEquals(Contracts.Contract.SyncState.IN_SYNC.ordinal() + "", get(c, "syncState"));
        assertEquals(Contracts.Picture.SyncState.IN_SYNC.ordinal() + "", get(Contracts.Picture.contentUri(c), "syncState"));
        // The edit makes the contract changed again, so the next sync sends it once more, this
        // time with operation 1.
        cr().update(c, cv("comment", "two calves"), null, null); // changed: it goes up again
        sync.contracts();
        sent = sync.item("contracts", "contractId", get(c, "serverId"));
        assertEquals("1 two calves", sent.getInt("operation") + " " + sent.getString("comment"));
        assertEquals(Contracts.Contract.SyncState.IN_SYNC.ordinal() + "", get(c, "syncState"));

        // The server records the local ids the new product and order were created for, which is
        // how they are found here.
        JSONObject product = sync.item("products", "createdFor", get(local, "serverId"));
        JSONObject newOrder = sync.item("orders", "createdFor", order);
        assertEquals("Lotta Lotta", product.getString("name") + " " + newOrder.getString("name"));
        // The local contract now holds the server's ids for the product and the order in place of
        // the ones made on the phone.
        assertArrayEquals(new String[]{product.getString("productId"), newOrder.getString("orderId")}, row(local, null, "relatedProductId", "orderId"));
        sent = sync.item("contracts", "contractId", get(local, "serverId"));
        // The contract sent to the server already carries those server ids, so the product and
        // order went up before it.
        assertEquals(product.getString("productId") + " " + newOrder.getString("orderId"), sent.getString("relatedProductId") + " " + sent.getString("orderId"));
    }
}
