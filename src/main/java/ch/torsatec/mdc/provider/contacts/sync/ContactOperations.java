/*
 * Queues Contacts provider operations for one raw contact into a shared BatchOperation, which is
 * executed later or whenever it grows past 100 entries. A new-contact instance first queues the
 * RawContacts insert and remembers its position so that later data-row inserts back-reference the
 * generated id. An existing-contact instance instead writes the known raw contact id into each
 * data row. Every add, update and delete method refills the one shared values map, then hands off
 * to a private helper that builds the operation, appends it and flushes the batch when needed.
 */
package ch.torsatec.mdc.provider.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import ch.torsatec.mdc.provider.sync.BatchOperation;

public final class ContactOperations {

	private static final String TAG = ContactOperations.class.getSimpleName();

	private final Context context;

	/**
	 * Index in the batch of this contact's RawContacts insert, taken before that insert is added;
	 * if the batch already held 3 operations it is 3. Data inserts use it as a back reference.
	 */
	private int backReference;

	/**
	 * Chooses how addInsertOp links data rows: by back reference when true, by rawContactId when
	 * false.
	 */
	private boolean isNewContact = false;

	/**
	 * Scratch map reused by every operation builder; methods clear it before filling, so nothing
	 * carries over between rows.
	 */
	private final ContentValues values = new ContentValues();

	/**
	 * Stays true only until the first data insert or update is queued, so at most that one data
	 * operation offers a yield point.
	 */
	private boolean mIsYieldAllowed = true;

	private final BatchOperation batchOperation;

	/**
	 * Set only by the existing-contact constructor; stays 0 for new contacts.
	 */
	private long rawContactId;

	private boolean isSyncOperation;

	public static ContactOperations createNewContact(Context context, String sourceId, String accountName, boolean isSync, BatchOperation batchOperation) {
		return new ContactOperations(context, sourceId, accountName, isSync, batchOperation);
	}

	public static ContactOperations updateExistingContact(Context context, long rawContactId, boolean isSync, BatchOperation batchOperation) {
		return new ContactOperations(context, rawContactId, isSync, batchOperation);
	}

	/**
	 * Shared setup only; queues nothing and links to no raw contact.
	 */
	public ContactOperations(Context context, boolean isSync, BatchOperation batchOperation) {
		this.isSyncOperation = isSync;
		this.context = context;
		this.batchOperation = batchOperation;
	}

	public ContactOperations(Context context, String sourceId, String accountName, boolean isSync, BatchOperation batchOperation) {
		this(context, isSync, batchOperation);
		if (batchOperation.size() > 100) {
			batchOperation.execute();
		}
		// Read before the add below, so it equals the index the RawContacts insert will occupy.
		this.backReference = batchOperation.size();
		this.isNewContact = true;
		this.values.put(RawContacts.SOURCE_ID, sourceId);
		this.values.put(RawContacts.ACCOUNT_TYPE, "ch.torsatec.account");
		this.values.put(RawContacts.ACCOUNT_NAME, accountName);
		batchOperation.add(newInsertCpo(RawContacts.CONTENT_URI, isSync, true).withValues(values).build());
	}

	public ContactOperations(Context context, long rawContactId, boolean isSync, BatchOperation batchOperation) {
		this(context, isSync, batchOperation);
		this.isNewContact = false;
		this.rawContactId = rawContactId;
	}	

	/**
	 * Queues nothing when fullName is empty; fullName goes to the family name and firstname to the
	 * given name, and DATA_SYNC2 is set only for a non-null key.
	 */
	public void addName(String fullName, String firstname, String muDataKey) {
		values.clear();
		if (!TextUtils.isEmpty(fullName)) {
			if (!TextUtils.isEmpty(firstname)) {
				// full name style
				values.put(StructuredName.FULL_NAME_STYLE, ContactsContract.FullNameStyle.WESTERN);
				values.put(StructuredName.FAMILY_NAME, fullName);
				values.put(StructuredName.GIVEN_NAME, firstname);
			} else {
				values.put(StructuredName.FAMILY_NAME, fullName);
			}
			if (muDataKey != null)
				values.put(StructuredName.SYNC2, muDataKey);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

			addInsertOp();
		}
	}

	/**
	 * Queues a work organization row only when both the key and the company are non-empty.
	 */
	public void addCompany(String company, String muDataKey) {
		values.clear();
		if (!TextUtils.isEmpty(muDataKey)) {
			if (!TextUtils.isEmpty(company)) {
				values.put(Organization.COMPANY, company);
				values.put(Organization.SYNC1, muDataKey);
				values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				values.put(Organization.TYPE, Organization.TYPE_WORK);
				addInsertOp();
			}
		}
	}

	public void addNote(String note) {
		values.clear();
		if (!TextUtils.isEmpty(note)) {
			values.put(Note.NOTE, note);
			values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			addInsertOp();
		}
	}

	/**
	 * muDataKey is stored as given, including null.
	 */
	public void addAddress(String address, int type, String muDataKey) {
		values.clear();
		if (!TextUtils.isEmpty(address)) {
			values.put(StructuredPostal.FORMATTED_ADDRESS, address);
			values.put(StructuredPostal.TYPE, type);
			values.put(StructuredPostal.SYNC1, muDataKey);
			values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

			addInsertOp();
		}
	}

