/*
 * Loads one product row from the content provider, together with its storage locations and its
 * configuration rows, into an immutable ProductData holder. doInBackground does all the work. It
 * queries the product URI with PROJ_PRODUCT and reads each column by a fixed index. It then
 * queries the same URI again for location keys and resolves each key through the Location table.
 * Last, it reads the product's config rows and hands everything to the ProductData constructor.
 * The COL_ constants are positions in the matching projection arrays, so the two must change
 * together. getProductData runs the same work synchronously on the calling thread instead of
 * through AsyncTask.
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
import ch.torsatec.mdc.provider.products.Products;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Takes one product URI as its parameter and yields a ProductData, or null when the URI is null or
 * no product row exists.
 */
public class LoadProductTask extends AsyncTask<Uri, Void, LoadProductTask.ProductData> {

    /**
     * Value holder filled in a single step by its constructor; every field is final, and the
     * columns the task checks for NULL arrive here as null Double, Date or String rather than as
     * zero or empty values.
     */
    public static class ProductData {

        /**
         * The configs array is sorted in place, so the caller's array is reordered; it must not be
         * null and must hold no null elements, because the comparator calls getPriority on each
         * one.
         */
        protected ProductData(long id,
                              String name,
                              String serverId,
                              Double minQuantity, Double maxQuantity,
                              Double salesTaxRate,
                              String alternateNumber,
                              String serialNumber,
                              String ean,
                              Double pricePerUnit,
                              String uom,
                              String descriptionInternal,
                              String descriptionExternal,
                              String ownerId,
                              String ownerName,
                              String responsibleId,
                              String responsibleName,
                              Date birthDate,
                              String gender,
                              String breed,
                              Double lastWeight,
                              Date lastWeightingDate,
                              String imageServerId,
                              String lastCalfNr,
                              Date lastCalfingDate,
                              String motherNr,
                              ProductType productType,
                              LoadLocationTask.LocationData[] locations,
                              ConfigData[] configs) {
            this.id = id;
            this.name = name;
            this.serverId = serverId;
            this.minQuantity = minQuantity;
            this.maxQuantity = maxQuantity;
            this.salesTaxRate = salesTaxRate;
            this.alternateNumber = alternateNumber;
            this.serialNumber = serialNumber;
            this.ean = ean;
            this.pricePerUnit = pricePerUnit;
            this.uom = uom;
            this.descriptionExternal = descriptionExternal;
            this.descriptionInternal = descriptionInternal;
            this.ownerId = ownerId;
            this.ownerName = ownerName;
            this.responsibleId = responsibleId;
            this.responsibleName = responsibleName;
            this.birthDate = birthDate;
            this.gender = gender;
            this.breed = breed;
            this.lastWeight = lastWeight;
            this.lastWeightingDate = lastWeightingDate;
            this.imageServerId = imageServerId;
            this.locations = locations;
            this.lastCalfNr = lastCalfNr;
            this.lastCalfingDate = lastCalfingDate;
            this.motherNr = motherNr;
            this.productType = productType;

            // Orders configs by ascending priority, so priorities 3, 1, 2 become 1, 2, 3;
            // Arrays.sort on objects is stable, so configs with equal priority keep the order the
            // config cursor returned them in.
            Arrays.sort(configs,new Comparator<ConfigData>() {
                @Override
                public int compare(ConfigData lhs, ConfigData rhs) {
                    if (lhs.getPriority() < rhs.getPriority()) return -1;
                    else if (lhs.getPriority() > rhs.getPriority()) return 1;
                    else return 0;
                }
            });
            // ConfigSet receives the already sorted array, so the lowest priority value comes
            // first.
            configData = new ConfigSet(configs);
        }

        private final long id;
        private final String name;

        private final String serverId;
        private final Double minQuantity;
        private final Double maxQuantity;
        private final Double salesTaxRate;
        private final String alternateNumber;
        private final String serialNumber;
        private final String ean;
        private final Double pricePerUnit;
        private final String uom;
        private final String descriptionInternal;
        private final String descriptionExternal;
        private final String ownerId;
        private final String ownerName;
        private final String responsibleId;
        private final String responsibleName;
        private final Date birthDate;
        private final String gender;
        private final String breed;
        private final Double lastWeight;
        private final Date lastWeightingDate;
        private final String imageServerId;
        private final String lastCalfNr;
        private final Date lastCalfingDate;
        private final String motherNr;
        private final ProductType productType;


        private final LoadLocationTask.LocationData[] locations;

        /**
         * Wraps the priority-sorted config rows handed to the constructor.
         */
        private final ConfigSet configData;

