/*
 * Covers reading barcodes into the basket and from there into positions, both with the fake reader
 * app and with the handheld scanner app, and booking stock in on a scanning screen. The tests set
 * the codes each fake app holds. Each test sets up a contract type and the scanner choice through
 * Feed, opens a contract on the main screen and presses the scan button. Codes land in the basket
 * provider, whose rows basket counts, and are then picked into positions. TypedBroadcasts is
 * installed as a shadow for every test in the class.
 */
package ch.torsatec.mdc.reporting.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import ch.torsatec.mdc.common.settings.Preferences.ScannerType;
import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.barcode.basket.PickProductsFromBasketActivity;
import ch.torsatec.mdc.reporting.position.CreateAddToStockPositionActivity;
import ch.torsatec.mdc.reporting.position.Feed;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;
import readers.BarcodeReaderApp;
import readers.HandheldScannerApp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class)
public class ScanTest {
    @Rule
    public final App app = new App();

    private static int basket() {
        // Counts the rows of an unfiltered basket query. Try-with-resources closes the cursor on
        // each call, which matters because await calls this repeatedly.
        try (android.database.Cursor c = Fixture.cr().query(Uri.parse("content://ch.torsatec.content.basket/basket"), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void theReadersCodesGoToTheBasketAfterResolvingAndFromThereIntoPositions() throws Exception {
        // Four codes are held by the reader; one of them, 4000000000006, turns out to match no
        // product.
        BarcodeReaderApp reader = BarcodeReaderApp.install("7612345000028", "$$2", "7612345000011", "4000000000006");
        Feed.type(app, "FEED", 0);
        // The reader type and the device address the app binds to; the test later checks that the
        // reader received this address.
        Feed.scanner(ScannerType.OBSARA, "00:11:22:33:44:55");
        MainActivity main = app.main();
        Uri contract = Feed.contract(main, "FEED");
        Feed.click(main, R.id.scan_button);
        Activity resolve = Feed.opened(main, ResolveAmbiguousCodesActivity.class); // hay is on two shelves
        TextView message = resolve.findViewById(R.id.message);
        // The first problem shown names the product found on more than one location.
        assertEquals(resolve.getString(R.string.message_multiple_locations, "Hay bale"), message.getText().toString());
        ((Spinner) resolve.findViewById(R.id.selectItem)).setSelection(1); // Shelf 2
        App.idle();
        resolve.findViewById(R.id.ok).performClick();
        // After the choice the next problem appears in the same screen: a code with no product.
        assertEquals(resolve.getString(R.string.message_unknown_product, "4000000000006"), message.getText().toString());
        // Confirming passes over that code.
        resolve.findViewById(R.id.ok).performClick();
        Feed.back(main, resolve);
        // Two basket rows result, and the basket button becomes enabled.
        App.await(() -> basket() == 2 && main.findViewById(R.id.basket_button).isEnabled());
        assertTrue(reader.codes.isEmpty()); // the reader's memory was emptied by the upload
        assertEquals("00:11:22:33:44:55", reader.device);

        Feed.click(main, R.id.basket_button);
        Activity pick = Feed.opened(main, PickProductsFromBasketActivity.class);
        // Rows are ticked by product name.
        Feed.tick(pick, "Gravel", "Hay bale");
        pick.findViewById(R.id.ok_button).performClick();
        Feed.back(main, pick);
        App.await(() -> basket() == 0);
        // Each ticked item becomes a position; Feed.positions lists location, code and quantity
        // per position, here on F-2 and F-1.
        assertEquals(Arrays.asList("F-2 2710000000011 2", "F-1 2710000000028 1"), Feed.positions(contract, "location", "quantity"));
    }

    @Test
    public void anUploadOfMoreThan127CodesBringsThemAllIntoTheBasket() throws Exception {
        String[] codes = new String[130]; // the count's low byte is 0x82
        Arrays.fill(codes, "7612345000028");
        BarcodeReaderApp.install(codes);
        Feed.type(app, "FEED", 0);
        Feed.scanner(ScannerType.OBSARA, "00:11:22:33:44:55");
        MainActivity main = app.main();
        Feed.contract(main, "FEED");
        Feed.click(main, R.id.scan_button);
        // Waits until the app has no work left, since the count is only final then.
        App.await(App::settled);
        // All 130 codes arrive; 130 is above 127, the largest value a signed byte holds.
        assertEquals(130, basket());
    }

    @Test
    public void afterAnUploadTheReaderStillReadsSingleCodes() throws Exception {
        BarcodeReaderApp reader = BarcodeReaderApp.install("7612345000028");
        Feed.type(app, "FEED", 0);
        Feed.type(app, "FEED-STOCK", 0, "inventoryBookings", 1);
        Feed.scanner(ScannerType.OBSARA, "00:11:22:33:44:55");
        MainActivity main = app.main();
        Feed.contract(main, "FEED");
        Feed.click(main, R.id.scan_button);
        // The upload moves the reader's single code into the basket.
        App.await(() -> basket() == 1);
        Feed.contract(main, "FEED-STOCK");
        // The second contract is of the stock-booking type; the app settles before scanning again.
        App.await(App::settled);
        Feed.click(main, R.id.scan_button);
        Activity book = Feed.opened(main, CreateAddToStockPositionActivity.class);
        reader.codes.add("7612345000028");
        // Adding a code and calling scan acts as a single read, which the booking screen must
        // still receive after the earlier bulk upload.
        reader.scan();
        App.await(() -> "Gravel".equals(((TextView) book.findViewById(R.id.product_text)).getText().toString()));
    }

    @Test
    public void theHandheldReadsOnEachKeyPressUntilOkAndTheTrashEmptiesTheBasket() throws Exception {
        // The handheld app answers two reads of the same EAN-13 code.
        HandheldScannerApp.install().feed(HandheldReaderConstants.TypeCode.EAN13, "7612345000028", "7612345000028");
        Feed.type(app, "FEED", 0);
        Feed.scanner(ScannerType.HANDHELD, null);
        MainActivity main = app.main();
        Feed.contract(main, "FEED");
        Feed.click(main, R.id.scan_button);
        // The handheld type starts a multiscan screen, which is built from the started intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HandheldMultiscanActivity.class.getName(), started.getComponent().getClassName());
        Activity multiscan = Robolectric.buildActivity(HandheldMultiscanActivity.class, started).setup().get();
        for (int i = 0; i < 3; i++) { // the third press finds nothing to read
            // Each press of key 131 asks for one read.
            multiscan.onKeyDown(131, new KeyEvent(KeyEvent.ACTION_DOWN, 131));
            App.idle();
        }
        multiscan.findViewById(R.id.btn_ok).performClick();
        // OK hands both codes to the main screen, where they end up as two basket rows.
        App.await(() -> basket() == 2 && main.findViewById(R.id.basket_button).isEnabled());

        Feed.click(main, R.id.basket_button);
        Activity pick = Feed.opened(main, PickProductsFromBasketActivity.class);
        Feed.tick(pick, "Gravel");
        pick.findViewById(R.id.trash_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Feed.back(main, pick);
        assertEquals(0, basket());
        // With the basket empty, the scan button is shown again.
        assertTrue(main.findViewById(R.id.scan_button).isShown());
    }

    @Test
    public void leavingTheMultiscanScreenByBackStillDeliversTheReadCodes() throws Exception {
        HandheldScannerApp.install().feed(HandheldReaderConstants.TypeCode.EAN13, "7612345000028", "7612345000028");
        Feed.type(app, "FEED", 0);
        Feed.scanner(ScannerType.HANDHELD, null);
        MainActivity main = app.main();
        Feed.contract(main, "FEED");
        Feed.click(main, R.id.scan_button);
        // The controller is kept so the test can drive pause and stop itself.
        ActivityController<HandheldMultiscanActivity> multiscan = Robolectric.buildActivity(HandheldMultiscanActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        for (int i = 0; i < 2; i++) {
            multiscan.get().onKeyDown(131, new KeyEvent(KeyEvent.ACTION_DOWN, 131));
            App.idle();
        }
        // Back finishes the screen without OK being pressed.
        back(multiscan.get());
        // Pausing and stopping runs the lifecycle of the finishing screen; the two read codes must
        // still reach the basket.
        multiscan.pause().stop();
        App.await(() -> basket() == 2);
    }

    @Test
    public void aReaderThatDoesNotAnswerIsNotifiedWithTitleAndReason() throws Exception {
        Feed.type(app, "FEED", 0);
        Feed.scanner(ScannerType.HANDHELD, null); // the handheld app is not installed
        MainActivity main = app.main();
        Feed.contract(main, "FEED");
        Feed.click(main, R.id.scan_button);
        NotificationManager nm = (NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The failure is posted as notification id 3, with the app's error title and the
        // invalid-state reason as text.
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals(main.getString(R.string.err_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.err_scanner_invalid_state), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stockIsBookedInByScanningAProductAndALocationAndTypingTheQuantity() throws Exception {
        // Two codes: the first resolves to a product, the second to a location.
        BarcodeReaderApp reader = BarcodeReaderApp.install("7612345000028", "2710000000028");
        Feed.type(app, "FEED-STOCK", 0, "inventoryBookings", 1);
        Feed.scanner(ScannerType.OBSARA, "00:11:22:33:44:55");
        MainActivity main = app.main();
        Uri contract = Feed.contract(main, "FEED-STOCK");
        Feed.click(main, R.id.scan_button);
        Activity book = Feed.opened(main, CreateAddToStockPositionActivity.class);
        TextView product = book.findViewById(R.id.product_text), location = book.findViewById(R.id.location_text);
        reader.scan();
        App.await(() -> "Gravel".equals(product.getText().toString()));
        reader.scan();
        App.await(() -> "Shelf 2".equals(location.getText().toString()));
        // OK stays disabled while the quantity is empty.
        assertTrue(location.getText().length() > 0 && !book.findViewById(R.id.ok).isEnabled()); // no quantity yet
        Feed.type(book, book.findViewById(R.id.quantity), "4");
        // The OK button must stay reachable while the keyboard is open.
        assertTrue(App.besideKeyboard(book, R.id.ok));
        book.findViewById(R.id.ok).performClick();
        // The product field is cleared once the position has been saved.
        App.await(() -> product.length() == 0); // saved; ready for the next
        // Exactly one position: location F-2, the scanned location code, quantity 4 and the CLOSED
        // state's ordinal.
        assertEquals(Arrays.asList("F-2 2710000000028 4 " + Contracts.Position.PositionState.CLOSED.ordinal()),
                Feed.positions(contract, "location", "quantity", "positionState"));
    }

    @Test
    public void withoutAChosenReaderTheBookingScreenSaysItIsNotConnected() throws Exception {
        BarcodeReaderApp.install("7612345000028");
        Feed.type(app, "FEED-STOCK", 0, "inventoryBookings", 1);
        Feed.scanner(ScannerType.OBSARA, null); // the app binds the reader app, but connects no reader
        MainActivity main = app.main();
        Feed.contract(main, "FEED-STOCK");
        Feed.click(main, R.id.scan_button);
        Activity book = Feed.opened(main, CreateAddToStockPositionActivity.class);
        TextView message = book.findViewById(R.id.product_message);
        // The booking screen reports the missing reader in its product message line.
        App.await(() -> book.getString(R.string.err_scanner_not_connected).equals(message.getText().toString()));
    }

    @Test
    public void theBackKeyClosesTheBookingScreen() throws Exception {
        Feed.type(app, "FEED-STOCK", 0, "inventoryBookings", 1);
        Feed.scanner(ScannerType.OBSARA, null);
        MainActivity main = app.main();
        Feed.contract(main, "FEED-STOCK");
        Feed.click(main, R.id.scan_button);
        // Back on the booking screen must finish it.
        back(Feed.opened(main, CreateAddToStockPositionActivity.class));
    }

    /** The user presses and releases the back key: the screen closes. */
    private static void back(Activity screen) {
        // A down and up pair is dispatched as a real key press would be, and isFinishing is then
        // checked at once, without idling.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
