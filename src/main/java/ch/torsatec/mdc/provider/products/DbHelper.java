/*
 * Defines and manages the SQLite database for products and their config items, relations,
 * locations, media, classifications and class assignments. onCreate builds the current version-15
 * schema, while onUpgrade only migrates from version 14 and rejects anything older. onOpen turns
 * on foreign key enforcement so that the ON DELETE CASCADE rules take effect, and deleteDatabase
 * empties every table while keeping the schema. The table names and join expressions are
 * package-visible constants for other classes that build queries.
 */
package ch.torsatec.mdc.provider.products;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "product.db";
	/**
	 * Raising this number triggers onUpgrade, which needs a matching branch; the create statements
	 * must also produce the same schema a migrated database ends up with.
	 */
	private static final int DB_VERSION = 15;
	
	/**
	 * Dates such as birthdate are stored as INTEGER columns; the last four columns are also the
	 * ones onUpgrade adds for version 15, so the two definitions must stay in step.
	 */
	private static final String PRODUCT_CREATE = "create table product ("
			+ "_id INTEGER primary key autoincrement, "
			+ "serverId TEXT, "
			+ "localId TEXT, "
			+ "name TEXT, "
			+ "uom TEXT, "
			+ "defaultQuantity NUMERIC, "
			+ "maxQuantity NUMERIC, "
			+ "minQuantity NUMERIC, "
			+ "pricePerUnit NUMERIC, "
			+ "salesTaxRate NUMERIC, "
			+ "descriptionIntern TEXT, "
			+ "descriptionExtern TEXT, "
			+ "ean TEXT, "
			+ "alternateNumber TEXT, "
			+ "contractTypeId TEXT, "
			+ "serialNumber TEXT, "
			+ "imageId TEXT, "
			+ "ownerId TEXT, "
			+ "ownerName TEXT, "
			+ "responsibleId TEXT, "
			+ "responsibleName TEXT, "
			+ "birthdate INTEGER, "
			+ "gender TEXT, "
			+ "breed TEXT, "
			+ "lastWeight NUMERIC, "
			+ "lastWeightingDate INTEGER, "
			+ "sortKey TEXT, "
			+ "worktime INTEGER, "
			+ "lastCalfNr TEXT, "
			+ "lastCalfingDate INTEGER, "
			+ "motherNr TEXT, "
			+ "productType INTEGER "
			+ ")";

	/**
	 * Media rows are removed together with their product, but only on connections where onOpen has
	 * enabled foreign keys.
	 */
	private static final String MEDIA_CREATE = "create table " + DbHelper.MEDIA_TABLE + " ("
			+ "_id INTEGER primary key autoincrement, "
			+ "productId INTEGER, " 
			+ "serverId TEXT, "
			+ "mimeType TEXT, "
			+ "name TEXT, " 
			+ "_data TEXT, "
			+ " FOREIGN KEY (productId) REFERENCES product(_id) ON DELETE CASCADE" 
			+ ")";
	
	/**
	 * The UNIQUE pair allows one row per config type for each product; inserting a second row with
	 * the same product and configType violates the constraint.
	 */
	private static final String CONFIGITEMS_PRODUCT_CREATE = "create table " + DbHelper.CONFIGITEMS_PRODUCT_TABLE + " ("
			+ "_id INTEGER primary key autoincrement, "
			+ "product INTEGER, " 
			+ "configType TEXT, "
			+ "booleanValue INTEGER, "
			+ "stringValue TEXT, "
			+ "decimalValue NUMERIC, "
			+ "integerValue INTEGER, " 
			+ "datetimeValue INTEGER, " 
			+ "datatype INTEGER, " 
			+ "configEditor INTEGER, " 
			+ "label TEXT, " 
			+ "need INTEGER, " 
			+ "needL INTEGER, " 
			+ "needU INTEGER, " 
			+ "priority INTEGER, " 
			+ "uom TEXT, "
			+ "inputMask TEXT, "
			+ "valueMap TEXT, "
			+ "lastEnteredAsDefault INTEGER, "
			+ "minLen INTEGER, " 
			+ "maxLen INTEGER, " 
			+ " FOREIGN KEY (product) REFERENCES product(_id) ON DELETE CASCADE, " 
			+ " UNIQUE ( product, configType )" 
			+ ")";

	/**
	 * The location reference targets location.ean rather than _id; it relies on the UNIQUE(ean)
	 * constraint in LOCATION_CREATE, since SQLite requires a parent key to be unique.
	 */
	private static final String PRODUCTLOCATION_CREATE = "create table " + DbHelper.PRODUCTLOCATION_TABLE + " ("
			+ "_lid INTEGER primary key autoincrement, "
			+ "productId INTEGER, " 
			+ "location TEXT, "
			+ " FOREIGN KEY (productId) REFERENCES product(_id) ON DELETE CASCADE, " +
			  "FOREIGN KEY (location) REFERENCES " + DbHelper.LOCATION_TABLE + "(ean) ON DELETE CASCADE " +
			")";

	/**
	 * A relation row is deleted when either its source or its target product is deleted.
	 */
	private static final String PRODUCTRELATION_CREATE = "create table " + DbHelper.PRODUCTRELATION_TABLE + " ("
			+ "_rid INTEGER primary key autoincrement, "
			+ "fromProduct INTEGER, " 
			+ "toProduct INTEGER, " 
			+ "role INTEGER, " 
			+ " FOREIGN KEY (fromProduct) REFERENCES product(_id) ON DELETE CASCADE, " +
			  "FOREIGN KEY (toProduct) REFERENCES product(_id) ON DELETE CASCADE " +
			")";

	private static final String LOCATION_CREATE = "create table location ("
			+ "_id INTEGER primary key autoincrement, "
			+ "name TEXT, "
			+ "ean TEXT, "
			+ "locationType INTEGER, "
			+ "ofBusinessId TEXT, "
			  + " UNIQUE ( ean )"
			+ ")";

	private static final String CLASSIFICATION_CREATE = "create table " + DbHelper.CLASSIFICATION_TABLE  + " ("
			+ "_id INTEGER primary key autoincrement, "
			+ "serverId TEXT, "
			+ "name TEXT, "
			+ "partnerId TEXT "
			+ ")";

	/**
	 * Both server ids are NOT NULL, so an assignment row must carry them even when the local
	 * productId or classId is not set.
	 */
	private static final String CLASS_ASSIGNMENT_CREATE = "create table " + DbHelper.CLASS_ASSIGNMENT_TABLE  + " ("
			+ "_caid INTEGER primary key autoincrement, "
			+ "productId INTEGER, "
			+ "productServerId TEXT not null, "
			+ "classId INTEGER, "
			+ "classServerId TEXT not null, "
			+ "FOREIGN KEY (productId) REFERENCES product(_id) ON DELETE CASCADE, " +
			  " FOREIGN KEY (classId) REFERENCES " + DbHelper.CLASSIFICATION_TABLE + "(_id) ON DELETE CASCADE " +
			")";

	/**
	 * Speeds up lookups of assignments by a classification's server id.
	 */
	static private final String CLASS_ASS_IDX1 = "create index class_ass_idx1 on " + DbHelper.CLASS_ASSIGNMENT_TABLE + " (classServerId)";
	/**
	 * At most one product per non-null serverId; SQLite still allows several products whose
	 * serverId is NULL.
	 */
	static private final String PRODUCT_IDX1 = "create unique index product_idx1 on product (serverId)";


	// delete order: dependent tables first
	private static final String[] TABLE_NAMES = {
			DbHelper.CLASS_ASSIGNMENT_TABLE, DbHelper.PRODUCTRELATION_TABLE, DbHelper.PRODUCTLOCATION_TABLE, DbHelper.CONFIGITEMS_PRODUCT_TABLE, 
			DbHelper.MEDIA_TABLE, DbHelper.CLASSIFICATION_TABLE, DbHelper.LOCATION_TABLE, DbHelper.PRODUCT_TABLE};
	private final Context context;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(PRODUCT_CREATE);
		db.execSQL(CONFIGITEMS_PRODUCT_CREATE);
		db.execSQL(PRODUCTRELATION_CREATE);
		db.execSQL(LOCATION_CREATE);
		db.execSQL(PRODUCTLOCATION_CREATE);
		db.execSQL(MEDIA_CREATE);
		db.execSQL(CLASSIFICATION_CREATE);
		db.execSQL(CLASS_ASSIGNMENT_CREATE);
		db.execSQL(CLASS_ASS_IDX1);
		db.execSQL(PRODUCT_IDX1);
		
		Log.d(DB_NAME, "db created");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

		// A database older than version 14 cannot be migrated; the exception propagates out of the
		// call that opened the database.
		if (oldVersion < 14) {
			throw new RuntimeException("Products DB Version must be 14 or higher");
		}

		// New columns are NULL on existing rows, except productType, which is set to 0 so older
		// products get a defined type.
		if (oldVersion < 15) {
			db.execSQL("alter table product add column lastCalfNr TEXT");
			db.execSQL("alter table product add column lastCalfingDate INTEGER");
			db.execSQL("alter table product add column motherNr TEXT");
			db.execSQL("alter table product add column productType INTEGER");
			db.execSQL("update product set productType = 0");
			
			db.execSQL("alter table location add column locationType INTEGER");
			db.execSQL("alter table location add column ofBusinessId TEXT");
		}
		
		Log.d(DB_NAME, "db upgraded");
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	public void deleteDatabase() {
		
		// Disable foreign key constraints while clearing all tables
		SQLiteDatabase db = getWritableDatabase();
		// Enforcement is switched off so the deletes need no particular order and trigger no
		// cascades; it is switched back on afterwards for this connection.
		db.execSQL("PRAGMA foreign_keys=OFF;");
		
		for (String table : TABLE_NAMES) {
			db.execSQL("delete from " + table); 
		}
		
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	protected static final String PRODUCT_TABLE = "product";

	protected static final String CONFIGITEMS_PRODUCT_TABLE = "configProduct";

	protected static final String PRODUCTRELATION_TABLE = "relatedproduct";

	/**
	 * Joins on toProduct, so each result row carries the target product of a relation.
	 */
	protected static final String PRODUCTREL_JOIN_TABLE = PRODUCT_TABLE + " INNER JOIN " + PRODUCTRELATION_TABLE + " ON (" 
			+ PRODUCT_TABLE + "._id = " + PRODUCTRELATION_TABLE + ".toProduct)";

	protected static final String PRODUCTLOCATION_TABLE = "productLocation";
	
	/**
	 * The LEFT JOIN keeps products that have no location, with the productLocation columns NULL
	 * for them.
	 */
	protected static final String PRODUCTLOCATION_JOIN_TABLE = PRODUCT_TABLE + " LEFT JOIN " + PRODUCTLOCATION_TABLE + " ON (" 
			+ PRODUCT_TABLE + "._id = " + PRODUCTLOCATION_TABLE + ".productId)";

	protected static final String LOCATION_TABLE = "location";

	protected static final String MEDIA_TABLE = "media";

	protected static final String CLASSIFICATION_TABLE = "classification1";

	protected static final String CLASS_ASSIGNMENT_TABLE = "classAssignments";

	/**
	 * The INNER JOIN returns only products that have at least one class assignment, one row per
	 * assignment.
	 */
	protected static final String PRODUCTCLASS_JOIN_TABLE = PRODUCT_TABLE + " INNER JOIN " + CLASS_ASSIGNMENT_TABLE + " ON (" 
			+ PRODUCT_TABLE + "._id = " + CLASS_ASSIGNMENT_TABLE + ".productId)";

}
