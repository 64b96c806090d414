/*
 * Pulls configuration data from the remote MDC interface into the local content provider and
 * pushes local data back to it. performSync is the main entry point. It skips the run while the
 * last successful sync is within the refresh period. Otherwise it fetches the business and
 * contract types, reconciles them with the local rows, drains the order-group feed and then the
 * order feed, submits stored location points, and finally records the server's sync time. The feed
 * loops are resumable state machines whose feed id, sequence number, generation and last sync time
 * live in the account's user data, so an interrupted run continues from the last stored page.
 * submitLocalOrder is a separate entry point that creates one locally made order on the server.
 */
package ch.torsatec.mdc.provider.config.sync.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import ch.torsatec.common.mdcinterface.Status;
import ch.torsatec.common.mdcinterface.SyncStatus;
import ch.torsatec.common.mdcinterface.SyncTopic;
import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.config.sync.ConfigManager;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.products.sync.rest.SyncToServer;
import ch.torsatec.mdc.provider.sync.BatchOperation;
import ch.torsatec.mdc.provider.sync.DownloadUtil;
import ch.torsatec.mdc.provider.sync.ProgressHelper;
import ch.torsatec.mdc.provider.sync.rest.RestUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;

import org.melmetra.lifestock.kernel.interface1.cci2.CreateOrderParams;
import org.melmetra.lifestock.kernel.interface1.cci2.SubmitLocationTraceParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.ContractTypeT;
import org.melmetra.lifestock.kernel.interface1.jmi1.CreateOrderResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetConfigParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetConfigResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesResult;
import org.melmetra.lifestock.kernel.interface1.jmi1.MdcInterface_V1;
import org.melmetra.lifestock.kernel.interface1.jmi1.MediaInfoT;
import org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupT;
import org.melmetra.lifestock.kernel.interface1.jmi1.OrderT;
import org.valvivia.base.persistence.cci.PersistenceHelper;
import org.valvivia.kernel.jdo.ReducedJDOHelper;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

/**
 * Instances keep no sync state of their own besides the context; every progress marker is stored
 * as account user data, so a new instance picks up the same feeds where the previous one left
 * them.
 */
public class SyncConfig {

	private static final String TAG = SyncConfig.class.getSimpleName();

