/*
 * Exercises the configuration content provider through the ContentResolver, using the Fixture
 * helpers. Contract types with their config items, orders with group assignments and positions,
 * and business data are inserted. Business data covers media, keywords, resources and a location
 * trace. Each test reads the rows back under other URIs and checks what a delete cascades to.
 * Fixture.config stores config items through the same batch path the sync uses, so these checks
 * cover synced data.
 */
package ch.torsatec.mdc.provider;

import static ch.torsatec.mdc.provider.Fixture.*;
import static org.junit.Assert.*;

import android.content.ContentUris;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.config.Configuration.Order;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void contractTypesKeepTheirConfigByServerIdAndConfigType() {
        // hasTransportationReports becomes true as soon as a contract type with a transportation
        // report type exists.
        assertFalse(Configuration.hasTransportationReports(ctx()));
        Uri ct = contractType("CT", ReportType.TRANSPORTATION_LOAD.ordinal(), 0);
        assertTrue(Configuration.hasTransportationReports(ctx()));
        // Stored through Fixture.config, so the item's configType "color" becomes the last path
        // segment used to address it below.
        config(Configuration.ConfigContractType.contentUri(ct), "color", ConfigEditor.STANDARD, "red");
        Uri item = Uri.withAppendedPath(Configuration.ConfigContractType.contentUri(ct), "color");
        // The contractType column holds 1, the local _id of the contract type row, not its server
        // id "CT".
        assertArrayEquals(new String[]{"red", "0", "1"}, row(item, null, "stringValue", "datatype", "contractType"));
        // The same config row is reached in two ways: through the contract type's server id plus
        // its configType, or directly by its own _id under contractTypeConfig.
        Uri direct = Uri.parse("content://" + Configuration.AUTHORITY + "/contractTypeConfig/" + get(item, "_id"));
        cr().update(direct, cv("stringValue", "blue"), null, null);
        // Here the contract type is addressed by its _id 1 instead of "CT", and this reaches the
        // same row that was just updated to blue.
        assertEquals("blue", get(Uri.parse("content://" + Configuration.AUTHORITY + "/contractType/1/config/color"), "stringValue"));
        // Config for a contract type id that does not exist, "XX", is rejected with an
        // SQLException.
        assertThrows(SQLException.class, () -> insert(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, "XX/config"), "configType", "c"));
        // Deleting the contract type also removes its config rows, so the direct URI then finds
        // nothing.
        assertEquals(1, cr().delete(ct, null, null));
        assertEquals(0, count(direct, null));
    }

    @Test
    public void ordersGetLocalIdsAndAreSeenPerGroup() {
        // o1 has no serverId, so the provider assigns a local id and copies it to localId.
        // _partnerId is the hash code of partnerId: "PA".hashCode() = 80 * 31 + 65 = 2545.
        Uri o1 = insert(Order.CONTENT_URI, "partnerId", "PA", "name", "first");
        Uri o2 = insert(Order.CONTENT_URI, "serverId", "O2", "partnerId", "PB", "name", "second");
        String[] local = row(o1, null, "serverId", "localId", "_partnerId");
        assertTrue(Order.isLocalId(local[0]));
        assertArrayEquals(new String[]{local[0], local[0], Integer.toString("PA".hashCode())}, local);
        long g1 = ContentUris.parseId(insert(Configuration.OrderGroup.CONTENT_URI, "serverId", "G1", "name", "Monday"));
        Uri g2 = insert(Configuration.OrderGroup.CONTENT_URI, "serverId", "G2", "name", "Tuesday");
        Uri ga = Configuration.OrderGroupAssignment.CONTENT_URI;
        // o1 belongs to G1, and o2 belongs to both G1 and G2, which gives three assignments.
        insert(ga, "orderId", ContentUris.parseId(o1), "orderServerId", local[0], "groupId", g1, "groupServerId", "G1");
        insert(ga, "orderId", ContentUris.parseId(o2), "orderServerId", "O2", "groupId", g1, "groupServerId", "G1");
        insert(ga, "orderId", ContentUris.parseId(o2), "orderServerId", "O2", "groupId", ContentUris.parseId(g2), "groupServerId", "G2");

        // A plain query counts each order once; filtering on group G1 finds both orders.
        assertEquals(2, count(Order.CONTENT_URI, null));
        assertEquals(2, count(Order.CONTENT_URI, "groupServerId = 'G1'"));
        // Projecting groupServerId joins in the assignments, so o2 appears once per group: 1 row
        // for o1 plus 2 for o2 gives 3.
        assertEquals(3, cr().query(Order.CONTENT_URI, new String[]{"serverId", "groupServerId"}, null, null, null).getCount());
        // Partners PA and PB each have an order in G1, which gives 2 partner rows.
        assertEquals(2, cr().query(Configuration.Partner.CONTENT_URI, new String[]{"partnerId"}, "groupServerId = ?", new String[]{"G1"}, null).getCount());
        Uri op = insert(Configuration.OrderPosition.contentUri(o2), "serverId", "OP1", "productId", "A", "maxQuantity", 5.0);
        // The position can also be reached by its serverId under the flat OrderPosition URI; the
        // stored 5.0 reads back as "5".
        assertEquals("5", get(Uri.withAppendedPath(Configuration.OrderPosition.CONTENT_URI, "OP1"), "maxQuantity"));
        // The returned URI is the order-scoped position dir plus the position's _id 1.
        assertEquals(op, ContentUris.withAppendedId(Configuration.OrderPosition.contentUri(o2), 1));

        // Deleting group G2 removes its assignment, so no order is found under G2 any more.
        assertEquals(1, cr().delete(g2, null, null));
        assertEquals(0, count(Order.CONTENT_URI, "groupServerId = 'G2'"));
        // Orders are addressed by serverId here; deleting O2 also drops its remaining G1
        // assignment, which leaves only o1's.
        assertEquals(1, cr().delete(Uri.withAppendedPath(Order.CONTENT_URI, "O2"), null, null));
        assertEquals(1, count(ga, null));
    }

    @Test
    public void businessWithMediaKeywordsResourcesAndLocationTrace() {
        Uri b = insert(Configuration.Business.CONTENT_URI, "serverId", "B1", "name", "Farm");
        // A business's _data path is a file named after its serverId inside the app's
        // businessImages directory.
        assertEquals(new File(ctx().getDir("businessImages", 0), "B1").getPath(), get(b, "_data"));
        // A media file name gets an extension derived from mimeType: ".png" for image/png, ".txt"
        // for text/plain and ".pdf" for application/pdf.
        assertTrue(get(insert(Configuration.Media.BUSINESS_MEDIA_URI, "serverId", "M1", "mimeType", "image/png"), "_data").endsWith(".png"));
        assertTrue(get(insert(Configuration.Media.BUSINESS_MEDIA_URI, "serverId", "M2", "mimeType", "text/plain"), "_data").endsWith(".txt"));
        // Media can also belong to an order; here the order is created inline with only a
        // partnerId.
        assertTrue(get(insert(Configuration.Media.contentUri(insert(Order.CONTENT_URI, "partnerId", "P")), "mimeType", "application/pdf"), "_data").endsWith(".pdf"));
        // The keyword list is stored as one string, with its "##" separators kept as given.
        insert(Configuration.Keywords.CONTENT_URI, "name", "Colors", "keywordlist", "red##blue");
        assertEquals("red##blue", get(Configuration.Keywords.CONTENT_URI, "keywordlist"));
        insert(Configuration.Resource.CONTENT_URI, "serverId", "R1", "name", "Truck");
        assertEquals("Truck", Configuration.getResourceName("R1", ctx()));
        // An unknown resource id gives "???" instead of null.
        assertEquals("???", Configuration.getResourceName("R9", ctx()));

        insert(Configuration.LocationTrace.CONTENT_URI, "time", 1000L, "latitude", 47.1, "longitude", 8.5);
        insert(Configuration.LocationTrace.CONTENT_URI, "time", 2000L, "latitude", 47.2, "longitude", 8.6);
        // Deletes honor a selection with arguments; only the row with time 1000 is older than
        // 1500, so exactly one row goes and the 2000 row remains.
        assertEquals(1, cr().delete(Configuration.LocationTrace.CONTENT_URI, "time < ?", new String[]{"1500"}));
        assertArrayEquals(new String[]{"2000", "47.2"}, row(Configuration.LocationTrace.CONTENT_URI, null, "time", "latitude"));
    }
}
