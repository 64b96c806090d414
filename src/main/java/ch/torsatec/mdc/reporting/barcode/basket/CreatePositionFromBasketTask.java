/*
 * Moves basket rows into a contract's positions on a background thread. For each id passed to
 * execute, it reads that row's product id, quantity and location through Basket, inserts a
 * position under Contracts.Position.contentUri(contractUri), then deletes the basket row. The
 * insert comes before the delete, so an exception while inserting leaves the basket row in place.
 */
package ch.torsatec.mdc.reporting.barcode.basket;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import ch.torsatec.mdc.provider.contracts.Contracts;

public class CreatePositionFromBasketTask extends AsyncTask<Long, Void, Void> {
	private final Context context;
	private final Uri contractUri;

	public CreatePositionFromBasketTask(Context context, Uri contractUri) {
		this.context = context;
		this.contractUri = contractUri;
	}

	@Override
	protected Void doInBackground(Long... ids) {
		for (Long id : ids) {
			Uri basketUri = ContentUris.withAppendedId(Basket.Item.CONTENT_URI,
					id);
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(basketUri,
						new String[] { Basket.Item.PRODUCT_ID,
								Basket.Item.QUANTITY, Basket.Item.LOCATION_ID },
						null, null, null);
				cursor.moveToNext();

				ContentValues values = new ContentValues();
				// Column indexes follow the projection order: 0 is product id, 1 is quantity, 2 is
				// location.
				values.put("productId", cursor.getString(0));
				// Null location or quantity columns are left out of the values instead of being
				// sent as null.
				if (!cursor.isNull(2)) {
					values.put("location", cursor.getString(2));
				}
				if (!cursor.isNull(1)) {
					// Quantity is stored as an INTEGER but sent as a double, so 3 becomes 3.0.
					values.put("quantity", Integer.valueOf(
							cursor.getInt(1)).doubleValue());
				}

				context.getContentResolver().insert(
						Contracts.Position.contentUri(contractUri), values);

				context.getContentResolver().delete(basketUri, null, null);
			} finally {
				// If the query threw, cursor is still null and close throws NullPointerException.
				// Swallowing it lets the first exception propagate.
				try {
					cursor.close();
				} catch (Exception e) {
					// ignore errors, we just want to close
				}
			}
				
		}

		return null;
	}

}
