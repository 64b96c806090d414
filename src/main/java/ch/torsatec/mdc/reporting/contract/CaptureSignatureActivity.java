/*
 * Shows a contract summary, lets the user draw one or two signatures and enter signer names, and
 * stores them through the content provider when confirmed. onCreate loads the contract data from
 * the Uri passed in the intent. It then builds the signature views and wires their touch and text
 * listeners to enableButtons, which enables the OK and clear buttons based on the drawn flags and
 * signersAreOk. complete renders each signature container to a JPEG temp file and inserts a
 * picture row with a thumbnail and the full image. It then writes signer names, time and image
 * references into the contract's config values, calls the provider's lock method and finishes with
 * RESULT_OK. The second signature block is set up only when the contract config has a
 * SIGNATURE_IMG2 entry; otherwise its views are hidden and drawed2 is preset to true.
 */
package ch.torsatec.mdc.reporting.contract;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.Files;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.views.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * View references and drawn flags are fields so that the listeners created in onCreate,
 * enableButtons and complete all share the same state.
 */
public class CaptureSignatureActivity extends Activity
{
    private static final String TAG = CaptureSignatureActivity.class.getSimpleName();

    /**
     * Intent extra key under which the caller passes the contract Uri; onCreate reads it as a
     * Parcelable.
     */
    public static final String CONTRACT_URI = "output";

    /**
     * Loaded once in onCreate; its config values are queried again on every button check and on
     * completion.
     */
    private LoadContractTask.ContractData contract;

    /**
     * Fixed-name JPEG files in the app's external pictures directory, so each completion
     * overwrites them; they carry the rendered image between the canvas and the provider stream.
     */
    private File captureTempFile, captureTempFile2;
    ViewGroup signatureContainer, signatureContainer2;
    EditText signer, signer2;
    ImageButton clearBtn, clearBtn2, okBtn;
    /**
     * Set true by any touch on the matching signature view and reset only by its clear button.
     */
    boolean drawed=false, drawed2=false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri configContractUri = getIntent().getParcelableExtra(CONTRACT_URI);
        // The contract must load here, because the layout setup below immediately queries its
        // config values.
        contract = LoadContractTask.getContractData(configContractUri, this);
        captureTempFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tempsig1_samplesoft.jpg");
        captureTempFile2 = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tempsig2_samplesoft.jpg");

        // The orientation from preferences is applied before the layout is inflated.
        setRequestedOrientation(Preferences.getScreenOrientation(this));

        setContentView(R.layout.capture_signature);

        final WebView summaryView = ((WebView)findViewById(R.id.summary_html));
        // The anonymous subclass receives the generated summary HTML in onPostExecute and loads it
        // into the WebView with a null base URL.
        new CreateSummaryTask(this)
        {
            @Override
            protected void onPostExecute(String summaryHtml) {
                summaryView.loadDataWithBaseURL(null, summaryHtml, "text/html", "UTF-8", null);
            }

        }.execute(configContractUri);

