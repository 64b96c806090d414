/*
 * ContentProvider for the authority "ch.torsatec.content.basket", backed by the SQLite table that
 * DbHelper creates. Path "basket" addresses all rows, for query and insert. Path "basket/<id>"
 * addresses one row, for query, insert and delete. Update is not supported. isEmpty reads through
 * the content resolver, and Item holds the URI and column names that callers such as
 * CreatePositionFromBasketTask use.
 */
package ch.torsatec.mdc.reporting.barcode.basket;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class Basket extends ContentProvider {

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final int BASKET_GET = 0;
	private static final int BASKET_FIND = 1;
	private DbHelper dbHelper = null;

	static {
		// "#" matches digits only, so "basket/abc" does not match and query, insert and delete
		// throw for it.
		uriMatcher.addURI("ch.torsatec.content.basket", "basket", BASKET_FIND);
		uriMatcher.addURI("ch.torsatec.content.basket", "basket/#", BASKET_GET);
	}

	@Override
	public boolean onCreate() {
		// Building the helper does not open the database. It is opened on the first
		// getWritableDatabase call.
		dbHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	@Nullable
	public String getType(@NonNull Uri uri) {
		if (!uri.getHost().equalsIgnoreCase("ch.torsatec.content.basket"))
			throw new IllegalArgumentException("Invalid provider: " + uri);

		List<String> path = uri.getPathSegments();
		if (path.size() == 1 && path.get(0).equalsIgnoreCase("basket"))
			return "vnd.android.cursor.dir/vnd.torsatec.basket";

		if (path.size() == 2 && path.get(0).equalsIgnoreCase("basket"))
			return "vnd.android.cursor.item/vnd.torsatec.basket";

		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	@Override
	@Nullable
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
						@Nullable String selection, @Nullable String[] selectionArgs,
						@Nullable String sortOrder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DbHelper.ITEM_TABLE);
		List<String> path = uri.getPathSegments();

		switch (uriMatcher.match(uri)) {
		case BASKET_FIND:
			break;
		case BASKET_GET:
			// SQLiteQueryBuilder joins this condition with the caller's selection using AND. A
			// digit string too long for a long passes the matcher but makes parseLong throw
			// NumberFormatException.
			qb.appendWhere("_id = " + Long.parseLong(path.get(1)));
			break;
		default:
			throw new UnsupportedOperationException("query not supportd " + uri);
		}

		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);

		return cursor;
	}

	@Override
	@Nullable
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<String> path = uri.getPathSegments();
		switch (uriMatcher.match(uri)) {
		case BASKET_FIND:
			break;
		case BASKET_GET:
			break;
		default:
			throw new UnsupportedOperationException("insert not supportd " + uri);
		}
		// Any id in the path is ignored, and the row gets a new autoincrement id. If the insert
		// fails, SQLiteDatabase.insert returns -1 and the returned URI ends in -1.
		long rowId = db.insert(DbHelper.ITEM_TABLE, null, values);
		return ContentUris.withAppendedId(Item.CONTENT_URI, rowId);
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<String> path = uri.getPathSegments();
		switch (uriMatcher.match(uri)) {
		case BASKET_GET:
			break;
		default:
			throw new UnsupportedOperationException("insert not supportd " + uri);
		}
		// Only single-row URIs reach this point. The caller's selection is ignored, and the id is
		// bound as an argument. The result is the number of rows deleted, 0 if the id is absent.
		return db.delete(DbHelper.ITEM_TABLE, Item.ID + " = ?", new String[]{path.get(1)});
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values,
					  @Nullable String selection, @Nullable String[] selectionArgs) {
		throw new UnsupportedOperationException("update not supportd " + uri);
	}

	public static boolean isEmpty(Context context) {
		Cursor cursor = null;
		try {
			// Fetching only _id and trying moveToNext is enough to tell whether any row exists.
			cursor = context.getContentResolver().query(
					Item.CONTENT_URI, new String[]{Item.ID},
					null, null, null);
			return !cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}


	protected static final class Item {
		public final static Uri CONTENT_URI = Uri.parse("content://"
				+ "ch.torsatec.content.basket" + "/" + DbHelper.ITEM_TABLE);

		protected static final String ID = "_id";

		protected static final String PRODUCT_ID = "product_id";

		protected static final String PRODUCT_NAME = "product_name";

		protected static final String LOCATION_ID = "location_id";

		protected static final String LOCATION_NAME = "location_name";

		protected static final String QUANTITY = "quantity";

	}

	
}
