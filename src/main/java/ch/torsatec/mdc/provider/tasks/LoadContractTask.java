/*
 * Loads one contract row from a content provider, together with the rows that hang off it, into an
 * immutable ContractData snapshot. doInBackground queries the contract URI first, and every later
 * query is keyed off columns of that row: contract type, order with its media and coordinates,
 * related product with its media, config values, picture thumbnails and the option master
 * position. Pictures and option master are only loaded when the matching constructor flag is set.
 * It returns null when the URI is null or matches no row. Most cursors live at method scope and
 * are closed together in one outer finally block. getContractData runs the same load synchronously
 * with both optional parts off.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class LoadContractTask extends AsyncTask<Uri, Void, LoadContractTask.ContractData> {

    private static final String TAG = "contractLoader";
    /**
     * Each COL_ index is a position in PROJ_CONTR, so both must change together; index 1 reads the
     * "thirdpartyId" column and is used as the carrier id.
     */
    private static final int COL_ID = 0;
    private static final int COL_CARRIER_ID = 1;
    private static final int COL_COMMENT = 2;
    private static final int COL_CONTRACT_STATE = 3;
    private static final int COL_CONTRACT_TYPE = 4;
    private static final int COL_PARTNER_ID = 5;
    private static final int COL_RELATED_PRODUCT_ID = 6;
    private static final int COL_SYNC_STATE = 7;
    private static final int COL_SORT_KEY = 8;
    private static final int COL_TOTAL_AMOUNT_INCLUDING_TAX = 9;
    private static final int COL_TOTAL_AMOUNT = 10;
    private static final int COL_CONTRACT_DATE1 = 11;
    private static final int COL_REPORTER_ID = 12;
    private static final int COL_ORDER_ID = 13;
    private static final int COL_RESOURCE_ID = 14;
    private static final int COL_SERVER_ID = 15;
    private static final int COL_ROUTE_NAME = 16;
    private static final int COL_ROUTE_ID = 17;
    private static final String[] PROJ_CONTR = {"_id",
            "thirdpartyId", "comment",
            "contractState",
            "contractType", "partnerId",
            "relatedProductId",
            "syncState", "sortKey",
            "totalAmountIncludingTax",
            "totalAmount", "contractDate1",
            "reporterId", "orderId",
            "resourceId", "serverId",
            "routeName", "routeId"};
    /**
     * Position of "thumbnail" inside PROJ_PIC; column 0 is the picture row id.
     */
    private static final int COL_THUMBNAIL = 1;
    private static final String[] PROJ_PIC = {"_id",
            "thumbnail"};
    /**
     * Positions inside PROJ_ORDER, which lists name, partnerName, partnerId, then _id.
     */
    private static final int COL_O_NAME = 0;
    private static final int COL_O_PARTNER_NAME = 1;
    private static final int COL_O_PARTNER_ID = 2;
    private static final int COL_O_ID = 3;
    private static final String[] PROJ_ORDER = {"name",
            "partnerName", "partnerId", "_id"};
    private final Context context;
    /**
     * Flags set once per task; they decide whether the option master and picture queries in
     * doInBackground run at all.
     */
    private final boolean loadOptionMaster;
    private final boolean loadPictures;

    public LoadContractTask(Context context, boolean loadPictures,
            boolean loadOptionMaster) {
        this.context = context;
        this.loadOptionMaster = loadOptionMaster;
        this.loadPictures = loadPictures;
    }

    @Override
    protected ContractData doInBackground(Uri... params) {
        // Only the first URI is used and any extra arguments are ignored; the caller must pass at
        // least one argument.
        Uri contractUri = params[0];
        if (contractUri == null) {
            Log.d(TAG, "URI null");
            return null;
        }
        Log.d(TAG, "start loading " + contractUri);
        ContractData contractData;
        final ContentResolver resolver = this.context.getContentResolver();
        Cursor c = null;
        Cursor contractTypeCursor = null;
        Uri associatedProductUri = null;
        Cursor orderMediaCursor = null;
        Cursor pc = null;
        Cursor oc = null;
        Cursor mc = null;
        Cursor cc = null;
        try {
            c = resolver.query(contractUri, PROJ_CONTR, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The type row is addressed by appending the contract's contractType column text
                // to the type base URI, so a type value of "7" queries that base URI with path
                // segment 7.
                contractTypeCursor = resolver.query(
                        Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI,
                        c.getString(COL_CONTRACT_TYPE)), ContractTypeData.PROJECTION,
                        null, null, null);
                ContractTypeData contractType = null;
                // On a fresh cursor moveToNext lands on the first row; when no type row exists
                // contractType stays null, and the order branch further down treats that as a
                // contract without a client group.
                if (contractTypeCursor != null && contractTypeCursor.moveToNext()) {
                    contractType = new ContractTypeData(contractTypeCursor, this.context.getContentResolver());
                }
                String serverId = c.getString(COL_SERVER_ID);

                String comment = null;
                if (!c.isNull(COL_COMMENT)) {
                    comment = c.getString(COL_COMMENT);
                }

                // The stored integer is used as an ordinal into the enum's values(), so the order
                // of the enum constants must not change; a stored value outside the range throws.
                Contracts.Contract.ContractState contractState =
                        Contracts.Contract.ContractState.values()[c.getInt(COL_CONTRACT_STATE)];
                Contracts.Contract.SyncState syncState =
                        Contracts.Contract.SyncState.values()[c.getInt(COL_SYNC_STATE)];
                // The column is read as milliseconds since the epoch.
                Date contractDate = new Date(c.getLong(COL_CONTRACT_DATE1));

                // The raw carrier id is kept as read, while the display name is only looked up
                // when the column is not null.
                String carrierId = c.getString(COL_CARRIER_ID);
                String carrierName = null;
                if (!c.isNull(COL_CARRIER_ID)) {
                    carrierName = Contacts.getDisplayName(c.getString(COL_CARRIER_ID), this.context);
                }
                String partnerId = null;
                if (!c.isNull(COL_PARTNER_ID)) {
                    partnerId = c.getString(COL_PARTNER_ID);
                }
                String orderId = null;
                if (!c.isNull(COL_ORDER_ID)) {
                    orderId = c.getString(COL_ORDER_ID);
                }
                String routeName = null;
                if (!c.isNull(COL_ROUTE_NAME)) {
                    routeName = c.getString(COL_ROUTE_NAME);
                }
                String routeId = null;
                if (!c.isNull(COL_ROUTE_ID)) {
                    routeId = c.getString(COL_ROUTE_ID);
                }

                MediaData medias[] = new MediaData[0];
                String partnerName = null;
                String orderName = null;
                double[] longitude = null;
                double[] latitude = null;
                // The order path runs when there is no type row, the type has no client group id,
                // or an order is set; only a client group contract without an order falls through
                // to the contact lookup below. For example, a type with a client group id and a
                // null order column takes the else branch.
                if (contractType == null || contractType.getClientGroupId() == null
                    || !c.isNull(COL_ORDER_ID)) {
                    if (!c.isNull(COL_ORDER_ID)) {
                        // When an order row is found, its partnerId replaces the one read from the
                        // contract row, and its partner name is used.
                        oc = resolver.query(
                                Uri.withAppendedPath(
                                        Configuration.Order.CONTENT_URI,
                                        c.getString(COL_ORDER_ID)), PROJ_ORDER, null, null, null);
                        if (oc != null) {
                            if (oc.moveToNext()) {
                                orderName = oc.getString(COL_O_NAME);
                                partnerName = oc.getString(COL_O_PARTNER_NAME);
                                partnerId = oc.getString(COL_O_PARTNER_ID);
                                long orderIdAsLong = oc.getLong(COL_O_ID);
                                // The order row URI is rebuilt from the order's own _id and serves
                                // as the parent for both the media and the coordinates sub-URIs.
                                final Uri rowUri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, orderIdAsLong);
                                final Uri orderMediaContentUri = Configuration.Media.contentUri(rowUri);
                                orderMediaCursor = resolver
                                        .query(orderMediaContentUri,
                                                new String[] {"_id",
                                                    "name", "mimeType",
                                                    "_data",
                                                    "serverId"}, null, null, null);
                                // The array is sized to the cursor count, so m fills it exactly
                                // while the loop walks every row.
                                medias =
                                        new MediaData[orderMediaCursor.getCount()];
                                int m = 0;
                                while (orderMediaCursor.moveToNext()) {
                                    final Uri mediaRowUri = ContentUris
                                            .withAppendedId(
                                                    orderMediaContentUri,
                                                    orderMediaCursor
                                                            .getLong(0));
                                    // Columns 1 to 4 are name, mimeType, _data and serverId from
                                    // the projection above, passed in MediaData's argument order
                                    // with the row URI second.
                                    medias[m++] = new MediaData(
                                            orderMediaCursor
                                                    .getString(1),
                                            mediaRowUri,
                                            orderMediaCursor
                                                    .getString(2),
                                            orderMediaCursor
                                                    .getString(3),
                                            orderMediaCursor
                                            .getString(4));
                                }
                                // Coordinates are sorted by _id so that index p in longitude and
                                // in latitude describes the same point; column 0 is lng and column
                                // 1 is lat.
                                cc = resolver.query(Configuration.OrderCoordinates.contentUri(rowUri),
                                        new String[]{"lng", "lat"},
                                        null, null, "_id ASC");
                                int positions = cc.getCount();
                                // With zero coordinate rows both arrays stay null rather than
                                // empty.
                                if (positions > 0) {
                                    longitude = new double[positions];
                                    latitude = new double[positions];
                                    int p = 0;
                                    while (cc.moveToNext()) {
                                        longitude[p] = cc.getDouble(0);
                                        latitude[p] = cc.getDouble(1);
                                        p++;
                                    }
                                }
                            }
                        }
                    }
                } else if (!c.isNull(COL_PARTNER_ID)) {
                    // client group contracts without an order show the partner's contact name
                    partnerName = Contacts.getDisplayName(c.getString(COL_PARTNER_ID), this.context);
                }
                String reporterName = null;
                String reporterId = null;
                // The id is kept even when the column is null; the contact name is only looked up
                // when a value exists.
                reporterId = c.getString(COL_REPORTER_ID);
                if (!c.isNull(COL_REPORTER_ID)) {
                    reporterName = Contacts.getDisplayName(c.getString(COL_REPORTER_ID), this.context);
                }
                String sortKey = c.getString(COL_SORT_KEY);
                double totalAmountIncludingTax = c
                        .getDouble(COL_TOTAL_AMOUNT_INCLUDING_TAX);
                double totalAmount = c.getDouble(COL_TOTAL_AMOUNT);
                String relatedProductName = null;
                String relatedProductId = null;
                if (!c.isNull(COL_RELATED_PRODUCT_ID)) {
                    // The product row is addressed by the contract's relatedProductId column text
                    // appended to the product base URI.
                    associatedProductUri = Uri.withAppendedPath(
                            Products.Product.CONTENT_URI,
                            c.getString(COL_RELATED_PRODUCT_ID));
                    relatedProductId = c.getString(COL_RELATED_PRODUCT_ID);
                    // The "???" placeholder and the contract's own product id remain when no
                    // product row is found; a found row replaces them with the product's name and
                    // serverId.
                    relatedProductName = "???";
                    Cursor productCursor = null;
                    try {
                        productCursor = this.context.getContentResolver().query(
                                associatedProductUri,
                                new String[] {"serverId", "name",
                                        "_id"}, null, null, null);
                        if (productCursor != null && productCursor.moveToNext()) {
                            relatedProductName = productCursor.getString(1);
                            relatedProductId = productCursor.getString(0);
                            final Uri productRowUri = ContentUris.withAppendedId(Products.Product.CONTENT_URI,
                                    productCursor.getLong(2));
                            final Uri productMediaContentUri =
                                    Products.Media.contentUri(productRowUri);
                            // The order media cursor is closed before the variable is reused,
                            // because the outer finally block only closes whatever it holds last.
                            if (orderMediaCursor != null) {
                                orderMediaCursor.close();
                            }
                            // Product media replace any order media collected above, so a contract
                            // with both an order and a related product ends up with the product's
                            // media.
                            orderMediaCursor = resolver.query(
                                    productMediaContentUri,
                                    new String[] {"_id",
                                            "name",
                                            "mimeType",
                                            "_data",
                                            "serverId"},
                                    null, null, null);
                            medias = new MediaData[orderMediaCursor.getCount()];
                            int m = 0;
                            while (orderMediaCursor.moveToNext()) {
                                final Uri mediaRowUri =
                                        ContentUris.withAppendedId(
                                                productMediaContentUri,
                                                orderMediaCursor.getLong(0));
                                medias[m++] = new MediaData(
                                        orderMediaCursor.getString(1),
                                        mediaRowUri, orderMediaCursor
                                                .getString(2),
                                        orderMediaCursor
                                                .getString(3),
                                        orderMediaCursor
                                                .getString(4));
                            }
                        }
                    } finally {
                        // Each close is wrapped so that an exception while closing does not
                        // replace a result or exception coming from the try block.
                        if (productCursor != null) {
                            try {
                                productCursor.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                ConfigData ccv[];

                String resourceName = null;
                String resourceId = null;
                if (!c.isNull(COL_RESOURCE_ID)) {
                    resourceId = c.getString(COL_RESOURCE_ID);
                    // The name comes from the configuration lookup by resource id and is only
                    // fetched when the contract has one.
                    resourceName = Configuration.getResourceName(resourceId, this.context);
                }
                Cursor ctCursor = null;
                try {
                    // Config values are read from a sub-URI of the contract, and that same URI is
                    // handed to each ConfigData.
                    final Uri contracts = Contracts.ConfigContract.contentUri(contractUri);
                    ctCursor = resolver.query(
                            contracts,
                            ConfigData.PROJECTION, null, null, null);
                    ccv = new ConfigData[ctCursor.getCount()];
                    int cn = 0;
                    while (ctCursor.moveToNext()) {
                        // Each ConfigData is built while the cursor is positioned on its row;
                        // ContractData later sorts the array by priority.
                        ccv[cn++] = new ConfigData(contracts, ctCursor);
                    }
                } finally {
                    ctCursor.close();
                }

                // Pictures stay null when loading is off and become an empty array when the query
                // returns no cursor, so callers can tell skipped apart from empty.
                PictureData[] pictures = null;
                if (this.loadPictures) {
                    pc = resolver.query(
                            Contracts.Picture.contentUri(contractUri),
                            PROJ_PIC, null, null, null);
                    if (pc != null) {
                        pictures = new PictureData[pc.getCount()];
                        int idx = 0;
                        while (pc.moveToNext()) {
                            // The per-picture URI is the picture sub-URI with the row's _id from
                            // column 0 appended.
                            Uri pUri = ContentUris.withAppendedId(Contracts.Picture.contentUri(contractUri), pc.getLong(0));
                            byte[] b = pc.getBlob(COL_THUMBNAIL);
                            // BitmapFactory.decodeByteArray returns null when the bytes cannot be
                            // decoded, so a PictureData may hold a null thumbnail.
                            Bitmap bm = BitmapFactory.decodeByteArray(b, 0,
                                    b.length);
                            pictures[idx++] = new PictureData(pUri, bm);
                        }
                    } else {
                        pictures = new PictureData[0];
                    }
                }
                Uri optionMaster = null;
                // optionMaster stays null and posId stays 0 when the flag is off or no position
                // qualifies.
                long posId = 0;
                if (loadOptionMaster) {
                    mc = resolver.query(
                            Contracts.Position
                                    .contentUri(contractUri),
                            new String[] {
                                    "productId",
                                    "_id" }, null, null, null);
                    // Positions are walked in the provider's default order because no sort order
                    // is passed.
                    if (mc != null) {
                        // the first position whose product has options is the option master
                        while (mc.moveToNext()) {
                            Uri productUri = Uri.withAppendedPath(
                                    Products.Product.CONTENT_URI,
                                    mc.getString(0));
                            Cursor om = null;
                            try {
                                // Any row in the product's option sub-URI marks it; break keeps
                                // the first match together with that position's _id from column 1.
                                om = resolver
                                        .query(Products.Product
                                                .optionUri(productUri),
                                                new String[] { "_id" },
                                                null, null, null);
                                if (om != null && om.moveToFirst()) {
                                    optionMaster = productUri;
                                    posId = mc.getLong(1);
                                    break;
                                }
                            } finally {
                                if (om != null) {
                                    try {
                                        om.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
                // The arguments must follow the constructor's parameter order exactly, including
                // resourceId before resourceName and routeName before routeId.
                contractData = new ContractData(
                        contractUri, serverId, contractDate, carrierName,
                        carrierId, comment, contractState,
                        contractType, partnerName, partnerId, orderName,
                        orderId, longitude, latitude,
                        relatedProductName,
                        relatedProductId, reporterName,
                        reporterId, syncState, sortKey,
                        totalAmountIncludingTax, totalAmount,
                        ccv, pictures,
                        optionMaster, posId, resourceId,
                        resourceName, medias, routeName, routeId);
            } else {
                // Returning here still runs the outer finally block, so the contract cursor is
                // closed.
                Log.w(TAG, "no contract found " + contractUri);
                return null;
            }
        } finally {
            // Each cursor is closed in its own try block so that one failed close does not leave
            // the others open.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
            if (pc != null) {
                try {
                    pc.close();
                } catch (Exception e) {
                }
            }
            if (oc != null) {
                try {
                    oc.close();
                } catch (Exception e) {
                }
            }
            if (cc != null) {
                try {
                    cc.close();
                } catch (Exception e) {
                }
            }
            if (mc != null) {
                try {
                    mc.close();
                } catch (Exception e) {
                }
            }
            if (orderMediaCursor != null) {
                try {
                    orderMediaCursor.close();
                } catch (Exception e) {
                }
            }
            if (contractTypeCursor != null) {
                try {
                    contractTypeCursor.close();
                } catch (Exception e) {
                }
            }
        }
        // Only reached after a contract row was found and fully assembled.
        Log.d(TAG, "done loading " + contractUri);

        return contractData;
    }

    /**
     * Calls doInBackground directly, so the queries block whichever thread calls this; pictures
     * and the option master are never loaded, leaving pictures null and posId 0.
     */
    public static ContractData getContractData(Uri contractUri, Context context) {
        return new LoadContractTask(context, false, false).doInBackground(contractUri);
    }

    /**
     * Holds the loaded contract; the arrays passed in are stored as the same references, so
     * getters hand out the arrays built during loading.
     */
    public static class ContractData {
        private final Uri contractUri;
        private final String carrierId;
        private final String serverId;
        private final String comment;
        private final Contracts.Contract.ContractState contractState;
        private final String relatedProductName;
        private final String carrierName;
        private final String partnerName;
        private final Contracts.Contract.SyncState syncState;
        private final ContractTypeData contractType;
        private final String partnerId;
        private final String relatedProductId;
        private final String sortKey;
        private final double totalAmountIncludingTax;
        private final double totalAmount;
        private final String reporterId;
        private final String reporterName;
        private final Date contractDate;
        private final PictureData[] pictures;
        private final Uri optionMasterUri;
        private final long optionMasterPos;
        private final String orderName;
        private final String orderId;
        private final double longitude[];
        private final double latitude[];
        private final ConfigSet configData;
        private final String resourceName;
        private final String resourceId;
        private final MediaData[] orderMedias;
        private final String routeName;
        private final String routeId;

        ContractData(
                Uri uri,
                String serverId,
                Date contractDate,
                String carrierName,
                String carrierId,
                String comment,
                Contracts.Contract.ContractState contractState,
                ContractTypeData contractType,
                String partnerName,
                String partnerId,
                String orderName,
                String orderId,
                double[] longitude,
                double[] latitude,
                String relatedProductName,
                String relatedProductId,
                String reporterName,
                String reporterId,
                Contracts.Contract.SyncState syncState,
                String sortKey,
                double totalAmountIncludingTax,
                double totalAmount,
                ConfigData[] configData,
                PictureData[] pictures,
                Uri optionMasterUri,
                long optionMasterPos,
                String resourceId,
                String resourceName,
                MediaData[] orderMedias,
                String routeName,
                String routeId) {
            this.contractUri = uri;
            this.serverId = serverId;
            this.contractDate = contractDate;
            this.carrierName = carrierName;
            this.carrierId = carrierId;
            this.comment = comment;
            this.contractState = contractState;
            this.contractType = contractType;
            this.partnerName = partnerName;
            this.partnerId = partnerId;
            this.orderName = orderName;
            this.orderId = orderId;
            this.longitude = longitude;
            this.latitude = latitude;
            this.reporterName = reporterName;
            this.reporterId = reporterId;
            this.relatedProductName = relatedProductName;
            this.relatedProductId = relatedProductId;
            this.syncState = syncState;
            this.sortKey = sortKey;
            this.totalAmountIncludingTax = totalAmountIncludingTax;
            this.totalAmount = totalAmount;
            this.pictures = pictures;
            this.optionMasterUri = optionMasterUri;
            this.optionMasterPos = optionMasterPos;
            this.resourceId = resourceId;
            this.resourceName = resourceName;
            this.orderMedias = orderMedias;
            this.routeName = routeName;
            this.routeId = routeId;
            // The config array is sorted in place by ascending priority, for example priorities 5,
            // 1, 3 become 1, 3, 5; Arrays.sort on objects is stable, so equal priorities keep
            // their query order.
            Arrays.sort(configData, new Comparator<ConfigData>() {
                @Override
                public int compare(ConfigData lhs, ConfigData rhs) {
                    if (lhs.getPriority() < rhs.getPriority()) {
                        return -1;
                    } else if (lhs.getPriority() > rhs.getPriority()) {
                        return 1;
                    }
                    return 0;
                }
            });
            this.configData = new ConfigSet(configData);
        }

        /**
         * Parses the second path segment of the contract URI; for a path of contracts/42 the
         * segments are "contracts" and "42", giving 42. A non-numeric segment gives -1, and the
         * URI must have at least two path segments.
         */
        public long getContractId() {
            long result;
            try {
                result =
                        Long.parseLong(this.contractUri
                                .getPathSegments().get(1));
            } catch (NumberFormatException e) {
                result = -1;
            }
            return result;
        }

        public Uri getContractUri() {
            return this.contractUri;
        }

        public String getCarrierName() {
            return this.carrierName;
        }

        public String getComment() {
            return this.comment;
        }

        public Contracts.Contract.ContractState getContractState() {
            return this.contractState;
        }

        public ContractTypeData getContractType() {
            return this.contractType;
        }

        public String getPartnerName() {
            return this.partnerName;
        }

        public Contracts.Contract.SyncState getSyncState() {
            return this.syncState;
        }

        public String getRelatedProductName() {
            return this.relatedProductName;
        }

        public String getCarrierId() {
            return this.carrierId;
        }

        public String getPartnerId() {
            return this.partnerId;
        }

        public String getRelatedProductId() {
            return this.relatedProductId;
        }

        public String getSortKey() {
            return this.sortKey;
        }

        public double getTotalAmountIncludingTax() {
            return this.totalAmountIncludingTax;
        }

        public double getTotalAmount() {
            return this.totalAmount;
        }

        public Date getContractDate() {
            return this.contractDate;
        }

        public String getReporterId() {
            return this.reporterId;
        }

        public String getReporterName() {
            return this.reporterName;
        }

        public PictureData[] getPictures() {
            return this.pictures;
        }

        public Uri getOptionMasterUri() {
            return this.optionMasterUri;
        }

        /**
         * The _id of the first position whose product has options, or 0 when none was found or the
         * search did not run.
         */
        public long getOptionMasterPos() {
            return this.optionMasterPos;
        }

        public String getOrderName() {
            return this.orderName;
        }

        public String getOrderId() {
            return this.orderId;
        }

        /**
         * Null when the order has no coordinates; otherwise the same length as the latitude array
         * and index-aligned with it in _id order.
         */
        public double[] getLongitude() {
            return this.longitude;
        }

        public double[] getLatitude() {
            return this.latitude;
        }

        /**
         * Built from the config array after it was sorted by priority.
         */
        public ConfigSet getConfigValues() {
            return this.configData;
        }

        public String getResourceId() {
            return this.resourceId;
        }

        public String getResourceName() {
            return this.resourceName;
        }

        /**
         * Holds the related product's media instead of the order's when both exist; it is an empty
         * array when neither query runs.
         */
        public MediaData[] getOrderMedias() {
            return orderMedias;
        }

        public String getServerId() {
            return this.serverId;
        }

        public String getRouteName() {
            return this.routeName;
        }

        public String getRouteId() {
            return this.routeId;
        }
    }

    /**
     * Pairs a picture row URI with its decoded thumbnail, which may be null.
     */
    public static class PictureData {
        private final Uri pictureUri;
        private final Bitmap thumbnail;

        PictureData(Uri pictureUri, Bitmap thumbnail) {
            this.pictureUri = pictureUri;
            this.thumbnail = thumbnail;
        }

        public Uri getPictureUri() {
            return this.pictureUri;
        }

        public Bitmap getThumbnail() {
            return this.thumbnail;
        }

        /**
         * Equality uses only the URI and ignores the bitmap, so two loads of the same picture
         * compare equal; hashCode uses the same URI to stay consistent, and pictureUri must not be
         * null.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof PictureData
                    && ((PictureData) other).pictureUri.equals(this.pictureUri);
        }

        @Override
        public int hashCode() {
            return this.pictureUri.hashCode();
        }
    }
}
