package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

/**
 * Task class to create a new {@link ConfigPosition}s inside a
 * {@link Contract} for selected {@link ProductReference}s. Actually nothing
 * is done to avoid that a runtime error cause data inconsitency.
 *
 */
public class CreatePositionsWithProductreferenceTask extends
		AsyncTask<Void, Void, Void> {
	/**
	 * Constant for logging or identifing the outputs
	 */
	private static final String TAG = "CreatePositionsWithProductreferenceTask";
	private final Uri contractUri;
	private final Uri positionUri;
	private final Uri[] productReferences;
	private final Context context;
	
	/**
	 * Constructor for creating this {@link Task} to create
	 * {@link ConfigPosition}s inside a {@link Contract} <code>contractUri</code> and copy
	 * selected {@link ProductReference}s <code>productReferences</code>. This
	 * {@link Task} is expected to destroy the temporary
	 * {@link Position} described by <code>positionUri</code>.
	 * 
	 * @param context
	 *            The context to get the {@link ContentResolver}
	 * @param contractUri
	 *            The {@link Uri} pointed to the {@link Contract}
	 * @param positionUri
	 *            The {@link Uri} pointed to a temporary {@link Position} which
	 *            will be destroyed at execution
	 * @param productReferences
	 *            The array of {@link Uri} pointed to a
	 *            {@link ProductReference} which will be copied to new
	 *            {@link Position} inside <code>contractUri</code>
	 */
	public CreatePositionsWithProductreferenceTask(Context context,
			Uri contractUri, Uri positionUri, Uri[] productReferences) {
		super();
		this.contractUri = contractUri;
		this.positionUri = positionUri;
		this.productReferences = productReferences;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Cursor cursor = null;
		Cursor sub1 = null;
		final Uri[] positionUris = new Uri[productReferences.length];
		try {
			cursor = context.getContentResolver().query(positionUri,
					new String[] {"productId"}, null, null, null);
			String productId;
			String productName;
			cursor.moveToNext();
			productId = cursor.getString(0);
			sub1 = context.getContentResolver().query(
					Uri.withAppendedPath(Products.Product.CONTENT_URI, productId),
					new String[] {"name"}, null, null, null);
			sub1.moveToNext();
			productName = sub1.getString(0);
			Uri latestUri;
			
			int a = 0;
			for (Uri u : productReferences) {
				Cursor sub2 = null;
				try {
					sub2 = context.getContentResolver().query(u,
							new String[] {"name",
								"serverId"}, null, null, null);
					sub2.moveToNext();
					String productReferenceName = sub2.getString(0);
					
					final ContentValues newValues = new ContentValues();
					newValues.put("productId", productId);
					newValues.put("productName", productReferenceName + " - " + productName);
					newValues.put("ignoreConfig", 1);
					latestUri = context.getContentResolver().insert(
							Contracts.Position.contentUri(contractUri), newValues);
					positionUris[a] = latestUri;
					a++;
					
				} finally {
					try {
						sub2.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				// ignore
			}
			try {
				sub1.close();
			} catch (Exception e) {
				// ignore
			}
		}

		// perform copy configurations
		for (Uri u : positionUris) {
			final Bundle data = new Bundle();
			data.putParcelable("fromUri", Contracts.ConfigPosition
					.contentUri(positionUri));
			data.putParcelable("toUri", Contracts.ConfigPosition
					.contentUri(u));
			context.getContentResolver().call(contractUri, "copyConfig", null,
					data);
		}
		
		// set server ids of productreference
		for(int a=0;a<positionUris.length;a++) {
			Cursor sub = null;
			try {
				sub = context.getContentResolver().query(productReferences[a],
						new String[] { 
						"serverId",
						"name" 
						}, null, null, null);
				sub.moveToNext();
				Uri uri = positionUris[a];
				String serverId = sub.getString(0);
				String name = sub.getString(1);
				
				ContentValues values  = new ContentValues();
				values.put("stringValue", serverId);
				values.put("need", Need.READONLY.ordinal());
				int count = context.getContentResolver().update(
						Contracts.ConfigPosition.contentUri(uri), values, 
						"configEditor = ?", 
						new String[] { Integer.toString(ConfigEditor.PRODUCTREFERENCE_REF.ordinal()) });
				if (count != 1) {
					Log.w(TAG, "change productreference.ref uri:"+uri+" count:"+count);
				}

				values  = new ContentValues();
				values.put("stringValue", name);
				count = context.getContentResolver().update(
						Contracts.ConfigPosition.contentUri(uri), values, 
						"configEditor = ?", 
						new String[] { Integer.toString(ConfigEditor.PRODUCTREFERENCE_NAME.ordinal()) });
				if (count != 1) {
					Log.w(TAG, "change productreference.name uri:"+uri+" count:"+count);
				}
				
			} finally {
				try {
					sub.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
		
		for(int a=0;a<positionUris.length;a++) {
			final Uri posUri = positionUris[a];
			final Uri u = productReferences[a];
			Cursor c = null;
			try {
				// get all defined configs
				c = context.getContentResolver().query(
						Products.ConfigProduct.contentUri(u),
						new String[] { "_id",
								"configType",
								"configEditor",
								"booleanValue",
								"datetimeValue",
								"decimalValue",
								"integerValue",
								"stringValue" }, null, null,
						null);
				while (c.moveToNext()) {
					// skip the PRODUCTREFERENCE_REF and PRODUCTREFERENCE_NAME, since it's already set
					if (c.getInt(2) == ConfigEditor.PRODUCTREFERENCE_REF.ordinal() ||
							c.getInt(2) == ConfigEditor.PRODUCTREFERENCE_NAME.ordinal()) {
						continue;
					}
					
					// ConfigType
					String configType = c.getString(1);
					final Uri fromUri = ContentUris.withAppendedId(
							Products.ConfigProduct.contentUri(u), c.getLong(0));

					// check if this configtype is affected by the copying
					Cursor c1 = null;
					try {
						c1 = context.getContentResolver().query(
								Contracts.ConfigPosition.contentUri(posUri),
								new String[] { "_id" },
								"configType = ?",
								new String[] { configType }, null);
						if (c1.moveToNext()) {
							// exists -> copy config values from the old config
							final Uri toUri = ContentUris.withAppendedId(
									Contracts.ConfigPosition.contentUri(posUri),
									c1.getLong(0));
							// copy the first non-null value, or clear all
							// values if none is set
							final ContentValues values = new ContentValues();
							if (!c.isNull(3)) {
								values.put("booleanValue",
										c.getInt(3));
							} else if (!c.isNull(4)) {
								values.put("datetimeValue",
										c.getLong(4));
							} else if (!c.isNull(5)) {
								values.put("decimalValue",
										c.getDouble(5));
							} else if (!c.isNull(6)) {
								values.put("integerValue",
										c.getInt(6));
							} else if (!c.isNull(7)) {
								values.put("stringValue",
										c.getString(7));
							} else {
								// set all to null if all values of c are null
								values.putNull("booleanValue");
								values.putNull("datetimeValue");
								values.putNull("decimalValue");
								values.putNull("integerValue");
								values.putNull("stringValue");
							}
							// do update
							context.getContentResolver().update(toUri, values,
									null,
									null);
						} else {
							// copy config from old to new
							final Bundle data = new Bundle();
							data.putParcelable("fromUri", fromUri);
							data.putParcelable("toUri", Contracts.ConfigPosition
									.contentUri(posUri));
							context.getContentResolver().call(contractUri,
									"copyConfig", null, data);
						}
					} finally {
						try {
							c1.close();
						} catch (Exception e) {
							// ignore
						}
					}
				}
			} finally {
				try {
					c.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

		// recalculate the new (copied) positions
		for (Uri u : positionUris) {
			String method = "recalculateQuantity";
			final Bundle data = new Bundle();
			data.putParcelable("uri", u);
			context.getContentResolver().call(u, method, null, data);
		}
		
		// delete the temporary position
		context.getContentResolver().delete(positionUri, null, null);
		return null;
	}
}
