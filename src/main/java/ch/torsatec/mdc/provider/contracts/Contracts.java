/*
 * Serves contracts and the rows that belong to them from a local SQLite database through content
 * URIs nested under a contract: positions, pictures, transportation groups, and configuration rows
 * for contracts and positions, as in contract/5/position/12/config. Each insert, update and delete
 * dispatches on the URI match, changes the matched rows one by one by _id, and then recomputes the
 * owning contract. updateContractStates derives OPEN or READY and marks a synced contract DIRTY,
 * CalculationRules supplies totals, and updateContractDerivates writes both and decides whether to
 * notify. New contracts and positions are seeded from configuration templates by copyConfig. Named
 * operations run through call().
 */
package ch.torsatec.mdc.provider.contracts;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.ConfigSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds one DbHelper, created in onCreate; every operation, queries included, opens the writable
 * database from it. Internal steps call this provider's own query, insert and update, either
 * directly or through the content resolver, so rows the provider creates for itself pass through
 * the same defaults, checks and notifications as rows from callers.
 */
public class Contracts extends ContentProvider {
    /**
     * The authority of this content provider
     */
    public static final String AUTHORITY = "ch.torsatec.content.contract";

    /**
     * Contract column names
     */
    public static final class Contract {
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverId";
        public static final String CONTRACT_DATE1 = "contractDate1";
        public static final String CONTRACT_TYPE = "contractType";
        public static final String CONTRACT_STATE = "contractState";
        /**
         * The constant's name and its column name differ; the work-time query reads this column
         * back as contr.partnerName.
         */
        public static final String CONTRACT_NAME = "partnerName";
        public static final String PARTNER_ID = "partnerId";
        public static final String TOTAL_AMOUNT = "totalAmount";
        public static final String TOTAL_AMOUNT_INCLUDING_TAX = "totalAmountIncludingTax";
        public static final String PAID_AMOUNT = "paidAmount";
        public static final String THIRDPARTY_NAME="thirdpartyName";
        public static final String THIRDPARTY_ID="thirdpartyId";
        public static final String COMMENT = "comment";
        /**
         * Pseudo column for insert: only the presence of the key matters, whatever its value, and
         * it skips the automatically created positions. It is removed before the row is written,
         * so it never reaches the table.
         */
        public static final String NO_POSITIONS = "doNotAutocreate";
        public static final String ORDER_ID = "orderId";
        public static final String REPORTER_ID = "reporterId";
        public static final String ROUTE_ID = "routeId";
        public static final String ROUTE_NAME = "routeName";
        public static final String ROUTE_PLANNED_EXECUTION_AT = "routePlannedExecutionAt";
        /**
         * Set to the current time on every contract insert and update, and on every position
         * change that rewrites the contract. update and updateContractDerivates treat it, like
         * SYNC_STATE and FIRST_SYNC_AT, as bookkeeping that does not count as a content change on
         * its own.
         */
        public static final String MODIFIED_AT = "modifiedAt";
        public static final String FIRST_SYNC_AT = "syncAt";
        public static final String SYNC_STATE = "syncState";
        public static final String SORT_KEY = "sortKey";
        public static final String RESOUCE_ID = "resourceId";

        public static final String RELATED_PRODUCT_NAME="relatedProductName";
        public static final String RELATED_PRODUCT_ID="relatedProductId";


        /**
         * Pseudo column for update: its presence suppresses change notifications for the updated
         * contracts. It is removed before the rows are written.
         */
        public static final String _DO_NOT_NOTIFY = "doNotNotify";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/contract");

        /**
         * Stored as ordinal() and read back with values()[i], so the order of the constants is
         * part of the stored data; the work-time query hard-codes 2, the ordinal of CANCELED.
         * updateContractStates moves contracts only between OPEN and READY; CLOSED, LOCKED and
         * CANCELED are only ever set explicitly.
         */
        public static enum ContractState {
            OPEN, CLOSED, CANCELED, READY, LOCKED
        }

        ;

        /**
         * Stored by ordinal. insert starts a new contract as NEW unless the caller gives a state,
         * and updateContractStates turns any IN_SYNC contract whose content changes into DIRTY.
         */
        public static enum SyncState {NEW, DIRTY, IN_SYNC, REJECTED}

        ;

        /**
         * Checked by insert after its defaults are filled in, so only CONTRACT_DATE1,
         * CONTRACT_TYPE and CONTRACT_NAME must come from the caller. A missing or null field
         * throws SQLException before anything is written.
         */
        static final String[] REQUIRED_FIELDS = new String[]{
                SERVER_ID,
                CONTRACT_DATE1,
                CONTRACT_TYPE,
                CONTRACT_STATE,
                SYNC_STATE,
                CONTRACT_NAME
        };

        /**
         * Builds a selection for contract queries that keeps contracts with at least one position
         * whose transportation group is among numberOfKeys placeholders. With 3, it yields an
         * EXISTS subquery that ends in IN (?,?,?), so exactly three selection arguments must
         * follow. The subquery refers to the outer table by the name contract, so it only fits
         * queries whose table carries that name.
         */
        public static String transportationGroupSelection(int numberOfKeys) {
            final StringBuilder selection = new StringBuilder();
            selection.append(" EXISTS ( ");
            selection.append("SELECT * FROM ").append("position").append(" WHERE");
            selection.append(" contract. ").append(ID).append(" = ").append("position").append('.').append(Position.CONTRACT_ID);
            selection.append(" AND position.").append(Position.TRANSPORTATION_GROUP).append(" IN (");
            String delimiter = "";
            // The delimiter is empty before the first placeholder and a comma after it, so the
            // list has no trailing comma.
            for (int i = 0; i < numberOfKeys; i++) {
                selection.append(delimiter + "?");
                delimiter = ",";
            }
            selection.append(") ");
            selection.append(") ");
            return selection.toString();

        }

    }


    /**
     * Position column names
     */
    public static final class Position {
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverId";
        /**
         * Filled from the product's name by addProductValues only when the caller gave none. The
         * work-time query returns it as the label of an overlapping position.
         */
        public static final String NAME = "productName";                           // denormalized
        public static final String PRODUCT_ID = "productId";
        /**
         * insert always overwrites this with the contract id taken from the URI, whatever the
         * caller passed.
         */
        public static final String CONTRACT_ID = "contractId";
        /**
         * Set on the child positions created from a product's options. delete refuses to remove a
         * position while it has a child in state CLOSED.
         */
        public static final String PARENT_ID = "parentId";
        public static final String AMOUNT = "amount";
        public static final String DISCOUNT_AMOUNT = "discountAmount";
        public static final String DISCOUNT_PERCENT = "discountPercent";
        public static final String TAX_AMOUNT = "taxAmount";
        public static final String BASE_AMOUNT = "baseAmount";
        public static final String PRODUCT_SORTKEY = "productSortkey";              // denormalized
        /**
         * Stored as a PositionState ordinal. When insert gets no state, it derives OPEN or
         * PENDING_PRODUCT_CHOICE from the product.
         */
        public static final String POSITION_STATE = "positionState";

        public static final String ORDER_POSITION_ID = "orderPositionId";
        public static final String ASSIGNED_EAN = "assignedEan";

        /**
         * Holds the KEY of a TransportationGroup, not its _id.
         */
        public static final String TRANSPORTATION_GROUP = "transportationGroup";
        /**
         * Marker value. Inserting a position with this value as TRANSPORTATION_GROUP creates a new
         * open group named after the product, and the new group's random key replaces the marker
         * in the position.
         */
        public static final String NEW_TRANSPORTATION_GROUP_ID = "#N#E#W#G#R#O#U#P";

        public static final String UOM = "uom";
        public static final String QUANTITY = "quantity";
        public static final String PRICE_PER_UNIT = "pricePerUnit";

        /**
         * Pseudo column for insert: its presence, whatever its value, skips copying the product's
         * configuration and recalculating the quantity. It is removed before the row is written.
         */
        public static final String IGNORE_CONFIG = "ignoreConfig";

        public static final String LOCATION = "location";

        /**
         * Appends /position to a contract item URI, so contract/5 gives contract/5/position.
         * insert, update and query read the contract id back from path segment 1.
         */
        public static final Uri contentUri(Uri contract) {
            return Uri.withAppendedPath(contract, "position");
        }

        /**
         * insert fills both fields itself, with a generated server id and the contract id from the
         * URI. The check can therefore only fail when a caller passes SERVER_ID explicitly as
         * null.
         */
        static final String[] REQUIRED_FIELDS = new String[]{
                SERVER_ID,
                CONTRACT_ID,
        };

        /**
         * Stored by ordinal. OPEN and PENDING_PRODUCT_CHOICE both count as open when
         * updateContractStates chooses between OPEN and READY for the contract.
         */
        public static enum PositionState {OPEN, CLOSED,PENDING_PRODUCT_CHOICE}
    }


    /**
     * Qualified column names for the transportPosition URI, whose query joins position with
     * contract. The table prefixes are needed because both tables have columns such as _id and
     * serverId.
     */
    public static final class TransportationGroupPosition {
        public static final String POSITION_ID = "position." + Position.ID;
        public static final String QUANTITY = "position." + Position.QUANTITY;
        public static final String UOM = "position." + Position.UOM;
        public static final String PRODUCT_ID = "position." + Position.PRODUCT_ID;
        public static final String PRODUCT_NAME = "position." + Position.NAME;
        public static final String TRANSPORTATION_GROUP = "position." + Position.TRANSPORTATION_GROUP;


        public static final String CONTRACT_ID = "contract." + Contract.ID;
        public static final String CONTRACT_TYPE = "contract." + Contract.CONTRACT_TYPE;
        public static final String CONTRACT_DATE1 = "contract." + Contract.CONTRACT_DATE1;
        public static final String CONTRACT_STATE = "contract." + Contract.CONTRACT_STATE;
        public static final String PARTNER_NAME = "contract." + Contract.CONTRACT_NAME;
        public static final String PARTNER_ID = "contract." + Contract.PARTNER_ID;

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/transportPosition");

    }

    /**
     * Transportation group column names
     */
    public static final class TransportationGroup {
        public static final String ID = "_id";
        /**
         * A random UUID, set when a position insert auto-creates the group. Positions reference
         * groups by this key, and deleteObsoleteTransportationGroups deletes groups by it.
         */
        public static final String KEY = "key";
        public static final String NAME = "name";
        public static final String CLOSED_AT = "closedAt";
        public static final String CREATED_AT = "createdAt";
        /**
         * 0 marks an open group. Only open groups are removed once no position in a non-canceled
         * contract uses them.
         */
        public static final String IS_CLOSED = "isClosed";
        public static final String PRODUCT_ID = "productId";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/transportationGroup");
    }

    /**
     * Picture column names - unique serverId
     */
    public static final class Picture {
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverId";
        public static final String CONTRACT_ID = "contractId";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String CONTEXT = "context";
        public static final String SYNC_STATE = "syncState";
        /**
         * Every picture insert must contain this column, or it fails with SQLException.
         */
        public static final String THUMBNAIL = "thumbnail";
        /**
         * Not for use from outside. Android expects the column holding the
         * picture's file path to be called "_data".
         */
        protected static final String IMAGE_FILE_NAME = "_data";

        /**
         * Appends /picture to a contract item URI. The contract id is read back from path segment
         * 1 and the picture id from segment 3.
         */
        public static final Uri contentUri(Uri contract) {
            return Uri.withAppendedPath(contract, "picture");
        }

        /**
         * insert always sets NEW. update sets UPDATED unless the caller passes a sync state of its
         * own.
         */
        public static enum SyncState {NEW, IN_SYNC, UPDATED}

        ;

        /**
         * Stored by ordinal in TYPE. When insert generates a picture name, the type's prefix
         * starts it.
         */
        public static enum Type {
            FOTO("5FOTO"),
            SKETCH("3SKIZZE"),
            SIGNATURE("1UNTERSCHRIFT");
            private final String prefix;

            private Type(String prefix) {
                this.prefix = prefix;
            }

            public String prefix() {
                return prefix;
            }
        }

        ;
    }

    /**
     * ConfigContract option column names
     */
    public static final class ConfigContract {
        public static final String ID = "_id";
        public static final String CONFIG_TYPE = "configType";
        public static final String PRIORITY = "priority";
        public static final String DATA_TYPE = "datatype";
        public static final String BOOLEAN_VALUE = "booleanValue";
        public static final String INTEGER_VALUE = "integerValue";
        public static final String DECIMAL_VALUE = "decimalValue";
        public static final String DATETIME_VALUE = "datetimeValue";
        public static final String STRING_VALUE = "stringValue";
        public static final String INPUT_MASK = "inputMask";
        public static final String VALUE_MAP = "valueMap";

