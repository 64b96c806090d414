/*
 * Serves SQLite tables as an Android content provider under one authority: contract types and
 * their config entries, orders with positions, media and coordinates, order groups and
 * assignments, businesses, business media, resources, keywords, a location trace and business
 * coordinates. The static uriMatcher turns each request URI into an int code, and every CRUD
 * method switches on that code. query builds the SELECT, reading a path segment either as a
 * numeric _id or as a serverId string. delete and update first call query with the caller's URI
 * and selection to collect row ids, then change each row by _id and notify its row URI. insert
 * fills derived columns (parent ids, file paths, local ids) before writing, and the two static
 * helpers at the end read back through a ContentResolver.
 */
package ch.torsatec.mdc.provider.config;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import ch.torsatec.common.mdcinterface.ReportType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.UUID;

/**
 * The nested classes are contracts: column-name strings and URI builders shared by callers and by
 * this provider. The int constants further down are match codes for uriMatcher.
 */
public class Configuration extends ContentProvider {
    /**
     * Built once in the static block and shared read-only by getType, query, insert, delete and
     * update. A URI with no registered pattern yields UriMatcher.NO_MATCH, which lands in each
     * switch's default branch and throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Every CONTENT_URI below and every addURI pattern is built on this string, so it must equal
     * the authority under which the provider is registered, or resolver calls won't reach this
     * class.
     */
    public static final String AUTHORITY = "ch.torsatec.content.config";

    /**
     * Columns of the contracttype table. CONTENT_URI matches CONTRACTTYPE_FIND; appending a
     * numeric _id or a serverId as one more segment gives a CONTRACTTYPE_GET URI.
     */
    public static final class ContractType {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String REPORT_TYPE = "reportType";
        public static final String PRODUCT_CLASSIFICATION_ID = "productClassificationId";
        public static final String PRODUCT_CLASSIFICATION_NAME = "productClassificationName";
        public static final String RELATED_PRODUCT_CLASSIFICATION_ID = "relatedProductClassificationId";
        public static final String RELATED_PRODUCT_CLASSIFICATION_NAME = "relatedProductClassificationName";
        public static final String SERVER_ID = "serverId";
        public static final String ADD_ONS = "addOns";
        public static final String CALCULATION_RULE = "calculationRule";
        public static final String ORDERING_PRIORITY = "orderingPriority";
        public static final String ORDER_GROUP_ID = "orderGroupId";
        public static final String ORDER_GROUP_NAME = "orderGroupName";
        public static final String BACKDATING_DAYS = "backdatingDays";
        public static final String STICKY = "sticky";
        public static final String THIRDPARTY_GROUP_ID = "thirdpartyGroupId";
        public static final String THIRDPARTY_GROUP_NAME = "thirdpartyGroupName";
        public static final String THIRDPARTY_LABEL = "thirdpartyLabel";
        public static final String CONTRACT_TYPE_TYPE = "contractTypeType";
        public static final String CAN_CREATE_ORDER = "canCreateOrder";
        public static final String SHORTENED_POSITION_CREATION = "shortenedPositionCreation";
        public static final String COPY_ORDER_POSITIONS = "copyOrderPositions";
        public static final String PRODUCT_CLASSIFICATION_AUTO_ID = "productClassificationAutoId";
        public static final String PRODUCT_CLASSIFICATION_AUTO_NAME = "productClassificationAutoName";
        public static final String RELATED_PRODUCT_IS_CUSTOMER_SPECIFIC = "relatedProdCustSpec";
        public static final String CLIENT_GROUP_ID = "clientGroupId";
        public static final String CLIENT_GROUP_NAME = "clientGroupName";
        public static final String CAN_CREATE_RELATED_PRODUCT = "canCreateRelatedProduct";
        public static final String POSITION_TEMPLATE_ID = "positionTemplateId";
        public static final String EXTENDED_PRODUCT_CLASSIFICATION_ID = "extendedProductClassificationId";
        public static final String CREATE_SCHEDULED_POSITIONS_WITH_QUANTITY = "createScheduledPositionsWithQuantity";
        /**
         * The constant's name differs from its column string; queries and ContentValues must use
         * the string "transferToStore", which is what this constant holds.
         */
        public static final String INVENTORY_BOOKINGS = "transferToStore";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contractType");

    }



    /**
     * Columns of the configContracttype table. Each row points at its owning contract type through
     * the contractType column, which holds the contracttype _id (never its serverId; insert and
     * query resolve serverIds to _id first).
     */
    public static final class ConfigContractType {
        public static final String ID = "_id";
        public static final String CONTRACTTYPE_ID = "contractType";
        public static final String CONFIG_TYPE = "configType";
        public static final String LABEL = "label";
        public static final String PRIORITY = "priority";
        public static final String NEED = "need";
        public static final String MIN_LEN = "minLen";
        public static final String MAX_LEN = "maxLen";
        public static final String DATA_TYPE = "datatype";
        public static final String VALUE_MAP = "valueMap";
        public static final String INPUT_MASK = "inputMask";
        public static final String NEED_LOAD = "needL";
        public static final String NEED_UNLOAD = "needU";
        public static final String LAST_ENTERED_AS_DEFAULT = "lastEnteredAsDefault";
        public static final String CONFIG_EDITOR = "configEditor";
        public static final String UOM = "uom";

        public static final String STRING_VALUE = "stringValue";
        public static final String INTEGER_VALUE = "integerValue";
        public static final String DATETIME_VALUE = "datetimeValue";
        public static final String DECIMAL_VALUE = "decimalValue";
        public static final String BOOLEAN_VALUE = "booleanValue";

        public static Uri contentUri(Uri contractTypeUri) {
            return Uri.withAppendedPath(contractTypeUri, "config");
        }
    }