        public String getName() {
            return name;
        }

        public Double getMinQuantity() {
            return minQuantity;
        }

        public Double getMaxQuantity() {
            return maxQuantity;
        }


        public String getOwnerId() {
            return ownerId;
        }

        public String getOwnerName() {
            return ownerName;
        }


        public String getImageServerId() {
            return imageServerId;
        }

        public String getServerId() {
            return serverId;
        }

        public Double getSalesTaxRate() {
            return salesTaxRate;
        }

        public String getAlternateNumber() {
            return alternateNumber;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getEan() {
            return ean;
        }

        public Double getPricePerUnit() {
            return pricePerUnit;
        }

        public String getUom() {
            return uom;
        }

        public String getDescriptionInternal() {
            return descriptionInternal;
        }

        public String getDescriptionExternal() {
            return descriptionExternal;
        }

        public LoadLocationTask.LocationData[] getLocations() {
            return locations;
        }

        /**
         * Rebuilds the product's provider URI from the stored row id instead of keeping the URI it
         * was loaded from; for example, id 42 appends 42 as the last path segment of the product
         * content URI.
         */
        public Uri getUri() {
            return ContentUris.withAppendedId(Products.Product.CONTENT_URI, id);
        }

        public String getResponsibleId() {
            return responsibleId;
        }

        public String getResponsibleName() {
            return responsibleName;
        }

        public Date getBirthDate() {
            return birthDate;
        }

        public String getGender() {
            return gender;
        }

        public String getBreed() {
            return breed;
        }

        public Double getLastWeight() {
            return lastWeight;
        }

        public Date getLastWeightingDate() {
            return lastWeightingDate;
        }

        public ConfigSet getConfigData() {
            return configData;
        }

        public String getLastCalfNr() {
            return lastCalfNr;
        }

        public Date getLastCalfingDate() {
            return lastCalfingDate;
        }

        public String getMotherNr() {
            return motherNr;
        }

        public ProductType getProductType() {
            return productType;
        }
    }

    private static final String TAG = "LoadProductTask";

    /**
     * Column positions within PROJ_PRODUCT; each index must equal the position of its name in that
     * array, for example COL_SERVER_ID 4 matches "serverId" and COL_IMAGE_SERVER_ID 16 matches
     * "imageId".
     */
    private static final int COL_ID = 0;
    private static final int COL_NAME = 1;

    private static final int COL_MIN_QUANTITY = 2;
    private static final int COL_MAX_QUANTITY = 3;
    private static final int COL_SERVER_ID = 4;
    private static final int COL_SALES_TAX_RATE = 5;
    private static final int COL_ALTERNATE_NUMBER = 6;
    private static final int COL_EAN = 7;
    private static final int COL_PRICE_PER_UNIT = 8;
    private static final int COL_DESCRIPTION_INTERNAL = 9;
    private static final int COL_DESCRIPTION_EXTERNAL = 10;
    private static final int COL_UOM = 11;
    private static final int COL_OWNER_ID = 12;
    private static final int COL_OWNER_NAME = 13;
    private static final int COL_RESPONSIBLE_ID = 14;
    private static final int COL_RESPONSIBLE_NAME = 15;
    private static final int COL_IMAGE_SERVER_ID = 16;

    private static final int COL_SERIAL_NUMBER = 17;
    private static final int COL_GENDER = 18;
    private static final int COL_BIRTHDATE = 19;
    private static final int COL_BREED = 20;
    private static final int COL_LAST_WEIGHT = 21;
    private static final int COL_LAST_WEIGHTING_DATE = 22;

    private static final int COL_LAST_CALF_NR = 23;
    private static final int COL_LAST_CALFING_DATE = 24;
    private static final int COL_MOTHER_NR = 25;
    private static final int COL_PRODUCT_TYPE = 26;


    /**
     * Index into PROJ_PRODUCT_LOCATION, whose single column holds the location key that is later
     * matched against the Location table's ean.
     */
    private static final int COL_LOCATION = 0;

    private static final int COL_LOCATION_EAN = 1;

    /**
     * COL_LOCATION_NAME 0 and COL_LOCATION_EAN 1 index PROJ_LOCATION, which lists name before ean.
     */
    private static final int COL_LOCATION_NAME = 0;

