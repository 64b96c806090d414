/*
 * Builds and refreshes the detail form for one contract position inside a LinearLayout. The form
 * has one input widget per visible configuration value, plus fixed quantity, price, discount, EAN
 * and location fields. refresh() builds the widgets once per position, sorted by a priority tag,
 * and on every call runs a list of update handlers that copy values from the loaded PositionData
 * into the widgets. User edits flow back to the controller through widget listeners, and
 * controller update listeners let grouped fields wipe their stored values when quantity or price
 * change. init() must run before refresh(), and clear() tears everything down so the next refresh
 * builds the form again.
 */
package ch.torsatec.mdc.reporting.position;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.common.mdcinterface.InventoryBookings;
import ch.torsatec.common.mdcinterface.LocationType;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ProductType;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.common.widget.MdcStandardText;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.barcode.BarcodeItem;
import ch.torsatec.mdc.reporting.barcode.BarcodeReaderException;
import ch.torsatec.mdc.reporting.views.Barcode;
import ch.torsatec.mdc.reporting.views.BooleanFld;
import ch.torsatec.mdc.reporting.views.ClickableTextNoLabel;
import ch.torsatec.mdc.reporting.views.ClickableTextWithLabel;
import ch.torsatec.mdc.reporting.views.Counter;
import ch.torsatec.mdc.reporting.views.DateWithLabel;
import ch.torsatec.mdc.reporting.views.EditTextNoLabel;
import ch.torsatec.mdc.reporting.views.EditTextWithLabel;
import ch.torsatec.mdc.reporting.views.LocationFld;
import ch.torsatec.mdc.reporting.views.NumericWide;
import ch.torsatec.mdc.reporting.views.PriceCalculation;
import ch.torsatec.mdc.reporting.views.QuantityCalculation1;
import ch.torsatec.mdc.reporting.views.QuantityCalculation2;
import ch.torsatec.mdc.reporting.views.SpinnerNoLabel;
import ch.torsatec.mdc.reporting.views.SpinnerWithLabel;
import ch.torsatec.mdc.reporting.views.TextNoLabel;
import ch.torsatec.mdc.reporting.views.TextWithLabel;
import ch.torsatec.mdc.reporting.views.TruckWeights;
import ch.torsatec.mdc.reporting.views.WorkTime;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The widgets it builds are reachable only through the layout's children and the closures stored
 * in updateHandlers. The boolean flags below record which one-time widgets already exist, and
 * clear() resets all of them together.
 */
public class PositionDetailView extends LinearLayout {

    /**
     * Input masks are regular expressions handed to the text widgets; each _M variant adds an
     * optional leading minus. The integer masks allow up to 10 digits, so "-1234567890" matches
     * only the _M form and "12345678901" matches neither.
     */
    static final String INPUT_MASK_INTEGER = "^\\d{0,10}$";
    static final String INPUT_MASK_INTEGER_M = "^-?\\d{0,10}$"; // m = minus
    /**
     * The decimal masks allow up to 8 integer digits and up to 3 fraction digits, e.g.
     * "12345678.125". The Q masks, used for quantity and price, narrow this to 6 and 2 digits,
     * e.g. "123456.75".
     */
    static final String INPUT_MASK_DECIMAL = "^?\\d{0,8}(\\.\\d{0,3})?$";
    static final String INPUT_MASK_DECIMAL_M = "^-?\\d{0,8}(\\.\\d{0,3})?$";
    static final String INPUT_MASK_DECIMALQ = "^?\\d{0,6}(\\.\\d{0,2})?$";
    static final String INPUT_MASK_DECIMALQ_M = "^-?\\d{0,6}(\\.\\d{0,2})?$";

    /**
     * Pattern of day.month.year followed by 24-hour hours:minutes.
     */
    static final DateFormat TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Formats and parses whole numbers with grouping separators and no fraction digits. With
     * default-locale symbols where the comma groups digits, the text "1,234" parses to 1234.
     */
    static final NumberFormat INTEGER_FORMAT = new DecimalFormat("#,###,###,##0;-#,###,###,##0");
    /**
     * Quantity format with at most two fraction digits: 3.0 shows as "3" and 1234.567 as
     * "1,234.57" when the default locale groups with commas. It also parses quantity and price
     * input.
     */
    static final NumberFormat DECIMAL_FORMATQ = new DecimalFormat("###,##0.##;-###,##0.##");
    /**
     * General decimal format with at most three fraction digits, used to show and parse decimal
     * config values, e.g. 0.1234 shows as "0.123".
     */
    static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("##,###,##0.###;-##,###,##0.###");

    /**
     * Sort keys for the fixed fields. Config-driven fields carry their own configured priority in
     * the same tag, so a config value with priority 150 lands between quantity (100) and price
     * (200). The values 10000 and 10100 keep EAN and location after every config field with a
     * smaller priority.
     */
    private static final short PRIO_PRODUCT = 0;
    private static final short PRIO_QUANTITY = 100;
    private static final short PRIO_PRICE = 200;
    private static final short PRIO_DISCOUNT = 210;
    private static final short PRIO_EAN = 10000;
    private static final short PRIO_LOCATION = 10100;

    /**
     * Values stored under R.id.tag_name for the fixed fields. The controller update listeners
     * below compare the incoming field tag with NAME_QUANTITY or NAME_PRICE to decide when grouped
     * widgets reset their stored values.
     */
    protected static final String NAME_QUANTITY = "--quantity";
    protected static final String NAME_PRICE = "--price";
    protected static final String NAME_DISCOUNT = "--discount";
    protected static final String NAME_EAN = "--ean";
    protected static final String NAME_PRODUCT = "--product";
    protected static final String NAME_LOCATION = "--location";

    private static final String TAG = PositionDetailView.class.getSimpleName();

    /**
     * Price-per-unit display format with exactly two fraction digits: 12.5 shows as "12.50" and
     * 1234 as "1,234.00" when the default locale groups with commas.
     */
    static final NumberFormat PRICE_FORMAT = new DecimalFormat("###,##0.00;-###,##0.00");

    /**
     * Read only while widgets are being created, so it must be set before the refresh() that
     * builds the fields. A later change affects only widgets built after the next clear().
     */
    private boolean useFullscreenLayouts = false;

    /**
     * Both are set by init(). refresh(), the click listeners and clear() dereference them, so
     * init() has to come first.
     */
    PositionDetailController controller;
    MdcKeyboard keyboard;

    /**
     * isProductInitialized guards the single product field, which is built even while the product
     * choice is pending. isInitialized guards the remaining fields and the one-time keyboard
     * registration.
     */
    private boolean isProductInitialized = false;
    private boolean isInitialized = false;
    /**
     * Id of the position this view shows. refresh() ignores data whose URI ends in another id, and
     * the value becomes -1 after a refresh with missing data.
     */
    private long positionId;

    /**
     * One handler per built widget, appended as the widgets are created. Each refresh() runs them
     * in insertion order to push the current PositionData into the widgets; clear() empties the
     * list.
     */
    private final List<UpdateHandler> updateHandlers = new ArrayList<>();

    /**
     * Several config editors map to one composite widget; for example, three price calculation
     * editors share one widget. The first of those editors builds it and sets the flag, and later
     * ones return null, so the widget is added once. The flag is set before the required configs
     * are checked, so a failed build is not retried until clear().
     */
    private boolean priceCalcFieldsCreated = false;
    private boolean quantityCalc1FieldsCreated = false;
    private boolean quantityCalc2FieldsCreated = false;
    private boolean worktimeFieldsCreated = false;
    private boolean counterFieldsCreated = false;
    private boolean truckFieldsCreated = false;

    /**
     * Holds the truck weighing widget once it is built, so updateWeight() can forward readings to
     * it.
     */
    private TruckWeights truckWeights;

    /**
     * Barcode listeners this view registered with the controller, kept so clear() unregisters
     * exactly these and no others.
     */
    private List<PositionDetailController.BarcodeListener> barcodeListener =
            new ArrayList<>();

    /**
     * Standard view constructors. No field exists until init() and a refresh() with data have run.
     */
    public PositionDetailView(Context context) {
        super(context);
    }

    public PositionDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the collaborators and the expected position id without building anything; the first
     * refresh() with matching data builds the form.
     */
    protected void init(long positionId,
                        PositionDetailController controller,
                        MdcKeyboard keyboard) {

        this.controller = controller;
        this.keyboard = keyboard;
        this.positionId = positionId;

    }

    /**
     * Switches only the expected position id. Widgets and handlers stay, so unless clear() ran
     * first, the next refresh() for the new id reuses the existing fields and just re-runs their
     * handlers.
     */
    protected void reInit(long positionId) {
        this.positionId = positionId;
    }

    /**
     * Entry point for newly loaded data, and the order of steps matters. The product field is
     * built before the pending-product check, so a position still waiting for its product shows
     * only that field. The remaining fields are added before the handlers run. Keyboard
     * registration comes last, after the fields exist and hold values.
     */
    protected void refresh(final LoadContractTask.ContractData contractData,
                           final LoadPositionTask.PositionData positionData,
                           boolean isContractChange) {

        // The container inside the inflated layout; visibility and child views are managed on it,
        // not on this view itself.
        ViewGroup ll = (ViewGroup) findViewById(R.id.positionDetail);

        // Missing data hides the form and resets all state through clear(). With positionId at -1,
        // data for any real position then fails the id check until init() or reInit() sets a new
        // id.
        if (positionData == null || contractData == null) {
            Log.d(TAG, "positionData was null");
            ll.setVisibility(View.INVISIBLE);
            positionId = -1L;
            clear();
            return;
        }

        // Drops results of loads issued for another position: after reInit(7), a late result for
        // position 5 is ignored. Long.parseLong throws if the URI's last segment is not numeric.
        if (Long.parseLong(positionData.getPositionUri().getLastPathSegment()) != positionId) {
            Log.w(TAG, "refresh for different position");
            return;
        }

        ll.setVisibility(View.VISIBLE);

        Log.d(TAG, "refresh " + positionData.getPositionUri());


        // create product field once
        if (!isProductInitialized) {
            // Added directly instead of through the priority sort, and before everything else, so
            // it stays the first child. It is built once per clear() cycle, so its kind (clickable
            // chooser or editable name) is fixed by the state seen at this first refresh.
            ll.addView(createProductField(contractData, positionData));
            isProductInitialized = true;
        }

        // The form is editable only when the position is OPEN and the contract's sync state is not
        // REJECTED. Handlers receive the negation as isReadOnly.
        final boolean isEditable = positionData.getPositionState() == Contracts.Position.PositionState.OPEN
                && contractData.getSyncState() != Contracts.Contract.SyncState.REJECTED;
        // On a first build only the product field's handler exists at this point. Returning here
        // skips child creation and keyboard registration, so both wait until a product is chosen.
        if (positionData.getPositionState() == Contracts.Position.PositionState.PENDING_PRODUCT_CHOICE) {
            // while the product is not chosen yet, only the existing fields are updated
            for (UpdateHandler uh : updateHandlers) {
                uh.handleUpdate(contractData, positionData, !isEditable);
            }
            return;

        }

        // The fields are built once; later refreshes only run the handlers below against the
        // existing widgets.
        if (!isInitialized) {
            final Collection<View> childViews = createChildViews(contractData, positionData);
            for (View v : childViews) {
                ll.addView(v);
            }
        }

        // now we update view contents
        Log.d(TAG, "amount: " + ts(positionData.getAmount())
                + " taxAmount: " + ts(positionData.getTaxAmount())
                + " discountAmount: " + ts(positionData.getDiscountAmount())
                + " baseAmount: " + ts(positionData.getBaseAmount()));

        // Every handler receives the same position-wide read-only flag and combines it with its
        // own config Need where the builder captured one.
        for (UpdateHandler uh : updateHandlers) {
            uh.handleUpdate(contractData, positionData, !isEditable);
        }

        // Registration and initial focus happen once, after the fields have been added and filled.
        if (!isInitialized) {
            keyboard.registerAdditionalView(this);
            keyboard.setFocusToFirst();
            isInitialized = true;
        }
    }