    /**
     * Columns of the orders table. Reads may run on orderGroupView instead, depending on the
     * columns named in the selection and projection.
     */
    public static final class Order {
        public static final String ID = "_id";
        public static final String TYPE_ID = "typeId";
        public static final String NAME = "name";
        public static final String ORDER_DATE = "orderDate";
        public static final String LOCAL_ID = "localId";
        public static final String SERVER_ID = "serverId";
        public static final String SEARCH_KEY = "searchKey";
        public static final String CUSTOMER_REFERENCE = "customerReference";
        public static final String PARTNER_ID = "partnerId";
        public static final String PARTNER_NAME = "partnerName";
        public static final String RELATED_PRODUCT_ID = "relatedProductId";
        public static final String RELATED_PRODUCT_NAME = "relatedProductName";
        public static final String GROUP_SERVER_ID = "groupServerId";
        public static final String RESOURCE_ID = "resourceId";
        /**
         * The column is named "notesText", not after the constant.
         */
        public static final String LOCAL_NOTE = "notesText";
        public static final String PLANNED_DURATION_HRS = "plannedDurationHrs";

        /**
         * Matches ORDER_FIND. Appending a numeric _id or a serverId gives ORDER_GET, and insert
         * returns URIs of the form .../order/<rowId>.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/order");
        /**
         * Filled only by insert, with the hashCode of the partnerId string; protected, so callers
         * outside this package cannot name it through the contract.
         */
        protected static final String PARTNER__ID = "_partnerId";

        /**
         * True only for ids that start with "mdc:", the prefix insert uses when it generates a
         * local id for an order created without serverId and localId. A null id gives false.
         */
        public static boolean isLocalId(String serverId) {
            return serverId != null && serverId.startsWith("mdc:");
        }
    }

    /**
     * Columns of the orderCoordinates table. directUri matches ORDERCOORDINATE_DIRECT_FIND, and
     * directUri plus a numeric id gives ORDERCOORDINATE_DIRECT_GET.
     */
    public static final class OrderCoordinates {
        public static final String ID = "_id";
        public static final String ORDER_ID = "orderId";
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lng";

        public static final Uri directUri = Uri.parse("content://" + AUTHORITY + "/orderCoordinate");

        /**
         * Appends "coordinate" to the given URI; with an order URI such as .../order/7 this gives
         * .../order/7/coordinate, matching ORDERCOORDINATE_FIND.
         */
        public static Uri contentUri(Uri contractTypeUri) {
            return Uri.withAppendedPath(contractTypeUri, "coordinate");
        }
    }

    /**
     * Only a whole-table URI exists here; query, insert and delete accept it, while update has no
     * case for it and throws.
     */
    public static final class BusinessCoordinates {
        public static final String ID = "_id";
        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "lng";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/businessCoordinate");
    }

    /**
     * Columns of the orderGroups table; CONTENT_URI matches ORDERGROUP_FIND, and with an _id or
     * serverId appended it matches ORDERGROUP_GET.
     */
    public static final class OrderGroup {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String SERVER_ID = "serverId";
        public static final String RESOURCE_ID = "resourceId";
        public static final String DESCRIPTION = "description";
        public static final String PLANNED_EXECUTION_AT = "plannedExecutionAt";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/orderGroup");
    }

    /**
     * Columns of the groupAssignments table. The column name "groupId" is also checked in query
     * when it chooses between the orders table and orderGroupView.
     */
    public static final class OrderGroupAssignment {
        public static final String ID = "_id";
        public static final String GROUP_ID = "groupId";
        public static final String GROUP_SERVER_ID = "groupServerId";
        public static final String ORDER_ID = "orderId";
        public static final String ORDER_SERVER_ID = "orderServerId";
        public static final String BREAK_FROM = "breakFrom";
        public static final String BREAK_UNTIL = "breakUntil";
        public static final String SEQUENCE_NUMBER = "sequenceNumber";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/orderGroupAssignment");
    }

    /**
     * Columns read from orderPartners. CONTENT_URI maps to PARTNER_FIND, which only query handles;
     * insert, update and delete throw for it.
     */
    public static final class Partner {
        public static final String ID = "_id";
        public static final String PARTNER_ID = "partnerId";
        public static final String PARTNER_NAME = "partnerName";
        public static final String ORDER_KEYS = "orderKeys";
        public static final String ORDER_NAMES = "orderNames";
        public static final String GROUP_ID = "groupServerId";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/orderPartner");
    }

    /**
     * Columns of the orderPositions table. CONTENT_URI plus a serverId matches
     * ORDERPOS_GET_DIRECT, which finds a position by serverId alone without naming its order.
     */
    public static final class OrderPosition {
        public static final String ID = "_id";
        public static final String ORDER_ID = "orderId";
        public static final String SERVER_ID = "serverId";
        public static final String PRODUCT_ID = "productId";
        public static final String MIN_QUANTITY = "minQuantity";
        public static final String MAX_QUANTITY = "maxQuantity";
        public static final String QUANTITY = "quantity";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/orderpos");

        /**
         * Appends "position" to an order URI, e.g. .../order/7 gives .../order/7/position
         * (ORDERPOS_FIND); query parses the order segment as a long, so the order part must be a
         * numeric _id.
         */
        public static Uri contentUri(final Uri order) {
            return Uri.withAppendedPath(order, "position");
        }
    }

    /**
     * Columns of the business table. CONTENT_URI matches BUSINESS_FIND, and with an _id or
     * serverId appended it matches BUSINESS_GET.
     */
    public static final class Business {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String SERVER_ID = "serverId";
        public static final String ADDRESS = "address";
        public static final String SETTINGS_PROTECTION = "settingsProtection";
        public static final String VAT_NUMBER = "vatNumber";
        public static final String CLIENT_EMPLOYEES_GROUP_ID = "clientEmployeesGroupId";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/business");
        /**
         * The "_data" column holds the absolute path of the logo file; insert fills it, and
         * openFile reads it through openFileHelper, which looks up exactly this column name.
         */
        protected static final String LOGO_FILE_NAME = "_data";
    }

    /**
     * Columns of the media and businessMedia tables. Media rows hang under an order URI, business
     * media under BUSINESS_MEDIA_URI.
     */
    public static final class Media {
        public static final String ID = "_id";
        public static final String ORDER_ID = "orderId";
        public static final String MIME_TYPE = "mimeType";
        public static final String SERVER_ID = "serverId";
        public static final String NAME = "name";
        /**
         * Absolute file path written by insert. delete reads it to remove the file, and openFile
         * reads it to open the file.
         */
        public static final String MEDIA_FILE_NAME = "_data";
        public static final String IS_DETAILS = "isDetails";

