/*
 * Exposes product data kept in SQLite through an Android content provider: products, option and
 * choice links between products, locations, classifications, class assignments, per-product
 * configuration entries and media files. Each of query, insert, update and delete maps the request
 * URI to a match code through the static UriMatcher. For nested paths the product segment is read
 * either as a numeric row _id or as a serverId looked up in the product table. Several delete and
 * update branches call this provider's own query to pick rows and then change them one _id at a
 * time, while call only computes, without writing, the ContentProviderOperation list that would
 * bring a product's classifications or locations in line with a requested list.
 */
package ch.torsatec.mdc.provider.products;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Product related parts of content provider
 */

public class Products extends ContentProvider {

    /**
     * Authority of every URI this provider matches; getType rejects any other host, compared
     * without regard to case.
     */
    public static final String AUTHORITY = "ch.torsatec.content.product";
    
    /**
     * Match codes returned by uriMatcher: each FIND code is a collection path and each GET code a
     * single-item path. The static block registers them by literal number, so a changed value here
     * has to be changed there as well.
     */
    private static final int PRODUCT_FIND = 1;
    private static final int PRODUCT_GET = 2;
    
    private static final int OPTION_FIND = 3;
    private static final int OPTION_GET = 4;
    
    private static final int CHOICE_FIND = 5;
    private static final int CHOICE_GET = 6;
    
    private static final int LOCATION_FIND = 7;
    private static final int LOCATION_GET = 8;
    
    private static final int CLASS_ASSIGNMENT_FIND = 9;
    private static final int CLASS_ASSIGNMENT_GET = 10;
    
    private static final int PRODUCTLOCATION_FIND = 11;
    private static final int PRODUCTLOCATION_GET = 12;
    
    private static final int PRODUCT_CONFIG_GET = 13;
    private static final int PRODUCT_CONFIG_FIND = 14;
    
    private static final int MEDIA_GET = 15;
    private static final int MEDIA_FIND = 16;
    
    private static final int CLASSIFICATION_GET = 17;
    private static final int CLASSIFICATION_FIND = 18;

