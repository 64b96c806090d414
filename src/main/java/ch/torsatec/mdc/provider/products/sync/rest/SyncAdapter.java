/*
 * Pulls three data sets from a remote interface into the local product content provider, one after
 * another: locations, then product filters, then products. Each topic uses the same feed protocol
 * of begin update, repeated get updates and end update. The progress of each feed is kept as
 * account user data, so a run that stops midway resumes at the same step on the next run.
 * onPerformSync loops each topic's dispatcher until it returns false, and the dispatcher reads the
 * stored keys to pick the step. For products, media files are also downloaded over HTTP and stored
 * under each product.
 */
package ch.torsatec.mdc.provider.products.sync.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.common.mdcinterface.SyncStatus;
import ch.torsatec.common.mdcinterface.SyncTopic;
import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.products.sync.ProductManager;
import ch.torsatec.mdc.provider.sync.BatchOperation;
import ch.torsatec.mdc.provider.sync.DownloadUtil;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.sync.ProgressHelper;
import ch.torsatec.mdc.provider.sync.rest.RestUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;

import org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.LocationT;
import org.melmetra.lifestock.kernel.interface1.jmi1.MdcInterface_V1;
import org.melmetra.lifestock.kernel.interface1.jmi1.ProductFilterT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ProductT;
import org.valvivia.base.persistence.cci.PersistenceHelper;
import org.valvivia.kernel.jdo.ReducedJDOHelper;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