        public static final Uri BUSINESS_MEDIA_URI = Uri.parse("content://" + AUTHORITY + "/bmedia");

        /**
         * Appends "media" to an order URI, e.g. .../order/7/media (MEDIA_FIND); insert returns
         * .../order/7/media/<rowId>, which matches MEDIA_GET.
         */
        public static Uri contentUri(Uri order) {
            return Uri.withAppendedPath(order, "media");
        }
    }

    /**
     * Columns of the keywords table; a single keywords row can be addressed only by numeric _id.
     */
    public static final class Keywords {
        public static final String ID = "_id";
        public static final String NAME = "name";
        public static final String KEYWORDLIST = "keywordlist";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/keywords");
    }

    /**
     * Columns of the resources table; getResourceName reads NAME by SERVER_ID through CONTENT_URI.
     */
    public static final class Resource {
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverId";
        public static final String NAME = "name";
        public static final String SORT_KEY = "sortKey";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/resource");
    }

    /**
     * Columns of the locationTrace table. Only whole-table access exists, and insert sends no
     * change notification for it.
     */
    public static final class LocationTrace {
        public static final String ID = "_id";
        public static final String TIME = "time";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/locationTrace");
    }

    public static final class Operations {
        public static final String ORDER_ID = "orderId";
        public static final String DECREMENT_REPORT_COUNT = "decrementReportCount";
        public static final String INCREMENT_REPORT_COUNT = "incrementReportCount";
    }


    /**
     * Codes returned by uriMatcher.match; only their distinctness matters. A *_GET code addresses
     * one row through an extra path segment, a *_FIND code a whole table or a parent's children.
     */
    private static final int CONTRACTTYPE_GET = 0;
    private static final int CONTRACTTYPE_FIND = 1;

    private static final int ORDER_GET = 2;
    private static final int ORDER_FIND = 3;

    private static final int PARTNER_FIND = 4;

    private static final int BUSINESS_GET = 5;
    private static final int BUSINESS_FIND = 6;

    private static final int ORDERPOS_GET = 7;
    private static final int ORDERPOS_FIND = 8;
    private static final int ORDERPOS_GET_DIRECT = 9;

    private static final int MEDIA_GET = 10;
    private static final int MEDIA_FIND = 11;

    private static final int CONTRACTTYPE_CONFIG_FIND = 12;
    private static final int CONTRACTTYPE_CONFIG_GET = 13;
    private static final int CONTRACTTYPE_CONFIG_GETDIRECT = 14;

    private static final int ORDERGROUP_GET = 15;
    private static final int ORDERGROUP_FIND = 16;

    private static final int GROUP_ASSIGNMENT_GET = 17;
    private static final int GROUP_ASSIGNMENT_FIND = 18;

    private static final int BUSINESS_MEDIA_GET = 19;
    private static final int BUSINESS_MEDIA_FIND = 20;

    private static final int RESOURCE_GET = 21;
    private static final int RESOURCE_FIND = 22;

    private static final int KEYWORDS_GET = 23;
    private static final int KEYWORDS_FIND = 24;

    private static final int ORDERCOORDINATE_GET = 25;
    private static final int ORDERCOORDINATE_FIND = 26;
    private static final int ORDERCOORDINATE_DIRECT_FIND = 27;
    private static final int ORDERCOORDINATE_DIRECT_GET = 28;

    /**
     * These two codes have no single-row form; delete runs the caller's where clause directly on
     * their tables instead of going through query.
     */
    private static final int LOCATION_TRACE = 29;
    private static final int BUSINESSCOORDINATE = 30;