        public static final String LABEL = "label";
        public static final String UOM = "uom";
        /**
         * The owner column is named contract in both config tables; in this table it holds the
         * contract's _id.
         */
        public static final String CONTRACT_ID = "contract";
        public static final String NEED = "need";
        public static final String NEED_LOAD = "needL";
        public static final String NEED_UNLOAD = "needU";
        public static final String CONFIG_EDITOR = "configEditor";
        /**
         * When a template row has 1 here, copyConfig takes the value for that config type from an
         * earlier position with the same product instead of the template's value.
         */
        public static final String LAST_ENTERED_AS_DEFAULT = "lastEnteredAsDefault";
        public static final String MIN_LEN = "minLen";
        public static final String MAX_LEN = "maxLen";

        /**
         * Appends /config. The segment after it may be a numeric row id or a config type name.
         */
        public static final Uri contentUri(Uri position) {
            return Uri.withAppendedPath(position, "config");
        }
    }

    /**
     * Same columns as ConfigContract, for the configPosition table. The owner column is still
     * named contract but holds the position's _id, and the work-time query relies on this when it
     * joins configPosition to position.
     */
    public static final class ConfigPosition {
        public static final String ID = "_id";
        public static final String CONFIG_TYPE = "configType";
        public static final String PRIORITY = "priority";
        public static final String DATA_TYPE = "datatype";
        public static final String BOOLEAN_VALUE = "booleanValue";
        public static final String INTEGER_VALUE = "integerValue";
        public static final String DECIMAL_VALUE = "decimalValue";
        public static final String DATETIME_VALUE = "datetimeValue";
        public static final String STRING_VALUE = "stringValue";
        public static final String INPUT_MASK = "inputMask";
        public static final String VALUE_MAP = "valueMap";

        public static final String LABEL = "label";
        public static final String UOM = "uom";
        public static final String POSITION_ID = "contract";
        public static final String NEED = "need";
        public static final String NEED_LOAD = "needL";
        public static final String NEED_UNLOAD = "needU";
        public static final String CONFIG_EDITOR = "configEditor";
        public static final String LAST_ENTERED_AS_DEFAULT = "lastEnteredAsDefault";
        public static final String MIN_LEN = "minLen";
        public static final String MAX_LEN = "maxLen";

        public static final Uri contentUri(Uri position) {
            return Uri.withAppendedPath(position, "config");
        }
    }

    /**
     * Logging-Tag
     */
    private static final String TAG = "ContractsProvider";
    /**
     * Maps URIs under AUTHORITY to the codes below; # matches one numeric segment and * matches
     * any single segment.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Codes ending in _GET address one item and codes ending in _FIND a collection. getType and
     * each of query, insert, update and delete switch on them.
     */
    private static final int CONTRACT_GET = 1;
    private static final int CONTRACT_FIND = 2;
    private static final int POSITION_GET = 3;
    private static final int POSITION_FIND = 4;
    private static final int PICTURE_GET = 5;
    private static final int PICTURE_FIND = 6;
    private static final int TRANSPORTATIONGROUP_FIND = 7;
    private static final int TRANSPORTATIONGROUP_GET = 8;

    private static final int TRANSPORTPOSITION_FIND = 9;
    private static final int CONTRACT_CONFIG_FIND = 10;
    private static final int CONTRACT_CONFIG_GET = 11;
    private static final int POSITION_CONFIG_FIND = 12;
    private static final int POSITION_CONFIG_GET = 13;


    private DbHelper dbHelper;


    static {
        // With NO_MATCH, unknown URIs reach each switch's default case. That case throws
        // IllegalArgumentException everywhere except in query, which returns null, and call, which
        // does nothing.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "contract", CONTRACT_FIND);
        uriMatcher.addURI(AUTHORITY, "contract/#", CONTRACT_GET);

        uriMatcher.addURI(AUTHORITY, "contract/#/position", POSITION_FIND);
        uriMatcher.addURI(AUTHORITY, "contract/#/position/#", POSITION_GET);

        uriMatcher.addURI(AUTHORITY, "contract/#/picture", PICTURE_FIND);
        uriMatcher.addURI(AUTHORITY, "contract/#/picture/#", PICTURE_GET);

        uriMatcher.addURI(AUTHORITY, "transportationGroup", TRANSPORTATIONGROUP_FIND);
        uriMatcher.addURI(AUTHORITY, "transportationGroup/#", TRANSPORTATIONGROUP_GET);

        // Only query and getType handle transportPosition; insert, update and delete throw for it.
        uriMatcher.addURI(AUTHORITY, "transportPosition", TRANSPORTPOSITION_FIND);

        uriMatcher.addURI(AUTHORITY, "contract/#/config", CONTRACT_CONFIG_FIND);
        // The * accepts a config type name such as closeOrder as well as a numeric id; query tries
        // the segment as a number first.
        uriMatcher.addURI(AUTHORITY, "contract/#/config/*", CONTRACT_CONFIG_GET);

        uriMatcher.addURI(AUTHORITY, "contract/#/position/#/config", POSITION_CONFIG_FIND);
        uriMatcher.addURI(AUTHORITY, "contract/#/position/#/config/*", POSITION_CONFIG_GET);
    }