	/**
	 * Period used when a refresh is forced: a config sync younger than one minute is still treated
	 * as current.
	 */
	private static final long MIN1 = 60000L;
	private static final long MIN15 = 900000L;
	/**
	 * 21,600,000 ms. Location points are submitted only once the oldest stored point is at least
	 * this old.
	 */
	private static final long HOURS6 = 6 * 60 * 60 * 1000L;
	/**
	 * The greedy leading .* anchors on the last "filename" followed by optional spaces and an
	 * equals sign, and captures everything after it to the end of the header, quotes and trailing
	 * parameters included.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile("^.*filename\\s*=\\s*(.*)$");
	private final Context context;

	public SyncConfig(Context context) {
		this.context = context;
	}

	/**
	 * Returns true when the config is current or the whole run succeeded, and false after a non-OK
	 * config status or any exception. Failures are not rethrown; they are recorded in the
	 * account's "configMessage" and reported through progress and, except for network failures, a
	 * notification. lastSyncConfig is written only at the very end, so a failure in any later step
	 * (orders, media, locations) makes the next call run again regardless of the period.
	 */
	public boolean performSync(final Account account, boolean forceRefresh) {
		AccountManager accountManager = AccountManager.get(context);
		try {
			Log.i(TAG, "Start Sync");

			long lastSync = 0;
			try {
				// A missing or non-numeric value leaves lastSync at 0, which is older than any
				// period and forces a sync.
				lastSync = Long.parseLong(accountManager.getUserData(account, "lastSyncConfig"));
			} catch (Exception ignore) {}
			
			// initialize refresh period with 15 minutes
			long refreshPeriod = (accountManager.getUserData(account, "configRefreshPeriod") != null ? Long.parseLong(accountManager.getUserData(account, "configRefreshPeriod")) * 1000L : MIN15); 
			// configRefreshPeriod is stored in seconds. Example: a stored "900" gives 900 × 1000 −
			// 15000 = 885000 ms, so a sync more than 14 min 45 s after the last one runs; with no
			// stored value MIN15 yields the same 885000. A non-numeric stored value throws and
			// ends in the outer catch.
			refreshPeriod -= 15000L;
			// A forced refresh replaces the computed period entirely, so even a forced call within
			// one minute of the last sync returns early.
			if(forceRefresh)
				refreshPeriod = MIN1;
			
			// lastSync holds the server's sync time saved by the previous run, so this compares
			// the device clock against a server timestamp.
			if(System.currentTimeMillis() - lastSync <= refreshPeriod) {
				Log.i(TAG,"Config is upToDate, period "+Long.toString(refreshPeriod));
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_up_to_date);
				return true;
				
			}
			
			// Cleared before the network work so a message left by an earlier failure does not
			// outlive a run that gets past the period check.
			accountManager.setUserData(account, "configMessage", null);
			
			// Business and contract-type operations are queued here and applied together by the
			// single execute call after both reconciliation loops.
			final BatchOperation batch = new BatchOperation(context.getContentResolver(),
					"ch.torsatec.content.config");

			ProgressHelper.publishProgress(context, R.string.config_provider_name,
					R.string.progress_retrieve_contracttypes);

			GetConfigParams params = Structures.create(GetConfigParams.class, Datatypes.member(
					org.melmetra.lifestock.kernel.interface1.cci2.GetConfigParams.Member.locale, Locale.getDefault().toString()));

			// Retry pattern used throughout the class: tryCount++ < 3 lets the first three
			// failures retry immediately, so getConfig is attempted up to four times before the
			// fourth exception is rethrown to the outer catch. A fresh interface and unit of work
			// are obtained for every attempt.
			int tryCount = 0;
			boolean success = false;
			GetConfigResult res = null;
			while(!success){
				try{
					MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
					PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
					PersistenceHelper.currentUnitOfWork(pm).begin();
					res = mdcInterface.getConfig(params);
					PersistenceHelper.currentUnitOfWork(pm).commit();
					success = true;
					List<ContractTypeT> types = res.getContractTypes();
					Log.d(TAG, "got "+types.size()+" contractTypes");
				} catch (Exception e) {
					if (tryCount++ < 3){
						ProgressHelper.publishProgress(context, R.string.config_provider_name, R.string.progress_retrying);
						Log.w(TAG, "got Exception, retrying...");
					}
					else
						throw e;
				}
			}
			
			// The status is compared by ordinal. For any non-OK value the same ordinal indexes
			// Status.values() below, so a value outside the enum throws
			// ArrayIndexOutOfBoundsException into the outer catch.
			if (res.getStatus() == Status.OK.ordinal()) {
				long lastSyncTime = res.getSyncTime().getTime();
				// save the business

				Set<String> localBs = new HashSet<String>(Arrays.asList(ConfigManager.getBusinessServerIds(context)));
				// remove returns true only if the server's business id was already stored locally,
				// which selects update over add. Every id still left in the set afterwards exists
				// locally but not on the server and is deleted. Example: local {A, B}, server A →
				// update A, delete B.
				if(localBs.remove(res.getBusiness().getBusinessId())){
					ConfigManager.updateBusiness(context, res.getBusiness(), batch);
				} else {
					ConfigManager.addBusiness(context, res.getBusiness(), batch);
				}
				for (String removed : localBs) {
					ConfigManager.deleteBusiness(context, removed, batch);
				}

				// retrieve business media
				List<MediaInfoT> medias = res.getBusiness().getMediaInfo();
				for (MediaInfoT media : medias) {
					// Business media are stored under the shared business media URI, with the
					// previous run's sync time as the reference date, or epoch 0 when none was
					// stored.
					retrieveMedia(media.getMediaId(), -1, Configuration.Media.BUSINESS_MEDIA_URI, new Date(lastSync), false);
				}

				Set<String> localCs = new HashSet<String>(Arrays.asList(ConfigManager.getContractTypeServerIds(context)));

				final List<ContractTypeT> contractTypes = res.getContractTypes();
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_got_contracttypes, contractTypes.size());
				for (ContractTypeT contractType : contractTypes) {
					// Same reconciliation as for the business: known ids are updated, new ones
					// added, and leftovers deleted after the loop.
					if (localCs.remove(contractType.getContractTypeId())) {
						ConfigManager.updateContractType(context, contractType, batch);
					} else {
						ConfigManager.addContractType(context, contractType, batch);
					}
				}
				for (String removed : localCs) {
					ConfigManager.deleteContractType(context, removed, batch);
				}
				// Applied before the feed loops start, so the config tables are written even if a
				// feed step later throws.
				batch.execute();
				boolean ordersUpdated = true;
				// Each call advances the order-group feed by one step and returns true while
				// another step is needed; false ends the loop after the end step or on a server
				// error. Example on a fresh account: begin (true), update page 0 with OK_WITH_MORE
				// (true), update the next page with OK (true), end (false).
				while(ordersUpdated){
					ordersUpdated = syncOrderGroups(account, accountManager);
				}
				ordersUpdated = true;
				// Orders are synced only after the group feed has finished its cycle.
				while(ordersUpdated){
					ordersUpdated = syncOrders(account, accountManager);
				}
				// Location submission may throw after its own retries, which skips the
				// lastSyncConfig update below.
				submitLocations();
				// The server's sync time, not the device time, becomes the reference for the next
				// period check and the next business media download.
				accountManager.setUserData(account, "lastSyncConfig",
						Long.toString(lastSyncTime));
				
			} else {
				// On this path the batch is never executed, so no local config rows change and
				// lastSyncConfig keeps its old value.
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_sync_status, Status.values()[res.getStatus()].name());
				Exception e = new Exception("Sync-status: " + Status.values()[res.getStatus()].name());
				SupportHelper.submitException(TAG, e);
				Log.e(TAG, "Sync failed", e);
				accountManager.setUserData(account, "configMessage", "Sync-status: " + Status.values()[res.getStatus()].name());
				NotificationHelper.notifiyException(context, 1, R.string.config_sync_failed_title,
						e);
				return false;
			}
		} catch (Exception e) {
			RestUtilities.log(TAG, e);
			accountManager.setUserData(account, "configMessage", "Exception: "+e.getMessage());
			// Network failures only update the progress text. Other exceptions also raise
			// notification 1 and are submitted through SupportHelper. Both paths return false.
			if (!RestUtilities.isNetworkFailure(e)) {
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_processing_exception);
				NotificationHelper.notifiyException(context,
						1,
						R.string.config_sync_failed_title, e);
				SupportHelper.submitException(TAG, e);
				return false;
			} else {
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_network_exception);
				return false;
			}
		} finally {
			Log.d(TAG, "End Sync");
		}
		return true;
	}

	/**
	 * Sends all stored location points as one trace and deletes the sent rows afterwards. Rows are
	 * read oldest first, so the first row gives traceFrom and the last row gives traceUntil.
	 * Nothing is sent while the oldest point is younger than HOURS6: an oldest point 5 h old
	 * returns at once, while at 7 h every row goes out. Exceptions left after the retries
	 * propagate to performSync.
	 */
	private void submitLocations(){
		Cursor locations = context.getContentResolver().query(
				Configuration.LocationTrace.CONTENT_URI,
				new String[] {"time", "longitude", "latitude"},
				null, null,
				"time ASC");
		try {
			if (locations.moveToNext()){
				long msLast = System.currentTimeMillis() - locations.getLong(0);
				if (msLast < HOURS6) return; // submit updated location maximum every 6h
				long traceFrom = locations.getLong(0);
				locations.moveToLast();
				long traceUntil = locations.getLong(0);
				locations.moveToFirst();
				StringBuilder traceData = new StringBuilder();
				do {
					// Each point becomes one "time;longitude;latitude" line ending in a newline,
					// built from the column values read as strings.
					traceData.append(locations.getString(0)).append(';').append(locations.getString(1)).append(';').append(locations.getString(2)).append('\n');
				} while (locations.moveToNext());

				// Up to four attempts, as with the other calls, but without progress messages
				// between them.
				int tryCount = 0;
				boolean success = false;
				while(!success){
					try{
						MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
						PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
						String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						// The device id is the platform's ANDROID_ID setting. The trace text is
						// converted with the platform default charset by getBytes.
						org.melmetra.lifestock.kernel.interface1.jmi1.SubmitLocationTraceParams submitParams = Structures.create(org.melmetra.lifestock.kernel.interface1.jmi1.SubmitLocationTraceParams.class, 
								Datatypes.member(SubmitLocationTraceParams.Member.traceFrom, new Date(traceFrom)),
								Datatypes.member(SubmitLocationTraceParams.Member.traceUntil, new Date(traceUntil)),
								Datatypes.member(SubmitLocationTraceParams.Member.deviceId, deviceId),
								Datatypes.member(SubmitLocationTraceParams.Member.data, traceData.toString().getBytes())
						);
						PersistenceHelper.currentUnitOfWork(pm).begin();
						mdcInterface.submitLocationTrace(submitParams);
						PersistenceHelper.currentUnitOfWork(pm).commit();
						success = true;
						// Deleting only rows with time <= traceUntil after the commit keeps any
						// point newer than the last row read, so points stored while the trace was
						// being sent are submitted on a later run.
						context.getContentResolver()
						.delete(Configuration.LocationTrace.CONTENT_URI, "time <= ?", new String[] {Long.toString(traceUntil)});
					} catch (Exception e) {
						if (tryCount++ < 3){
							success = false;
							Log.w(TAG, "got Exception, retrying...");
						}
						else
							throw e;
					}
				}
			}
		} finally {
			if (locations != null) try {locations.close();} catch (Throwable t) {}
		}


	}
	
	/**
	 * Chooses the next step of the order-group feed from stored values. With no
	 * "orderGroupsSyncFeed" it calls beginOrderGroups. With a feed but no
	 * "orderGroupsCurrentSequenceNumber" it calls endOrderGroups. With both it calls
	 * updateOrderGroups at the stored sequence number. A missing generation defaults to -1 and a
	 * missing last sync time to the epoch. The "0" written by begin counts as present and so leads
	 * to an update, not an end.
	 */
	private boolean syncOrderGroups(Account account, AccountManager accountManager)
			throws Exception {
		String lastSyncTimeStr = accountManager.getUserData(account, "lastSyncOrderGroup");
		Date lastSyncTime = new Date(lastSyncTimeStr != null ? Long.parseLong(lastSyncTimeStr) : 0);
		String generationStr = accountManager.getUserData(account, "orderGroupsGeneration");
		int lastGeneration = generationStr != null ? Integer.parseInt(generationStr) : -1;

		String sequenceNumberStr =
				accountManager.getUserData(account, "orderGroupsCurrentSequenceNumber");
		int sequenceNumber = sequenceNumberStr != null ? Integer.parseInt(sequenceNumberStr) : 0;

		String feedId = accountManager.getUserData(account, "orderGroupsSyncFeed");
		boolean loadOrStart = feedId != null;
		boolean loadEndUpdate = loadOrStart && sequenceNumberStr == null;
		if (!loadOrStart){
			return beginOrderGroups(account, accountManager);
		}
		else if (loadEndUpdate){
			return endOrderGroups(feedId, account, accountManager);
		}
		else {
			return updateOrderGroups(feedId, lastGeneration, lastSyncTime, sequenceNumber, account, accountManager);
		}		
	}


	/**
	 * Same three-way choice as syncOrderGroups, driven by the order-specific keys
	 * "ordersSyncFeed", "ordersCurrentSequenceNumber", "ordersGeneration" and "lastSyncOrder", so
	 * the two feeds advance independently.
	 */
	private boolean syncOrders(Account account, AccountManager accountManager)
			throws Exception {
		String lastSyncTimeStr = accountManager.getUserData(account, "lastSyncOrder");
		Date lastSyncTime = new Date(lastSyncTimeStr != null ? Long.parseLong(lastSyncTimeStr) : 0);
		String generationStr = accountManager.getUserData(account, "ordersGeneration");
		int lastGeneration = generationStr != null ? Integer.parseInt(generationStr) : -1;

		String sequenceNumberStr =
				accountManager.getUserData(account, "ordersCurrentSequenceNumber");
		int sequenceNumber = sequenceNumberStr != null ? Integer.parseInt(sequenceNumberStr) : 0;

		String feedId = accountManager.getUserData(account, "ordersSyncFeed");
		boolean loadOrStart = feedId != null;
		boolean loadEndUpdate = loadOrStart && sequenceNumberStr == null;
		if (!loadOrStart){
			return beginOrders(account, accountManager);
		}
		else if (loadEndUpdate){
			return endOrders(feedId, account, accountManager);
		}
		else {
			return updateOrders(feedId, lastGeneration, lastSyncTime, sequenceNumber, account, accountManager);
		}		
	}

	/**
	 * Fetches one page of the order feed at the given sequence number and applies it. OK and
	 * OK_WITH_MORE both write the page. OK then clears the sequence number so the next call ends
	 * the feed, while OK_WITH_MORE stores the server's next sequence number. MUST_RESTART clears
	 * feed and sequence number so the next call begins anew; both of these return true.
	 * SERVER_ERROR and any other status return false and leave the stored state unchanged, so a
	 * later run asks for the same page again.
	 */
	private boolean updateOrders(String feedId, int lastGeneration, Date lastSyncTime,
			int sequenceNumber, Account account, AccountManager accountManager)
					throws Exception {
		GetUpdatesParams params = Structures.create(GetUpdatesParams.class,
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.feedId, feedId),
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.locale, Locale.getDefault().toString()),
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.lastGeneration, lastGeneration),
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.lastSyncTime, lastSyncTime),
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.sequenceNumber, sequenceNumber));
		int tryCount = 0;
		boolean success = false;
		GetUpdatesResult res = null;
		while(!success){
			try{
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				res = mdcInterface.getUpdates(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				success = true;
				List<OrderT> orders = res.getOrders();
				Log.d(TAG, "got "+orders.size()+" orders");
			} catch (Exception e) {
				if (tryCount++ < 3){
					ProgressHelper.publishProgress(context, R.string.config_provider_name, R.string.progress_retrying);
					Log.w(TAG, "got Exception, retrying...");
				}
				else
					throw e;
			}
		}
		// success is true whenever this point is reached, because the loop exits only on success
		// or by throwing.
		if (success) {
			SyncStatus status = SyncStatus.values()[res.getStatus()];
			switch (status) {
			case OK:
			case OK_WITH_MORE: 
				final BatchOperation batch =
				new BatchOperation(context.getContentResolver(), "ch.torsatec.content.config");
				final List<OrderT> orders = res.getOrders();
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_got_orders, orders.size(), res.getNextSequenceNumber());
				for (OrderT order : orders) {
					// A positive local id means the order already exists and is updated in place;
					// otherwise it is inserted. The returned uri is the parent for the order's
					// media rows.
					long orderId = ConfigManager.lookupOrderId(context, order.getOrderId());
					Uri uri;
					if (orderId > 0) {
						uri = ConfigManager.updateOrder(context, order, orderId, batch);

					} else {
						uri = ConfigManager.addOrder(context, order, batch);

					}
					// Executed per order so the order's queued changes are applied before its
					// media are fetched under uri. A media download failure throws out of the
					// method after earlier orders are already stored; because the sequence number
					// is written only after the loop, the whole page is fetched again next time.
					batch.execute();
					// retrieve media
					List<String> mediaIds = order.getMediaIds();
					String details = order.getDetailsDocument();
					for (int i = 0; i<mediaIds.size(); i++) {
						String mediaId = mediaIds.get(i);
						// The media whose id equals the order's details document is flagged
						// isDetails, and the list index i is passed as fileNo.
						boolean isDetails = mediaId.equals(details);

						// lastSyncTime here is the order feed's stored reference date, not the
						// config sync time.
						retrieveMedia(mediaId, i, Configuration.Media.contentUri(uri), lastSyncTime, isDetails);

					}
				}
				batch.execute();
				if (status == SyncStatus.OK) {
					accountManager.setUserData(account,
							"ordersCurrentSequenceNumber", null);
					
				} else {
					accountManager.setUserData(account,
							"ordersCurrentSequenceNumber",
							Integer.toString(res.getNextSequenceNumber().intValue()));
				}
				return true;

			case SERVER_ERROR:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_processing_exception);
				Log.w(TAG, "getUpdates failed ");
				return false;

			case MUST_RESTART:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_server_requests_restart);
				accountManager.setUserData(account, "ordersCurrentSequenceNumber",
						null);
				accountManager.setUserData(account, "ordersSyncFeed", null);
				return true;

			default:
				break;
			}
		}
		ProgressHelper.publishProgress(context, R.string.config_provider_name,
				R.string.progress_processing_exception);
		Log.w(TAG, "getUpdates failed ");
		return false;
		
	}

	/**
	 * Same page handling and return values as updateOrders, applied to order groups. Groups have
	 * no media. The batch is flushed whenever 50 operations are queued instead of after each item,
	 * then once more for the remainder.
	 */
	private boolean updateOrderGroups(String feedId, int lastGeneration, Date lastSyncTime,
			int sequenceNumber, Account account, AccountManager accountManager)
					throws Exception {
		GetUpdatesParams params =
				Structures.create(GetUpdatesParams.class, Datatypes.member(
						org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.locale, Locale.getDefault().toString()), Datatypes
						.member(org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.feedId, feedId), Datatypes.member(
						org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.lastGeneration, lastGeneration), Datatypes.member(
						org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.lastSyncTime, lastSyncTime), Datatypes.member(
						org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams.Member.sequenceNumber, sequenceNumber));

		int tryCount = 0;
		boolean success = false;
		GetUpdatesResult res = null;
		while(!success){
			try{
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				res = mdcInterface.getUpdates(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				success = true;
				List<OrderGroupT> groups = res.getOrderGroups();
				Log.d(TAG, "got "+groups.size()+" groups");
			} catch (Exception e) {
				if (tryCount++ < 3){
					ProgressHelper.publishProgress(context, R.string.config_provider_name, R.string.progress_retrying);
					Log.w(TAG, "got Exception, retrying...");
				}
				else
					throw e;
			}
		}
		if (success) {
			SyncStatus status = SyncStatus.values()[res.getStatus()];
			switch (status) {
			case OK:
			case OK_WITH_MORE: 
				final BatchOperation batch =
				new BatchOperation(context.getContentResolver(), "ch.torsatec.content.config");
				final List<OrderGroupT> groups = res.getOrderGroups();
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_got_ordergroups, groups.size(), res.getNextSequenceNumber());
				for (OrderGroupT group : groups) {
					long orderId = ConfigManager.lookupGroupId(context, group.getId());
					if (orderId > 0) {
						ConfigManager.updateGroup(context, group, orderId, batch);

					} else {
						ConfigManager.addGroup(context, group, batch);

					}
					
					// batch.size counts queued operations, so this bounds how many are held before
					// being applied.
					if (batch.size() >= 50) batch.execute();
				}
				batch.execute();
				if (status == SyncStatus.OK) {
					accountManager.setUserData(account,
							"orderGroupsCurrentSequenceNumber", null);
					
				} else {
					accountManager.setUserData(account,
							"orderGroupsCurrentSequenceNumber",
							Integer.toString(res.getNextSequenceNumber().intValue()));
				}
				return true;

			case SERVER_ERROR:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_processing_exception);
				Log.w(TAG, "getUpdates failed ");
				return false;

			case MUST_RESTART:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_server_requests_restart);
				accountManager.setUserData(account,
						"orderGroupsCurrentSequenceNumber", null);
				accountManager.setUserData(account, "orderGroupsSyncFeed", null);
				return true;

			default:
				break;
			}
		}
		ProgressHelper.publishProgress(context, R.string.config_provider_name,
				R.string.progress_processing_exception);
		Log.w(TAG, "getUpdates failed ");
		return false;
		
	}
	
	/**
	 * Closes the order feed by sending every order id known locally; the server answers with the
	 * ids that are obsolete. For OK, their assignments and coordinates are deleted, the feed id is
	 * cleared, and the new generation and sync time are stored; it then returns false, which stops
	 * the order loop in performSync. MUST_RESTART clears the feed and returns true so the loop
	 * begins again. Any other status returns false and keeps the feed with no sequence number, so
	 * the next run calls endOrders again.
	 */
	private boolean endOrders(String feedId, Account account, AccountManager accountManager)
			throws Exception {
		List<String> knownIds = Arrays.asList(ConfigManager.getOrderIds(context));
		EndUpdateParams params = Structures.create(EndUpdateParams.class,
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateParams.Member.feedId, feedId),
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateParams.Member.knownIds, knownIds));

		EndUpdateResult res = null;
		int tryCount = 0;
		boolean success = false;
		while(!success){
			try{
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				res = mdcInterface.endUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				success = true;
			} catch (Exception e) {
				if (tryCount++ < 3){
					success = false;
					ProgressHelper.publishProgress(context, R.string.config_provider_name, R.string.progress_retrying);
					Log.w(TAG, "got Exception, retrying...");
				}
				else
					throw e;
			}
		}
		if (success) {
			SyncStatus status = SyncStatus.values()[res.getStatus()];
			switch (status) {
			case OK: 

				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_got_order_deletes, res.getObsoleteIds().size());
				final BatchOperation batch =
				new BatchOperation(context.getContentResolver(), "ch.torsatec.content.config");
				for (String obsolete : res.getObsoleteIds()) {
					// For each obsolete id both its assignments and its coordinates are queued for
					// deletion; the batch is applied every 50 operations and once after the loop.
					ConfigManager.deleteOrderAssignments(context, obsolete, batch);
					ConfigManager.deleteOrderCoordinates(context, obsolete, batch);
					if (batch.size() >= 50) batch.execute();
				}
				batch.execute();
				accountManager.setUserData(account, "ordersSyncFeed", null);
				// The generation and sync time saved here become lastGeneration and lastSyncTime
				// for the getUpdates calls of the next feed cycle.
				accountManager.setUserData(account, "ordersGeneration", Integer.toString(res.getNewGeneration().intValue()));
				accountManager.setUserData(account, "lastSyncOrder",
						Long.toString(res.getNewSyncTime().getTime()));
				// false is the normal end of a complete order cycle and stops the while loop in
				// performSync.
				return false;
			case MUST_RESTART:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_server_requests_restart);
				accountManager.setUserData(account, "ordersCurrentSequenceNumber",
						null);
				accountManager.setUserData(account, "ordersSyncFeed", null);
				return true;

			default:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_processing_exception);
				Log.w(TAG, "getUpdates failed ");
				return false;
			}
		}
		ProgressHelper.publishProgress(context, R.string.config_provider_name,
				R.string.progress_processing_exception);
		Log.w(TAG, "endUpdate failed ");
		return false;
		
	}

	/**
	 * Order-group counterpart of endOrders: sends the locally known group ids, deletes the groups
	 * the server reports obsolete, clears "orderGroupsSyncFeed" and stores the new generation and
	 * sync time. Its return values follow endOrders.
	 */
	private boolean endOrderGroups(String feedId, Account account, AccountManager accountManager)
			throws Exception {
		List<String> knownIds = Arrays.asList(ConfigManager.getGroupIds(context));
		EndUpdateParams params = Structures.create(EndUpdateParams.class,
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateParams.Member.feedId, feedId),
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateParams.Member.knownIds, knownIds));

		EndUpdateResult res = null;
		int tryCount = 0;
		boolean success = false;
		while(!success){
			try{
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				res = mdcInterface.endUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				success = true;
			} catch (Exception e) {
				if (tryCount++ < 3){
					success = false;
					ProgressHelper.publishProgress(context, R.string.config_provider_name, R.string.progress_retrying);
					Log.w(TAG, "got Exception, retrying...");
				}
				else
					throw e;
			}
		}
		if (success) {
			SyncStatus status = SyncStatus.values()[res.getStatus()];
			switch (status) {
			case OK: 

				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_got_ordergroup_deletes, res.getObsoleteIds().size());
				final BatchOperation batch =
				new BatchOperation(context.getContentResolver(), "ch.torsatec.content.config");
				for (String obsolete : res.getObsoleteIds()) {
					ConfigManager.deleteGroup(context, obsolete, batch);
					if (batch.size() >= 50) batch.execute();
				}
				batch.execute();
				accountManager.setUserData(account, "orderGroupsSyncFeed", null);
				accountManager.setUserData(account, "orderGroupsGeneration", Integer.toString(res.getNewGeneration().intValue()));
				accountManager.setUserData(account, "lastSyncOrderGroup",
						Long.toString(res.getNewSyncTime().getTime()));
				return false;
			case MUST_RESTART:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_server_requests_restart);
				accountManager.setUserData(account,
						"orderGroupsCurrentSequenceNumber", null);
				accountManager.setUserData(account, "orderGroupsSyncFeed", null);
				return true;

			default:
				ProgressHelper.publishProgress(context, R.string.config_provider_name,
						R.string.progress_processing_exception);
				Log.w(TAG, "getUpdates failed ");
				return false;
			}
		}
		ProgressHelper.publishProgress(context, R.string.config_provider_name,
				R.string.progress_processing_exception);
		Log.w(TAG, "endUpdate failed ");
		return false;
		
	}

	/**
	 * Downloads one media item and replaces its local row. A missing local row swaps lastSync for
	 * the epoch, so the item is requested as if it had never been loaded. On HTTP 200 the existing
	 * rows with that serverId are deleted, a new row with mime type, file name and details flag is
	 * inserted, and the body is streamed into the file behind the new row's URI. On 304 nothing
	 * changes. Any other status, including -1 when no connection was created, throws IOException,
	 * which aborts the calling sync step.
	 */
	private void retrieveMedia(String mediaId, int fileNo, Uri contentUri, Date lastSync, boolean isDetails) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		HttpURLConnection con = null;
		Cursor cv = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cv = cr.query(contentUri, new String[] {"_data"},
					"serverId = ? ", new String[] { mediaId}, null);
			// The cursor is opened only to test whether a row for this mediaId exists under
			// contentUri.
			if(!cv.moveToNext()){
				lastSync = new Date(0);
			}
		} finally {
			try {
				cv.close();
			} catch (Exception e) {}
		}
		Log.d(TAG, "load "+contentUri+" lastUpdated: "+lastSync);
		try {
			con = DownloadUtil.createMediaConnection(mediaId, lastSync, context);
			int status = con != null ? con.getResponseCode() : -1;
			if (status == HttpURLConnection.HTTP_OK) {
				// Deleting before inserting leaves a single row per mediaId under this URI after
				// each successful download.
				context.getContentResolver().delete(contentUri,
						"serverId = ? ", new String[] { mediaId });
				String mimeType = con.getContentType();
				String filename = con.getHeaderField("Content-Disposition");
				Matcher matcher = FILENAME_PATTERN.matcher(filename != null ? filename : "");
				// Example: the header `attachment; filename=plan.pdf` gives "plan.pdf", while
				// `attachment; filename="plan.pdf"` keeps the quotes. A missing or non-matching
				// header falls back to a fixed default name.
				filename = matcher.matches() ? matcher.group(1) : "Datei";
				ContentValues values = new ContentValues();
				values.put("serverId", mediaId);
				values.put("mimeType", mimeType);
				values.put("name", filename);
				values.put("isDetails", isDetails ? Integer.valueOf(1) : Integer.valueOf(0));
				
				Uri uri = context.getContentResolver().insert(contentUri,
						values);
				// The provider supplies the storage for the new row; the body is copied into it
				// 4096 bytes at a time until read returns -1.
				out = context.getContentResolver().openOutputStream(uri);

				in = con.getInputStream();
				byte[] buf = new byte[4096];
				int read = 0;
				while ((read = in.read(buf)) != -1) {
					out.write(buf, 0, read);
				}
			} else if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return;
			} else {
				// TODO exception for 500 status?
				Log.w(TAG, "Status " + status + " while downloading " + mediaId);
				throw new IOException("Status " + status + " while downloading media");
			}
		} finally {
			// Each resource is closed in its own try, so a failure closing one does not keep the
			// others open.
			if (con != null)
				try {
					con.disconnect();
				} catch (Exception e) {}
			try {
				out.close();
			} catch (Exception e) {}
			try {
				in.close();
			} catch (Exception e) {}
		}

	}

	/**
	 * Opens a new order feed on the server for the ORDERS topic. On OK it stores the feed id and
	 * sets the sequence number to "0", so the next syncOrders call fetches the first page, and it
	 * returns true to keep the loop running. Any other status returns false without changing the
	 * stored state, so the next run tries to begin again.
	 */
	private boolean beginOrders(Account account, AccountManager accountManager)
			throws Exception {
		BeginUpdateParams params = Structures.create(BeginUpdateParams.class,
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.BeginUpdateParams.Member.topic, SyncTopic.ORDERS.getCode()));

		BeginUpdateResult res = null;
		int tryCount = 0;
		boolean success = false;
		while(!success){
			try{
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				res = mdcInterface.beginUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				success = true;
			} catch (Exception e) {
				if (tryCount++ < 3){
					success = false;
					ProgressHelper.publishProgress(context, R.string.config_provider_name, R.string.progress_retrying);
					Log.w(TAG, "got Exception, retrying...");
				}
				else
					throw e;
			}
		}
		if (success && SyncStatus.values()[res.getStatus()] == SyncStatus.OK) {
			accountManager.setUserData(account, "ordersSyncFeed", res.getFeedId());
			accountManager.setUserData(account, "ordersCurrentSequenceNumber", "0");
			ProgressHelper.publishProgress(context, R.string.config_provider_name,
					R.string.progress_got_order_feed);
			return true;
		} else {
			ProgressHelper.publishProgress(context, R.string.config_provider_name,
					R.string.progress_processing_exception);
			Log.w(TAG, "beginUpdate failed ");
			return false;
		}
		
	}

	/**
	 * Order-group counterpart of beginOrders, using the ORDER_GROUPS topic and the orderGroups
	 * keys.
	 */
	private boolean beginOrderGroups(Account account, AccountManager accountManager)
			throws Exception {
		BeginUpdateParams params = Structures.create(BeginUpdateParams.class,
				Datatypes.member(org.melmetra.lifestock.kernel.interface1.cci2.BeginUpdateParams.Member.topic, SyncTopic.ORDER_GROUPS.getCode()));

		BeginUpdateResult res = null;
		int tryCount = 0;
		boolean success = false;
		while(!success){
			try{
				MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
				PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);
				PersistenceHelper.currentUnitOfWork(pm).begin();
				res = mdcInterface.beginUpdate(params);
				PersistenceHelper.currentUnitOfWork(pm).commit();
				success = true;
			} catch (Exception e) {
				if (tryCount++ < 3){
					success = false;
					ProgressHelper.publishProgress(context, R.string.config_provider_name, R.string.progress_retrying);
					Log.w(TAG, "got Exception, retrying...");
				}
				else
					throw e;
			}
		}
		if (success && SyncStatus.values()[res.getStatus()] == SyncStatus.OK) {
			accountManager.setUserData(account, "orderGroupsSyncFeed", res.getFeedId());
			accountManager.setUserData(account, "orderGroupsCurrentSequenceNumber", "0");
			ProgressHelper.publishProgress(context, R.string.config_provider_name,
					R.string.progress_got_ordegroup_feed);
			return true;
		} else {
			ProgressHelper.publishProgress(context, R.string.config_provider_name,
					R.string.progress_processing_exception);
			Log.w(TAG, "beginUpdate failed ");
			return false;
		}
		
	}

	/**
	 * Creates one locally made order on the server and returns the server's order id. If the local
	 * row already holds a non-local serverId, that id is returned without any network call; if no
	 * row matches localId, null is returned. A local related product is submitted first and its
	 * new id written to the order row, so a later retry of this method finds a non-local product
	 * id and does not submit the product again. A non-OK createOrder status throws; on OK the
	 * server id is written into the row's serverId column.
	 */
	public String submitLocalOrder(String localId, String businessId, String reporterId) throws Exception {
		String orderId = null;
		Cursor cursor = null;
		try {
		cursor =
				context.getContentResolver().query(
						LocalOrderQuery.CONTENT_URI,
						LocalOrderQuery.PROJECTION,
						"localId = ?",
						new String[] { localId }, null);
			if (cursor != null && cursor.moveToNext()) {
				orderId = cursor.getString(LocalOrderQuery.COL_SERVER_ID);
				if (orderId != null && !Configuration.Order.isLocalId(orderId)) {
					return orderId;
				}
				
				String contractTypeId = cursor.getString(LocalOrderQuery.COL_TYPE_ID);
				String name = cursor.getString(LocalOrderQuery.COL_NAME);
				String partnerId = cursor.getString(LocalOrderQuery.COL_PARTNER_ID);
				String note = cursor.getString(LocalOrderQuery.COL_NOTE);
				String customerReference = cursor.getString(LocalOrderQuery.COL_CUSTOMER_REFERENCE);
				String relatedProductId = cursor.getString(LocalOrderQuery.COL_RELATED_PRODUCT_ID);
				Uri uri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, cursor.getLong(LocalOrderQuery.COL_ID));
				
				if (relatedProductId != null && Products.Product.isLocalId(relatedProductId)){
					// submit local product
					relatedProductId = SyncToServer.submitLocalProduct(relatedProductId, businessId, context);
					if (relatedProductId != null) {
						ContentValues values = new ContentValues();
						values.put("relatedProductId", relatedProductId);
						context.getContentResolver().update(uri, values, null, null);
					} else {
						throw new Exception("productId was null after submitting local product");
					}
				}

				int tryCount = 0;
				boolean success = false;
				CreateOrderResult res = null;
				while(!success){
					try{
						MdcInterface_V1 mdcInterface = RestUtilities.getMdcInterface(context);
						PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface);

						// Optional members are added only when non-null, so absent values are left
						// out of the request. The local id is sent as contractId, and the whole
						// parameter list is rebuilt on every attempt.
						List<Structures.Member<?>> params = new ArrayList<Structures.Member<?>>();
						params.add(Datatypes.member(CreateOrderParams.Member.contractTypeId, contractTypeId));
						params.add(Datatypes.member(CreateOrderParams.Member.contractId, localId));
						params.add(Datatypes.member(CreateOrderParams.Member.name, name));
						params.add(Datatypes.member(CreateOrderParams.Member.partnerId, partnerId));
						if (relatedProductId != null)
							params.add(Datatypes.member(CreateOrderParams.Member.relatedProductId, relatedProductId));
						if (customerReference != null)
							params.add(Datatypes.member(CreateOrderParams.Member.customerReference, customerReference));
						if (reporterId != null)
							params.add(Datatypes.member(CreateOrderParams.Member.reporterId, reporterId));
						if (note != null)
							params.add(Datatypes.member(CreateOrderParams.Member.note, note));
						org.melmetra.lifestock.kernel.interface1.jmi1.CreateOrderParams createParams = Structures.create(org.melmetra.lifestock.kernel.interface1.jmi1.CreateOrderParams.class, params);
						PersistenceHelper.currentUnitOfWork(pm).begin();
						res = mdcInterface.createOrder(createParams);
						PersistenceHelper.currentUnitOfWork(pm).commit();
						success = true;
					} catch (Exception e) {
						if (tryCount++ < 3){
							success = false;
							Log.w(TAG, "got Exception, retrying...");
						}
						else
							throw e;
					}
				}
				// The status is compared by ordinal; a value outside Status throws
				// ArrayIndexOutOfBoundsException while the message is built.
				if (res.getStatus() != Status.OK.ordinal())
					throw new Exception("Create Order Status:"+Status.values()[res.getStatus()].name());
				OrderT order = res.getOrder();
				ContentValues values = new ContentValues();
				values.put("serverId", order.getOrderId());
				context.getContentResolver().update(uri, values, null, null);
				Log.d(TAG, "new order created "+order.getOrderId());
				orderId = order.getOrderId();

			}
		} finally {
			try{cursor.close();}catch(Exception e){}
		}
		return orderId;
	}
	
	/**
	 * The COL constants are positions in PROJECTION; reordering one without the other reads the
	 * wrong column. For example, COL_NOTE 5 selects "notesText".
	 */
	private static final class LocalOrderQuery {
		static final String[] PROJECTION = {
				"_id",
				"name",
				"serverId",
				"partnerId",
				"typeId",
				"notesText",
				"customerReference",
				"relatedProductId"
		};


		static final int COL_ID = 0;
		static final int COL_NAME = 1;
		static final int COL_SERVER_ID = 2;
		static final int COL_PARTNER_ID = 3;
		static final int COL_TYPE_ID = 4;
		static final int COL_NOTE = 5;
		static final int COL_CUSTOMER_REFERENCE = 6;
		static final int COL_RELATED_PRODUCT_ID = 7;

		/**
		 * Same URI as the order rows that submitLocalOrder updates through
		 * ContentUris.withAppendedId.
		 */
		static final Uri CONTENT_URI = Configuration.Order.CONTENT_URI;


	}

}
