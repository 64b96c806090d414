/*
 * Creates and versions the SQLite file behind Basket, with one table of product, location and
 * quantity rows keyed by an autoincrement _id. Opening a file stored at a version below 2 drops
 * that table and recreates it, so its rows are lost.
 */
package ch.torsatec.mdc.reporting.barcode.basket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "basket.db";
	private static final int DB_VERSION = 2;

	protected static final String ITEM_TABLE = "basket";

	/**
	 * These column names must stay in step with the constants in Basket.Item.
	 */
	private static final String ITEM_CREATE = "create table " + ITEM_TABLE
			+ " (_id INTEGER primary key autoincrement, product_id TEXT,"
			+ "product_name TEXT," + "location_id TEXT," + "location_name TEXT,"
			+ "quantity INTEGER" + " )";

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ITEM_CREATE);
		Log.d(DB_NAME, "db created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onUpgrade runs only when the stored version is below DB_VERSION. Raising DB_VERSION
		// above 2 without a new branch here would change nothing.
		if (oldVersion < 2) {
			db.execSQL("drop table " + ITEM_TABLE);
			db.execSQL(ITEM_CREATE);
			Log.i(DB_NAME, "upgraded");
		}
	}
}
