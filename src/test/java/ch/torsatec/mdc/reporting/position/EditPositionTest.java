/*
 * Covers editing a position on the contract detail: typed fields, scanner input, answers from the
 * screens a field opens, product choices and references, and the quantity and price calculations.
 * The FEED type is registered before each test so that it exists when main starts. open then makes
 * a contract with one position of the given product and opens it by the product's shown name.
 * Checks read position columns through Feed.positions and config rows through Feed.config, given
 * the contract, the product id, the config name and the value column.
 */
package ch.torsatec.mdc.reporting.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ch.torsatec.mdc.common.activity.CounterActivity;
import ch.torsatec.mdc.common.activity.StopWatchActivity;
import ch.torsatec.mdc.common.activity.Summ1DActivity;
import ch.torsatec.mdc.common.activity.Summ2DActivity;
import ch.torsatec.mdc.common.settings.Preferences.ScannerType;
import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.activity.PickContact;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.PickMultipleProduct;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.barcode.HandheldReaderConstants.TypeCode;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;
import readers.HandheldScannerApp;

/**
 * The large qualifier makes Robolectric resolve resources as for a large screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large", shadows = TypedBroadcasts.class)
public class EditPositionTest {
    /**
     * Supplies the app under test and its server data.
     */
    @Rule
    public final App app = new App();

    @Before
    public void feedType() throws Exception {
        Feed.type(app, "FEED", 0);
    }

    /** A contract of the feed type with a position of that product, opened. */
    private Uri open(MainActivity main, String product, String name) throws Exception {
        Uri contract = Feed.contract(main, "FEED");
        Fixture.position(contract, product);
        Feed.open(main, name);
        return contract;
    }

    @Test
    public void quantityPriceDiscountAndLocationLandInThePosition() throws Exception {
        MainActivity main = app.main();
        Uri contract = open(main, "F-1", "Hay bale");
        Feed.type(main, Feed.field(main, "--quantity"), "5");
        Feed.type(main, Feed.field(main, "--price"), "C9.5"); // C clears the product's price
        Feed.type(main, Feed.field(main, "--discount"), "10");
        // Index 1 of the location spinner; the location column then holds that entry's code.
        Feed.first(Feed.field(main, "--location"), Spinner.class).setSelection(1); // Shelf 2
        App.idle();
        assertEquals(Arrays.asList("F-1 5 9.5 10 2710000000028"),
                Feed.positions(contract, "quantity", "pricePerUnit", "discountPercent", "location"));
    }

    @Test
    public void eachScanFillsTheBarcodeFieldOfItsSymbology() throws Exception {
        // Two codes are queued, and each scan key press delivers the next one.
        HandheldScannerApp.install().feed(TypeCode.DATAMATRIX, "SN-0815").feed(TypeCode.EAN128, "(10)LOT42");
        // Selects the handheld scanner type before main starts.
        Feed.scanner(ScannerType.HANDHELD, null);
        MainActivity main = app.main();
        Uri contract = open(main, "F-1", "Hay bale");
        main.onKeyDown(131, new KeyEvent(KeyEvent.ACTION_DOWN, 131)); // the scan key: a data matrix code
        App.await(() -> "SN-0815".equals(Feed.config(contract, "F-1", "serial", "stringValue")));
        // The data matrix code fills only serial, so lot stays null until the EAN 128 scan.
        assertNull(Feed.config(contract, "F-1", "lot", "stringValue"));
        main.onKeyDown(131, new KeyEvent(KeyEvent.ACTION_DOWN, 131)); // an EAN 128 code
        App.await(() -> "(10)LOT42".equals(Feed.config(contract, "F-1", "lot", "stringValue")));
    }

    @Test
    public void theScreensOfTheFieldsAnswerIntoTheConfigRowsAndTheQuantity() throws Exception {
        MainActivity main = app.main();
        Uri contract = open(main, "F-1", "Hay bale");
        // Each call names the field, the screen it must open and the result extras given back.
        Feed.answer(main, "note", EditCommentActivity.class, "comment", "dry");
        Feed.answer(main, "driver", PickContact.class, "serverId", "E-2");
        Feed.answer(main, "loading", StopWatchActivity.class, "details", "08:00-09:30", "quantity", 1.5);
        Feed.answer(main, "bales", CounterActivity.class, "details", "3x", "quantity", 3);
        Feed.answer(main, "lengths", Summ1DActivity.class, "details", "2+3", "quantity", 5.0);
        // Quantity follows the latest answer that carries one: 1.5, then 3, then 5.
        assertEquals("[F-1 5]", Feed.positions(contract, "quantity").toString());
        Feed.answer(main, "areas", Summ2DActivity.class, "details", "2x3", "quantity", 6.0);
        Feed.answer(main, "unloading", StopWatchActivity.class, "details", "10:00-10:45", "quantity", 0.75);
        Feed.answer(main, "stacks", CounterActivity.class, "details", "2x", "quantity", 2);
        // After 6 and 0.75, the stacks counter's 2 is the last quantity, so it wins.
        assertEquals("[F-1 2]", Feed.positions(contract, "quantity").toString());
        String[][] expected = {{"note", "dry"}, {"driver", "E-2"}, {"loading", "08:00-09:30"}, {"bales", "3x"},
                {"lengths", "2+3"}, {"areas", "2x3"}, {"unloading", "10:00-10:45"}, {"stacks", "2x"}};
        for (String[] e : expected) assertEquals(e[0], e[1], Feed.config(contract, "F-1", e[0], "stringValue"));
        // The stopwatch and counter values also land in typed columns of their own config rows.
        assertEquals("1.5", Feed.config(contract, "F-1", "loadingTime", "decimalValue"));
        assertEquals("3", Feed.config(contract, "F-1", "baleCount", "integerValue"));
    }

    @Test
    public void theProductOfChoiceIsChosenOnItsPosition() throws Exception {
        MainActivity main = app.main();
        Uri contract = open(main, "F-3", "Feed of choice");
        Feed.field(main, "--product").findViewById(R.id.text).performClick();
        Activity choose = Feed.opened(main, PickMultipleProduct.class);
        Feed.tick(choose, "Hay bale", "Gravel");
        choose.findViewById(R.id.ok_button).performClick();
        Feed.back(main, choose);
        // Choosing two products leaves three positions and no F-3: the choice is replaced by what
        // was chosen.
        App.await(() -> Feed.positions(contract).size() == 3);
        List<String> positions = Feed.positions(contract, "positionState");
        Collections.sort(positions);
        assertEquals(Arrays.asList("F-1 0", "F-2 0", "F-4 0"), positions); // all open, the gravel with its fee
    }

    @Test
    public void aProductReferenceMakesAPositionForEachReferencedProduct() throws Exception {
        MainActivity main = app.main();
        Uri contract = open(main, "F-5", "Hoof care");
        // The animal field holds a product reference; ticking two animals should give two
        // positions.
        Feed.field(main, "animal").findViewById(R.id.text).performClick();
        Activity choose = Feed.opened(main, PickMultipleProduct.class);
        Feed.tick(choose, "Calf", "Cow Bella");
        choose.findViewById(R.id.ok_button).performClick();
        Feed.back(main, choose);
        App.await(() -> Feed.positions(contract, "productName").size() == 2 // instead of the one of the reference
                && !Feed.positions(contract, "productName").contains("F-5 Hoof care"));
        List<String> names = Feed.positions(contract, "productName");
        // The first position's name is built from its config row's animalName followed by " - Hoof
        // care".
        assertEquals(names.get(0), "F-5 " + Feed.config(contract, "F-5", "animalName", "stringValue") + " - Hoof care");
        Collections.sort(names);
        assertEquals(Arrays.asList("F-5 Calf - Hoof care", "F-5 Cow Bella - Hoof care"), names);
    }

    @Test
    public void theQuantityAndPriceCalculationsFillQuantityAndPrice() throws Exception {
        MainActivity main = app.main();
        Uri contract = open(main, "F-2", "Gravel");
        Feed.type(main, Feed.field(main, "length"), "4");
        // The second dimension of the length field is typed into its text2 view.
        Feed.type(main, Feed.field(main, "length").findViewById(R.id.text2), "3");
        assertEquals("F-2 6", Feed.positions(contract, "quantity").get(0)); // 4 m x 3 m x depth 0.5
        // Purchase price, exchange rate and margin each sit in their own view of the purchase
        // field.
        Feed.type(main, Feed.field(main, "purchase").findViewById(R.id.price_purchase), "10");
        Feed.type(main, Feed.field(main, "purchase").findViewById(R.id.exchange_rate), "2");
        Feed.type(main, Feed.field(main, "purchase").findViewById(R.id.margin), "50");
        assertEquals("F-2 30", Feed.positions(contract, "pricePerUnit").get(0)); // 10 x 2 + 50 %
    }
}
