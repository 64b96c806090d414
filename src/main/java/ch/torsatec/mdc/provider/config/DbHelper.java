/*
 * Creates and opens the local SQLite database config.db at schema version 30. The DDL strings
 * define contract types with their per-type config items, and orders with positions, coordinates,
 * media and group assignments. They also define businesses, business media and coordinates,
 * resources, keywords, a location trace, and two views that join orders with group assignments.
 * onCreate runs the DDL, onUpgrade accepts only databases from version 29 on, and onOpen turns on
 * foreign keys for writable connections so the ON DELETE CASCADE clauses take effect. The
 * protected name constants are visible to other classes in this package.
 */
package ch.torsatec.mdc.provider.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {
	private static final String TAG = "DbHelper" ;
	/**
	 * Raising this requires a matching branch in onUpgrade, and the CREATE strings must already
	 * contain the new schema for fresh installs.
	 */
	private static final int DB_VERSION = 30;
	private static final String DB_NAME = "config.db";
	private Context context ;

	protected static final String BUSINESSCOORDINATE_TABLE = "businessCoordinates";
	protected static final String BUSINESS_MEDIA_TABLE = "businessMedia";
	protected static final String BUSINESS_TABLE = "business";
	protected static final String CONFIGITEMS_CONTRACTTYPE_TABLE = "configContracttype";
	protected static final String CONTRACTTYPE_TABLE = "contracttype";
	protected static final String KEYWORDS_TABLE = "keywords";
	protected static final String LOCATION_TRACE_TABLE = "locationTrace";
	protected static final String MEDIA_TABLE = "media";
	protected static final String ORDERCOORDINATE_TABLE = "orderCoordinates";
	protected static final String ORDERGROUP_ASSIGNMENT_TABLE = "groupAssignments";
	protected static final String ORDERGROUP_TABLE = "orderGroups";
	protected static final String ORDERGROUP_VIEW = "orderGroupView";
	protected static final String ORDERPOS_TABLE = "orderPositions";
	protected static final String PARTNER_VIEW = "orderPartners";
	protected static final String RESOURCE_TABLE = "resources";

	/**
	 * Includes positionTemplateId, which onUpgrade adds to databases below version 30, so fresh
	 * and upgraded databases end up with that column. SQLite allows several rows with NULL
	 * serverId despite the UNIQUE constraint.
	 */
	private static final String CONTRACTTYPE_CREATE = "create table " + CONTRACTTYPE_TABLE + " (_id INTEGER primary key autoincrement, " + "serverId TEXT, "
			+ "name TEXT, "
			+ "productClassificationId TEXT, "
			+ "extendedProductClassificationId TEXT, "
			+ "productClassificationName TEXT, "
			+ "productClassificationAutoId TEXT, "
			+ "productClassificationAutoName TEXT, "
			+ "clientGroupId TEXT, "
			+ "clientGroupName TEXT, "
			+ "thirdpartyGroupId TEXT, "
			+ "thirdpartyGroupName TEXT, "
			+ "thirdpartyLabel TEXT, "
			+ "relatedProductClassificationId TEXT, " 
			+ "relatedProductClassificationName TEXT, " 
			+ "calculationRule" + " INTEGER, " + "contractTypeType" + " INTEGER, " 
			+ "sticky INTEGER, " 
			+ "shortenedPositionCreation INTEGER, " 
			+ "reportType INTEGER, " 
			+ "transferToStore INTEGER, " 
			+ "orderGroupId TEXT, "
			+ "orderGroupName TEXT, "
			+ "canCreateOrder INTEGER, "
			+ "orderingPriority INTEGER, " 
			+ "backdatingDays INTEGER, "
			+ "relatedProdCustSpec INTEGER, "
			+ "canCreateRelatedProduct INTEGER,"
			+ "copyOrderPositions INTEGER,"
			+ "positionTemplateId TEXT, "
			+ "addOns TEXT, "
			+ "createScheduledPositionsWithQuantity INTEGER,"
			+ " UNIQUE ( " + "serverId" + " ))";

	protected static final String ORDER_TABLE = "orders";
	/**
	 * partnerId holds a text id and _partnerId an integer, and PARTNER_VIEW exposes the integer
	 * one as _id. Positions, coordinates, media and group assignments reference _id here and are
	 * deleted with their order.
	 */
	private static final String ORDER_CREATE = "create table " + ORDER_TABLE + " (_id INTEGER primary key autoincrement, " 
			+ "serverId TEXT, "
			+ "localId TEXT, "
			+ "notesText TEXT, "
			+ "name TEXT, "
			+ "searchKey TEXT, "
			+ "orderDate INTEGER, "
			+ "typeId TEXT, " 
			+ "partnerId TEXT, "
			+ "_partnerId INTEGER, "
			+ "partnerName TEXT, "
			+ "resourceId TEXT, " 
			+ "plannedDurationHrs NUMERIC, "
			+ "customerReference TEXT, " 
			+ "relatedProductId TEXT, "
			+ "relatedProductName TEXT, "
			+ " UNIQUE ( " + "serverId" + " ))";
	
	private static final String ORDER_COORDINATES_CREATE = "create table " + ORDERCOORDINATE_TABLE + " (_id INTEGER primary key autoincrement, " + "orderId INTEGER, "
			+ "lng NUMERIC NOT NULL, " + "lat NUMERIC NOT NULL, " + "" + " FOREIGN KEY (" + "orderId" 
			+ ") REFERENCES " + ORDER_TABLE + "(_id) ON DELETE CASCADE)";

	private static final String ORDERPOS_CREATE = "create table " + ORDERPOS_TABLE + " (_id INTEGER primary key autoincrement, " + "orderId INTEGER, " 
			+ "serverId TEXT, "
			+ "productId TEXT, " 
			+ "minQuantity NUMERIC, " 
			+ "maxQuantity NUMERIC, " 
			+ "quantity NUMERIC, " 
			+ " FOREIGN KEY (" + "orderId" 
			+ ") REFERENCES " + ORDER_TABLE + "(_id) ON DELETE CASCADE)";

	private static final String ORDER_GROUP_CREATE = "create table " + ORDERGROUP_TABLE + " (_id INTEGER primary key autoincrement, " + "type INTEGER, "
			+ "serverId TEXT, " 
			+ "name TEXT, " 
			+ "description TEXT, " 
			+ "resourceId TEXT, " 
			+ "plannedExecutionAt INTEGER,"
			+ " UNIQUE ( " + "serverId" + " ))";

	/**
	 * Links an order to a group by local _id and also keeps both server ids. Deleting either the
	 * order or the group removes the assignment.
	 */
	private static final String ORDER_GROUP_ASSIGNMENT_CREATE = "create table " + ORDERGROUP_ASSIGNMENT_TABLE + " ( " + "_id INTEGER primary key autoincrement, " + "orderId INTEGER, "
			+ "orderServerId TEXT, "
			+ "groupId INTEGER, " 
			+ "groupServerId TEXT, "
			+ "breakFrom INTEGER, " 
			+ "breakUntil INTEGER, "
			+ "sequenceNumber INTEGER, " 
			+ " FOREIGN KEY (" + "orderId" + ") REFERENCES " + ORDER_TABLE + 
				"(_id) ON DELETE CASCADE, " + " FOREIGN KEY (" + "groupId" + ") REFERENCES " + ORDERGROUP_TABLE 
				+ "(_id) ON DELETE CASCADE )";

	/**
	 * Ascending index on sequenceNumber for reading assignments in sequence order.
	 */
	private static final String ORDER_GROUP_ASSIGNMENT_INDEX = "create index groupass_idx1" + " on " + ORDERGROUP_ASSIGNMENT_TABLE + "("
			+ "sequenceNumber" + " ASC" + ")";

	/**
	 * One row per pair of group server id and partner id. For example, orders A and B in group G
	 * for partner P give one row with orderNames "A,B" and the searchKeys joined the same way;
	 * SQLite does not define the concatenation order. _id is a bare column in a grouped query, so
	 * SQLite takes it from one of the group's rows.
	 */
	private static final String PARTNERVIEW_CREATE = "create view " + PARTNER_VIEW + " AS SELECT " 
			+ "partnerId" + ", " 
			+ "groupServerId" + ", " 
			+ "_partnerId AS _id" + ", "
			+ "GROUP_CONCAT (DISTINCT " + "partnerName" + ") AS " + "partnerName" + ", " + "GROUP_CONCAT ( "
			+ "name" + ", ',') AS orderNames, " + "GROUP_CONCAT ( " + "searchKey" + ", ',') AS orderKeys " +
				"FROM " + ORDER_TABLE + " INNER JOIN " + ORDERGROUP_ASSIGNMENT_TABLE 
				+ " ON " + ORDER_TABLE + "._id = " + ORDERGROUP_ASSIGNMENT_TABLE
				+ "." + "orderId " + "GROUP BY " 
				+ ORDERGROUP_ASSIGNMENT_TABLE + "." + "groupServerId"  + ", " 
				+ ORDER_TABLE + "." 
				+ "partnerId"; 
	/**
	 * Inner join, so orders without an assignment are left out, and an order assigned to two
	 * groups appears twice.
	 */
	private static final String ORDERGROUP_VIEW_CREATE = "create view " + ORDERGROUP_VIEW + " AS SELECT " 
			+ ORDER_TABLE + ".* , " 
			+ ORDERGROUP_ASSIGNMENT_TABLE + ".groupServerId, "
			+ ORDERGROUP_ASSIGNMENT_TABLE + ".groupId FROM " 
			+ ORDER_TABLE + " INNER JOIN "  
			+ ORDERGROUP_ASSIGNMENT_TABLE + " ON " 
			+ ORDER_TABLE + "._id = " + ORDERGROUP_ASSIGNMENT_TABLE + "."
			+ "orderId" ;

	private static final String BUSINESS_CREATE = "create table " + BUSINESS_TABLE + " (_id INTEGER primary key autoincrement, " 
			+ "serverId TEXT, " 
			+ "name TEXT, " 
			+ "_data TEXT, " 
			+ "vatNumber TEXT, " 
			+ "address TEXT, " 
			+ "clientEmployeesGroupId TEXT, "
			+ "settingsProtection TEXT, "
			+ " UNIQUE ( " + "serverId" + " ))";

	private static final String MEDIA_CREATE = "create table " + MEDIA_TABLE + " (_id INTEGER primary key autoincrement, " + "orderId INTEGER, "
			+ "serverId TEXT, "
			+ "mimeType TEXT, "
			+ "name TEXT, "
			+ "isDetails INTEGER, "
			+ "_data TEXT, " 
			+ " FOREIGN KEY (" + "orderId" + ") REFERENCES " + ORDER_TABLE + 
				"(_id) ON DELETE CASCADE)";

	private static final String BUSINESS_MEDIA_CREATE = "create table " + BUSINESS_MEDIA_TABLE + " (_id INTEGER primary key autoincrement, " + "serverId TEXT, "
			+ "isDetails INTEGER, "
			+ "mimeType TEXT, " 
			+ "name TEXT, " 
			+ "_data TEXT" 
			+" )";

	private static final String RESOURCE_CREATE = "create table " + RESOURCE_TABLE + " (_id INTEGER primary key autoincrement, " 
			+ "serverId TEXT, " 
			+ "name TEXT, " 
			+ "sortKey INTEGER, " 
			+ " UNIQUE ( " + "serverId" + " ))";

	/**
	 * time is mandatory and the coordinates are optional; the table has no link to orders.
	 */
	private static final String LOCATION_TRACE_CREATE = "create table " + LOCATION_TRACE_TABLE + " (_id INTEGER primary key autoincrement, " 
			+ "time INTEGER NOT NULL, " 
			+ "longitude NUMERIC, " 
			+ "latitude NUMERIC" 
			+" )";

	private static final String BUSINESSCOORDINATES_CREATE = "create table " + BUSINESSCOORDINATE_TABLE + " (_id INTEGER primary key autoincrement, " 
			+ "lng NUMERIC NOT NULL, " 
			+ "lat NUMERIC NOT NULL" + " )";
	
	/**
	 * At most one row per contract type and config type, and the rows are deleted together with
	 * their contract type.
	 */
	private static final String CONFIGITEMS_CONTRACTTYPE_CREATE = "create table " + CONFIGITEMS_CONTRACTTYPE_TABLE + " (_id INTEGER primary key autoincrement, " 
			+ "contractType INTEGER, " // FOREIGN KEY contract.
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
			+ "minLen INTEGER, " 
			+ "maxLen INTEGER, " 
			+ "uom TEXT, " 
			+ "inputMask TEXT, " 
			+ "valueMap TEXT, "
			+ "lastEnteredAsDefault INTEGER, " 
			+ " FOREIGN KEY (" + "contractType" + ") REFERENCES " + CONTRACTTYPE_TABLE + "(_id) ON DELETE CASCADE, " 
			+ " UNIQUE ( " + "contractType" + ", " + "configType" + " ))";

	private static final String KEYWORDS_CREATE = "create table " + KEYWORDS_TABLE + " (_id INTEGER primary key autoincrement, " 
			+ "name TEXT, " 
			+ "keywordlist TEXT" 
			+ ")";
	
	/**
	 * Lists only tables, since rows cannot be deleted from the views. Tables that reference
	 * orders, groups or contract types come before those parents.
	 */
	private static final String[] TABLE_NAMES = { ORDERCOORDINATE_TABLE, CONFIGITEMS_CONTRACTTYPE_TABLE, BUSINESS_MEDIA_TABLE,
			ORDERPOS_TABLE, ORDERGROUP_ASSIGNMENT_TABLE, MEDIA_TABLE, BUSINESS_TABLE, RESOURCE_TABLE, KEYWORDS_TABLE, ORDERGROUP_TABLE, ORDER_TABLE,
			CONTRACTTYPE_TABLE, LOCATION_TRACE_TABLE, BUSINESSCOORDINATE_TABLE } ;

	public DbHelper(Context context) {
		// A null cursor factory means the default SQLiteCursor is used.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context ;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Contract types come before their config items, and orders and group assignments come
		// before the two views that select from them.
		db.execSQL(CONTRACTTYPE_CREATE);
		db.execSQL(CONFIGITEMS_CONTRACTTYPE_CREATE);
		db.execSQL(ORDER_CREATE);
		db.execSQL(ORDERPOS_CREATE);
		db.execSQL(ORDER_GROUP_CREATE);
		db.execSQL(ORDER_GROUP_ASSIGNMENT_CREATE);
		db.execSQL(ORDER_GROUP_ASSIGNMENT_INDEX);
		db.execSQL(PARTNERVIEW_CREATE);
		db.execSQL(ORDERGROUP_VIEW_CREATE);
		db.execSQL(BUSINESS_CREATE);
		db.execSQL(MEDIA_CREATE);
		db.execSQL(BUSINESS_MEDIA_CREATE);
		db.execSQL(RESOURCE_CREATE);
		db.execSQL(KEYWORDS_CREATE);
		
		db.execSQL(ORDER_COORDINATES_CREATE);
		db.execSQL(LOCATION_TRACE_CREATE);
		db.execSQL(BUSINESSCOORDINATES_CREATE);
		Log.d(DB_NAME, "db created") ;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Throwing here makes opening the database fail. SQLiteOpenHelper runs onUpgrade inside a
		// transaction, so the stored version stays unchanged. For example, 28 throws, 29 gets the
		// new column, and 30 never reaches this method.
		if (oldVersion < 29) {
			throw new RuntimeException("Configuration DB Version must be 29 or higher") ;
		} 
		if (oldVersion < 30) {
			db.execSQL("alter table " + CONTRACTTYPE_TABLE + " ADD COLUMN positionTemplateId TEXT ");
		}
		Log.d(DB_NAME, "db upgraded") ;
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db) ;
		// SQLite keeps foreign key enforcement off by default and per connection, so it is
		// switched on at every open; read-only connections are skipped.
		if (! db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;"); 
		}
	}

	/**
	 * Empties all tables, with foreign key enforcement switched off meanwhile.
	 */
	public void deleteDatabase() {
		// Runs the deletes without a transaction, so a failure partway leaves the earlier tables
		// already emptied.
		SQLiteDatabase db = getWritableDatabase() ;
		// With enforcement off, deleting a parent neither cascades nor fails on rows that still
		// reference it, so table order does not matter.
		db.execSQL("PRAGMA foreign_keys=OFF;");
		for (String tbl : TABLE_NAMES) {
			// DELETE keeps the AUTOINCREMENT counters in sqlite_sequence, so new rows get _id
			// values after the old ones.
			db.execSQL("delete from " + tbl) ;
		}
		db.execSQL("PRAGMA foreign_keys=ON;");
	}
}
