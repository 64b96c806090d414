/*
 * Tests the loader tasks that read contracts, positions, products, business data, contract types
 * and transport repositories from the provider. Rows are inserted with the Fixture helpers.
 * doInBackground or the static getters are called directly on the test thread, so results are
 * checked without any UI. Each test builds only the rows its task reads.
 */
package ch.torsatec.mdc.provider.tasks;

import static ch.torsatec.mdc.provider.Fixture.*;
import static org.junit.Assert.*;

import android.content.ContentUris;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.EnumSet;

import ch.torsatec.common.mdcinterface.AddOn;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ProductType;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    @Test
    public void contractPositionAndProductDataAreLoaded() {
        contractType("CT", 0, 0);
        insert(Products.Location.CONTENT_URI, "ean", "L1", "name", "Stable", "locationType", 1);
        // The product helper names a product "P " plus its id, which is why the asserts expect "P
        // A".
        Uri a = product("A", "uom", "kg", "salesTaxRate", 8.1, "productType", ProductType.ANIMAL.ordinal());
        insert(Uri.withAppendedPath(a, "location"), "location", "L1");
        config(Products.ConfigProduct.contentUri(a), "ear", ConfigEditor.STANDARD, "CH123");
        product("O");
        // Inserting O under A's option URI makes O an option of A, so the contract gets A as its
        // option master and p as the master position.
        cr().insert(Uri.withAppendedPath(Products.Product.optionUri(a), "O"), cv());
        Uri order = insert(Configuration.Order.CONTENT_URI, "serverId", "O1", "partnerId", "PA", "partnerName", "Miller", "name", "Spring");
        // The order position's minQuantity 1.0 and maxQuantity 9.0 reach the position data as the
        // disposed minimum and maximum.
        insert(Configuration.OrderPosition.contentUri(order), "serverId", "OP1", "productId", "A", "minQuantity", 1.0, "maxQuantity", 9.0);
        Uri c = contract("CT", "orderId", "O1", "comment", "note", "doNotAutocreate", 1);
        Uri p = position(c, "A", "orderPositionId", "OP1", "quantity", 2.0);
        insert(Contracts.Picture.contentUri(c), "type", 0, "thumbnail", new byte[]{1, 2, 3});

        LoadContractTask.ContractData cd = new LoadContractTask(ctx(), true, true).doInBackground(c);
        // A contract inserted without a state loads as OPEN; order and partner fields come from
        // the order row linked through orderId "O1".
        assertEquals("Spring/Miller/PA/note/OPEN", cd.getOrderName() + "/" + cd.getPartnerName() + "/" + cd.getPartnerId() + "/" + cd.getComment() + "/" + cd.getContractState());
        assertEquals("CT", cd.getContractType().getContractTypeId());
        assertEquals(1, cd.getPictures().length);
        assertEquals(a, cd.getOptionMasterUri());
        assertEquals(ContentUris.parseId(p), cd.getOptionMasterPos());

        LoadPositionTask.PositionData pd = LoadPositionTask.getPositionData(p, ctx());
        assertEquals("P A/kg/2.0/1.0/9.0/L1", pd.getName() + "/" + pd.getUom() + "/" + pd.getQuantity() + "/" + pd.getDisposedMinQuantity() + "/" + pd.getDisposedMaxQuantity() + "/" + pd.getLocation());
        assertEquals("CH123", pd.getConfigValues().getWithType("ear").getValue());

        LoadProductTask.ProductData prd = LoadProductTask.getProductData(a, ctx());
        assertEquals("P A/8.1/ANIMAL/Stable", prd.getName() + "/" + prd.getSalesTaxRate() + "/" + prd.getProductType() + "/" + prd.getLocations()[0].getName());
        assertEquals("CH123", prd.getConfigData().getWithEditor(ConfigEditor.STANDARD).getValue());
        // An unknown product id yields null rather than an exception.
        assertNull(LoadProductTask.getProductData(Uri.withAppendedPath(Products.Product.CONTENT_URI, "none"), ctx()));
    }

    @Test
    public void businessDataWithKeywordLists() {
        // With no Business row, the business data is null.
        assertNull(LoadBusinessTask.getBusinessData(ctx()));
        insert(Configuration.Business.CONTENT_URI, "serverId", "B1", "name", "Farm", "vatNumber", "CHE-1");
        // "##" separates the entries of a keyword list: "red##blue" gives red and blue.
        insert(Configuration.Keywords.CONTENT_URI, "name", "Colors", "keywordlist", "red##blue");
        insert(Configuration.Keywords.CONTENT_URI, "name", "Breeds", "keywordlist", "Angus");
        LoadBusinessTask.BusinessData b = LoadBusinessTask.getBusinessData(ctx());
        // List names come out sorted (Breeds before Colors, although inserted the other way), and
        // the lookup with "colors" finds "Colors", so the index lookup ignores case.
        assertEquals("Farm/CHE-1/[Breeds, Colors]", b.getName() + "/" + b.getVatNumber() + "/" + b.getKeywordListNames());
        assertArrayEquals(new String[]{"red", "blue"}, b.getKeywordList(b.getKeywordListIndex("colors")));
    }

    @Test
    public void visibleContractTypesWithAddOnsAndInputsPerReportType() {
        // addOns "1,2" maps to TAKE_PICTURES and CREATE_SKETCHES.
        Uri load = contractType("LOAD", ReportType.TRANSPORTATION_LOAD.ordinal(), 0, "addOns", "1,2", "orderingPriority", 1);
        contractType("HIDDEN", 0, 0);
        // Hiding HIDDEN in the preferences removes it from the default list; the getter with true
        // includes it again, giving 2.
        Preferences.getEditor(ctx()).setHiddenReporttypes(Collections.singleton("HIDDEN")).apply();
        // need applies by default, while needL and needU override it for load and unload, so plate
        // is read-only when loading and an input when unloading.
        insert(Configuration.ConfigContractType.contentUri(load), "configType", "plate", "datatype", 0, "configEditor", 0,
                "need", Need.REQUIRED.ordinal(), "needL", Need.READONLY.ordinal(), "needU", Need.REQUIRED.ordinal());

        ContractTypeData[] visible = LoadContractTypeTask.getContractTypeData(ctx());
        assertEquals(1, visible.length);
        assertEquals(EnumSet.of(AddOn.TAKE_PICTURES, AddOn.CREATE_SKETCHES), visible[0].getAddOns());
        ConfigData plate = visible[0].getConfigValues().getWithType("plate");
        assertFalse(plate.isInput(ReportType.TRANSPORTATION_LOAD));
        assertTrue(plate.isInput(ReportType.TRANSPORTATION_UNLOAD));
        assertEquals(2, LoadContractTypeTask.getContractTypeData(ctx(), true).length);
    }

    @Test
    public void closingAndReopeningATransportRepository() {
        contractType("LOAD", ReportType.TRANSPORTATION_LOAD.ordinal(), 0);
        contractType("UNLOAD", ReportType.TRANSPORTATION_UNLOAD.ordinal(), 0);
        product("G");
        Uri in = contract("LOAD");
        // NEW_TRANSPORTATION_GROUP_ID makes the provider assign a fresh group key, which is read
        // back and shared with the unload position.
        Uri p = position(in, "G", "quantity", 10.0, "transportationGroup", Contracts.Position.NEW_TRANSPORTATION_GROUP_ID);
        String key = get(p, "transportationGroup");
        position(contract("UNLOAD"), "G", "quantity", 4.0, "transportationGroup", key);

        LoadOpenRepository.Repository[] open = new LoadOpenRepository(ctx()).doInBackground();
        assertEquals(1, open.length);
        // The open quantity is loaded minus unloaded: 10.0 - 4.0 = 6.0; both positions count as
        // loadings of the group.
        assertEquals("P G/6.0/2", open[0].getName() + "/" + open[0].getQuantity() + "/" + open[0].getLoadings().size());

        // Closing by group key sets the load position's positionState to 1 and drops the
        // repository from the open list; the first result starts with the product name.
        String[] closed = new CloseRepositoryTask(ctx()).doInBackground(key);
        assertTrue(closed[0].startsWith("P G "));
        assertEquals("1", get(p, "positionState"));
        assertEquals(0, new LoadOpenRepository(ctx()).doInBackground().length);

        // Reopening returns the product name, puts the state back to 0 and lists the repository as
        // open again.
        assertEquals("P G", new ReopenRepositoryTask(ctx()).doInBackground(key));
        assertEquals("0", get(p, "positionState"));
        assertEquals(1, new LoadOpenRepository(ctx()).doInBackground().length);
    }
}