        // create signature
        signatureContainer = ((ViewGroup)findViewById(R.id.signatureContainer));
        // requestDisallowInterceptTouchEvent stops ancestor views from taking over the drawing
        // gesture. Every touch event, even a single tap, counts as drawn.
        final SignatureView signatureView = new SignatureView(this, null)
        {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                signatureContainer.requestDisallowInterceptTouchEvent(true);
                drawed = true;
                enableButtons();
                return super.onTouchEvent(event);
            }
        };
        // The view fills its container, and complete renders the container, so the container's
        // size becomes the saved image size.
        signatureContainer.addView(signatureView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        signer = (EditText)findViewById(R.id.signer);
        // Every edit of the name re-runs the button check; only afterTextChanged does any work.
        signer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                enableButtons();
            }
        });

        clearBtn = (ImageButton)findViewById(R.id.btn_clear);
        // Clearing disables OK whatever the other signature's state is; the next touch re-runs
        // enableButtons to restore it.
        clearBtn.setOnClickListener(v -> {
            signatureView.clear();
            drawed = false;
            okBtn.setEnabled(false);
            clearBtn.setEnabled(false);
        });
        // Stays disabled until the first touch on the signature.
        clearBtn.setEnabled(false);

        // The presence of a SIGNATURE_IMG2 config entry selects two-signature mode; enableButtons
        // repeats the same check.
        if (contract.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_IMG2) != null) {
            // create signature 2
            signatureContainer2 = ((ViewGroup) findViewById(R.id.signatureContainer2));
            final SignatureView signatureView2 = new SignatureView(this, null) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    signatureContainer2.requestDisallowInterceptTouchEvent(true);
                    drawed2 = true;
                    enableButtons();
                    return super.onTouchEvent(event);
                }
            };
            signatureContainer2.addView(signatureView2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            signer2 = (EditText) findViewById(R.id.signer2);
            // Prefilled with the reporter name, so a required second signer can be satisfied
            // without typing.
            signer2.setText(contract.getReporterName());
            signer2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    enableButtons();
                }
            });

            clearBtn2 = (ImageButton) findViewById(R.id.btn_clear2);
            clearBtn2.setOnClickListener(v -> {
                signatureView2.clear();
                drawed2 = false;
                okBtn.setEnabled(false);
                clearBtn2.setEnabled(false);
            });
            clearBtn2.setEnabled(false);
        }
        else {
            // Preset true so second-signature checks pass. In this mode signer2, clearBtn2 and
            // signatureContainer2 stay null.
            drawed2 = true;
            findViewById(R.id.signerGroup2).setVisibility(View.GONE);
            findViewById(R.id.signatureGroup2).setVisibility(View.GONE);
        }

        okBtn = (ImageButton)findViewById(R.id.btn_ok);
        // The listeners registered above use okBtn only on later user input, so assigning it here
        // is in time.
        okBtn.setOnClickListener(v -> { complete(); });
        okBtn.setEnabled(false);

        ImageButton cancelBtn = (ImageButton)findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(v -> {
            // Cancel returns RESULT_CANCELED with an empty intent and saves nothing.
            CaptureSignatureActivity.this.setResult(RESULT_CANCELED, new Intent());
            finish();});
    }

    /**
     * Each signer passes if its config entry is absent, is not REQUIRED, or has non-blank text
     * after trimming (&& binds tighter than ||). For example, a REQUIRED signer typed as "  "
     * trims to length 0 and fails. signer2 == null makes the second check pass in single mode.
     */
    private boolean signersAreOk() {
        boolean ok1 = contract.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_SIGNER) == null ||
                contract.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_SIGNER).getNeed() != Need.REQUIRED ||
                signer.getText() != null && signer.getText().toString().trim().length() > 0;
        boolean ok2 = contract.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_SIGNER2) == null ||
                contract.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_SIGNER2).getNeed() != Need.REQUIRED ||
                signer2 == null || signer2.getText() != null && signer2.getText().toString().trim().length() > 0;

        return ok1 && ok2;
    }

    /**
     * Only ever enables buttons; disabling happens in the clear listeners. In single mode
     * clearBtn2 is never touched, because it is null there.
     */
    void enableButtons() {
        if (contract.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_IMG2) == null) {
            if (drawed && signersAreOk()) {
                okBtn.setEnabled(true);
            }
            if (drawed) {
                clearBtn.setEnabled(true);
            }
        }
        else {
            if (drawed && drawed2 && signersAreOk()) {
                okBtn.setEnabled(true);
            }
            if (drawed) {
                clearBtn.setEnabled(true);
            }
            if (drawed2) {
                clearBtn2.setEnabled(true);
            }
        }
    }

    @SuppressLint("MissingPermission")
    void complete() {
        // Checks only the first signature and the names; in two-signature mode the OK button is
        // enabled only once drawed2 is also true.
        if (drawed && signersAreOk()) {
            // collect config values
            ConfigData signatureImage = null, signatureImage2 = null,
                    signer = null, signer2 = null, signatureTime = null;
            // A switch with no default skips other editor types; if several entries share a type,
            // the last one wins.
            ConfigData[] configData = contract.getConfigValues().getAll();
            for (ConfigData configDatum : configData) {
                switch (configDatum.getConfigEditor()) {
                    case SIGNATURE_IMG:
                        signatureImage = configDatum;
                        break;
                    case SIGNATURE_IMG2:
                        signatureImage2 = configDatum;
                        break;
                    case SIGNATURE_SIGNER:
                        signer = configDatum;
                        break;
                    case SIGNATURE_SIGNER2:
                        signer2 = configDatum;
                        break;
                    case SIGNATURE_TIME:
                        signatureTime = configDatum;
                        break;
                }
            }

            // save signature image
            Bitmap dataBitmap = null, thumbnailImage = null;
            try
            {
                //insert
                ContentValues picture = new ContentValues();
                Uri destUri;

                // insert signature in db
                String serverId = "mdc:" + UUID.randomUUID().toString();
                signatureContainer.setDrawingCacheEnabled(true);
                // A white background is set before drawing so that transparent pixels come out
                // white in the JPEG, which has no alpha channel.
                signatureContainer.setBackgroundColor(Color.WHITE);
                // The bitmap is sized to the container's current laid-out width and height.
                Bitmap signatureBitmap = Bitmap.createBitmap(signatureContainer.getWidth(), signatureContainer.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas dstCanvas = new Canvas(signatureBitmap);

                try (FileOutputStream fos = new FileOutputStream(captureTempFile.getAbsolutePath())) {
                    signatureContainer.draw(dstCanvas);
                    // JPEG quality 90 for the stored full image.
                    signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                }

                BitmapFactory.Options bfo = new BitmapFactory.Options();
                bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The saved file is decoded back so the thumbnail is made from exactly the stored
                // image.
                dataBitmap = BitmapFactory.decodeFile(captureTempFile.getAbsolutePath(), bfo);
                // Keeps the aspect ratio at a height of 90. For example, 800x200 gives 90f*800/200
                // = 360, so the thumbnail is 360x90; multiplying in float first avoids integer
                // truncation.
                int thumbnailWidth = (int) (((float) 90) * dataBitmap.getWidth() / dataBitmap.getHeight());
                thumbnailImage = ThumbnailUtils.extractThumbnail(dataBitmap, thumbnailWidth, 90);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The thumbnail is compressed at quality 100 into memory for the row's thumbnail
                // column.
                thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                // insert picture (only signature)
                picture.put("thumbnail", bos.toByteArray());
                picture.put("serverId", serverId);
                picture.put("name", Contracts.Picture.Type.SIGNATURE.prefix() + "-Kunde");
                // The type column stores the enum ordinal, so reordering Contracts.Picture.Type
                // would change what stored rows mean.
                picture.put("type", Contracts.Picture.Type.SIGNATURE.ordinal());
                // Inserts the row under the contract's pictures; the returned Uri is then opened
                // for writing the full JPEG.
                destUri = getContentResolver().insert(Contracts.Picture.contentUri(contract.getContractUri()), picture);

                try (OutputStream out = getContentResolver().openOutputStream(destUri);
                     InputStream in = new FileInputStream(captureTempFile.getAbsolutePath())) {
                    Files.CopyStream(in, out);
                }

                // set ref to first signature image
                ContentValues values = new ContentValues();
                // Each update gets a fresh ContentValues so that columns from one update don't
                // carry into the next.
                if (signatureImage != null) {
                    values.put("stringValue", serverId);
                    getContentResolver().update(signatureImage.getUri(), values, null, null);
                }

                // set signer1 (if available)
                values = new ContentValues();
                // The local ConfigData named signer shadows the field, so this.signer is the
                // EditText; its text is stored untrimmed.
                if (signer != null && this.signer.getText() != null && this.signer.getText().length() > 0) {
                    values.put("stringValue", this.signer.getText().toString());
                    getContentResolver().update(signer.getUri(), values, null, null);
                }

                // set signer2 (if available)
                values = new ContentValues();
                // Needs both the config entry and the EditText; the EditText is null in single
                // mode.
                if (signer2 != null && this.signer2 != null && this.signer2.getText() != null && this.signer2.getText().length() > 0) {
                    values.put("stringValue", this.signer2.getText().toString());
                    getContentResolver().update(signer2.getUri(), values, null, null);
                }

                // set signature time
                values = new ContentValues();
                if (signatureTime != null) {
                    // Stores the current time in epoch milliseconds.
                    values.put("datetimeValue", System.currentTimeMillis());
                    getContentResolver().update(signatureTime.getUri(), values, null, null);
                }

                // save second signature image
                if (signatureImage2 != null) {
                    String serverId2 = "mdc:" + UUID.randomUUID().toString();
                    signatureContainer2.setDrawingCacheEnabled(true);
                    signatureContainer2.setBackgroundColor(Color.WHITE);
                    signatureBitmap = Bitmap.createBitmap(signatureContainer2.getWidth(), signatureContainer2.getHeight(), Bitmap.Config.ARGB_8888);
                    dstCanvas = new Canvas(signatureBitmap);

                    try (FileOutputStream fos = new FileOutputStream(captureTempFile2.getAbsolutePath())) {
                        signatureContainer2.draw(dstCanvas);
                        signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                    }

                    bfo = new BitmapFactory.Options();
                    bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    dataBitmap = BitmapFactory.decodeFile(captureTempFile2.getAbsolutePath(), bfo);
                    thumbnailWidth = (int) (((float) 90) * dataBitmap.getWidth() / dataBitmap.getHeight());
                    thumbnailImage = ThumbnailUtils.extractThumbnail(dataBitmap, thumbnailWidth, 90);

                    bos = new ByteArrayOutputStream();
                    thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                    // insert picture (only signature)
                    picture.put("thumbnail", bos.toByteArray());
                    picture.put("serverId", serverId2);
                    picture.put("name", Contracts.Picture.Type.SIGNATURE.prefix() + "-Lieferant");
                    picture.put("type", Contracts.Picture.Type.SIGNATURE.ordinal());
                    destUri = getContentResolver().insert(Contracts.Picture.contentUri(contract.getContractUri()), picture);

                    try (OutputStream out = getContentResolver().openOutputStream(destUri);
                         InputStream in = new FileInputStream(captureTempFile2.getAbsolutePath())) {
                        Files.CopyStream(in, out);
                    }

                    // set new signatureImage
                    values = new ContentValues();
                    values.put("stringValue", serverId2);
                    // This update is unconditional because signatureImage2 is known to be non-null
                    // here.
                    getContentResolver().update(signatureImage2.getUri(), values, null, null);
                }

                // lock the contract and return
                Bundle arg = new Bundle();
                arg.putParcelable("uri", contract.getContractUri());
                // The Uri is passed both as the call target and under "uri" in the extras. Lock
                // and finish run only after every earlier write has succeeded.
                getContentResolver().call(contract.getContractUri(), "lock", null, arg);

                CaptureSignatureActivity.this.setResult(RESULT_OK, new Intent());
                finish();
            }
            catch(Exception e)
            {
                // On failure the error is logged and reported, and the activity stays open with
                // its buttons unchanged, so the user can press OK again.
                Log.e(TAG, "unable to save signature", e);
                SupportHelper.submitException(TAG, e);
            }
            finally {
                // Only the bitmaps last assigned are recycled; the empty catches absorb the
                // NullPointerException when an earlier failure left them null.
                try { dataBitmap.recycle(); } catch (Exception ex) { }
                try { thumbnailImage.recycle(); } catch (Exception ex) { }
            }
        }
        else {
            // Nothing is saved and the activity stays open.
            Log.w(TAG, "signature not complete");
        }
    }
}
