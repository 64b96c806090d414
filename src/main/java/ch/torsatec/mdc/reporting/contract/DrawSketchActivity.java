/*
 * Lets the user draw a sketch with three pencil colours, a wide translucent marker, undo and redo,
 * and then stores it through the content resolver. onCreate connects the buttons and looks at the
 * intent action. For a new sketch it keeps the contract URI. Otherwise it loads the
 * Java-serialized drawing state from the "context" column of the picture URI. save() captures the
 * stroke state and a screenshot of the view, then writes a thumbnail, the state and the full JPEG
 * image. The two URI fields link onCreate to save() and decide between inserting and updating.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.R;

import com.rm.freedrawview.FreeDrawSerializableState;
import com.rm.freedrawview.FreeDrawView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DrawSketchActivity extends Activity {
    private static final String TAG = DrawSketchActivity.class.getSimpleName();
    /**
     * Callers pass one of these actions with the intent data URI. onCreate only checks for
     * ACTION_NEW_SKETCH, so any other action, or none, takes the edit path.
     */
    public static final String ACTION_EDIT_SKETCH = "torsatec.DrawSketch.Edit";
    public static final String ACTION_NEW_SKETCH = "torsatec.DrawSketch.New";

    /**
     * Set only for a new sketch. It is the parent under which save() inserts the picture row.
     */
    private Uri contractUri;
    /**
     * Set only on the edit path. When non-null, save() updates this row instead of inserting a new
     * one.
     */
    private Uri pictureUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(Preferences.getScreenOrientation(this));

        setContentView(R.layout.draw_sketch);
        final FreeDrawView drawView = findViewById(R.id.sketch);

        ImageButton imageButton = findViewById(R.id.btn_black_pencil);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            drawView.setPaintWidthDp(2);
            drawView.setPaintColor(getResources().getColor(R.color.draw_black));
            drawView.setPaintAlpha(255);
            toggleColors(v);
            }
        });
        // Black pencil is the starting tool, so its settings are applied and its button is marked
        // selected before any click.
        drawView.setPaintWidthDp(2);
        drawView.setPaintColor(getResources().getColor(R.color.draw_black));
        drawView.setPaintAlpha(255);
        toggleColors(imageButton);

        imageButton = findViewById(R.id.btn_blue_pencil);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setPaintWidthDp(2);
                drawView.setPaintColor(getResources().getColor(R.color.draw_blue));
                drawView.setPaintAlpha(255);
                toggleColors(v);
            }
        });

        imageButton = findViewById(R.id.btn_red_pencil);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.setPaintWidthDp(2);
                drawView.setPaintColor(getResources().getColor(R.color.draw_red));
                drawView.setPaintAlpha(255);
                toggleColors(v);
            }
        });

        imageButton = findViewById(R.id.btn_marker);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The marker is ten times wider than a pencil (20 dp against 2 dp) and has alpha
                // 80 of 255, about 31% opaque, so strokes beneath it stay visible.
                drawView.setPaintWidthDp(20);
                drawView.setPaintColor(getResources().getColor(R.color.draw_marker));
                drawView.setPaintAlpha(80);
                toggleColors(v);
            }
        });

        imageButton = findViewById(R.id.btn_undo);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.undoLast();
            }
        });

        imageButton = findViewById(R.id.btn_redo);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.redoLast();
            }
        });

        imageButton = findViewById(R.id.btn_save);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            save();
            finish();
            }
        });

        imageButton = findViewById(R.id.btn_cancel);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Cancel writes nothing to the provider and reports RESULT_CANCELED to the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
            }
        });

        // check the Intent
        Intent intent = getIntent();
        // Without an intent there is no URI to work with, so the activity closes, and the return
        // skips the URI handling below.
        if (intent == null) {
            finish();
            return;
        }
        if (ACTION_NEW_SKETCH.equals(intent.getAction())) {
            // For a new sketch the data URI names the contract. pictureUri stays null, which later
            // makes save() insert.
            contractUri = intent.getData();
        } else {
            // read the data
            pictureUri = intent.getData();
            Cursor cursor = null;
            try {
                // Only "context" is read, the column into which save() writes the serialized
                // FreeDrawSerializableState.
                cursor = getContentResolver().query(pictureUri,
                        new String[] { "context" }, null, null, null);
                // When the query returns no row, the canvas stays empty.
                if (cursor.moveToNext()) {
                    byte[] data = cursor.getBlob(0);
                    ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
                    FreeDrawSerializableState state = (FreeDrawSerializableState) objectInputStream.readObject();
                    drawView.restoreStateFromSerializable(state);
                }
            } catch (Exception e) {
                Log.w(TAG, "could not read Stream", e);
                SupportHelper.submitException(TAG, e);
            } finally {
                // Errors from closing the cursor are ignored.
                try {
                    cursor.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    private void save() {
        final FreeDrawView drawView = findViewById(R.id.sketch);
        // The stroke state is taken here and serialized later inside the screenshot callback.
        final FreeDrawSerializableState state = drawView.getCurrentViewStateAsSerializable();
        // A white background gives the screenshot a solid fill for the JPEG and the thumbnail.
        drawView.setBackgroundColor(Color.WHITE);
        drawView.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {
            @Override
            public void onDrawCreated(Bitmap draw) {
                Bitmap thumbnail = null;
                try {
                    ContentValues values = new ContentValues();

                    // create a thumbnail
                    int thumbNailWidth = (int) (draw.getWidth() * 120f / draw.getHeight());
                    thumbnail = ThumbnailUtils.extractThumbnail(draw, thumbNailWidth, 120);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect here.
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, buffer);
                    values.put("thumbnail", buffer.toByteArray());

                    // save the state
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream objectOutputStream1 = new ObjectOutputStream(baos);
                    objectOutputStream1.writeObject(state);
                    values.put("context", baos.toByteArray());

                    Uri newUri;
                    // A new sketch gets a row of type SKETCH under the contract. An edited sketch
                    // keeps its URI, and only the thumbnail and context are replaced.
                    if (pictureUri == null) {
                        values.put("type", Contracts.Picture.Type.SKETCH.ordinal());
                        newUri = getContentResolver().insert(Contracts.Picture.contentUri(contractUri),
                                values);
                    } else {
                        newUri = pictureUri;
                        getContentResolver().update(newUri, values, null, null);
                    }

                    // The full image is written to the row's own stream, so the row must be
                    // inserted or updated first. JPEG quality is 95.
                    OutputStream stream = getContentResolver().openOutputStream(newUri);
                    draw.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                    stream.close();
                } catch (Exception e) {
                    Log.e(TAG, "unable to save sketch", e);
                    SupportHelper.submitException(TAG, e);
                } finally {
                    // Both bitmaps are recycled whether or not saving succeeded, and exceptions
                    // from recycling are swallowed.
                    try { draw.recycle();} catch (Exception e) {}
                    try { thumbnail.recycle(); } catch (Exception e) {}
                }

            }

            @Override
            public void onDrawCreationError() {
                // Only logged, so nothing is stored when the screenshot cannot be created.
                Log.e(TAG, "creation error");
            }
        });
    }

    private void toggleColors(View btn) {
        // Only the tool button whose id matches btn is selected, and the other three are cleared.
        // Undo, redo, save and cancel are outside this group.
        for (int b : new int[]{R.id.btn_black_pencil, R.id.btn_blue_pencil, R.id.btn_red_pencil, R.id.btn_marker})
            findViewById(b).setSelected(btn.getId() == b);
    }
}
