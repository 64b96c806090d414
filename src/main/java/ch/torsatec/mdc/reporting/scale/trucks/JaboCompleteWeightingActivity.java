/*
 * Shows one position of a contract with a numeric keyboard, an optional signature pad and action
 * buttons, and lets the user close the position and its contract and then start
 * PrintDeliverySlipTask for the contract. onCreate keeps the layout hidden while a LoadTask reads
 * the contract, position and business data in the background. buildView then builds the UI and
 * immediately tries closeReport, which only goes ahead if every check in canClose already passes.
 * In enableButtons, the closed and signatureDrawed fields together with canClose decide which
 * buttons are visible, so enableButtons must not run before buildView has assigned the buttons.
 * While the activity is started, a content observer on the position URI reloads the selected
 * position and re-evaluates the buttons on every change the provider reports.
 */
package ch.torsatec.mdc.reporting.scale.trucks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.keyboard.NumericKeyboard;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.Files;
import ch.torsatec.mdc.common.widget.MdcAlertDialogBuilder;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.reporting.PrintDeliverySlipTask;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.contract.StandardValidation;
import ch.torsatec.mdc.reporting.contract.ValidationResult;
import ch.torsatec.mdc.reporting.position.PositionDetailController;
import ch.torsatec.mdc.reporting.position.PositionDetailView;
import ch.torsatec.mdc.reporting.position.PositionModel;
import ch.torsatec.mdc.reporting.position.Validation;
import ch.torsatec.mdc.reporting.views.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class JaboCompleteWeightingActivity extends Activity {
    private static final String TAG = "JaboCompleteWeightingActivity";

    /**
     * Stays null until the first LoadTask finishes; the content observer uses that null to ignore
     * changes that arrive before the UI has been built.
     */
    private PositionModel positionModel;
    private Uri positionUri;

    private ContentObserver positionObserver;

    // keyboard
    private MdcKeyboard keyboard;

    // components
    private PositionDetailController detailController;
    private android.view.View signatureLabel;
    private SignatureView signatureView;
    /**
     * Set to true by any touch on the signature pad and reset only by the clear button; canClose,
     * enableButtons and validateReport all read it.
     */
    private boolean signatureDrawed = false;
    private ImageButton saveBtn;
    private ImageButton printBtn;
    /**
     * Sits in the same place as saveBtn; while the report is open, enableButtons shows savewBtn
     * instead of saveBtn whenever canClose fails, so the user can see why via validateReport.
     */
    private ImageButton savewBtn;
    private ImageButton cancelBtn;
    private ImageButton clearBtn;

    /**
     * Becomes true only after closeReport has sent the close calls, and nothing resets it, so from
     * then on enableButtons offers only print and cancel.
     */
    private boolean closed = false;

    @Override
    protected void onCreate(@Nullable android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the preferred screen orientation
        setRequestedOrientation(Preferences.getScreenOrientation(this));

        // get the position uri
        if (getIntent() != null) {
            // The intent data wins; the saved state bundle is only read when getIntent returns
            // null.
            positionUri = getIntent().getData();
        } else if (savedInstanceState != null) {
            positionUri = savedInstanceState.getParcelable("positionUri");
        }
        if (positionUri == null) {
            Log.w(TAG, "no positionUri");
            finish();
            return;
        }

        android.view.ViewGroup containerView = (ViewGroup) getLayoutInflater().inflate(R.layout.jabo_truck_weighting, null);
        setContentView(containerView);
        // The layout stays hidden until buildView has filled it, so no half-built screen appears
        // while the data loads in the background.
        containerView.setVisibility(ViewGroup.GONE);

        // onPostExecute runs on the main thread, which lets buildView create and attach views
        // directly.
        new LoadTask(this) {
            @Override
            protected void onPostExecute(PositionModel positionModel) {
                Log.d(TAG, "data loaded");
                JaboCompleteWeightingActivity.this.positionModel = positionModel;
                buildView();
            }
        }.execute(positionUri);
    }

    protected void buildView() {
        ViewGroup containerView = (ViewGroup) findViewById(R.id.jabo_trucks);
        containerView.setVisibility(ViewGroup.VISIBLE);

        ViewGroup groupLayout = (ViewGroup) findViewById(R.id.group);

        // build keyboard
        keyboard = new NumericKeyboard(this);

        // create the "normal" position detail controller
        detailController = new PositionDetailController(positionModel, this, null);
        // The last path segment of the position URI must parse as a long (for example "7"),
        // otherwise parseLong throws NumberFormatException here.
        PositionDetailView positionDetailView = detailController.createView(Long.parseLong(positionUri.getLastPathSegment()), keyboard);
        positionDetailView.setUseFullscreenLayouts(true);
        groupLayout.addView(positionDetailView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        boolean showSignature = false;
        // Without a SIGNATURE_IMG config there is no pad; with a REQUIRED need the pad is shown;
        // with any other need the provider decides via the "checkSignatureRequired" call and its
        // "needsSignature" result.
        ConfigData signatureImg = positionModel.getContract().getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_IMG);
        if (signatureImg != null) {
            if (signatureImg.getNeed() == Need.REQUIRED) {
                showSignature = true;
            } else {
                // second try: ask the provider
                Bundle method_arg = new Bundle();
                method_arg.putParcelable("uri", positionModel.getContract().getContractUri());
                Bundle result = getContentResolver().call(positionModel.getContract().getContractUri(), "checkSignatureRequired", null, method_arg);
                showSignature = result.getBoolean("needsSignature");
            }
        }
        if (showSignature) {
            // Any touch event, even a single tap, counts as a drawn signature, and each one
            // re-runs enableButtons so that save appears as soon as the other validations also
            // pass.
            signatureView = new SignatureView(this, null) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    signatureDrawed = true;
                    enableButtons();
                    return super.onTouchEvent(event);
                }
            };
            signatureView.setBackgroundResource(R.drawable.edit_text_background);
            // The pad has a fixed height of 150 pixels, because layout params are given in pixels.
            LinearLayout.LayoutParams signatureParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150);
            groupLayout.addView(signatureView, signatureParams);
            signatureLabel = findViewById(R.id.label_signature);
            signatureLabel.setVisibility(View.VISIBLE);
            // The prompt is centred horizontally and aligned 80 pixels above the bottom of the
            // group, over the pad; enableButtons hides it once something has been drawn.
            RelativeLayout.LayoutParams signaturePrompt = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            signaturePrompt.addRule(RelativeLayout.CENTER_HORIZONTAL);
            signaturePrompt.addRule(RelativeLayout.ALIGN_BOTTOM, groupLayout.getId());
            signaturePrompt.setMargins(0, 0, 0, 80);
            signatureLabel.setLayoutParams(signaturePrompt);
        }

        // add keyboard
        RelativeLayout.LayoutParams keyboardLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        keyboardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        keyboardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        containerView.addView(keyboard.getKeyboardView(), keyboardLayoutParams);

        // save buttons
        saveBtn = (ImageButton) containerView.findViewById(R.id.save_button);
        savewBtn = (ImageButton) containerView.findViewById(R.id.savew_button);
        // saveBtn and savewBtn share this one params object and therefore the same spot, which
        // works because enableButtons never shows both.
        RelativeLayout.LayoutParams saveBtnParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveBtnParams.addRule(RelativeLayout.ALIGN_TOP, keyboard.getKeyboardView().getId());
        saveBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        saveBtn.setLayoutParams(saveBtnParams);
        savewBtn.setLayoutParams(saveBtnParams);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeReport does not touch the buttons and may refuse with only a log entry, so
                // enableButtons runs afterwards to show the resulting state either way.
                closeReport();
                enableButtons();
            }
        });
        savewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only lists what is missing and never closes anything.
                validateReport();
            }
        });

        printBtn = (ImageButton) containerView.findViewById(R.id.print_button);
        RelativeLayout.LayoutParams printBtnParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        printBtnParams.addRule(RelativeLayout.ALIGN_TOP, keyboard.getKeyboardView().getId());
        printBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        printBtnParams.leftMargin = 30;
        printBtn.setLayoutParams(printBtnParams);
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });

        // additional cancel button
        cancelBtn = (ImageButton) containerView.findViewById(R.id.cancel_button);
        RelativeLayout.LayoutParams cancelBtnParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelBtnParams.addRule(RelativeLayout.ALIGN_TOP, keyboard.getKeyboardView().getId());
        // Cancel is placed to the right of print; enableButtons shows both only once the report is
        // closed.
        cancelBtnParams.addRule(RelativeLayout.RIGHT_OF, R.id.print_button);
        cancelBtnParams.leftMargin = 30;
        cancelBtn.setLayoutParams(cancelBtnParams);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearBtn = (ImageButton) containerView.findViewById(R.id.clear_button);
        RelativeLayout.LayoutParams clearBtnParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        clearBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        clearBtnParams.bottomMargin = 30;
        clearBtnParams.leftMargin = 60;
        clearBtn.setLayoutParams(clearBtnParams);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear signature
                if (signatureView != null) {
                    signatureView.clear();
                }
                // The flag is reset even when there is no pad, so that enableButtons re-evaluates
                // from a clean state.
                signatureDrawed = false;
                enableButtons();

            }
        });

        // With no pad and passing validations, the position and contract are closed the moment the
        // screen opens. With a pad, canClose fails because nothing has been drawn yet, so the
        // bitmap code, which needs a laid-out view, is not reached from here.
        closeReport();
        enableButtons();
        detailController.refresh();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // create and register observer
        positionObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // A change before the first load finishes is skipped, because the buttons do not
                // exist yet and enableButtons would fail.
                if (positionModel == null) {
                    return;
                }
                new LoadTask(JaboCompleteWeightingActivity.this) {
                    @Override
                    protected void onPostExecute(PositionModel data) {
                        Log.d(TAG, "data loaded");
                        // Only the selected position is replaced; the contract and business data
                        // keep their earlier values.
                        positionModel.setSelectedPosition(data.getSelectedPosition());
                        enableButtons();
                    }
                }.execute(positionModel.getSelectedPosition().getPositionUri());
            }
        };

        // With notifyForDescendants set to true, changes to URIs below the position URI also
        // trigger a reload.
        getContentResolver().registerContentObserver(positionUri, true, positionObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregister observer
        if (positionObserver != null) {
            getContentResolver().unregisterContentObserver(positionObserver);
            // Clearing the field lets the next onStart create and register a fresh observer.
            positionObserver = null;
        }
    }

    void enableButtons() {
        // Every button is hidden first and then only the set for the current state is shown: print
        // and cancel when closed, otherwise clear, the prompt while nothing is drawn, and save or
        // savew depending on canClose.
        saveBtn.setVisibility(View.GONE);
        savewBtn.setVisibility(View.GONE);
        printBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        clearBtn.setVisibility(View.GONE);
        if (signatureLabel != null) signatureLabel.setVisibility(View.GONE);
        if (closed) {
            printBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            clearBtn.setVisibility(View.VISIBLE);
            if (!signatureDrawed && signatureLabel != null) {
                signatureLabel.setVisibility(View.VISIBLE);
            }
            if (canClose()) {
                saveBtn.setVisibility(View.VISIBLE);
            } else {
                savewBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The checks run in order (signature, then position validation, then contract validation), and
     * the first failure returns false. This runs on every touch of the pad, because touches call
     * enableButtons.
     */
    private boolean canClose() {
        boolean result = true;

        // check signature
        if (signatureView != null && !signatureDrawed) {
            return false;
        }

        Validation.Result validation = Validation.validate("", positionModel.getSelectedPosition(), positionModel.getContract(), this);
        if (!validation.isValid) {
            return false;
        }

        ValidationResult contractValidation = StandardValidation.validateContract(positionModel.getContract(), this, true);
        if (!contractValidation.isValid()) {
            result = false;
        }
        return result;
    }

    /**
     * Runs the same checks as canClose but joins their messages; the signature message is added
     * only when a pad exists.
     */
    private void validateReport() {
        StringBuilder message = new StringBuilder();
        Validation.Result valRes = Validation.validate("", positionModel.getSelectedPosition(), positionModel.getContract(), this);
        if (!valRes.isValid) {
            message.append(valRes.message);
        }
        ValidationResult contractValidation = StandardValidation.validateContract(positionModel.getContract(), this, true);
        if (!contractValidation.isValid()) {
            message.append(contractValidation.getMessage());
        }
        if (!signatureDrawed && signatureView != null) {
            message.append(getString(R.string.err_no_signature) + "\n");
        }
        // The dialog appears only if more than one character was collected, so it stays silent
        // when every check passes.
        if (message.length() > 1) {
            AlertDialog.Builder dialog = new MdcAlertDialogBuilder(this);
            dialog.setTitle(R.string.title_position_error);
            dialog.setMessage(message);
            dialog.setNegativeButton(R.string.close, null);
            dialog.show();
        }
    }

    private void print() {
        PrintDeliverySlipTask task = new PrintDeliverySlipTask(this);
        task.execute(positionModel.getContract().getContractUri());
    }

    /**
     * Builds a fresh PositionModel from a position URI off the main thread; each caller overrides
     * onPostExecute to decide which parts it takes over.
     */
    private class LoadTask extends AsyncTask<Uri, Void, PositionModel> {
        private final Context context;

        public LoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected PositionModel doInBackground(Uri... uris) {
            PositionModel result = new PositionModel();
            Uri positionUri = uris[0];
            result.setContract(LoadContractTask.getContractData(
                    android.net.Uri.withAppendedPath(Contracts.Contract.CONTENT_URI, positionUri.getPathSegments().get(1)), context));
            result.setSelectedPosition(LoadPositionTask.getPositionData(positionUri, context));
            result.setBusiness(LoadBusinessTask.getBusinessData(context));
            return result;
        }
    }

    private void closeReport() {
        // The same checks as the buttons use; on failure nothing is stored or closed, and closed
        // stays false.
        if (!canClose()) {
            Log.w(TAG, "cannot close now");
            return;
        }

        if (signatureView != null) {
            ConfigData config = positionModel.getContract().getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_IMG);
            ConfigData configSigTime = positionModel.getContract().getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_TIME);
            // set background color white
            signatureView.setBackgroundColor(Color.WHITE);
            // The bitmap has the pad's current size; drawing the view at 391 renders its strokes
            // on the white background set just before.
            Bitmap bitmap = Bitmap.createBitmap(signatureView.getWidth(), signatureView.getHeight(), Bitmap.Config.ARGB_8888);
            // create a canvas
            Canvas canvas = new Canvas(bitmap);

            try {
                final File parent = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // A fixed file name is used, so each close overwrites the previous temporary
                // signature.
                final File temp = new File(parent, "tempsig_app.jpg");
                FileOutputStream fos = new FileOutputStream(temp);
                signatureView.draw(canvas);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                ContentValues imgValues = new ContentValues();
                // create a thumbnail with a height of 90 pixels
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // get the bitmap from the existing jpeg
                Bitmap tmp = BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
                // scale the width to keep the aspect ratio
                float newDim = (float) 90;
                // Width is scaled to keep the aspect ratio at height 90; a 600×150 pad gives
                // 600*90/150 = 360, so the thumbnail is 360×90.
                int theX = (int) (tmp.getWidth() * newDim / tmp.getHeight());
                // get the bitmap thumbnail
                tmp = ThumbnailUtils.extractThumbnail(tmp, theX, (int) newDim);
                // extract the byte arr
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                tmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] img = bos.toByteArray();
                // write into db
                imgValues.put("thumbnail", img);
                // send also the serverId, must be unique
                String serverId = "mdc:"+ UUID.randomUUID().toString();
                imgValues.put("serverId", serverId );
                imgValues.put("type", Contracts.Picture.Type.SIGNATURE.ordinal());

                // insert returns the new picture row's URI, and the full JPEG from the temp file
                // is then streamed into that row.
                android.net.Uri result = getContentResolver().insert(Contracts.Picture.contentUri(positionModel.getContract().getContractUri()), imgValues);

                OutputStream imageOut = getContentResolver().openOutputStream(result);
                InputStream localIn = new FileInputStream(temp.getAbsolutePath());
                Files.CopyStream(localIn, imageOut);
                imageOut.close();
                localIn.close();

                ContentValues values = new ContentValues();
                values.put("stringValue", serverId);
                getContentResolver().update(config.getUri(), values, null, null);

                values = new ContentValues();
                values.put("datetimeValue", System.currentTimeMillis());
                getContentResolver().update(configSigTime.getUri(), values, null, null);

            } catch (Exception e) {
                Log.w(TAG, "could not create signature file", e);
                return;
            }
        }

        // close the position now
        Bundle method_arg = new Bundle();
        method_arg.putParcelable("uri", positionModel.getSelectedPosition().getPositionUri());
        // The position is closed before the contract, each through the provider method "close"
        // with its own URI in the extras.
        getContentResolver().call(positionModel.getSelectedPosition().getPositionUri(), "close", null, method_arg);

        // close the contract too
        method_arg = new Bundle();
        method_arg.putParcelable("uri", positionModel.getContract().getContractUri());
        getContentResolver().call(positionModel.getContract().getContractUri(), "close", null, method_arg);

        // reload data async
        closed = true;
        new LoadTask(this) {
            @Override
            protected void onPostExecute(PositionModel data) {
                Log.d(TAG, "data loaded");
                positionModel.setSelectedPosition(data.getSelectedPosition());
                detailController.refresh();
            }
        }.execute(positionUri);
    }
}