    /**
     * @see ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        return true;
    }


    /**
     * Item codes get the item MIME type and collection codes the dir type; every table shares the
     * same subtype.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CONTRACT_GET:
            case PICTURE_GET:
            case POSITION_GET:
            case CONTRACT_CONFIG_GET:
            case POSITION_CONFIG_GET:
            case TRANSPORTATIONGROUP_GET:
                return "vnd.android.cursor.item/vnd.torsatec.contract";
            case CONTRACT_FIND:
            case PICTURE_FIND:
            case POSITION_FIND:
            case CONTRACT_CONFIG_FIND:
            case POSITION_CONFIG_FIND:
            case TRANSPORTATIONGROUP_FIND:
            case TRANSPORTPOSITION_FIND:
                return "vnd.android.cursor.dir/vnd.torsatec.contract";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }


    /**
     * @see ContentProvider#delete(Uri, String, String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case CONTRACT_GET:
            case CONTRACT_FIND: {
                // contracts are only marked as canceled, the reported count stays 0
                ContentValues cv = new ContentValues();
                cv.put(Contracts.Contract.CONTRACT_STATE, Contracts.Contract.ContractState.CANCELED.ordinal());
                // The update runs with the same URI and selection, so these choose which contracts
                // are canceled, and update stamps MODIFIED_AT and notifies. Canceled contracts
                // then drop out of transportPosition queries and the work-time overlap query.
                update(uri, cv, selection, selectionArgs);
                return count;
            }
            case POSITION_FIND:
            case POSITION_GET: {
                // Projects the contract id and the position id, so each matched row can be
                // checked, deleted by id, and have its contract recomputed.
                String[] projection = {Contracts.Position.CONTRACT_ID, Contracts.Position.ID};
                Cursor cursor = null;
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);
                    Set<Uri> changes = new HashSet<Uri>();
                    Set<Uri> positionChanges = new HashSet<Uri>();

                    // Every matched row is checked before anything is deleted, so a
                    // PositionHasChildException from any row leaves all positions in place.
                    while (cursor.moveToNext()) {
                        long contractId = cursor.getInt(0);
                        Uri contractUri = ContentUris.withAppendedId(Contract.CONTENT_URI, contractId);

                        Cursor subChildPositions = null;
                        try {
                            // Looks in the same contract for positions whose PARENT_ID is this
                            // position's id and whose state is CLOSED. A closed child blocks the
                            // delete; open or pending children do not.
                            subChildPositions = query(Position.contentUri(contractUri), projection, Position.PARENT_ID + " = ? AND " + Position.POSITION_STATE + " == ?", new String[]{cursor.getString(1), Integer.toString(Position.PositionState.CLOSED.ordinal())}, null);
                            if (subChildPositions.moveToNext()) {
                                throw new PositionHasChildException();
                            }
                        } finally {
                            try {
                                subChildPositions.close();
                            } catch (Exception e) {
                            }
                        }

                        // The sets hold each contract and each position once, even when the
                        // selection matches several positions of the same contract.
                        changes.add(contractUri);
                        positionChanges.add(ContentUris.withAppendedId(Position.contentUri(contractUri), cursor.getLong(1)));
                    }

                    for (Uri uriPositionChanges : positionChanges) {

                        // Deletes by the last path segment of the position URI, which is the
                        // position's _id.
                        count += db.delete("position", "_id = ?", new String[]{uriPositionChanges.getLastPathSegment()});

                    }
                    // Contracts are recalculated only when at least one row was actually deleted.
                    if (count > 0) {
                        for (Uri uriChange : changes) {
                            // State changes from updateContractStates, such as OPEN to READY once
                            // the last open position is gone, are merged with the totals from
                            // CalculationRules and written in one update. The contract is notified
                            // only when more than bookkeeping columns changed.
                            ContentValues cv = updateContractStates(uriChange, getContext());
                            cv.putAll(CalculationRules.recalculateContract(uriChange, getContext()));
                            if (cv.size() > 0)
                                if (updateContractDerivates(uriChange, cv))
                                    getContext().getContentResolver().notifyChange(uriChange, null);
                        }


                        // Runs after the positions are gone, so groups that only they referenced
                        // are found unused and removed.
                        deleteObsoleteTransportationGroups();

                        for (Uri uriRefresh : positionChanges) {
                            getContext().getContentResolver().notifyChange(uriRefresh, null);
                        }
                    }

                    break;
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
            case PICTURE_FIND:
            case PICTURE_GET: {
                // The third column is the stored file path, used to delete the image file together
                // with the row.
                String[] projection = {Contracts.Picture.CONTRACT_ID, Contracts.Picture.ID, Contracts.Picture.IMAGE_FILE_NAME};
                Cursor cursor = null;
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);
                    Set<Uri> changes = new HashSet<Uri>();
                    Set<Uri> positionChanges = new HashSet<Uri>();
                    while (cursor.moveToNext()) {
                        long contractId = cursor.getInt(0);
                        // Deletes one row per matched picture id; the running count decides
                        // whether the contracts are refreshed afterwards.
                        count += db.delete("picture", Picture.ID + " = ?", new String[]{cursor.getString(1)});
                        Uri contractUri = ContentUris.withAppendedId(Contract.CONTENT_URI, contractId);
                        changes.add(contractUri);
                        positionChanges.add(ContentUris.withAppendedId(Picture.contentUri(contractUri), cursor.getLong(1)));
                        /** check if the file exists and delete the file */
                        File pictureFile = new File(cursor.getString(2));
                        // The file is deleted only when it exists on disk.
                        if (pictureFile.exists())
                            pictureFile.delete();
                    }
                    if (count > 0) {
                        for (Uri uriChanges : changes) {
                            // Pictures change no totals, so only updateContractStates runs; its
                            // main effect here is to turn an IN_SYNC contract DIRTY.
                            updateContractDerivates(uriChanges, updateContractStates(uriChanges, getContext()));
                        }

                        for (Uri uriRefresh : positionChanges) {
                            getContext().getContentResolver().notifyChange(uriRefresh, null);
                        }
                    }

                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
            break;
            case TRANSPORTATIONGROUP_FIND:
            case TRANSPORTATIONGROUP_GET: {
                String[] projection = {TransportationGroup.ID};
                Cursor cursor = null;
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);

                    while (cursor.moveToNext()) {

                        // Groups are deleted one at a time by _id and each one is notified.
                        // Positions keep whatever key they referenced.
                        count += db.delete("transportationGroup", TransportationGroup.ID + " = ?", new String[]{cursor.getString(0)});
                        Uri refresh = ContentUris.withAppendedId(TransportationGroup.CONTENT_URI, cursor.getLong(0));
                        getContext().getContentResolver().notifyChange(refresh, null);

                    }

                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
            break;

            case CONTRACT_CONFIG_FIND:
            case CONTRACT_CONFIG_GET: {
                String[] projection = {ConfigContract.ID, ConfigContract.CONTRACT_ID};
                Cursor cursor = null;
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);


                    while (cursor.moveToNext()) {

                        // The cursor's second column is the owning contract's id, used to build
                        // the notification URI contract/{contract}/config/{id}.
                        count += db.delete("configContract", ConfigContract.ID + " = ?", new String[]{cursor.getString(0)});
                        Uri refresh = ContentUris.withAppendedId(ConfigContract.contentUri(ContentUris.withAppendedId(Contract.CONTENT_URI, cursor.getLong(1))), cursor.getLong(0));
                        getContext().getContentResolver().notifyChange(refresh, null);

                    }

                } catch (Exception e) {
                    throw e;
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
            break;


            case POSITION_CONFIG_FIND:
            case POSITION_CONFIG_GET: {
                // The contract id comes from the URI and the position id from each config row's
                // owner column. Together they rebuild contract/{c}/position/{p}/config/{id} for
                // the notification.
                long contractId = Long.parseLong(uri.getPathSegments().get(1));
                Uri parentUri = ContentUris.withAppendedId(Contract.CONTENT_URI, contractId);

                String[] projection = {ConfigPosition.ID, ConfigPosition.POSITION_ID};
                Cursor cursor = null;
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);


                    while (cursor.moveToNext()) {

                        count += db.delete("configPosition", ConfigPosition.ID + " = ?", new String[]{cursor.getString(0)});
                        Uri refresh = ContentUris.withAppendedId(ConfigPosition.contentUri(ContentUris.withAppendedId(Position.contentUri(parentUri), cursor.getLong(1))), cursor.getLong(0));
                        getContext().getContentResolver().notifyChange(refresh, null);

                    }

                } catch (Exception e) {
                    throw e;
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }
            break;


            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Only nonzero counts are logged. Contracts never reach this point, because their case
        // returns early.
        if (count != 0)
            Log.i(TAG, count + " Contracts/Positions deleted " + uri);
        return count;
    }

    /**
     * Removes open transportation groups that no position uses any more, ignoring positions in
     * canceled contracts. For each open group key it queries transportPosition, whose join already
     * limits contracts to CLOSED, LOCKED, OPEN and READY, for a position with that key. When none
     * is found, the group is deleted by key through this provider's delete. Closed groups are kept
     * even when unused.
     */
    private void deleteObsoleteTransportationGroups() {
        Cursor cursor = null;
        Cursor cursorIntern = null;
        try {
            cursor = query(TransportationGroup.CONTENT_URI, new String[]{TransportationGroup.KEY}, TransportationGroup.IS_CLOSED + " = 0",
                    null, null);
            while (cursor.moveToNext()) {
                // The previous group's inner cursor is closed before it is replaced, so at most
                // one is open at a time.
                if (cursorIntern != null)
                    cursorIntern.close();
                cursorIntern = query(TransportationGroupPosition.CONTENT_URI,
                        new String[]{TransportationGroupPosition.POSITION_ID},
                        TransportationGroupPosition.TRANSPORTATION_GROUP + " = ? AND " + TransportationGroupPosition.CONTRACT_STATE + " <> ?",
                        new String[]{cursor.getString(0), Integer.toString(Contracts.Contract.ContractState.CANCELED.ordinal())},
                        null);
                if (!cursorIntern.moveToNext()) {
                    delete(TransportationGroup.CONTENT_URI, TransportationGroup.KEY + " = ? ", new String[]{cursor.getString(0)});
                }
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                cursorIntern.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Seeds a new contract with positions, according to its contract type's configuration. When
     * the contract has an order, and the type is SCHEDULED or ROUTE_POSITION or has
     * copyOrderPositions set, one position is inserted per order position and linked by
     * ORDER_POSITION_ID. When the type names a product classification, one position is added per
     * product of that class. Each insert goes through the content resolver and takes the full
     * position insert path; op_pos_create_related_positions then adds option positions beneath it.
     */
    private void createDisposedAndAutoPositions(Uri contractUri) {
        Cursor contract = null;
        Cursor ct = null;
        Cursor products = null;
        Cursor order = null;
        try {
            contract = this.query(contractUri, new String[]{Contract.CONTRACT_TYPE, Contract.ID, Contract.ORDER_ID}, null, null, null);

            while (contract.moveToNext()) {
                // The contract type row is found by appending the contract's CONTRACT_TYPE value
                // to the contract type URI. Its column 0 is a ReportType ordinal.
                ct = getContext().getContentResolver().query(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, contract.getString(0)),
                        new String[]{"reportType",
                                "productClassificationAutoId",
                                "createScheduledPositionsWithQuantity",
                                "copyOrderPositions"},
                        null, null, null);


                while (ct.moveToNext()) {

                    // A null copyOrderPositions counts as off.
                    boolean copyOrderPositions = !ct.isNull(3) && ct.getInt(3) == 1;

                    int createWithQuantity = ct.getInt(2);
                    ReportType type = ReportType.values()[ct.getInt(0)];
                    // Both branches need a non-null ORDER_ID, so the test reduces to: an order is
                    // present and the type is SCHEDULED or ROUTE_POSITION, or copyOrderPositions
                    // is set.
                    if (type == ReportType.SCHEDULED && !contract.isNull(2) ||
                            (type == ReportType.ROUTE_POSITION || copyOrderPositions) && !contract.isNull(2)) {
                        // Order quantities are copied only when the type asks for scheduled
                        // positions with quantity (value 1) or copies order positions. Otherwise
                        // the position gets the product's default quantity from addProductValues.
                        boolean quantityNeeded = createWithQuantity == 1 || copyOrderPositions;
                        // The order is found by appending the contract's ORDER_ID value to the
                        // order URI. It is then addressed again by its _id to list its positions.
                        order = getContext().getContentResolver().query(Uri.withAppendedPath(Configuration.Order.CONTENT_URI, contract.getString(2)),
                                new String[]{"_id"},
                                null, null, null);
                        if (order.moveToNext()) {
                            Uri orderUri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, order.getLong(0));

                            products = getContext().getContentResolver().query(Configuration.OrderPosition.contentUri(orderUri),
                                    new String[]{"productId", "serverId", "quantity"},
                                    null, null, null);

                            while (products.moveToNext()) {
                                Uri position = Position.contentUri(contractUri);

                                ContentValues cv = new ContentValues();


                                cv.put(Position.PRODUCT_ID, products.getString(0));
                                cv.put(Position.ORDER_POSITION_ID, products.getString(1));
                                if (quantityNeeded)
                                    cv.put(Position.QUANTITY, products.getDouble(2));

                                Uri insertedPosition = getContext().getContentResolver().insert(position, cv);
                                op_pos_create_related_positions(insertedPosition);


                            }
                        }
                    }

                    // The previous products cursor is closed before reuse, because it may still
                    // hold the order positions from the block above.
                    if (!ct.isNull(1)) {
                        if (products != null)
                            products.close();

                        // classServerId is matched against the type's productClassificationAutoId,
                        // so the classification is referenced by its server id.
                        products = getContext().getContentResolver().query(Products.Product.CONTENT_URI,
                                new String[]{"serverId"},
                                "classServerId = ?",
                                new String[]{ct.getString(1)},
                                null);

                        while (products.moveToNext()) {
                            Uri position = Position.contentUri(contractUri);

                            ContentValues cv = new ContentValues();
                            cv.put(Position.PRODUCT_ID, products.getString(0));
                            Uri insertedPosition = getContext().getContentResolver().insert(position, cv);
                            op_pos_create_related_positions(insertedPosition);
                        }

                    }


                }

            }
        } finally {
            try {
                contract.close();
            } catch (Exception e) {
            }
            try {
                ct.close();
            } catch (Exception e) {
            }
            try {
                products.close();
            } catch (Exception e) {
            }
            try {
                order.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Copies configuration rows from a template source to a target config URI, inserting one row
     * per source row through this provider's insert. Priority, data type, editor, label, need
     * flags, unit, mask, value map and lengths always come from the template. The value itself may
     * instead come from the same config type under an earlier position, for
     * LAST_ENTERED_AS_DEFAULT rows; from the reporter id, for EMPLOYEE strings; or be moved onto
     * the contract's date when it is time-only. A null position or a null date skips the matching
     * adjustment.
     */
    private void copyConfig(Uri contractTypeUri, Uri contractUri, Uri productUri, Long contractDate) {
        Cursor cursor = null;
        Cursor configProduct = null;
        try {
            cursor = getContext().getContentResolver().query(contractTypeUri, ConfigData.PROJECTION, null, null, null);
            while (cursor.moveToNext()) {
                String configType = cursor.getString(ConfigData.COL_CONFIG_TYPE);
                Cursor cursorToCopy = cursor;
                ConfigEditor edi = ConfigEditor.values()[cursor.getInt(ConfigData.COL_CONFIG_EDITOR)];
                // Only this flag lets a value come from the earlier position. Without such a
                // position, or when it lacks this config type, the template's value is used.
                boolean useProductValue = !cursorToCopy.isNull(ConfigData.COL_LAST_ENTERED_AS_DEFAULT) && cursorToCopy.getInt(ConfigData.COL_LAST_ENTERED_AS_DEFAULT) == 1;
                if (useProductValue && productUri != null) {
                    configProduct = getContext().getContentResolver().query(ConfigPosition.contentUri(productUri), ConfigData.PROJECTION, ConfigPosition.CONFIG_TYPE + " = ?", new String[]{configType}, null);
                    if (configProduct.moveToNext()) {
                        cursorToCopy = configProduct;
                    } else {
                        // No match: the lookup cursor is closed and the template cursor stays the
                        // source of the value.
                        configProduct.close();
                        configProduct = null;
                    }
                }
                ContentValues cv = new ContentValues();
                cv.put(ConfigPosition.CONFIG_TYPE, configType);
                cv.put(ConfigPosition.PRIORITY, cursor.getShort(ConfigData.COL_PRIORITY));
                cv.put(ConfigPosition.DATA_TYPE, cursor.getInt(ConfigData.COL_DATA_TYPE));
                // The template decides the data type, and only that type's value column is copied.
                // A null value leaves the column unset.
                switch (DataType.values()[cursor.getInt(ConfigData.COL_DATA_TYPE)]) {
                    case BOOLEAN:
                        if (!cursorToCopy.isNull(ConfigData.COL_BOOLEAN_VALUE))
                            cv.put(ConfigPosition.BOOLEAN_VALUE, cursorToCopy.getInt(ConfigData.COL_BOOLEAN_VALUE));
                        break;
                    case INTEGER:
                        if (!cursorToCopy.isNull(ConfigData.COL_INTEGER_VALUE))
                            cv.put(ConfigPosition.INTEGER_VALUE, cursorToCopy.getLong(ConfigData.COL_INTEGER_VALUE));
                        break;
                    case DECIMAL:
                        if (!cursorToCopy.isNull(ConfigData.COL_DECIMAL_VALUE))
                            cv.put(ConfigPosition.DECIMAL_VALUE, cursorToCopy.getDouble(ConfigData.COL_DECIMAL_VALUE));
                        break;
                    case DATETIME:
                        if (!cursorToCopy.isNull(ConfigData.COL_DATETIME_VALUE)) {
                            // Without a contract date, the stored milliseconds are copied
                            // unchanged.
                            if (contractDate == null)
                                cv.put(ConfigPosition.DATETIME_VALUE, cursorToCopy.getLong(ConfigData.COL_DATETIME_VALUE));
                            else {
                                // Both calendars use the default time zone, so the epoch-day test
                                // and the transfer of year, month and day of year keep the
                                // template's local time of day. For example, a template of 07:30
                                // on the epoch day and a contract dated day D gives 07:30 on day
                                // D.
                                Calendar dateFrom = Calendar.getInstance();
                                dateFrom.setTimeInMillis(contractDate);
                                Calendar dateTo = Calendar.getInstance();
                                dateTo.setTimeInMillis(cursorToCopy.getLong(ConfigData.COL_DATETIME_VALUE));
                                // a time-only value (on 1970-01-01) gets the contract's date
                                if (dateTo.get(Calendar.YEAR) == 1970 && dateTo.get(Calendar.MONTH) == Calendar.JANUARY && dateTo.get(Calendar.DAY_OF_YEAR) == 1) {
                                    dateTo.set(Calendar.YEAR, dateFrom.get(Calendar.YEAR));
                                    dateTo.set(Calendar.MONTH, dateFrom.get(Calendar.MONTH));
                                    dateTo.set(Calendar.DAY_OF_YEAR, dateFrom.get(Calendar.DAY_OF_YEAR));
                                }
                                cv.put(ConfigPosition.DATETIME_VALUE, dateTo.getTimeInMillis());
                            }
                        }
                        break;
                    case STRING:
                        if (!cursorToCopy.isNull(ConfigData.COL_STRING_VALUE)) {
                            // Only template values are replaced by the current reporter id; a
                            // value taken from an earlier position is copied as it is. The
                            // template must still hold a non-null string for the replacement to
                            // happen.
                            if (ConfigEditor.EMPLOYEE == edi && cursorToCopy == cursor) {
                                cv.put(ConfigPosition.STRING_VALUE, Preferences.getReporterId(getContext()));
                            } else {
                                cv.put(ConfigPosition.STRING_VALUE, cursorToCopy.getString(ConfigData.COL_STRING_VALUE));
                            }
                        }
                        break;
                }
                // Closed here, after the value has been read, so the next row starts without a
                // lookup cursor.
                if (configProduct != null) {
                    configProduct.close();
                    configProduct = null;
                }
                // The editor and the remaining metadata are read from the template cursor, even
                // when the value came from the earlier position.
                cv.put(ConfigPosition.CONFIG_EDITOR, cursor.getInt(ConfigData.COL_CONFIG_EDITOR));
                if (!cursor.isNull(ConfigData.COL_LABEL))
                    cv.put(ConfigPosition.LABEL, cursor.getString(ConfigData.COL_LABEL));
                cv.put(ConfigPosition.NEED, cursor.getInt(ConfigData.COL_NEED));
                if (!cursor.isNull(ConfigData.COL_NEED_LOAD))
                    cv.put(ConfigPosition.NEED_LOAD, cursor.getInt(ConfigData.COL_NEED_LOAD));
                if (!cursor.isNull(ConfigData.COL_NEED_UNLOAD))
                    cv.put(ConfigPosition.NEED_UNLOAD, cursor.getInt(ConfigData.COL_NEED_UNLOAD));
                if (!cursor.isNull(ConfigData.COL_UOM))
                    cv.put(ConfigPosition.UOM, cursor.getString(ConfigData.COL_UOM));
                if (!cursor.isNull(ConfigData.COL_INPUT_MASK))
                    cv.put(ConfigPosition.INPUT_MASK, cursor.getString(ConfigData.COL_INPUT_MASK));
                if (!cursor.isNull(ConfigData.COL_VALUE_MAP))
                    cv.put(ConfigPosition.VALUE_MAP, cursor.getString(ConfigData.COL_VALUE_MAP));
                if (!cursor.isNull(ConfigData.COL_MIN_LEN))
                    cv.put(ConfigPosition.MIN_LEN, cursor.getInt(ConfigData.COL_MIN_LEN));
                if (!cursor.isNull(ConfigData.COL_MAX_LEN))
                    cv.put(ConfigPosition.MAX_LEN, cursor.getInt(ConfigData.COL_MAX_LEN));
                // insert takes the owner from the target URI's path, so the target must be a
                // contract or position config collection URI.
                this.insert(contractUri, cv);
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                configProduct.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * @see ContentProvider#insert(Uri, ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = 0;
        switch (uriMatcher.match(uri)) {
            case CONTRACT_FIND:
                // Only the presence of the flag matters. Removing it keeps the pseudo column out
                // of the SQL insert; values is the caller's object and is changed in place.
                boolean doNoPositions = values.containsKey(Contract.NO_POSITIONS);
                values.remove(Contract.NO_POSITIONS);
                // Locally created rows get a server id of the form mdc: followed by a random UUID.
                // Positions and pictures use the same scheme.
                if (!values.containsKey(Contract.SERVER_ID))
                    values.put(Contract.SERVER_ID, "mdc:" + UUID.randomUUID().toString());
                if (!values.containsKey(Contract.SYNC_STATE))
                    values.put(Contract.SYNC_STATE, Contract.SyncState.NEW.ordinal());
                if (!values.containsKey(Contract.CONTRACT_STATE))
                    values.put(Contract.CONTRACT_STATE, Contract.ContractState.OPEN.ordinal());
                // The resource id from preferences is added only when the caller gave none and one
                // is stored.
                if(!values.containsKey(Contract.RESOUCE_ID)) {

                    String resource = Preferences.getResourceId(getContext());
                    if(resource != null){
                        values.put(Contract.RESOUCE_ID,resource);
                    }
                }
                // Set after the caller's values have been taken, so a caller-supplied MODIFIED_AT
                // is always overwritten.
                values.put(Contract.MODIFIED_AT, System.currentTimeMillis());
                for (String required : Contract.REQUIRED_FIELDS) {
                    if (!values.containsKey(required) || values.get(required) == null)
                        throw new SQLException("Missing value (" + required + " in insert " + uri);
                }
                // db.insert returns -1 on failure; that path falls through to the break and to the
                // SQLException at the end of the method.
                id = db.insert("contract", null, values);
                if (id > 0) {
                    Uri notificationUri = ContentUris.withAppendedId(Contract.CONTENT_URI, id);
                    String contractType = values.getAsString(Contract.CONTRACT_TYPE);
                    // The contract type value is appended to the contract type URI to find the
                    // template configuration. CONTRACT_DATE1 is passed on, so time-only template
                    // values land on the contract's day.
                    Uri contractTypeUri = Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, contractType);
                    Long contractDate = values.getAsLong(Contract.CONTRACT_DATE1);
                    // The contract's configuration is copied before positions are created, and the
                    // notification is sent after both, so observers see the finished contract.
                    copyConfig(Configuration.ConfigContractType.contentUri(contractTypeUri), ConfigContract.contentUri(notificationUri), null, contractDate);
                    if (!doNoPositions)
                        createDisposedAndAutoPositions(notificationUri);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                    return notificationUri;
                }
                break;
            case POSITION_FIND:
                // IGNORE_CONFIG skips only the configuration copy and the quantity recalculation
                // after the insert; the contract is still recomputed and notified.
                boolean doNoNotification = values.containsKey(Position.IGNORE_CONFIG);
                values.remove(Position.IGNORE_CONFIG);
                Uri productUri = null;
                // Segment 1 of contract/{id}/position is the contract id. It overrides any
                // CONTRACT_ID the caller passed.
                long contractId = Long.parseLong(uri.getPathSegments().get(1));
                Uri contract = ContentUris.withAppendedId(Contract.CONTENT_URI, contractId);
                values.put(Position.CONTRACT_ID, contractId);

                if (!values.containsKey(Position.SERVER_ID))
                    values.put(Position.SERVER_ID, "mdc:" + UUID.randomUUID().toString());


                // A state given by the caller wins. Otherwise, a product with entries under its
                // choice URI makes the position PENDING_PRODUCT_CHOICE, waiting for a concrete
                // product; any other product, or no product, gives OPEN.
                if (!values.containsKey(Position.POSITION_STATE)) {
                    if (values.containsKey(Position.PRODUCT_ID)) {
                        String productId = values.getAsString(Position.PRODUCT_ID);
                        Cursor cursor = null;
                        try {
                            cursor = getContext().getContentResolver().query(Products.Product.choiceUri(Uri.withAppendedPath(Products.Product.CONTENT_URI, productId)),
                                    new String[]{"_id"},
                                    null,
                                    null, null);
                            if (cursor != null && cursor.moveToNext()) {
                                values.put(Position.POSITION_STATE, Position.PositionState.PENDING_PRODUCT_CHOICE.ordinal());
                            } else {
                                values.put(Position.POSITION_STATE, Position.PositionState.OPEN.ordinal());
                            }
                        } finally {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                            }
                        }

                    } else {
                        values.put(Position.POSITION_STATE, Position.PositionState.OPEN.ordinal());
                    }
                }


                // Fills in name, sort key, unit, price, quantity and location from the product. It
                // returns the URI whose configuration should be copied, or null when the product
                // or the contract type cannot be resolved.
                productUri = addProductValues(contract, values);

                // This check comes after addProductValues, so NAME may come from the product. A
                // position with the marker but no product, or with an unknown product, fails here.
                if (values.containsKey(Position.TRANSPORTATION_GROUP) && Position.NEW_TRANSPORTATION_GROUP_ID.equals(values.getAsString(Position.TRANSPORTATION_GROUP))) {
                    if (!values.containsKey(Position.PRODUCT_ID)
                            || !values.containsKey(Position.NAME)) {
                        throw new SQLException("Missing product in insert " + uri);
                    }
                    ContentValues forAutocreate = new ContentValues();
                    String key = UUID.randomUUID().toString();
                    forAutocreate.put(TransportationGroup.KEY, key);
                    forAutocreate.put(TransportationGroup.IS_CLOSED, 0);
                    forAutocreate.put(TransportationGroup.CREATED_AT, System.currentTimeMillis());
                    forAutocreate.put(TransportationGroup.NAME, values.getAsString(Position.NAME));
                    forAutocreate.put(TransportationGroup.PRODUCT_ID, values.getAsString(Position.PRODUCT_ID));
                    // The group row is written straight to the database without a notification,
                    // and its key then replaces the marker in the position's values.
                    long id2 = db.insert("transportationGroup", null, forAutocreate);
                    if (id2 <= 0)
                        throw new SQLException("Failed to insert transportationGroup for " + uri);
                    values.put(Position.TRANSPORTATION_GROUP, key);
                }


                for (String required : Position.REQUIRED_FIELDS) {
                    if (!values.containsKey(required) || values.get(required) == null)
                        throw new SQLException("Missing value (" + required + " in insert " + uri);
                }

                // Values that CalculationRules computes from the position values and its contract
                // overwrite same-named columns before the row is written.
                values.putAll(CalculationRules.recalculatePosition(values, ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, contractId), getContext()));

                id = db.insert("position", null, values);
                if (id > 0) {
                    Uri notificationUri = ContentUris.withAppendedId(uri, id);
                    // Config is copied only for a resolved product, without IGNORE_CONFIG, and not
                    // while the product choice is pending. A pending position gets its config when
                    // update resolves the choice.
                    if (!doNoNotification && productUri != null && values.getAsInteger(Position.POSITION_STATE) != Position.PositionState.PENDING_PRODUCT_CHOICE.ordinal()) {
                        String productId = values.getAsString(Position.PRODUCT_ID);
                        Uri relatedPositionUri = null;
                        Cursor cursor = null;
                        Cursor cursorRelated = null;
                        try {
                            // Finds the newest other position with the same product in this
                            // contract, highest _id first; its config supplies values for rows
                            // marked LAST_ENTERED_AS_DEFAULT. For the first position with a
                            // product there is none, and template values are used.
                            cursor = getContext().getContentResolver().query(Position.contentUri(contract),
                                    new String[]{Position.ID, Position.QUANTITY},
                                    Position.PRODUCT_ID + " = ? AND " + Position.ID + " <> ?",
                                    new String[]{productId, Long.toString(id)}, Position.ID + " DESC ");

                            if (cursor.moveToNext()) {
                                relatedPositionUri = ContentUris.withAppendedId(Position.contentUri(contract), cursor.getLong(0));
                            }

                            try {
                                cursorRelated = getContext().getContentResolver().query(contract, new String[]{Contracts.Contract.CONTRACT_DATE1}, null, null, null);

                                Long datefrom = null;
                                if (cursorRelated.moveToNext())
                                    datefrom = cursorRelated.getLong(0);

                                Uri.withAppendedPath(Products.Product.CONTENT_URI, productId);
                                // The source is the configuration under the URI returned by
                                // addProductValues, which is the position template when the
                                // contract type names one. op_recalculate_quantity then applies
                                // any formula the copied config defines.
                                copyConfig(Products.ConfigProduct.contentUri(productUri), ConfigPosition.contentUri(notificationUri), relatedPositionUri, datefrom);
                                op_recalculate_quantity(notificationUri);
                            } finally {
                                try {
                                    cursorRelated.close();
                                } catch (Exception e) {
                                }
                            }
                        } finally {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                            }
                        }

                    }

                    // The state is always recomputed, because a new open position turns a READY
                    // contract back to OPEN. Totals are recalculated only when values now hold
                    // quantity, price or discount, including ones filled in from the product.
                    ContentValues valuesForUpdate = updateContractStates(contract, getContext());
                    if (values.containsKey(Position.QUANTITY)
                            || values.containsKey(Position.PRICE_PER_UNIT)
                            || values.containsKey(Position.DISCOUNT_PERCENT)) {
                        valuesForUpdate.putAll(CalculationRules.recalculateContract(contract, getContext()));
                    }
                    valuesForUpdate.put(Contract.MODIFIED_AT, System.currentTimeMillis());
                    // Because MODIFIED_AT is always added, the contract row is written every time.
                    // The notification follows only when something besides bookkeeping columns
                    // changed.
                    if (updateContractDerivates(contract, valuesForUpdate)) {
                        getContext().getContentResolver().notifyChange(contract, null);
                    }


                    getContext().getContentResolver().notifyChange(notificationUri, null);
                    return notificationUri;
                }
                break;
            case POSITION_CONFIG_FIND:
                // In contract/{c}/position/{p}/config, segment 1 is the contract and segment 3 the
                // position; the position id is written to the owner column.
                long contractId1 = Long.parseLong(uri.getPathSegments().get(1));
                long positionId = Long.parseLong(uri.getPathSegments().get(3));
                Uri position = ContentUris.withAppendedId(Position.contentUri(ContentUris.withAppendedId(Contract.CONTENT_URI, contractId1)), positionId);
                values.put(ConfigPosition.POSITION_ID, positionId);

                id = db.insert("configPosition", null, values);
                if (id > 0) {
                    Uri notificationUri = ContentUris.withAppendedId(ConfigPosition.contentUri(position), id);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                    return notificationUri;
                }
                break;

            case CONTRACT_CONFIG_FIND:
                long contractId2 = Long.parseLong(uri.getPathSegments().get(1));
                Uri contractUri = ContentUris.withAppendedId(Contract.CONTENT_URI, contractId2);
                // The contract id from segment 1 is written to the owner column, overriding any
                // value the caller passed.
                values.put(ConfigContract.CONTRACT_ID, contractId2);

                id = db.insert("configContract", null, values);
                if (id > 0) {
                    Uri notificationUri = ContentUris.withAppendedId(ConfigContract.contentUri(contractUri), id);
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                    return notificationUri;
                }
                break;
            case PICTURE_FIND:
                long ccontractId = Long.parseLong(uri.getPathSegments().get(1));
                Uri ccontractUri = ContentUris.withAppendedId(Contract.CONTENT_URI, ccontractId);
                // A thumbnail is mandatory. A NAME is generated only when none is given and a TYPE
                // is present: the type's prefix, a dash, and the local time as 17 digits down to
                // milliseconds.
                if (!values.containsKey(Picture.THUMBNAIL))
                    throw new SQLException("missing " + Picture.THUMBNAIL);
                if (!values.containsKey(Picture.SERVER_ID))
                    values.put(Picture.SERVER_ID, "mdc:" + UUID.randomUUID().toString());
                if (!values.containsKey(Picture.NAME) && values.containsKey(Picture.TYPE)) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    StringBuilder name = new StringBuilder();
                    name.append(Picture.Type.values()[values.getAsInteger(Picture.TYPE)].prefix()).append('-')
                            .append(df.format(new Date()));
                    values.put(Picture.NAME, name.toString());
                }
                values.put(Picture.CONTRACT_ID, ccontractId);
                values.put(Picture.SYNC_STATE, Picture.SyncState.NEW.ordinal());
                // Only a path is reserved here. A random file name in the app's external pictures
                // directory is stored in _data, and the image can then be opened through openFile
                // on the returned URI.
                File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString() + ".jpeg");
                values.put(Picture.IMAGE_FILE_NAME, file.getAbsolutePath());
                Log.d(TAG, "picture file " + file.getAbsolutePath());
                id = db.insert("picture", null, values);
                if (id > 0) {
                    Uri notificationUri = ContentUris.withAppendedId(uri, id);
                    // A new picture changes no totals; updateContractStates mainly marks a synced
                    // contract DIRTY.
                    updateContractDerivates(ccontractUri, updateContractStates(ccontractUri, getContext()));
                    getContext().getContentResolver().notifyChange(notificationUri, null);
                    return notificationUri;
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Reached when the database insert returned no row id.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Resolves product data for a position and writes it into values. It needs a PRODUCT_ID, the
     * contract's type, and a product row with a name; if any is missing, it returns null and
     * leaves values unchanged. A position template named by the contract type overrides the
     * default quantity and the unit. The result is the template URI when there is one, otherwise
     * the product URI, and callers copy configuration from it.
     */
    private Uri addProductValues(Uri contractUri, ContentValues values) {
        Uri productUri = null;

        CalcRule calcRule = CalcRule.NO_RULE;
        Uri positionTemplateUri = null;
        String uom = null;
        Double quantity = null;
        Double price = null;
        String name = null;
        String sortKey = null;
        String location = null;

        if (values.containsKey(Position.PRODUCT_ID)) {

            String productId = values.getAsString(Position.PRODUCT_ID);
            if (productId == null)
                return null;

            // productId becomes a path segment of the product URI, so it addresses the product row
            // directly.
            productUri = Uri.withAppendedPath(Products.Product.CONTENT_URI, productId);
        } else {
            return null;
        }

        Uri contractTypeUri = null;
        Cursor subCursor = getContext().getContentResolver().query(contractUri, new String[]{Contracts.Contract.CONTRACT_TYPE}, null, null, null);

        if (subCursor != null) {

            try {
                if (subCursor.moveToNext()) {
                    contractTypeUri = Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, subCursor.getString(0));
                }
            } finally {
                if (subCursor != null)
                    subCursor.close();
            }

            subCursor = null;
        }


        if (contractTypeUri == null)
            return null;


        subCursor = getContext().getContentResolver().query(contractTypeUri,
                new String[]{"calculationRule", "positionTemplateId"},
                null,
                null, null);
        if (subCursor != null) {

            try {
                if (subCursor.moveToNext()) {
                    // calculationRule is stored as a CalcRule ordinal. positionTemplateId, when
                    // set, names a product that serves as the template.
                    calcRule = CalcRule.values()[subCursor.getInt(0)];
                    if (!subCursor.isNull(1))
                        positionTemplateUri = Uri.withAppendedPath(Products.Product.CONTENT_URI, subCursor.getString(1));
                }
            } finally {
                if (subCursor != null)
                    subCursor.close();
            }

        }

        subCursor = getContext().getContentResolver().query(productUri,
                new String[]{"name",
                        "uom", "defaultQuantity",
                        "pricePerUnit",
                        "location",
                        "sortKey"},
                null,
                null,
                null);
        try {
            if (subCursor != null) {
                if (subCursor.moveToNext()) {
                    name = subCursor.getString(0);
                    uom = subCursor.getString(1);

                    if (!subCursor.isNull(2)) {
                        quantity = subCursor.getDouble(2);
                    }

                    if (!subCursor.isNull(3))
                        price = subCursor.getDouble(3);
                    if (!subCursor.isNull(4)) {
                        location = subCursor.getString(4);
                    }
                    if (!subCursor.isNull(5))
                        sortKey = subCursor.getString(5);


                }

            }
        } finally {
            if (subCursor != null)
                subCursor.close();
        }
        // A product without a name, or one not found at all, leaves values untouched.
        if (name == null)
            return null;
        if (positionTemplateUri != null) {
            subCursor = getContext().getContentResolver().query(positionTemplateUri,
                    new String[]{"defaultQuantity",
                            "uom"},
                    null,
                    null, null);
            try {
                if (subCursor != null) {
                    if (subCursor.moveToNext()) {
                        if (!subCursor.isNull(0)) {
                            quantity = subCursor.getDouble(0);
                        }
                        // The template's unit replaces the product's unit even when it is null,
                        // while its quantity replaces the default only when present.
                        uom = subCursor.getString(1);
                    }
                }
            } finally {
                if (subCursor != null)
                    subCursor.close();
            }
        }

        // A name, quantity or location given by the caller wins. The sort key and the unit are
        // always overwritten, and a missing sort key is written as NULL.
        if (!values.containsKey(Position.NAME))
            values.put(Position.NAME, name);
        if (sortKey != null) {
            values.put(Position.PRODUCT_SORTKEY, sortKey);
        } else {
            values.putNull(Position.PRODUCT_SORTKEY);
        }

        values.put(Contracts.Position.UOM, uom);

        // The unit price is copied only when the contract type has a calculation rule; with
        // NO_RULE, a position gets no price from the product.
        if (calcRule != CalcRule.NO_RULE && price != null)
            values.put(Position.PRICE_PER_UNIT, price);

        if (!values.containsKey(Position.QUANTITY) && quantity != null)
            values.put(Position.QUANTITY, quantity);

        if (!values.containsKey(Position.LOCATION) && location != null)
            values.put(Position.LOCATION, location);

        if (positionTemplateUri != null) {
            return positionTemplateUri;
        }


        return productUri;
    }

    /**
     * @see ContentProvider#query(Uri, String[], String, String[], String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Builds the WHERE clause from the URI: each _GET case appends an item filter and falls
        // through to its collection case, which adds the parent filter and the table. For example,
        // contract/5/position/12 gives _id=12 AND contractId=5 on position. SQLiteQueryBuilder
        // combines this with the caller's selection.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor;

        switch (uriMatcher.match(uri)) {
            case CONTRACT_GET:
                // No break: falls into CONTRACT_FIND, which sets the table.
                queryBuilder.appendWhere(Contract.ID + "="
                        + uri.getPathSegments().get(1));
            case CONTRACT_FIND:
                queryBuilder.setTables("contract");
                break;
            case POSITION_GET:
                // The trailing AND joins this filter to the contract filter that the POSITION_FIND
                // case appends; pictures and config rows follow the same pattern.
                queryBuilder.appendWhere(Position.ID + "="
                        + uri.getPathSegments().get(3) + " AND ");
            case POSITION_FIND:
                queryBuilder.appendWhere(Position.CONTRACT_ID + "=" + uri.getPathSegments().get(1));
                queryBuilder.setTables("position");
                break;
            case PICTURE_GET:
                queryBuilder.appendWhere(Picture.ID + "="
                        + uri.getPathSegments().get(3) + " AND ");
            case PICTURE_FIND:
                queryBuilder.appendWhere(Picture.CONTRACT_ID + "=" + uri.getPathSegments().get(1));
                queryBuilder.setTables("picture");
                break;
            case TRANSPORTATIONGROUP_GET:
                queryBuilder.appendWhere(TransportationGroup.ID + "="
                        + uri.getPathSegments().get(1));
            case TRANSPORTATIONGROUP_FIND:
                queryBuilder.setTables("transportationGroup");
                break;
            case TRANSPORTPOSITION_FIND:
                // Joins every position to its contract. The filter lists every contract state
                // except CANCELED and keeps only positions that belong to a transportation group.
                queryBuilder.setTables("position INNER JOIN contract ON (position.contractId = contract._id)");
                queryBuilder.appendWhere("contract. " + Contract.CONTRACT_STATE + " IN ( " + Integer.toString(Contract.ContractState.CLOSED.ordinal()) + ","
                        + Integer.toString(Contract.ContractState.LOCKED.ordinal()) + ","
                        + Integer.toString(Contract.ContractState.OPEN.ordinal()) + ","
                        + Integer.toString(Contract.ContractState.READY.ordinal()) + ")"
                        + " AND "
                        + TransportationGroupPosition.TRANSPORTATION_GROUP + " IS NOT NULL");
                break;
            case CONTRACT_CONFIG_GET:
                // the last segment is either the row id or the config type
                try {
                    // A numeric last segment is taken as the row id. Any other value makes
                    // parseLong throw and is matched as a config type, escaped as an SQL string
                    // literal: config/closeOrder matches configType = 'closeOrder'.
                    long id = Long.parseLong(uri.getPathSegments().get(3));
                    queryBuilder.appendWhere(ConfigContract.ID + " = " + id + " AND ");
                } catch (Exception ex) {
                    queryBuilder.appendWhere(ConfigContract.CONFIG_TYPE + " = ");
                    queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(3));
                    queryBuilder.appendWhere(" AND ");
                }

            case CONTRACT_CONFIG_FIND:
                queryBuilder.appendWhere(ConfigContract.CONTRACT_ID + "=" + uri.getPathSegments().get(1));
                queryBuilder.setTables("configContract");
                break;
            case POSITION_CONFIG_GET:
                // the last segment is either the row id or the config type
                try {
                    // Segment 5 of contract/{c}/position/{p}/config/{x}. As above, a number is a
                    // row id and anything else is a config type.
                    long id = Long.parseLong(uri.getPathSegments().get(5));
                    queryBuilder.appendWhere(ConfigPosition.ID + " = " + id + " AND ");

                } catch (Exception ex) {
                    queryBuilder.appendWhere(ConfigPosition.CONFIG_TYPE + " = ");
                    queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(5));
                    queryBuilder.appendWhere(" AND ");
                }
            case POSITION_CONFIG_FIND:
                // Segment 3 is the position id; the config table's owner column is named contract.
                queryBuilder.appendWhere(ConfigPosition.POSITION_ID + "=" + uri.getPathSegments().get(3));
                queryBuilder.setTables("configPosition");
                break;

            default:
                return null;
        }
        cursor = queryBuilder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Observers of the requested URI also hear about changes notified at URIs below it, which
        // is why writes notify item URIs.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * @see ContentProvider#update(Uri, ContentValues, String, String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Each case first selects the affected rows through query, with the same URI and
        // selection, and then updates them one by one by _id, so the URI's filters and the
        // caller's selection combine. values is the caller's object: it may be extended in place,
        // and the same object is reused for every matched row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case CONTRACT_GET:
            case CONTRACT_FIND:
                // The presence of the pseudo column suppresses notifications; it is removed so it
                // is not written.
                boolean doNotNotify = values.containsKey(Contract._DO_NOT_NOTIFY);
                values.remove(Contract._DO_NOT_NOTIFY);
                // MODIFIED_AT is stamped before the rows are read, so all rows in one call get the
                // same time.
                values.put(Contract.MODIFIED_AT, System.currentTimeMillis());
                try {
                    String[] projection = {Contract.ID, Contract.CONTRACT_STATE, Contract.SYNC_STATE};
                    cursor = query(uri, projection, selection, selectionArgs, null);

                    while (cursor.moveToNext()) {
                        count += db.update("contract", values, Contract.ID + " = ?", new String[]{cursor.getString(0)});
                        Uri changed = ContentUris.withAppendedId(Contract.CONTENT_URI, cursor.getLong(0));

                        // A copy without the bookkeeping columns shows whether real content
                        // changed. A sync that writes only SYNC_STATE or FIRST_SYNC_AT therefore
                        // skips updateContractStates, which would otherwise turn an IN_SYNC
                        // contract straight back to DIRTY.
                        ContentValues rest = new ContentValues(values);
                        rest.remove(Contract.SYNC_STATE);
                        rest.remove(Contract.FIRST_SYNC_AT);
                        rest.remove(Contract.MODIFIED_AT);
                        if (rest.size() > 0) {
                            // Corrects the state after the write. For example, READY written to a
                            // contract that still has open positions becomes OPEN again here.
                            ContentValues cv = updateContractStates(changed, getContext());
                            if (cv.size() > 0)
                                db.update("contract", cv, Contract.ID + " = ?", new String[]{cursor.getString(0)});
                        }

                        if (!doNotNotify)
                            getContext().getContentResolver().notifyChange(changed, null);
                    }
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                return count;
            case POSITION_GET:
            case POSITION_FIND:
                String[] projection = {Position.CONTRACT_ID, Position.ID, Position.POSITION_STATE};

                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);
                    while (cursor.moveToNext()) {
                        int contractId = cursor.getInt(0);
                        long id = cursor.getLong(1);
                        Uri contract = ContentUris.withAppendedId(Contract.CONTENT_URI, contractId);

                        Uri changed = ContentUris.withAppendedId(Position.contentUri(contract), id);
                        boolean product_needs_config = false;
                        // Only a position waiting for a product choice is resolved again. For
                        // other positions, product columns in values are written as given, without
                        // product lookups or a config copy.
                        if (cursor.getInt(2) == Position.PositionState.PENDING_PRODUCT_CHOICE.ordinal()) {
                            boolean stillPendingChoice = false;

                            // A new product that itself has choices keeps the position pending and
                            // forces the state in values to PENDING_PRODUCT_CHOICE.
                            if (values.containsKey(Position.PRODUCT_ID)) {
                                String productId = values.getAsString(Position.PRODUCT_ID);
                                Cursor cursorProd = null;
                                try {
                                    cursorProd = getContext().getContentResolver().query(Products.Product.choiceUri(Uri.withAppendedPath(Products.Product.CONTENT_URI, productId)),
                                            new String[]{"_id"},
                                            null,
                                            null, null);
                                    if (cursorProd != null && cursorProd.moveToNext()) {
                                        values.put(Position.POSITION_STATE, Position.PositionState.PENDING_PRODUCT_CHOICE.ordinal());
                                        stillPendingChoice = true;
                                    }
                                } finally {
                                    try {
                                        cursorProd.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }


                            // Runs even without a PRODUCT_ID in values; in that case it returns
                            // null and changes nothing.
                            addProductValues(contract, values);
                            // Configuration is copied only when the caller also sets a
                            // POSITION_STATE other than pending, for example PRODUCT_ID together
                            // with OPEN. A product change without a state leaves the position
                            // pending and copies nothing.
                            if (!stillPendingChoice && values.containsKey(Position.POSITION_STATE) && values.getAsInteger(Position.POSITION_STATE) != Position.PositionState.PENDING_PRODUCT_CHOICE.ordinal())
                                product_needs_config = true;

                        }

                        // The row is written before its config is copied and its quantity
                        // recalculated, because both read the position back from the database.
                        count += db.update("position", values, Position.ID + " = ?", new String[]{cursor.getString(1)});

                        if (product_needs_config) {

                            String productId = values.getAsString(Position.PRODUCT_ID);
                            Uri relatedPositionUri = null;
                            Cursor cursorRelated = null;
                            Cursor cursorProduct = null;
                            try {
                                // As in insert, the newest other position with the same product
                                // supplies the last-entered defaults.
                                cursorRelated = getContext().getContentResolver().query(Position.contentUri(contract),
                                        new String[]{Position.ID, Position.QUANTITY},
                                        Position.PRODUCT_ID + " = ? AND " + Position.ID + " <> ?",
                                        new String[]{productId, Long.toString(id)}, Position.ID + " DESC");

                                if (cursorRelated.moveToNext()) {
                                    relatedPositionUri = ContentUris.withAppendedId(Position.contentUri(contract), cursorRelated.getLong(0));
                                }

                                try {
                                    cursorProduct = getContext().getContentResolver().query(contract, new String[]{Contracts.Contract.CONTRACT_DATE1}, null, null, null);

                                    Long datefrom = null;
                                    if (cursorProduct.moveToNext())
                                        datefrom = cursorProduct.getLong(0);

                                    // Here the configuration comes from the product itself, not
                                    // from a position template returned by addProductValues.
                                    copyConfig(Products.ConfigProduct.contentUri(Uri.withAppendedPath(Products.Product.CONTENT_URI, productId)), ConfigPosition.contentUri(changed), relatedPositionUri, datefrom);
                                    op_recalculate_quantity(changed);
                                } finally {
                                    try {
                                        cursorProduct.close();
                                    } catch (Exception e) {
                                    }
                                }
                            } finally {
                                try {
                                    cursorRelated.close();
                                } catch (Exception e) {
                                }
                            }

                        }

                        // The position's own totals are recomputed from the stored row and written
                        // directly, without another pass through update.
                        if (values.containsKey(Position.QUANTITY)
                                || values.containsKey(Position.PRICE_PER_UNIT)
                                || values.containsKey(Position.DISCOUNT_PERCENT)) {
                            ContentValues cv = CalculationRules.recalculatePosition(changed, getContext());
                            if (cv.size() > 0)
                                db.update("position", cv, Position.ID + " = ?", new String[]{cursor.getString(1)});
                        }


                        ContentValues valuesForUpdate = updateContractStates(contract, getContext());
                        if (values.containsKey(Position.QUANTITY)
                                || values.containsKey(Position.PRICE_PER_UNIT)
                                || values.containsKey(Position.DISCOUNT_PERCENT)) {
                            valuesForUpdate.putAll(CalculationRules.recalculateContract(contract, getContext()));
                        }
                        valuesForUpdate.put(Contract.MODIFIED_AT, System.currentTimeMillis());
                        // Because MODIFIED_AT is always present, the contract row is rewritten for
                        // every matched position. Listeners hear of it only when the state or the
                        // totals changed.
                        if (valuesForUpdate.size() > 0)
                            if (updateContractDerivates(contract, valuesForUpdate)) {
                                getContext().getContentResolver().notifyChange(contract, null);
                            }
                        getContext().getContentResolver().notifyChange(changed, null);
                    }
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                break;
            case PICTURE_FIND:
            case PICTURE_GET:
                // Picture updates skip the contract recomputation and send no notifications. An
                // update without its own SYNC_STATE marks the picture UPDATED.
                projection = new String[]{Picture.CONTRACT_ID, Picture.ID};

                if (!values.containsKey(Picture.SYNC_STATE))
                    values.put(Picture.SYNC_STATE, Picture.SyncState.UPDATED.ordinal());
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);

                    while (cursor.moveToNext()) {
                        count += db.update("picture", values, Picture.ID + " = ?", new String[]{cursor.getString(1)});

                    }
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                return count;

            case TRANSPORTATIONGROUP_GET:
            case TRANSPORTATIONGROUP_FIND:
                // Groups are updated row by row and are not notified.
                projection = new String[]{TransportationGroup.ID};
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);

                    while (cursor.moveToNext()) {
                        count += db.update("transportationGroup", values, TransportationGroup.ID + " = ?", new String[]{cursor.getString(0)});

                    }
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                break;
            case CONTRACT_CONFIG_GET:
            case CONTRACT_CONFIG_FIND:
                projection = new String[]{ConfigContract.ID, ConfigContract.CONTRACT_ID};
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);

                    while (cursor.moveToNext()) {
                        count += db.update("configContract", values, ConfigContract.ID + " = ?", new String[]{cursor.getString(0)});
                        // Rebuilds the config row's URI from its owner contract id and its own id,
                        // so observers of that contract's config are told.
                        Uri refresh = ContentUris.withAppendedId(ConfigContract.contentUri(ContentUris.withAppendedId(Contract.CONTENT_URI, cursor.getLong(1))), cursor.getLong(0));
                        getContext().getContentResolver().notifyChange(refresh, null);

                    }
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                break;
            case POSITION_CONFIG_GET:
            case POSITION_CONFIG_FIND:
                // The contract id comes from URI segment 1, while the position comes from each
                // config row, to rebuild the item URI for the notification.
                long contractId = Long.parseLong(uri.getPathSegments().get(1));
                Uri parentUri = ContentUris.withAppendedId(Contract.CONTENT_URI, contractId);

                projection = new String[]{ConfigPosition.ID, ConfigPosition.POSITION_ID};
                try {
                    cursor = query(uri, projection, selection, selectionArgs, null);

                    while (cursor.moveToNext()) {
                        count += db.update("configPosition", values, ConfigPosition.ID + " = ?", new String[]{cursor.getString(0)});
                        Uri refresh = ContentUris.withAppendedId(ConfigPosition.contentUri(ContentUris.withAppendedId(Position.contentUri(parentUri), cursor.getLong(1))), cursor.getLong(0));
                        getContext().getContentResolver().notifyChange(refresh, null);

                    }
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }


    /**
     * Entry point for the named operations in Operations; extras must not be null. COPY_CONFIG is
     * handled first and needs fromUri and toUri. Every other method needs KEY_URI, and what runs
     * depends on both the method and whether that URI names a contract, a picture or a position.
     * Unknown combinations do nothing and return null; only the signature check and the work-time
     * validation return a bundle.
     */
    @Override
    public Bundle call(String method, String arg, final Bundle extras) {

        Bundle result = null;
        if (Operations.COPY_CONFIG.equals(method)) {
            Uri fromUri = extras.getParcelable(Operations.KEY_COPY_FROM_URI);
            Uri toUri = extras.getParcelable(Operations.KEY_COPY_TO_URI);

            // No earlier position and no contract date are passed, so values are copied as they
            // are, apart from EMPLOYEE strings.
            copyConfig(fromUri, toUri, null, null);

            return result;
        }
        if (!extras.containsKey(Operations.KEY_URI))
            return result;
        Uri uri = extras.getParcelable(Operations.KEY_URI);

        switch (uriMatcher.match(uri)) {
            case CONTRACT_GET:
                // Close and lock share op_contract_close and differ only in the state written,
                // CLOSED or LOCKED.
                if (Operations.CLOSE.equals(method))
                    op_contract_close(uri, false);
                else if (Operations.LOCK.equals(method))
                    op_contract_close(uri, true);
                else if (Operations.REOPEN.equals(method))
                    op_contract_reopen(uri);
                else if (Operations.CHECK_CONTRACTPOSITIONS_REQUIRED.equals(method))
                    result = op_contractpositions_require_signature(uri);
                break;
            case PICTURE_GET:
                if (Operations.SET_PICTURE_ORIENTATION.equals(method))
                    pic_set_orientation(extras, uri);
                break;
            case POSITION_GET:
                if (Operations.CLOSE.equals(method))
                    op_pos_close(uri);
                else if (Operations.REOPEN.equals(method))
                    op_pos_reopen(uri);
                else if (Operations.CREATE_RELATED_POSITIONS.equals(method))
                    op_pos_create_related_positions(uri);
                else if (Operations.VALIDATE_WORK_TIME.equals(method))
                    result = op_validate_worktime(extras);
                else if (Operations.RECALCULATE_QUANTITY.equals(method))
                    op_recalculate_quantity(uri);
                break;

        }

        return result;
    }

    /**
     * Derives a position's QUANTITY from its config values, using the formula attached to their
     * editors. Only config rows whose editor has a formula are collected, and the formula of the
     * last such row read is the one applied. When inputs are incomplete, the current quantity is
     * written back. The result is rounded to two decimals and stored through update, which also
     * recomputes the totals; a position without formula config is left untouched.
     */
    private void op_recalculate_quantity(Uri position) {
        Uri config = ConfigPosition.contentUri(position);
        Cursor cursor = null;
        Cursor cursorPosition = null;
        List<ConfigData> dataList = new ArrayList<>();
        ConfigEditor.Formula formula = ConfigEditor.Formula.NONE;
        Double result = null;
        try {
            cursor = query(config, ConfigData.PROJECTION, null, null, null);
            while (cursor.moveToNext()) {

                ConfigEditor edi = ConfigEditor.values()[cursor.getInt(ConfigData.COL_CONFIG_EDITOR)];
                switch (edi.formula()) {
                    case NONE:
                        break;
                    default:
                        // These rows are the only ones handed to ConfigSet, which later finds the
                        // inputs by editor.
                        dataList.add(new ConfigData(config, cursor));
                        formula = edi.formula();
                }

            }

            cursorPosition = query(position, new String[]{Position.QUANTITY}, null, null, null);
            Double quantity = null;
            if (cursorPosition.moveToNext()) {
                if (!cursorPosition.isNull(0))
                    quantity = cursorPosition.getDouble(0);
            }
            // without complete formula inputs the current quantity is kept
            result = quantity;


            ConfigSet configSet = new ConfigSet(dataList.toArray(new ConfigData[0]));

            switch (formula) {
                case COUNTER:
                    // The casts require these editors' values to be Double; WORKTIME needs Date
                    // and Integer in the same way.
                    Double counterStart = configSet.getWithEditor(ConfigEditor.COUNTER_START) != null ? (Double) configSet.getWithEditor(ConfigEditor.COUNTER_START).getValue() : null;
                    Double counterEnd = configSet.getWithEditor(ConfigEditor.COUNTER_END) != null ? (Double) configSet.getWithEditor(ConfigEditor.COUNTER_END).getValue() : null;
                    Double counterCoeff = configSet.getWithEditor(ConfigEditor.COUNTER_COEFFICIENT) != null ? (Double) configSet.getWithEditor(ConfigEditor.COUNTER_COEFFICIENT).getValue() : null;
                    // COUNTER computes (end - start) x coefficient, where the coefficient defaults
                    // to 1, and computes nothing when start exceeds end. For example, start 1200,
                    // end 1350 and coefficient 0.5 give 75.
                    if (counterStart != null && counterEnd != null && counterStart <= counterEnd) {
                        if (counterCoeff == null) {
                            counterCoeff = 1.0;
                        }
                        result = (counterEnd - counterStart) * counterCoeff;
                    }
                    break;
                case WORKTIME:
                    Date start = configSet.getWithEditor(ConfigEditor.WORKTIME_START) != null ? (Date) configSet.getWithEditor(ConfigEditor.WORKTIME_START).getValue() : null;
                    Date end = configSet.getWithEditor(ConfigEditor.WORKTIME_END) != null ? (Date) configSet.getWithEditor(ConfigEditor.WORKTIME_END).getValue() : null;
                    Integer breaks = configSet.getWithEditor(ConfigEditor.WORKTIME_BREAK) != null ? (Integer) configSet.getWithEditor(ConfigEditor.WORKTIME_BREAK).getValue() : null;
                    if (start != null && end != null) {

                        long workingTime = 0;
                        // break is given in minutes
                        long breakMillis = breaks != null ? breaks * 60000L : 0;
                        // The working time is end minus start, only when start is before end, less
                        // the break, floored at 0. For example, 08:00 to 12:30 with a 30-minute
                        // break gives 4.5 h - 0.5 h = 4.0 h, while a 300-minute break gives 0.
                        if(start.before(end)) {
                            workingTime = end.getTime() - start.getTime();
                        }
                        workingTime = breakMillis < workingTime ? workingTime - breakMillis : 0;
                        // result in hours
                        result =  (double) workingTime / 3.6E6;
                    }
                    break;
                case QUANTITYCALC1:
                    Double param1 = configSet.getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD1) != null ? (Double) configSet.getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD1).getValue() : null;
                    Double param2 = configSet.getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD2) != null ? (Double) configSet.getWithEditor(ConfigEditor.QUANTITYCALC1_FIELD2).getValue() : null;
                    Double coef = configSet.getWithEditor(ConfigEditor.QUANTITYCALC1_COEFFICIENT) != null ? (Double) configSet.getWithEditor(ConfigEditor.QUANTITYCALC1_COEFFICIENT).getValue() : null;
                    // QUANTITYCALC1 multiplies both fields by the coefficient, which defaults to
                    // 0.01; for example, 250 x 40 x 0.01 = 100.
                    if (param1 != null && param2 != null) {
                        if (coef == null)
                            coef = 0.01;
                        result = param1 * param2 * coef;
                    }
                    break;
                case QUANTITYCALC2:
                    param1 = configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_AREA) != null ? (Double) configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_AREA).getValue() : null;
                    param2 = configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_AREALDENSITY) != null ? (Double) configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_AREALDENSITY).getValue() : null;
                    Double param3 = configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_PACKAGESIZE) != null ? (Double) configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_PACKAGESIZE).getValue() : null;
                    coef = configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_COEFFICIENT) != null ? (Double) configSet.getWithEditor(ConfigEditor.QUANTITYCALC2_COEFFICIENT).getValue() : null;

                    // QUANTITYCALC2 needs all three inputs and a nonzero package size: area x
                    // density x coefficient / package size, with the coefficient defaulting to 1.
                    // For example, 50 x 0.3 x 1 / 6 = 2.5.
                    if (param1 != null && param2 != null && param3 != null && param3 != 0) {
                        if (coef == null)
                            coef = 1.0;
                        result = (param1 * param2 * coef) / param3;
                    }
                    break;
                case TRUCKWEIGHT:
                    Double truckEntry = configSet.getWithEditor(ConfigEditor.TRUCK_ENTRY_WEIGHT) != null ? (Double) configSet.getWithEditor(ConfigEditor.TRUCK_ENTRY_WEIGHT).getValue() : null;
                    Double truckExit = configSet.getWithEditor(ConfigEditor.TRUCK_EXIT_WEIGHT) != null ? (Double) configSet.getWithEditor(ConfigEditor.TRUCK_EXIT_WEIGHT).getValue() : null;
                    // Entry weight minus exit weight, so 18000 - 7500 = 10500; a negative result
                    // is stored as it is.
                    if (truckEntry != null && truckExit != null) {
                        result = truckEntry - truckExit;
                    }
                    break;
                case NONE:
                    return;
                default:
                    // A formula constant without a case here fails at run time.
                    throw new UnsupportedOperationException(formula.name());
            }
            if (formula != ConfigEditor.Formula.NONE) {
                ContentValues cv = new ContentValues();
                // Rounds half up to two decimals: 1.23456 becomes 123.456, then 123, then 1.23. A
                // null result, which happens when the position had no quantity and the inputs are
                // incomplete, clears QUANTITY.
                if(result != null)
                    cv.put(Position.QUANTITY,Math.round(result*100)/(double)100);
                else cv.putNull(Position.QUANTITY);
                // Because QUANTITY is in the values, update recalculates the position and the
                // contract totals.
                update(position,cv,null,null);
            }

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                cursorPosition.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reports in KEY_IS_NEEDS_SIGNATURE whether any position of the contract has a
     * SIGNATURE_REQUIRED config row set to true. The position ids are written as an IN list into a
     * direct configPosition query, so positions 4 and 7 give IN (4,7). A contract without
     * positions answers false without querying config.
     */
    private Bundle op_contractpositions_require_signature(Uri contractUri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursorConfigPosition = null;
        Cursor cursor = null;

        boolean result = false;
        try {
            Uri contractPosition = Position.contentUri(contractUri);

            StringBuilder config = new StringBuilder();
            cursor = query(contractPosition, new String[]{Position.ID}, null, null, null);
            if (cursor.getCount() > 0) {

                // The conditions are: editor equal to the SIGNATURE_REQUIRED ordinal, boolean
                // value 1, and owner among the contract's positions.
                config.append(ConfigPosition.CONFIG_EDITOR).append(" = ").append(Integer.toString(ConfigEditor.SIGNATURE_REQUIRED.ordinal()))
                        .append(" AND ").append(ConfigPosition.BOOLEAN_VALUE).append(" = 1 AND ")
                        .append(ConfigPosition.POSITION_ID).append(" IN (");
                String delimiter = "";
                while (cursor.moveToNext()) {
                    config.append(delimiter).append(cursor.getString(0));
                    delimiter = ",";
                }

                config.append(")");
                cursorConfigPosition = db.query("configPosition",
                        new String[]{ConfigPosition.ID},
                        config.toString(),
                        null,
                        null,
                        null,
                        null);
                result = cursorConfigPosition.moveToNext(); // only one is enough
            }

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                cursorConfigPosition.close();
            } catch (Exception e) {
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean(Operations.KEY_IS_NEEDS_SIGNATURE, result);
        return bundle;
    }

    /**
     * Checks whether the work time in extras overlaps time recorded for the same employee on
     * another position of a non-canceled contract dated the same day. KEY_OVERLAPPING_BEGIN and
     * KEY_OVERLAPPING_END must both be Long milliseconds, KEY_EMPLOYEE names the employee, and the
     * last segment of KEY_URI is the position to exclude. The first overlap found gives KEY_VALID
     * false plus that contract's partner name, the position's product name, and its begin and end;
     * otherwise KEY_VALID is true.
     */
    private Bundle op_validate_worktime(final Bundle extras) {
        Uri uri = (Uri) extras.get(Operations.KEY_URI);
        Long begin = (Long) extras.get(Operations.KEY_OVERLAPPING_BEGIN);
        Long end = (Long) extras.get(Operations.KEY_OVERLAPPING_END);
        Long positionId = Long.parseLong(uri.getLastPathSegment());
        // The window runs from the start of the begin's day to one day later, both ends inclusive,
        // and is matched against the contract's date, not against the work times.
        Long dayBegin = DateHelper.bod(new Date(begin)).getTime();
        String employee = (String) extras.get(Operations.KEY_EMPLOYEE);
        // The arguments follow the nine placeholders of worktimeQuery in order: the day window,
        // the employee editor and value, the start editor with the new end, the end editor with
        // the new begin, and the excluded position.
        String[] args = new String[]{dayBegin.toString(),Long.toString(dayBegin+DateHelper.ONE_DAY),Integer.toString(ConfigEditor.EMPLOYEE.ordinal()),employee,Integer.toString(ConfigEditor.WORKTIME_START.ordinal()),end.toString(),Integer.toString(ConfigEditor.WORKTIME_END.ordinal()),begin.toString(),positionId.toString()};
        Cursor cursor = null;
        Bundle bundle = new Bundle();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            cursor = db.rawQuery(worktimeQuery.toString(), args);
            // Only the first overlapping row is reported. The keys named contract and position
            // carry the partner and product names that the query selects.
            if (cursor.moveToNext()) {
                String contractid = cursor.getString(0);
                String positionid = cursor.getString(1);
                long overlapBegin = cursor.getLong(2);
                long overlapEnd = cursor.getLong(3);
                bundle.putBoolean(Operations.KEY_VALID, false);
                bundle.putString(Operations.KEY_OVERLAPPING_CONTRACT, contractid);
                bundle.putString(Operations.KEY_OVERLAPPING_POSITION, positionid);
                bundle.putLong(Operations.KEY_OVERLAPPING_BEGIN, overlapBegin);
                bundle.putLong(Operations.KEY_OVERLAPPING_END, overlapEnd);
            } else
                bundle.putBoolean(Operations.KEY_VALID, true);

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return bundle;
    }

    /**
     * Static SQL for op_validate_worktime. It joins each position to three of its own config rows,
     * one each for the employee, start and end editors, through the owner column named contract.
     * Intervals overlap when the other start is before the new end and the other end is after the
     * new begin, so 09:00-11:00 matches a new 10:00-12:00 but 11:00-12:00 does not match a new
     * 09:00-11:00. contractState <> 2 excludes CANCELED by its ordinal.
     */
    private static final StringBuilder worktimeQuery = new StringBuilder();

    static {
        worktimeQuery.append("select contr.partnerName, pos.productName, cip2.datetimeValue, cip3.datetimeValue ")
                .append("from contract contr ")
                .append("  inner join position pos on (contr._id = pos.contractId) ")
                .append("  inner join configPosition cip1 on (cip1.contract = pos._id) ")
                .append("  inner join configPosition cip2 on (cip2.contract = pos._id) ")
                .append("  inner join configPosition cip3 on (cip3.contract = pos._id) ")
                .append("where contr.contractDate1 >= ? and contr.contractDate1 <= ? ")
                .append("  and contr.contractState <> 2")
                .append("  and cip1.configEditor = ? and cip1.stringValue = ? ")
                .append("  and cip2.configEditor = ? and cip2.datetimeValue < ? ")
                .append("  and cip3.configEditor = ? and cip3.datetimeValue > ? ")
                .append("  and pos._id <> ? ");

    }


    /**
     * Writes the orientation from extras into the EXIF orientation tag of the picture's file,
     * whose path comes from _data; a missing key gives 0. Failures, such as a missing file or an
     * image that ExifInterface cannot rewrite, are logged and submitted through SupportHelper
     * instead of being thrown, so the caller of call() sees no error.
     */
    private void pic_set_orientation(Bundle extras, Uri pictureUri) {
        Cursor cursor = null;
        try {
            cursor = this.query(pictureUri, new String[]{Picture.IMAGE_FILE_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int orientation = extras.getInt(Operations.KEY_ORIENTATION);
                    ExifInterface exif = new ExifInterface(cursor.getString(0));
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
                    exif.saveAttributes();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "exif failed ", ex);
            SupportHelper.submitException(TAG, ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Adds one child position per option of the position's product, with PARENT_ID set to this
     * position's id. Options come in order: those with a sort key first, by sort key, then by
     * name. The URI must have the form contract/{c}/position/{p}, whose segments 1 and 3 give the
     * contract and the parent. Children are inserted through this provider's insert, which does
     * not call back here, so options of options are not expanded.
     */
    private void op_pos_create_related_positions(Uri position) {
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor = this.query(position, new String[]{Position.PRODUCT_ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String productId = cursor.getString(0);
                Uri positionTransportUri = Position.contentUri(Uri.withAppendedPath(Contract.CONTENT_URI, position.getPathSegments().get(1)));
                Uri option = Products.Product.optionUri(Uri.withAppendedPath(Products.Product.CONTENT_URI, productId));

                cursor2 = getContext().getContentResolver().query(option,
                        new String[]{"serverId"},
                        null,
                        null,
                        "case when sortKey is null then 1 else 0 end, "
                                + "sortKey COLLATE LOCALIZED ASC,"
                                + "name COLLATE LOCALIZED ASC");
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        String transportProductId = cursor2.getString(0);
                        ContentValues values = new ContentValues();
                        values.put(Contracts.Position.PRODUCT_ID, transportProductId);
                        values.put(Contracts.Position.PARENT_ID, position.getPathSegments().get(3));
                        this.insert(positionTransportUri, values);
                    }
                }
            } else {
                Log.w(TAG, "could not read product " + position);
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                cursor2.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the position to OPEN through update, which then recomputes the contract, so a READY
     * contract returns to OPEN.
     */
    private void op_pos_reopen(Uri position) {

        ContentValues values = new ContentValues();
        values.put(Contracts.Position.POSITION_STATE, Contracts.Position.PositionState.OPEN.ordinal());
        this.update(position, values, null, null);
    }

    /**
     * Closes a position. If its config has a TIMESTAMP row, that row's datetime is first set to
     * now through the content resolver; then POSITION_STATE becomes CLOSED through update. The
     * update recomputes the contract and turns OPEN into READY once no open or pending position is
     * left. When there are several TIMESTAMP rows, the last one read is stamped.
     */
    @SuppressLint("MissingPermission")
    private void op_pos_close(Uri position) {
        Uri positionConfig = ConfigPosition.contentUri(position);
        Cursor cursor = null;
        ConfigData filter = null;
        try {

            cursor = query(positionConfig, ConfigData.PROJECTION, null, null, null);
            while (cursor.moveToNext()) {

                ConfigEditor edi = ConfigEditor.values()[cursor.getInt(ConfigData.COL_CONFIG_EDITOR)];
                switch (edi) {
                    case TIMESTAMP:
                        filter = new ConfigData(positionConfig, cursor);
                        break;
                    case GPS_LATITUDE:
                        ConfigData data = new ConfigData(positionConfig, cursor);
                        break;
                    case GPS_LONGITUDE:
                        ConfigData data2 = new ConfigData(positionConfig, cursor);
                        break;
                }
            }
            if (filter != null) {
                ContentValues configs = new ContentValues();
                configs.put(Contracts.ConfigPosition.DATETIME_VALUE, System.currentTimeMillis());
                getContext().getContentResolver().update(filter.getUri(), configs, null, null);
            }
            ContentValues values = new ContentValues();
            values.put(Contracts.Position.POSITION_STATE, Contracts.Position.PositionState.CLOSED.ordinal());

            this.update(position, values, null, null);

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets a contract back to READY unless it is LOCKED, in which case it only logs a warning.
     * update then derives the state again, so READY stays only when positions exist and all of
     * them are closed; with an open position, or with no positions at all, the contract ends up
     * OPEN. The URI must match a row, since the state is read from the first row.
     */
    private void op_contract_reopen(Uri contract) {
        Cursor cursor = null;
        try {
            cursor = query(contract, new String[]{Contract.CONTRACT_STATE}, null, null, null);
            cursor.moveToNext();
            int state = cursor.getInt(0);

            if (state == Contract.ContractState.LOCKED.ordinal()) {
                Log.w(TAG, "locked contract cannot be reopened");
                return;
            }

            ContentValues values = new ContentValues();
            values.put(Contract.CONTRACT_STATE, Contract.ContractState.READY.ordinal());
            this.update(contract, values, null, null);

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes CLOSED, or LOCKED when isLock is set, through update; updateContractStates leaves
     * both states alone, so they stick. If the contract has an ORDER_ID and its contract config
     * closeOrder is true, the order's OrderGroupAssignment rows are deleted, using the ORDER_ID
     * value as orderServerId; the log calls this hiding the order.
     */
    private void op_contract_close(Uri contract, boolean isLock) {
        ContentValues values = new ContentValues();
        values.put(Contract.CONTRACT_STATE, isLock ? Contract.ContractState.LOCKED.ordinal() : Contract.ContractState.CLOSED.ordinal());
        this.update(contract, values, null, null);

        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor = query(contract, new String[]{Contracts.Contract.ORDER_ID}, null, null, null);

            if (cursor.moveToNext() && !cursor.isNull(0)) {

                cursor2 = query(ConfigContract.contentUri(contract), new String[]{ConfigContract.BOOLEAN_VALUE},
                        ConfigContract.CONFIG_TYPE + " = ?", new String[]{"closeOrder"}, null);

                if (cursor2.moveToNext() && !cursor2.isNull(0) && cursor2.getInt(0) == 1) {
                    getContext().getContentResolver().delete(Configuration.OrderGroupAssignment.CONTENT_URI, "orderServerId = ?", new String[]{cursor.getString(0)});
                    Log.d(TAG, "related order " + cursor.getString(0) + " hidden");
                }

            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                cursor2.close();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Writes the given values to the contract row and tells the caller whether to notify; an empty
     * set writes nothing and returns false. After the write, SYNC_STATE, FIRST_SYNC_AT and
     * MODIFIED_AT are removed from the caller's values. So {MODIFIED_AT, SYNC_STATE} gives false,
     * while {MODIFIED_AT, CONTRACT_STATE} gives true.
     */
    private boolean updateContractDerivates(Uri contractUri, ContentValues values) {
        if (values.size() == 0)
            return false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("contract", values, Contract.ID + " = ?", new String[]{Long.toString(ContentUris.parseId(contractUri))});
        values.remove(Contract.SYNC_STATE);
        values.remove(Contract.FIRST_SYNC_AT);
        values.remove(Contract.MODIFIED_AT);
        return values.size() > 0;
    }

    /**
     * Computes state corrections for a contract without writing them, reading through the content
     * resolver. For an OPEN or READY contract it checks the positions: any OPEN or
     * PENDING_PRODUCT_CHOICE position means OPEN, none means READY, and no positions at all means
     * OPEN. A value is added only when it differs from the current state, and CLOSED, LOCKED and
     * CANCELED are left alone. Separately, an IN_SYNC contract is marked DIRTY.
     */
    private static ContentValues updateContractStates(Uri contractUri, Context context) {
        ContentValues values = new ContentValues();

        String[] projectionPositions = new String[]{Position.POSITION_STATE};
        String[] projection = new String[]{Contract.CONTRACT_STATE, Contract.SYNC_STATE, Contract.ID};

        Cursor cursor = null;
        Cursor subcursor = null;
        try {

            cursor = context.getContentResolver().query(contractUri, projection, null, null, null);
            while (cursor.moveToNext()) {
                Contract.ContractState state = Contract.ContractState.values()[cursor.getInt(0)];
                Contract.SyncState syncState = Contract.SyncState.values()[cursor.getInt(1)];
                if (state == Contract.ContractState.OPEN || state == Contract.ContractState.READY) {
                    Uri cu = Position.contentUri(ContentUris.withAppendedId(Contract.CONTENT_URI, cursor.getLong(2)));
                    subcursor = context.getContentResolver().query(cu, projectionPositions, null, null, null);
                    Contract.ContractState newState = null;
                    if (subcursor.moveToNext()) {
                        boolean anyPositionsOpen = false;
                        do {
                            Position.PositionState positionState = Position.PositionState.values()[subcursor.getInt(0)];
                            if (positionState == Position.PositionState.OPEN || positionState == Position.PositionState.PENDING_PRODUCT_CHOICE) {
                                anyPositionsOpen = true;
                                // The first open position settles the answer, so the scan stops
                                // there.
                                break;
                            }
                        } while (subcursor.moveToNext());

                        if (anyPositionsOpen && state == Contract.ContractState.READY)
                            newState = Contract.ContractState.OPEN;
                        else if (!anyPositionsOpen && state == Contract.ContractState.OPEN)
                            newState = Contract.ContractState.READY;

                    } else if (state != Contract.ContractState.OPEN) {
                        // Reached only when there are no positions, so a READY contract without
                        // positions is reset to OPEN.
                        newState = Contract.ContractState.OPEN;
                    }

                    if (newState != null)
                        values.put(Contract.CONTRACT_STATE, newState.ordinal());
                }


                // Any change routed through here, including picture changes, marks a synchronized
                // contract as needing another sync.
                if (syncState == Contract.SyncState.IN_SYNC) {
                    values.put(Contract.SYNC_STATE, Contract.SyncState.DIRTY.ordinal());
                }
            }
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
            try {
                subcursor.close();
            } catch (Exception e) {
            }
        }
        return values;
    }


    /**
     * openFileHelper looks up the _data column of the given URI and opens that path in the given
     * mode. Only picture item URIs have such a column.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    /**
     * Method names and extras keys for call(). KEY_OVERLAPPING_BEGIN and KEY_OVERLAPPING_END serve
     * both as input to and as output of the work-time validation.
     */
    public static final class Operations {
        public static final String CLOSE = "close";
        public static final String REOPEN = "reopen";
        public static final String LOCK = "lock";
        public static final String CREATE_RELATED_POSITIONS = "addRelatedPositions";
        public static final String KEY_IS_NEEDS_SIGNATURE = "needsSignature";
        public static final String VALIDATE_WORK_TIME = "validateWorkTime";
        public static final String RECALCULATE_QUANTITY = "recalculateQuantity";

        public static final String SET_PICTURE_ORIENTATION = "setPictureOrientation";
        public static final String KEY_URI = "uri";
        public static final String KEY_OVERLAPPING_BEGIN = "ol_begin";
        public static final String KEY_OVERLAPPING_END = "ol_end";

        public static final String KEY_EMPLOYEE = "employee";
        public static final String KEY_OVERLAPPING_CONTRACT = "ol_contract";
        public static final String KEY_OVERLAPPING_POSITION = "ol_pos";
        public static final String KEY_VALID = "valid";
        public static final String KEY_ORIENTATION = "orientation";

        public static final String COPY_CONFIG = "copyConfig";
        public static final String KEY_COPY_FROM_URI = "fromUri";
        public static final String KEY_COPY_TO_URI = "toUri";

        public static final String CHECK_CONTRACTPOSITIONS_REQUIRED = "checkSignatureRequired";
    }
}
