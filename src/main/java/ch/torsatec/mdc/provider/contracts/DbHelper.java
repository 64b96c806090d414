/*
 * Creates and migrates the SQLite database behind the contract provider: contracts, their
 * positions and pictures, transportation groups, and configuration items per contract and per
 * position. Positions, pictures and configuration rows point at their owners through ON DELETE
 * CASCADE foreign keys, which act only because onOpen turns on foreign-key enforcement for each
 * writable connection. onUpgrade accepts databases from version 18 onward and applies cumulative
 * ALTER steps, while deleteDatabase empties every table but keeps the schema.
 */
package ch.torsatec.mdc.provider.contracts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Also serves as the log tag below.
     */
    private static final String DB_NAME = "contract.db";

    /**
     * Raising this makes the framework call onUpgrade on existing databases. Each new column
     * therefore has to be added both to the CREATE statement and as a guarded step in onUpgrade.
     */
    private static final int DB_VERSION = 22;

    protected static final String CONTRACT_TABLE = "contract";

    protected static final String TRANSPORTATIONGROUP_TABLE = "transportationGroup";

    protected static final String PICTURE_TABLE = "picture";

    /**
     * A join expression rather than a table, for use as the table argument of a query. Both tables
     * have _id and serverId, so those columns must be qualified in projections and selections to
     * avoid ambiguity.
     */
    protected static final String TRANSPORT_POSITIONS_VIEW = "position INNER JOIN contract ON (position.contractId = contract._id)";

    private static final String TRANSPORTATIONGROUP_CREATE = "create table transportationGroup (_id INTEGER primary key autoincrement, key TEXT NOT NULL, productId TEXT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL, closedAt INTEGER, isClosed INTEGER NOT NULL DEFAULT 0)";

    private static final String CONTRACT_CREATE = "create table contract (_id INTEGER primary key autoincrement, serverId TEXT, syncAt INTEGER, modifiedAt INTEGER, contractDate1 INTEGER NOT NULL DEFAULT 0, contractType TEXT, contractState INTEGER, syncState INTEGER, partnerId TEXT, resourceId TEXT, orderId TEXT, thirdpartyId TEXT, relatedProductId TEXT, comment TEXT, partnerName TEXT, relatedProductName TEXT, thirdpartyName TEXT, paidAmount NUMERIC, totalAmount NUMERIC, totalAmountIncludingTax NUMERIC, sortKey INTEGER, reporterId TEXT, routeId TEXT, routeName TEXT, routePlannedExecutionAt INTEGER )";

    /**
     * Supports ordering contracts by sortKey.
     */
    private static final String CONTRACT_IDX = "create index contract_idx1 on contract(sortKey ASC)";

    protected static final String POSITION_TABLE = "position";

    /**
     * parentId references position itself, so deleting a position also deletes its child
     * positions, and deleting a contract deletes all of its positions.
     */
    private static final String POSITION_CREATE = "create table position (_id INTEGER primary key autoincrement, contractId INTEGER, serverId TEXT, positionState INTEGER, productId TEXT, productName TEXT, productSortkey TEXT, uom TEXT, quantity NUMERIC, discountPercent INTEGER, baseAmount NUMERIC, amount NUMERIC, discountAmount NUMERIC, taxAmount NUMERIC, parentId INTEGER, pricePerUnit NUMERIC, orderPositionId TEXT, assignedEan TEXT, location TEXT, transportationGroup TEXT,  FOREIGN KEY (contractId) REFERENCES contract(_id) ON DELETE CASCADE, FOREIGN KEY (parentId) REFERENCES position(_id) ON DELETE CASCADE)";

    private static final String PICTURE_CREATE = "create table picture (_id INTEGER primary key autoincrement, contractId INTEGER, serverId TEXT, thumbnail BLOB, context BLOB, syncState INTEGER, type INTEGER NOT NULL, name TEXT NOT NULL, _data TEXT,  FOREIGN KEY (contractId) REFERENCES contract(_id) ON DELETE CASCADE)";

    protected static final String CONFIGITEMS_CONTRACT_TABLE = "configContract";

    /**
     * UNIQUE(contract, configType) allows one row per configuration type per contract; a second
     * insert for the same pair violates the constraint.
     */
    private static final String CONFIGITEMS_CONTRACT_CREATE = "create table configContract (_id INTEGER primary key autoincrement, contract INTEGER, configType TEXT, booleanValue INTEGER, stringValue TEXT, decimalValue NUMERIC, integerValue INTEGER, datetimeValue INTEGER, datatype INTEGER, configEditor INTEGER, label TEXT, need INTEGER, needL INTEGER, needU INTEGER, priority INTEGER, uom TEXT, inputMask TEXT, valueMap TEXT, lastEnteredAsDefault INTEGER, minLen INTEGER, maxLen INTEGER,  FOREIGN KEY (contract) REFERENCES contract(_id) ON DELETE CASCADE,  UNIQUE ( contract, configType ))";

    protected static final String CONFIGITEMS_POSITION_TABLE = "configPosition";

    /**
     * Same layout as configContract, but here the contract column references position(_id), so the
     * rows belong to a position and are deleted with it.
     */
    private static final String CONFIGITEMS_POSITION_CREATE = "create table configPosition (_id INTEGER primary key autoincrement, contract INTEGER, configType TEXT, booleanValue INTEGER, stringValue TEXT, decimalValue NUMERIC, integerValue INTEGER, datetimeValue INTEGER, datatype INTEGER, configEditor INTEGER, label TEXT, need INTEGER, needL INTEGER, needU INTEGER, priority INTEGER, uom TEXT, inputMask TEXT, valueMap TEXT, lastEnteredAsDefault INTEGER, minLen INTEGER, maxLen INTEGER,  FOREIGN KEY (contract) REFERENCES position(_id) ON DELETE CASCADE,  UNIQUE ( contract, configType ))";

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Child tables come before contract, the order in which rows can be removed without breaking
     * references; deleteDatabase works through this list.
     */
    private final static String[] TABLE_NAMES = new String[]{
            CONFIGITEMS_POSITION_TABLE,
            CONFIGITEMS_CONTRACT_TABLE,
            POSITION_TABLE,
            PICTURE_TABLE,
            TRANSPORTATIONGROUP_TABLE,
            CONTRACT_TABLE};

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Referenced tables are created before the tables whose foreign keys point at them.
        db.execSQL(TRANSPORTATIONGROUP_CREATE);
        db.execSQL(CONTRACT_CREATE);
        db.execSQL(CONTRACT_IDX);
        db.execSQL(POSITION_CREATE);
        db.execSQL(PICTURE_CREATE);
        db.execSQL(CONFIGITEMS_CONTRACT_CREATE);
        db.execSQL(CONFIGITEMS_POSITION_CREATE);
        Log.d(DB_NAME, "db created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Older databases are refused; the exception propagates out of the call that opens the
        // database instead of migrating it.
        if (oldVersion < 18) {
            throw new RuntimeException("Contracts DB Version is " + oldVersion + ".  Must be 18 or higher");
        }
        // The steps are cumulative and run in ascending order. A version 18 database gets all
        // three blocks, while version 19 or 20 gets only the last two.
        if (oldVersion < 19) {
            // SQLite only allows adding a NOT NULL column with a non-null default, hence the
            // defaults; existing pictures then take serverId as their name.
            db.execSQL("alter table picture ADD COLUMN type INTEGER not null default 0");
            db.execSQL("alter table picture ADD COLUMN name TEXT not null default 'img'");
            db.execSQL("alter table picture ADD COLUMN context blob");
            db.execSQL("update picture set name = serverId");
        }
        if (oldVersion < 21) {
            db.execSQL("alter table position ADD COLUMN discountPercent INTEGER");
            db.execSQL("alter table position ADD COLUMN amount NUMERIC");
            db.execSQL("alter table position ADD COLUMN discountAmount NUMERIC");
            db.execSQL("alter table position ADD COLUMN taxAmount NUMERIC");
            db.execSQL("alter table contract ADD COLUMN totalAmount NUMERIC");
        }

        if (oldVersion < 22) {
            db.execSQL("alter table " + CONFIGITEMS_CONTRACT_TABLE + " ADD COLUMN inputMask TEXT");
            db.execSQL("alter table " + CONFIGITEMS_POSITION_TABLE + " ADD COLUMN inputMask TEXT");
        }
        Log.d(DB_NAME, "db upgraded from " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign-key enforcement off for each new connection, so it is switched on
        // at every open; without it the cascades declared above would not fire.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Alles loeschen.
     */
    public void deleteDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // Enforcement is suspended so the deletes neither cascade nor fail on references, and it
        // is restored afterwards. Only rows are removed; AUTOINCREMENT counters are not reset, so
        // new ids continue after the old ones.
        db.execSQL("PRAGMA foreign_keys=OFF;");
        for (String t : TABLE_NAMES) {
            db.execSQL("delete from " + t);
        }
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

}