    /**
     * Assigned in onCreate; every CRUD method asks it for a writable database, so none of them may
     * run before onCreate.
     */
    private DbHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, "contractType", CONTRACTTYPE_FIND);

        uriMatcher.addURI(AUTHORITY, "contractType/*", CONTRACTTYPE_GET);
        uriMatcher.addURI(AUTHORITY, "contractType/*/config", CONTRACTTYPE_CONFIG_FIND);
        uriMatcher.addURI(AUTHORITY, "contractType/*/config/*", CONTRACTTYPE_CONFIG_GET);

        // Reaches a config row by its own numeric _id without naming the contract type; no
        // contract class builds this URI, and callers form it by hand.
        uriMatcher.addURI(AUTHORITY, "contractTypeConfig/*", CONTRACTTYPE_CONFIG_GETDIRECT);

        uriMatcher.addURI(AUTHORITY, "order", ORDER_FIND);
        uriMatcher.addURI(AUTHORITY, "orderPartner", PARTNER_FIND);

        // The segment may be a numeric _id or a serverId such as a generated "mdc:" id; query
        // decides which by trying Long.parseLong.
        uriMatcher.addURI(AUTHORITY, "order/*", ORDER_GET);

        uriMatcher.addURI(AUTHORITY, "business", BUSINESS_FIND);
        uriMatcher.addURI(AUTHORITY, "business/*", BUSINESS_GET);

        uriMatcher.addURI(AUTHORITY, "order/*/position", ORDERPOS_FIND);
        uriMatcher.addURI(AUTHORITY, "order/*/position/*", ORDERPOS_GET);
        // Segment 1 is always compared as a serverId string, never as an _id.
        uriMatcher.addURI(AUTHORITY, "orderpos/*", ORDERPOS_GET_DIRECT);

        uriMatcher.addURI(AUTHORITY, "order/*/media", MEDIA_FIND);
        // The media id must be digits; query inserts this segment into SQL as it stands, relying
        // on this "#" pattern.
        uriMatcher.addURI(AUTHORITY, "order/*/media/#", MEDIA_GET);

        uriMatcher.addURI(AUTHORITY, "orderGroup/*", ORDERGROUP_GET);

        uriMatcher.addURI(AUTHORITY, "orderGroup", ORDERGROUP_FIND);

        // The assignment id must be digits, as GROUP_ASSIGNMENT_GET appends the segment unparsed.
        uriMatcher.addURI(AUTHORITY, "orderGroupAssignment/#", GROUP_ASSIGNMENT_GET);
        uriMatcher.addURI(AUTHORITY, "orderGroupAssignment", GROUP_ASSIGNMENT_FIND);

        uriMatcher.addURI(AUTHORITY, "bmedia", BUSINESS_MEDIA_FIND);
        uriMatcher.addURI(AUTHORITY, "bmedia/#", BUSINESS_MEDIA_GET);

        uriMatcher.addURI(AUTHORITY, "resource", RESOURCE_FIND);
        uriMatcher.addURI(AUTHORITY, "resource/*", RESOURCE_GET);

        uriMatcher.addURI(AUTHORITY, "keywords", KEYWORDS_FIND);
        uriMatcher.addURI(AUTHORITY, "keywords/*", KEYWORDS_GET);

        uriMatcher.addURI(AUTHORITY, "order/*/coordinate", ORDERCOORDINATE_FIND);
        uriMatcher.addURI(AUTHORITY, "order/*/coordinate/#", ORDERCOORDINATE_GET);
        // Direct access to coordinates without an order in the path; update has no case for either
        // direct code and throws.
        uriMatcher.addURI(AUTHORITY, "orderCoordinate", ORDERCOORDINATE_DIRECT_FIND);
        uriMatcher.addURI(AUTHORITY, "orderCoordinate/#", ORDERCOORDINATE_DIRECT_GET);

        uriMatcher.addURI(AUTHORITY, "locationTrace", LOCATION_TRACE);

        uriMatcher.addURI(AUTHORITY, "businessCoordinate", BUSINESSCOORDINATE);
    }

    /**
     * Returns true to report the provider as loaded; DbHelper receives the provider's context
     * here.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }

    /**
     * Returns one directory MIME type for every code listed, single-row GETs included. The codes
     * for resources, keywords, business media, coordinates, location trace and business
     * coordinates are not listed, so getType throws for them even though query accepts their URIs.
     */
    @Override
    public String getType(final Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CONTRACTTYPE_FIND:
            case CONTRACTTYPE_GET:
            case ORDER_GET:
            case ORDER_FIND:
            case PARTNER_FIND:
            case BUSINESS_FIND:
            case BUSINESS_GET:
            case ORDERPOS_FIND:
            case ORDERPOS_GET:
            case ORDERPOS_GET_DIRECT:
            case MEDIA_FIND:
            case MEDIA_GET:
            case CONTRACTTYPE_CONFIG_FIND:
            case CONTRACTTYPE_CONFIG_GET:
            case CONTRACTTYPE_CONFIG_GETDIRECT:
            case ORDERGROUP_FIND:
            case ORDERGROUP_GET:
            case GROUP_ASSIGNMENT_FIND:
            case GROUP_ASSIGNMENT_GET:
                return "vnd.android.cursor.dir/vnd.torsatec.config";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Sets the table and URI-derived WHERE terms on a SQLiteQueryBuilder per code, then runs one
     * shared query with the caller's selection and sortOrder. PARTNER_FIND, ORDERPOS_GET_DIRECT
     * and CONTRACTTYPE_CONFIG_GETDIRECT run and return early. delete, update and openFileHelper
     * all call this method to find rows, so any change here changes which rows they touch.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final List<String> paths = uri.getPathSegments();
        Cursor c;

        // Stays null except in the two order cases; passed to the final query as GROUP BY.
        String groupBy = null;

        switch (uriMatcher.match(uri)) {
            case CONTRACTTYPE_FIND:
                qb.setTables("contracttype");
                break;
            case CONTRACTTYPE_GET:
                // Tries the segment as a numeric _id first; if Long.parseLong throws, falls back
                // to a serverId match with the segment quoted by appendWhereEscapeString. Example:
                // "42" gives _id=42, while "mdc:abc" gives serverId= 'mdc:abc'.
                try {
                    qb.appendWhere("_id=" + Long.parseLong(paths.get(1)));
                } catch (Exception e) {
                    qb.appendWhere("serverId= ");
                    qb.appendWhereEscapeString(paths.get(1));
                }
                qb.setTables("contracttype");
                break;
            case ORDER_GET:
                try {
                    qb.appendWhere("_id=" + Long.parseLong(paths.get(1)));
                } catch (Exception e) {
                    qb.appendWhere("serverId= ");
                    qb.appendWhereEscapeString(paths.get(1));
                }
                // falls through: a single order uses the same table and grouping choice
            case ORDER_FIND: {
                // Collects the lowercased selection text and projection columns into one string,
                // so the table choice can spot group columns by substring. Example: projection
                // {"_id", "groupServerId"} gives " _id groupserverid", which contains
                // "groupserverid", so orderGroupView is used.
                StringBuilder sel = new StringBuilder();

                if (selection != null) {
                    sel.append(selection.toLowerCase());
                }

                if (projection != null) {
                    for (String p : projection) {
                        sel.append(' ');
                        sel.append(p.toLowerCase());
                    }
                }
                // The orders table is chosen only when neither "groupserverid" nor "groupid"
                // occurs anywhere in that text. Since this is a substring test, any selection or
                // column text containing either word switches to orderGroupView.
                if(!sel.toString().contains(Order.GROUP_SERVER_ID.toLowerCase()) &&
                        !sel.toString().contains(OrderGroupAssignment.GROUP_ID.toLowerCase())) {
                    qb.setTables("orders");
                } else {
                    qb.setTables("orderGroupView");
                }
                // one row per order unless the group column itself is requested
                if(projection != null) {
                    groupBy = OrderGroup.SERVER_ID;
                    for(String col : projection) {
                        if(col.equals(Order.GROUP_SERVER_ID)) {
                            groupBy = null;
                            break;
                        }
                    }
                }

                break;
            }
            case PARTNER_FIND:
                // Runs a DISTINCT query on orderPartners with the caller's selection only; no
                // URI-derived terms apply, and the cursor is returned without the shared query.
                c = db.query(true, "orderPartners", projection, selection, selectionArgs, null, null, sortOrder, null);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case BUSINESS_FIND:
                qb.setTables("business");
                break;
            case BUSINESS_GET:
                try {
                    qb.appendWhere("_id=" + Long.parseLong(paths.get(1)));
                } catch (Exception e) {
                    qb.appendWhere("serverId= ");
                    qb.appendWhereEscapeString(paths.get(1));
                }
                qb.setTables("business");
                break;
            case ORDERPOS_FIND:
                // The order segment must be numeric; Long.parseLong throws NumberFormatException
                // here, uncaught, for a serverId.
                qb.appendWhere("orderId=" + Long.parseLong(uri.getPathSegments().get(1)));
                qb.setTables("orderPositions");
                break;
            case ORDERPOS_GET:
                try {
                    // The position segment is read as an _id or a serverId, and " AND " is
                    // appended in both branches so the orderId term below completes the clause.
                    // Example: order/7/position/3 gives "_id=3 AND orderId=7".
                    qb.appendWhere("_id=" + Long.parseLong(paths.get(3)) + " AND ");
                } catch (Exception e) {
                    qb.appendWhere("serverId= ");
                    qb.appendWhereEscapeString(paths.get(3));
                    qb.appendWhere(" AND ");
                }
                qb.appendWhere("orderId=" + Long.parseLong(uri.getPathSegments().get(1)));
                qb.setTables("orderPositions");
                break;
            case ORDERPOS_GET_DIRECT:
                // Matches positions by serverId alone, across all orders; the query runs here
                // without groupBy and returns.
                qb.appendWhere("serverId = ");
                qb.appendWhereEscapeString(uri.getPathSegments().get(1));
                qb.setTables("orderPositions");

                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case MEDIA_FIND:
                qb.appendWhere("orderId=" + Long.parseLong(uri.getPathSegments().get(1)));
                qb.setTables("media");
                break;
            case MEDIA_GET:
                // Example: order/7/media/12 gives "_id=12 AND orderId=7"; segment 3 is guaranteed
                // digits by the "#" pattern.
                qb.appendWhere("_id=" + uri.getPathSegments().get(3) + " AND ");
                qb.appendWhere("orderId=" + Long.parseLong(uri.getPathSegments().get(1)));
                qb.setTables("media");
                break;
            case CONTRACTTYPE_CONFIG_FIND:
                // A numeric segment is the contract type _id itself. Otherwise the contracttype
                // row with that serverId is looked up, and its _id is embedded; if no row matches,
                // SQLException aborts the query.
                try {
                    qb.appendWhere("contractType = " + Long.parseLong(paths.get(1)));
                } catch (Exception e) {
                    Cursor c2 = null;
                    try {
                        c2 = db.query("contracttype", new String[]{"_id"}, "serverId = ?", new String[]{paths.get(1)}, null, null, null);
                        if (!c2.moveToNext()) {
                            throw new SQLException("no such contracttype " + uri);
                        }
                        qb.appendWhere("contractType = " + c2.getInt(0));
                    } finally {
                        // Close failures are ignored here, including a cursor that was never
                        // assigned because the lookup query itself threw.
                        try {
                            c2.close();
                        } catch (Exception ce) {
                        }
                    }
                }
                qb.setTables("configContracttype");
                break;
            case CONTRACTTYPE_CONFIG_GETDIRECT:
                // Only a numeric config _id is accepted; a non-numeric segment makes
                // Long.parseLong throw.
                qb.appendWhere("_id = " + Long.parseLong(paths.get(1)));
                qb.setTables("configContracttype");

                // manuell ausfuehren
                c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            case CONTRACTTYPE_CONFIG_GET:
                // Builds "contractType = <id> AND " exactly as CONTRACTTYPE_CONFIG_FIND resolves
                // it, then narrows by segment 3. Example: contractType/ABC/config/color, with ABC
                // resolving to _id 5, gives "contractType = 5 AND configType = 'color'".
                try {
                    qb.appendWhere("contractType = " + Long.parseLong(paths.get(1)) + " AND ");
                } catch (Exception e) {
                    Cursor c2 = null;
                    try {
                        c2 = db.query("contracttype", new String[]{"_id"}, "serverId = ?", new String[]{paths.get(1)}, null, null, null);
                        if (!c2.moveToNext()) {
                            throw new SQLException("no such contracttype " + uri);
                        }
                        qb.appendWhere("contractType = " + c2.getInt(0) + " AND ");
                    } finally {
                        try {
                            c2.close();
                        } catch (Exception ce) {
                        }
                    }
                }
                // A numeric segment 3 selects the config row by _id; any other text selects it by
                // its configType value.
                try {
                    qb.appendWhere("_id = " + Long.parseLong(paths.get(3)));
                } catch (Exception e) {
                    qb.appendWhere("configType = ");
                    qb.appendWhereEscapeString(paths.get(3));
                }
                qb.setTables("configContracttype");
                break;
            case ORDERGROUP_FIND:
                qb.setTables("orderGroups");
                break;
            case ORDERGROUP_GET:
                try {
                    qb.appendWhere("_id=" + Long.parseLong(paths.get(1)));
                } catch (Exception e) {
                    qb.appendWhere("serverId= ");
                    qb.appendWhereEscapeString(paths.get(1));
                }
                qb.setTables("orderGroups");
                break;

            case GROUP_ASSIGNMENT_GET:
                // Segment 1 is appended unquoted; the "#" pattern ensures it is digits.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables("groupAssignments");
                break;
            case GROUP_ASSIGNMENT_FIND:
                qb.setTables("groupAssignments");
                break;

            case BUSINESS_MEDIA_GET:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                qb.setTables("businessMedia");
                break;

            case BUSINESS_MEDIA_FIND:
                qb.setTables("businessMedia");
                break;
            // No break: after the WHERE term is set, control falls into RESOURCE_FIND to set the
            // table.
            case RESOURCE_GET:
                try {
                    qb.appendWhere("_id=" + Long.parseLong(paths.get(1)));
                } catch (Exception e) {
                    qb.appendWhere("serverId= ");
                    qb.appendWhereEscapeString(paths.get(1));
                }
            case RESOURCE_FIND:
                qb.setTables("resources");
                break;
            case KEYWORDS_GET:
                // Only numeric keyword ids work; "keywords/abc" matches "*", but Long.parseLong
                // throws. Falls through to set the table.
                qb.appendWhere("_id=" + Long.parseLong(paths.get(1)));
            case KEYWORDS_FIND:
                qb.setTables("keywords");
                break;

            // Falls through to add the order constraint: order/7/coordinate/3 gives "_id=3 AND
            // orderId=7".
            case ORDERCOORDINATE_GET:
                qb.appendWhere("_id=" + uri.getPathSegments().get(3) + " AND ");
            case ORDERCOORDINATE_FIND:
                qb.appendWhere("orderId=" + Long.parseLong(uri.getPathSegments().get(1)));
                qb.setTables("orderCoordinates");
                break;
            // Falls through to set the table; the "#" pattern keeps the id numeric.
            case ORDERCOORDINATE_DIRECT_GET:
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            case ORDERCOORDINATE_DIRECT_FIND:
                qb.setTables("orderCoordinates");
                break;
            case LOCATION_TRACE:
                qb.setTables("locationTrace");
                break;
            case BUSINESSCOORDINATE:
                qb.setTables("businessCoordinates");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // SQLiteQueryBuilder combines the appended WHERE terms with the caller's selection using
        // AND, so callers can narrow but never widen what the URI addresses.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

        // Any notifyChange on this URI, or on a descendant of it, tells observers of the cursor to
        // re-query.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Accepts only collection URIs. It adds derived columns to the caller's initialValues
     * (mutating that object, which must not be null), inserts, and throws SQLException when
     * SQLiteDatabase.insert returns -1 or 0. It returns the new row's URI and notifies it, except
     * for locationTrace and businessCoordinates.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
        // Validate the requested uri
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri longUri;
        String longId;
        long insertedID;

        switch (uriMatcher.match(uri)) {
            case ORDER_FIND:
                // partnerId must be present: its string hashCode is stored in the hidden column.
                // Example: "AB" gives 65*31+66 = 2081.
                initialValues.put(Order.PARTNER__ID, Integer.valueOf(initialValues.getAsString(Order.PARTNER_ID).hashCode()));
                // Only when both serverId and localId are absent, one "mdc:"+random UUID is
                // written to both, so Order.isLocalId holds for it. If either key is supplied,
                // nothing is generated.
                if (!initialValues.containsKey(Order.SERVER_ID) && !initialValues.containsKey("localId")) {
                    longId = "mdc:" + UUID.randomUUID();
                    initialValues.put("localId", longId);
                    initialValues.put(Order.SERVER_ID, longId);
                }
                insertedID = db.insert("orders", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(Order.CONTENT_URI, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;

            case ORDERPOS_FIND:
                // The order segment must be numeric. The orderId value from the URI replaces any
                // orderId the caller put, and the result is order/<orderId>/position/<newId>.
                longId = uri.getPathSegments().get(1);
                longUri = ContentUris.withAppendedId(Order.CONTENT_URI, Long.parseLong(longId));
                initialValues.put(OrderPosition.ORDER_ID, Long.parseLong(longId));
                insertedID = db.insert("orderPositions", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(OrderPosition.contentUri(longUri), insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            case CONTRACTTYPE_FIND: {
                insertedID = db.insert("contracttype", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(ContractType.CONTENT_URI, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            }
            case BUSINESS_FIND:
                // Context.getDir creates the private directory if missing. The logo path is
                // <dir>/<serverId>, so serverId is required, and two businesses with the same
                // serverId would share one file path. Only the path is stored; no file is written
                // here.
                File file = getContext().getDir("businessImages", Context.MODE_PRIVATE);
                initialValues.put(Business.LOGO_FILE_NAME, new File(file, initialValues.getAsString(Business.SERVER_ID)).getAbsolutePath());
                insertedID = db.insert("business", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(Business.CONTENT_URI, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            case CONTRACTTYPE_CONFIG_FIND: {
                // Resolves the contract type as query does: a numeric segment is used directly,
                // and a serverId is looked up, throwing SQLException when unknown. The resolved
                // _id then overwrites the contractType column, and the result is
                // contractType/<id>/config/<newId>.
                try {
                    longId = Long.toString(Long.parseLong(uri.getPathSegments().get(1)));
                } catch (Exception e) {
                    Cursor c = null;
                    try {
                        c = db.query("contracttype", new String[]{"_id"}, "serverId = ?", new String[]{uri.getPathSegments().get(1)}, null, null, null);
                        if (c.moveToNext()) {
                            longId = Long.toString(c.getLong(0));
                        } else {
                            throw new SQLException("Failed to insert row into " + uri + " - unknown contractType");
                        }
                    } finally {
                        try {
                            c.close();
                        } catch (Exception ce) {
                        }
                    }
                }

                longUri = ContentUris.withAppendedId(ContractType.CONTENT_URI, Long.parseLong(longId));
                initialValues.put(ConfigContractType.CONTRACTTYPE_ID, Long.parseLong(longId));
                insertedID = db.insert("configContracttype", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(ConfigContractType.contentUri(longUri), insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            }

            case ORDERGROUP_FIND: {
                insertedID = db.insert("orderGroups", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(OrderGroup.CONTENT_URI, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            }

            case GROUP_ASSIGNMENT_FIND:
                insertedID = db.insert("groupAssignments", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(OrderGroupAssignment.CONTENT_URI, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;

            case BUSINESS_MEDIA_FIND:
                // File extension from mimeType: with no mimeType key, none; "text/plain" gives
                // ".txt"; otherwise the text after the last slash, e.g. "image/jpeg" gives ".jpeg"
                // and a value without a slash such as "png" gives ".png".
                String fext = ".txt";
                if (initialValues.containsKey(Media.MIME_TYPE)) {
                    if (!"text/plain".equals(initialValues.getAsString(Media.MIME_TYPE))) {
                        String ext[] = initialValues.getAsString(Media.MIME_TYPE).split("\\/");
                        fext = "." + ext[ext.length - 1];
                    }
                } else {
                    fext = "";
                }
                // Only a path is chosen: a random UUID file name in the app's external pictures
                // directory. The file is created later by whoever writes to it, for example
                // through openFile.
                initialValues.put(Media.MEDIA_FILE_NAME, new File(
                        getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString() + fext
                ).getAbsolutePath());

                insertedID = db.insert("businessMedia", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                // The row id is appended to the request URI, so bmedia gives bmedia/<newId>, which
                // matches BUSINESS_MEDIA_GET.
                longUri = ContentUris.withAppendedId(uri, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;

            case MEDIA_FIND:
                // The orderId comes from the numeric order segment and replaces any caller value.
                // The same extension rule as for business media follows, and the returned
                // order/7/media/<newId> matches MEDIA_GET.
                initialValues.put(Media.ORDER_ID, Long.parseLong(uri.getPathSegments().get(1)));
                fext = ".txt";
                if (initialValues.containsKey(Media.MIME_TYPE)) {
                    if (!"text/plain".equals(initialValues.getAsString(Media.MIME_TYPE))) {
                        String ext[] = initialValues.getAsString(Media.MIME_TYPE).split("\\/");
                        fext = "." + ext[ext.length - 1];
                    }
                } else {
                    fext = "";
                }
                initialValues.put(Media.MEDIA_FILE_NAME, new File(
                        getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString() + fext
                ).getAbsolutePath());
                insertedID = db.insert("media", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(uri, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            case KEYWORDS_FIND:
                insertedID = db.insert("keywords", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(Keywords.CONTENT_URI, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            case RESOURCE_FIND:
                insertedID = db.insert("resources", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(Resource.CONTENT_URI, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            case ORDERCOORDINATE_FIND:
                // The orderId comes from the URI; the returned order/7/coordinate/<newId> matches
                // ORDERCOORDINATE_GET.
                initialValues.put(OrderCoordinates.ORDER_ID, Long.parseLong(uri.getPathSegments().get(1)));
                insertedID = db.insert("orderCoordinates", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(uri, insertedID);
                getContext().getContentResolver().notifyChange(longUri, null);
                return longUri;
            case LOCATION_TRACE:
                // No notifyChange here. The returned locationTrace/<newId> has no matching
                // pattern, so passing it back to this provider ends in the default branch.
                insertedID = db.insert("locationTrace", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(uri, insertedID);
                return longUri;

            case BUSINESSCOORDINATE:
                // Same as the location trace: no notification, and the returned
                // businessCoordinate/<newId> is not a matched URI.
                insertedID = db.insert("businessCoordinates", null, initialValues);
                if (insertedID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }

                longUri = ContentUris.withAppendedId(uri, insertedID);
                return longUri;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Most cases first call query with the same URI, where and args to collect the affected _ids,
     * then delete row by row and notify each row URI, so URI constraints and serverId resolution
     * come out the same as in reads. It returns the total number of rows deleted. PARTNER_FIND,
     * ORDERPOS_GET_DIRECT and CONTRACTTYPE_CONFIG_GETDIRECT are not handled and throw.
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] selectionArgs) {
        int count = 0;
        Cursor c = null;
        Uri refreshUri;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case CONTRACTTYPE_GET:
            case CONTRACTTYPE_FIND: {
                try {
                    // The cursor holds only _id. Each row is deleted by that id and its
                    // contractType/<id> URI is notified; a null where removes every row the URI
                    // covers.
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("contracttype", "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            }
            case ORDER_GET:
            case ORDER_FIND:
                try {
                    // For order URIs query may read orderGroupView and group by serverId, but only
                    // the returned _id values decide which orders rows go.
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("orders", "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case BUSINESS_GET:
            case BUSINESS_FIND:
                try {
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("business", "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(Business.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case ORDERPOS_GET:
            case ORDERPOS_FIND:
                try {
                    // orderId is selected too, so each deleted position's URI can be rebuilt as
                    // order/<orderId>/position/<id> for notification.
                    c = query(uri, new String[]{"_id", "orderId"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("orderPositions", "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(1));
                        u = ContentUris.withAppendedId(OrderPosition.contentUri(u), c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } catch (Exception e) {
                    // errors stop the deletion and are passed on to the caller
                    throw e;
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case MEDIA_GET:
            case MEDIA_FIND:
                try {
                    // The _data path is read before the row is gone; the file is removed after the
                    // row delete, and a failed file delete is not reported. No change notification
                    // is sent for media.
                    c = query(uri, new String[]{"orderId", "_id", "_data"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("media", "_id = ?", new String[]{c.getString(1)});
                        File file = new File(c.getString(2));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case CONTRACTTYPE_CONFIG_GET:
            case CONTRACTTYPE_CONFIG_FIND:
                try {
                    // contractType is selected so each notified URI can be rebuilt as
                    // contractType/<ct>/config/<id>.
                    c = query(uri, new String[]{"_id", "contractType"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("configContracttype", "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(1));
                        u = ContentUris.withAppendedId(ConfigContractType.contentUri(u), c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case ORDERGROUP_FIND:
            case ORDERGROUP_GET:
                try {
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("orderGroups", "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(OrderGroup.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case GROUP_ASSIGNMENT_FIND:
            case GROUP_ASSIGNMENT_GET: {
                try {
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("groupAssignments", "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(OrderGroupAssignment.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            }

            case BUSINESS_MEDIA_FIND:
            case BUSINESS_MEDIA_GET:
                try {
                    // Same file clean-up as order media, reading the path from the _data column;
                    // no notification.
                    c = query(uri, new String[]{"_id", Media.MEDIA_FILE_NAME}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("businessMedia", "_id = ?", new String[]{c.getString(0)});
                        File file = new File(c.getString(1));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case RESOURCE_FIND:
            case RESOURCE_GET:
                try {
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("resources", "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(Resource.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case KEYWORDS_FIND:
            case KEYWORDS_GET:
                try {
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("keywords", "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(Keywords.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case ORDERCOORDINATE_DIRECT_GET:
            case ORDERCOORDINATE_DIRECT_FIND:
            case ORDERCOORDINATE_FIND:
            case ORDERCOORDINATE_GET:
                try {
                    // Handles both the order-scoped and the direct coordinate URIs; rows are
                    // removed without any notifyChange.
                    c = query(uri, new String[]{"_id"}, where, selectionArgs, null);
                    while (c.moveToNext()) {
                        count += db.delete("orderCoordinates", "_id = ?", new String[]{c.getString(0)});
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case LOCATION_TRACE:
                // The caller's where clause goes straight to SQLiteDatabase.delete; a null where
                // deletes every row, and the count comes from the database.
                count = db.delete("locationTrace", where, selectionArgs);
                break;
            case BUSINESSCOORDINATE:
                count = db.delete("businessCoordinates", where, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * Works like delete: collect _ids with query on the same URI and selection, then apply values
     * to each row by _id and notify its row URI. Media, business media and coordinate updates send
     * no notification. PARTNER_FIND, ORDERPOS_GET_DIRECT, the direct coordinate codes,
     * locationTrace and businessCoordinates are not handled and throw.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        Cursor c = null;
        int count = 0;
        Uri refreshUri;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case CONTRACTTYPE_GET:
            case CONTRACTTYPE_FIND: {
                try {
                    // values are applied one row at a time, so the returned count is the sum of
                    // per-row results.
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("contracttype", values, "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            }
            case ORDER_GET:
            case ORDER_FIND:
                try {
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("orders", values, "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case BUSINESS_GET:
            case BUSINESS_FIND:
                try {
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("business", values, "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(Business.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case ORDERPOS_GET:
            case ORDERPOS_FIND:
                try {
                    // orderId is selected to rebuild order/<orderId>/position/<id> for each
                    // notification.
                    c = query(uri, new String[]{"_id", "orderId"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("orderPositions", values, "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(Order.CONTENT_URI, c.getLong(1));
                        u = ContentUris.withAppendedId(OrderPosition.contentUri(u), c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case MEDIA_GET:
            case MEDIA_FIND:
                try {
                    // The row id is at index 1 here, after orderId.
                    c = query(uri, new String[]{"orderId", "_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("media", values, "_id = ?", new String[]{c.getString(1)});
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case CONTRACTTYPE_CONFIG_GET:
            case CONTRACTTYPE_CONFIG_FIND:
                try {
                    // contractType is selected so each notification can name
                    // contractType/<ct>/config/<id>.
                    c = query(uri, new String[]{"_id", "contractType"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("configContracttype", values, "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(1));
                        u = ContentUris.withAppendedId(ConfigContractType.contentUri(u), c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case CONTRACTTYPE_CONFIG_GETDIRECT:
                try {
                    // The caller's where and whereArgs are ignored; the selection pins the row to
                    // the id from the path, which the GETDIRECT branch of query also appends, so
                    // both terms address the same single row.
                    c = query(uri, new String[]{"_id", "contractType"}, ConfigContractType.ID + " = ?",
                            new String[]{uri.getPathSegments().get(1)}, null);
                    while (c.moveToNext()) {
                        count += db.update("configContracttype", values, "_id = ?", new String[]{c.getString(0)});
                        Uri u = ContentUris.withAppendedId(ContractType.CONTENT_URI, c.getLong(1));
                        u = ContentUris.withAppendedId(ConfigContractType.contentUri(u), c.getLong(0));
                        getContext().getContentResolver().notifyChange(u, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            case ORDERGROUP_FIND:
            case ORDERGROUP_GET:
                try {
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("orderGroups", values, "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(OrderGroup.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case GROUP_ASSIGNMENT_FIND:
            case GROUP_ASSIGNMENT_GET: {
                try {
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("groupAssignments", values, "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(OrderGroupAssignment.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;
            }
            case BUSINESS_MEDIA_FIND:
            case BUSINESS_MEDIA_GET:
                try {
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("businessMedia", values, "_id = ?", new String[]{c.getString(0)});
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case RESOURCE_FIND:
            case RESOURCE_GET:
                try {
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("resources", values, "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(Resource.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case KEYWORDS_FIND:
            case KEYWORDS_GET:
                try {
                    c = query(uri, new String[]{"_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("keywords", values, "_id = ?", new String[]{c.getString(0)});
                        refreshUri = ContentUris.withAppendedId(Keywords.CONTENT_URI, c.getLong(0));
                        getContext().getContentResolver().notifyChange(refreshUri, null);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            case ORDERCOORDINATE_FIND:
            case ORDERCOORDINATE_GET:
                try {
                    // Selects by order and optional coordinate id; rows are updated by the _id at
                    // index 1 without notification.
                    c = query(uri, new String[]{"orderId", "_id"}, where, whereArgs, null);
                    while (c.moveToNext()) {
                        count += db.update("orderCoordinates", values, "_id = ?", new String[]{c.getString(1)});
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Exception ce) {
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * openFileHelper queries this URI for the "_data" column and opens that path with the given
     * mode. It throws FileNotFoundException unless exactly one row with a non-null path is found,
     * so it suits business, media and business-media row URIs.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFileHelper(uri, mode);
    }

    /**
     * Reports whether any contract type has a reportType equal to the ordinal of
     * TRANSPORTATION_LOAD or TRANSPORTATION_UNLOAD, passed as decimal strings. Stored reportType
     * values must therefore be enum ordinals, and reordering the ReportType constants changes
     * which rows match.
     */
    public static boolean hasTransportationReports(final Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContractType.CONTENT_URI,
                    new String[]{ContractType.ID},
                    ContractType.REPORT_TYPE + " IN (?,?)",
                    new String[]{Integer.toString(ReportType.TRANSPORTATION_LOAD.ordinal()),
                            Integer.toString(ReportType.TRANSPORTATION_UNLOAD.ordinal())}, null
            );
            // Only the number of matching rows matters; one row is enough to return true.
            return c.getCount() > 0;
        } finally {
            try {
                c.close();
            } catch (Exception ce) {
            }
        }
    }

    /**
     * Looks up a resource's display name by serverId through this provider's RESOURCE_FIND. With
     * several matches it returns the first row in cursor order, since no sort order is given.
     */
    public static String getResourceName(final String serverId, final Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    Resource.CONTENT_URI,
                    new String[]{Resource.NAME},
                    Resource.SERVER_ID + " = ?",
                    new String[]{serverId}, null
            );
            if(c.moveToNext()) {
                return c.getString(0);
            } else {
                // Returned when no resource has this serverId, so callers always get non-null text
                // for display.
                return "???";
            }
        } finally {
            try {
                c.close();
            } catch (Exception ce) {

            }
        }
    }
}