	public void addPhone(String phone, int phoneType, String muDataKey) {
		values.clear();
		if (!TextUtils.isEmpty(phone)) {
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, phoneType);
			values.put(Phone.SYNC1, muDataKey);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

			addInsertOp();
		}
	}

	public void addEmail(String email, int emailType, String muDataKey) {
		values.clear();
		if (!TextUtils.isEmpty(email)) {
			values.put(Email.DATA, email);
			values.put(Email.TYPE, emailType);
			values.put(Email.SYNC1, muDataKey);
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);

			addInsertOp();
		}
	}

	/**
	 * Given name, prefix, middle name and suffix are explicitly nulled when not supplied, so stale
	 * parts do not survive a rename.
	 */
	public void updateName(Uri uri, String fullName, String firstName, String muDataKey) {
		values.clear();
		if (!TextUtils.isEmpty(fullName)) {
			if (!TextUtils.isEmpty(firstName)) {
				values.put(StructuredName.FAMILY_NAME, fullName);
				values.put(StructuredName.GIVEN_NAME, firstName);
			} else {
				values.put(StructuredName.FAMILY_NAME, fullName);
				values.putNull(StructuredName.GIVEN_NAME);
			}
			values.putNull(StructuredName.PREFIX);
			values.putNull(StructuredName.MIDDLE_NAME);
			values.putNull(StructuredName.SUFFIX);
			if (muDataKey != null)
				values.put(StructuredName.SYNC2, muDataKey);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

			addUpdateOp(uri);
		}
	}

	public void updateCompany(Uri uri, String newCompany, String newDataKey, String currentCompany, String currentDataKey) {
		values.clear();
		// TextUtils.equals treats two nulls as equal, so an unchanged null company and key produce
		// no operation.
		if (!TextUtils.equals(newCompany, currentCompany) || !TextUtils.equals(newDataKey, currentDataKey)) {
			values.put(Organization.COMPANY, newCompany);
			values.put(Organization.SYNC1, newDataKey);
			addUpdateOp(uri);
		}

	}

	public void updateNote(Uri uri, String newNote, String currentNote) {
		values.clear();
		if (!TextUtils.equals(newNote, currentNote)) {
			values.put(Note.NOTE, newNote);
			addUpdateOp(uri);
		}
	}

	public void updateAnyAddress(Uri uri, String newAddress, int newType, String currentAddress, int currentType) {
		values.clear();
		// Either a different text or a different type triggers a rewrite of both columns.
		if (!TextUtils.equals(newAddress, currentAddress) || newType != currentType) {
			values.put(StructuredPostal.FORMATTED_ADDRESS, newAddress);
			values.put(StructuredPostal.TYPE, newType);
			addUpdateOp(uri);
		}
	}

	/**
	 * Removes the whole data row at the given URI; values is not touched.
	 */
	public void deleteAnyAddress(Uri uri) {
		addDeleteOp(uri);
	}

	public void deleteCompany(Uri uri) {
		addDeleteOp(uri);
	}

	public void deleteNote(Uri uri) {
		addDeleteOp(uri);
	}

	public void updateGroupMembership(Uri uri, long newId, long currentId) {
		// Equal ids queue nothing and leave values uncleared.
		if (newId != currentId) {
			values.clear();
			values.put(GroupMembership.GROUP_ROW_ID, newId);
			addUpdateOp(uri);
		}
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public ContactOperations addGroupMembership(long id) {
		values.clear();
		values.put(GroupMembership.GROUP_ROW_ID, id);
		values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		addInsertOp();
		return this;
	}

	private void addInsertOp() {
		// An existing contact links the row directly; Phone.RAW_CONTACT_ID is the same column as
		// Data.RAW_CONTACT_ID.
		if (!isNewContact) {
			values.put(Phone.RAW_CONTACT_ID, rawContactId);
		}
		final ContentProviderOperation.Builder builder = newInsertCpo(Data.CONTENT_URI, isSyncOperation, mIsYieldAllowed).withValues(values);
		if (isNewContact) {
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference);
		}
		mIsYieldAllowed = false;
		batchOperation.add(builder.build());

		// The check runs after adding, so the flush happens once the batch reaches 101 operations;
		// a new contact's rows stay with its RawContacts insert so the back reference holds.
		if (!isNewContact && batchOperation.size() > 100) {
			Log.d(TAG, "insertOp: update, size = " + batchOperation.size());
			batchOperation.execute();
		}
	}

	private void addUpdateOp(Uri uri) {
		final ContentProviderOperation.Builder builder = newUpdateCpo(uri, isSyncOperation, mIsYieldAllowed).withValues(values);
		mIsYieldAllowed = false;
		batchOperation.add(builder.build());

		if (batchOperation.size() > 100) {
			Log.d(TAG, "updateOp: update, size = " + batchOperation.size());
			batchOperation.execute();
		}
	}

	private void addDeleteOp(Uri uri) {
		// Uses the current yield flag but, unlike inserts and updates, does not reset it.
		final ContentProviderOperation.Builder builder = newDeleteCpo(uri, isSyncOperation, mIsYieldAllowed);
		batchOperation.add(builder.build());

		if (batchOperation.size() > 100) {
			Log.d(TAG, "deleteOp: update, size = " + batchOperation.size());
			batchOperation.execute();
		}
	}

	public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean isSyncOperation, boolean yield) {
		return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(yield);
	}

	public static ContentProviderOperation.Builder newUpdateCpo(Uri uri, boolean isSyncOperation, boolean yield) {
		return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(yield);
	}

	public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean isSyncOperation, boolean yield) {
		return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri, isSyncOperation)).withYieldAllowed(yield);
	}

	/**
	 * Adds CALLER_IS_SYNCADAPTER=true only for sync operations; otherwise the URI is returned
	 * unchanged.
	 */
	private static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
		if (isSyncOperation) {
			return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}
		return uri;
	}
}
