/*
 * Synchronizes the platform contacts of one account with a remote server through a begin, update
 * and end protocol. onPerformSync calls syncContacts in a loop until it returns false.
 * syncContacts reads the saved progress from the account's user data and picks a phase:
 * beginContacts, updateContacts or endContacts. Each phase calls the server inside a unit of work,
 * retrying failed calls, and then writes the user data that picks the next phase. The cancel flag
 * set by onSyncCanceled is checked between steps. After a finished loop, a background task
 * separates merged contacts.
 */
package ch.torsatec.mdc.provider.contacts.sync.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import ch.torsatec.common.mdcinterface.SyncStatus;
import ch.torsatec.common.mdcinterface.SyncTopic;
import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.contacts.sync.ContactManager;
import ch.torsatec.mdc.provider.sync.BatchOperation;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.sync.ProgressHelper;
import ch.torsatec.mdc.provider.sync.rest.RestUtilities;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.jdo.PersistenceManager;

import org.melmetra.lifestock.kernel.interface1.jmi1.AccountT;
import org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.MdcInterface_V1;
import org.valvivia.base.persistence.cci.PersistenceHelper;
import org.valvivia.kernel.jdo.ReducedJDOHelper;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

/**
 * SyncAdapter implementation for syncing contacts to the platform contacts
 * provider.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "ContactsSyncAdapter";

	private final Context context;

	/**
	 * Written by onSyncCanceled and read by the thread that runs onPerformSync; volatile makes the
	 * write visible there. It stays set until a sync resets it, so a cancel that arrives while no
	 * sync runs makes the next sync return at once.
	 */
	private volatile boolean cancelRequested = false;

	public SyncAdapter(Context context) {
		super(context, true /* autoInitialize */);
		this.context = context;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResults) {

		// Consumes a pending cancel: the flag is reset so that only this one sync run is skipped.
		if (cancelRequested) {
			cancelRequested = false;
			Log.d(TAG, "sync canceled");
			return;
		}

		// Notification id 1 is the same id the catch block below uses for failures, so a new
		// attempt removes the old failure notice.
		NotificationHelper.clear(context, 1);
		
		AccountManager am = AccountManager.get(context);
		
		// Until the account has been migrated, no phase runs and no user data is touched.
		if ( TorsatecAccount.mustMigrate(am)) {
			Log.d(TAG,"not migrated");
			return;
		}

		// Locks are thread specific. Therefore the lock must be taken and
		// released within the same thread.
		WifiManager.WifiLock wifiLock = null;

		try {
			ProgressHelper.publishProgress(context,
					R.string.contact_provider_name,
					R.string.progress_start_sync);
			Log.i(TAG, "Start Sync");

			// Get a WiFi lock to ensure it does not go to sleep during the sync
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					TAG);
			// Without the WiFi permission, acquire throws SecurityException; the sync goes on
			// without the lock and wifiLock stays non-null, so the finally block still tries to
			// release it.
			try {
				wifiLock.acquire();
			} catch (SecurityException e1) {
				Log.i(TAG, "could not get WifiLock", e1);
			}

			// Any result other than OK ends the sync before any server phase runs; the
			// contactsMessage key is passed along with the context.
			if (RestUtilities.ping(context,
					"contactsMessage") != RestUtilities.AuthResult.OK) {
				Log.w(TAG, "Ping Canceled");
				return;
			}

			if (cancelRequested) {
				Log.d(TAG, "sync canceled");
				return;
			}

			// the sync is organized as a loop
			boolean cont = true;
			// Each pass runs one phase. For a sync from scratch, the passes go begin, update (once
			// per page), end. After end, the loop stops.
			while (cont) {
				cont = syncContacts(account, syncResults, am);
			}
			// Runs only when the loop finished without an exception; it runs asynchronously, so
			// onPerformSync returns without waiting for it.
			new ContactSeparator().execute(context);

		} catch (Exception e) {
			RestUtilities.log(TAG, e);
			// The error text is kept under contactsMessage; syncContacts clears that key at the
			// start of each phase.
			am.setUserData(account, "contactsMessage",
					"Exception: " + e.getMessage());
			if (!RestUtilities.isNetworkFailure(e)) {
				ProgressHelper.publishProgress(context,
						R.string.contact_provider_name,
						R.string.progress_processing_exception);
				SupportHelper.submitException(TAG, e);
				NotificationHelper.notifiyException(context, 1,
						R.string.contact_sync_failed_title, e);
			} else {
				ProgressHelper.publishProgress(context,
						R.string.contact_provider_name,
						R.string.progress_network_exception);
				// Network failures are not reported as errors; the sync manager is asked to hold
				// off further syncs for this account by setting delayUntil to 30.
				syncResults.delayUntil = 30;
			}
		} finally {
			// Reset on every exit path, so a cancel aimed at this run does not skip the next one.
			cancelRequested = false;
			try {
				if (wifiLock != null)
					wifiLock.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * this is called in a loop until it returns false
	 * 
	 * @return true if the action must be repeated
	 */
	private boolean syncContacts(Account account, SyncResult syncResults,
			AccountManager am) throws Exception {

		// Missing keys take defaults: no last sync time gives 0, the epoch; no generation gives
		// -1; no sequence number gives 0.
		String lastSyncContactsString = am.getUserData(account,
				"lastSyncContacts");
		long lastSyncContacts = lastSyncContactsString != null ? Long
				.parseLong(lastSyncContactsString) : 0;
		Date lastSyncTime = new Date(lastSyncContacts);

		String lastGenerationString = am.getUserData(account,
				"contactsGeneration");
		int lastGeneration = lastGenerationString != null ? Integer
				.parseInt(lastGenerationString) : -1;

		String currentSequenceNumberString = am.getUserData(account,
				"contactsCurrentSequenceNumber");
		int currentSequenceNumber = currentSequenceNumberString != null ? Integer
				.parseInt(currentSequenceNumberString) : 0;

		String feedId = am.getUserData(account,
				"contactsSyncFeed");
		
		am.setUserData(account, "contactsMessage", null);
		
		boolean hasFeedId = feedId != null;

		// True when a feed exists but no sequence number is stored. updateContacts leaves that
		// state after the last page, so this routes to endContacts.
		boolean hasMoreSequenceNumbers = hasFeedId
				&& (currentSequenceNumberString == null);

		// Phase choice from stored state: no feed means begin. A feed with a sequence number, for
		// example "0" after begin or "5" after a partial page, means update. A feed without one
		// means end.
		if (!hasFeedId) {
			return beginContacts(account, am);
		} else if (hasMoreSequenceNumbers) {
			return endContacts(feedId, account, syncResults, am);
		} else {
			return updateContacts(feedId, lastGeneration, lastSyncTime,
					currentSequenceNumber, account, syncResults, am);
		}
	}

	private boolean updateContacts(String feedId, int lastGeneration,
			Date lastSyncTime, int currentSequenceNumber, Account account,
			SyncResult syncResults, AccountManager am) {

		// The server is asked for changes since lastGeneration and lastSyncTime, starting at page
		// currentSequenceNumber of this feed.
		final GetUpdatesParams request = Structures.create(
						GetUpdatesParams.class,
						Datatypes.member(
								org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.locale,
								Locale.getDefault().toString()),
						Datatypes.member(
								org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.feedId,
								feedId),

						Datatypes.member(
								org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.lastGeneration,
								lastGeneration),
						Datatypes.member(
								org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.lastSyncTime,
								lastSyncTime),
						Datatypes.member(
								org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.sequenceNumber,
								currentSequenceNumber));

		GetUpdatesResult updates = null;
		boolean success = false;
		short retryCount = 0;
		// retryCount is checked before it is incremented, so failures 1 to 3 are retried and the
		// fourth rethrows. That gives at most four attempts. A cancel stops the retries, leaving
		// success false.
		while (!success && !cancelRequested) {
		try {
			MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
			PersistenceManager persistenceManager = ReducedJDOHelper.getPersistenceManager(mdcInterface);
			PersistenceHelper.currentUnitOfWork(persistenceManager).begin();
			updates = mdcInterface.getUpdates(request);
			PersistenceHelper.currentUnitOfWork(persistenceManager).commit();
			success = true;
			Log.d(TAG, "got " + updates.getAccounts().size() + " accounts");
		} catch (Exception e) {
			if (retryCount++ >= 3)
				throw e;
			ProgressHelper.publishProgress(context, R.string.contact_provider_name, R.string.progress_retrying);
			Log.w(TAG, "got Exception, retrying...");
		}
		}
		if (cancelRequested) {
			return false;
		} else if (success) {
			// The status code is used as an index into SyncStatus.values(), so it must match the
			// enum order; a code out of range throws, and onPerformSync catches it.
			SyncStatus status = SyncStatus.values()[updates.getStatus()];
			switch (status) {
			case OK:
			case OK_WITH_MORE:
				// Update the local contacts database with the response
				final BatchOperation batchOperation = new BatchOperation(
						getContext().getContentResolver(),
						RawContacts.CONTENT_URI.getAuthority());
				List<AccountT> accounts = updates.getAccounts();
				
				ProgressHelper.publishProgress(context, R.string.contact_provider_name, R.string.progress_got_accounts,
						accounts.size(), updates.getNextSequenceNumber());

				// An account is matched to a local raw contact by its server account id; a
				// positive row id means it exists and is updated, otherwise it is added.
				for (AccountT accountT : accounts) {
					long rawContactId = ContactManager.lookupRawContact(
							getContext(), accountT.getAccountId());
					if (rawContactId > 0) {
						// Update existing contact
						ContactManager.updateContact(getContext(), account,
								accountT, batchOperation);
					} else {
						// Add new contact
						ContactManager.addContact(getContext(), account,
								accountT, batchOperation);
					}
					// Executed once per account, so each contact's operations are applied before
					// the next account is looked up.
					batchOperation.execute();
					syncResults.stats.numUpdates++;
				}

				// OK clears the sequence number, so the next pass goes to endContacts.
				// OK_WITH_MORE stores the next page number, so the next pass calls updateContacts
				// again.
				if (status == SyncStatus.OK) {
					am.setUserData(account,
							"contactsCurrentSequenceNumber",
							null);
				} else {
					// another call must be done
					am.setUserData(account,
							"contactsCurrentSequenceNumber",
							Integer.toString(updates.getNextSequenceNumber()));
				}
				return true;

			// Clearing both the sequence number and the feed sends the next pass back to
			// beginContacts, so the whole protocol starts over.
			case MUST_RESTART: {
				ProgressHelper.publishProgress(context, R.string.contact_provider_name, R.string.progress_server_requests_restart);
				am.setUserData(account,
						"contactsCurrentSequenceNumber",
						null);
				am.setUserData(account, "contactsSyncFeed",
						null);
				// take it again immediately
				return true;
			}

			case SERVER_ERROR:
			// Any other status ends the loop but leaves feed and sequence number unchanged, so the
			// next sync resumes at this same page.
			default: {
				ProgressHelper.publishProgress(context,
						R.string.contact_provider_name,
						R.string.progress_processing_exception);
				Log.w(TAG,"getUpdates failed ");
				return false;
			}
			}
		} else {
			ProgressHelper
			.publishProgress(context,
					R.string.contact_provider_name,
					R.string.progress_processing_exception);
			Log.w(TAG,"getUpdates failed ");
			return false;
		}
	}

	private boolean endContacts(String feedId, Account account,
			SyncResult syncResults, AccountManager am) {
		// Every server id held locally is sent, and the server answers with the ids among them
		// that are obsolete.
		String[] serverIds = ContactManager.getServerIds(getContext());
		EndUpdateParams endUpdate = Structures.create(
				EndUpdateParams.class,
				Datatypes
						.member(
								org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateParams.Member.feedId,
								feedId),
				Datatypes
						.member(
								org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateParams.Member.knownIds,
								Arrays.<String> asList(serverIds)));

		EndUpdateResult end = null;
		boolean success = false;
		short retryCount = 0;
		while (!success && !cancelRequested) {
		try {
			MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
			PersistenceManager persistenceManager = ReducedJDOHelper.getPersistenceManager(mdcInterface);
			PersistenceHelper.currentUnitOfWork(persistenceManager).begin();
			end = mdcInterface.endUpdate(endUpdate);
			PersistenceHelper.currentUnitOfWork(persistenceManager).commit();
			success = true;
		} catch (Exception e) {
			if (retryCount++ >= 3)
				throw e;
			ProgressHelper.publishProgress(context, R.string.contact_provider_name, R.string.progress_retrying);
			Log.w(TAG, "got Exception, retrying...");
		}
		}
		if (cancelRequested) {
			return false;
		} else if (success) {
			SyncStatus status = SyncStatus.values()[end.getStatus()];
			switch (status) {
			case OK:

				// Update the local contacts database with the response
				ProgressHelper.publishProgress(context,
						R.string.contact_provider_name,
						R.string.progress_got_contact_deletes, end
								.getObsoleteIds().size());

				final BatchOperation batchOperation = new BatchOperation(
						getContext().getContentResolver(),
						RawContacts.CONTENT_URI.getAuthority());

				// Deletions are only queued here and applied together by the single execute below.
				for (String id : end.getObsoleteIds()) {
					ContactManager.deleteContact(getContext(), account, id,
							batchOperation);
					syncResults.stats.numUpdates++;
				}
				// A sync adapter should batch operations on multiple contacts,
				// because it will make a dramatic performance difference.
				batchOperation.execute();
				// Clearing the feed with no sequence number stored makes the next sync start again
				// at beginContacts. The new generation and sync time become the lastGeneration and
				// lastSyncTime of that sync's getUpdates request.
				am.setUserData(account, "contactsSyncFeed",
						null);
				am.setUserData(account,
						"contactsGeneration",
						Integer.toString(end.getNewGeneration()));
				am.setUserData(account, "lastSyncContacts",
						Long.toString(end.getNewSyncTime().getTime()));
				// End is the final phase, so false stops the loop in onPerformSync.
				return false;

			case MUST_RESTART: {
				ProgressHelper.publishProgress(context, R.string.contact_provider_name, R.string.progress_server_requests_restart);
				am.setUserData(account,
						"contactsCurrentSequenceNumber",
						null);
				am.setUserData(account, "contactsSyncFeed",
						null);
				// take it again immediately
				return true;
			}

			case SERVER_ERROR:
			// Feed and generation stay as they were, so the next sync calls endContacts again.
			default: {
				ProgressHelper.publishProgress(context,
						R.string.contact_provider_name,
						R.string.progress_processing_exception);
				Log.w(TAG,"getUpdates failed ");
				return false;
			}
			}
		} else {
			ProgressHelper
					.publishProgress(context,
							R.string.contact_provider_name,
							R.string.progress_processing_exception);
			Log.w(TAG, "endUpdate failed ");
			return false;
		}
	}

	private boolean beginContacts(Account account, AccountManager am) {
		// If the local contacts cannot be prepared, the loop stops before any server call and no
		// feed is stored.
		if (!ContactManager.initContacts(getContext()))
			return false;

		BeginUpdateParams beginUpdate = Structures.create(
				BeginUpdateParams.class,
				Datatypes
						.member(
								org.melmetra.lifestock.kernel.interface1.cci2.BeginUpdateParams.Member.topic,
								SyncTopic.CONTACTS.getCode()));

		BeginUpdateResult begin = null;
		boolean success = false;
		short retryCount = 0;
		while (!success && !cancelRequested) {
		try {
			MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
			PersistenceManager persistenceManager = ReducedJDOHelper.getPersistenceManager(mdcInterface);
			PersistenceHelper.currentUnitOfWork(persistenceManager).begin();
			begin = mdcInterface.beginUpdate(beginUpdate);
			PersistenceHelper.currentUnitOfWork(persistenceManager).commit();
			success = true;
		} catch (Exception e) {
			if (retryCount++ >= 3)
				throw e;
			ProgressHelper.publishProgress(context, R.string.contact_provider_name, R.string.progress_retrying);
			Log.w(TAG, "got Exception, retrying...");
		}
		}
		if (cancelRequested) {
			return false;
		} else if (success) {
			SyncStatus status = SyncStatus.values()[begin.getStatus()];
			switch (status) {
			case OK:
				am.setUserData(account,
						"contactsSyncFeed",
						begin.getFeedId());
				// Storing "0" rather than leaving the key empty matters: syncContacts then sees a
				// feed with a sequence number and runs updateContacts from page 0 instead of
				// endContacts.
				am.setUserData(account,
						"contactsCurrentSequenceNumber",
						"0");
				ProgressHelper.publishProgress(context, R.string.contact_provider_name, R.string.progress_got_contact_feed);
				return true;

			case SERVER_ERROR:
			// No feed is stored, so the next sync calls beginContacts again.
			default:
				ProgressHelper
						.publishProgress(context,
								R.string.contact_provider_name,
								R.string.progress_processing_exception);
				Log.w(TAG,"beginUpdate failed ");
				return false;
			}
		} else {
			ProgressHelper
					.publishProgress(context,
							R.string.contact_provider_name,
							R.string.progress_processing_exception);
			Log.w(TAG,"beginUpdate failed ");
			return false;
		}
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();
		// Only sets the flag; the sync thread sees it at the start of onPerformSync, before the
		// loop, inside each retry loop and after each server call.
		cancelRequested = true;
		Log.d(TAG, "cancel requested");
	}

	private static class ContactSeparator extends
			AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			try {
				// params[0] is the context passed to execute in onPerformSync. Failures are logged
				// and reported here because nothing waits on this task's result.
				ContactManager.separateMergedContacts(params[0]);
			} catch (Exception e) {
				Log.w(TAG, "separating contacts failed", e);
		        SupportHelper.submitException(TAG, e);
			}
			return null;
		}

	}
}