    /**
     * Null-safe toString for the amount debug line in refresh().
     */
    private String ts(Object obj) {
        if (obj == null) return "NULL";
        return obj.toString();
    }


    /**
     * Combines the fixed system fields with one widget per non-hidden config value, chosen by
     * config editor, and returns them sorted ascending by the Short in R.id.tag_prio.
     * Collections.sort is stable, so equal priorities keep insertion order: system fields first,
     * then config fields in getAll() order. Every view needs a Short tag_prio, or the comparator
     * throws.
     */
    private Collection<View> createChildViews(final LoadContractTask.ContractData contractData,
                                              final LoadPositionTask.PositionData positionData) {

        final ReportType reportType = contractData.getContractType().getReportType();

        final List<View> pendingViews = new ArrayList<>();
        pendingViews.addAll(createSystemFields(contractData, positionData));

        // Orders the system fields by priority before any config field is appended.
        Collections.sort(pendingViews, new Comparator<View>() {
            @Override
            public int compare(View v1, View v2) {
                // The casts require the tag to be a Short: the PRIO_* constants autobox to Short,
                // and config priorities must be stored the same way.
                final Short p1 = (Short) v1.getTag(R.id.tag_prio);
                final Short p2 = (Short) v2.getTag(R.id.tag_prio);
                return p1.compareTo(p2);
            }
        });

        // Walks every config value of the position; a value whose Need is HIDDEN for this report
        // type gets no widget at all.
        for (final ConfigData cfg : positionData.getConfigValues().getAll()) {
            Log.d(TAG, cfg.toString());

            if (cfg.getNeed(reportType) == Need.HIDDEN) {
                continue;
            }

            View v = null;
            // All editors of a composite widget route to the same builder, which builds on the
            // first hit and returns null after that. The counter1 count and stopwatch1 duration
            // values get plain unlabeled editors here, while their DETAILS entries get a separate
            // clickable summary field.
            switch (cfg.getConfigEditor()) {
                case STANDARD:
                case INTERVAL_BEGIN:
                case INTERVAL_END:
                    v = createStandardEditor(contractData, cfg, reportType);
                    break;
                case NUMERIC_WIDE:
                    v = createNumericWideField(cfg, reportType);
                    break;
                case STANDARD_NO_LABEL:
                case STOPWATCH1_DURATION:
                case COUNTER1_COUNT:
                    v = createStandardEditorNoLabel(cfg, reportType);
                    break;
                case PRICECALC_PRICEPURCHASE:
                case PRICECALC_MARGIN:
                case PRICECALC_EXCHANGERATE:
                    v = createPricecalcFields(positionData, reportType);
                    break;
                case QUANTITYCALC1_FIELD1:
                case QUANTITYCALC1_FIELD2:
                case QUANTITYCALC1_COEFFICIENT:
                    v = createQuantitycalc1Fields(positionData, reportType);
                    break;
                case QUANTITYCALC2_AREA:
                case QUANTITYCALC2_AREALDENSITY:
                case QUANTITYCALC2_PACKAGESIZE:
                case QUANTITYCALC2_COEFFICIENT:
                    v = createQuantitycalc2Fields(positionData, reportType);
                    break;
                case WORKTIME_START:
                case WORKTIME_END:
                case WORKTIME_BREAK:
                    v = createWorktimeFields(contractData, positionData, reportType);
                    break;
                case COUNTER_START:
                case COUNTER_END:
                case COUNTER_COEFFICIENT:
                    v = createCounterFields(positionData, reportType);
                    break;
                case COUNTER1_DETAILS:
                    v = createCounter1(positionData, reportType);
                    break;
                case COUNTER2_DETAILS:
                    v = createCounter2(positionData, reportType);
                    break;
                case STOPWATCH1_DETAILS:
                    v = createStopwatch1(positionData, reportType);
                    break;
                case STOPWATCH2_DETAILS:
                    v = createStopwatch2(positionData, reportType);
                    break;
                case TRUCK_ENTRY_TIME:
                case TRUCK_ENTRY_WEIGHT:
                case TRUCK_EXIT_TIME:
                case TRUCK_EXIT_WEIGHT:
                    v = createTruckWeightingFields(positionData);
                    break;
                case LOCATION:
                    v = createLocationField(cfg, reportType);
                    break;
                case TEXT:
                    v = createTextField(cfg, reportType, contractData.getContractType().getName());
                    break;
                case TEXT_SIMPLE:
                    v = createSimpleTextField(cfg, reportType, contractData.getContractType().getName());
                    break;
                case EMPLOYEE:
                    v = createEmployeeField(cfg, reportType);
                    break;
                case EMPLOYEE_PARTNER:
                    v = createEmployeeOfPartnerField(contractData.getPartnerId(), cfg, reportType);
                    break;
                case BARCODE_EAN128:
                    v = createBarcodeField(cfg, BarcodeItem.BarcodeType.EAN_128);
                    break;
                case BARCODE_DATAMATRIX:
                    v = createBarcodeField(cfg, BarcodeItem.BarcodeType.DATA_MATRIX);
                    break;
                case PRODUCTREFERENCE_REF:
                    v = createProductreferenceField(cfg, reportType);
                    break;
                case MULTIPOS_PRODUCT:
                    v = createMultiposField(cfg);
                    break;
                case SUMM1D:
                    v = createSumm1d(cfg, reportType);
                    break;
                case SUMM2D:
                    v = createSumm2d(cfg, reportType);
                    break;
                case STABLE:
                    v = createStableField(positionData, contractData.getPartnerId(), cfg, reportType);
                    break;
            }

            // A null result is only logged. Causes include a wrong data type, missing companion
            // configs, an already built composite, or an editor with no case in the switch.
            if (v != null) {
                pendingViews.add(v);
            } else {
                Log.d(TAG, "no editor created for " + cfg.toString());
            }

        }

        // Final ordering for the container, e.g. system quantity at 100, a config field at 150 and
        // price at 200 appear in that order.
        Collections.sort(pendingViews, new Comparator<View>() {
            @Override
            public int compare(View v1, View v2) {
                final Short p1 = (Short) v1.getTag(R.id.tag_prio);
                final Short p2 = (Short) v2.getTag(R.id.tag_prio);
                return p1.compareTo(p2);
            }
        });

        return pendingViews;
    }

