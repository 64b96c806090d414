/*
 * Tests the contracts provider end to end through the ContentResolver and its call operations. The
 * sequence is to build contract types, products, orders and config with Fixture, insert a contract
 * and its positions, and read back what the provider derived. Derived data includes defaults,
 * copied config, auto-created positions, amounts, states, pictures and work-time checks. The state
 * codes (0 open, 1 closed, 2 deleted or waiting for a choice, 3 ready, 4 locked) are asserted here
 * as plain strings. Times are built with at() on the fixed contract day so that the expectations
 * do not depend on when the tests run.
 */
package ch.torsatec.mdc.provider;

import static ch.torsatec.mdc.provider.Fixture.*;
import static org.junit.Assert.*;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.SQLException;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract;
import ch.torsatec.mdc.provider.contracts.PositionHasChildException;
import ch.torsatec.mdc.provider.products.Products;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    /**
     * Fixed instant; Fixture.contract uses the same value as contractDate1, which lets work times
     * built with at() fall on the contract's day.
     */
    private static final long DAY = 1700000000000L;
    private static final int STD = ReportType.STANDARD.ordinal();

    /**
     * Returns DAY's calendar day in the default time zone at hour:minute, with seconds and
     * milliseconds zeroed; for example at(8, 30) is 08:30:00.000 on that day.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(DAY);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void insertContractSetsDefaultsCopiesConfigAndCreatesScheduledAndAutoPositions() {
        // The resource id comes from the default shared preferences and the reporter id from
        // Preferences; both end up in the new contract and its config.
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("resourceId", "R1").commit();
        Preferences.getEditor(ctx()).setReporterId("EMP1").apply();
        // createScheduledPositionsWithQuantity and productClassificationAutoId make a new contract
        // of this type get positions from its order and from products in classification CLS.
        Uri ct = contractType("CT", ReportType.SCHEDULED.ordinal(), 0, "createScheduledPositionsWithQuantity", 1, "productClassificationAutoId", "CLS");
        Uri cfg = Configuration.ConfigContractType.contentUri(ct);
        // An EMPLOYEE item is filled with the reporter id when it is copied, replacing the "x" the
        // server sent.
        config(cfg, "employee", ConfigEditor.EMPLOYEE, "x");
        Calendar time = Calendar.getInstance();
        // clear() resets every field, so only 08:30 on 1 January 1970 is set and the date part
        // carries no meaning.
        time.clear();
        time.set(1970, Calendar.JANUARY, 1, 8, 30);
        config(cfg, "start", ConfigEditor.STANDARD, time.getTime());
        product("A");
        product("B");
        Uri c = product("C");
        insert(Products.Classification.CONTENT_URI, "serverId", "CLS", "name", "auto");
        // Assigns product C to classification CLS, so C is auto-created, while A and B come from
        // the order positions.
        insert(Uri.withAppendedPath(c, "classasgmt"), "classId", 1, "classServerId", "CLS");
        Uri order = insert(Configuration.Order.CONTENT_URI, "serverId", "O1", "partnerId", "PA");
        insert(Configuration.OrderPosition.contentUri(order), "serverId", "OP1", "productId", "A", "quantity", 2.5);
        insert(Configuration.OrderPosition.contentUri(order), "serverId", "OP2", "productId", "B", "quantity", 1.0);

        // Fixture adds contractDate1 DAY and partnerName, so the only fields given here are the
        // type and the order.
        Uri contract = contract("CT", "orderId", "O1");

        String[] r = row(contract, null, "serverId", "syncState", "contractState", "resourceId");
        // A new contract gets a generated serverId starting with "mdc:", sync state 0, contract
        // state 0 and the resource id from the preferences.
        assertTrue(r[0].startsWith("mdc:"));
        assertArrayEquals(new String[]{r[0], "0", "0", "R1"}, r);
        Uri ccfg = Contracts.ConfigContract.contentUri(contract);
        assertEquals("EMP1", get(Uri.withAppendedPath(ccfg, "employee"), "stringValue"));
        // The 08:30 time of day is moved onto the contract's date, so it equals at(8, 30).
        assertEquals(Long.toString(at(8, 30)), get(Uri.withAppendedPath(ccfg, "start"), "datetimeValue"));
        // Ordered by _id: first the order positions in order, with their quantities and order
        // position ids, then the classification one.
        try (Cursor p = cr().query(Contracts.Position.contentUri(contract), new String[]{"productId", "quantity", "orderPositionId"}, null, null, "_id")) {
            assertEquals(3, p.getCount());
            p.moveToNext();
            assertEquals("A 2.5 OP1", p.getString(0) + " " + p.getDouble(1) + " " + p.getString(2));
            p.moveToNext();
            assertEquals("B 1.0 OP2", p.getString(0) + " " + p.getDouble(1) + " " + p.getString(2));
            p.moveToNext();
            assertEquals("C", p.getString(0));
            // The classification position has neither a quantity nor an order position link.
            assertTrue(p.isNull(1) && p.isNull(2));
        }
        // doNotAutocreate 1 suppresses both kinds of automatic position.
        assertEquals(0, count(Contracts.Position.contentUri(contract("CT", "orderId", "O1", "doNotAutocreate", 1)), null));
        // The same insert without partnerName, which Fixture.contract always adds, is rejected.
        assertThrows(SQLException.class, () -> cr().insert(Contract.CONTENT_URI, cv("contractDate1", DAY, "contractType", "CT")));
    }

    @Test
    public void positionsTakeProductValuesChoicesTransportGroupsAndRefuseDeletingParentsOfClosedChildren() {
        contractType("CT", STD, CalcRule.PRICES_INCL_VAT.ordinal());
        product("A", "pricePerUnit", 10.0, "uom", "kg", "defaultQuantity", 3.0, "sortKey", "s1");
        Uri ch = product("CH");
        config(Products.ConfigProduct.contentUri(ch), "size", ConfigEditor.STANDARD, "L");
        cr().insert(Uri.withAppendedPath(Products.Product.choiceUri(product("X")), "CH"), cv());
        Uri c = contract("CT");

        // The position copies name, unit, default quantity, price and sort key from product A, and
        // gets amount 3 × 10 = 30.
        Uri a = position(c, "A");
        assertArrayEquals(new String[]{"P A", "kg", "3", "10", "s1", "0", "30"},
                row(a, null, "productName", "uom", "quantity", "pricePerUnit", "productSortkey", "positionState", "amount"));
        // X has the choice CH, so its position starts in state 2 until a concrete product is
        // chosen.
        Uri x = position(c, "X");
        assertEquals("2", get(x, "positionState"));
        // Switching productId to CH rereads the product name and copies CH's config item "size" to
        // the position.
        cr().update(x, cv("productId", "CH", "positionState", 0), null, null);
        assertArrayEquals(new String[]{"P CH", "0"}, row(x, null, "productName", "positionState"));
        assertEquals("L", get(Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(x), "size"), "stringValue"));

        // NEW_TRANSPORTATION_GROUP_ID creates a transportation group; its key is stored in the
        // position and its name is the product name.
        Uri t = position(c, "A", "transportationGroup", Contracts.Position.NEW_TRANSPORTATION_GROUP_ID);
        assertArrayEquals(new String[]{get(t, "transportationGroup"), "P A"},
                row(Contracts.TransportationGroup.CONTENT_URI, null, "key", "name"));

        // A closed child (positionState 1) makes deleting its parent throw
        // PositionHasChildException; once the child is gone, the parent can be deleted.
        Uri child = position(c, "A", "parentId", ContentUris.parseId(a), "positionState", 1);
        assertThrows(PositionHasChildException.class, () -> cr().delete(a, null, null));
        assertEquals(1, cr().delete(child, null, null));
        assertEquals(1, cr().delete(a, null, null));
        // Positions x and t remain.
        assertEquals(2, count(Contracts.Position.contentUri(c), null));
    }

    @Test
    public void closeLockAndReopenMoveContractAndPositionStates() {
        contractType("CT", STD, 0);
        product("A");
        Uri order = insert(Configuration.Order.CONTENT_URI, "serverId", "O1", "partnerId", "PA");
        // Assigns the order to a group so that closing the contract, with closeOrder set below,
        // can be seen to remove this assignment.
        insert(Configuration.OrderGroupAssignment.CONTENT_URI, "orderId", ContentUris.parseId(order), "orderServerId", "O1");
        Uri c = contract("CT", "orderId", "O1", "doNotAutocreate", 1);
        insert(Contracts.ConfigContract.contentUri(c), "configType", "closeOrder", "booleanValue", 1, "datatype", 2);
        Uri p = position(c, "A");

        // Closing the only position leaves no open position, which moves the contract state to 3.
        call(p, Contracts.Operations.CLOSE);
        assertEquals("1", get(p, "positionState"));
        assertEquals("3", get(c, "contractState")); // READY once no position is open
        call(p, Contracts.Operations.REOPEN);
        assertEquals("0", get(c, "contractState"));

        // Closing the contract sets state 1 and, because closeOrder is true, deletes the order's
        // group assignments.
        call(c, Contracts.Operations.CLOSE);
        assertEquals("1", get(c, "contractState"));
        assertEquals(0, count(Configuration.OrderGroupAssignment.CONTENT_URI, null));
        call(c, Contracts.Operations.REOPEN); // READY, and OPEN again while a position is open
        assertEquals("0", get(c, "contractState"));
        // After LOCK, REOPEN gives state 4 instead of opening the contract.
        call(c, Contracts.Operations.LOCK);
        call(c, Contracts.Operations.REOPEN);
        assertEquals("4", get(c, "contractState"));

        // Deleting a contract removes no row; the contract stays and is marked with state 2.
        assertEquals(0, cr().delete(c, null, null));
        assertEquals("2", get(c, "contractState"));
        assertEquals("vnd.android.cursor.item/vnd.torsatec.contract", cr().getType(c));
    }

    @Test
    public void signatureRelatedPositionsAndCopyConfig() {
        contractType("CT", STD, 0);
        Uri a = product("A");
        product("O");
        // Makes O an option of A; CREATE_RELATED_POSITIONS later turns it into a child position.
        cr().insert(Uri.withAppendedPath(Products.Product.optionUri(a), "O"), cv());
        Uri s = product("S");
        // A SIGNATURE_REQUIRED item on product S makes a contract need a signature once it holds a
        // position for S, but not before.
        config(Products.ConfigProduct.contentUri(s), "sig", ConfigEditor.SIGNATURE_REQUIRED, true);
        Uri c = contract("CT");
        Uri p = position(c, "A");
        assertFalse(call(c, Contracts.Operations.CHECK_CONTRACTPOSITIONS_REQUIRED).getBoolean("needsSignature"));
        position(c, "S");
        assertTrue(call(c, Contracts.Operations.CHECK_CONTRACTPOSITIONS_REQUIRED).getBoolean("needsSignature"));

        // Creates a child position of p for A's option, so exactly product O has parentId p.
        call(p, Contracts.Operations.CREATE_RELATED_POSITIONS);
        assertEquals("O", row(Contracts.Position.contentUri(c), "parentId = " + ContentUris.parseId(p), "productId")[0]);

        Uri to = Contracts.ConfigPosition.contentUri(p);
        // COPY_CONFIG copies items between two config dirs given as URIs, here from product S to
        // position p; true is stored as 1.
        call(c, Contracts.Operations.COPY_CONFIG, "fromUri", Products.ConfigProduct.contentUri(s), "toUri", to);
        assertEquals("1", get(Uri.withAppendedPath(to, "sig"), "booleanValue"));
    }

    @Test
    public void workTimeGivesQuantityAndOverlapsOfTheSameEmployeeAreInvalid() {
        Preferences.getEditor(ctx()).setReporterId("E1").apply();
        contractType("CT", STD, 0);
        // Work time 08:00 to 12:00 with a 30 minute break; the employee item takes the reporter id
        // E1 when copied.
        Uri w = Products.ConfigProduct.contentUri(product("W"));
        config(w, "employee", ConfigEditor.EMPLOYEE, "x");
        config(w, "start", ConfigEditor.WORKTIME_START, new Date(at(8, 0)));
        config(w, "end", ConfigEditor.WORKTIME_END, new Date(at(12, 0)));
        config(w, "break", ConfigEditor.WORKTIME_BREAK, 30);
        Uri c = contract("CT");
        Uri p = position(c, "W");
        // The quantity is in hours: 4 h − 0.5 h = 3.5.
        assertEquals("3.5", get(p, "quantity"));
        cr().update(Uri.withAppendedPath(Contracts.ConfigPosition.contentUri(p), "end"), cv("datetimeValue", at(13, 0)), null, null);
        // RECALCULATE_QUANTITY recomputes from the position's config: 08:00 to 13:00 is 5 h, minus
        // 0.5 h gives 4.5.
        call(p, Contracts.Operations.RECALCULATE_QUANTITY);
        assertEquals("4.5", get(p, "quantity"));

        Uri q = position(c, "W");
        // 10:00–11:00 for E1 overlaps p's 08:00–13:00, so it is invalid, and the result names the
        // conflicting contract's partner and the position's product name.
        android.os.Bundle r = call(q, Contracts.Operations.VALIDATE_WORK_TIME, "ol_begin", at(10, 0), "ol_end", at(11, 0), "employee", "E1");
        assertFalse(r.getBoolean("valid"));
        assertEquals("Partner/P W", r.getString("ol_contract") + "/" + r.getString("ol_pos"));
        // 14:00–15:00 lies after p's end, so the same employee may book it.
        assertTrue(call(q, Contracts.Operations.VALIDATE_WORK_TIME, "ol_begin", at(14, 0), "ol_end", at(15, 0), "employee", "E1").getBoolean("valid"));
    }

    @Test
    public void amountsFollowTheCalculationRule() {
        product("A", "pricePerUnit", 10.0, "salesTaxRate", 8.1);
        contractType("I", STD, CalcRule.PRICES_INCL_VAT.ordinal());
        contractType("E", STD, CalcRule.PRICES_EXCL_VAT.ordinal());
        contractType("N", STD, CalcRule.NO_RULE.ordinal());
        String[] cols = {"baseAmount", "discountAmount", "taxAmount", "amount"};
        Uri ci = contract("I");
        // With prices incl. VAT, the gross is 3 × 10 = 30, the 10% discount is 3 and the amount is
        // 27. The base is 27 / 1.081 = 24.9769 (4 places), and the tax is 27 − 24.9769 = 2.0231.
        assertArrayEquals(new String[]{"24.9769", "3", "2.0231", "27"}, row(position(ci, "A", "quantity", 3.0, "discountPercent", 10), null, cols));
        // The contract's totalAmount is the net base 24.9769, and its total including tax is 27.
        assertArrayEquals(new String[]{"24.9769", "27"}, row(ci, null, "totalAmount", "totalAmountIncludingTax"));
        Uri ce = contract("E");
        Uri pe = position(ce, "A", "quantity", 3.0, "discountPercent", 10);
        // With prices excl. VAT, the base is 30 and the discount 3. The tax is 8.1% of 27 = 2.187.
        // The position amount 29.187 shows as 29.19, while the contract total keeps 29.187.
        assertArrayEquals(new String[]{"30", "3", "2.187", "29.19"}, row(pe, null, cols));
        assertArrayEquals(new String[]{"27", "29.187"}, row(ce, null, "totalAmount", "totalAmountIncludingTax"));
        cr().update(pe, cv("quantity", 1.0), null, null);
        // At quantity 1 everything is recomputed: base 10, discount 1, tax 8.1% of 9 = 0.729, and
        // amount 9.729 shown as 9.73.
        assertArrayEquals(new String[]{"10", "1", "0.729", "9.73"}, row(pe, null, cols));
        assertArrayEquals(new String[]{"9", "9.729"}, row(ce, null, "totalAmount", "totalAmountIncludingTax"));
        Uri cn = contract("N");
        // NO_RULE leaves the position amount and the contract total null.
        assertNull(row(position(cn, "A", "quantity", 3.0), null, cols)[3]);
        assertNull(get(cn, "totalAmount"));
    }

    @Test
    public void picturesGetNameFileAndSyncStateAndTheirOrientationIsWritten() throws Exception {
        contractType("CT", STD, 0);
        Uri c = contract("CT");
        Uri pics = Contracts.Picture.contentUri(c);
        // A picture without a thumbnail is rejected.
        assertThrows(SQLException.class, () -> insert(pics, "type", 0));
        Uri pic = insert(pics, "type", 0, "thumbnail", new byte[]{1});
        String[] r = row(pic, null, "name", "syncState", "_data");
        // The provider generates a name starting with "5FOTO-", a .jpeg file path and sync state
        // 0.
        assertTrue(r[0].startsWith("5FOTO-") && r[2].endsWith(".jpeg"));
        assertEquals("0", r[1]);
        try (OutputStream out = new FileOutputStream(r[2])) {
            // A real JPEG is written so that SET_PICTURE_ORIENTATION has a file with EXIF data to
            // write to.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        call(pic, Contracts.Operations.SET_PICTURE_ORIENTATION, "orientation", ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(r[2]).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        cr().update(pic, cv("name", "renamed"), null, null);
        // Renaming a picture sets its sync state to 2.
        assertEquals("2", get(pic, "syncState"));
        assertEquals(1, cr().delete(pic, null, null));
        // Deleting the row also deletes its file.
        assertFalse(new File(r[2]).exists());
    }

    @Test
    public void updatingSeveralContractsKeepsTheSyncStateForEachRow() {
        contractType("CT", STD, 0);
        long a = ContentUris.parseId(contract("CT"));
        long b = ContentUris.parseId(contract("CT"));
        // One update covers both rows through the selection, and the given syncState 2 is stored
        // on each of them.
        assertEquals(2, cr().update(Contract.CONTENT_URI, cv("syncState", 2), "_id IN (" + a + "," + b + ")", null));
        assertEquals(2, count(Contract.CONTENT_URI, "syncState = 2"));
    }
}
