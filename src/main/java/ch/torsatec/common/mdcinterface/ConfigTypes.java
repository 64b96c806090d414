/*
 * Holds the string keys for configuration types as shared constants, so that every part of the
 * program spells a key the same way. The class only holds keys: it has no state and no methods,
 * and its private constructor means it is never instantiated.
 */
package ch.torsatec.common.mdcinterface;

public class ConfigTypes {
    public static final String ABSENCE_RATE = "absenceRate";
    public static final String ADDRESS = "address";
    public static final String AREA = "area";
    public static final String AREAL_DENSITY = "arealDensity";
    public static final String BAY = "bay";
    public static final String BREAK_FROM = "breakFrom";
    public static final String BREAK_UNTIL = "breakUntil";
    public static final String CATALOG_NUMBER = "catalogNumber";
    public static final String CATALOG_PREFIX = "catalogPrefix";
    public static final String CLOSE_ORDER = "closeOrder";
    public static final String COMMENT = "comment";
    public static final String CONCENTRATION = "concentration";
    public static final String CONVERSION_FACTOR = "conversionFactor";
    public static final String COUNT = "count";
    public static final String COUNTER = "counter";
    public static final String CUSTOMER_REFERENCE = "customerReference";
    public static final String DENSITY = "density";
    public static final String DETAILS = "details";
    public static final String DIAMETER = "diameter";
    public static final String DILUTION = "dilution";
    public static final String DURATION = "duration";
    public static final String EMPLOYEE = "employee";
    public static final String ENDTIME = "endTime";
    public static final String GRAIN_SIZE = "grainSize";
    public static final String GROUP = "group";
    public static final String INITIAL_OPERATION = "initialOperation";
    public static final String INSURANCE_CASE = "insuranceCase";
    public static final String LATITUDE = "latitude";
    public static final String LENGTH = "length";
    /**
     * Same text as the ConfigEditor LOCATION key, but the two are separate constants, so changing
     * one leaves the other as it is.
     */
    public static final String LOCATION = "location";
    public static final String LONGITUDE = "longitude";
    public static final String MAXIMUM = "maximum";
    public static final String MINIMUM = "minimum";
    /**
     * Unlike most keys here, the value is in lower case with an underscore and does not spell out
     * the constant's name.
     */
    public static final String NPK_SUFFFIX = "npk_sf";
    public static final String ORDER_LINK_TYPE = "orderLinkType";
    public static final String PACKAGE_SIZE = "packageSize";
    public static final String PRICE = "price";
    public static final String PRICE_PURCHASE = "pricePurchase";
    public static final String PRICE_SALE = "priceSale";
    public static final String RATING = "rating";
    public static final String REALM = "realm";
    public static final String REFERENCE_DATE = "referenceDate";
    public static final String RELATED_PRODUCTCLASS = "relatedProductClass";
    /**
     * The constant's name and its value differ: code using RESOURCE sends "equipment", not
     * "resource".
     */
    public static final String RESOURCE = "equipment";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String SHAPE = "shape";
    public static final String SIGNATURE = "signature";
    public static final String SIGNER = "signer";
    public static final String SIGNING_TIME = "signingTime";
    public static final String STARTTIME = "startTime";
    public static final String STOPWATCH = "stopWatch";
    /**
     * Spelled with a double m, so the value equals the ConfigEditor keys summ1D and summ2D.
     */
    public static final String SUM_1D = "summ1D";
    public static final String SUM_2D = "summ2D";
    public static final String THICKNESS = "thickness";
    public static final String VALUATION = "valuation";
    public static final String VOLUME = "volume";
    public static final String YEAR_BUILT = "yearBuilt";

    /**
     * Private, so the keys are reached only through the class name.
     */
    private ConfigTypes() {
    }
}
