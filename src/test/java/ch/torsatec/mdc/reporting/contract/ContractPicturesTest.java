/*
 * Drives the picture features of an opened contract under Robolectric: camera photos, drawn
 * sketches, the picture viewer with deletion, and an order's media attachments. start launches
 * MainActivity through User.start and puts one visit contract into the provider. Each test opens a
 * contract in the list and picks a menu action or taps a field, then plays the screen that gets
 * started itself. It checks the Picture rows under the contract and the thumbnail strip
 * afterwards. Results reach MainActivity only through shadowOf(main).receiveResult, so the intent
 * that started each screen must still be queued when the screen finishes.
 */
package ch.torsatec.mdc.reporting.contract;

import static ch.torsatec.mdc.provider.Fixture.contract;
import static ch.torsatec.mdc.provider.Fixture.count;
import static ch.torsatec.mdc.provider.Fixture.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

import ch.torsatec.mdc.provider.Fixture;
import ch.torsatec.mdc.provider.contracts.Contracts.Picture;
import ch.torsatec.mdc.reporting.App;
import ch.torsatec.mdc.reporting.MainActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.TypedBroadcasts;

/**
 * The large qualifier makes Robolectric resolve resources as for a large screen, and every view id
 * looked up below must exist in that configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedBroadcasts.class, qualifiers = "large")
public class ContractPicturesTest {
    /**
     * Supplies the app under test together with its server data, which the attachment test reads
     * back to compare bytes.
     */
    @Rule
    public final App app = new App();
    private MainActivity main;
    /**
     * URI of the visit contract; its first picture is expected at Picture.contentUri(visit) with
     * id 1 appended.
     */
    private Uri visit;

    @Before
    public void start() throws Exception {
        main = User.start(app);
        // Dated now; the delivery test adds a contract one millisecond later and opens it at list
        // position 1, so this one is expected at position 0.
        visit = contract("CT-VISIT", "contractDate1", System.currentTimeMillis(), "partnerId", "C-100", "partnerName", "Hofer");
    }

    /** The camera app: it writes its photo where it was told, then returns OK. */
    private void photo() throws Exception {
        // The photo menu item must start ACTION_IMAGE_CAPTURE for a result, since the intent is
        // taken from the for-result queue.
        User.action(main, R.id.menuitem_photo);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera: a 300 by 200 JPEG at quality 90 goes to the URI the app passed in
        // EXTRA_OUTPUT, and it is written before the result so the app finds the file when
        // RESULT_OK arrives.
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent; the app has only the output URI it chose to find the
        // photo.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        App.idle();
    }

    /**
     * Draws a single stroke from (10,10) to (80,60) as down, move and up at t, t+10 and t+20, then
     * saves. Run on an edit intent, it adds one more stroke to the existing sketch.
     */
    private Activity sketch(Intent intent) {
        Activity sketch = Robolectric.buildActivity(DrawSketchActivity.class, intent).setup().get();
        View paper = sketch.findViewById(R.id.sketch);
        // MotionEvent times use the uptime clock, and all three events share downTime t so they
        // form one gesture.
        long t = SystemClock.uptimeMillis();
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
        sketch.findViewById(R.id.btn_save).performClick();
        return sketch;
    }

    /** The picture strip of the opened contract, once it shows n pictures. */
    private ViewGroup thumbnails(int n) throws Exception {
        User.await(() -> main.findViewById(R.id.image_container) != null
                && ((ViewGroup) main.findViewById(R.id.image_container)).getChildCount() == n);
        return main.findViewById(R.id.image_container);
    }

    private static byte[] blob(Uri picture) {
        // Reads the picture row's context column as bytes; the row must exist, because on an empty
        // cursor moveToFirst is false and getBlob throws.
        try (Cursor c = Fixture.cr().query(picture, new String[]{"context"}, null, null, null)) {
            c.moveToFirst();
            return c.getBlob(0);
        }
    }

    @Test
    public void aPhotoOfTheCameraIsKeptWithTheContract() throws Exception {
        User.open(main, 0);
        photo();
        Uri picture = Uri.withAppendedPath(Picture.contentUri(visit), "1");
        // The type column holds the enum ordinal, and get returns it as a string.
        assertEquals(Integer.toString(Picture.Type.FOTO.ordinal()), get(picture, "type"));
        thumbnails(1);
    }

    @Test
    public void aSketchIsDrawnSavedAndEditedAgain() throws Exception {
        User.open(main, 0);
        User.action(main, R.id.menuitem_sketch);
        sketch(shadowOf(main).getNextStartedActivity());
        Uri picture = Uri.withAppendedPath(Picture.contentUri(visit), "1");
        assertEquals(Integer.toString(Picture.Type.SKETCH.ordinal()), get(picture, "type"));
        byte[] drawn = blob(picture);
        // Tapping the sketch thumbnail has to start ACTION_EDIT_SKETCH, and the next sketch call
        // runs on that intent.
        thumbnails(1).getChildAt(0).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawSketchActivity.ACTION_EDIT_SKETCH, edit.getAction());
        sketch(edit);
        assertFalse(Arrays.equals(drawn, blob(picture))); // one stroke more
        // Saving the edit rewrites picture 1 instead of adding a second row.
        assertEquals(1, count(Picture.contentUri(visit), null));
    }

    @Test
    public void picturesAreShownInTheViewerAndDeleted() throws Exception {
        User.open(main, 0);
        photo();
        photo();
        // Two photos give rows 1 and 2; the viewer is opened from the first thumbnail.
        thumbnails(2).getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(PictureViewerActivity.class, view).setup().get();
        viewer.findViewById(R.id.next_button).performClick();
        // The delete button is enabled only once the viewer has moved to the next picture.
        User.await(() -> viewer.findViewById(R.id.delete_button).isEnabled());
        viewer.findViewById(R.id.delete_button).performClick(); // the second one
        App.idle();
        assertEquals(1, count(Picture.contentUri(visit), null));
        // A long click on the remaining thumbnail opens a popup menu, and its delete entry removes
        // the last row.
        thumbnails(1).getChildAt(0).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        App.idle();
        assertEquals(0, count(Picture.contentUri(visit), null));
    }

    @Test
    public void theOrdersAttachmentsOpenInAViewerApp() throws Exception {
        contract("CT-DELIVERY", "contractDate1", System.currentTimeMillis() + 1, "partnerId", "C-100", "orderId", "O-1");
        User.open(main, 1);
        // User.tap clicks the text view of the detail field tagged --order.
        User.tap(main, "--order"); // the order is shown, not changed
        Intent order = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("O-1", order.getStringExtra("serverId"));
        assertTrue(order.getBooleanExtra("readOnly", false));
        // Waits for the order screen's media row and clicks its parent, the whole row, not just
        // the name.
        User.await(() -> main.findViewById(R.id.media_name) != null);
        ((View) main.findViewById(R.id.media_name).getParent()).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The ACTION_VIEW data URI must be readable through the content resolver, and its bytes
        // must equal the Base64-decoded content of the server's first media entry.
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) { // what the viewer reads
            assertArrayEquals(Base64.getDecoder().decode(app.server.data().getJSONArray("media").getJSONObject(0)
                    .getString("content")), in.readAllBytes());
        }
    }
}