/**
 * Adapter zur Synchronisation
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = "ProductsSyncAdapter";

	/**
	 * Captures everything after "filename=" in a Content-Disposition header, quotes included. For
	 * example, "attachment; filename=a.pdf" yields a.pdf, and filename="a.pdf" yields "a.pdf" with
	 * its quotes.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile(
		"^.*filename\\s*=\\s*(.*)$"
    );

	/**
	 * Set by onSyncCanceled, which runs on a different thread from onPerformSync, so it is
	 * volatile. Every retry loop and every phase boundary reads it. It is reset at the end of each
	 * run.
	 */
	private volatile boolean cancelRequested = false;
	
	/**
	 * Used for system services, the content resolver, progress and notifications, and passed to
	 * every ProductManager and RestUtilities call.
	 */
	private final Context context;
	
	/**
	 * Erzeugt den Adapter mit automatischer Initialisierung
	 * 
	 * @param context Kontext der Anwendung
	 */
	public SyncAdapter(Context context) {
		// The true argument turns on automatic initialization in AbstractThreadedSyncAdapter, so
		// the adapter is asked to sync when the provider's syncable state is still unknown.
		super(context, true);
		this.context = context;
	}
	
	/**
	 * Runs one full sync on the sync thread. It checks for a pending cancel and for account
	 * migration, takes a Wi-Fi lock, pings the server, then drains the locations, product filters
	 * and products feeds in that order. Products come last, after the locations and filters are
	 * stored. Any exception ends the whole run. It is logged and stored under the
	 * "productsMessage" key, then reported either as a network failure with a deferral or as a
	 * processing failure with a user notification and a support submission.
	 */
	@Override
	public void onPerformSync(
        Account account, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult syncResult
    ) {
		// A cancel that arrives while no sync is running would otherwise be lost; this consumes it
		// by skipping exactly one run and clearing the flag.
		if(cancelRequested) {
			cancelRequested = false;
			Log.d(TAG, "sync canceled");
			return;
		}
		NotificationHelper.clear(context, 1);
		AccountManager am = AccountManager.get(context);
		// Nothing is synced for an account that still needs migrating. The run returns before any
		// progress is published or any lock is taken.
		if(TorsatecAccount.mustMigrate(am)) {
			Log.d(TAG, "not migrated");
			return;
		}
		// Declared outside the try so the finally block can release it. If an exception happens
		// before createWifiLock, it is still null, and the release in finally then fails silently.
		WifiManager.WifiLock wifiLock = null;
		try {
			ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_start_sync);
			Log.i(TAG, "Start Sync");
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			// A missing permission only costs the lock. The sync goes on without it instead of
			// failing.
			try {
				wifiLock.acquire();
			}
			catch(SecurityException e) {
				// not allowed to acquire wifi lock
				Log.i(TAG, "could not get WifiLock", e);
			}
			// A failed ping stops the run before any feed state is read or changed. Stored feed
			// progress is therefore left exactly as it was for the next attempt.
			RestUtilities.AuthResult authResult = RestUtilities.ping(context, "productsMessage");
			if(authResult != RestUtilities.AuthResult.OK) {
				Log.w(TAG, "Ping Canceled");
				syncResult.delayUntil = 30;
				return;
			}
			if(cancelRequested) {
				Log.d(TAG, "sync canceled");
				return;
			}
			{
				// Each call does one protocol step and returns true while another step is due. For
				// example: begin (true), update with more (true), final update (true), end
				// (false). A MUST_RESTART answer also returns true and starts over with begin.
				boolean loop = true;
				while(loop) {
					loop = syncLocations(account, am);
				}
			}
			if(cancelRequested) {
				Log.d(TAG, "sync canceled");
				return;
			}
			{
				boolean loop = true;
				while(loop) {
					loop = syncProductfilter(account, am);
				}
			}
			if(cancelRequested) {
				Log.d(TAG, "sync canceled");
				return;
			}
			{
				boolean loop = true;
				while(loop) {
					loop = syncProducts(account, syncResult, am);
				}
			}
		}
		catch(Exception e) {
			// Exceptions from any step land here, including a media download failure or a status
			// index outside SyncStatus.values(). Feed keys already written stay, so the next run
			// resumes from the last stored step.
			RestUtilities.log(TAG, e);
			am.setUserData(account, "productsMessage", "Exception: " + e.getMessage());
			// Network failures only defer the sync and show a progress message. Every other
			// failure also raises notification 1, the same id that is cleared at the start of each
			// run.
			if(RestUtilities.isNetworkFailure(e)) {
				ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_network_exception);
				syncResult.delayUntil = 30;
			}
			else {
				ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
				NotificationHelper.notifiyException(context, 1, R.string.product_sync_failed_title, e);
				SupportHelper.submitException(TAG, e);
			}
		}
		finally {
			// Clearing the flag here makes a cancel apply to the current run only.
			cancelRequested = false;
			try {
				wifiLock.release();
			}
			catch(Exception ew) {
				// nothing to do
			}
		}
	}

	/**
	 * Reads the locations feed state from account user data and dispatches one step. No
	 * "locationsSyncFeed" means begin. A feed with no sequence number means end, because the last
	 * update cleared it. A feed with a sequence number means fetch the next update page. It
	 * returns the chosen step's result, which tells the caller whether to loop again.
	 */
	private boolean syncLocations(
		Account account,
		AccountManager am
	) throws Exception {
		String lastSyncLocationsData = am.getUserData(account, "lastSyncLocations");
		// Absent keys fall back to defaults: epoch 0 for the last sync time, generation -1 and
		// sequence 0. A first sync therefore asks the server for everything.
		Date lastSyncTime = new Date(lastSyncLocationsData == null ? 0 : Long.parseLong(lastSyncLocationsData));
		String lastGenerationData = am.getUserData(account, "locationsGeneration");
		int lastGeneration = lastGenerationData == null ? -1
			: Integer.parseInt(lastGenerationData);
		String sequenceData = am.getUserData(account, "locationsCurrentSequenceNumber");
		int sequenceNumber = sequenceData == null ? 0 : Integer.parseInt(sequenceData);
		String feedIdData = am.getUserData(account, "locationsSyncFeed");
		// Clears the stored message at every step, so it only holds an exception text from a run
		// that failed after its last step started.
		am.setUserData(account, "productsMessage", null);
		boolean running = feedIdData != null;       // update in progress
		boolean terminate = feedIdData != null      // update in progress
 			        && sequenceData == null;    // all updates received
		// The three branches are exclusive. For example, feed "F" with sequence "3" goes to update
		// at page 3, and feed "F" with no sequence goes to end.
		if(!running) {
			return beginLocations(
				account,
				am
			);
		}
		else if(terminate) {
			return endLocations(
				feedIdData,
				account,
				am
			);
		}
		else {
			return updateLocations(
				feedIdData,
				lastGeneration,
				lastSyncTime,
				sequenceNumber,
				account,
				am
			);
		} 
	}

	/**
	 * Opens a new locations feed on the server. On OK it stores the feed id and sequence "0", so
	 * the next dispatcher call goes to update. It returns false on cancel or on any non-OK status,
	 * which ends the locations loop for this run without storing anything.
	 */
	private boolean beginLocations(
		Account account,
		AccountManager am
	) throws Exception {
		BeginUpdateParams params = Structures.create(
			BeginUpdateParams.class,
			Datatypes.member(BeginUpdateParams.Member.topic, SyncTopic.LOCATIONS.getCode())
        );
		// Each remote call is wrapped in begin and commit of the interface's unit of work and
		// retried on exception. It is tried at most four times in all, because tries goes 0, 1, 2
		// on the retried failures and the fourth failure (tries 3) rethrows.
		BeginUpdateResult beginUpdateResult = null;
		int tries = 0;
		boolean succeeded = false;
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				beginUpdateResult = mdcInterface.beginUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
			}
			catch(Exception e) {
				try {
					// The inner try/catch rethrows the original exception e in both paths once
					// retries are exhausted, so the caller sees the remote failure itself.
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		// If the cancel arrived during the retry loop, succeeded may be false and
		// beginUpdateResult null. Returning here keeps the status check below from reading it.
		if(cancelRequested) {
			return false;
		}
		// The numeric status is taken as an index into SyncStatus.values(). A value outside that
		// range throws, and the run ends in onPerformSync's exception handling.
		if(succeeded && SyncStatus.values()[beginUpdateResult.getStatus()] == SyncStatus.OK) {
			am.setUserData(account, "locationsSyncFeed", beginUpdateResult.getFeedId());
			am.setUserData(account, "locationsCurrentSequenceNumber", "0");
			ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_location_feed);
			return true;
		}
		else {
			ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
			Log.w(TAG, "beginUpdate failed ");
			return false;
		}
	}

	/**
	 * Closes the locations feed by sending every location id held locally. The server replies with
	 * the ids that are obsolete, and those are deleted in batches. On OK it clears the feed and
	 * stores the new generation and sync time, which the next run's updates send back. It returns
	 * false so the loop stops. On MUST_RESTART it clears the feed and sequence and returns true so
	 * the loop begins anew.
	 */
	private boolean endLocations(
		String feedId,
		Account account,
		AccountManager am
	) throws Exception {
		// The whole id set goes in one call here, unlike endProducts, which splits its ids into
		// chunks.
		List<String> knownIds = Arrays.asList(ProductManager.getLocationIds(context));
		EndUpdateParams params = Structures.create(
			EndUpdateParams.class,
		    Datatypes.member(EndUpdateParams.Member.feedId, feedId),
		    Datatypes.member(EndUpdateParams.Member.knownIds, knownIds)
        );
		EndUpdateResult endResult = null;
		int tries = 0;
		boolean succeeded = false;
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				endResult = mdcInterface.endUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
			}
			catch(Exception e) {
				try {
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		if(cancelRequested) {
			return false;
		}
		if(succeeded) {
			SyncStatus status = SyncStatus.values()[endResult.getStatus()];
			switch(status) {
				case OK:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_location_deletes, endResult.getObsoleteIds().size());
					// Deletes are gathered into a batch that is executed whenever it holds 50 or
					// more operations, and once after the loop for the remainder. For 120 obsolete
					// ids that is flushes at 50 and 100, then a final one with 20.
					BatchOperation batch = new BatchOperation(getContext().getContentResolver(), "ch.torsatec.content.product");
					for (String id : endResult.getObsoleteIds()){
						ProductManager.deleteLocation(context, account,id, batch);
						if (batch.size() >= 50) {
							batch.execute();
						}
					}
					batch.execute();
					// Clearing the feed id is what makes the next dispatcher call begin a new feed
					// instead of ending this one again.
					am.setUserData(account, "locationsSyncFeed", null);
					am.setUserData(account, "locationsGeneration", Integer.toString(endResult.getNewGeneration().intValue()));
					am.setUserData(account, "lastSyncLocations", Long.toString(endResult.getNewSyncTime().getTime()));
					return false;
				case MUST_RESTART:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_server_requests_restart);
					am.setUserData(account, "locationsCurrentSequenceNumber", null);
					am.setUserData(account, "locationsSyncFeed", null);
					return true;
				default:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
					Log.w(TAG, "getUpdates failed ");
					return false;
			}
		}
		ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
		Log.w(TAG, "endUpdate failed ");
		return false;
	}

	/**
	 * Fetches one page of location updates for the open feed, sending the locale, the stored
	 * generation, the last sync time and the current sequence number. Each location is matched
	 * locally by its EAN and either updated or added. OK_WITH_MORE stores the next sequence number
	 * so the following call fetches the next page. OK clears the sequence so the following call
	 * goes to end. Both return true.
	 */
	private boolean updateLocations(
		String feedId,
		int lastGeneration,
		Date lastSyncTime,
		int sequenceNumber,
		Account account,
		AccountManager am
	) throws Exception {
		GetUpdatesParams params = Structures.create(
			GetUpdatesParams.class,
		    Datatypes.member(GetUpdatesParams.Member.locale, Locale.getDefault().toString()),
		    Datatypes.member(GetUpdatesParams.Member.feedId, feedId),
		    Datatypes.member(GetUpdatesParams.Member.lastGeneration, lastGeneration),
		    Datatypes.member(GetUpdatesParams.Member.lastSyncTime, lastSyncTime),
		    Datatypes.member(GetUpdatesParams.Member.sequenceNumber, sequenceNumber)
        );
		GetUpdatesResult updateResult = null;
		int tries = 0;
		boolean succeeded = false;
		// The two assignments to succeeded and the size log sit inside the try. If getLocations()
		// throws there, the call counts as a failed attempt and is retried like a remote failure.
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				updateResult = mdcInterface.getUpdates(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
				Log.d(TAG, "got " + updateResult.getLocations().size() + " locations");
				succeeded = true;
			}
			catch(Exception e) {
				try {
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		if(cancelRequested) {
			return false;
		}
		if(succeeded) {
			SyncStatus status = SyncStatus.values()[updateResult.getStatus()];
			switch(status) {
				case OK:
				case OK_WITH_MORE:
					BatchOperation batch = new BatchOperation(getContext().getContentResolver(), "ch.torsatec.content.product");
					List<LocationT> locations = updateResult.getLocations();
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_locations, locations.size(), updateResult.getNextSequenceNumber());
					for (LocationT location : locations){
						// A positive lookup result is taken as an existing row, so updateLocation
						// is used. Zero or below adds a new row.
						if (ProductManager.lookupLocation(getContext(), location.getEan()) > 0){
							ProductManager.updateLocation(getContext(), account, location, batch);
						}
						else{
							ProductManager.addLocation(getContext(), account, location, batch);
						}
						if (batch.size() >= 50) {
							batch.execute();
						}
					}
					batch.execute();
					// Only the next sequence number decides where the following page starts. It is
					// read only for OK_WITH_MORE, so an OK page leaves no number behind.
					if(status == SyncStatus.OK) {
						am.setUserData(account, "locationsCurrentSequenceNumber", null);
					}
					else {
						am.setUserData(account, "locationsCurrentSequenceNumber", Integer.toString(updateResult.getNextSequenceNumber().intValue()));
					}
					return true;
				// The server discards the open feed. Clearing both keys sends the dispatcher back
				// to begin, while rows already written stay in the provider.
				case MUST_RESTART:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_server_requests_restart);
					am.setUserData(account, "locationsCurrentSequenceNumber", null);
					am.setUserData(account, "locationsSyncFeed", null);
					return true;
				default:
				case SERVER_ERROR:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
					Log.w(TAG, "getUpdates failed ");
					return false;
			}
		}
		ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
		Log.w(TAG, "getUpdates failed ");
		return false;
	}

	/**
	 * Same dispatcher as syncLocations, for product filters. It uses its own
	 * productfilter-prefixed keys, so the two feeds keep separate feed ids, sequence numbers,
	 * generations and sync times.
	 */
	private boolean syncProductfilter(
		Account account,
		AccountManager am
	) throws Exception {
		String lastSyncProductfilterData = am.getUserData(account, "lastSyncProductfilter");
		Date lastSyncTime = new Date(lastSyncProductfilterData == null ? 0 : Long.parseLong(lastSyncProductfilterData));
		String lastGenerationData = am.getUserData(account, "productfilterGeneration");
		int lastGeneration = lastGenerationData == null ? -1
			: Integer.parseInt(lastGenerationData);
		String sequenceData = am.getUserData(account, "productfilterCurrentSequenceNumber");
		int sequenceNumber = sequenceData == null ? 0 : Integer.parseInt(sequenceData);
		String feedIdData = am.getUserData(account, "productfilterSyncFeed");
		am.setUserData(account, "productsMessage", null);
		boolean running = feedIdData != null;       // update in progress
		boolean terminate = feedIdData != null      // update in progress
 			        && sequenceData == null;    // all updates received
		if(!running) {
			return beginProductfilter(
				account,
				am
			);
		}
		else if(terminate) {
			return endProductfilter(
				feedIdData,
				account,
				am
			);
		}
		else {
			return updateProductfilter(
				feedIdData,
				lastGeneration,
				lastSyncTime,
				sequenceNumber,
				account,
				am
			);
		} 
	}

	/**
	 * Opens a product filter feed on the server, with the same retry and status handling as
	 * beginLocations. On OK it stores the feed id and sequence "0".
	 */
	private boolean beginProductfilter(
		Account account,
		AccountManager am
	) throws Exception {
		BeginUpdateParams params = Structures.create(
			BeginUpdateParams.class,
			Datatypes.member(BeginUpdateParams.Member.topic, SyncTopic.PRODUCT_FILTERS.getCode())
        );
		BeginUpdateResult beginUpdateResult = null;
		int tries = 0;
		boolean succeeded = false;
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				beginUpdateResult = mdcInterface.beginUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
			}
			catch(Exception e) {
				try {
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		if(cancelRequested) {
			return false;
		}
		if(succeeded && SyncStatus.values()[beginUpdateResult.getStatus()] == SyncStatus.OK) {
			am.setUserData(account, "productfilterSyncFeed", beginUpdateResult.getFeedId());
			am.setUserData(account, "productfilterCurrentSequenceNumber", "0");
			ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_productfilter_feed);
			return true;
		}
		else {
			ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
			Log.w(TAG, "beginUpdate failed ");
			return false;
		}
	}

	/**
	 * Closes the product filter feed by sending all local filter ids in one call. It deletes the
	 * obsolete ids the server returns, in batches of 50, and on OK stores the new generation and
	 * sync time.
	 */
	private boolean endProductfilter(
		String feedId,
		Account account,
		AccountManager am
	) throws Exception {
		List<String> knownIds = Arrays.asList(ProductManager.getProductfilterIds(context));
		EndUpdateParams params = Structures.create(
			EndUpdateParams.class,
		    Datatypes.member(EndUpdateParams.Member.feedId, feedId),
		    Datatypes.member(EndUpdateParams.Member.knownIds, knownIds)
        );
		EndUpdateResult endResult = null;
		int tries = 0;
		boolean succeeded = false;
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				endResult = mdcInterface.endUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
			}
			catch(Exception e) {
				try {
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		if(cancelRequested) {
			return false;
		}
		if(succeeded) {
			SyncStatus status = SyncStatus.values()[endResult.getStatus()];
			// OK ends the loop by returning false after storing the state. MUST_RESTART resets the
			// feed and returns true. Any other status returns false and leaves the feed open, so a
			// later run retries the end step.
			switch(status) {
				case OK:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_productfilter_deletes, endResult.getObsoleteIds().size());
					BatchOperation batch = new BatchOperation(getContext().getContentResolver(), "ch.torsatec.content.product");
					for (String id : endResult.getObsoleteIds()){
						ProductManager.deleteProductfilter(context, account,id, batch);
						if (batch.size() >= 50) {
							batch.execute();
						}
					}
					batch.execute();
					am.setUserData(account, "productfilterSyncFeed", null);
					am.setUserData(account, "productfilterGeneration", Integer.toString(endResult.getNewGeneration().intValue()));
					am.setUserData(account, "lastSyncProductfilter", Long.toString(endResult.getNewSyncTime().getTime()));
					return false;
				case MUST_RESTART:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_server_requests_restart);
					am.setUserData(account, "productfilterCurrentSequenceNumber", null);
					am.setUserData(account, "productfilterSyncFeed", null);
					return true;
				default:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
					Log.w(TAG, "getUpdates failed ");
					return false;
			}
		}
		ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
		Log.w(TAG, "endUpdate failed ");
		return false;
	}

	/**
	 * Fetches one page of product filter updates. Filters are matched locally by their id rather
	 * than by EAN, then updated or added in batches of 50. The sequence number is advanced or
	 * cleared as in updateLocations.
	 */
	private boolean updateProductfilter(
		String feedId,
		int lastGeneration,
		Date lastSyncTime,
		int sequenceNumber,
		Account account,
		AccountManager am
	) throws Exception {
		GetUpdatesParams params = Structures.create(
			GetUpdatesParams.class,
		    Datatypes.member(GetUpdatesParams.Member.locale, Locale.getDefault().toString()),
		    Datatypes.member(GetUpdatesParams.Member.feedId, feedId),
		    Datatypes.member(GetUpdatesParams.Member.lastGeneration, lastGeneration),
		    Datatypes.member(GetUpdatesParams.Member.lastSyncTime, lastSyncTime),
		    Datatypes.member(GetUpdatesParams.Member.sequenceNumber, sequenceNumber)
        );
		GetUpdatesResult updateResult = null;
		int tries = 0;
		boolean succeeded = false;
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				updateResult = mdcInterface.getUpdates(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
				Log.d(TAG, "got " + updateResult.getProductFilters().size() + " productFilter");
				succeeded = true;
			}
			catch(Exception e) {
				try {
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		if(cancelRequested) {
			return false;
		}
		if(succeeded) {
			SyncStatus status = SyncStatus.values()[updateResult.getStatus()];
			switch(status) {
				case OK:
				case OK_WITH_MORE:
					BatchOperation batch = new BatchOperation(getContext().getContentResolver(), "ch.torsatec.content.product");
					List<ProductFilterT> productfilters = updateResult.getProductFilters();
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_productfilter, productfilters.size(), updateResult.getNextSequenceNumber());
					for (ProductFilterT productFilter : productfilters){
						// The lookup uses the filter id. A result above zero means a row exists
						// and is updated.
						if (ProductManager.lookupProductfilter(getContext(), productFilter.getId()) > 0){
							ProductManager.updateProductfilter(getContext(), account, productFilter, batch);
						}
						else{
							ProductManager.addProductfilter(getContext(), account, productFilter, batch);
						}
						if (batch.size() >= 50) {
							batch.execute();
						}
					}
					batch.execute();
					if(status == SyncStatus.OK) {
						am.setUserData(account, "productfilterCurrentSequenceNumber", null);
					}
					else {
						am.setUserData(account, "productfilterCurrentSequenceNumber", Integer.toString(updateResult.getNextSequenceNumber().intValue()));
					}
					return true;
				case MUST_RESTART:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_server_requests_restart);
					am.setUserData(account, "productfilterCurrentSequenceNumber", null);
					am.setUserData(account, "productfilterSyncFeed", null);
					return true;
				default:
				case SERVER_ERROR:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
					Log.w(TAG, "getUpdates failed ");
					return false;
			}
		}
		ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
		Log.w(TAG, "getUpdates failed ");
		return false;
	}

	/**
	 * Same dispatcher as syncLocations, for products, with products-prefixed keys. syncResult is
	 * passed down so product inserts, updates and deletes are counted in the platform's sync
	 * statistics.
	 */
	private boolean syncProducts(
		Account account,
		SyncResult syncResult,
		AccountManager am
	) throws Exception {
		String lastSyncProductsData = am.getUserData(account, "lastSyncProducts");
		Date lastSyncTime = new Date(lastSyncProductsData == null ? 0 : Long.parseLong(lastSyncProductsData));
		String lastGenerationData = am.getUserData(account, "productsGeneration");
		int lastGeneration = lastGenerationData == null ? -1
			: Integer.parseInt(lastGenerationData);
		// Seeing sequence "0" right after beginProducts sends the dispatcher to update, not end,
		// because only a missing value means end.
		String sequenceData = am.getUserData(account, "productsCurrentSequenceNumber");
		int sequenceNumber = sequenceData == null ? 0 : Integer.parseInt(sequenceData);
		String feedIdData = am.getUserData(account, "productsSyncFeed");
		am.setUserData(account, "productsMessage", null);
		boolean running = feedIdData != null;       // update in progress
		boolean terminate = feedIdData != null      // update in progress
 			        && sequenceData == null;    // all updates received
		if(!running) {
			return beginProducts(
				account,
				am
			);
		}
		else if(terminate) {
			return endProducts(
				feedIdData,
				account,
				syncResult,
				am
			);
		}
		else {
			return updateProducts(
				feedIdData,
				lastGeneration,
				lastSyncTime,
				sequenceNumber,
				account,
				syncResult,
				am
			);
		} 
	}

	/**
	 * Fetches one page of product updates and writes each product, then downloads every media file
	 * the product lists. Unlike the other topics, the batch is executed after each product,
	 * because retrieveMedia needs the product's URI. A failed media download throws out of this
	 * method before the sequence number is stored, so the next run fetches the same page again.
	 */
	private boolean updateProducts(
		String feedId,
		int lastGeneration,
		Date lastSyncTime,
		int sequenceNumber,
		Account account,
		SyncResult syncResult,
		AccountManager am
	) throws Exception {
		GetUpdatesParams params = Structures.create(
			GetUpdatesParams.class,
		    Datatypes.member(GetUpdatesParams.Member.locale, Locale.getDefault().toString()),
		    Datatypes.member(GetUpdatesParams.Member.feedId, feedId),
		    Datatypes.member(GetUpdatesParams.Member.lastGeneration, lastGeneration),
		    Datatypes.member(GetUpdatesParams.Member.lastSyncTime, lastSyncTime),
		    Datatypes.member(GetUpdatesParams.Member.sequenceNumber, sequenceNumber)
        );
		GetUpdatesResult updateResult = null;
		int tries = 0;
		boolean succeeded = false;
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				updateResult = mdcInterface.getUpdates(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
				Log.d(TAG, "got " + updateResult.getProducts().size() + " products");
				succeeded = true;
			}
			catch(Exception e) {
				try {
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		if(cancelRequested) {
			return false;
		}
		if(succeeded) {
			SyncStatus status = SyncStatus.values()[updateResult.getStatus()];
			switch(status) {
				case OK:
				case OK_WITH_MORE:
					BatchOperation batch = new BatchOperation(getContext().getContentResolver(), "ch.torsatec.content.product");
					List<ProductT> products = updateResult.getProducts();
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_products, products.size(), updateResult.getNextSequenceNumber());

					// Each product adds one to syncResult.stats.numUpdates, whether it was added
					// or updated.
					for (ProductT product : products){
						Uri productUri;
						if (ProductManager.lookupProduct(getContext(), product.getProductId()) > 0){
							productUri = ProductManager.updateProduct(getContext(), account, product, batch);
						}
						else{
							productUri = ProductManager.addProduct(getContext(), account, product, batch);
						}
						batch.execute(); // must execute to get media mapped to correct product
						// lastSyncTime is the time stored for the feed, not per media item.
						// retrieveMedia replaces it with epoch 0 when no local copy of the media
						// exists.
						for (String mediaId : product.getMediaIds()){
							retrieveMedia(context, mediaId, productUri, lastSyncTime);
						}
						syncResult.stats.numUpdates++;
					}
					// The per-product execute leaves this batch empty after the loop. This final
					// call only flushes anything queued after the last product's execute.
					batch.execute();
					if(status == SyncStatus.OK) {
						am.setUserData(account, "productsCurrentSequenceNumber", null);
					}
					else {
						am.setUserData(account, "productsCurrentSequenceNumber", Integer.toString(updateResult.getNextSequenceNumber().intValue()));
					}
					return true;
				case MUST_RESTART:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_server_requests_restart);
					am.setUserData(account, "productsCurrentSequenceNumber", null);
					am.setUserData(account, "productsSyncFeed", null);
					return true;
				default:
				case SERVER_ERROR:
					ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
					Log.w(TAG, "getUpdates failed ");
					return false;
			}
		}
		ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
		Log.w(TAG, "getUpdates failed ");
		return false;
	}

	/**
	 * Closes the products feed by sending the known server ids in chunks of 5000, one endUpdate
	 * per chunk. Obsolete ids in each OK reply are deleted and counted in the sync statistics. The
	 * generation and sync time are stored from the last chunk's result. It returns false when
	 * done. It returns true on MUST_RESTART, after clearing the feed and sequence keys.
	 */
	private boolean endProducts(
		String feedId,
		Account account,
		SyncResult syncResult,
		AccountManager am
	)  throws Exception {
		// The id list is fixed before the chunking starts. Deletes done for one chunk do not
		// change which ids later chunks send.
		List<String> serverIds = Arrays.asList(ProductManager.getServerIds(getContext()));
		int sublistStart = 0;
		EndUpdateResult endUpdateResult = null;
		int sublistEnd = sublistStart;
		// known ids are sent in chunks; at least one call is needed to close the feed
		while (sublistEnd < serverIds.size() || endUpdateResult == null){
			// With 12000 ids the chunks are [0,5000), [5000,10000) and [10000,12000), which is
			// three calls. With no ids, one call with an empty list is still made, because
			// endUpdateResult is null on the first pass.
			sublistEnd = Math.min(serverIds.size(), sublistEnd + 5000);
			Log.d(TAG, "sublist " + sublistStart + " / " + sublistEnd + " tot: " + serverIds.size());

			EndUpdateParams params = Structures.create(
				EndUpdateParams.class,
			    Datatypes.member(EndUpdateParams.Member.feedId, feedId),
			    Datatypes.member(EndUpdateParams.Member.knownIds, serverIds.subList(sublistStart, sublistEnd))
	        );
			int tries = 0;
			boolean succeeded = false;
			while(!succeeded && !cancelRequested) {
				try {
					MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
					PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
					PersistenceHelper.currentUnitOfWork(pm).begin();
					endUpdateResult = mdcInterface.endUpdate(params);
					PersistenceHelper.currentUnitOfWork(pm).commit();
					succeeded = true;
				}
				catch(Exception e) {
					try {
						if(tries++ < 3) {
							ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
							Log.w(TAG, "got Exception, retrying...");
						}
						else {
							throw e;
						}
					}
					catch(Exception ee) {
						throw e;
					}
				}
			}
			// A cancel between chunks returns without clearing the feed, so the next run repeats
			// the end step from the first chunk.
			if(cancelRequested) {
				return false;
			}

			// Only OK lets the chunk loop continue, through the break below. MUST_RESTART and
			// other statuses return at once, leaving later chunks unsent.
			if(succeeded) {
				SyncStatus status = SyncStatus.values()[endUpdateResult.getStatus()];
				switch(status) {
					case OK:
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_product_deletes, endUpdateResult.getObsoleteIds().size());
						BatchOperation batch = new BatchOperation(getContext().getContentResolver(), "ch.torsatec.content.product");
						// Deletes are flushed whenever the batch reaches 50 operations, and once
						// after the loop. Each deleted product counts as one update in the sync
						// statistics.
						for (String obsoleteId : endUpdateResult.getObsoleteIds()){
							ProductManager.deleteProduct(getContext(), account, obsoleteId, batch);
							syncResult.stats.numUpdates++;
							if (batch.size() >= 50) {
								batch.execute();
							}
						}
						batch.execute();
						break;
					case MUST_RESTART:
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_server_requests_restart);
						am.setUserData(account, "productsCurrentSequenceNumber", null);
						am.setUserData(account, "productsSyncFeed", null);
						return true;
					default:
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
						Log.w(TAG, "getUpdates failed ");
						return false;
				}
			}

			// The next chunk starts where this one ended, so no id is sent twice and none is
			// skipped.
			sublistStart = sublistEnd;
		}
		// Reached only after every chunk returned OK. endUpdateResult then holds the last chunk's
		// reply, and its generation and sync time become the baseline for the next feed.
		am.setUserData(account, "productsSyncFeed", null);
		am.setUserData(account, "productsGeneration", Integer.toString(endUpdateResult.getNewGeneration().intValue()));
		am.setUserData(account, "lastSyncProducts", Long.toString(endUpdateResult.getNewSyncTime().getTime()));
		
		Log.w(TAG, "endUpdate ok ");
		return false;
	}

	/**
	 * Opens a products feed on the server, with the same four-attempt retry as the other begin
	 * methods. On OK it stores the feed id and sequence "0" and returns true. Cancel or any other
	 * status returns false and stores nothing.
	 */
	private boolean beginProducts(
		Account account,
		AccountManager am
	) throws Exception {
		BeginUpdateParams params = Structures.create(
			BeginUpdateParams.class,
			Datatypes.member(BeginUpdateParams.Member.topic, SyncTopic.PRODUCTS.getCode())
        );
		BeginUpdateResult beginUpdateResult = null;
		int tries = 0;
		boolean succeeded = false;
		while(!succeeded && !cancelRequested) {
			try {
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				beginUpdateResult = mdcInterface.beginUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				succeeded = true;
			}
			catch(Exception e) {
				try {
					if(tries++ < 3) {
						ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else {
						throw e;
					}
				}
				catch(Exception ee) {
					throw e;
				}
			}
		}
		if(cancelRequested) {
			return false;
		}
		if(succeeded && SyncStatus.values()[beginUpdateResult.getStatus()] == SyncStatus.OK) {
			am.setUserData(account, "productsSyncFeed", beginUpdateResult.getFeedId());
			am.setUserData(account, "productsCurrentSequenceNumber", "0");
			ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_got_product_feed);
			return true;
		}
		else {
			ProgressHelper.publishProgress(context, R.string.product_provider_name, R.string.progress_processing_exception);
			Log.w(TAG, "beginUpdate failed ");
			return false;
		}
	}

	/**
	 * Downloads one media item for a product and stores it as a row under the product's media URI.
	 * When the server returns content, rows with the same serverId are deleted first, so each
	 * mediaId has at most one row per product. A 304 keeps the existing row. Any other status
	 * throws an IOException, which ends the whole sync run.
	 */
	private static void retrieveMedia(Context context, String mediaId, Uri forProduct, Date lastSync) throws Exception {
		Uri mediaUri = Products.Media.contentUri(forProduct);
		Cursor cursor = null;
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection connection = null;
		try {
			// Only checks whether a row with this serverId exists under the product. The _data
			// column is not read.
			cursor = context.getContentResolver().query(mediaUri, new String[]{"_data"}, "serverId = ? ",  new String[]{mediaId}, null);
			// With no local row, the date is reset to epoch 0, so the download is not limited by
			// the feed's last sync time.
			if (!cursor.moveToNext()){
				// not cached. load anew
				lastSync = new Date(0);
			}
		}
		finally{
			// Close errors are ignored so they cannot hide the result of the query.
			try{cursor.close();}catch(Exception e){};
			cursor = null;
		}

		Log.d(TAG, "load " + mediaUri + " lastUpdated: " + lastSync);
		try{
			// The connection is built from the mediaId and the chosen date. The response code
			// alone decides the branch below.
			connection = DownloadUtil.createMediaConnection(mediaId, lastSync, context);
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK){
				// The old row goes before the insert, so a failure after this point leaves no row
				// for the mediaId. The next download then uses epoch 0 and fetches it in full.
				context.getContentResolver().delete(mediaUri, "serverId = ? ",  new String[]{mediaId});

				String mimeType = connection.getContentType();
				String disposition = connection.getHeaderField("Content-Disposition");
				// A missing header is matched as an empty string, which fails the pattern and
				// keeps the default name "Datei".
				Matcher m = FILENAME_PATTERN.matcher(disposition == null ? "" : disposition);
				String filename = "Datei";
				if(m.matches()) {
					filename = m.group(1);
				}
				ContentValues values = new ContentValues();
				values.put("serverId", mediaId);
				values.put("mimeType", mimeType);
				values.put("name", filename);
				// The row is inserted with its metadata first. The body is then written through
				// the output stream the resolver opens for the new row's URI.
				Uri newUri = context.getContentResolver().insert(mediaUri, values);
				out = context.getContentResolver().openOutputStream(newUri);
				in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				int bytesread;
				// Copies the body in 4096-byte reads until read returns -1 at end of stream. Each
				// write uses only the bytes actually read.
				while ((bytesread = in.read(buffer)) != -1) {
					out.write(buffer,0,bytesread);
				}
			}
			else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED){
				// OK. Nothing to do.
			}
			else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND){
				// A 404 takes the same path as any other unexpected status. It throws, and the
				// rest of the page and the sequence step are not stored.
				Log.w(TAG, "Status " + responseCode + " while downloading " + mediaId);
				throw new IOException("Status " + responseCode + " while downloading media");
			}
			else{
				Log.w(TAG, "Status " + responseCode + " while downloading " + mediaId);
				throw new IOException("Status " + responseCode + " while downloading media");
			}
		}
		finally {
			// Each close is wrapped on its own, so a null or failed resource does not stop the
			// others from being released. This covers a stream that was never opened on a 304.
			try {
				connection.disconnect();
			} catch(Exception e) {}
			try {
				out.close();
			} catch(Exception e) {}
			try {
				in.close();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Called by the platform on a different thread while onPerformSync may still be running. It
	 * only sets the flag, which the running sync reads at its next check, so a remote call in
	 * progress finishes first.
	 */
	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();
		cancelRequested = true;
		Log.d(TAG, "cancel requested");
	}

}
