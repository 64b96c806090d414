/*
 * Loads one order from the content resolver in the background and gathers it into an OrderData
 * value. doInBackground reads the order row first. It then uses the order's partner id to find the
 * matching device contact and collect its postal address and phone numbers. After that it lists
 * the order's media rows and takes the newest non-canceled contract date as the last report time.
 * The nested query classes pair each projection with the column indexes read from it, so the two
 * must stay in step, and every cursor opened on the way is closed in the finally block.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contracts.Contracts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Takes the order URI as its only execute argument and produces an OrderData, or null when nothing
 * can be loaded.
 */
public class LoadDisposedOrderTask extends AsyncTask<Uri, Void, LoadDisposedOrderTask.OrderData> {

    private final static String TAG = LoadDisposedOrderTask.class.getSimpleName();

    /**
     * Used to reach the content resolver and passed on when resolving the resource name; it is
     * held for the task's whole life.
     */
    private final Context context;

    public LoadDisposedOrderTask(Context context) {
        this.context = context;
    }

    @Override
    protected OrderData doInBackground(final Uri... uris) {
        // Only the first URI is read and any further arguments are ignored; a null URI ends the
        // task with a null result.
        final Uri orderUri = uris[0];
        if (null == orderUri) {
            Log.d(TAG, "URI null");
            return null;
        }
        Log.d(TAG, "start loading " + orderUri);
        // Declared before the try so the finally block can reach each one; a cursor left null by
        // an early return simply fails its close, and that failure is swallowed.
        Cursor orderCursor = null;
        Cursor contactCursor = null;
        Cursor contactDetailCursor = null;
        Cursor mediaCursor = null;
        Cursor contractCursor = null;
        try {
            orderCursor = context.getContentResolver().query(orderUri, OrderQuery.PROJ, null, null, null);
            // Only the first order row is used; an empty result returns null, which callers
            // receive as the sign that no such order exists.
            if (!orderCursor.moveToNext()) {
                Log.w(TAG, "no order found " + orderUri);
                return null;
            }
            String partnerName;
            String orderName = orderCursor.getString(OrderQuery.COL_NAME);
            Date orderDate;
            // Kept as a boxed Double so a NULL plannedDurationHrs column stays null instead of
            // turning into 0.0.
            Double plannedDuration = null;
            if (!orderCursor.isNull(OrderQuery.COL_PLANNED_DURATION)) {
                plannedDuration = orderCursor.getDouble(OrderQuery.COL_PLANNED_DURATION);
            }
            String serverId = orderCursor.getString(OrderQuery.COL_SERVER_ID);
            final String partnerId = orderCursor.getString(OrderQuery.COL_PARTNER_ID);
            String partnerAddress = null;
            String customerReference;
            String relatedProductName;
            String resourceName = null;
            List<String> phoneNumbers = new ArrayList<String>();

            // Looks up contact data rows whose raw contact source id equals the order's partner
            // id; only the first matching row supplies the name and the contact id.
            contactCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, ContactQuery.PROJECTION, "sourceid = ?", new String[]{partnerId}, null);
            if (contactCursor.moveToNext()) {
                partnerName = contactCursor.getString(ContactQuery.COL_DISPLAY_NAME);

                long contactId = contactCursor.getLong(ContactQuery.COL_CONTACT_ID);
                // Fetches every data row of that contact; address and phone rows are told apart by
                // mime type, and for phones the type column holds the kind of number.
                contactDetailCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, ContactDetailQuery.PROJECTION, "contact_id=? ",
                        new String[]{ Long.toString(contactId)}, null);
                while (contactDetailCursor.moveToNext()) {
                    String mimeType = contactDetailCursor.getString(ContactDetailQuery.COL_MIMETYPE);
                    int type = contactDetailCursor.getInt(ContactDetailQuery.COL_TYPE);
                    if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // If the contact has several postal addresses, each one overwrites the
                        // last, so the final row in cursor order is kept.
                        partnerAddress = contactDetailCursor.getString(ContactDetailQuery.COL_TEXT);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // every number except work fax numbers
                        if (Phone.TYPE_MOBILE == type) {
                            phoneNumbers.add(contactDetailCursor.getString(ContactDetailQuery.COL_TEXT));
                        } else if (Phone.TYPE_FAX_WORK != type) {
                            phoneNumbers.add(contactDetailCursor.getString(ContactDetailQuery.COL_TEXT));
                        }
                    }
                }
            } else {
                // Placeholder name used when no contact carries the partner id; the phone list
                // then stays empty.
                partnerName = "???";
                partnerAddress = null;
            }

            relatedProductName = orderCursor.isNull(OrderQuery.COL_RELATED_PRODUCT_NAME) ? null : orderCursor.getString(OrderQuery.COL_RELATED_PRODUCT_NAME);
            customerReference = orderCursor.isNull(OrderQuery.COL_CUSTOMER_REFERENCE) ? null : orderCursor.getString(OrderQuery.COL_CUSTOMER_REFERENCE);
            if (!orderCursor.isNull(OrderQuery.COL_RESOURCE_ID)) {
                // Only resolved when the order has a resource id; otherwise resourceName stays
                // null.
                resourceName = Configuration.getResourceName(orderCursor.getString(OrderQuery.COL_RESOURCE_ID), context);
            }
            // The order date is stored as epoch milliseconds and becomes the scheduled date of the
            // result.
            orderDate = new Date(orderCursor.getLong(OrderQuery.COL_ORDER_DATE));

            // Media rows live under a URI derived from the order URI; each media URI below appends
            // the row id to it, so row id 7 gives mediasUri/7.
            final Uri mediasUri = Configuration.Media.contentUri(orderUri);
            mediaCursor = context.getContentResolver().query(mediasUri,
                    new String[]{"_id", "name", "mimeType", "_data", "serverId", "isDetails"}, null, null, null);
            // Sized from the row count up front and filled in cursor order, so the array holds
            // exactly one entry per media row.
            MediaData[] medias = new MediaData[mediaCursor.getCount()];
            int idx = 0;
            while (mediaCursor.moveToNext()) {
                Uri mediaUri = ContentUris.withAppendedId(mediasUri, mediaCursor.getLong(0));
                String mediaName = mediaCursor.getString(1);
                String mimeType = mediaCursor.getString(2);
                String path = mediaCursor.getString(3);
                String mediaServerId = mediaCursor.getString(4);
                // isDetails is true only when the stored value is exactly 1; 0, 2 or any other
                // value gives false.
                boolean isDetails = mediaCursor.getInt(5) == 1;
                medias[idx++] = new MediaData(mediaName, mediaUri, mimeType, path, mediaServerId, isDetails);
            }

            // Contracts are matched on the order's server id, not its URI, and canceled ones are
            // excluded by comparing against the enum ordinal. Sorting descending puts the newest
            // contractDate1 first, so with dates 5 and 9 the row with 9 is read.
            contractCursor = context.getContentResolver().query(Contracts.Contract.CONTENT_URI, new String[]{"contractDate1"},
                    "orderId = ? AND contractState <> ?",
                    new String[]{serverId, Integer.toString(Contracts.Contract.ContractState.CANCELED.ordinal())}, "contractDate1 desc");
            // Stays null when the order has no non-canceled contract.
            Date lastReportAt = null;
            if (contractCursor.moveToNext()) {
                lastReportAt = new Date(contractCursor.getLong(0));
            }

            Log.d(TAG, "done loading " + orderUri);
            // Phone numbers are copied into an array in the order the detail cursor returned them.
            return new OrderData(orderUri, serverId, orderName, partnerName, partnerId, partnerAddress, phoneNumbers.toArray(new String[0]), relatedProductName, customerReference, resourceName, orderDate, plannedDuration, lastReportAt, medias);

        } finally {
            // Each close is wrapped on its own so that one null or failing cursor cannot keep the
            // remaining ones from being closed.
            try {
                orderCursor.close();
            } catch (Exception ignored) {
            }
            try {
                contactCursor.close();
            } catch (Exception ignored) {
            }
            try {
                contactDetailCursor.close();
            } catch (Exception ignored) {
            }
            try {
                mediaCursor.close();
            } catch (Exception ignored) {
            }
            try {
                contractCursor.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Carries the loaded order to the caller through getters only; the arrays it returns are the
     * same instances it was built with, so changes made to them show through.
     */
    public static class OrderData {
        private final Uri orderUri;
        private final String name;
        private final String serverId;
        private final String partnerName;
        private final String partnerId;
        private final String relatedProductName;
        private final String customerReference;
        private final String resourceName;
        /**
         * Filled from the order's orderDate column.
         */
        private final Date scheduledDate;
        private final String partnerAddress;
        private final Double plannedDuration;
        private final String[] phoneNumbers;
        private final MediaData[] medias;
        private Date lastReportAt;

        /**
         * Parameter order differs from field order, with serverId before name and the address
         * before the phones, so callers must follow this signature rather than the field list.
         */
        protected OrderData(Uri orderUri, String serverId, String name, String partnerName, String partnerId, String partnerAddress, String[] phoneNumbers, String relatedProductName, String customerReference,
                            String resourceName, Date scheduledDate, Double plannedDuration, Date lastReportAt, MediaData[] medias) {
            this.lastReportAt = lastReportAt;
            this.orderUri = orderUri;
            this.serverId = serverId;
            this.name = name;
            this.partnerName = partnerName;
            this.partnerId = partnerId;
            this.partnerAddress = partnerAddress;
            this.relatedProductName = relatedProductName;
            this.customerReference = customerReference;
            this.resourceName = resourceName;
            this.scheduledDate = scheduledDate;
            this.phoneNumbers = phoneNumbers;
            this.plannedDuration = plannedDuration;
            this.medias = medias;
        }

        public Uri getOrderUri() {
            return orderUri;
        }

        public String getServerId() {
            return serverId;
        }

        public String getName() {
            return name;
        }

        public String getPartnerName() {
            return partnerName;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getRelatedProductName() {
            return relatedProductName;
        }

        public String getCustomerReference() {
            return customerReference;
        }

        public String getResourceName() {
            return resourceName;
        }

        public Date getScheduledDate() {
            return scheduledDate;
        }

        public String getPartnerAddress() {
            return partnerAddress;
        }

        public String[] getPhoneNumbers() {
            return phoneNumbers;
        }

        public Double getPlannedDuration() {
            return plannedDuration;
        }

        public Date getLastReportAt() {
            return lastReportAt;
        }

        public MediaData[] getMedias() {
            return medias;
        }
    }

    private static final class OrderQuery {
        /**
         * The position in this array is the column index, so the COL_ constants below must change
         * with it.
         */
        static final String[] PROJ = new String[]{"groupServerId", "_id", "name", "orderDate",
                "partnerId", "resourceId", "serverId", "plannedDurationHrs", "customerReference", "relatedProductName"};

        static final int COL_GROUP_ID = 0;
        static final int COL_ID = 1;
        static final int COL_NAME = 2;
        static final int COL_ORDER_DATE = 3;
        static final int COL_PARTNER_ID = 4;
        static final int COL_RESOURCE_ID = 5;
        static final int COL_SERVER_ID = 6;
        static final int COL_PLANNED_DURATION = 7;
        static final int COL_CUSTOMER_REFERENCE = 8;
        static final int COL_RELATED_PRODUCT_NAME = 9;
    }

    private static final class ContactQuery {
        /**
         * Reads the alternative form of the display name and the contact id that feeds the detail
         * query; SOURCE_ID is the column the selection filters on.
         */
        static final String[] PROJECTION = new String[]{Contacts._ID, Contacts.DISPLAY_NAME_ALTERNATIVE, Data.CONTACT_ID, RawContacts.SOURCE_ID};

        static final int COL_DISPLAY_NAME = 1;
        static final int COL_CONTACT_ID = 2;
        static final int COL_SOURCE_ID = 3;
    }

    private static final class ContactDetailQuery {
        /**
         * For both mime types read here, DATA1 holds the address text or phone number and DATA2
         * holds its type.
         */
        static final String[] PROJECTION = new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.CONTACT_ID};

        static final int COL_MIMETYPE = 0;
        static final int COL_TEXT = 1;
        static final int COL_TYPE = 2;
        static final int COL_CONTACT_ID = 3;
    }

}
