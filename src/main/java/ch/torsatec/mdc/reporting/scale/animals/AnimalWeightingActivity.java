/*
 * Drives a portrait screen on which the animals of one contract are identified by number, weighed
 * and saved one after another. onCreate wires the views and listeners, loads the contract's
 * BusinessData in the background and registers for scale broadcasts. Number entry looks animals up
 * through findAnimal, and processAnimal or processUnknownAnimal then unlocks the weight.
 * refreshWarningsAndButtons rechecks the plausibility rules after every edit or reading and picks
 * which save button appears. saveAnimal records the weighting and hands it to SaveTask, which
 * writes to the content provider off the main thread, and nextAnimal resets the form while keeping
 * the last bay and group. WeightManager holds the shared weighing state: whether the value comes
 * from the scale or is typed, whether it is editable, and whether the last scale reading was
 * stable.
 */
package ch.torsatec.mdc.reporting.scale.animals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.keyboard.NumericKeyboard;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.EditCommentActivity;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.scale.ConnectionState;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnimalWeightingActivity extends Activity {

    private static final String TAG = "AnimalWeightingActivity";

    /**
     * Milliseconds in a day, 1000 × 60 × 60 × 24 = 86,400,000; day counts divide a timestamp
     * difference by it, which truncates toward zero.
     */
    private static final long ONE_DAY = 1000L * 60L * 60L * 24L;
    /**
     * Request code for EditCommentActivity; onActivityResult matches it to copy back the edited
     * comment.
     */
    private static final int EDIT_COMMENT = 1;
    private static final int MANUAL_WEIGHT_ENTRY = 2;

    /**
     * Contract whose animals are weighed, taken from the starting intent's data or from saved
     * state; without it the activity finishes in onCreate.
     */
    private Uri contractUri;
    /**
     * Set only when LoadWeightingDataTask finishes, so it is null for a moment after start; the
     * number listeners check for that and ignore input until then.
     */
    private BusinessData weightingData;

    private MdcKeyboard keyboard;

    MdcEditText nrShortView;
    MdcEditText nrLongView;

    TextView animalDetailsView;

    /**
     * Selectable group codes; the spinner also gets a trailing "-" at index groupValues.length,
     * which every lookup here uses to mean no group.
     */
    String[] groupValues = new String[]{"A", "B", "C", "D", "E", "F"};
    Spinner groupSpinner;
    ArrayAdapter<String> groupAdapter;

    MdcEditText bayView;
    RadioGroup taxGroup;
    View warningsScrollview;
    TextView warningsView;
    ViewGroup commentsGroup;
    MdcTextView commentsView;
    WeightManager weightMgr;

    TextView tzwView;

    ImageButton saveBtn;
    ImageButton saveIgnoreBtn;
    ImageButton closeBtn;
    ImageButton clearBtn;

    /**
     * Bay and group of the last saved animal, reused by nextAnimal to prefill the next form;
     * lastGroup is null when "-" was selected.
     */
    String lastBay;
    String lastGroup;

    /**
     * Server id of the animal on the form, or null while none is identified or the animal is
     * unknown.
     */
    private String currentAnimalId = null;

    /**
     * Start times of the current disconnected or connected spell of the scale; handleScaleState
     * resets each to null when its condition ends, which restarts the 15-second wait.
     */
    Long disconnectedSince = null;
    Long connectedSince = null;

    /**
     * Set while a scale dialog is showing, so that repeated state broadcasts open at most one; the
     * dialog's dismiss listener clears it.
     */
    AtomicBoolean dialogActive = new AtomicBoolean(false);

    /**
     * True from the unknown-animal menu item until nextAnimal; while it is set, saving writes into
     * the contract comment instead of creating a position.
     */
    boolean isUnknownAnimal = false;

    /**
     * Up to two decimals and no grouping, e.g. 123.5 formats as "123.5" and 80 as "80".
     */
    private static final NumberFormat DECIMAL_FORMATQ = new DecimalFormat("#####0.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The numeric keyboard is part of the layout itself, pinned to the bottom right of the
        // root, and is not the system keyboard.
        keyboard = new NumericKeyboard(this, R.layout.keyboard, R.xml.keyboard_numeric_large);

        final ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.animal_weighting, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootView.addView(keyboard.getKeyboardView(), params);

        // Positions depend on the measured widths of the root and the keyboard, which are known
        // only after the first layout pass; the listener removes itself, so completeLayout runs
        // once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                completeLayout(rootView);
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        setContentView(rootView);

        keyboard.attachTo(rootView);

        // The group spinner lists A to F followed by "-"; the initial selection is that last
        // entry, and false turns off the selection animation.
        groupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner = (Spinner) rootView.findViewById(R.id.group);
        groupSpinner.setAdapter(groupAdapter);
        for (String s : groupValues) {
            groupAdapter.add(s);
        }
        groupAdapter.add("-");
        groupSpinner.setSelection(groupAdapter.getCount() - 1, false);

        nrShortView = (MdcEditText) rootView.findViewById(R.id.nr_short);
        // Every edit of the short number triggers a lookup.
        nrShortView.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View me, CharSequence text) {
                shortNumberChanged(text);
            }
        });

        nrLongView = (MdcEditText) rootView.findViewById(R.id.nr_long);
        nrLongView.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View me, CharSequence text) {
                longNumberChanged(text);
            }
        });

        bayView = (MdcEditText) rootView.findViewById(R.id.bay);
        bayView.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View me, CharSequence text) {
                // Bay codes are two characters: once the second is typed, focus moves on to the
                // short number unless one is already entered.
                if ((text != null) && (text.length() == 2)) {
                    if ((nrShortView.getText() == null) || (nrShortView.getText().length() == 0)) {
                        nrShortView.setAppFocus(true);
                    }
                }
                refreshWarningsAndButtons();
            }
        });

        // Any change to the weight text, whether typed or set from the scale, rechecks warnings
        // and buttons.
        final MdcEditText weightView = (MdcEditText) rootView.findViewById(R.id.weight);
        weightView.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View me, CharSequence text) {
                refreshWarningsAndButtons();
            }
        });

        TextView weightUom = (TextView) rootView.findViewById(R.id.weight_uom);
        // WeightManager owns the weight field and starts in manual mode when the preference asks
        // for typed weights.
        weightMgr = new WeightManager(weightView, weightUom);
        weightMgr.setManualWeighting(Preferences.isManualWeightEntry(this));

        tzwView = (TextView) rootView.findViewById(R.id.tzw);

        animalDetailsView = (TextView) rootView.findViewById(R.id.animal_details);

        taxGroup = (RadioGroup) rootView.findViewById(R.id.tax_group);
        // Changing the valuation can satisfy the assessment rule, so buttons are rechecked.
        taxGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshWarningsAndButtons();
            }
        });
        warningsView = (TextView) rootView.findViewById(R.id.warnings);
        warningsScrollview = rootView.findViewById(R.id.warnings_sv);

        commentsView = (MdcTextView) rootView.findViewById(R.id.comment);
        commentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentClick();
            }
        });
        commentsGroup = (ViewGroup) rootView.findViewById(R.id.comment_group);

        saveBtn = (ImageButton) rootView.findViewById(R.id.btn_save);
        // Both buttons save in the same way; they differ only in which one
        // refreshWarningsAndButtons shows.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnimal();
            }
        });
        saveIgnoreBtn = (ImageButton) rootView.findViewById(R.id.btn_save_ignore);
        saveIgnoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAnimal();
            }
        });
        closeBtn = (ImageButton) rootView.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clearBtn = (ImageButton) rootView.findViewById(R.id.btn_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        // The data URI of the starting intent names the contract; the saved bundle is read only
        // when there is no intent.
        if (getIntent() != null) {
            contractUri = getIntent().getData();
        } else {
            if (savedInstanceState != null) {
                contractUri = (Uri) savedInstanceState.getParcelable("contractUri");
            }
        }
        if (contractUri == null) {
            Log.w(TAG, "no contractUri");
            finish();
            return;
        }

        // nextAnimal runs before the data are loaded, only to reset the form; lookups wait for
        // weightingData.
        nextAnimal();
        new LoadWeightingDataTask(this) {
            @Override
            protected void onPostExecute(BusinessData businessData) {
                weightingData = businessData;
                // The title shows the contract partner's name once the data are loaded.
                setTitle(weightingData.getContractData().getPartnerName());
            }
        }.execute(contractUri);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ch.torsatec.mdc.reporting.Scale.state");
        filter.addAction("ch.torsatec.mdc.reporting.Scale.weight");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(scaleEventReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(scaleEventReceiver, filter);

        // Starts in the disconnected state: with no scale device configured this switches straight
        // to manual entry, otherwise it starts the disconnection timer.
        handleScaleState(ConnectionState.DISCONNECTED, null);
    }

    @Override
    protected void onDestroy() {
        if (scaleEventReceiver != null) {
            // The catch absorbs the failure when the receiver was never registered, as happens
            // when onCreate finished early for lack of a contract URI.
            try {
                unregisterReceiver(scaleEventReceiver);
            } catch (Exception e) {
                // ok
            }
        }

        super.onDestroy();
    }

    /**
     * Places the warnings, buttons and comment group in the space left of the keyboard. kbdWidth
     * is the root width minus the keyboard width minus 20, and leftMargin leaves equal room on
     * both sides of a 150-pixel column within it: with an 800-pixel root and a 480-pixel keyboard,
     * kbdWidth is 300 and leftMargin is (300 − 150) / 2 + 1 = 76.
     */
    protected void completeLayout(ViewGroup root) {
        View kbd = keyboard.getKeyboardView();
        View commentGroup = root.findViewById(R.id.comment_group);
        int kbdWidth = root.getWidth() - kbd.getWidth() - 20;
        int leftMargin = (kbdWidth - 150) / 2 + 1;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params.addRule(RelativeLayout.BELOW, taxGroup.getId());
        params.addRule(RelativeLayout.ABOVE, kbd.getId());
        params.leftMargin = leftMargin;
        warningsScrollview.setLayoutParams(params);

        // Save and save-with-warnings share one position, because refreshWarningsAndButtons shows
        // at most one of them.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params.addRule(RelativeLayout.ALIGN_TOP, kbd.getId());
        params.leftMargin = leftMargin;
        saveBtn.setLayoutParams(params);
        saveIgnoreBtn.setLayoutParams(params);

        // Close sits 130 pixels below the top of the save button, and clear mirrors it on the
        // right side, against the keyboard.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        params.addRule(RelativeLayout.ALIGN_TOP, kbd.getId());
        params.leftMargin = leftMargin;
        params.topMargin = 130;
        closeBtn.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, kbd.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, kbd.getId());
        params.rightMargin = leftMargin;
        params.topMargin = 130;
        clearBtn.setLayoutParams(params);

        // The comment group spans the full kbdWidth, from below the clear button down to the
        // bottom edge.
        params = new RelativeLayout.LayoutParams(kbdWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, kbd.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        params.addRule(RelativeLayout.BELOW, clearBtn.getId());
        params.topMargin = 80;
        params.bottomMargin = 10;
        params.rightMargin = leftMargin;
        params.leftMargin = leftMargin;
        commentGroup.setLayoutParams(params);

        root.recomputeViewAttributes(saveBtn);
        root.recomputeViewAttributes(closeBtn);
        root.recomputeViewAttributes(clearBtn);
        root.recomputeViewAttributes(commentGroup);
        root.recomputeViewAttributes(saveIgnoreBtn);
    }

    /**
     * Looks up the animal after each edit of the short number. findAnimal returns either the
     * AnimalData or an AnimalAccessState that tells what input is still needed. Nothing happens
     * while the data are loading or while the manual weighting overwrite flag is set, so editing
     * numbers then cannot replace the animal on the form.
     */
    protected void shortNumberChanged(CharSequence number) {
        if ((number != null) && (weightingData != null)) {
            if (!weightMgr.isManualWeightingOverwrite()) {
                Object r = weightingData.findAnimal(number.toString());
                if (r instanceof AnimalData) {
                    warningsView.setText(null);
                    processAnimal((AnimalData) r);
                } else {
                    switch (((BusinessData.AnimalAccessState) r)) {
                        case CONTINUE_WITH_CHECK_DIGIT:
                            // A check digit is needed: the separator is appended for the user, and
                            // a warning explains the extra digit.
                            nrShortView.append(".");
                            warningsView.setText(getResources().getText(R.string.warn_checkdigit_required));
                            break;
                        case CONTINUE_WITH_LONG_NUMBER:
                            warningsView.setText(getResources().getText(R.string.warn_short_number_not_unique));
                            // The short number matches more than one animal, so focus moves to the
                            // long number field.
                            nrLongView.setAppFocus(true);
                            break;
                        case NO_SUCH_ANIMAL:
                            warningsView.setText(getResources().getText(R.string.warn_no_such_animal));
                            break;
                        // INVALID_NUMBER clears the warning, so an incomplete entry is not
                        // flagged.
                        case INVALID_NUMBER:
                            warningsView.setText(null);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Formats the long number as it is typed and looks it up once it is long enough. A separator
     * is appended when the text reaches 3, 8 or 13 characters, which gives groups of 3, 4 and 4
     * characters followed by the rest. The lookup runs only once the text exceeds 13 characters,
     * past the third separator.
     */
    protected void longNumberChanged(CharSequence number) {
        if ((number != null) && (weightingData != null)) {
            if (!weightMgr.isManualWeightingOverwrite()) {
                if (number.length() > 13) {
                    Object r = weightingData.findAnimal(number.toString());
                    if (r instanceof AnimalData) {
                        warningsView.setText(null);
                        processAnimal((AnimalData) r);
                    } else {
                        switch (((BusinessData.AnimalAccessState) r)) {
                            case NO_SUCH_ANIMAL:
                                warningsView.setText(getResources().getText(R.string.warn_no_such_animal));
                                break;
                            // Any state other than NO_SUCH_ANIMAL just clears the warning; unlike
                            // the short number, no further input is prompted.
                            default:
                                warningsView.setText(null);
                                break;
                        }
                    }
                }
                if ((number.length() == 3) || (number.length() == 8) || (number.length() == 13)) {
                    nrLongView.append(".");
                }
            }
        }
    }

    /**
     * Re-evaluates the plausibility rules for the current weight and shows the plain save button,
     * the save-anyway button, or neither. It is called after every scale reading and after edits
     * to weight, bay or valuation. Each rule adds one line to the warnings text. Any warning swaps
     * save for save-ignore, while a missing bay, a missing required valuation or an unusable
     * weight hides both.
     */
    private void refreshWarningsAndButtons() {
        Double w = weightMgr.getWeight();
        boolean enabled = true;

        // No saving while the weight is read-only (an animal already weighted), not yet enabled,
        // or not positive.
        if (weightMgr.isReadOnly() || !weightMgr.isEnabled() || (w == null) || (w <= 0d)) {
            saveBtn.setVisibility(View.GONE);
            saveIgnoreBtn.setVisibility(View.GONE);
            enabled = false;
        }

        if (enabled) {
            StringBuilder warnings = new StringBuilder();

            // Weight limits come from integer resources; the two checks are exclusive, so at most
            // one of them adds a line.
            if (w < getResources().getInteger(R.integer.animals_min_weight)) {
                if (warnings.length() != 0) {
                    warnings.append('\n');
                }
                warnings.append(getResources().getString(R.string.message_animal_min_weight, getResources().getInteger(R.integer.animals_min_weight)));
            } else if (w > getResources().getInteger(R.integer.animals_max_weight)) {
                if (warnings.length() != 0) {
                    warnings.append('\n');
                }
                warnings.append(getResources().getString(R.string.message_animal_max_weight, getResources().getInteger(R.integer.animals_max_weight)));
            }

            // The weight manager is enabled only by processAnimal and processUnknownAnimal, so
            // when this branch runs currentAnimalId names a found animal and the cast holds.
            if (!isUnknownAnimal) {
                AnimalData animal = (AnimalData) weightingData.findAnimal(currentAnimalId);
                if (animal.lastWeight != null) {
                    // Whole days from the previous weighting to the contract date, truncated, e.g.
                    // 40.7 days counts as 40.
                    int days = (int) ((weightingData.getContractData().getContractDate().getTime() - animal.lastWeightingDate.getTime()) / ONE_DAY);
                    if (days < getResources().getInteger(R.integer.animals_min_days_since_last_weighting)) {
                        if (warnings.length() != 0) {
                            warnings.append('\n');
                        }
                        warnings.append(getResources().getString(R.string.message_animals_min_days_since_last_weighting, getResources().getInteger(R.integer.animals_min_days_since_last_weighting)));
                    } else if (days > getResources().getInteger(R.integer.animals_max_days_since_last_weighting)) {
                        if (warnings.length() != 0) {
                            warnings.append('\n');
                        }
                        warnings.append(getResources().getString(R.string.message_animals_max_days_since_last_weighting, getResources().getInteger(R.integer.animals_max_days_since_last_weighting)));
                    }
                    // Daily gain needs at least one day; with zero or negative days no gain is
                    // computed and the display is cleared.
                    if (days > 0) {
                        // Gain in grams per day: 120 kg now after 100 kg forty days earlier gives
                        // (120 − 100) × 1000 / 40 = 500, shown as "500 g/Tg"; intValue truncates
                        // toward zero, and a loss yields a negative value.
                        int tzw = Double.valueOf(((w - animal.lastWeight) * 1000d) / (double) days).intValue();

                        if (tzw < getResources().getInteger(R.integer.animals_min_tzw)) {
                            if (warnings.length() != 0) {
                                warnings.append('\n');
                            }
                            warnings.append(getResources().getString(R.string.message_animals_min_tzw, tzw, getResources().getInteger(R.integer.animals_min_tzw)));
                        } else if (tzw > getResources().getInteger(R.integer.animals_max_tzw)) {
                            if (warnings.length() != 0) {
                                warnings.append('\n');
                            }
                            warnings.append(getResources().getString(R.string.message_animals_max_tzw, tzw, getResources().getInteger(R.integer.animals_max_tzw)));
                        }

                        tzwView.setText(DECIMAL_FORMATQ.format(tzw) + " g/Tg");
                    } else {
                        tzwView.setText(null);
                    }
                }
            }

            boolean taxOk = false;
            // Any checked radio button counts as a valuation; getCheckedRadioButtonId returns -1
            // when none is checked.
            if (taxGroup.getCheckedRadioButtonId() > 0) {
                taxOk = true;
            }
            // Assessment contracts need a valuation from 380 kg upwards. In every other case taxOk
            // ends this step true, though the bay check that follows may still turn it false.
            if (weightingData.getContractData().getContractType().isAssessment() && (w >= 380d) && !taxOk) {
                if (warnings.length() != 0) {
                    warnings.append('\n');
                }
                warnings.append(getResources().getString(R.string.warn_no_valuation));
                taxOk = false;
            } else {
                taxOk = true;
            }

            // A missing bay both adds a warning and blocks saving through taxOk.
            if ((bayView.getText() == null) || (bayView.getText().length() == 0)) {
                if (warnings.length() != 0) {
                    warnings.append('\n');
                }
                warnings.append(getResources().getString(R.string.warn_no_bay));

                taxOk = false;
            }
            warningsView.setText(warnings);

            // weightOk is -1 when no weight can be taken and 0 when one can. It is 1 while an
            // unstable scale reading is shown; the chosen button then appears but stays disabled
            // until a stable reading arrives.
            if ((weightMgr.weightOk() < 0) || !taxOk) {
                saveBtn.setVisibility(View.GONE);
                saveIgnoreBtn.setVisibility(View.GONE);
            } else {
                if (warnings.length() == 0) {
                    saveBtn.setVisibility(View.VISIBLE);
                    saveBtn.setEnabled(weightMgr.weightOk() != 0 ? false : true);
                    saveIgnoreBtn.setVisibility(View.GONE);
                } else {
                    saveBtn.setVisibility(View.GONE);
                    saveIgnoreBtn.setVisibility(View.VISIBLE);
                    saveIgnoreBtn.setEnabled(weightMgr.weightOk() != 0 ? false : true);
                }
            }
        }
    }

    /**
     * Lets a weight be taken for an animal that is not in the contract's data. There is no id, so
     * saveAnimal writes a text line into the contract comment instead. The weight field is
     * unlocked, and focusOnWeight moves focus to it only in the manual modes.
     */
    private void processUnknownAnimal() {
        warningsView.setText(null);
        currentAnimalId = null;
        isUnknownAnimal = true;

        commentsGroup.setVisibility(View.VISIBLE);

        weightMgr.setReadOnly(false);
        weightMgr.setEnabled(true);
        weightMgr.focusOnWeight();
    }

    /**
     * Fills the form for a found animal and locks the number fields. With no current weight, the
     * weight field opens for a new weighting. Otherwise the stored weighting, including group,
     * bay, comment and valuation, is shown read-only with a warning, and clear can offer to delete
     * it.
     */
    private void processAnimal(AnimalData animal) {
        currentAnimalId = animal.getServerId();

        commentsGroup.setVisibility(View.VISIBLE);
        nrShortView.setReadOnly(true);
        nrShortView.setText(animal.getNumberShort());
        nrLongView.setReadOnly(true);
        nrLongView.setText(animal.getNumberLong());
        animalDetailsView.setText(getResources().getString(R.string.animal_infog, animal.getBirthDate(), animal.getGender(), animal.getBreed()));
        if (animal.getLastWeight() != null) {
            // The same day count as in refreshWarningsAndButtons, shown with the previous weight
            // and its date.
            int days = (int) ((weightingData.getContractData().getContractDate().getTime() - animal.lastWeightingDate.getTime()) / ONE_DAY);
            animalDetailsView.append("\n" + getResources().getString(R.string.animal_infow, animal.getLastWeight(), animal.getLastWeightingDate(), days));
        }
        if (animal.getCurrentWeight() == null) {
            weightMgr.setReadOnly(false);
            weightMgr.setEnabled(true);
            weightMgr.focusOnWeight();
        } else {
            warningsView.setText(getResources().getString(R.string.warn_allready_weighted));
            commentsView.setText(animal.getCurrentComment());
            // Starts at the "-" index, so a group that is not in groupValues shows as no group.
            int gr = groupValues.length;
            if (animal.getCurrentGroup() != null) {
                for (int idx = 0; idx < groupValues.length; idx++) {
                    if (groupValues[idx].equals(animal.getCurrentGroup())) {
                        gr = idx;
                        break;
                    }
                }
            }
            groupSpinner.setSelection(gr);
            groupSpinner.setEnabled(false);
            bayView.setText(animal.getCurrentBay());
            bayView.setReadOnly(true);
            commentsView.setReadOnly(true);
            // Enabled but read-only: setVisibility keeps the field locked, scale readings no
            // longer overwrite it, and weightOk returns -1, so no save button appears.
            weightMgr.setEnabled(true);
            weightMgr.setReadOnly(true);
            weightMgr.setWeight(animal.getCurrentWeight().doubleValue());
            // Maps the stored valuation code back to its radio button, the reverse of saveAnimal;
            // an unrecognised code leaves chkId at -1 and nothing checked.
            int chkId = -1;
            if (animal.getCurrentValuation() != null) {
                switch (animal.getCurrentValuation()) {
                    case "C":
                        chkId = R.id.tax_c;
                        break;
                    case "H":
                        chkId = R.id.tax_h;
                        break;
                    case "+T":
                        chkId = R.id.tax_t;
                        break;
                    case "-TAX":
                        chkId = R.id.tax_tax;
                        break;
                }
            }
            if (chkId > 0) {
                taxGroup.check(chkId);
            }
            for (int idx = 0; idx < taxGroup.getChildCount(); idx++) {
                taxGroup.getChildAt(idx).setEnabled(false);
            }
        }
    }

    /**
     * Resets the form for the next animal and undoes every lock that processAnimal may have set.
     * The bay and group of the last save are put back. Focus goes to the short number if a bay is
     * known, otherwise to the bay.
     */
    private void nextAnimal() {
        currentAnimalId = null;
        isUnknownAnimal = false;

        nrShortView.setText(null);
        nrShortView.setReadOnly(false);
        nrLongView.setText(null);
        nrLongView.setReadOnly(false);

        // Disabling the weight manager clears the weight text and locks the field until an animal
        // is identified.
        weightMgr.setEnabled(false);
        tzwView.setText(null);

        animalDetailsView.setText(null);
        taxGroup.clearCheck();

        warningsView.setText(null);
        commentsView.setText(null);
        commentsGroup.setVisibility(View.GONE);
        commentsView.setReadOnly(false);

        clearBtn.setVisibility(View.VISIBLE);
        closeBtn.setVisibility(View.VISIBLE);
        saveBtn.setVisibility(View.GONE);
        saveIgnoreBtn.setVisibility(View.GONE);
        for (int idx = 0; idx < taxGroup.getChildCount(); idx++) {
            taxGroup.getChildAt(idx).setEnabled(true);
        }

        int gr = groupValues.length;
        if (lastGroup != null) {
            for (int idx = 0; idx < groupValues.length; idx++) {
                if (lastGroup.equals(groupValues[idx])) {
                    gr = idx;
                    break;
                }
            }
        }
        groupSpinner.setSelection(gr);
        groupSpinner.setEnabled(true);
        bayView.setText(lastBay);
        bayView.setReadOnly(false);
        if (lastBay != null) {
            nrShortView.setAppFocus(true);
        } else {
            bayView.setAppFocus(true);
        }
        // Clears the menu override, so the next animal uses the regular scale or manual mode
        // again.
        weightMgr.setManualWeightingOverwrite(false);
    }

    /**
     * Opens EditCommentActivity with the current comment and the contract type name; the result
     * comes back through onActivityResult under EDIT_COMMENT.
     */
    private void commentClick() {
        Intent intent = new Intent();
        intent.setClass(this, EditCommentActivity.class);
        intent.putExtra("comment", commentsView.getText());
        intent.putExtra("contractType", weightingData.getContractData().getContractType().getName());
        startActivityForResult(intent, EDIT_COMMENT);
    }

    /**
     * Collects the form's values, saves them, then moves to the next animal. Bay and group are
     * remembered first, so nextAnimal can prefill them. A known animal gets its weighting recorded
     * in weightingData and persisted by SaveTask as a contract position. An unknown animal is
     * summarised as one text line appended to the contract comment.
     */
    protected void saveAnimal() {
        AnimalData animal = null;

        String bay = (bayView.getText() == null) || (bayView.getText().length() <= 0) ? null : bayView.getText().toString();
        // The trailing "-" entry sits at index groupValues.length and maps to null.
        String group = groupSpinner.getSelectedItemPosition() < groupValues.length ? groupValues[groupSpinner.getSelectedItemPosition()] : null;
        String currentAnimalNumber;
        lastBay = bay;
        lastGroup = group;
        Double weight = weightMgr.getWeight();
        String valuation = null;
        // Radio buttons map to valuation codes, the reverse of processAnimal; with no selection,
        // valuation stays null.
        switch (taxGroup.getCheckedRadioButtonId()) {
            case R.id.tax_c:
                valuation = "C";
                break;
            case R.id.tax_h:
                valuation = "H";
                break;
            case R.id.tax_t:
                valuation = "+T";
                break;
            case R.id.tax_tax:
                valuation = "-TAX";
                break;
        }
        String comment = (commentsView.getText() == null) || (commentsView.getText().length() <= 0) ? null : commentsView.getText().toString();
        // The long number wins once it holds more than two characters; otherwise the short number
        // is used, or null when it is empty.
        if ((nrLongView.getText() != null) && nrLongView.getText().length() > 2) {
            currentAnimalNumber = nrLongView.getText().toString();
        } else {
            currentAnimalNumber = (nrShortView.getText() == null) || (nrShortView.getText().length() <= 0) ? null : nrShortView.getText().toString();
        }

        if (!isUnknownAnimal) {
            Object r = weightingData.findAnimal(currentAnimalId);
            animal = r instanceof AnimalData ? (AnimalData) r : null;
            // If the current animal id no longer resolves, the save stops and the form is left
            // unchanged.
            if (animal == null) {
                return;
            }

            weightingData.addWeighting(animal.getServerId(), weight, valuation, bay, group, comment);
            new SaveTask(this, weightingData.getContractData().getContractUri()).execute(animal);
        } else {
            // Line for an unknown animal: number 1234, 123.5 kg, group A, bay 12 and valuation C
            // give "1234 : 123.5 kg " followed by the bay label, then " A12 C" and any comment.
            StringBuilder sb = new StringBuilder();
            if (currentAnimalNumber != null) {
                sb.append(currentAnimalNumber).append(" : ");
            }
            if (weight != null) {
                sb.append(DECIMAL_FORMATQ.format(weight)).append(" kg ");
            }
            sb.append(getResources().getString(R.string.bay) + " " + (group == null ? "" : group) + (bay == null ? "" : bay));
            if (valuation != null) {
                sb.append(" " + valuation);
            }
            if (comment != null) {
                sb.append(" " + comment);
            }
            new SaveTask(this, weightingData.getContractData().getContractUri()).execute(sb.toString());
        }
        nextAnimal();
    }

    /**
     * Discards the form. For an animal that already has a stored weighting, it first asks whether
     * that weighting should be deleted too. The positive button only resets the form. The negative
     * button removes the weighting from weightingData, resets the form, and deletes every position
     * of the contract whose productId is the animal's server id.
     */
    private void clear() {
        AnimalData animal = currentAnimalId != null ? (AnimalData) weightingData.findAnimal(currentAnimalId) : null;
        boolean wasWeighted = (animal != null) && (animal.getCurrentWeight() != null);

        if (wasWeighted) {
            // The ids are copied into finals for the listeners, so later changes to
            // currentAnimalId do not affect them.
            final String aid = currentAnimalId;
            final String sid = animal.getServerId();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getText(R.string.delete_weighting_question));

            builder.setPositiveButton(R.string.del_clear,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            nextAnimal();
                        }
                    });
            builder.setNegativeButton(R.string.del_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            weightingData.removeWeighting(aid);
                            nextAnimal();

                            getContentResolver().delete(Contracts.Position.contentUri(weightingData.getContractData().getContractUri()), "productId = ?", new String[]{sid});
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            nextAnimal();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the contract URI, so a recreated activity can find it when no intent is available.
        if (contractUri != null) {
            outState.putParcelable("contractUri", contractUri);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity that is cancelled or fails leaves the form unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case EDIT_COMMENT:
                commentsView.setText(data.getExtras().getString("comment"));
                break;
        }
    }

    /**
     * Switches between scale and manual weighing according to connection broadcasts. While
     * disconnected in scale mode, it switches to manual at once if no scale device is configured;
     * otherwise, after more than 15 seconds, it asks whether to go on manually or leave. While
     * connected in manual mode, unless manual entry is the configured preference, it offers after
     * more than 15 seconds to go back to the scale. The waits are checked only when a state
     * arrives, so a prompt appears on the first broadcast after 15 seconds have passed.
     */
    private void handleScaleState(ConnectionState connectionState, String description) {
        Log.d(TAG, "connectionState: " + connectionState.name());
        if ((connectionState != ConnectionState.CONNECTED) && !weightMgr.isManualWeighting()) {
            // Only the first call in a disconnected spell sets the start time; later calls measure
            // from it.
            if (disconnectedSince == null) {
                disconnectedSince = System.currentTimeMillis();
            }

            if (Preferences.getScaleDevice(this) == null) {
                weightMgr.setManualWeighting(true);
            } else {
                if (System.currentTimeMillis() - disconnectedSince > 15000L) {
                    // compareAndSet lets only one dialog open; the flag is cleared again when the
                    // dialog is dismissed.
                    if (dialogActive.compareAndSet(false, true)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(this.getResources().getText(R.string.scale_disconnected_question));

                        builder.setPositiveButton(R.string.scale_disconnected_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        weightMgr.setManualWeighting(true);
                                    }
                                });
                        builder.setNegativeButton(R.string.scale_disconnected_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        AnimalWeightingActivity.this.finish();
                                    }
                                });
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogActive.set(false);
                                }
                            });
                        }

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        } else {
            // Connected, or already weighing manually: the disconnected spell ends.
            disconnectedSince = null;
        }

        // Manual mode set by the preference is kept; in every other case, manual mode on a
        // connected scale is offered back to scale weighing.
        if ((connectionState == ConnectionState.CONNECTED) && weightMgr.isManualWeighting() && !Preferences.isManualWeightEntry(this)) {
            if (connectedSince == null) {
                connectedSince = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - connectedSince > 15000L) {
                if (dialogActive.compareAndSet(false, true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(this.getResources().getText(R.string.scale_connected_question));

                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    weightMgr.setManualWeighting(false);
                                }
                            });
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogActive.set(false);
                            }
                        });
                    }

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } else {
            connectedSince = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.animal_weighting_options, menu);
        // The listener returns false, so the selection is not treated as consumed and normal menu
        // handling still runs; setting the override makes this animal's weight typed and pauses
        // number lookups.
        menu.findItem(R.id.manual_weight_entry).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                weightMgr.setManualWeightingOverwrite(true);
                return false;
            }
        });
        menu.findItem(R.id.unknown_animal).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                processUnknownAnimal();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.manual_weight_entry);
        // Manual entry is offered only while a weight can be entered for the current animal and
        // the field is not already in manual mode.
        menuItem.setEnabled(weightMgr != null && weightMgr.isEnabled() && !weightMgr.isReadOnly() && !weightMgr.isManualWeighting());

        return true;
    }

    /**
     * Translates scale broadcasts. A state extra becomes a ConnectionState by ordinal, and a
     * missing or out-of-range id counts as DISCONNECTED. A weight extra defaults to 0 and to
     * unstable.
     */
    final BroadcastReceiver scaleEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ch.torsatec.mdc.reporting.Scale.state".equals(intent.getAction())) {
                ConnectionState[] states = ConnectionState.values();
                int stateId = intent.getIntExtra("stateId", ConnectionState.DISCONNECTED.ordinal());
                ConnectionState connectionState = (stateId >= 0) && (stateId < states.length) ? states[stateId] : ConnectionState.DISCONNECTED;
                String description = intent.getStringExtra("description");
                handleScaleState(connectionState, description);
            } else if ("ch.torsatec.mdc.reporting.Scale.weight".equals(intent.getAction())) {
                double weight = intent.getDoubleExtra("currentWeight", 0d);
                boolean constant = intent.getBooleanExtra("constant", false);
                handleIncommingWeight(weight, constant);
            }
        }
    };

    /**
     * Every reading is stored even when it is not displayed, then the buttons are re-evaluated
     * because its stability may have changed.
     */
    private void handleIncommingWeight(double weight, boolean isStable) {
        Log.d(TAG, Double.toString(weight) + (isStable ? " stabil" : " nicht stabil"));
        weightMgr.setWeight(weight, isStable);
        refreshWarningsAndButtons();
    }

    /**
     * Holds the weighing mode and field state for one weight field. The weight comes from the
     * scale unless manualWeighting (no scale, or scale declined) or manualWeightingOverwrite (menu
     * override for one animal) is set. Each mode, enable or read-only setter reapplies
     * setVisibility, so the field's editability follows the flags.
     */
    static class WeightManager {
        final MdcEditText weightView;
        final TextView weightUomView;
        boolean manualWeighting = false;
        boolean manualWeightingOverwrite = false;
        boolean readOnly = false;
        boolean enabled = false;
        boolean weightIsStable = false;
        /**
         * Last scale reading; it is 0 until the first weight broadcast.
         */
        double currentScaleWeight;
        /**
         * NF shows whole numbers with rounding half to even, e.g. 122.5 gives "122" and 123.5
         * gives "124"; NF1 parses typed weights.
         */
        static NumberFormat NF = new DecimalFormat("####0");
        static NumberFormat NF1 = new DecimalFormat("#####.#");

        public WeightManager(MdcEditText weightView, TextView weightUomView) {
            this.weightView = weightView;
            this.weightUomView = weightUomView;
            setVisibility();
        }

        public boolean isManualWeightingOverwrite() {
            return manualWeightingOverwrite;
        }

        public void setManualWeightingOverwrite(boolean manualWeightingOverwrite) {
            this.manualWeightingOverwrite = manualWeightingOverwrite;
            setVisibility();
        }

        public boolean isManualWeighting() {
            return manualWeighting;
        }

        public void setManualWeighting(boolean manualWeighting) {
            this.manualWeighting = manualWeighting;
            setVisibility();
        }

        /**
         * Shows a stored weight regardless of mode; it is used for animals that are already
         * weighted.
         */
        public void setWeight(double weight) {
            weightView.setText(NF.format(weight));
        }

        /**
         * Always records the reading and its stability for getWeight and weightOk, but writes it
         * to the field only in scale mode and when not read-only, so a stored weight on show is
         * never replaced.
         */
        public void setWeight(double scaleWeight, boolean isStable) {
            this.currentScaleWeight = scaleWeight;
            this.weightIsStable = isStable;
            if (!manualWeighting && !manualWeightingOverwrite && !readOnly) {
                weightView.setText(NF.format(scaleWeight));
            }
        }

        /**
         * The field is editable only when enabled, not read-only and in a manual mode; disabling
         * also clears the text.
         */
        private void setVisibility() {
            if (enabled) {
                weightView.setReadOnly(readOnly | (!manualWeighting & !manualWeightingOverwrite));
            } else {
                weightView.setText(null);
                weightView.setReadOnly(true);
            }
        }

        /**
         * Manual modes parse the field text, and any parse failure, such as empty text, returns 0,
         * which refreshWarningsAndButtons treats as no weight; scale mode returns the last reading
         * even if it is unstable.
         */
        public double getWeight() {
            if (manualWeighting || manualWeightingOverwrite) {
                try {
                    return NF1.parse(weightView.getText().toString()).doubleValue();
                } catch (Exception ex) {
                    return 0d;
                }
            } else {
                return currentScaleWeight;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            setVisibility();
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            setVisibility();
        }

        /**
         * -1 means no weight can be taken, 0 means ready (typed or stable), and 1 means an
         * unstable scale reading.
         */
        public int weightOk() {
            if (enabled && !readOnly) {
                return manualWeighting || manualWeightingOverwrite || weightIsStable ? 0 : 1;
            } else {
                return -1;
            }
        }

        /**
         * Focus is moved only where typing is allowed; in scale mode focus stays where it is.
         */
        public void focusOnWeight() {
            if (enabled && !readOnly && (manualWeighting || manualWeightingOverwrite)) {
                weightView.setAppFocus(true);
            }
        }
    }

    /**
     * Persists one save through the ContentResolver on a background thread. An AnimalData
     * parameter becomes a new contract position with its config values, and a String is appended
     * to the contract comment. The Context given to it is held for the whole run.
     */
    private static class SaveTask extends AsyncTask<Object, Void, Void> {
        private final Context context;
        private final Uri contractUri;

        public SaveTask(Context context, Uri contractUri) {
            this.context = context;
            this.contractUri = contractUri;
        }

        @Override
        protected Void doInBackground(Object... params) {
            if (params[0] instanceof AnimalData) {
                AnimalData animalData = (AnimalData) params[0];

                // The position is inserted with product and quantity, and its sort key is set by a
                // second update on the returned URI.
                ContentValues values = new ContentValues();
                values.put("productId", animalData.getServerId());
                values.put("quantity", animalData.getCurrentWeight());
                Uri positionUri = context.getContentResolver().insert(Contracts.Position.contentUri(contractUri), values);
                values = new ContentValues();
                values.put("productSortkey", animalData.getNumberShort());
                context.getContentResolver().update(positionUri, values, null, null);

                Cursor cursor = null;
                try {
                    // Finds the config rows of the new position and keeps the URI of each by
                    // configType; other types are ignored, and a later row of the same type
                    // replaces an earlier one.
                    cursor = context.getContentResolver().query(Contracts.ConfigPosition.contentUri(positionUri), new String[]{"_id", "configType"}, null, null, null);
                    Uri bayConfigUri = null;
                    Uri groupConfigUri = null;
                    Uri commentConfigUri = null;
                    Uri valuationConfigUri = null;
                    while (cursor.moveToNext()) {
                        Uri cu = ContentUris.withAppendedId(Contracts.ConfigPosition.contentUri(positionUri), cursor.getLong(0));
                        switch (cursor.getString(1)) {
                            case "bay":
                                bayConfigUri = cu;
                                break;
                            case "group":
                                groupConfigUri = cu;
                                break;
                            case "valuation":
                                valuationConfigUri = cu;
                                break;
                            case "comment":
                                commentConfigUri = cu;
                                break;
                        }
                    }
                    cursor.close();
                    cursor = null;

                    // Without all four rows the values cannot be stored: the problem is reported
                    // through SupportHelper and logged, and the position is left without those
                    // values and without the close call.
                    if ((bayConfigUri == null) || (groupConfigUri == null) || (commentConfigUri == null) || (valuationConfigUri == null)) {
                        Exception e = new Exception("missing config on animal " + animalData.getServerId());
                        SupportHelper.submitException(TAG, e);
                        Log.e(TAG, "missing config on animal", e);
                        return null;
                    }

                    // Each config row receives its value in stringValue; a null bay, group,
                    // valuation or comment is written as null.
                    values = new ContentValues();
                    values.put("stringValue", animalData.getCurrentBay());
                    context.getContentResolver().update(bayConfigUri, values, null, null);

                    values = new ContentValues();
                    values.put("stringValue", animalData.getCurrentGroup());
                    context.getContentResolver().update(groupConfigUri, values, null, null);

                    values = new ContentValues();
                    values.put("stringValue", animalData.getCurrentValuation());
                    context.getContentResolver().update(valuationConfigUri, values, null, null);

                    values = new ContentValues();
                    values.put("stringValue", animalData.getCurrentComment());
                    context.getContentResolver().update(commentConfigUri, values, null, null);

                    // Calls the provider's "close" method on the position and also passes its URI
                    // in the extras.
                    Bundle extras = new Bundle();
                    extras.putParcelable("uri", positionUri);
                    context.getContentResolver().call(positionUri, "close", null, extras);
                } finally {
                    {
                        // cursor is null here after the normal close, so this only closes it after
                        // an earlier failure; any exception from close is swallowed.
                        try {
                            cursor.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            } else {
                String comment = (String) params[0];

                Cursor cursor = null;
                try {
                    // Reads the comment of the contract row and appends the new line, so an
                    // existing "a" becomes "a", a newline and the line; a null comment is replaced
                    // by the line alone.
                    cursor = context.getContentResolver().query(contractUri, new String[]{"comment"}, null, null, null);
                    cursor.moveToNext();
                    String newComment;
                    if (!cursor.isNull(0)) {
                        newComment = cursor.getString(0) + "\n" + comment;
                    } else {
                        newComment = comment;
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("comment", newComment);
                    context.getContentResolver().update(contractUri, cv, null, null);
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                    }
                }
            }

            return null;
        }
    }
}