    /**
     * Starts with NO_MATCH, so unregistered paths yield -1 and reach each method's default branch
     * or trailing throw.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        // The "*" wildcard matches any one segment, so parent segments may be row ids or
        // serverIds. In the media item path "#" matches only digits, which query relies on when it
        // writes that segment into SQL. Note that 13 is the config item and 14 the config list,
        // the reverse of how the other pairs are ordered.
        uriMatcher.addURI(AUTHORITY, "product", 1);
        uriMatcher.addURI(AUTHORITY, "product/*", 2);
        uriMatcher.addURI(AUTHORITY, "product/*/option", 3);
        uriMatcher.addURI(AUTHORITY, "product/*/option/*", 4);
        uriMatcher.addURI(AUTHORITY, "product/*/choice", 5);
        uriMatcher.addURI(AUTHORITY, "product/*/choice/*", 6);
        uriMatcher.addURI(AUTHORITY, "location", 7);
        uriMatcher.addURI(AUTHORITY, "location/*", 8);
        uriMatcher.addURI(AUTHORITY, "product/*/location", 11);
        uriMatcher.addURI(AUTHORITY, "product/*/location/*", 12);
        uriMatcher.addURI(AUTHORITY, "product/*/config", 14);
        uriMatcher.addURI(AUTHORITY, "product/*/config/*", 13);
        uriMatcher.addURI(AUTHORITY, "product/*/media", 16);
        uriMatcher.addURI(AUTHORITY, "product/*/media/#", 15);
        uriMatcher.addURI(AUTHORITY, "product/*/classasgmt", 9);
        uriMatcher.addURI(AUTHORITY, "product/*/classasgmt/*", 10);
        uriMatcher.addURI(AUTHORITY, "classification", 18);
        uriMatcher.addURI(AUTHORITY, "classification/*", 17);
    }
    
    /**
     * Set in onCreate; every CRUD method, queries included, gets the writable database through it.
     */
    private DbHelper dbHelper;

    /**
     * Column names of the product table plus child-URI helpers. insert moves LOCATION into a
     * productLocation row, and query reaches LOCATION, CLASSIFICATION_ID and
     * CLASSIFICATION_SERVER_ID only through joins chosen from the selection and projection.
     */
    public static final class Product {
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/product");
        
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverId";
        public static final String LOCAL_ID = "localId";
        public static final String PRODUCT_TYPE = "productType";
        public static final String DESCRIPTION_INTERNAL = "descriptionIntern";
        public static final String CLASSIFICATION_ID = "classId";
        public static final String CLASSIFICATION_SERVER_ID = "classServerId";
        public static final String OWNER_ID = "ownerId";
        public static final String RESPONSIBLE_ID = "responsibleId";
        public static final String NAME = "name";
        public static final String DESCRIPTION_EXTERNAL = "descriptionExtern";
        public static final String EAN = "ean";
        public static final String BIRTHDATE = "birthdate";
        public static final String GENDER = "gender";
        public static final String LAST_CALFING_DATE = "lastCalfingDate";
        public static final String LAST_CALF_NR = "lastCalfNr";
        public static final String LAST_WEIGHTING_DATE = "lastWeightingDate";
        public static final String LAST_WEIGHT = "lastWeight";
        public static final String MOTHER_NR = "motherNr";
        public static final String BREED = "breed";
        public static final String WORKTIME = "worktime";
        public static final String ALTERNATE_NUMBER = "alternateNumber";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String DEFAULT_QUANTITY = "defaultQuantity";
        public static final String MIN_QUANTITY = "minQuantity";
        public static final String MAX_QUANTITY = "maxQuantity";
        public static final String PRICE_PER_UNIT = "pricePerUnit";
        public static final String SALES_TAX_RATE = "salesTaxRate";
        public static final String SORT_KEY = "sortKey";                
        public static final String OWNER_NAME = "ownerName";
        public static final String RESPONSIBLE_NAME = "responsibleName";
        public static final String IMAGE_SERVER_ID = "imageId";
        public static final String LOCATION = "location";
        public static final String CONTRACT_TYPE_ID = "contractTypeId";
        public static final String UOM = "uom";

        public static final Uri choiceUri(Uri uri) {
            return Uri.withAppendedPath(uri, "choice");
        }

        public static final Uri optionUri(Uri uri) {
            return Uri.withAppendedPath(uri, "option");
        }
        
        /**
         * True for ids that start with "mdc:", which is the form insert generates when neither
         * serverId nor localId was supplied; null gives false.
         */
        public static boolean isLocalId(String serverId) {
            return serverId != null && serverId.startsWith("mdc:");
        }
    }

    /**
     * Location table columns; a single location is addressed by its EAN, not its _id, in query,
     * update, delete and getLocationName.
     */
    public static final class Location {

        public static final String OF_BUSINESS_ID = "ofBusinessId";

        public static final String ID = "_id";

        public static final String EAN = "ean";

        public static final String NAME = "name";

        public static final String LOCATION_TYPE = "locationType";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/location") ;
    }
    
    /**
     * productLocation link rows tie one product _id to one location value; _lid is the fourth
     * segment of product/{p}/location/{lid}.
     */
    protected static final class ProductLocation {
        
        protected static final String ID = "_lid";
        
        protected static final String PRODUCT_ID = "productId";

        protected static final String LOCATION = "location";

        /**
         * Gives parent/location, which matches PRODUCTLOCATION_FIND and is used by call for the
         * insert and delete operations it builds.
         */
        protected static final Uri contentUri(Uri uri) {
            return Uri.withAppendedPath(uri, LOCATION) ;
        }
        
    }
    
    /**
     * Links a parent product (fromProduct) to a related one (toProduct). ROLE stores the ordinal
     * of Role, so OPTION is saved as 0 and CHOICE as 1; reordering the enum would change how
     * existing rows are read.
     */
    protected static final class RelatedProduct {
        
        protected static final String ID = "_rid";
        
        protected static final String PRODUCT_FROM_ID = "fromProduct";
        
        protected static final String PRODUCT_TO_ID = "toProduct";
        
        protected static final String ROLE = "role";

        protected enum Role { OPTION, CHOICE }
        
    }

    /**
     * classAssignments rows link a product to a classification and keep both local ids and
     * serverIds; insert fills the product pair from the parent path, and the operations built by
     * call fill the classification pair.
     */
    protected static final class ClassAssignment {
        
        protected static final String ID = "_caid";
        
        protected static final String PRODUCT_ID = "productId";
        
        protected static final String CLASSIFICATION_ID = "classId";

        protected static final String PRODUCT_SERVER_ID = "productServerId";
        
        protected static final String CLASSIFICATION_SERVER_ID = "classServerId";
        
        /**
         * Gives parent/classasgmt, which matches CLASS_ASSIGNMENT_FIND for both insert and delete.
         */
        protected static final Uri contentUri(Uri uri) {
            return Uri.withAppendedPath(uri, "classasgmt") ;
        }
        
    }
    
    /**
     * Columns of the classification1 table; a single classification is addressed by serverId in
     * query, update and delete.
     */
    public static final class Classification {
       
        public static final String ID = "_id"; 
        
        public static final String SERVER_ID = "serverId"; 
        
        public static final String PARTNER_ID = "partnerId";
        
        public static final String NAME = "name";
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/classification") ;

    }
    
    /**
     * Columns of configProduct, one row per configuration entry of a product. An entry is
     * addressed in product/{p}/config/{x} either by its numeric _id or by its configType string.
     */
    public static final class ConfigProduct {
        
        public static final String ID = "_id";
        
        /**
         * reference to product
         */
        public static final String PRODUCT_ID = "product";
        
        public static final String CONFIG_TYPE = "configType";
        
        public static final String LABEL = "label";
        
        public static final String CONFIG_EDITOR = "configEditor";
        
        public static final String DATA_TYPE = "datatype";
        
        public static final String INPUT_MASK = "inputMask";
        
        public static final String VALUE_MAP = "valueMap";
        
        public static final String MIN_LEN = "minLen";
        
        public static final String MAX_LEN = "maxLen";
        
        public static final String PRIORITY  = "priority";
        
        public static final String UOM  = "uom";
        
        public static final String NEED  = "need";
        
        public static final String NEED_LOAD  = "needL";
        
        public static final String NEED_UNLOAD  = "needU";

        public static final String INTEGER_VALUE  = "integerValue";

        public static final String DECIMAL_VALUE  = "decimalValue";

        public static final String STRING_VALUE  = "stringValue";

        public static final String BOOLEAN_VALUE  = "booleanValue";

        public static final String DATETIME_VALUE  = "datetimeValue";

        public static final String LAST_ENTERED_AS_DEFAULT = "lastEnteredAsDefault";
        
        public static final Uri contentUri(Uri uri) {
            return Uri.withAppendedPath(uri, "config") ;
        }
        
    }
    
    /**
     * MEDIA_FILE_NAME is the "_data" column: insert fills it with a generated path, openFileHelper
     * reads it to open the file, and delete removes that file together with the row.
     */
    public static final class Media {
        
        public static final String ID = "_id";
        public static final String MIME_TYPE = "mimeType";
        public static final String PRODUCT_ID = "productId";
        public static final String NAME = "name";
        public static final String SERVER_ID= "serverId";
        public static final String MEDIA_FILE_NAME= "_data";
        
        public static final Uri contentUri(Uri uri) {
            return Uri.withAppendedPath(uri, "media") ;
        }
        
    }
    
    /**
     * Names used by call: extras carry the product URI under URI_KEY and a string list under
     * CLASSIFICATIONS_KEY or LOCATIONS_KEY, and the result Bundle holds the operations under
     * CONTENT_PROVIDER_OPERATION_KEY.
     */
    public static final class Operations {
        
        public static final String CONTENT_PROVIDER_OPERATION_KEY = "operation";
        
        public static final String UPDATE_CLASSIFICATION = "updateClassification";
        
        public static final String UPDATE_LOCATION = "updateLocation";
        
        public static final String URI_KEY = "uri";
        
        public static final String CLASSIFICATIONS_KEY = "classification";
        
        public static final String LOCATIONS_KEY = "locations";
        
    }
    
    
    /**
     * Deletes the rows selected by the URI and, where used, the caller's selection, and returns
     * the count. Only the single-product branch notifies observers; codes without a branch throw
     * UnsupportedOperationException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> pathSegments;
        SQLiteDatabase db;
        String selectionToUse = null;
        String[] where;
        pathSegments = uri.getPathSegments();
        switch (uriMatcher.match(uri)) {
            case PRODUCT_GET: {
                try {
                    // A segment that parses as a long is the row _id, e.g. product/42 deletes _id
                    // 42; anything else, such as product/mdc:..., lands in the catch and is
                    // matched against serverId.
                    long id = Long.parseLong(pathSegments.get(1));
                    selectionToUse = Product.ID + "= ?";
                    where = new String[] {Long.toString(id)};
                } catch (Exception e) {
                    where = new String[] {pathSegments.get(1)};
                    selectionToUse = Product.SERVER_ID + "= ?";
                }
                db = dbHelper.getWritableDatabase();
                int delete = db.delete("product", selectionToUse, where);
                getContext().getContentResolver().notifyChange(uri, null);
                return delete;
            }
            case OPTION_FIND:
            case CHOICE_FIND: {
                db = dbHelper.getWritableDatabase();
                StringBuilder sb = new StringBuilder();
                List<String> whereData = new ArrayList<String>();
                long parentId = -1;
                sb.append(RelatedProduct.PRODUCT_FROM_ID + " = ? ");
                // A numeric parent is used as given; a serverId is first resolved to the product
                // _id, and an unknown one throws SQLException before anything is deleted.
                try {
                    parentId = Long.parseLong(pathSegments.get(1));
                    whereData.add(pathSegments.get(1));
                } catch (Exception e) {
                    Cursor cur = null;
                    try {
                        cur = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (cur.moveToFirst()) {
                            whereData.add(cur.getString(0));
                        } else {
                            throw new SQLException("invalid parentId " + pathSegments.get(1));
                        }
                    } finally {
                        try {
                            cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                sb.append(" AND ").append(RelatedProduct.ROLE).append(" = ? ");
                // Segment 2 is "option" or "choice" on these paths; any value other than "option"
                // is treated as the CHOICE role.
                whereData.add(Integer.toString("option".equals(pathSegments.get(2)) ? RelatedProduct.Role.OPTION.ordinal() : RelatedProduct.Role.CHOICE.ordinal()));
                // The caller's selection is ANDed in parentheses after the fixed clauses, so its
                // arguments follow the parent id and role; e.g. delete(product/42/option,
                // "toProduct = ?", {"7"}) runs with {"42", "0", "7"}.
                if (selection != null) {
                    sb.append(" AND ( " + selection + " )");
                }
                if (selectionArgs != null) {
                    whereData.addAll(Arrays.asList(selectionArgs));
                }
                return db.delete("relatedproduct", sb.toString(), whereData.toArray(new String[0]));
            }
            case LOCATION_GET: {
                where = new String[] {pathSegments.get(1)};
                selectionToUse = Location.EAN + "= ?";
                db = dbHelper.getWritableDatabase();
                return db.delete("location", selectionToUse, where);
            }
            case CLASS_ASSIGNMENT_FIND: {
                int result = 0;
                db = dbHelper.getWritableDatabase();
                Cursor cur = null;
                Cursor assignments = null;
                try {
                    // Resolves the product through this provider's PRODUCT_GET query, so both
                    // numeric ids and serverIds work; no match throws SQLException.
                    cur = query(Uri.withAppendedPath(Product.CONTENT_URI, pathSegments.get(1)), new String[] {Product.ID, Product.SERVER_ID}, null, null, null);
                    if (cur.moveToNext()) {
                        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                        // The product _id here comes from the database, not the URI. The caller's
                        // selection then narrows that product's assignments, and each match is
                        // deleted by its _caid with the counts summed.
                        qb.appendWhere(ClassAssignment.PRODUCT_ID + " = " + cur.getString(0));
                        qb.setTables("classAssignments");
                        assignments = qb.query(db, new String[]{ClassAssignment.ID}, selection, selectionArgs, null, null, null);
                        while (assignments.moveToNext()) {
                            result += db.delete("classAssignments", ClassAssignment.ID + " = ?", new String[]{assignments.getString(0)});
                        }
                    } else throw new SQLException("unknow product for class assignment");
                } finally {
                    if (cur != null) {
                        cur.close();
                        cur = null;
                    }
                    if (assignments != null) {
                        assignments.close();
                    }
                }
                return result;
            }
            case PRODUCTLOCATION_FIND:
            case PRODUCTLOCATION_GET: {
                StringBuilder sb = new StringBuilder();
                List<String> whereData = new ArrayList<String>();
                long parentId = -1;
                db = dbHelper.getWritableDatabase();
                try {
                    parentId = Long.parseLong(pathSegments.get(1));
                    sb.append(ProductLocation.PRODUCT_ID + " = ? ");
                    whereData.add(Long.toString(parentId));
                } catch (Exception e) {
                    Cursor cur = null;
                    try {
                        cur = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (cur.moveToFirst()) {
                            sb.append(ProductLocation.PRODUCT_ID + " = ? ");
                            whereData.add(cur.getString(0));
                        } else {
                            throw new SQLException("invalid productId " + pathSegments.get(1));
                        }
                    } finally {
                        try {
                            cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                // Only PRODUCTLOCATION_GET has a fourth segment, the link row's _lid, which
                // narrows the delete to that one row.
                if (pathSegments.size()>=4) {
                    sb.append(" AND ").append(ProductLocation.ID).append(" = ? ");
                    whereData.add(pathSegments.get(3));
                }
                if (selection != null) {
                    sb.append(" AND ( " + selection + " )");
                }
                if (selectionArgs != null) {
                    whereData.addAll(Arrays.asList(selectionArgs));
                }
                return db.delete("productLocation", sb.toString(), whereData.toArray(new String[0]));
            }
            case PRODUCT_CONFIG_GET:
            case PRODUCT_CONFIG_FIND: {
                int result = 0;
                Cursor cur = null;
                try {
                    // query selects the entries (all of the product's, or one by _id or
                    // configType) under the caller's selection; each is then deleted by _id and
                    // the counts are summed.
                    String[] projection = new String[] {ConfigProduct.ID, ConfigProduct.PRODUCT_ID};
                    cur = query(uri, projection , selection, selectionArgs, null);
                    db = dbHelper.getWritableDatabase();
                    while (cur.moveToNext()) {
                        result += db.delete("configProduct", ConfigProduct.ID + " = ?", new String[]{cur.getString(0)});
                    }
                } finally {
                    try {
                        cur.close();
                    } catch (Exception ignore) {}
                }
                return result;
            }
            case MEDIA_FIND:
            case MEDIA_GET: {
                Cursor cur = null;
                int result = 0;
                db = dbHelper.getWritableDatabase();
                // Column order matters below: index 1 is the row _id used for the delete and index
                // 2 the stored file path.
                String[] projection = new String[] {Media.PRODUCT_ID, Media.ID, Media.MEDIA_FILE_NAME};
                try {
                    cur = query(uri, projection , selection, selectionArgs, null);
                    while (cur.moveToNext()) {
                        result += db.delete("media", Media.ID + " = ?", new String[]{cur.getString(1)});
                        // The file at the stored path is removed after its row; a path that no
                        // longer exists is skipped.
                        File toDelete = new File(cur.getString(2));
                        if (toDelete.exists()) 
                            toDelete.delete();
                    }
                } finally {
                    if (cur != null) {
                        try {
                            cur.close();
                        } catch (Exception ignore) {}
                    }
                }
                return result;
            }
            // Classifications are deleted by serverId, the same key query and update use.
            case CLASSIFICATION_GET: {
                where = new String[] {pathSegments.get(1)};
                selectionToUse = Classification.SERVER_ID + "= ?";
                db = dbHelper.getWritableDatabase();
                return db.delete("classification1", selectionToUse, where);
            }
        }
        // Reached by every match code without a branch above, for example PRODUCT_FIND,
        // LOCATION_FIND and CLASSIFICATION_FIND.
        throw new UnsupportedOperationException("delete not supportd " + uri) ;
    }

    /**
     * Only product URIs have a MIME type: one segment gives the directory type and two give the
     * item type. Every other path, including nested ones such as product/42/media, throws
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String host = uri.getHost();
        if (!host.equalsIgnoreCase(AUTHORITY)) {
            throw new IllegalArgumentException("Invalid provider: " + uri);
        }
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() == 1 && pathSegments.get(0).equalsIgnoreCase("product"))
            return "vnd.android.cursor.dir/vnd.torsatec.product";
        if (pathSegments.size() == 2 && pathSegments.get(0).equalsIgnoreCase("product"))
            return "vnd.android.cursor.item/vnd.torsatec.product";
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    /**
     * Inserts one row into the collection named by the URI and returns its URI. The caller's
     * ContentValues is changed in place, gaining foreign keys and, for products, losing the
     * location entry; unmatched codes throw SQLException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db;
        List<String> pathSegments;
        db = dbHelper.getWritableDatabase();
        pathSegments = uri.getPathSegments();
        switch (uriMatcher.match(uri)) {
            // This case has no braces, so rowId declared below stays in scope for the later cases
            // that assign it; wrapping this case in braces would stop them compiling.
            case PRODUCT_FIND:
                String location = null;
                // The location value is taken out before the product insert and written afterwards
                // as a productLocation row pointing at the new product _id.
                if (initialValues.containsKey(Product.LOCATION)) {
                    location = (String )initialValues.get(Product.LOCATION);
                    initialValues.remove(Product.LOCATION);
                }
                // A locally created product gets one random "mdc:" id stored as both localId and
                // serverId, so it can be addressed by serverId and is recognized by
                // Product.isLocalId.
                if (!initialValues.containsKey(Product.SERVER_ID) && !initialValues.containsKey(Product.LOCAL_ID)) {
                    String localId = "mdc:" + UUID.randomUUID().toString();
                    initialValues.put(Product.LOCAL_ID, localId);
                    initialValues.put(Product.SERVER_ID, localId);
                }
                // The name check runs after the generated ids have been added, so a rejected call
                // still leaves those ids in the caller's values.
                if (!initialValues.containsKey(Product.NAME))
                    throw new SQLException("missing required value in insert");
                long rowId = db.insert("product", null, initialValues);
                // The location row is written only after a successful product insert, since
                // db.insert returns -1 on failure. If the location insert fails, this method
                // throws, and it does not remove the product row it already wrote.
                if (location != null && rowId > 0) {
                    ContentValues values = new ContentValues();
                    values.put(ProductLocation.LOCATION, location);
                    values.put(ProductLocation.PRODUCT_ID, rowId);
                    if (db.insert("productLocation", null, values)<=0) {
                        throw new SQLException("Failed to insert location into " + uri);
                    }
                }
                if (rowId > 0) {
                    // The returned and notified URI always uses the numeric _id, e.g.
                    // .../product/17, even when the product was given a serverId.
                    Uri rowUri = ContentUris.withAppendedId(Product.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                throw new SQLException("Failed to insert row into " + uri);

            // On product/{from}/option/{to} or .../choice/{to}, segment 1 is the parent and
            // segment 3 the related product. Each is resolved to a product _id, and the link row
            // stores both together with the role ordinal.
            case OPTION_GET:
            case CHOICE_GET: {
                long relatedProductRowId = -1;
                try {
                    relatedProductRowId = Long.parseLong(pathSegments.get(1));
                    initialValues.put(RelatedProduct.PRODUCT_FROM_ID, relatedProductRowId);
                } catch (Exception e) {
                    Cursor cur = null;
                    try {
                        cur = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (cur != null && cur.moveToFirst()) {
                            relatedProductRowId = cur.getInt(0);
                            initialValues.put(RelatedProduct.PRODUCT_FROM_ID, (int)relatedProductRowId);
                        } else {
                            throw new SQLException("invalid parentId " + pathSegments.get(1));
                        }
                    } finally {
                        try {
                            cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                long productId = -1;
                try {
                    productId = Long.parseLong(pathSegments.get(3));
                    initialValues.put(RelatedProduct.PRODUCT_TO_ID, productId);
                } catch (Exception e) {
                    Cursor cur = null;
                    try {
                        cur = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(3)}, null, null, null);
                        if (cur.moveToFirst()) {
                            productId = cur.getInt(0);
                            initialValues.put(RelatedProduct.PRODUCT_TO_ID, (int)productId);
                        } else {
                            throw new SQLException("invalid childId " + pathSegments.get(3) + " from " + pathSegments.get(1));
                        }
                    } finally {
                        try {
                            cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                initialValues.put(RelatedProduct.ROLE, "option".equals(pathSegments.get(2)) ? RelatedProduct.Role.OPTION.ordinal() : RelatedProduct.Role.CHOICE.ordinal());
                // The result is the request URI with the new row id appended, e.g.
                // product/42/option/7/5; this branch sends no change notification.
                rowId = db.insert("relatedproduct", null, initialValues); 
                return Uri.withAppendedPath(uri, Long.toString(rowId));
            }
            // The returned URI uses the EAN when one was given, since LOCATION_GET looks locations
            // up by EAN; only without an EAN does it fall back to the row id.
            case LOCATION_FIND : {
                rowId = db.insert("location", null, initialValues);
                if (rowId > 0) {
                    String ean = initialValues.getAsString(Location.EAN);
                    Uri rowUri = ean != null ? Uri.withAppendedPath(Location.CONTENT_URI, ean) : ContentUris.withAppendedId(Location.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
            // The product in segment 1 is resolved through this provider's query, and its _id and
            // serverId are copied into the assignment; the caller, such as the operations built by
            // call, supplies the classification columns.
            case CLASS_ASSIGNMENT_FIND:
            case CLASS_ASSIGNMENT_GET: {
                Cursor cur = null;
                Uri uriToQuery = Uri.withAppendedPath(Product.CONTENT_URI, pathSegments.get(1));
                try {
                    cur = query(uriToQuery, new String[] {Product.ID, Product.SERVER_ID}, null, null, null);
                    if (cur.moveToNext()) {
                        initialValues.put(ClassAssignment.PRODUCT_ID, cur.getLong(0));
                        initialValues.put(ClassAssignment.PRODUCT_SERVER_ID, cur.getString(1));
                    } else throw new SQLException("unknow product for class assignment");
                } finally {
                    if (cur != null) {
                        cur.close();
                        cur = null;
                    }
                }
                rowId = db.insert("classAssignments", null, initialValues);
                return Uri.withAppendedPath(uri, Long.toString(rowId)) ;
            }
            // The parent segment becomes productId, resolved to an _id when it is a serverId; a
            // fourth segment on the item path plays no part in the insert.
            case PRODUCTLOCATION_FIND:
            case PRODUCTLOCATION_GET: {
                long parentId = -1;
                try {
                    parentId = Long.parseLong(pathSegments.get(1));
                    initialValues.put(ProductLocation.PRODUCT_ID, parentId);
                } catch (Exception e) {
                    Cursor cur = null;
                    try {
                        cur = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (cur.moveToFirst()) {
                            parentId = cur.getLong(0);
                            initialValues.put(ProductLocation.PRODUCT_ID, parentId);
                        } else {
                            throw new SQLException("invalid productId " + pathSegments.get(1));
                        }
                    } finally {
                        try {
                            cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                rowId = db.insert("productLocation", null, initialValues);
                return Uri.withAppendedPath(uri, Long.toString(rowId)) ;
            }
            // The entry is tied to the resolved product _id, and the notified URI is built from
            // that _id, e.g. an insert on product/mdc:x/config that resolves to product 17
            // notifies product/17/config/{rowId}.
            case PRODUCT_CONFIG_FIND: {
                long productId = -1;
                try {
                    productId = Long.parseLong(pathSegments.get(1));
                } catch (Exception e) {
                    Cursor cur = null;
                    try {
                        cur = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (cur.moveToNext()) {
                            productId = cur.getLong(0);
                        } else {
                            throw new SQLException("Failed to insert row into " + uri + " - unknown product");
                        }
                    } finally {
                        try {
                            cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                Uri parentUri = ContentUris.withAppendedId(Product.CONTENT_URI, productId);
                initialValues.put(ConfigProduct.PRODUCT_ID, productId);
                rowId = db.insert("configProduct", null, initialValues);
                if (rowId > 0) {
                    Uri rowUri = ContentUris.withAppendedId(ConfigProduct.contentUri(parentUri), rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
            // Only the row and a target path are created here; the file content is written later
            // through openFile on the returned URI.
            case MEDIA_FIND: {
                long productId = -1;
                try {
                    productId = Long.parseLong(pathSegments.get(1));
                } catch (Exception e) {
                    Cursor cur = null;
                    try {
                        cur = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (cur.moveToNext()) {
                            productId = cur.getLong(0);
                        } else {
                            throw new SQLException("Failed to insert row into " + uri + " - unknown product");
                        }
                    } finally {
                        try {
                            cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                initialValues.put(Media.PRODUCT_ID, productId);
                // The file extension comes from the MIME type: "text/plain" gives ".txt", any
                // other type uses the part after its last "/" (for example, "image/jpeg" gives
                // ".jpeg"), and without a MIME type there is no extension.
                String ext = "";
                if (initialValues.containsKey(Media.MIME_TYPE)) {
                    if ("text/plain".equals(initialValues.getAsString(Media.MIME_TYPE)))
                        ext = ".txt";
                    else {
                        String[] st = initialValues.getAsString(Media.MIME_TYPE).split("\\/");
                        ext = "." + st[st.length-1];
                    }
                }
                // Each media row gets a new random file name in the app's external Pictures
                // directory; any "_data" value the caller passed is overwritten.
                initialValues.put(Media.MEDIA_FILE_NAME, new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), UUID.randomUUID().toString() + ext).getAbsolutePath()); 
                rowId = db.insert("media", null, initialValues);
                if (rowId > 0) {
                    // The row URI is product/{p}/media/{id}, which matches MEDIA_GET, so query,
                    // update, delete and openFile accept it.
                    Uri rowUri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
            // As with locations, the URI uses serverId when present, since CLASSIFICATION_GET
            // selects by serverId.
            case CLASSIFICATION_FIND: {
                rowId = db.insert("classification1", null, initialValues);
                if (rowId > 0) {
                    String serverId = initialValues.getAsString(Classification.SERVER_ID);
                    Uri rowUri = serverId != null ? Uri.withAppendedPath(Classification.CONTENT_URI, serverId) : ContentUris.withAppendedId(Classification.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
        }
        // Reached by match codes with no insert branch, such as PRODUCT_GET, LOCATION_GET and the
        // config and media item paths.
        throw new SQLException("unknown URI to insert " + uri);
    }


    @Override
    public boolean onCreate() {
        // Only creates the helper; returning true reports the provider as loaded.
        dbHelper = new DbHelper(getContext());
        return true;
    }

    /**
     * Builds one SQLiteQueryBuilder query per match code: fixed restrictions from the path go
     * through appendWhere, and the caller's projection, selection, arguments and sort order are
     * passed on. Unmatched codes throw UnsupportedOperationException, and an option or choice list
     * for an unknown serverId returns null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db;
        Cursor cur = null;
        db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<String> pathSegments = uri.getPathSegments();
        switch (uriMatcher.match(uri)) {
            case LOCATION_FIND: {
                qb.setTables("location");
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case LOCATION_GET: {
                qb.setTables("location");
                // appendWhereEscapeString adds the EAN segment as a quoted SQL string literal
                // rather than raw text.
                qb.appendWhere(Location.EAN + "= ");
                qb.appendWhereEscapeString(pathSegments.get(1));
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case MEDIA_GET : {
                // The "#" pattern limits this segment to digits. The trailing AND needs the
                // product clause that the fall-through appends below, or the where clause would
                // end in AND.
                qb.appendWhere(Media.ID + "=" + uri.getPathSegments().get(3) + " AND ");
            }
            // falls through: the product restriction is added below
            case MEDIA_FIND : {
                qb.setTables("media");
                long productId = -1;
                try {
                    productId = Long.parseLong(pathSegments.get(1));
                } catch (Exception e) {
                    Cursor prodc = null;
                    try {
                        prodc = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (prodc.moveToNext()) {
                            productId = prodc.getInt(0);
                        } else {
                            throw new SQLException("no such product " + uri);
                        }
                    } finally {
                        try {
                            prodc.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                // Together with the item case, product/42/media/5 gives the condition _id=5 AND
                // productId = 42.
                qb.appendWhere(Media.PRODUCT_ID + " = " + productId);

                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            
            case PRODUCT_GET: {
                // The join follows what the caller asks for. If the selection text or projection
                // mentions location, productLocation is LEFT JOINed; otherwise, if it mentions
                // classServerId or classId, classAssignments is INNER JOINed. When both are asked
                // for, the location join is used.
                boolean needLocation = (selection != null && selection.contains(Product.LOCATION));
                boolean needClassIds = (selection != null && (selection.contains(Product.CLASSIFICATION_SERVER_ID) || selection.contains(Product.CLASSIFICATION_ID)));
                for (String proj : projection != null ? projection : new String[0]) {
                    if (proj.equalsIgnoreCase(Product.CLASSIFICATION_SERVER_ID) || proj.equalsIgnoreCase(Product.CLASSIFICATION_ID)) {
                        needClassIds = true;
                    } else if (proj.equalsIgnoreCase(Product.LOCATION)) {
                        needLocation = true;
                    }
                }
                if (needLocation) {
                    // The LEFT JOIN keeps products that have no location and repeats a product
                    // once per location; the INNER JOIN below drops products without a class
                    // assignment and repeats a product once per assignment.
                    qb.setTables("product LEFT JOIN productLocation ON (product._id = productLocation.productId)");
                } else if (needClassIds) {
                    qb.setTables("product INNER JOIN classAssignments ON (product._id = classAssignments.productId)");
                } else {
                    qb.setTables("product");
                }
                try {
                    // This uses the same id rule as delete: product/42 gives _id=42, and
                    // product/mdc:... gives serverId='mdc:...'.
                    qb.appendWhere(Product.ID + "=" + Long.parseLong(pathSegments.get(1)));
                } catch (Exception e) {
                    qb.appendWhere(Product.SERVER_ID + "= ");
                    qb.appendWhereEscapeString(pathSegments.get(1));
                }
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PRODUCT_FIND: {
                boolean needLocation = (selection != null && selection.contains(Product.LOCATION));
                boolean needClassIds = (selection != null && (selection.contains(Product.CLASSIFICATION_SERVER_ID) || selection.contains(Product.CLASSIFICATION_ID)));
                for (String proj : projection != null ? projection : new String[0]) {
                    if (proj.equalsIgnoreCase(Product.CLASSIFICATION_SERVER_ID) || proj.equalsIgnoreCase(Product.CLASSIFICATION_ID)) {
                        needClassIds = true;
                    } else if (proj.equalsIgnoreCase(Product.LOCATION)) {
                        needLocation = true;
                    }
                }
                if (needLocation) {
                    // Same join choice as for a single product; call relies on these joins when it
                    // queries a product URI for its classifications or locations.
                    qb.setTables("product LEFT JOIN productLocation ON (product._id = productLocation.productId)");
                } else if (needClassIds) {
                    qb.setTables("product INNER JOIN classAssignments ON (product._id = classAssignments.productId)");
                } else {
                    qb.setTables("product");
                }
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case OPTION_FIND:
            case CHOICE_FIND: {
                // The rows returned are the related (toProduct) products of the parent, joined
                // through relatedproduct and filtered by the parent id and role ordinal.
                qb.setTables("product INNER JOIN relatedproduct ON (product._id = relatedproduct.toProduct)");
                long productId = -1;
                try {
                    productId = Long.parseLong(pathSegments.get(1));
                    qb.appendWhere(RelatedProduct.PRODUCT_FROM_ID + "=" + productId);
                } catch (Exception e) {
                    // A non-numeric parent is resolved by a nested PRODUCT_GET query on this
                    // provider; if that finds nothing, query returns null rather than an empty
                    // cursor.
                    Cursor _cur = query(Uri.withAppendedPath(Product.CONTENT_URI, pathSegments.get(1)), new String[]{Product.ID}, null, null, null);
                    try {
                        if (_cur != null && _cur.moveToFirst()) {
                            productId = _cur.getInt(0);
                            qb.appendWhere(RelatedProduct.PRODUCT_FROM_ID + " = " + productId);
                        } else {
                            return null;
                        }
                    } finally {
                        try {
                            _cur.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                qb.appendWhere(" AND " + RelatedProduct.ROLE + " = " + Integer.toString("option".equals(pathSegments.get(2)) ? RelatedProduct.Role.OPTION.ordinal() : RelatedProduct.Role.CHOICE.ordinal()));
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PRODUCT_CONFIG_FIND: {
                // Entries belong to the resolved product _id; an unknown serverId throws
                // SQLException.
                long productId = -1;
                try {
                    productId = Long.parseLong(pathSegments.get(1));
                    qb.appendWhere(ConfigProduct.PRODUCT_ID + " = " + productId);
                } catch (Exception e) {
                    Cursor prodc = null;
                    try {
                        prodc = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (prodc.moveToNext()) {
                            productId = prodc.getInt(0);
                            qb.appendWhere(ConfigProduct.PRODUCT_ID + " = " + productId);
                        } else {
                            throw new SQLException("no such product " + uri);
                        }
                    } finally {
                        try {
                            prodc.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                qb.setTables("configProduct");
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            // Segment 1 names the product and segment 3 the entry: a number selects the entry _id,
            // anything else its configType, e.g. product/42/config/weight gives product = 42 AND
            // configType = 'weight'. configId first holds the product id and is then reused for
            // the entry id.
            case PRODUCT_CONFIG_GET: {
                long configId = -1;
                try {
                    configId = Long.parseLong(pathSegments.get(1));
                    qb.appendWhere(ConfigProduct.PRODUCT_ID + " = " + configId + " AND ");
                } catch (Exception e) {
                    Cursor prodc = null;
                    try {
                        prodc = db.query("product", new String[]{Product.ID}, Product.SERVER_ID + " = ?", new String[]{pathSegments.get(1)}, null, null, null);
                        if (prodc.moveToNext()) {
                            configId = prodc.getInt(0);
                            qb.appendWhere(ConfigProduct.PRODUCT_ID + " = " + configId + " AND ");
                        } else {
                            throw new SQLException("no such product " + uri);
                        }
                    } finally {
                        try {
                            prodc.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                try {
                    configId = Long.parseLong(pathSegments.get(3));
                    qb.appendWhere(ConfigProduct.ID  + " = "+ configId);
                } catch (Exception e) {
                    qb.appendWhere(ConfigProduct.CONFIG_TYPE  + " = ");
                    qb.appendWhereEscapeString(pathSegments.get(3));
                }
                qb.setTables("configProduct");
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case CLASSIFICATION_FIND: {
                qb.setTables("classification1");
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case CLASSIFICATION_GET: {
                qb.setTables("classification1");
                qb.appendWhere(Classification.SERVER_ID + "= ");
                qb.appendWhereEscapeString(pathSegments.get(1));
                cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            default:
                throw new UnsupportedOperationException("query not supportd " + uri) ;
        }
        // Ties the cursor to the request URI so its observers hear the notifyChange calls made by
        // insert, update and delete.
        cur.setNotificationUri(getContext().getContentResolver(), uri);
        return cur;
    }

    /**
     * Updates the rows selected by the URI and returns their count; every handled case notifies
     * observers of the request URI at the end. Codes without a branch, such as option, choice and
     * class assignment paths, throw SQLException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        List<String> pathSegments = uri.getPathSegments();
        int result = -1;
        switch (uriMatcher.match(uri)) {
            case PRODUCT_FIND: {
                result = db.update("product", values, selection, selectionArgs);
                break;
            }
            // Same _id-or-serverId rule as delete and query; the caller's selection plays no part
            // for a single product.
            case PRODUCT_GET: {
                String[] where;
                String selectionToUse;
                try {
                    long id = Long.parseLong(pathSegments.get(1));
                    selectionToUse = Product.ID + "= ?";
                    where = new String[] {Long.toString(id)};
                } catch (Exception e) {
                    where = new String[] {pathSegments.get(1)};
                    selectionToUse = Product.SERVER_ID + "= ?";
                }
                result = db.update("product", values, selectionToUse, where);
                break;
            }
            case LOCATION_FIND: {
                result = db.update("location", values, selection, selectionArgs);
                break;
            }
            case LOCATION_GET: {
                // A single location is updated by EAN; selection and selectionArgs are not used.
                result = db.update("location", values, Location.EAN + "= ?", new String[] {pathSegments.get(1)});
                break;
            }
            case MEDIA_FIND: 
            case MEDIA_GET: {
                result = 0;
                Cursor cur = null;
                String[] projection = new String[] {Media.PRODUCT_ID, Media.ID};
                try {
                    // Rows come from this provider's media query, so the product restriction and
                    // any item id apply together with the caller's selection; each hit is updated
                    // by _id.
                    cur = query(uri, projection , selection, selectionArgs, null);
                    while (cur.moveToNext()) {
                        result += db.update("media", values, Media.ID + " = ?", new String[]{cur.getString(1)});
                    }
                } finally {
                    if (cur != null) {
                        try {
                            cur.close();
                        } catch (Exception ignore) {}
                    }
                }
                break;
            }
            case PRODUCT_CONFIG_GET: 
            case PRODUCT_CONFIG_FIND: {
                result = 0;
                String[] projection = new String[] {ConfigProduct.ID, ConfigProduct.PRODUCT_ID};

                Cursor cur = null;
                try {
                    // Each entry found by query is updated by _id, and its own
                    // product/{productId}/config/{id} URI is notified in addition to the request
                    // URI notified after the switch.
                    cur = query(uri, projection , selection, selectionArgs, null);
                    while (cur.moveToNext()) {
                        int curResult = db.update("configProduct", values, ConfigProduct.ID + " = ?", new String[]{cur.getString(0)});
                        result += curResult;
                        Uri parentUri = ContentUris.withAppendedId(Product.CONTENT_URI, cur.getLong(1));
                        Uri rowUri = ContentUris.withAppendedId(ConfigProduct.contentUri(parentUri), cur.getLong(0));
                        getContext().getContentResolver().notifyChange(rowUri, null);
                    }
                } finally {
                    try {
                        cur.close();
                    } catch (Exception ignore) {}
                }
                break;
            }
            case CLASSIFICATION_FIND: {
                result = db.update("classification1", values, selection, selectionArgs);
                break;
            }
            case CLASSIFICATION_GET: {
                result = db.update("classification1", values, Classification.SERVER_ID + "= ?", new String[] {pathSegments.get(1)});
                break;
            }
            default:
                throw new SQLException("Update not supported " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Computes, without writing, the operations that make a product's classifications or locations
     * match the given list, for the caller to apply as one batch. Returns null when URI_KEY is
     * absent or the method name is neither known value.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A missing URI key gives null for any method, while a key holding null throws
        // SQLException.
        if (!extras.containsKey(Operations.URI_KEY)) return null;
        Uri uri = (Uri)extras.getParcelable(Operations.URI_KEY);
        if (uri == null) throw new SQLException("missing arguments in call");
        if (Operations.UPDATE_CLASSIFICATION.equalsIgnoreCase(method)) {
            List<String> classificationIds = extras.getStringArrayList(Operations.CLASSIFICATIONS_KEY);
            if (classificationIds == null || uri == null) throw new SQLException("missing arguments in call");
            List<String> existing = new ArrayList<String>();
            Cursor _cur = null;
            ArrayList<ContentProviderOperation> ops = null;
            try {
                // Asking for classServerId makes the PRODUCT_GET query INNER JOIN
                // classAssignments, giving one row per current assignment of the product in uri.
                _cur = query(uri, new String[] {ClassAssignment.CLASSIFICATION_SERVER_ID}, null, null, null);
                ops = new ArrayList<ContentProviderOperation>();
                while (_cur.moveToNext()) {
                    existing.add(_cur.getString(0));
                }
            } finally {
                if (_cur != null) _cur.close();
            }
            // Each requested serverId not yet assigned must exist in classification1. Its _id and
            // serverId go into an insert on product/{p}/classasgmt, and an unknown serverId throws
            // before any operation is returned.
            for (String need : classificationIds) {
                if (!existing.contains(need)) {
                    Cursor cur = null;
                    try {
                        cur = query(Uri.withAppendedPath(Classification.CONTENT_URI, need), new String[]{Classification.ID, Classification.SERVER_ID}, null, null, null);
                        if (cur.moveToNext()) {
                            ops.add(ContentProviderOperation.newInsert(ClassAssignment.contentUri(uri))
                                    .withValue(ClassAssignment.CLASSIFICATION_ID, cur.getString(0))
                                    .withValue(ClassAssignment.CLASSIFICATION_SERVER_ID, cur.getString(1))
                                    .build());
                        } else {
                            throw new SQLException("unknown classification " + need);
                        }
                    } finally {
                        if (cur != null) cur.close();
                    }
                }
            }
            // Each current assignment missing from the request becomes a delete on the classasgmt
            // path, selected by classServerId; e.g. existing {A, B} and requested {B, C} give
            // insert C and delete A.
            for (String check : existing) {
                if (!classificationIds.contains(check)) {
                    ops.add(ContentProviderOperation.newDelete(ClassAssignment.contentUri(uri))
                            .withSelection(ClassAssignment.CLASSIFICATION_SERVER_ID + " = ?", new String[] {check})
                            .build());
                }
            }
            // The operation list is returned under the "operation" key and is empty when nothing
            // differs.
            Bundle result = new Bundle();
            result.putParcelableArrayList(Operations.CONTENT_PROVIDER_OPERATION_KEY, ops);
            return result;
        } else if (Operations.UPDATE_LOCATION.equalsIgnoreCase(method)) {
            List<String> locations = extras.getStringArrayList(Operations.LOCATIONS_KEY);
            if (locations == null || uri == null) throw new SQLException("missing arguments in call");
            List<String> existing = new ArrayList<String>();
            Cursor _cur = null;
            ArrayList<ContentProviderOperation> ops = null;
            try {
                // Asking for location makes the PRODUCT_GET query LEFT JOIN productLocation,
                // giving one row per location of the product.
                _cur = query(uri, new String[] {ProductLocation.LOCATION}, null, null, null);
                ops = new ArrayList<ContentProviderOperation>();
                while (_cur.moveToNext()) {
                    existing.add(_cur.getString(0));
                }
            } finally {
                if (_cur != null) _cur.close();
            }
            // Unlike classifications, requested locations are not looked up in the location table;
            // each value is written as given.
            for (String need : locations) {
                if (!existing.contains(need)) {
                    ops.add(ContentProviderOperation.newInsert(ProductLocation.contentUri(uri))
                            .withValue(ProductLocation.LOCATION, need)
                            .build());
                }
            }
            for (String check : existing) {
                if (!locations.contains(check)) {
                    ops.add(ContentProviderOperation.newDelete(ProductLocation.contentUri(uri))
                            .withSelection(ProductLocation.LOCATION + " = ?", new String[] {check})
                            .build());
                }
            }
            Bundle result = new Bundle();
            result.putParcelableArrayList(Operations.CONTENT_PROVIDER_OPERATION_KEY, ops);
            return result;
        } 
        return null;
    }
    
    /**
     * Looks up a location by its EAN through the content resolver, which reaches LOCATION_GET, and
     * returns its name, or "?" when no location matches.
     */
    public static String getLocationName(String locationId, Context ctx) { 
        Cursor _cur = null;
        try {
            Uri uri = Uri.withAppendedPath(Location.CONTENT_URI, locationId);
            _cur = ctx.getContentResolver().query(uri, new String[] {Location.NAME}, null, null, null);
            if (_cur.moveToNext()) {
                return _cur.getString(0);
            }
            return "?";
        } finally {
            try {
                _cur.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * openFileHelper queries the URI for its "_data" column and opens the file at that path, so
     * media item URIs, whose query returns the stored path, can be opened here.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode); 
    }
}
