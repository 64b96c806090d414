/*
 * Builds a BusinessData for one contract URI on a background thread. It reads the contract data
 * and looks up the classification id for the contract's partner. It then loads every product of
 * that classification as an AnimalData, reads each contract position with its config rows, and
 * applies them as weightings. Animals are loaded before positions because addWeighting can only
 * update animals that are already indexed. Returns null when the URI is null or no classification
 * is found.
 */
package ch.torsatec.mdc.reporting.scale.animals;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;

import java.util.Date;

public class LoadWeightingDataTask extends AsyncTask<Uri, Void, BusinessData> {

	private static final String TAG = "LoadWeightingDataTask";
	private final Context context;

	public LoadWeightingDataTask(Context context) {
		this.context = context;
	}

	@Override
	protected BusinessData doInBackground(Uri... params) {
		{
			Uri uri = params[0];
			if (uri == null) {
				Log.d(TAG, "URI null");
				return null;
			}
			Log.d(TAG, "start loading " + uri);
			
			BusinessData data = new BusinessData(LoadContractTask.getContractData(uri, context));

			// load Classification
			long classId;
			Cursor cClass = null;
			try {
				// Only the first matching classification row is used.
				cClass = context.getContentResolver().query(
						Products.Classification.CONTENT_URI, new String[] { "_id" },
						"partnerId = ?",
						new String[] { data.getContractData().getPartnerId() },
						null);
				if (cClass.moveToNext()) {
					classId = cClass.getLong(0);
				} else {
					Exception ex = new Exception(
							"Classification not found, partner = "
									+ data.getContractData().getPartnerId());
					SupportHelper.submitException(TAG, ex);
					Log.e(TAG, "Classification not found", ex);
					return null;
				}
			} finally {
				// Close errors, including a null cursor, are swallowed so they cannot replace an
				// exception thrown by the query.
				try {
					cClass.close();
				} catch (Exception ignore) {
				}
			}

			// load product / animal data
			Cursor cProduct = null;
			try {
				cProduct = context.getContentResolver().query(
						Products.Product.CONTENT_URI,
						new String[] { "_id", "serverId",
								"breed", "gender",
								"birthdate", "lastWeightingDate",
								"lastWeight" },
						"classId = ?",
						new String[] { Long.toString(classId) }, null);
				while (cProduct.moveToNext()) {
					AnimalData aData = new AnimalData();
					aData.serverId = cProduct.getString(1);
					aData.breed = cProduct.getString(2);
					aData.gender = cProduct.getString(3);
					// Dates are stored as epoch milliseconds. The last weight is read only when a
					// last weighting date exists; otherwise lastWeight stays null.
					if (!cProduct.isNull(4))
						aData.birthDate = new Date(cProduct.getLong(4));
					if (!cProduct.isNull(5)) {
						aData.lastWeightingDate = new Date(cProduct.getLong(5));
						aData.lastWeight = cProduct.getDouble(6);
					}
					// short/long number is used as key
					String nr = cProduct.getString(1);
					// Example: serverId "TVD:AB 123.4567.8901.2" yields numberShort "8901.2" and
					// numberLong "AB 123.4567.8901.2". The id must contain a colon and have at
					// least six characters.
					aData.numberShort = nr.substring(nr.length() - 6,
							nr.length());
					aData.numberLong = nr.split(":")[1];
					data.addAnimal(aData);
				}
			} finally {
				try {
					cProduct.close();
				} catch (Exception ignore) {
				}
			}

			// load contract positions
			Cursor cPos = null;
			Cursor cConPos = null;
			try {
				cPos = context.getContentResolver().query(
						Contracts.Position.contentUri(uri),
						new String[] {"productId",
								"quantity", "_id" }, null,
						null, null);
				while (cPos.moveToNext()) {
					String productId = cPos.getString(0);
					// The position quantity is taken as the weight in kilograms. productId is
					// passed as the animal number, so it must be in the full server id form for
					// addWeighting to find the animal.
					Double weightKg = cPos.getDouble(1);
					Uri posUri = Contracts.ConfigPosition.contentUri(ContentUris.withAppendedId(
							Contracts.Position.contentUri(uri), cPos.getLong(2)));

					// load config values and set animals
					String bay = null;
					String group = null;
					String comment = null;
					String valuation = null;
					cConPos = context.getContentResolver().query(
							posUri,
							ConfigData.PROJECTION, null, null, null);
					// Unknown config types are ignored, and a repeated type keeps its last value.
					// Each value is cast to String, which throws if the stored value is of another
					// type.
					while (cConPos.moveToNext()) {
						ConfigData cData = new ConfigData(posUri, cConPos);
						// map config types to local variables
						switch (cData.getConfigType()) {
						case "valuation":
							valuation = (String) cData.getValue();
							break;
						case "comment":
							comment = (String) cData.getValue();
							break;
						case "bay":
							bay = (String) cData.getValue();
							break;
						case "group":
							group = (String) cData.getValue();
							break;
						}
					}
					// Closed once per position. The finally block closes it again, so a failure
					// while reading config rows still releases the last cursor.
					try {
						cConPos.close();
					} catch (Exception ignore) {
					}

					// set to AnimalData
					data.addWeighting(productId, weightKg, valuation, bay,
							group, comment);

				}
			} finally {
				try {
					cPos.close();
				} catch (Exception ignore) {
				}
				try {
					cConPos.close();
				} catch (Exception ignore) {
				}
			}

			return data;
		}

	}

}
