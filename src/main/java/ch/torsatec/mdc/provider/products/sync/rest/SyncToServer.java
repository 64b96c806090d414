/*
 * Pushes a product that exists only on the device to the remote interface and records the
 * identifier the server assigns. The method reads the local row through the content resolver and
 * returns early when the row already carries a server identifier. Otherwise it builds a
 * create-product structure from the row's columns plus the given contract and sends it inside a
 * unit of work, with retries. It then writes the returned identifier back into the same row. The
 * nested query holder fixes the projection and the column indexes the method reads by position, so
 * the two must stay in step.
 */
package ch.torsatec.mdc.provider.products.sync.rest;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import ch.torsatec.common.mdcinterface.Status;
import ch.torsatec.mdc.provider.products.Products.Product;
import ch.torsatec.mdc.provider.sync.rest.RestUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;

import org.melmetra.lifestock.kernel.interface1.cci2.CreateProductParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.CreateProductResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.MdcInterface_V1;
import org.melmetra.lifestock.kernel.interface1.jmi1.ProductT;
import org.valvivia.base.persistence.cci.PersistenceHelper;
import org.valvivia.kernel.jdo.ReducedJDOHelper;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

public class SyncToServer {
	private static final String TAG = "SyncToServer";

	/**
	 * creates a local product on the server, and returns the serverId
	 */
	public static String submitLocalProduct(String productId, String contractId, Context context) throws Exception {
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// The selection matches on the local identifier; only the first matching row is used,
			// and null is returned when none matches.
			c = resolver.query(LocalProductQuery.CONTENT_URI, LocalProductQuery.PROJECTION, "localId = ?", new String[] { productId }, null);
			// should be one entry
			if (c != null && c.moveToNext()) {
				// is it still a localId?
				String serverId = c.getString(LocalProductQuery.COL_SERVER_ID);
				// A non-null server identifier that is not in local form means an earlier call
				// already created the product, so that identifier is returned and nothing is sent.
				if(serverId!=null && !Product.isLocalId(serverId)){
					return serverId;
				}
				
				String contractTypeId = c.getString(LocalProductQuery.COL_CONTRACT_TYPE_ID);
				String name = c.getString(LocalProductQuery.COL_NAME);
				String descriptionIntern = c.getString(LocalProductQuery.COL_DESCRIPTION_INTERNAL);
				String ownerId = c.getString(LocalProductQuery.COL_OWNER_ID);
				String serialNumber = c.getString(LocalProductQuery.COL_SERIAL_NUMBER);
				
				// The row URI is built from the row's _id, so the later update touches exactly
				// this row.
				Uri uri = ContentUris.withAppendedId(Product.CONTENT_URI, c.getLong(LocalProductQuery.COL_ID));
				
				// create it on the server
				
				CreateProductResult result = null;
				boolean done = false;
				short counter = 0;
				// Each attempt fetches a fresh interface and persistence manager and rebuilds the
				// parameters. The counter allows four attempts in total: failures that bring it to
				// 1, 2 and 3 log and retry, and the fourth rethrows. There is no delay between
				// attempts.
				while (!done) {
					try {
						MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
						PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
						List x = new ArrayList();
						x.add(Datatypes.member(CreateProductParams.Member.name, name));
						x.add(Datatypes.member(CreateProductParams.Member.contractTypeId, contractTypeId));
						x.add(Datatypes.member(CreateProductParams.Member.contractId, contractId));
						x.add(Datatypes.member(CreateProductParams.Member.descriptionInternal, descriptionIntern));
						x.add(Datatypes.member(CreateProductParams.Member.ownerId, ownerId));
						x.add(Datatypes.member(CreateProductParams.Member.serialNumber, serialNumber));
						
						org.melmetra.lifestock.kernel.interface1.jmi1.CreateProductParams params = Structures.create(org.melmetra.lifestock.kernel.interface1.jmi1.CreateProductParams.class, x);
						// Begin and commit wrap the single create call, and done is set only after
						// commit, so a failure in either step counts as a retry.
						PersistenceHelper.currentUnitOfWork(pm).begin();
						result = mdcInterface.createProduct(params);
						PersistenceHelper.currentUnitOfWork(pm).commit();
						done = true;
					} catch (Exception e) {
						counter++;
						if (counter > 3) {
							throw e;
						}
						Log.w(TAG, "got Exception, retrying...");
					}
				}

				// parse result
				if (result.getStatus() != Status.OK.ordinal()) {
					throw new Exception("Create Product Status:" + Status.values()[result.getStatus()].name());
				}

				ProductT product = result.getProduct();

				// update serverId for existing local product
				ContentValues update = new ContentValues();
				// Only serverId is written back; the other columns of the local row stay as they
				// were.
				update.put("serverId", product.getProductId());
				resolver.update(uri, update, null, null);
				Log.d(TAG, "new product created " + product.getProductId());

				return product.getProductId();
			}

			return null;
		} finally {

			try {
				c.close();
			} catch (Exception e) {
			}
		}

	}

	private static final class LocalProductQuery {

		/**
		 * The order here must match the COL_ constants below, since the method reads columns by
		 * index.
		 */
		static final String[] PROJECTION = new String[] { 
			"_id", 
			"serverId", 
			"name", 
			"contractTypeId", 
			"descriptionIntern", 
			"ownerId", 
			"serialNumber"};
		static final int COL_ID = 0;
		static final int COL_SERVER_ID = 1;
		static final int COL_NAME = 2;
		static final int COL_CONTRACT_TYPE_ID = 3;
		static final int COL_DESCRIPTION_INTERNAL = 4;
		static final int COL_OWNER_ID = 5;
		static final int COL_SERIAL_NUMBER = 6;

		static final Uri CONTENT_URI = Product.CONTENT_URI;
	}
}