    private static final String[] PROJ_LOCATION = new String[]{"name", "ean"};
    private static final String[] PROJ_PRODUCT_LOCATION = new String[]{"location",};
    private static final String[] PROJ_PRODUCT = new String[]{"_id",
            "name",
            "minQuantity",
            "maxQuantity",
            "serverId",
            "salesTaxRate",
            "alternateNumber",
            "ean",
            "pricePerUnit",
            "descriptionIntern",
            "descriptionExtern",
            "uom",
            "ownerId",
            "ownerName",
            "responsibleId",
            "responsibleName",
            "imageId",

            "serialNumber",
            "gender",
            "birthdate",
            "breed",
            "lastWeight",
            "lastWeightingDate",


            "lastCalfNr",
            "lastCalfingDate",
            "motherNr",
            "productType",
    };
    /**
     * Calls doInBackground directly, so every provider query runs on the caller's thread and the
     * caller blocks until all of them finish.
     */
    public static ProductData getProductData(Uri uri, Context context) {
        return new LoadProductTask(context).doInBackground(uri);
    }
    private final Context context;

    public LoadProductTask(Context context) {
        this.context = context;
    }


    /**
     * Uses only the first URI in params. It reads the product, then its locations, then its
     * configs, and the finally block closes every cursor whether or not loading finished.
     */
    @Override
    protected ProductData doInBackground(Uri... params) {
        Uri productUri = params[0];
        if (productUri == null) {
            Log.d(TAG, "URI null");
            return null;
        }
        Log.d(TAG, "start loading " + productUri);

        ProductData data = null;
        Cursor cProduct = null;
        Cursor cLocationMembers = null;
        Cursor cLocationDetails = null;
        Cursor cConfig = null;

        try {
            ContentResolver resolver = context.getContentResolver();

            // load product
            cProduct = resolver.query(productUri, PROJ_PRODUCT, null, null, null);
             // A missing cursor and a zero-row result both mean the product does not exist; the
             // return still runs the finally block, so the product cursor is closed.
             if (cProduct == null || !cProduct.moveToFirst()) {
                Log.w(TAG, "no product found " + productUri);
                return null;
            } else {
                // read product columns
                String alternateNumber = cProduct.isNull(COL_ALTERNATE_NUMBER) ? null : cProduct.getString(COL_ALTERNATE_NUMBER);
                String serialNumber = cProduct.isNull(COL_SERIAL_NUMBER) ? null : cProduct.getString(COL_SERIAL_NUMBER);

                String descExtern = cProduct.isNull(COL_DESCRIPTION_EXTERNAL) ? null : cProduct.getString(COL_DESCRIPTION_EXTERNAL);
                String descIntern = cProduct.isNull(COL_DESCRIPTION_INTERNAL) ? null : cProduct.getString(COL_DESCRIPTION_INTERNAL);
                String ean = cProduct.isNull(COL_EAN) ? null : cProduct.getString(COL_EAN);
                Double maxQuantity = cProduct.isNull(COL_MAX_QUANTITY) ? null : cProduct.getDouble(COL_MAX_QUANTITY);
                Double minQuantity = cProduct.isNull(COL_MIN_QUANTITY) ? null : cProduct.getDouble(COL_MIN_QUANTITY);
                String name = cProduct.getString(COL_NAME);
                Double pricePerUnit = cProduct.isNull(COL_PRICE_PER_UNIT) ? null : cProduct.getDouble(COL_PRICE_PER_UNIT);
                Double salesTaxRate = cProduct.isNull(COL_SALES_TAX_RATE) ? null : cProduct.getDouble(COL_SALES_TAX_RATE);
                String serverId = cProduct.getString(COL_SERVER_ID);
                String uom = cProduct.getString(COL_UOM);
                long id = cProduct.getLong(COL_ID);
                String imageId = cProduct.isNull(COL_IMAGE_SERVER_ID) ? null : cProduct.getString(COL_IMAGE_SERVER_ID);
                String ownerId = cProduct.isNull(COL_OWNER_ID) ? null : cProduct.getString(COL_OWNER_ID);
                String ownerName = cProduct.isNull(COL_OWNER_NAME) ? null : cProduct.getString(COL_OWNER_NAME);
                String responsibleId = cProduct.isNull(COL_RESPONSIBLE_ID) ? null : cProduct.getString(COL_RESPONSIBLE_ID);
                String responsibleName = cProduct.isNull(COL_RESPONSIBLE_NAME) ? null : cProduct.getString(COL_RESPONSIBLE_NAME);
                // Date columns hold epoch milliseconds and become Date objects; a NULL stays null
                // instead of turning into the epoch itself.
                Date birthDate=cProduct.isNull(COL_BIRTHDATE) ? null : new Date(cProduct.getLong(COL_BIRTHDATE));
                String gender=cProduct.isNull(COL_GENDER) ? null : cProduct.getString(COL_GENDER);
                String breed=cProduct.isNull(COL_BREED) ? null : cProduct.getString(COL_BREED);
                Double lastWeight= cProduct.isNull(COL_LAST_WEIGHT) ? null : cProduct.getDouble(COL_LAST_WEIGHT);
                Date lastWeightingDate=cProduct.isNull(COL_LAST_WEIGHTING_DATE) ? null : new Date(cProduct.getLong(COL_LAST_WEIGHTING_DATE));
                String lastCalfNr=cProduct.isNull(COL_LAST_CALF_NR) ? null : cProduct.getString(COL_LAST_CALF_NR);
                Date lastCalfingDate=cProduct.isNull(COL_LAST_CALFING_DATE) ? null : new Date(cProduct.getLong(COL_LAST_CALFING_DATE));
                String motherNr=cProduct.isNull(COL_MOTHER_NR) ? null : cProduct.getString(COL_MOTHER_NR);
                // The stored integer is used as the ordinal of ProductType, so the enum's
                // declaration order has to match the values written to this column.
                ProductType productType=ProductType.values()[cProduct.getInt(COL_PRODUCT_TYPE)];


                List<LoadLocationTask.LocationData> locations = new ArrayList<LoadLocationTask.LocationData>();
                // Queries the same product URI again, this time with the location projection, so
                // each returned row carries one location key for this product.
                cLocationMembers = resolver.query(productUri, PROJ_PRODUCT_LOCATION, null, null, null);
                while (cLocationMembers != null && cLocationMembers.moveToNext()) {
                    // Rows whose location is NULL are skipped rather than looked up.
                    if (!cLocationMembers.isNull(COL_LOCATION)) {
                        String locationEan = cLocationMembers.getString(COL_LOCATION);
                        // Resolves the key by exact match on the Location table's ean column,
                        // passing it as a selection argument instead of building it into the SQL
                        // text.
                        cLocationDetails = resolver.query(Products.Location.CONTENT_URI, PROJ_LOCATION, "ean = ?", new String[]{locationEan}, null);
                        // Only the first matching location row is used, and a key with no match
                        // adds nothing, so the result can hold fewer locations than there are
                        // membership rows.
                        if (cLocationDetails != null && cLocationDetails.moveToNext()) {
                            locations.add(new LoadLocationTask.LocationData(cLocationDetails.getString(COL_LOCATION_NAME), cLocationDetails.getString(COL_LOCATION_EAN)));
                        }
                        // Each details cursor is closed inside the loop because the variable is
                        // overwritten on the next pass; the finally block only sees the last one.
                        if (cLocationDetails != null) {
                            cLocationDetails.close();
                        }
                    }
                }
                // Config rows live under a child URI derived from the product URI.
                Uri configProductUri= Products.ConfigProduct.contentUri(productUri);
                cConfig=resolver.query(configProductUri,ConfigData.PROJECTION,null,null,null);
                // The array is sized from the row count up front and filled in cursor order; each
                // ConfigData is built from the config URI and the cursor positioned on the current
                // row.
                ConfigData[] configs=new ConfigData[cConfig.getCount()];
                int index=0;
                while(cConfig.moveToNext())
                    configs[index++]=new ConfigData(configProductUri,cConfig);


                // The location list becomes an array; toArray with a zero-length argument
                // allocates an array of exactly the list's size.
                data = new ProductData(id,
                        name,
                        serverId,
                        minQuantity,
                        maxQuantity,
                        salesTaxRate,
                        alternateNumber,
                        serialNumber,
                        ean,
                        pricePerUnit,
                        uom,
                        descIntern,
                        descExtern,
                        ownerId,
                        ownerName,
                        responsibleId,responsibleName,
                        birthDate,
                        gender,
                        breed,
                        lastWeight,
                        lastWeightingDate,
                        imageId,
                        lastCalfNr,
                        lastCalfingDate,
                        motherNr,
                        productType,
                        locations.toArray(new LoadLocationTask.LocationData[0]),

                        configs);
            }
        } finally {
            // Each close has its own try, so a cursor that was never opened and is still null, or
            // one that fails to close, is skipped without stopping the other closes or replacing
            // an exception thrown from the try body.
            try {
                cProduct.close();
            } catch (Exception ignored) {
            }

            try {
                cLocationDetails.close();
            } catch (Exception ignored) {
            }
            try {
                cLocationMembers.close();
            } catch (Exception ignored) {
            }
            try {
                cConfig.close();
            } catch (Exception ignored) {
            }

        }
        Log.d(TAG, "done loading " + productUri);

        return data;

    }
}
