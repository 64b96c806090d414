/*
 * Loads one order position from a content provider and combines it with its product, configuration
 * rows, order-position quantity limits and location names into PositionData and ProductData
 * objects with final fields. doInBackground runs its queries in a fixed sequence: the position
 * row, its configuration rows, the product row (with a location lookup per product row), the
 * order-position limits, and then the name of the position's own location. getPositions reads the
 * sorted position ids of an order and calls doInBackground synchronously for each one, and
 * getPositionData does the same for a single URI. The CPOS_, CPROD_ and CLOC_ constants are column
 * indices that have to match the order of the PROJ_ arrays. Every cursor is closed in a finally
 * block that swallows close failures.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.torsatec.common.mdcinterface.ProductType;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LoadPositionTask extends AsyncTask<Uri, Void, LoadPositionTask.PositionData> {

	private static final String TAG = "positionLoader";

	/**
	 * Column order here defines the CPOS_ indices below, so inserting or reordering a column means
	 * renumbering those constants.
	 */
	private static final String[] PROJ_POS = {
		"_id",
		"productId",
		"positionState",
		"quantity",
		"uom",
		"pricePerUnit",
		"amount",
		"baseAmount",
		"discountAmount",
		"taxAmount",
		"orderPositionId",
		"location",
		"assignedEan",
		"productName",
		"discountPercent"
	};
	/**
	 * Read through the CPROD_ indices; productType, at index 8, is stored as an enum ordinal.
	 */
	private static final String[] PROJ_PROD = {
		"maxQuantity",
		"minQuantity",
		"name",
		"salesTaxRate",
		"location",
		"descriptionExtern",
		"pricePerUnit",
		"sortKey",
		"productType"
	};
	/**
	 * The location lookups read only the name, at CLOC_NAME.
	 */
	private static final String[] PROJ_LOC = {
		"name"
	};

	private static final int CPOS_ID = 0;
	private static final int CPOS_PRODUCT_ID = 1;
	private static final int CPOS_POSITION_STATE = 2;
	private static final int CPOS_QUANTITY = 3;
	private static final int CPOS_UOM = 4;
	private static final int CPOS_PRICE_PER_UNIT = 5;
	private static final int CPOS_AMOUNT = 6;
	private static final int CPOS_BASE_AMOUNT = 7;
	private static final int CPOS_DISCOUNT_AMOUNT = 8;
	private static final int CPOS_TAX_AMOUNT = 9;
	private static final int CPOS_ORDER_POSITION_ID = 10;
	private static final int CPOS_LOCATION = 11;
	private static final int CPOS_ASSIGNED_EAN = 12;
	private static final int CPOS_NAME = 13;
	/**
	 * Reads the discountPercent column, the last entry of PROJ_POS.
	 */
	private static final int CPOS_DISCOUNT = 14;

	private static final int CPROD_MAX_QUANTITY = 0;
	private static final int CPROD_MIN_QUANTITY = 1;
	private static final int CPROD_NAME = 2;
	private static final int CPROD_SALESTAX_RATE = 3;
	private static final int CPROD_LOCATION = 4;
	private static final int CPROD_DESCRIPTION_EXTERNAL = 5;
	private static final int CPROD_PRICE_PER_UNIT = 6;
	private static final int CPROD_SORT_KEY = 7;
	private static final int CPROD_PRODUCTTYPE = 8;

	private static final int CLOC_NAME = 0;

	/**
	 * Used only to obtain the ContentResolver; the constructor rejects null.
	 */
	private final Context context;

	public LoadPositionTask(Context context) {
		if (context == null)
			throw new NullPointerException("context must not be null");
		this.context = context;
	}

	/*
	Gets all positions for a particular order.
	 */
	public static PositionData[] getPositions(Uri orderUri, Context context) {
		ContentResolver res = context.getContentResolver();
		// Only ids are fetched; each position is then loaded in full. Rows with a null
		// productSortkey go last because the case expression yields 1 for them and 0 otherwise.
		// Ties break by sort key, then product name, then id. Example: sort keys "B", null, "A"
		// come back as A, B, null.
		Cursor cc = res.query(Contracts.Position.contentUri(orderUri), new String[]{"_id"},
				null, null,
				"case when productSortkey is null then 1 else 0 end, productSortkey COLLATE LOCALIZED ASC, productName COLLATE LOCALIZED ASC, _id COLLATE LOCALIZED ASC");
		if (cc != null) {
			PositionData[] resA;
			try {
				// The array is sized from the row count and filled in cursor order. A slot holds
				// null when doInBackground finds no row for that id.
				resA = new PositionData[cc.getCount()];
				int i = 0;
				while (cc.moveToNext()) {
					// CPOS_ID is 0, which also matches this query's single _id column.
					Uri uri = ContentUris.withAppendedId(Contracts.Position.contentUri(orderUri), cc.getLong(CPOS_ID));
					LoadPositionTask positionTask = new LoadPositionTask(context);
					// Called directly on the current thread rather than through execute(), so
					// getPositions blocks until every position is loaded.
					resA[i++] = positionTask.doInBackground(uri);
				}
			} finally {
				try {
					cc.close();
				} catch (Exception ex) {
					// ignore
				}
			}
			return resA;
		} else
			return new PositionData[0];
	}

	/**
	 * Blocking call that returns a position's data.
	 */
	public static PositionData getPositionData(Uri uri, Context con) {
		final LoadPositionTask task = new LoadPositionTask(con);
		// Runs on the caller's thread and returns null for a null URI or when no position row
		// exists.
		return task.doInBackground(uri);
	}

	@Override
	protected PositionData doInBackground(Uri... uris) {
		// Only the first URI is used; calling with no arguments throws
		// ArrayIndexOutOfBoundsException.
		Uri uri = uris[0];
		// Declared before the try block so that finally can close whichever cursors were opened;
		// closing a null one throws, and that exception is caught.
		Cursor cPos = null;
		Cursor cProd = null;
		Cursor cOrderPos = null;
		Cursor cLoc = null;
		Cursor cConf = null;
		try {
			if (uri == null) {
				Log.d(TAG, "URI null");
				return null;
			}
			Log.d(TAG, "start loading " + uri);
			ContentResolver res = context.getContentResolver();
			cPos = res.query(uri, PROJ_POS, null, null, null);
			if (cPos != null && cPos.moveToFirst() == true) {
				// The state is stored as an ordinal; a value outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				final Contracts.Position.PositionState pstate = Contracts.Position.PositionState.values()[cPos.getInt(CPOS_POSITION_STATE)];
				// Each nullable column is checked with isNull so that a missing value stays null
				// instead of being read as 0 or an empty value.
				final String productId = !cPos.isNull(CPOS_PRODUCT_ID) ? cPos.getString(CPOS_PRODUCT_ID) : null;
				final Double qty = !cPos.isNull(CPOS_QUANTITY) ? cPos.getDouble(CPOS_QUANTITY) : null;
				final String uom = !cPos.isNull(CPOS_UOM) ? cPos.getString(CPOS_UOM) : null;
				final Double ppu = !cPos.isNull(CPOS_PRICE_PER_UNIT) ? cPos.getDouble(CPOS_PRICE_PER_UNIT) : null;
				final Integer discount = !cPos.isNull(CPOS_DISCOUNT) ? cPos.getInt(CPOS_DISCOUNT) : null;
				final Double bAmount = !cPos.isNull(CPOS_BASE_AMOUNT) ? cPos.getDouble(CPOS_BASE_AMOUNT) : null;
				final Double amount = !cPos.isNull(CPOS_AMOUNT) ? cPos.getDouble(CPOS_AMOUNT) : null;
				final Double dAmount = !cPos.isNull(CPOS_DISCOUNT_AMOUNT) ? cPos.getDouble(CPOS_DISCOUNT_AMOUNT) : null;
				final Double tAmount = !cPos.isNull(CPOS_TAX_AMOUNT) ? cPos.getDouble(CPOS_TAX_AMOUNT) : null;
				final String location = !cPos.isNull(CPOS_LOCATION) ? cPos.getString(CPOS_LOCATION) : null;
				final String assignedEan = !cPos.isNull(CPOS_ASSIGNED_EAN) ? cPos.getString(CPOS_ASSIGNED_EAN) : null;
				// The name is read without a null check, unlike the other columns.
				final String name = cPos.getString(CPOS_NAME);

				Uri cfgUri = Contracts.ConfigPosition.contentUri(uri);
				cConf = res.query(cfgUri, ConfigData.PROJECTION, null, null, null);
				// Config rows are read from a URI derived from the position URI, one ConfigData
				// per row, with cfgVals in query order.
				final ConfigData[] cfgVals = new ConfigData[cConf.getCount()];
				int n=0;
				while (cConf.moveToNext()) {
					cfgVals[n++] = new ConfigData(cfgUri, cConf);
				}

				cProd = res.query(Uri.withAppendedPath(Products.Product.CONTENT_URI, productId), PROJ_PROD, null, null, null);
				// These defaults remain when the product query returns no row; for example, the
				// name stays "???" and the location array ends up empty.
				String pname = "???";
				String sortKey = null;
				String pdesc = null;
				Double pminQty = null;
				Double pmaxQty = null;
				Double pricePerUnit = null;
				Double salesTaxRate = null;
				ProductType productType = null;
				ArrayList<LoadLocationTask.LocationData> locations = new ArrayList<>();

				// If several product rows come back, the scalar fields keep the last row's values,
				// while locations gains one entry per row whose location EAN matches a location.
				while (cProd != null && cProd.moveToNext()) {
					pname = cProd.getString(CPROD_NAME);
					pdesc = cProd.isNull(CPROD_DESCRIPTION_EXTERNAL) ? null : cProd.getString(CPROD_DESCRIPTION_EXTERNAL);
					pminQty = cProd.isNull(CPROD_MIN_QUANTITY) ? null : cProd.getDouble(CPROD_MIN_QUANTITY);
					pmaxQty = cProd.isNull(CPROD_MAX_QUANTITY) ? null : cProd.getDouble(CPROD_MAX_QUANTITY);
					salesTaxRate = (cProd.isNull(CPROD_SALESTAX_RATE) ? null : cProd.getDouble(CPROD_SALESTAX_RATE));
					sortKey = cProd.isNull(CPROD_SORT_KEY) ? null : cProd.getString(CPROD_SORT_KEY);
					pricePerUnit = (cProd.isNull(CPROD_PRICE_PER_UNIT) ? null : cProd.getDouble(CPROD_PRICE_PER_UNIT));
					productType = ProductType.values()[cProd.getInt(CPROD_PRODUCTTYPE)];
					if(!cProd.isNull(CPROD_LOCATION))
					{
						cLoc = res.query(Products.Location.CONTENT_URI, PROJ_LOC, "ean = ?", new String[]{cProd.getString(CPROD_LOCATION)}, null);
						// Only the first matching location is used; an EAN with no location row
						// adds nothing.
						if (cLoc.moveToNext())
							locations.add(new LoadLocationTask.LocationData(cLoc.getString(CLOC_NAME), cProd.getString(CPROD_LOCATION)));
						cLoc.close();
					}
				}

				LoadLocationTask.LocationData[] locationArray = locations.toArray(new LoadLocationTask.LocationData[0]);

				ProductData pd = new ProductData(pname,productId, pminQty, pmaxQty, pricePerUnit, salesTaxRate, pdesc, sortKey, productType, locationArray);

				Double disposedPrdMaxQty = null;
				Double disposedPrdMinQty = null;
				// The limits come from the linked order position and stay null when there is no
				// link or no matching row.
				if (!cPos.isNull(CPOS_ORDER_POSITION_ID)) {
					Uri ouri = Uri.withAppendedPath(Configuration.OrderPosition.CONTENT_URI, cPos.getString(CPOS_ORDER_POSITION_ID));
					cOrderPos = res.query(ouri, new String[]{"maxQuantity", "minQuantity"}, null, null, null);
					if (cOrderPos.moveToNext()) {
						// Index 0 is maxQuantity and index 1 is minQuantity, following the inline
						// projection.
						disposedPrdMaxQty = cOrderPos.isNull(0) ? null : cOrderPos.getDouble(0);
						disposedPrdMinQty = cOrderPos.isNull(1) ? null : cOrderPos.getDouble(1);
					}
				}
				String locName = null;
				if (location != null) {
					// This reassigns cLoc after the loop closed its earlier cursors; this one is
					// closed only by the finally block.
					cLoc = res.query(Products.Location.CONTENT_URI, PROJ_LOC, "ean = ?", new String[]{location}, null);
					if (cLoc.moveToNext()) {
						// locName stays null when the EAN matches no location.
						locName = cLoc.isNull(CLOC_NAME) ? null : cLoc.getString(CLOC_NAME);

					}
				}
				PositionData result = new PositionData(uri, uom, pstate, qty, ppu, discount, amount, bAmount, dAmount, tAmount, pd, cfgVals, disposedPrdMaxQty, disposedPrdMinQty, location, locName, assignedEan, name);

				Log.d(TAG, "done loading " + uri);
				return result;
			}
			// Reached when the position cursor is null or has no rows.
			Log.w(TAG, "no position found " + uri);
			return null;
		} finally {
			// Each close sits in its own try so that a failure, including one from a cursor that
			// was never opened, does not stop the remaining cursors from closing.
			try {
				cPos.close();
			} catch (Exception ex) {
			}
			try {
				cProd.close();
			} catch (Exception ex) {
			}
			try {
				cOrderPos.close();
			} catch (Exception ex) {
			}
			try {
				cLoc.close();
			} catch (Exception ex) {
			}
			try {
				cConf.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Holds one loaded position together with its product, configuration values sorted by
	 * priority, order-position limits and resolved location name.
	 */
	public static class PositionData {
		private final Double quantity;
		private final Double pricePerUnit;
		private final Double baseAmount;
		private final Double amount;
		private final Double discountAmount;
		private final Double taxAmount;
		private final Double disposedMaxQuantity;
		private final Double disposedMinQuantity;
		private final Contracts.Position.PositionState positionState;
		private final ProductData product;
		private final Uri positionUri;
		private final String uom;
		private final String location;
		private final String locationName;
		private final String assignedEan;
		private final String name;
		private final ConfigSet configData;
		private final Integer discountPercent;

		protected PositionData(Uri uri, String uom, Contracts.Position.PositionState state, Double qty, Double ppu, Integer discount, Double amount, Double bAmount, Double dAmount, Double tAmount, ProductData pd, ConfigData[] data, Double disposedMaxQty, Double disposedMinQty, String location, String locationName, String assignedEan, String name) {
			this.positionUri = uri;
			this.product = pd;
			this.positionState = state;
			this.quantity = qty;
			this.pricePerUnit = ppu;
			this.discountPercent = discount;
			this.uom = uom;
			this.baseAmount = bAmount;
			this.amount = amount;
			this.discountAmount = dAmount;
			this.taxAmount = tAmount;
			this.disposedMaxQuantity = disposedMaxQty;
			this.disposedMinQuantity = disposedMinQty;
			this.location = location;
			this.locationName = locationName;
			this.assignedEan = assignedEan;
			this.name = name;
			// Sorts the caller's array in place by ascending priority, so cfgVals in
			// doInBackground is reordered too. Arrays.sort on objects is stable, so equal
			// priorities keep their query order. Example: priorities 3, 1, 3 become 1, 3, 3.
			Arrays.sort(data, new Comparator<ConfigData>() {
				@Override
				public int compare(ConfigData lhs, ConfigData rhs) {
					if (lhs.getPriority() < rhs.getPriority())
						return -1;
					if (lhs.getPriority() > rhs.getPriority())
						return 1;
					return 0;
				}
			});
			// Wrapped only after sorting, so ConfigSet receives the values in priority order.
			this.configData = new ConfigSet(data);
		}

		public Double getQuantity() {
			return this.quantity;
		}

		public ConfigSet getConfigValues() {
			return this.configData;
		}

		public Uri getPositionUri() {
			return positionUri;
		}

		public String getUom() {
			return uom;
		}

		public Contracts.Position.PositionState getPositionState() {
			return positionState;
		}

		public ProductData getProduct() {
			return product;
		}

		public Double getPricePerUnit() {
			return pricePerUnit;
		}

		public Double getBaseAmount() {
			return baseAmount;
		}

		public Double getAmount() {
			return amount;
		}

		public Double getTaxAmount() {
			return taxAmount;
		}

		public Double getDiscountAmount() {
			return discountAmount;
		}

		public Double getDisposedMaxQuantity() {
			return disposedMaxQuantity;
		}

		public Double getDisposedMinQuantity() {
			return disposedMinQuantity;
		}

		public String getLocation() {
			return location;
		}

		public String getLocationName() {
			return locationName;
		}

		public String getAssignedEan() {
			return assignedEan;
		}

		public String getName() {
			return name;
		}

		public Integer getDiscountPercent() {
			return discountPercent;
		}
	}

	/**
	 * Holds the product fields read in doInBackground. serverId is the productId taken from the
	 * position row, and locations holds the names found for the product's location EANs.
	 */
	public static class ProductData {
		private final Double minQuantity;
		private final Double maxQuantity;
		private final Double salesTaxRate;
		private final LoadLocationTask.LocationData[] locations;
		private final String name;
		private final String descriptionExternal;
		private final Double pricePerUnit;
		private final String serverId;
		private final String sortKey;
		private final ProductType productType;

		protected ProductData(String name, String serverId, Double minQuantity, Double maxQuantity, Double ppu, Double salesTaxRate, String descExt, String sortKey, ProductType pt, LoadLocationTask.LocationData[] locations) {
			this.name = name;
			this.serverId = serverId;
			this.minQuantity = minQuantity;
			this.maxQuantity = maxQuantity;
			this.salesTaxRate = salesTaxRate;
			this.locations = locations;
			this.descriptionExternal = descExt;
			this.pricePerUnit = ppu;
			this.sortKey = sortKey;
			this.productType = pt;
		}

		public String getName() {
			return name;
		}

		public ProductType getProductType() {
			return productType;
		}

		public String getSortKey() {
			return sortKey;
		}

		public Double getMinQuantity() {
			return minQuantity;
		}

		public Double getMaxQuantity() {
			return maxQuantity;
		}

		public Double getPricePerUnit() {
			return pricePerUnit;
		}

		public String getServerId() {
			return serverId;
		}

		public Double getSalesTaxRate() {
			return salesTaxRate;
		}

		/**
		 * Returns the stored array itself, so changes made by callers are visible to every holder
		 * of this ProductData.
		 */
		public LoadLocationTask.LocationData[] getLocations() {
			return locations;
		}

		public String getDescriptionExternal() {
			return descriptionExternal;
		}
	}

}
