/*
 * Ties each editor kind to the dotted string key it is known by and to the formula group it
 * belongs to. fromString turns a key back into a constant, matching without regard to case and
 * falling back to STANDARD for null or unknown keys, so it never returns null. Constants that feed
 * one shared calculation carry the same Formula value, while the rest carry NONE. Callers can use
 * formula() to find the editors that belong together.
 */
package ch.torsatec.common.mdcinterface;

public enum ConfigEditor {
    STANDARD("standard", Formula.NONE),
    STANDARD_NO_LABEL("standard.noLabel", Formula.NONE),
    LOCATION("location", Formula.NONE),
    TEXT("text", Formula.NONE),
    PRICE("price", Formula.NONE),
    PRICECALC_PRICEPURCHASE("priceCalculation.pricePurchase", Formula.NONE),
    PRICECALC_EXCHANGERATE("priceCalculation.exchangeRate", Formula.NONE),
    PRICECALC_MARGIN("priceCalculation.margin", Formula.NONE),
    /**
     * Field1, field2 and coefficient all carry QUANTITYCALC1, so formula() groups the three.
     */
    QUANTITYCALC1_FIELD1("quantityCalculation1.field1", Formula.QUANTITYCALC1),
    QUANTITYCALC1_FIELD2("quantityCalculation1.field2", Formula.QUANTITYCALC1),
    QUANTITYCALC1_COEFFICIENT("quantityCalculation1.coefficient", Formula.QUANTITYCALC1),
    EMPLOYEE("employee", Formula.NONE),
    /**
     * Start, end and break share WORKTIME, while the worktime1 fields further down carry NONE.
     */
    WORKTIME_START("worktime.start", Formula.WORKTIME),
    WORKTIME_END("worktime.end", Formula.WORKTIME),
    WORKTIME_BREAK("worktime.break", Formula.WORKTIME),
    /**
     * Area, areal density, package size and coefficient all share QUANTITYCALC2.
     */
    QUANTITYCALC2_AREA("quantityCalculation2.area", Formula.QUANTITYCALC2),
    QUANTITYCALC2_AREALDENSITY("quantityCalculation2.arealDensity", Formula.QUANTITYCALC2),
    QUANTITYCALC2_PACKAGESIZE("quantityCalculation2.packageSize", Formula.QUANTITYCALC2),
    QUANTITYCALC2_COEFFICIENT("quantityCalculation2.coefficient", Formula.QUANTITYCALC2),
    STOPWATCH1_DURATION("stopWatch1.duration", Formula.NONE),
    STOPWATCH1_DETAILS("stopWatch1.details", Formula.NONE),
    STOPWATCH2_DETAILS("stopWatch2.details", Formula.NONE),
    /**
     * Counter start, end and coefficient share COUNTER, unlike the counter1 and counter2 fields,
     * which carry NONE.
     */
    COUNTER_START("counter.start", Formula.COUNTER),
    COUNTER_END("counter.end", Formula.COUNTER),
    COUNTER_COEFFICIENT("counter.coefficient", Formula.COUNTER),
    SUMM1D("summ1D", Formula.NONE),
    SUMM2D("summ2D", Formula.NONE),
    SORT_FIELD("sortfield", Formula.NONE),
    GPS_LONGITUDE("gps.longitude", Formula.NONE),
    GPS_LATITUDE("gps.latitude", Formula.NONE),
    SIGNATURE_SIGNER("signature.signer", Formula.NONE),
    SIGNATURE_TIME("signature.time", Formula.NONE),
    SIGNATURE_IMG("signature.img", Formula.NONE),
    COUNTER1_DETAILS("counter1.details", Formula.NONE),
    COUNTER1_COUNT("counter1.count", Formula.NONE),
    COUNTER2_DETAILS("counter2.details", Formula.NONE),
    TEXT_SIMPLE("text.simple", Formula.NONE),
    POSITION_NAME("positionname", Formula.NONE),
    INTERVAL_BEGIN("interval.begin", Formula.NONE),
    INTERVAL_END("interval.end", Formula.NONE),
    TEXT_ORDERDEFAULT("text.orderdefault", Formula.NONE),
    EMPLOYEE_PARTNER("employee.partner", Formula.NONE),
    QUANTITY2_QUANTITY("quantity2.quantity", Formula.NONE),
    QUANTITY2_RATIO("quantity2.ratio", Formula.NONE),
    SIGNATURE_REQUIRED("signature.required", Formula.NONE),
    THIRDPARTY("thirdparty", Formula.NONE),
    /**
     * Only the two weights share TRUCKWEIGHT; the entry and exit times carry NONE.
     */
    TRUCK_ENTRY_WEIGHT("truck.entryWeight", Formula.TRUCKWEIGHT),
    TRUCK_ENTRY_TIME("truck.entryTime", Formula.NONE),
    TRUCK_EXIT_WEIGHT("truck.exitWeight", Formula.TRUCKWEIGHT),
    TRUCK_EXIT_TIME("truck.exitTime", Formula.NONE),
    CAN_REOPEN_POSITION("canReopenPosition", Formula.NONE),
    QUANTITY("quantity", Formula.NONE),
    PRODUCTREFERENCE_REF("productreference.ref", Formula.NONE),
    PRODUCTREFERENCE_NAME("productreference.name", Formula.NONE),
    PRODUCTREFERENCE_FILTER("productreference.filter", Formula.NONE),
    WORKTIME1_START1("worktime1.start1", Formula.NONE),
    WORKTIME1_END1("worktime1.end1", Formula.NONE),
    WORKTIME1_START2("worktime1.start2", Formula.NONE),
    WORKTIME1_END2("worktime1.end2", Formula.NONE),
    WORKTIME1_BREAK("worktime1.break", Formula.NONE),
    WORKTIME1_QUANTITY("worktime1.quantity", Formula.NONE),
    MULTIPOS_PRODUCT("multipos.product", Formula.NONE),
    DISCOUNT("discount", Formula.NONE),
    STANDARD_COMMENT("standardComment", Formula.NONE),
    NUMERIC_WIDE("numeric.wide", Formula.NONE),
    DURATIONCALC_START("durationCalculation.start", Formula.NONE),
    DURATIONCALC_END("durationCalculation.end", Formula.NONE),
    DURATIONCALC_DURATION("durationCalculation.duration", Formula.NONE),
    SIGNATURE_SIGNER2("signature.signer2", Formula.NONE),
    SIGNATURE_IMG2("signature.img2", Formula.NONE),
    DURATIONCALC2_START("durationCalculation2.start", Formula.NONE),
    DURATIONCALC2_END("durationCalculation2.end", Formula.NONE),
    DURATIONCALC2_DURATION("durationCalculation2.duration", Formula.NONE),
    BARCODE_EAN128("barcode.ean128", Formula.NONE),
    BARCODE_DATAMATRIX("barcode.datamatrix", Formula.NONE),
    TIMESTAMP("timestamp", Formula.NONE),
    STABLE("stable", Formula.NONE);
    