    /**
     * Offers the partner's stable locations as a spinner mapping name to EAN, labeled or not
     * depending on whether the config has a label. Configs that are not STRING get no widget. The
     * handler rebuilds the choices and clears the stored value when the contract's partner
     * changes.
     */
    private View createStableField(LoadPositionTask.PositionData positionData, final String partnerId, final ConfigData cfg, ReportType reportType) {

        if (cfg.getDataType() != DataType.STRING) {
            return null;
        }

        final Need need = cfg.getNeed(reportType);
        final Map<String, Object> stableEans = buildStableValueMap(positionData, partnerId);

        if (cfg.getLabel() != null) {

            final SpinnerWithLabel v = new SpinnerWithLabel(getContext(), stableEans, cfg.getDataType(), useFullscreenLayouts);
            v.setLabel(cfg.getLabel());
            v.setTag(R.id.tag_prio, cfg.getPriority());
            v.setTag(R.id.tag_name, cfg.getConfigType());
            v.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Object obj) {
                    // A selection of the "NULL" string is stored as null, the same convention the
                    // employee spinners use for their blank entry.
                    controller.updateConfigValue(
                            cfg.getConfigType(),
                            cfg.getDataType(),
                            cfg.getUri(),
                            cfg.getConfigEditor(),
                            (obj == null || obj.equals("NULL")) ? null : obj);
                }
            });

            // UH starts with the partner id the choices were built for. The lastPartnerId.equals
            // call below requires that id to be non-null.
            updateHandlers.add(new UH(partnerId) {
                @Override
                public void handleUpdate(final LoadContractTask.ContractData contractData,
                                         final LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                    // When the partner differs from the one last built for, the stored value is
                    // wiped through the controller, the choices are rebuilt for the new partner
                    // and the partner is remembered. The current value is not pushed into the
                    // spinner on that pass.
                    if (!lastPartnerId.equals(contractData.getPartnerId())) {
                        controller.updateConfigValue(
                                cfg.getConfigType(),
                                cfg.getDataType(),
                                cfg.getUri(),
                                cfg.getConfigEditor(),
                                null);
                        Map<String, Object> values =
                                buildStableValueMap(positionData, contractData.getPartnerId());
                        v.updateValueMap(values);
                        lastPartnerId = contractData.getPartnerId();
                    } else {
                        // Same partner: show the stored EAN, read-only if the config's Need is
                        // READONLY or the whole position is read-only.
                        v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                (need == Need.READONLY) || isReadOnly);
                    }
                }
            });

            return v;
        } else {
            // The same behaviour as the labeled branch, using the unlabeled spinner.
            final SpinnerNoLabel v = new SpinnerNoLabel(getContext(), stableEans, cfg.getDataType());
            v.setTag(R.id.tag_prio, cfg.getPriority());
            v.setTag(R.id.tag_name, cfg.getConfigType());
            v.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Object obj) {
                    controller.updateConfigValue(
                            cfg.getConfigType(),
                            cfg.getDataType(),
                            cfg.getUri(),
                            cfg.getConfigEditor(),
                            (obj == null || obj.equals("NULL")) ? null : obj);
                }
            });

            // Partner change handling identical to the labeled branch: wipe the stored value,
            // rebuild choices, remember the partner.
            updateHandlers.add(new UH(partnerId) {
                @Override
                public void handleUpdate(final LoadContractTask.ContractData contractData,
                                         final LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                    if (!lastPartnerId.equals(contractData.getPartnerId())) {
                        controller.updateConfigValue(
                                cfg.getConfigType(),
                                cfg.getDataType(),
                                cfg.getUri(),
                                cfg.getConfigEditor(),
                                null);
                        Map<String, Object> values =
                                buildStableValueMap(positionData, contractData.getPartnerId());
                        v.updateValueMap(values);
                        lastPartnerId = contractData.getPartnerId();
                    } else {
                        v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                (need == Need.READONLY) || isReadOnly);
                    }
                }
            });


            return v;
        }
    }

    /**
     * Queries the partner's stable locations sorted by name, comparing locationType with the enum
     * ordinal as a decimal string, and maps each name to its EAN. The LinkedHashMap keeps that
     * name order for the spinner. A repeated name keeps its first position but takes the later
     * EAN.
     */
    private Map<String, Object> buildStableValueMap(LoadPositionTask.PositionData positionData, String partnerId) {
        final LinkedHashMap<String, Object> stableEans = new LinkedHashMap<>();
        final ContentResolver contentResolver = getContext().getContentResolver();
        final Cursor cursor = contentResolver.query(Products.Location.CONTENT_URI,
                new String[]{"ean", "name"},
                "ofBusinessId = ? AND locationType = ?",
                new String[]{partnerId, Integer.toString(LocationType.STABLE.ordinal())},
                "name asc");

        try {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(1);
                final String ean = cursor.getString(0);
                // Leaves out the stable whose EAN equals the EAN of the product's first location.
                // A product without locations excludes nothing.
                if (positionData.getProduct().getLocations().length > 0
                        && positionData.getProduct().getLocations()[0].getEan().equals(ean)) {
                    continue;
                }
                stableEans.put(name, ean);
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable t) {
                    // shouln't happen
                }
            }
        }
        return stableEans;
    }

    /**
     * Builds a clickable line that shows the quantity in front of the config label. A click
     * reaches controller.multiposClick() only when the field is not read-only.
     */
    private View createMultiposField(final ConfigData cfg) {

        final ClickableTextNoLabel v = new ClickableTextNoLabel(getContext(), R.layout.fld_clickable_text_no_label1);
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setOnClickListener((view) -> {
            if (!v.isReadOnly()) {
                controller.multiposClick();
            }
        });

        // Hidden while the config value is null. Otherwise the quantity is truncated to a whole
        // number, so 12.7 becomes 12. With maxLen 10 the line reads "12! " plus the label, and a
        // quantity of 5 reads "5 " plus the label. Editability comes from the quantity, not from
        // isReadOnly: a null quantity shows only the label, read-only.
        updateHandlers.add((initialData, positionData, isReadOnly) -> {
            final String value = (String) positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
            if (value == null) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
                boolean isReadonly = positionData.getQuantity() == null;
                String qty = "";
                if (positionData.getQuantity() != null) {
                    Long qtyAsLong = positionData.getQuantity().longValue();
                    String qtyAsString = Long.toString(qtyAsLong);
                    if (cfg.getMaxLen() != null && qtyAsLong > cfg.getMaxLen()) {
                        qtyAsString += "! ";
                        isReadonly = false;
                    } else {
                        qtyAsString += " ";
                    }
                    qty = qtyAsString;
                }
                v.setText(qty + cfg.getLabel(), isReadonly);
            }
        });

        return v;
    }

    /**
     * Clickable details summary for counter 1. It needs a STRING details config and an INTEGER
     * count config with a unit, otherwise no widget is built. A click on an editable field drops
     * keyboard focus and opens the counter through the controller.
     */
    private View createCounter1(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        final ConfigData cfgDetails = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER1_DETAILS);
        final ConfigData cfgCount = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER1_COUNT);
        if (cfgDetails == null
                || cfgDetails.getDataType() != DataType.STRING
                || cfgCount == null
                || cfgCount.getDataType() != DataType.INTEGER
                || cfgCount.getUom() == null) {
            Log.w(TAG, "invalid or missing field for counter");
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label2);
        v.setLabel(cfgDetails.getLabel());
        v.setTag(R.id.tag_prio, cfgDetails.getPriority());
        v.setTag(R.id.tag_name, cfgDetails.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!v.isReadOnly()) {
                    keyboard.clearFocus();
                    controller.counter1Click();
                }
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(final LoadContractTask.ContractData contractData,
                                     final LoadPositionTask.PositionData positionData,
                                     final boolean isReadOnly) {

                // getWithType must find the details config on every refresh. The summary is
                // read-only per its Need or the position state.
                final ConfigData cfgData = positionData.getConfigValues().getWithType(cfgDetails.getConfigType());
                final String value = (String) cfgData.getValue();
                v.setText(value, cfgDetails.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        // A change reported for the COUNTER1_COUNT editor blanks the summary in the UI. It also
        // writes null into the details row's stringValue column directly through the content
        // resolver, bypassing the controller.
        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (ce == ConfigEditor.COUNTER1_COUNT) {
                    v.setText(null, v.isReadOnly());

                    // reset in db!
                    final ContentValues cv = new ContentValues();
                    cv.putNull("stringValue");
                    getContext().getContentResolver().update(
                            cfgDetails.getUri(),
                            cv,
                            null,
                            null);

                }
            }
        });


        return v;
    }

    /**
     * Like counter 1, but only a STRING details config is required. The summary resets when the
     * quantity field changes instead of when a count value changes.
     */
    private View createCounter2(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        final ConfigData cfgDetails = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER2_DETAILS);
        if (cfgDetails == null
                || cfgDetails.getDataType() != DataType.STRING) {
            Log.w(TAG, "invalid or missing field for counter");
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label2);
        v.setLabel(cfgDetails.getLabel());
        v.setTag(R.id.tag_prio, cfgDetails.getPriority());
        v.setTag(R.id.tag_name, cfgDetails.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!v.isReadOnly()) {
                    keyboard.clearFocus();
                    controller.counter2Click();
                }
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(final LoadContractTask.ContractData contractData,
                                     final LoadPositionTask.PositionData positionData,
                                     final boolean isReadOnly) {

                final ConfigData cfgData = positionData.getConfigValues().getWithType(cfgDetails.getConfigType());
                final String value = (String) cfgData.getValue();
                v.setText(value, cfgDetails.getNeed(reportType) == Need.READONLY || isReadOnly);
            }
        });

        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                // fieldTag.equals requires the controller to pass a non-null tag.
                if (fieldTag.equals(NAME_QUANTITY)) {
                    v.setText(null, v.isReadOnly());

                    // reset in db!
                    final ContentValues cv = new ContentValues();
                    cv.putNull("stringValue");
                    getContext().getContentResolver().update(
                            cfgDetails.getUri(),
                            cv,
                            null,
                            null);

                }
            }
        });

        return v;
    }

    /**
     * Clickable STRING summary opened through summ2dClick() when not read-only. Like the counter
     * summaries, it shows its stored text and is reset in the UI and the database whenever the
     * quantity changes.
     */
    private View createSumm2d(final ConfigData cfg, final ReportType reportType) {
        if (cfg.getDataType() != DataType.STRING) {
            Log.w(TAG, "invalid field for summ1d");
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label2);
        v.setLabel(cfg.getLabel());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!v.isReadOnly()) {
                    keyboard.clearFocus();
                    controller.summ2dClick();
                }
            }
        });


        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                // The summary text is the config's stored string; the read-only state combines the
                // captured report type's Need with the position flag.
                final ConfigData cfgData = positionData.getConfigValues().getWithType(cfg.getConfigType());
                final String value = (String) cfgData.getValue();
                v.setText(value, cfg.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        // A quantity change invalidates the stored summary: it is blanked on screen and its
        // stringValue is nulled directly in the database.
        controller.addUpdateListener(new PositionDetailController.UpdateListener() {

            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (fieldTag.equals(NAME_QUANTITY)) {
                    v.setText(null, v.isReadOnly());

                    // reset in db!
                    final ContentValues cv = new ContentValues();
                    cv.putNull("stringValue");
                    getContext().getContentResolver().update(
                            cfg.getUri(),
                            cv,
                            null,
                            null);
                }
            }
        });

        return v;
    }

    /**
     * Counterpart of the summ2d field that opens through summ1dClick(). It has the same
     * STRING-only rule, the same display from the stored value and the same reset on every
     * quantity change.
     */
    private View createSumm1d(final ConfigData cfg, final ReportType reportType) {

        if (cfg.getDataType() != DataType.STRING) {
            Log.w(TAG, "invalid field for summ1d");
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label2);
        v.setLabel(cfg.getLabel());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!v.isReadOnly()) {
                    keyboard.clearFocus();
                    controller.summ1dClick();
                }
            }
        });


        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final ConfigData cfgData = positionData.getConfigValues().getWithType(cfg.getConfigType());
                final String value = (String) cfgData.getValue();
                v.setText(value, cfg.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        // Reset on quantity change, writing null to the row's stringValue through the content
        // resolver.
        controller.addUpdateListener(new PositionDetailController.UpdateListener() {

            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (fieldTag.equals(NAME_QUANTITY)) {
                    v.setText(null, v.isReadOnly());

                    // reset in db!
                    final ContentValues cv = new ContentValues();
                    cv.putNull("stringValue");
                    getContext().getContentResolver().update(
                            cfg.getUri(),
                            cv,
                            null,
                            null);
                }
            }
        });

        return v;
    }


    /**
     * Builds the single truck weighing widget from four truck configs: entry weight, exit weight,
     * entry time and exit time. If any of them is missing, it logs and returns null. The flag is
     * already set at that point, so the other truck editors do not retry the build.
     */
    private View createTruckWeightingFields(LoadPositionTask.PositionData positionData) {

        if (truckFieldsCreated) {
            return null;
        }
        truckFieldsCreated = true;

        final ConfigData cfgEntryWeight = positionData.getConfigValues().getWithEditor(ConfigEditor.TRUCK_ENTRY_WEIGHT);
        final ConfigData cfgExitWeight = positionData.getConfigValues().getWithEditor(ConfigEditor.TRUCK_EXIT_WEIGHT);

        final ConfigData cfgEntryTime = positionData.getConfigValues().getWithEditor(ConfigEditor.TRUCK_ENTRY_TIME);
        final ConfigData cfgExitTime = positionData.getConfigValues().getWithEditor(ConfigEditor.TRUCK_EXIT_TIME);

        if (cfgEntryWeight == null
                || cfgExitWeight == null
                || cfgEntryTime == null
                || cfgExitTime == null) {
            Log.w(TAG, "missing field for truckWeighting");
            return null;
        }

        // Priority and name come from the entry weight config, whichever truck editor triggered
        // the build.
        final TruckWeights v = new TruckWeights(getContext(), useFullscreenLayouts);
        v.setTag(R.id.tag_prio, cfgEntryWeight.getPriority());
        v.setTag(R.id.tag_name, cfgEntryWeight.getConfigType());
        v.setUom(positionData.getUom());
        // The controller receives both weights together with all four row URIs in one call.
        v.setChangeListener(new TruckWeights.ChangeListener() {
            @Override
            public void onValuesChanged(Double entryWeight, Double exitWeight) {
                controller.truckWeightChanged(entryWeight,
                        cfgEntryWeight.getUri(),
                        cfgEntryTime.getUri(),
                        exitWeight,
                        cfgExitWeight.getUri(),
                        cfgExitTime.getUri());
            }
        });

        // Kept for updateWeight().
        truckWeights = v;

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                // Values come from the current PositionData. Only the position-wide read-only flag
                // applies here; the configs' Need is not consulted.
                final ConfigData entryWeightData = positionData.getConfigValues().getWithEditor(ConfigEditor.TRUCK_ENTRY_WEIGHT);
                final ConfigData exitWeightData = positionData.getConfigValues().getWithEditor(ConfigEditor.TRUCK_EXIT_WEIGHT);

                v.setValues((Double) entryWeightData.getValue(), (Double) exitWeightData.getValue(), isReadOnly);

            }
        });

        // A quantity change empties the widget and writes null into decimalValue on all four truck
        // rows, the two time rows included.
        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (NAME_QUANTITY.equals(fieldTag)) {
                    // clear values in UI
                    v.clearValues();

                    // remove in db
                    final ContentResolver resolver = getContext().getContentResolver();
                    final ContentValues cv = new ContentValues();
                    cv.putNull("decimalValue");
                    resolver.update(
                            cfgEntryWeight.getUri(),
                            cv,
                            null,
                            null);
                    resolver.update(
                            cfgExitWeight.getUri(),
                            cv,
                            null,
                            null);
                    resolver.update(
                            cfgEntryTime.getUri(),
                            cv,
                            null,
                            null);
                    resolver.update(
                            cfgExitTime.getUri(),
                            cv,
                            null,
                            null);
                }
            }
        });

        return v;
    }

    /**
     * Forwards a new weight reading to the truck widget only when that widget exists and the form
     * is visible; otherwise the reading is dropped.
     */
    public void updateWeight(double newWeight) {
        if (truckWeights != null
                && ((ViewGroup) findViewById(R.id.positionDetail)).getVisibility()
                == VISIBLE) {
            truckWeights.updateWeight(newWeight);
        }
    }

    /**
     * Builds the start/end counter widget, which needs both start and end configs. The coefficient
     * config is optional and is forwarded with every change. Units are shown only when both start
     * and end configs define one.
     */
    private View createCounterFields(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        if (counterFieldsCreated) {
            return null;
        }
        counterFieldsCreated = true;

        final ConfigData cfgStart = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER_START);
        final ConfigData cfgEnd = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER_END);
        final ConfigData cfgCoeff = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER_COEFFICIENT);

        if (cfgStart == null
                || cfgEnd == null) {
            Log.w(TAG, "missing field for counter");
            return null;
        }

        final boolean hasUom = cfgStart.getUom() != null && cfgEnd.getUom() != null;
        final Counter v = new Counter(getContext(), hasUom, useFullscreenLayouts);
        v.setTag(R.id.tag_prio, cfgStart.getPriority());
        // Focus order uses ten times the priority, so priority 40 gives 400.
        v.setFocusPrio(cfgStart.getPriority() * 10);
        v.setTag(R.id.tag_name, cfgStart.getConfigType());
        v.setLabels(
                cfgStart.getLabel() != null ? cfgStart.getLabel() : cfgStart.getConfigType(),
                cfgEnd.getLabel() != null ? cfgEnd.getLabel() : cfgEnd.getConfigType());
        if (hasUom) {
            v.setUoms(cfgStart.getUom(), cfgEnd.getUom());
        }

        v.setChangeListener(new Counter.ChangeListener() {
            @Override
            public void onValuesChanged(Double startCount, Double endCount) {
                // The coefficient comes from the ConfigData captured when the widget was built,
                // and is null when no coefficient config exists.
                controller.counterParamsChanged(startCount,
                        cfgStart.getUri(),
                        endCount,
                        cfgEnd.getUri(),
                        cfgCoeff != null ? (Double) cfgCoeff.getValue() : null);
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final ConfigData cfgDataStart = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER_START);
                final ConfigData cfgDataEnd = positionData.getConfigValues().getWithEditor(ConfigEditor.COUNTER_END);

                // Start and end each get their own read-only flag from their own Need combined
                // with the position flag.
                v.setValues((Double) cfgDataStart.getValue(),
                        cfgDataStart.getNeed(reportType) == Need.READONLY || isReadOnly,
                        (Double) cfgDataEnd.getValue(),
                        cfgDataEnd.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                // On a quantity change the widget is cleared entirely. Only the start and end rows
                // that count as input for this report type are nulled in the database.
                if (NAME_QUANTITY.equals(fieldTag)) {
                    // clear values in UI
                    v.clearValues();

                    // remove in db
                    final ContentResolver resolver = getContext().getContentResolver();
                    final ContentValues cv = new ContentValues();
                    cv.putNull("decimalValue");
                    if (cfgStart.isInput(reportType)) {
                        resolver.update(
                                cfgStart.getUri(),
                                cv,
                                null,
                                null);
                    }
                    if (cfgEnd.isInput(reportType)) {
                        resolver.update(
                                cfgEnd.getUri(),
                                cv,
                                null,
                                null);
                    }
                }
            }
        });

        return v;
    }

    /**
     * STRING details summary for stopwatch 2, opened through stopWatch2Click() when editable. It
     * is reset in the UI and the database on quantity changes, like the counter 2 summary.
     */
    private View createStopwatch2(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        final ConfigData cfgDetails = positionData.getConfigValues().getWithEditor(ConfigEditor.STOPWATCH2_DETAILS);
        if (cfgDetails == null
                || cfgDetails.getDataType() != DataType.STRING) {
            Log.w(TAG, "invalid or missing field for stopwatch");
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label2);
        v.setLabel(cfgDetails.getLabel());
        v.setTag(R.id.tag_prio, cfgDetails.getPriority());
        v.setTag(R.id.tag_name, cfgDetails.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!v.isReadOnly()) {
                    keyboard.clearFocus();
                    controller.stopWatch2Click();
                }
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(final LoadContractTask.ContractData contractData,
                                     final LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                // Reads the stored summary text on every refresh and applies its Need for the
                // captured report type.
                final ConfigData cfgData = positionData.getConfigValues().getWithType(cfgDetails.getConfigType());
                final String value = (String) cfgData.getValue();
                v.setText(value, cfgDetails.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (fieldTag.equals(NAME_QUANTITY)) {
                    v.setText(null, v.isReadOnly());

                    // reset in db!
                    final ContentValues cv = new ContentValues();
                    cv.putNull("stringValue");
                    getContext().getContentResolver().update(
                            cfgDetails.getUri(),
                            cv,
                            null,
                            null);

                }
            }
        });

        return v;
    }

    /**
     * Details summary for stopwatch 1. It requires a STRING details config and a DECIMAL duration
     * config with a unit. The summary resets whenever the duration value changes rather than the
     * quantity.
     */
    private View createStopwatch1(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        final ConfigData cfgDetails = positionData.getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DETAILS);
        final ConfigData cfgDuration = positionData.getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DURATION);
        if (cfgDetails == null
                || cfgDetails.getDataType() != DataType.STRING
                || cfgDuration == null
                || cfgDuration.getDataType() != DataType.DECIMAL
                || cfgDuration.getUom() == null) {
            Log.w(TAG, "invalid or missing field for stopwatch");
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label2);
        v.setLabel(cfgDetails.getLabel());
        v.setTag(R.id.tag_prio, cfgDetails.getPriority());
        v.setTag(R.id.tag_name, cfgDetails.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!v.isReadOnly()) {
                    keyboard.clearFocus();
                    controller.stopWatch1Click();
                }
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final ConfigData cfgData = positionData.getConfigValues().getWithType(cfgDetails.getConfigType());
                final String value = (String) cfgData.getValue();
                v.setText(value, cfgDetails.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                // Compared by editor, so any update that reports the STOPWATCH1_DURATION editor
                // triggers the reset, whatever its field tag.
                if (ce == ConfigEditor.STOPWATCH1_DURATION) {
                    v.setText(null, v.isReadOnly());

                    // reset in db!
                    final ContentValues cv = new ContentValues();
                    cv.putNull("stringValue");
                    getContext().getContentResolver().update(
                            cfgDetails.getUri(),
                            cv,
                            null,
                            null);

                }
            }
        });

        return v;
    }

    /**
     * Config-driven location picker for STRING configs. The selection is stored as this config's
     * value, unlike the system location field, which goes through locationChanged().
     */
    private View createLocationField(final ConfigData cfg, ReportType reportType) {

        if (cfg.getDataType() != DataType.STRING) {
            return null;
        }

        final LocationFld v = new LocationFld(getContext());

        // Falls back to the config type as label when none is configured, the same rule most
        // builders here use.
        v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());

        v.setOnItemSelectedListener(new LocationFld.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String selectedValue) {
                controller.updateConfigValue(
                        cfg.getConfigType(),
                        cfg.getDataType(),
                        cfg.getUri(),
                        cfg.getConfigEditor(),
                        selectedValue);
            }
        });

        // Need is evaluated once at build time. A different Need arriving in later data has no
        // effect until the fields are rebuilt after clear().
        final Need need = cfg.getNeed(reportType);
        updateHandlers.add(new UpdateHandler() {
            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final String value = (String) positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
                v.setValue(value, (need == Need.READONLY) || isReadOnly);
            }
        });

        return v;
    }

    /**
     * Clickable STRING field whose editing happens outside this view. A click on an editable field
     * hands the config type to controller.textFieldClick(), and the handler only mirrors the
     * stored text.
     */
    private View createTextField(final ConfigData cfg, final ReportType reportType, final String label) {

        if (cfg.getDataType() != DataType.STRING) {
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label);
        v.setLabel(cfg.getLabel());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!v.isReadOnly()) {
                    controller.textFieldClick(cfg.getConfigType());
                }
            }
        });

        final Need need = cfg.getNeed(reportType);
        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final ConfigData configData = positionData.getConfigValues().getWithType(cfg.getConfigType());
                final String value = (String) configData.getValue();
                v.setText(value, (need == Need.READONLY) || isReadOnly);
            }

        });

        return v;
    }

    /**
     * Inline editable STRING field. Every text change is written through updateConfigValue, and a
     * null change is stored as null. The contract type name arrives as label and goes to the
     * widget's constructor.
     */
    private View createSimpleTextField(final ConfigData cfg, final ReportType reportType, final String label) {

        if (cfg.getDataType() != DataType.STRING) {
            return null;
        }

        final EditTextWithLabel v = new EditTextWithLabel(getContext(), label, useFullscreenLayouts);
        v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());

        // Each keystroke-level change is sent immediately; there is no buffering before the
        // controller.
        v.setOnTextChangedListener(new MdcStandardText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View editText, CharSequence newValue) {
                controller.updateConfigValue(
                        cfg.getConfigType(),
                        cfg.getDataType(),
                        cfg.getUri(),
                        cfg.getConfigEditor(),
                        newValue != null ? newValue.toString() : null);
            }
        });

        final Need need = cfg.getNeed(reportType);
        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final Object value = positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
                if (value != null) {
                    v.setText((String) value, (need == Need.READONLY) || isReadOnly);
                } else {
                    v.setText(null, (need == Need.READONLY) || isReadOnly);
                }
            }

        });

        return v;
    }

    /**
     * STRING field whose click is always forwarded with the current read-only flag. The displayed
     * text comes from the PRODUCTREFERENCE_NAME config, not from this config's own value.
     */
    private View createProductreferenceField(final ConfigData cfg, final ReportType reportType) {

        if (cfg.getDataType() != DataType.STRING) {
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
        v.setLabel(cfg.getLabel());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.productreferenceClick(cfg.getConfigType(), v.isReadOnly());
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                // The field is locked while a name is present and editable when there is none,
                // regardless of Need or the position's read-only flag.
                final Object value = positionData.getConfigValues().getWithEditor(ConfigEditor.PRODUCTREFERENCE_NAME) != null
                        ? positionData.getConfigValues().getWithEditor(ConfigEditor.PRODUCTREFERENCE_NAME).getValue()
                        : null;
                if (value != null) {
                    v.setText((String) value, true);
                } else {
                    v.setText(null, false);
                }
            }

        });

        return v;
    }
    
    /**
     * Barcode input for the given symbology. The widget's listener is recorded before it is added
     * to the controller, so clear() can remove it. A BarcodeReaderException is only logged and the
     * field is still returned.
     */
    private View createBarcodeField(final ConfigData cfg, BarcodeItem.BarcodeType barcodeType) {
        final Barcode v = new Barcode(getContext(), barcodeType, cfg.getMaxLen());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setLabel(cfg.getLabel());
        // A barcode is stored as its toString(); a null barcode stores null.
        v.setOnBarcodeChangedListener(newBarcode -> controller.updateConfigValue(
                cfg.getConfigType(),
                cfg.getDataType(),
                cfg.getUri(),
                cfg.getConfigEditor(),
                newBarcode != null ? newBarcode.toString() : null));
        final PositionDetailController.BarcodeListener barcodeListener = v.getBarcodeListener();
        this.barcodeListener.add(barcodeListener);
        try {
            controller.addBarcodeListener(barcodeListener);
        } catch (BarcodeReaderException e) {
            Log.w(TAG, "could not init barcode scanner ", e);
        }

        // The read-only state follows only the position state; the config's Need is not consulted
        // for barcodes.
        updateHandlers.add(new UpdateHandler() {

            private String lastId = null;
            private String lastName = null;

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final ConfigData configData = positionData.getConfigValues().getWithType(cfg.getConfigType());
                final String value = (String) configData.getValue();
                v.setText(value, isReadOnly);

            }

        });

        return v;
    }



    /**
     * Clickable employee field whose stored value is an id. Clicks go to
     * controller.employeeClick() together with the read-only flag, and the handler shows the
     * display name.
     */
    private View createEmployeeField(final ConfigData cfg, ReportType reportType) {

        if (cfg.getDataType() != DataType.STRING) {
            return null;
        }

        final ClickableTextWithLabel v = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
        v.setLabel(cfg.getLabel());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setOnClickListener(view -> controller.employeeClick(cfg.getConfigType(), v.isReadOnly()));

        final Need need = cfg.getNeed(reportType);
        updateHandlers.add(new UpdateHandler() {

            // Caches the last id and its display name, so the contact lookup runs only when the id
            // changes; two refreshes with id "42" look it up once.
            private String lastId = null;
            private String lastName = null;

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final ConfigData configData = positionData.getConfigValues().getWithType(cfg.getConfigType());
                final String value = (String) configData.getValue();

                // A null id shows empty text, and lastId becomes null, so the next non-null id is
                // looked up again.
                if (value == null) {
                    v.setText(null, (need == Need.READONLY) || isReadOnly);
                } else if (!value.equals(lastId)) {
                    lastName = Contacts.getDisplayName(value, getContext());
                    v.setText(lastName, (need == Need.READONLY) || isReadOnly);
                } else {
                    v.setText(lastName, (need == Need.READONLY) || isReadOnly);
                }
                lastId = value;

            }

        });

        return v;
    }

    /**
     * Spinner of the partner's employees, mapping display name to id, with a leading blank choice.
     * The handler rebuilds the choices and clears the stored employee when the contract's partner
     * changes.
     */
    private View createEmployeeOfPartnerField(final String partnerId, final ConfigData cfg, ReportType reportType) {

        if (cfg.getDataType() != DataType.STRING) {
            return null;
        }

        Need need = cfg.getNeed(reportType);
        // The initial choices come from the partner id passed at build time; later partners are
        // handled in the update handler.
        final Map<String, Object> values = buildEmployeeValueMap(Contacts.getEmployees(partnerId, getContext()));

        if (cfg.getLabel() != null) {

            final SpinnerWithLabel v = new SpinnerWithLabel(getContext(), values, cfg.getDataType(), useFullscreenLayouts);
            v.setLabel(cfg.getLabel());
            v.setTag(R.id.tag_prio, cfg.getPriority());
            v.setTag(R.id.tag_name, cfg.getConfigType());
            v.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Object obj) {
                    controller.updateConfigValue(
                            cfg.getConfigType(),
                            cfg.getDataType(),
                            cfg.getUri(),
                            cfg.getConfigEditor(),
                            (obj == null || obj.equals("NULL")) ? null : obj);
                }
            });

            updateHandlers.add(new UH(partnerId) {
                @Override
                public void handleUpdate(final LoadContractTask.ContractData contractData,
                                         final LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                    // Null-aware partner comparison: a change from null to an id, from an id to
                    // null or between ids counts as a change. Null to null is the only case
                    // treated as unchanged.
                    if (lastPartnerId == null ? contractData.getPartnerId() != null : !lastPartnerId.equals(contractData.getPartnerId())) {
                        controller.updateConfigValue(
                                cfg.getConfigType(),
                                cfg.getDataType(),
                                cfg.getUri(),
                                cfg.getConfigEditor(),
                                null);
                        final Map<String, Object> values = buildEmployeeValueMap(Contacts.getEmployees(contractData.getPartnerId(), getContext()));
                        v.updateValueMap(values);
                        lastPartnerId = contractData.getPartnerId();
                    } else {
                        // Unchanged partner: show the stored employee id in the spinner, read-only
                        // per Need or position state.
                        v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                (need == Need.READONLY) || isReadOnly);
                    }
                }
            });

            return v;

        } else {
            final SpinnerNoLabel v = new SpinnerNoLabel(getContext(), values, cfg.getDataType());
            v.setTag(R.id.tag_prio, cfg.getPriority());
            v.setTag(R.id.tag_name, cfg.getConfigType());
            v.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Object obj) {
                    controller.updateConfigValue(
                            cfg.getConfigType(),
                            cfg.getDataType(),
                            cfg.getUri(),
                            cfg.getConfigEditor(),
                            (obj == null || obj.equals("NULL")) ? null : obj);
                }
            });

            updateHandlers.add(new UH(partnerId) {
                @Override
                public void handleUpdate(final LoadContractTask.ContractData contractData,
                                         final LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                    // Same partner-change rule as the labeled spinner above.
                    if (lastPartnerId == null ? contractData.getPartnerId() != null : !lastPartnerId.equals(contractData.getPartnerId())) {
                        controller.updateConfigValue(
                                cfg.getConfigType(),
                                cfg.getDataType(),
                                cfg.getUri(),
                                cfg.getConfigEditor(),
                                null);
                        final Map<String, Object> values = buildEmployeeValueMap(Contacts.getEmployees(contractData.getPartnerId(), getContext()));
                        v.updateValueMap(values);
                        lastPartnerId = contractData.getPartnerId();
                    } else {
                        v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                (need == Need.READONLY) || isReadOnly);
                    }
                }
            });

            return v;
        }

    }

    /**
     * Copies the map into a TreeMap, so choices are sorted by display name, then adds a " " key
     * mapped to the "NULL" sentinel. A single space sorts before names starting with a letter or
     * digit, so the blank choice comes first: names Bravo and Alpha become " ", Alpha, Bravo.
     */
    private static Map<String, Object> buildEmployeeValueMap(Map<String, Object> values) {
        final TreeMap<String, Object> ret = new TreeMap<>(values);
        ret.put(" ", "NULL");
        return ret;
    }

    /**
     * Builds the start/end/break work time widget around the contract date. Start and end configs
     * are required. The break config is optional and, when present, supplies its value map of
     * choices to the widget.
     */
    private View createWorktimeFields(final LoadContractTask.ContractData contractData,
                                      final LoadPositionTask.PositionData positionData,
                                      final ReportType reportType) {

        if (worktimeFieldsCreated) {
            return null;
        }
        worktimeFieldsCreated = true;

        final ConfigData cfgStart = positionData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME_START);
        final ConfigData cfgEnd = positionData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME_END);
        final ConfigData cfgBreak = positionData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME_BREAK);

        if (cfgStart == null
                || cfgEnd == null) {
            Log.w(TAG, "missing field for worktime");
            return null;
        }

        final WorkTime v = new WorkTime(
                getContext(),
                contractData.getContractDate(),
                cfgBreak != null ? cfgBreak.getValueMap() : null);

        v.setTag(R.id.tag_prio, cfgStart.getPriority());
        v.setFocusPrio(cfgStart.getPriority() * 10);

        v.setTag(R.id.tag_name, cfgStart.getConfigType());
        v.setLabels(
                cfgStart.getLabel(),
                cfgEnd.getLabel(),
                cfgBreak != null ? cfgBreak.getLabel() : null);
        v.setChangeListener(new WorkTime.ChangeListener() {
            @Override
            public void onValuesChanged(Date startTime, Date endTime, Integer breakMinutes) {
                // When no break config exists, the break URI passed to the controller is null.
                controller.worktimeParamsChanged(startTime,
                        cfgStart.getUri(),
                        endTime,
                        cfgEnd.getUri(),
                        breakMinutes,
                        cfgBreak != null ? cfgBreak.getUri() : null);
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(LoadContractTask.ContractData contractData,
                                     LoadPositionTask.PositionData positionData,
                                     boolean isReadOnly) {

                final ConfigData cfgDataStart = positionData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME_START);
                final ConfigData cfgDataEnd = positionData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME_END);
                final ConfigData cfgDataBreak = positionData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME_BREAK);

                // The break part is read-only whenever there is no break config, besides the usual
                // Need and position checks.
                v.setValues(
                        (Date) cfgDataStart.getValue(),
                        cfgDataStart.getNeed(reportType) == Need.READONLY || isReadOnly,
                        (Date) cfgDataEnd.getValue(),
                        cfgDataEnd.getNeed(reportType) == Need.READONLY || isReadOnly,
                        cfgDataBreak != null ? (Integer) cfgDataBreak.getValue() : null,
                        cfgDataBreak == null ||
                                cfgDataBreak.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        // Start and end rows hold datetimeValue and the break row holds integerValue, so a second
        // ContentValues is built for the break. Only rows that count as input for this report type
        // are nulled.
        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (NAME_QUANTITY.equals(fieldTag)) {
                    // clear values in UI
                    v.clearValues();

                    // remove in db
                    final ContentResolver resolver = getContext().getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.putNull("datetimeValue");
                    if (cfgStart.isInput(reportType)) {
                        resolver.update(
                                cfgStart.getUri(),
                                cv,
                                null,
                                null);
                    }
                    if (cfgEnd.isInput(reportType)) {
                        resolver.update(
                                cfgEnd.getUri(),
                                cv,
                                null,
                                null);
                    }
                    if (cfgBreak != null && cfgBreak.isInput(reportType)) {
                        cv = new ContentValues();
                        cv.putNull("integerValue");
                        resolver.update(
                                cfgBreak.getUri(),
                                cv,
                                null,
                                null);
                    }
                }
            }
        });

        return v;
    }

    /**
     * Two-input quantity calculation; both field configs are required, and the coefficient is
     * optional and read from the build-time config. The widget is told whether field 1 has a
     * label, and both units and labels are passed through.
     */
    private View createQuantitycalc1Fields(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        if (quantityCalc1FieldsCreated) {
            return null;
        }
        quantityCalc1FieldsCreated = true;

        final ConfigData cfgField1 = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD1);
        final ConfigData cfgField2 = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD2);
        final ConfigData cfgCoeff = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC1_COEFFICIENT);

        if (cfgField1 == null
                || cfgField2 == null) {
            Log.w(TAG, "missing field for quantitycalculation1");
            return null;
        }

        final QuantityCalculation1 v = new QuantityCalculation1(
                getContext(),
                cfgField1.getLabel() != null,
                useFullscreenLayouts);
        v.setTag(R.id.tag_prio, cfgField1.getPriority());
        v.setFocusPrio(cfgField1.getPriority() * 10);

        v.setTag(R.id.tag_name, cfgField1.getConfigType());
        v.setUoms(cfgField1.getUom(), cfgField2.getUom());
        v.setLabel(cfgField1.getLabel(), cfgField2.getLabel());
        v.setChangeListener(new QuantityCalculation1.ChangeListener() {
            @Override
            public void onValuesChanged(Double inputValue1, Double inputValue2) {
                // Both inputs and their row URIs go to the controller in one call, with the
                // coefficient or null.
                controller.quantityCalc1ParamsChanged(inputValue1,
                        cfgField1.getUri(),
                        inputValue2,
                        cfgField2.getUri(),
                        cfgCoeff != null ? (Double) cfgCoeff.getValue() : null);
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(final LoadContractTask.ContractData contractData,
                                     final LoadPositionTask.PositionData positionData,
                                     final boolean isReadOnly) {

                final ConfigData cfgData1 = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD1);
                final ConfigData cfgData2 = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD2);

                v.setValues(
                        (Double) cfgData1.getValue(),
                        cfgData1.getNeed(reportType) == Need.READONLY || isReadOnly,
                        (Double) cfgData2.getValue(),
                        cfgData2.getNeed(reportType) == Need.READONLY || isReadOnly);

            }
        });

        // A quantity change clears the widget and nulls decimalValue only on the input rows for
        // this report type.
        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (NAME_QUANTITY.equals(fieldTag)) {
                    // clear values in UI
                    v.clearValues();

                    // remove in db
                    final ContentResolver resolver = getContext().getContentResolver();
                    final ContentValues cv = new ContentValues();
                    cv.putNull("decimalValue");
                    if (cfgField1.isInput(reportType)) {
                        resolver.update(
                                cfgField1.getUri(),
                                cv,
                                null,
                                null);
                    }
                    if (cfgField2.isInput(reportType)) {
                        resolver.update(
                                cfgField2.getUri(),
                                cv,
                                null,
                                null);
                    }
                }
            }
        });

        return v;
    }

    /**
     * Three-input quantity calculation with area, areal density and package size, all required;
     * the coefficient is optional and read from the build-time config.
     */
    private View createQuantitycalc2Fields(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        if (quantityCalc2FieldsCreated) {
            return null;
        }
        quantityCalc2FieldsCreated = true;

        final ConfigData cfgArea = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC2_AREA);
        final ConfigData cfgArealDensity = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC2_AREALDENSITY);
        final ConfigData cfgPackageSize = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC2_PACKAGESIZE);
        final ConfigData cfgCoeff = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC2_COEFFICIENT);

        if (cfgArea == null
                || cfgArealDensity == null
                || cfgPackageSize == null) {
            Log.w(TAG, "missing field for quantitycalculation2");
            return null;
        }

        final QuantityCalculation2 v = new QuantityCalculation2(
                getContext(),
                cfgArea.getLabel() != null,
                useFullscreenLayouts);
        v.setTag(R.id.tag_prio, cfgArea.getPriority());
        v.setFocusPrio(cfgArea.getPriority() * 10);

        v.setTag(R.id.tag_name, cfgArea.getConfigType());
        v.setUom(cfgArea.getUom(), cfgArealDensity.getUom(), cfgPackageSize.getUom());
        v.setLabel(
                cfgArea.getLabel(),
                cfgArealDensity.getLabel(),
                cfgPackageSize.getLabel());
        v.setChangeListener(new QuantityCalculation2.ChangeListener() {
            @Override
            public void onValuesChanged(Double area, Double arealDensity, Double packageSize) {
                // All three inputs, their URIs and the coefficient are forwarded together on every
                // change.
                controller.quantityCalc2ParamsChanged(area,
                        cfgArea.getUri(),
                        arealDensity,
                        cfgArealDensity.getUri(),
                        packageSize,
                        cfgPackageSize.getUri(),
                        cfgCoeff != null ? (Double) cfgCoeff.getValue() : null);
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(final LoadContractTask.ContractData contractData,
                                     final LoadPositionTask.PositionData positionData,
                                     final boolean isReadOnly) {

                final ConfigData cfgData1 = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC2_AREA);
                final ConfigData cfgData2 = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC2_AREALDENSITY);
                final ConfigData cfgData3 = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITYCALC2_PACKAGESIZE);

                v.setValues(
                        (Double) cfgData1.getValue(),
                        cfgData1.getNeed(reportType) == Need.READONLY || isReadOnly,
                        (Double) cfgData2.getValue(),
                        cfgData2.getNeed(reportType) == Need.READONLY || isReadOnly,
                        (Double) cfgData3.getValue(),
                        cfgData3.getNeed(reportType) == Need.READONLY || isReadOnly);
            }
        });

        // A quantity change clears the widget and nulls decimalValue on those of the three rows
        // that are input for this report type.
        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (NAME_QUANTITY.equals(fieldTag)) {
                    // clear values in UI
                    v.clearValues();

                    // remove in db
                    final ContentResolver resolver = getContext().getContentResolver();
                    final ContentValues cv = new ContentValues();
                    cv.putNull("decimalValue");
                    if (cfgArea.isInput(reportType)) {
                        resolver.update(
                                cfgArea.getUri(),
                                cv,
                                null,
                                null);
                    }
                    if (cfgArealDensity.isInput(reportType)) {
                        resolver.update(
                                cfgArealDensity.getUri(),
                                cv,
                                null,
                                null);
                    }
                    if (cfgPackageSize.isInput(reportType)) {
                        resolver.update(
                                cfgPackageSize.getUri(),
                                cv,
                                null,
                                null);
                    }
                }
            }
        });

        return v;
    }

    /**
     * Builds the widget for purchase price, exchange rate and margin, and all three configs are
     * required. Unlike the quantity-driven widgets, it resets when the price field changes. All
     * three rows are then nulled without an input check.
     */
    private View createPricecalcFields(LoadPositionTask.PositionData positionData, final ReportType reportType) {

        if (priceCalcFieldsCreated) {
            return null;
        }
        priceCalcFieldsCreated = true;

        final ConfigData cfgPrice = positionData.getConfigValues().getWithEditor(ConfigEditor.PRICECALC_PRICEPURCHASE);
        final ConfigData cfgRate = positionData.getConfigValues().getWithEditor(ConfigEditor.PRICECALC_EXCHANGERATE);
        final ConfigData cfgMargin = positionData.getConfigValues().getWithEditor(ConfigEditor.PRICECALC_MARGIN);

        if (cfgPrice == null
                || cfgRate == null
                || cfgMargin == null) {
            Log.w(TAG, "missing field for pricecalculation");
            return null;
        }

        PriceCalculation v = new PriceCalculation(getContext());
        v.setTag(R.id.tag_prio, cfgPrice.getPriority());
        // Focus order at ten times the purchase price config's priority, which also supplies the
        // sort tag.
        v.setFocusPrio(cfgPrice.getPriority() * 10);

        v.setTag(R.id.tag_name, cfgPrice.getConfigType());
        v.setLabels(cfgPrice.getLabel() != null ? cfgPrice.getLabel() : cfgPrice.getConfigType(),
                cfgRate.getLabel() != null ? cfgRate.getLabel() : cfgRate.getConfigType(),
                cfgMargin.getLabel() != null ? cfgMargin.getLabel() : cfgMargin.getConfigType());
        v.setChangeListener(new PriceCalculation.ChangeListener() {
            @Override
            public void onValuesChanged(Double price, Double rate, Double margin) {
                // The three values and their URIs are passed to the controller together.
                controller.priceCalcParamsChanged(price,
                        cfgPrice.getUri(),
                        rate,
                        cfgRate.getUri(),
                        margin,
                        cfgMargin.getUri());
            }
        });

        updateHandlers.add(new UpdateHandler() {

            @Override
            public void handleUpdate(final LoadContractTask.ContractData contractData,
                                     final LoadPositionTask.PositionData positionData,
                                     final boolean isReadOnly) {

                final ConfigData cfgData1 = positionData.getConfigValues().getWithEditor(ConfigEditor.PRICECALC_PRICEPURCHASE);
                final ConfigData cfgData2 = positionData.getConfigValues().getWithEditor(ConfigEditor.PRICECALC_EXCHANGERATE);
                final ConfigData cfgData3 = positionData.getConfigValues().getWithEditor(ConfigEditor.PRICECALC_MARGIN);

                v.setValues(
                        (Double) cfgData1.getValue(),
                        cfgData1.getNeed(reportType) == Need.READONLY || isReadOnly,
                        (Double) cfgData2.getValue(),
                        cfgData2.getNeed(reportType) == Need.READONLY || isReadOnly,
                        (Double) cfgData3.getValue(),
                        cfgData3.getNeed(reportType) == Need.READONLY || isReadOnly);
            }
        });

        controller.addUpdateListener(new PositionDetailController.UpdateListener() {
            @Override
            public void onFieldUpdated(String fieldTag, ConfigEditor ce, Object newValue) {
                if (NAME_PRICE.equals(fieldTag)) {
                    // clear values in UI
                    v.clearValues();

                    // remove in db
                    final ContentResolver resolver = getContext().getContentResolver();
                    final ContentValues cv = new ContentValues();
                    cv.putNull("decimalValue");
                    resolver.update(
                            cfgPrice.getUri(),
                            cv,
                            null,
                            null);
                    resolver.update(
                            cfgRate.getUri(),
                            cv,
                            null,
                            null);
                    resolver.update(
                            cfgMargin.getUri(),
                            cv,
                            null,
                            null);
                }
            }
        });

        return v;

    }

    /**
     * Builds the fixed fields, each with its own handler: quantity always, then price, discount,
     * EAN and location when their conditions hold.
     */
    private Collection<View> createSystemFields(final LoadContractTask.ContractData contractData,
                                                final LoadPositionTask.PositionData positionData) {

        final List<View> pendingViews = new ArrayList<>();

        final ReportType reportType = contractData.getContractType().getReportType();

        // always create quantity
        final ConfigData quantityField = positionData.getConfigValues().getWithEditor(ConfigEditor.QUANTITY);
        Need quantityNeed = Need.REQUIRED;
        if (quantityField != null) {
            quantityNeed = quantityField.getNeed();
        }

        // A product minimum quantity switches to the mask that allows a minus sign, e.g. "-2.5".
        final String quantityInputMask = positionData.getProduct().getMinQuantity() != null ? INPUT_MASK_DECIMALQ_M : INPUT_MASK_DECIMALQ;

        if (quantityField != null && quantityField.getLabel() != null) {

            final TextWithLabel v = new TextWithLabel(getContext(), true);
            v.setLabel(quantityField.getLabel());
            v.setTag(R.id.tag_prio, PRIO_QUANTITY);
            v.setFocusPrio(PRIO_QUANTITY * 10);
            v.setTag(R.id.tag_name, NAME_QUANTITY);
            v.setInputPattern(quantityInputMask);
            v.setUom(positionData.getUom());
            // The text is parsed with the quantity format, and NumberFormat.parse reads the
            // longest valid prefix. So "12abc" yields 12.0, while empty text throws and is sent as
            // null.
            v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                @Override
                public void onTextChanged(View editText, CharSequence newValue) {
                    Double numValue;
                    try {
                        numValue = DECIMAL_FORMATQ.parse(newValue.toString()).doubleValue();
                    } catch (Exception e) {
                        numValue = null;
                    }
                    controller.quantityChanged(numValue);
                }
            });

            final Need need = quantityNeed;
            updateHandlers.add(new UpdateHandler() {

                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData,
                                         boolean isReadOnly) {

                    // A null quantity shows empty text; otherwise up to two decimals appear, e.g.
                    // 3.0 shows "3".
                    v.setText(
                            positionData.getQuantity() == null ?
                                    null :
                                    DECIMAL_FORMATQ.format(positionData.getQuantity()),
                            (need == Need.READONLY) || isReadOnly);

                }
            });

            pendingViews.add(v);
        } else {
            // Same behaviour as the labeled branch, without a label.
            final TextNoLabel v = new TextNoLabel(getContext());
            v.setTag(R.id.tag_prio, PRIO_QUANTITY);
            v.setFocusPrio(PRIO_QUANTITY * 10);
            v.setTag(R.id.tag_name, NAME_QUANTITY);
            v.setInputPattern(quantityInputMask);
            v.setUom(positionData.getUom());
            v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                @Override
                public void onTextChanged(View editText, CharSequence newValue) {
                    Double numValue;
                    try {
                        numValue = DECIMAL_FORMATQ.parse(newValue.toString()).doubleValue();
                    } catch (Exception e) {
                        numValue = null;
                    }
                    controller.quantityChanged(numValue);
                }
            });

            final Need need = quantityNeed;
            updateHandlers.add(new UpdateHandler() {

                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData,
                                         boolean isReadOnly) {

                    v.setText(
                            positionData.getQuantity() == null ?
                                    null :
                                    DECIMAL_FORMATQ.format(positionData.getQuantity()),
                            (need == Need.READONLY) || isReadOnly);
                }
            });

            pendingViews.add(v);
        }


        // price fields
        final ConfigData priceField = positionData.getConfigValues().getWithEditor(ConfigEditor.PRICE);
        // Three states: null means no price field, false an editable one, true a read-only one.
        // Any calculation rule other than NO_RULE forces an editable field, even without a PRICE
        // config.
        Boolean priceReadonly = null;
        if (contractData.getContractType().getCalculationRule() != CalcRule.NO_RULE) {
            priceReadonly = false;
        } else if (priceField != null && priceField.getNeed(reportType) != Need.HIDDEN) {
            priceReadonly = priceField.getNeed(reportType) == Need.READONLY;
        }

        if (priceReadonly != null) {
            final TextNoLabel v = new TextNoLabel(getContext());
            v.setTag(R.id.tag_prio, PRIO_PRICE);
            v.setFocusPrio(PRIO_PRICE * 10);
            v.setTag(R.id.tag_name, NAME_PRICE);
            // A maxLen on the price config switches to the mask that allows a minus sign.
            v.setInputPattern(priceField != null && priceField.getMaxLen() != null ?
                    INPUT_MASK_DECIMALQ_M :
                    INPUT_MASK_DECIMALQ);
            // The unit reads like "CHF / kg": the preferred currency's code, then the position's
            // unit.
            v.setUom(Preferences.getCurrency(getContext()).getCurrencyCode() + " / " + positionData.getUom());
            v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                @Override
                public void onTextChanged(View editText, CharSequence newValue) {
                    Double numValue;
                    try {
                        numValue = DECIMAL_FORMATQ.parse(newValue.toString()).doubleValue();
                    } catch (Exception e) {
                        numValue = null;
                    }
                    controller.priceChanged(numValue);
                }
            });

            final boolean ro = priceReadonly;
            updateHandlers.add(new UpdateHandler() {

                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData,
                                         boolean isReadOnly) {

                    // Displayed with exactly two decimals through PRICE_FORMAT, while typed input
                    // is parsed with the quantity format.
                    v.setText(
                            positionData.getPricePerUnit() == null ?
                                    null :
                                    PRICE_FORMAT.format(positionData.getPricePerUnit()),
                            ro || isReadOnly);

                }
            });

            pendingViews.add(v);
        }

        // discount fields
        Boolean discountReadonly = null;
        if (contractData.getContractType().getCalculationRule() != CalcRule.NO_RULE) {
            discountReadonly = false;
        } else {
            ConfigData discountField = positionData.getConfigValues().getWithEditor(ConfigEditor.DISCOUNT);
            if (discountField != null && discountField.getNeed(reportType) != Need.HIDDEN) {
                discountReadonly = discountField.getNeed(reportType) == Need.READONLY;
            }
        }
        if (discountReadonly != null) {
            final TextWithLabel v = new TextWithLabel(getContext(), true);
            v.setTag(R.id.tag_prio, PRIO_DISCOUNT);
            v.setFocusPrio(PRIO_DISCOUNT * 10);
            v.setTag(R.id.tag_name, NAME_DISCOUNT);
            v.setUom("%");
            v.setLabel(getContext().getString(R.string.label_discount));
            v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                @Override
                public void onTextChanged(View editText, CharSequence newValue) {
                    Integer numValue;
                    try {
                        // Parsed as a number and truncated, so "12.7" sends 12; text that cannot
                        // be parsed sends null.
                        numValue = INTEGER_FORMAT.parse(newValue.toString()).intValue();
                    } catch (Exception e) {
                        numValue = null;
                    }
                    controller.discountChanged(numValue);
                }
            });

            final boolean ro = discountReadonly;
            updateHandlers.add(new UpdateHandler() {

                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData,
                                         boolean isReadOnly) {

                    if (positionData.getDiscountPercent() != null) {
                        v.setText(INTEGER_FORMAT.format(positionData.getDiscountPercent()), ro || isReadOnly);
                    } else {
                        v.setText(null, ro || isReadOnly);
                    }


                }
            });

            pendingViews.add(v);
        }

        // assigned ean
        if (positionData.getAssignedEan() != null) {
            final TextWithLabel v = new TextWithLabel(getContext(), false);
            v.setLabel(R.string.label_ean);
            v.setTag(R.id.tag_prio, PRIO_EAN);
            v.setFocusPrio(PRIO_EAN * 10);
            v.setTag(R.id.tag_name, NAME_EAN);
            updateHandlers.add(new UpdateHandler() {

                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData,
                                         boolean isReadOnly) {

                    v.setText(positionData.getAssignedEan(), true);

                }
            });

            pendingViews.add(v);
        }

        // location field is always shown for inventory and incoming
        if (contractData.getContractType().getInventoryBookings() == InventoryBookings.INCOMMING
                || contractData.getContractType().getInventoryBookings() == InventoryBookings.INVENTORY) {
            final LocationFld v = new LocationFld(getContext());
            v.setLabel(R.string.label_location);
            v.setTag(R.id.tag_prio, PRIO_LOCATION);
            v.setTag(R.id.tag_name, NAME_LOCATION);
            v.setOnItemSelectedListener(new LocationFld.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String selectedValue) {
                    // Changes go through controller.locationChanged() rather than a config row.
                    controller.locationChanged(selectedValue);
                }
            });

            updateHandlers.add(new UpdateHandler() {
                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData, boolean isReadOnly) {
                    v.setValue(positionData.getLocation(), isReadOnly);
                }
            });

            pendingViews.add(v);
        } else if ((positionData.getLocation() != null
                || positionData.getProduct().getLocations().length > 0)
                && positionData.getProduct().getProductType() != ProductType.ANIMAL) {

            final LocationFld v = new LocationFld(
                    getContext(),
                    positionData.getProduct().getLocations());
            v.setLabel(R.string.label_location);
            v.setTag(R.id.tag_prio, PRIO_LOCATION);
            v.setTag(R.id.tag_name, NAME_LOCATION);
            v.setOnItemSelectedListener(new LocationFld.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String selectedValue) {
                    controller.locationChanged(selectedValue);
                }
            });

            updateHandlers.add(new UpdateHandler() {
                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData, boolean isReadOnly) {
                    v.setValue(positionData.getLocation(), isReadOnly);
                }
            });

            pendingViews.add(v);
        }

        return pendingViews;
    }

    /**
     * Builds a clickable chooser when there is no POSITION_NAME config or the product choice is
     * still pending, otherwise an editable position name. refresh() builds this once per clear(),
     * so the kind chosen here stays until clear().
     */
    private View createProductField(final LoadContractTask.ContractData contractData,
                                    final LoadPositionTask.PositionData positionData) {

        if (positionData.getConfigValues().getWithEditor(ConfigEditor.POSITION_NAME) == null
                || positionData.getPositionState() == Contracts.Position.PositionState.PENDING_PRODUCT_CHOICE) {
            final ClickableTextNoLabel v = new ClickableTextNoLabel(getContext());
            v.setTag(R.id.tag_prio, PRIO_PRODUCT);
            v.setTag(R.id.tag_name, NAME_PRODUCT);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controller.productClick(v.isReadOnly());
                }
            });

            updateHandlers.add(new UpdateHandler() {
                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData, boolean isReadOnly) {
                    // Clickable only while the product choice is pending; afterwards the field is
                    // read-only whatever isReadOnly says.
                    v.setText(positionData.getName(), positionData.getPositionState() != Contracts.Position.PositionState.PENDING_PRODUCT_CHOICE);
                }
            });
            return v;

        } else {
            final Uri posUri = positionData.getPositionUri();
            final EditTextNoLabel v = new EditTextNoLabel(getContext(), contractData.getContractType().getName());
            v.setTag(R.id.tag_prio, PRIO_PRODUCT);
            v.setTag(R.id.tag_name, NAME_PRODUCT);
            v.setFocusPrio(PRIO_PRODUCT * 10);
            v.setOnTextChangedListener(new MdcStandardText.OnTextChangedListener() {
                @Override
                public void onTextChanged(View editText, CharSequence newValue) {
                    // Name edits go to the controller with the position URI captured at build
                    // time.
                    controller.positionNameChanged(posUri, newValue.toString());
                }
            });


            // This Need is resolved with the contract's report type, unlike the quantity field's
            // Need.
            final Need need = positionData.getConfigValues().getWithEditor(ConfigEditor.POSITION_NAME).getNeed(contractData.getContractType().getReportType());
            updateHandlers.add(new UpdateHandler() {
                @Override
                public void handleUpdate(LoadContractTask.ContractData contractData,
                                         LoadPositionTask.PositionData positionData, boolean isReadOnly) {
                    v.setText(positionData.getName(), isReadOnly || need == Need.READONLY);
                }
            });
            return v;
        }
    }

    /**
     * Unlabeled editors: DECIMAL and INTEGER become a text input or a spinner, depending on
     * whether the config has a value map. STRING becomes only a spinner. STRING without a value
     * map and other data types give no widget.
     */
    private View createStandardEditorNoLabel(final ConfigData cfg, final ReportType reportType) {

        final Need need = cfg.getNeed(reportType);

        switch (cfg.getDataType()) {

            case DECIMAL: {
                if (!cfg.hasValueMap()) {
                    TextNoLabel v = new TextNoLabel(getContext());
                    // A configured minimum length switches to the mask that allows a minus sign.
                    v.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_DECIMAL_M : INPUT_MASK_DECIMAL);
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    // The extra 500000 moves this field behind normally prioritized fields in
                    // focus order: priority 30 gives 500300 instead of 300.
                    v.setFocusPrio(cfg.getPriority() * 10 + 500000);
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                        @Override
                        public void onTextChanged(View editText, CharSequence newValue) {
                            Double numValue;
                            try {
                                // Input that does not parse is stored as null, which clears the
                                // value.
                                numValue = DECIMAL_FORMAT.parse(newValue.toString()).doubleValue();
                            } catch (Exception e) {
                                numValue = null;
                            }
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    numValue);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData,
                                                 boolean isReadOnly) {

                            final Object value = positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
                            if (value != null) {
                                v.setText(DECIMAL_FORMAT.format(value), (need == Need.READONLY) || isReadOnly);
                            } else {
                                v.setText(null, (need == Need.READONLY) || isReadOnly);
                            }

                        }
                    });

                    return v;
                } else {
                    // With a value map the user picks from fixed choices, and the selected map
                    // value is stored as is.
                    final SpinnerNoLabel v = new SpinnerNoLabel(getContext(), cfg.getValueMap(), cfg.getDataType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(Object obj) {
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    obj);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(final LoadContractTask.ContractData contractData,
                                                 final LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                    (need == Need.READONLY) || isReadOnly);
                        }
                    });

                    return v;
                }
            }

            case INTEGER: {
                if (!cfg.hasValueMap()) {
                    TextNoLabel v = new TextNoLabel(getContext());
                    // Integer version of the unlabeled input; its focus order uses plain ten times
                    // the priority, without the decimal offset.
                    v.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_INTEGER_M : INPUT_MASK_INTEGER);
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setFocusPrio(cfg.getPriority() * 10);
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                        @Override
                        public void onTextChanged(View editText, CharSequence newValue) {
                            Integer numValue;
                            try {
                                // Grouped or fractional input is parsed and truncated, so
                                // "1,234.9" sends 1234 with comma grouping.
                                numValue = INTEGER_FORMAT.parse(newValue.toString()).intValue();
                            } catch (Exception e) {
                                numValue = null;
                            }
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    numValue);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            final Object value = positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
                            if (value != null) {
                                v.setText(
                                        INTEGER_FORMAT.format(value),
                                        (need == Need.READONLY) || isReadOnly);
                            } else {
                                v.setText(null, (need == Need.READONLY) || isReadOnly);
                            }
                        }

                    });

                    return v;
                } else {
                    final SpinnerNoLabel v = new SpinnerNoLabel(getContext(), cfg.getValueMap(), cfg.getDataType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(Object obj) {
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    obj);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                    (need == Need.READONLY) || isReadOnly);
                        }
                    });

                    return v;
                }
            }

            case STRING: {
                // STRING only gets an unlabeled widget when a value map exists; otherwise the
                // method falls through to null.
                if (cfg.hasValueMap()) {
                    final SpinnerNoLabel v = new SpinnerNoLabel(getContext(), cfg.getValueMap(), cfg.getDataType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(Object obj) {
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    obj);
                        }
                    });

                    updateHandlers.add((initialData, positionData, isReadOnly) -> v.setValue(
                            positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                            (need == Need.READONLY) || isReadOnly));

                    return v;
                }
                return null;
            }

            default:
                return null;

        }
    }

    /**
     * Labeled editor chosen by data type. STRING and INTEGER or DECIMAL become a text input or a
     * spinner, BOOLEAN a boolean field and DATETIME a date field relative to the contract date.
     * Other types give no widget.
     */
    private View createStandardEditor(final LoadContractTask.ContractData contractData,
                                      final ConfigData cfg,
                                      final ReportType reportType) {

        final Need need = cfg.getNeed(reportType);

        switch (cfg.getDataType()) {

            case STRING: {
                if (!cfg.hasValueMap()) {
                    TextWithLabel v = new TextWithLabel(getContext(), cfg.getUom() != null);
                    v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setFocusPrio(cfg.getPriority() * 10);
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    // String text uses the config's own input mask, while the numeric cases use
                    // the fixed masks above.
                    v.setInputMask(cfg.getInputMask());
                    v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                        @Override
                        public void onTextChanged(View editText, CharSequence newValue) {
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    newValue.toString());
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {
                            v.setText(
                                    (String) positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                    (need == Need.READONLY) || isReadOnly);
                        }
                    });

                    return v;
                } else {
                    // With a value map the spinner shows the configured choices and stores the
                    // chosen value unchanged.
                    final SpinnerWithLabel v = new SpinnerWithLabel(getContext(), cfg.getValueMap(), cfg.getDataType(), useFullscreenLayouts);
                    v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(Object obj) {
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    obj);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                    (need == Need.READONLY) || isReadOnly);
                        }
                    });

                    return v;
                }
            }

            case BOOLEAN: {
                BooleanFld v = new BooleanFld(getContext());
                v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                v.setTag(R.id.tag_prio, cfg.getPriority());
                v.setTag(R.id.tag_name, cfg.getConfigType());
                v.setOnCheckedListener(new BooleanFld.OnCheckedListener() {
                    @Override
                    public void itemChecked(boolean isChecked) {
                        controller.updateConfigValue(
                                cfg.getConfigType(),
                                cfg.getDataType(),
                                cfg.getUri(),
                                cfg.getConfigEditor(),
                                isChecked);
                    }
                });

                updateHandlers.add(new UpdateHandler() {

                    @Override
                    public void handleUpdate(LoadContractTask.ContractData contractData,
                                             LoadPositionTask.PositionData positionData, boolean isReadOnly) {
                        v.setValue(
                                (Boolean) positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                (need == Need.READONLY) || isReadOnly);
                    }
                });

                return v;
            }

            case DATETIME: {
                // The contract date is handed to the date widget together with the field.
                DateWithLabel v = new DateWithLabel(getContext(), contractData.getContractDate());
                v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                v.setTag(R.id.tag_prio, cfg.getPriority());
                v.setTag(R.id.tag_name, cfg.getConfigType());
                v.setOnChangedListener(new DateWithLabel.OnChangedListener() {
                    @Override
                    public void onChanged(Date newDate) {
                        controller.updateConfigValue(
                                cfg.getConfigType(),
                                cfg.getDataType(),
                                cfg.getUri(),
                                cfg.getConfigEditor(),
                                newDate);
                    }
                });

                updateHandlers.add(new UpdateHandler() {

                    @Override
                    public void handleUpdate(LoadContractTask.ContractData contractData,
                                             LoadPositionTask.PositionData positionData, boolean isReadOnly) {
                        v.setValue((Date) positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                (need == Need.READONLY) || isReadOnly);
                    }
                });

                return v;
            }

            case INTEGER: {
                if (!cfg.hasValueMap()) {
                    TextWithLabel v = new TextWithLabel(getContext(), cfg.getUom() != null);
                    // A configured minimum length enables the minus-allowing integer mask.
                    v.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_INTEGER_M : INPUT_MASK_INTEGER);
                    v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setFocusPrio(cfg.getPriority() * 10);
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                        @Override
                        public void onTextChanged(View editText, CharSequence newValue) {
                            Integer numValue;
                            try {
                                numValue = INTEGER_FORMAT.parse(newValue.toString()).intValue();
                            } catch (Exception e) {
                                numValue = null;
                            }
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    numValue);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            final Object value = positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
                            if (value != null) {
                                v.setText(INTEGER_FORMAT.format(value), (need == Need.READONLY) || isReadOnly);
                            } else {
                                v.setText(null, (need == Need.READONLY) || isReadOnly);
                            }
                        }
                    });

                    return v;
                } else {
                    final SpinnerWithLabel v = new SpinnerWithLabel(getContext(), cfg.getValueMap(), cfg.getDataType(), useFullscreenLayouts);
                    v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(Object obj) {
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    obj);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                    (need == Need.READONLY) || isReadOnly);
                        }
                    });

                    return v;
                }
            }

            case DECIMAL: {
                if (!cfg.hasValueMap()) {
                    TextWithLabel v = new TextWithLabel(getContext(), cfg.getUom() != null);
                    // A configured minimum length enables the minus-allowing decimal mask.
                    v.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_DECIMAL_M : INPUT_MASK_DECIMAL);
                    v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setFocusPrio(cfg.getPriority() * 10);
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
                        @Override
                        public void onTextChanged(View editText, CharSequence newValue) {
                            Double numValue;
                            try {
                                numValue = DECIMAL_FORMAT.parse(newValue.toString()).doubleValue();
                            } catch (Exception e) {
                                numValue = null;
                            }
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    numValue);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            // A stored decimal is shown with up to three fraction digits; null
                            // shows empty text.
                            final Object value = positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
                            if (value != null) {
                                v.setText(
                                        DECIMAL_FORMAT.format(value),
                                        (need == Need.READONLY) || isReadOnly);
                            } else {
                                v.setText(null, (need == Need.READONLY) || isReadOnly);
                            }
                        }

                    });

                    return v;
                } else {
                    final SpinnerWithLabel v = new SpinnerWithLabel(getContext(), cfg.getValueMap(), cfg.getDataType(), useFullscreenLayouts);
                    v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
                    v.setTag(R.id.tag_prio, cfg.getPriority());
                    v.setTag(R.id.tag_name, cfg.getConfigType());
                    v.setUom(cfg.getUom());
                    v.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(Object obj) {
                            controller.updateConfigValue(
                                    cfg.getConfigType(),
                                    cfg.getDataType(),
                                    cfg.getUri(),
                                    cfg.getConfigEditor(),
                                    obj);
                        }
                    });

                    updateHandlers.add(new UpdateHandler() {

                        @Override
                        public void handleUpdate(LoadContractTask.ContractData contractData,
                                                 LoadPositionTask.PositionData positionData, boolean isReadOnly) {

                            v.setValue(positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                                    (need == Need.READONLY) || isReadOnly);
                        }
                    });

                    return v;
                }
            }

            default:
                return null;
        }
    }

    /**
     * Wide text input that stores the raw text as a string, whatever the config's data type. Like
     * the unlabeled decimal field, it gets the 500000 focus offset.
     */
    private View createNumericWideField(final ConfigData cfg, final ReportType reportType) {
        final NumericWide v = new NumericWide(getContext());
        v.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
        v.setTag(R.id.tag_prio, cfg.getPriority());
        v.setFocusPrio(cfg.getPriority() * 10 + 500000);
        v.setTag(R.id.tag_name, cfg.getConfigType());
        v.setInputMask(cfg.getInputMask());
        v.setOnTextChangedListener((v1, newValue) -> controller.updateConfigValue(
                cfg.getConfigType(),
                cfg.getDataType(),
                cfg.getUri(),
                cfg.getConfigEditor(),
                newValue.toString()));

        // Need is evaluated on every update here, rather than once at build time as in the other
        // builders.
        updateHandlers.add((contractData, positionData, isReadOnly) -> v.setText(
                (String) positionData.getConfigValues().getWithType(cfg.getConfigType()).getValue(),
                (cfg.getNeed(reportType) == Need.READONLY) || isReadOnly));

        return v;
    }

    /**
     * Takes effect only for widgets built after this call.
     */
    public void setUseFullscreenLayouts(boolean useFullscreenLayouts) {
        this.useFullscreenLayouts = useFullscreenLayouts;
    }

    /**
     * Undoes what refresh() and the builders set up: keyboard registration, controller update
     * listeners, handlers, one-shot flags, child views and this view's barcode listeners. Requires
     * init() to have run, since keyboard and controller are dereferenced.
     */
    protected void clear() {
        keyboard.unregisterView(this);
        controller.clearUpdateListeners();
        isProductInitialized = false;
        isInitialized = false;
        updateHandlers.clear();
        priceCalcFieldsCreated = false;
        quantityCalc1FieldsCreated = false;
        quantityCalc2FieldsCreated = false;
        worktimeFieldsCreated = false;
        counterFieldsCreated = false;
        truckFieldsCreated = false;
        ((ViewGroup) findViewById(R.id.positionDetail)).removeAllViews();
        // Only listeners this view added are removed, and then the list is emptied.
        for (PositionDetailController.BarcodeListener bl : barcodeListener) {
            controller.removeBarcodeListener(bl);
        }
        barcodeListener.clear();
    }

    protected long getPositionId() {
        return positionId;
    }

    /**
     * Callback that copies the current data into one widget. isReadOnly is true when the position
     * is not OPEN or the contract is REJECTED.
     */
    private interface UpdateHandler {
        abstract void handleUpdate(LoadContractTask.ContractData contractData,
                                   LoadPositionTask.PositionData positionData,
                                   boolean isReadOnly);
    }

    // update handler that remembers the partner the field values were built for
    private abstract class UH implements UpdateHandler {
        /**
         * Partner id the field's choices were last built for; the handlers replace it after
         * rebuilding the choices.
         */
        protected String lastPartnerId;

        UH(String lastPartnerId) {
            this.lastPartnerId = lastPartnerId;
        }
    }

}