    /**
     * The key that fromString matches; dotted keys such as worktime.start share a prefix with the
     * other fields of their group.
     */
    private final String editor;
    /**
     * The calculation group this editor belongs to, or NONE when it shares no formula.
     */
    private final Formula formula;

    /**
     * Groups editors that share one formula; NONE marks the editors that belong to no group.
     */
    public enum Formula {
        QUANTITYCALC1,
        QUANTITYCALC2,
        WORKTIME,
        COUNTER,
        TRUCKWEIGHT,
        NONE
    }

    ConfigEditor(String str, Formula formula) {
        this.editor = str;
        this.formula = formula;
    }

    /**
     * Returns the key exactly as it was given to the constructor, in its original case.
     */
    public String getAsString() {
        return this.editor;
    }

    public Formula formula() {
        return this.formula;
    }

    /**
     * Looks up a constant by key: "WORKTIME.START" returns WORKTIME_START because the match
     * ignores case, and "foo" returns STANDARD.
     */
    public static ConfigEditor fromString(String str) {
        // A null key yields STANDARD instead of an exception.
        if (str == null) {
            return STANDARD;
        }
        // Scans in declaration order and returns the first constant whose key matches.
        for (ConfigEditor configEditor : values()) {
            if (configEditor.getAsString().equalsIgnoreCase(str)) {
                return configEditor;
            }
        }
        // Unknown keys also map to STANDARD, so callers cannot tell them apart from the real
        // standard key.
        return STANDARD;
    }
}
