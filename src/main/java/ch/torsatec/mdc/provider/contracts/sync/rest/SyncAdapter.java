/*
 * Uploads locally changed contracts to a remote service as part of an Android account sync.
 * onPerformSync checks for cancellation, migrates the account if needed, takes a Wi-Fi lock, pings
 * the server and syncs configuration. It then walks every NEW or DIRTY contract row and sends it
 * as a create, update or delete. handleUpdate assembles the contract payload from the contract row
 * and from its configuration, positions and pictures, each read through the helper query classes,
 * then sends media and a completion call. Local sync states are written back only after the server
 * reports a status, and a volatile flag set by onSyncCanceled stops the work between steps.
 */
package ch.torsatec.mdc.provider.contracts.sync.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.common.mdcinterface.Operation;
import ch.torsatec.common.mdcinterface.Status;
import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.config.sync.rest.SyncConfig;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.products.sync.rest.SyncToServer;
import ch.torsatec.mdc.provider.setup.MigrateExistingAccountToJwt;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.sync.ProgressHelper;
import ch.torsatec.mdc.provider.sync.rest.RestUtilities;
import ch.torsatec.mdc.provider.tasks.ConfigData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.resource.ResourceException;

import org.melmetra.lifestock.kernel.interface1.cci2.ContractT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ContractCompleteParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.ContractPositionT;
import org.melmetra.lifestock.kernel.interface1.jmi1.MdcInterface_V1;
import org.melmetra.lifestock.kernel.interface1.jmi1.MediaT;
import org.melmetra.lifestock.kernel.interface1.jmi1.PutMediaParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.UpdateContractParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.UpdateContractResult;
import org.valvivia.base.mof.cci.Multiplicity;
import org.valvivia.base.persistence.cci.PersistenceHelper;
import org.valvivia.base.resource.Records;
import org.valvivia.kernel.jdo.ReducedJDOHelper;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

/**
 * Runs on the sync framework's worker thread; one instance keeps the cancel flag across calls, so
 * onPerformSync resets it in its finally block before the next sync starts.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "ContractsSyncAdapter";
    /**
     * Shared list record sent as the positions of every delete request, built once through the
     * same record factory that handleUpdate uses for its own lists.
     */
    private static List EMPTY_LIST;
    static {
        try {
            // Built from the LIST multiplicity so the remote structures accept it like the lists
            // built per request in getMediaIds, preparePositions and prepareConfig.
            EMPTY_LIST = Records.getRecordFactory().createIndexedRecord(Multiplicity.LIST.toString());
        } catch (ResourceException e) {
            //ignored
        }
    }

    private final Context context;
    /**
     * Volatile because onSyncCanceled is called from a different thread than onPerformSync; the
     * sync loop polls it between steps and between contract rows, so a cancel takes effect only at
     * those points.
     */
    private volatile boolean cancelRequested = false;

    public SyncAdapter(Context context) {
        // Passes true for autoInitialize, as the AbstractThreadedSyncAdapter constructor allows.
        super(context, true);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // A cancel that arrived before this sync began is consumed here, so this run is skipped
        // and the next one starts with a clear flag.
        if (cancelRequested) {
            cancelRequested = false;
            Log.d(TAG, "sync canceled");
            return;
        }
        // Removes the earlier failure notification; every failure notification in this class uses
        // id 1, so it is cleared at the start of each run.
        NotificationHelper.clear(context, 1);
        AccountManager accountManager = AccountManager.get(context);
        // Accounts that still need migration must be converted before any REST call; if migration
        // fails the sync ends here without touching any contract rows.
        if (TorsatecAccount.mustMigrate(accountManager)) {
            if (!MigrateExistingAccountToJwt.migrate(context)) {
                Log.w(TAG, "Migration to jwt-token failed");
                return;
            }
        }
        // Declared outside the try so the outer finally can release it; if an exception occurs
        // before it is assigned, release throws on null and that exception is swallowed.
        WifiManager.WifiLock wifiLock = null;
        try {
            Log.i(TAG, "Start Sync");
            ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_start_sync);
            // Start time of the run, stored later as lastSyncContracts, so edits made while this
            // sync runs fall after the recorded time.
            long time = System.currentTimeMillis();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
            try {
                // Acquiring can throw SecurityException when the app lacks the Wi-Fi lock
                // permission; the sync then continues without the lock.
                wifiLock.acquire();
            } catch (SecurityException ex) {
                Log.i(TAG, "could not get WifiLock", ex);
            }
            //ping
            if (RestUtilities.ping(context, "contractsMessage") != RestUtilities.AuthResult.OK) {
                Log.w(TAG, "Ping Canceled");
                return;
            }
            if (cancelRequested) {
                Log.d(TAG, "sync canceled");
                return;
            }
            SyncConfig config = new SyncConfig(context);
            // Configuration must be current before contracts are uploaded; the false argument is
            // the first pass, and a second pass with true runs after the loop when closed or
            // locked contracts were sent.
            boolean configSynced = config.performSync(account, false);
            // Cancellation is only checked on success; a failed config sync falls through to the
            // failure branch below even when a cancel is pending.
            if (configSynced && cancelRequested) {
                Log.d(TAG, "sync canceled");
                return;
            }
            if (!configSynced) {
                Log.w(TAG, "Sync Canceled (config sync failed)");
                // Copies the config sync's error text into the contracts message so the account
                // shows why contracts were not sent, and asks the framework to wait 30 seconds
                // before retrying.
                accountManager.setUserData(account, "contractsMessage", accountManager.getUserData(account, "configMessage"));
                syncResult.delayUntil = 30;
                return;
            } else {
                // Clears any stale error message once configuration succeeds.
                accountManager.setUserData(account, "contractsMessage", null);
            }
            Cursor cursor = null;
            // Set when a contract uploaded with OK status is CLOSED or LOCKED; triggers the second
            // configuration pass after all rows are handled.
            boolean configChangeNotSend = false;
            try {
                // Only rows whose syncState is DIRTY or NEW are returned, in ascending local id
                // order, so contracts are uploaded in the order they were created on the device.
                cursor = context.getContentResolver().query(DirtyContractsQuery.CONTENT_URI, DirtyContractsQuery.PROJECTION, DirtyContractsQuery.SELECTION, DirtyContractsQuery.SELECTION_ARGS, DirtyContractsQuery.ORDER_BY);
                ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_upload_contracts, cursor.getCount());
                // Cancellation is checked before each row, so a cancel lets the current contract
                // finish its server calls and state update but starts no further one.
                while (cursor.moveToNext() && !cancelRequested) {
                    long modifiedAt = cursor.getLong(DirtyContractsQuery.COL_MODIFIED_AT);
                    // A fresh interface is fetched per contract, and handleUpdate and handleDelete
                    // each take their persistence manager from it.
                    MdcInterface_V1 mdcInterface1 = RestUtilities.getMdcInterface(context);
                    // States are stored as enum ordinals, so reordering either enum changes how
                    // existing rows are read; an out-of-range value throws and is handled by the
                    // outer catch, aborting the run.
                    Contracts.Contract.SyncState syncState = Contracts.Contract.SyncState.values()[cursor.getInt(DirtyContractsQuery.COL_SYNC_STATE)];
                    Contracts.Contract.ContractState contractState = Contracts.Contract.ContractState.values()[cursor.getInt(DirtyContractsQuery.COL_CONTRACT_STATE)];
                    // Row URI used for every local state write-back for this contract.
                    Uri uri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, cursor.getLong(DirtyContractsQuery.COL_ID));
                    Operation operation;
                    // The operation comes from both states: NEW plus CANCELED gives DELETE, NEW
                    // otherwise CREATE; DIRTY plus CANCELED gives DELETE, DIRTY otherwise UPDATE.
                    if (syncState == Contracts.Contract.SyncState.NEW) {
                        operation = contractState == Contracts.Contract.ContractState.CANCELED
                                ? Operation.DELETE
                                : Operation.CREATE;
                    } else if (syncState == Contracts.Contract.SyncState.DIRTY) {
                        operation = contractState == Contracts.Contract.ContractState.CANCELED
                                ? Operation.DELETE
                                : Operation.UPDATE;
                    } else {
                        // Any other sync state is skipped without server calls, although the
                        // selection only returns DIRTY and NEW rows.
                        continue;
                    }
                    if (operation == Operation.DELETE) {
                        // Sends only the contract's server id and type with a DELETE operation;
                        // the returned status picks the local state below.
                        Status status = handleDelete(cursor, mdcInterface1);
                        ContentValues values;
                        switch (status) {
                            case OK:
                                ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_contract_ok);
                                values = new ContentValues();
                                // doNotNotify is put into the update values on each state
                                // write-back in this loop, for the content provider to receive
                                // with the update.
                                values.put("doNotNotify", true);
                                // On OK the row is marked IN_SYNC unconditionally; deletes are not
                                // guarded by modifiedAt the way creates and updates are.
                                values.put("syncState", Contracts.Contract.SyncState.IN_SYNC.ordinal());
                                context.getContentResolver().update(uri, values, null, null);
                                Log.d(TAG, "delete ok " + uri);
                                break;
                            case REJECTED:
                                ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_contract_rejected);
                                NotificationHelper.notifiy(context, 1, R.string.contract_sync_failed_title, R.string.contract_sync_rejected);
                                values = new ContentValues();
                                values.put("doNotNotify", true);
                                // REJECTED is stored on the row so the contract leaves the
                                // DIRTY/NEW selection and is not retried automatically.
                                values.put("syncState", Contracts.Contract.SyncState.REJECTED.ordinal());
                                context.getContentResolver().update(uri, values, null, null);
                                Log.w(TAG, "delete rejected " + uri);
                                break;
                            // On EXCEPTION no local state changes, so the row stays DIRTY or NEW
                            // and is sent again on the next sync; the message is recorded on the
                            // account.
                            case EXCEPTION:
                                ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_contract_failed);
                                NotificationHelper.notifiy(context, 1, R.string.contract_sync_failed_title, R.string.contract_sync_exception);
                                Log.w(TAG, "delete exception " + uri);
                                accountManager.setUserData(account, "contractsMessage", "delete exception");
                                break;
                            default:
                                // Any other Status value throws here, and the outer catch then
                                // ends the whole run, leaving later rows for the next sync.
                                throw new IllegalArgumentException("illegeal state returned from server");
                        }
                    } else {
                        // Filled by prepareMedia with the URI of each picture whose bytes were
                        // actually read and sent; used only on OK to mark those pictures synced.
                        List<Uri> mediaUris = new ArrayList<>();
                        // Server errors thrown inside handleUpdate escape this loop and are
                        // handled by the outer catch, ending the run; only statuses returned by
                        // the server reach the switch.
                        Status status = handleUpdate(operation, cursor, mdcInterface1, mediaUris);
                        ContentValues values = new ContentValues();
                        values.put("doNotNotify", true);
                        switch (status) {
                            case OK:
                                ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_contract_ok);
                                values.put("syncState", Contracts.Contract.SyncState.IN_SYNC.ordinal());
                                if (operation == Operation.CREATE) {
                                    // syncAt is recorded only for the first successful upload of a
                                    // new contract, not for later updates.
                                    values.put("syncAt", System.currentTimeMillis());
                                }
                                // Guards against edits made during the upload: the row read with
                                // modifiedAt 1000 is set IN_SYNC only if it still has 1000; if the
                                // user saved meanwhile and modifiedAt became 1005, zero rows match
                                // and the contract stays DIRTY for the next sync.
                                if (context.getContentResolver().update(uri, values, "modifiedAt = ?", new String[]{Long.toString(modifiedAt)}) > 0) {
                                    Log.d(TAG, "create/update ok " + uri);
                                } else {
                                    Log.d(TAG, "create/update ok with concurrent update " + uri);
                                }
                                // Read from the same cursor row that was passed to handleUpdate,
                                // so it matches the contract state that was sent.
                                Contracts.Contract.ContractState newContractState = Contracts.Contract.ContractState.values()[cursor.getInt(DirtyContractsQuery.COL_CONTRACT_STATE)];
                                if (newContractState == Contracts.Contract.ContractState.CLOSED ||
                                        newContractState == Contracts.Contract.ContractState.LOCKED) {
                                    configChangeNotSend = true;
                                }
                                // A new ContentValues is needed because picture rows must get only
                                // syncState, without the contract's doNotNotify, syncAt or
                                // modifiedAt-guarded values.
                                values = new ContentValues();
                                values.put("syncState", Contracts.Picture.SyncState.IN_SYNC.ordinal());
                                // Only pictures whose content was actually sent are marked
                                // IN_SYNC; pictures that failed to read keep their NEW or UPDATED
                                // state and are sent again later.
                                for (Uri mediaUri : mediaUris) {
                                    context.getContentResolver().update(mediaUri, values, null, null);
                                }
                                break;
                            case REJECTED:
                                ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_contract_rejected);
                                NotificationHelper.notifiy(context, 1, R.string.contract_sync_failed_title, R.string.contract_sync_rejected);
                                // Unlike OK, the REJECTED state is written without the modifiedAt
                                // guard, so it also overwrites a concurrent edit's DIRTY state.
                                values.put("syncState", Contracts.Contract.SyncState.REJECTED.ordinal());
                                context.getContentResolver().update(uri, values, null, null);
                                Log.w(TAG, "create/update rejected " + uri);
                                break;
                            case EXCEPTION:
                                ProgressHelper.publishProgress(context, R.string.contract_provider_name, R.string.progress_contract_failed);
                                NotificationHelper.notifiy(context, 1, R.string.contract_sync_failed_title, R.string.contract_sync_exception);
                                Log.w(TAG, "create/update exception " + uri);
                                // The row is left as it was and retried on the next sync; only the
                                // account message and the notification record the failure.
                                accountManager.setUserData(account, "contractsMessage", "create/update exception");
                                break;
                            default:
                                throw new IllegalArgumentException("illegeal state returned from server");
                        }
                    }
                }
                // A cancel during the loop returns before the second config pass and before
                // lastSyncContracts is written, so the run does not count as complete.
                if (cancelRequested) {
                    Log.d(TAG, "canceled");
                    return;
                }
                if (configChangeNotSend) {
                    // Runs the config sync again with true after at least one CLOSED or LOCKED
                    // contract was uploaded successfully; its result is not checked.
                    config.performSync(account, true);
                }
            } finally {
                try {
                    // If the query threw before assigning cursor, this call throws on null and the
                    // catch swallows it.
                    cursor.close();
                } catch (Exception ex) {
                    //ignored
                }
            }
            // Written only when the loop ran to completion without cancel or exception, using the
            // time taken at the start of the run.
            accountManager.setUserData(account, "lastSyncContracts", Long.toString(time));
            // Second ping after the upload; its result is ignored.
            RestUtilities.ping(context, "contractsMessage");
            Log.i(TAG, "Sync complete");
        } catch (Exception ex) {
            RestUtilities.log(TAG, ex);
            // Any exception ends the run here, and its message replaces the account's contracts
            // message.
            accountManager.setUserData(account, "contractsMessage", "Exception: " + ex.getMessage());
            // Network failures are only logged and recorded on the account; other exceptions are
            // also sent to support and shown as a notification.
            if (!RestUtilities.isNetworkFailure(ex)) {
                SupportHelper.submitException(TAG, ex);
                NotificationHelper.notifiyException(context, 1, R.string.contract_sync_failed_title, ex);
            }
        } finally {
            // Resets the flag on every exit path, including early returns inside the try, so a
            // cancel never carries into the next sync.
            cancelRequested = false;
            try {
                wifiLock.release();
            } catch (Exception ex) {
                //ignored
            }
        }
    }

    /**
     * Returns the status the server gave for the contract upload, sending local product and order
     * records first when the contract points to local ids, then the contract, then each new or
     * updated picture, then the completion call. The status from updateContract is read only after
     * the media and completion calls, so those calls are made for every status the server returns;
     * any exception propagates to onPerformSync. mediaUris is an output list filled with the URIs
     * of pictures that were sent.
     */
    private Status handleUpdate(Operation operation, Cursor cursor, MdcInterface_V1 mdcInterface1, List<Uri> mediaUris) throws Exception {
        Log.d(TAG, "start handling update operation");
        String productId = cursor.getString(DirtyContractsQuery.COL_RELATED_PRODUCT_ID);
        String contractId = cursor.getString(DirtyContractsQuery.COL_SERVER_ID);
        // A product that exists only on the device must be created on the server first so the
        // contract can refer to its server id.
        if (productId != null && Products.Product.isLocalId(productId)) {
            productId = SyncToServer.submitLocalProduct(productId, contractId, getContext());
            // No server id came back: the failure is reported with the contract's name column and
            // date, formatted as day.month.year, and the contract is treated as REJECTED without
            // contacting the contract service.
            if (productId == null) {
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                SupportHelper.submitException(TAG, new Exception("productId was null after submitting local product " + cursor.getString(DirtyContractsQuery.COL_CONTRACT_NAME) + " " + dateFormat.format(cursor.getLong(DirtyContractsQuery.COL_CONTRACT_DATE1))));
                return Status.REJECTED;
            }
            ContentValues values = new ContentValues();
            values.put("relatedProductId", productId);
            // Writes the server product id back to the contract row so later syncs skip the local
            // product step.
            getContext().getContentResolver().update(ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, cursor.getLong(DirtyContractsQuery.COL_ID)), values, null, null);
        }
        String orderId = cursor.getString(DirtyContractsQuery.COL_ORDER_ID);
        // Same replacement for a local order id, but a missing server id throws instead of
        // returning REJECTED, which aborts the whole sync run in onPerformSync.
        if (orderId != null && Configuration.Order.isLocalId(orderId)) {
            SyncConfig syncConfig = new SyncConfig(context);
            orderId = syncConfig.submitLocalOrder(orderId, cursor.getString(DirtyContractsQuery.COL_SERVER_ID), cursor.getString(DirtyContractsQuery.COL_REPORTER_ID));
            if (orderId == null) throw new Exception("orderId was null after submitting local order");
            ContentValues values = new ContentValues();
            values.put("orderId", orderId);
            // Persists the server order id; this local write changes the row, and the modifiedAt
            // guard in onPerformSync depends on whether the provider also updates modifiedAt here.
            getContext().getContentResolver().update(ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, cursor.getLong(DirtyContractsQuery.COL_ID)), values, null, null);

        }
        PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface1);
        Contracts.Contract.ContractState contractState = Contracts.Contract.ContractState.values()[cursor.getInt(DirtyContractsQuery.COL_CONTRACT_STATE)];
        Uri uri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, cursor.getLong(DirtyContractsQuery.COL_ID));
        // Optional columns are added as members only when non-null, so absent values are left out
        // of the structure rather than sent as null.
        List<Structures.Member<?>> contractMembers = new ArrayList<>();
        if (!cursor.isNull(DirtyContractsQuery.COL_PARTNER_ID))
            contractMembers.add(Datatypes.member(ContractT.Member.partnerId, cursor.getString(DirtyContractsQuery.COL_PARTNER_ID)));
        if (orderId != null)
            contractMembers.add(Datatypes.member(ContractT.Member.orderId, orderId));
        if (!cursor.isNull(DirtyContractsQuery.COL_THIRDPARTY_ID))
            contractMembers.add(Datatypes.member(ContractT.Member.thirdpartyId, cursor.getString(DirtyContractsQuery.COL_THIRDPARTY_ID)));
        if (!cursor.isNull(DirtyContractsQuery.COL_REPORTER_ID))
            contractMembers.add(Datatypes.member(ContractT.Member.reporterId, cursor.getString(DirtyContractsQuery.COL_REPORTER_ID)));
        if (!cursor.isNull(DirtyContractsQuery.COL_RESOURCE_ID))
            contractMembers.add(Datatypes.member(ContractT.Member.resourceId, cursor.getString(DirtyContractsQuery.COL_RESOURCE_ID)));
        // Contract date is stored as epoch milliseconds in the row and sent as a Date.
        contractMembers.add(Datatypes.member(ContractT.Member.contractDate, new Date(cursor.getLong(DirtyContractsQuery.COL_CONTRACT_DATE1))));
        // Operation is sent by ordinal, so the enum order must match what the server expects.
        contractMembers.add(Datatypes.member(ContractT.Member.operation, operation.ordinal()));
        contractMembers.add(Datatypes.member(ContractT.Member.contractId, cursor.getString(DirtyContractsQuery.COL_SERVER_ID)));
        if (!cursor.isNull(DirtyContractsQuery.COL_COMMENT))
            contractMembers.add(Datatypes.member(ContractT.Member.comment, cursor.getString(DirtyContractsQuery.COL_COMMENT)));
        contractMembers.add(Datatypes.member(ContractT.Member.typeId, cursor.getString(DirtyContractsQuery.COL_CONTRACT_TYPE)));
        if (productId != null)
            contractMembers.add(Datatypes.member(ContractT.Member.relatedProductId, productId));
        // pending is true for every state except CLOSED and LOCKED.
        contractMembers.add(Datatypes.member(ContractT.Member.pending, contractState != Contracts.Contract.ContractState.CLOSED && contractState != Contracts.Contract.ContractState.LOCKED));
        if (!cursor.isNull(DirtyContractsQuery.COL_TOTAL_AMOUNT_INCLUDING_TAX)) {
            // valueOf uses the double's shortest string form before scaling, so 12.34567 becomes
            // 12.3457 at scale 4 instead of carrying binary rounding noise.
            BigDecimal totalAmount = BigDecimal.valueOf(cursor.getDouble(DirtyContractsQuery.COL_TOTAL_AMOUNT_INCLUDING_TAX)).setScale(4, RoundingMode.HALF_UP);
            contractMembers.add(Datatypes.member(ContractT.Member.totalAmountIncludingTax, totalAmount));
        }
        if (!cursor.isNull(DirtyContractsQuery.COL_PAID_AMOUNT)) {
            // Paid amount is rounded to two decimals half-up; 9.995 is read as 9.995 and becomes
            // 10.00.
            BigDecimal paidAmount = BigDecimal.valueOf(cursor.getDouble(DirtyContractsQuery.COL_PAID_AMOUNT)).setScale(2, RoundingMode.HALF_UP);
            contractMembers.add(Datatypes.member(ContractT.Member.paidAmount, paidAmount));
        }
        if (!cursor.isNull(DirtyContractsQuery.COL_ROUTE_ID))
            contractMembers.add(Datatypes.member(ContractT.Member.routeId, cursor.getString(DirtyContractsQuery.COL_ROUTE_ID)));
        if (!cursor.isNull(DirtyContractsQuery.COL_ROUTE_PLANNED_EXECUTION_AT))
            contractMembers.add(Datatypes.member(ContractT.Member.routePlannedExecutionAt, new Date(cursor.getLong(DirtyContractsQuery.COL_ROUTE_PLANNED_EXECUTION_AT))));
        // Contract-level configuration items come from the config sub-URI of this contract; items
        // with DataType NONE are skipped by prepareConfig.
        List<ConfigItemT> configData = prepareConfig(Contracts.ConfigContract.contentUri(uri));
        contractMembers.add(Datatypes.member(ContractT.Member.configuration, configData));
        List<ContractPositionT> positions = preparePositions(uri);
        contractMembers.add(Datatypes.member(ContractT.Member.positions, positions));
        // Lists the server ids of all pictures of the contract, whatever their sync state, while
        // only new or updated pictures are uploaded below.
        List mediaIds = getMediaIds(uri);
        contractMembers.add(Datatypes.member(ContractT.Member.mediaIds, mediaIds));

        org.melmetra.lifestock.kernel.interface1.jmi1.ContractT contract = Structures.create(org.melmetra.lifestock.kernel.interface1.jmi1.ContractT.class, contractMembers);
        UpdateContractParams params = Structures.create(UpdateContractParams.class,
                Datatypes.member(UpdateContractParams.Member.contract, contract));
        // Each remote call is wrapped in its own begin and commit on the current unit of work of
        // the interface's persistence manager.
        PersistenceHelper.currentUnitOfWork(pm).begin();
        UpdateContractResult result = mdcInterface1.updateContract(params);
        PersistenceHelper.currentUnitOfWork(pm).commit();
        // Picture content is read only after the contract update has been committed.
        List<MediaT> mediaList = prepareMedia(uri, mediaUris);
        for (final MediaT media : mediaList) {
            Log.d(TAG, "send " + media.getName());
            // Each picture is sent in a separate call and unit of work, tied to the contract by
            // its server id.
            PutMediaParams putMediaParams = Structures.create(PutMediaParams.class,
                    Datatypes.member(PutMediaParams.Member.contractId, cursor.getString(DirtyContractsQuery.COL_SERVER_ID)),
                    Datatypes.member(PutMediaParams.Member.media, media));
            PersistenceHelper.currentUnitOfWork(pm).begin();
            mdcInterface1.putMedia(putMediaParams);
            PersistenceHelper.currentUnitOfWork(pm).commit();
        }

        //contract complete!
        ContractCompleteParams params1 = Structures.create(ContractCompleteParams.class, Datatypes.member(ContractCompleteParams.Member.contractId, cursor.getString(DirtyContractsQuery.COL_SERVER_ID)));
        PersistenceHelper.currentUnitOfWork(pm).begin();
        mdcInterface1.contractComplete(params1);
        PersistenceHelper.currentUnitOfWork(pm).commit();

        // The returned integer indexes Status.values(), so an unknown status value throws instead
        // of mapping to a default.
        Status status = Status.values()[result.getStatus()];
        Log.d(TAG, "update finished, status: " + status.name());
        return status;
    }

    /**
     * Returns a list record with the server id of every picture row under the contract, in
     * provider order; an empty or null cursor yields an empty list. Server ids are read as stored,
     * so a picture without one contributes null.
     */
    private List<String> getMediaIds(Uri contractUri) throws ResourceException {
        List mediaIds = Records.getRecordFactory().createIndexedRecord(Multiplicity.LIST.toString());
        Cursor cursor = null;
        try {
            Uri pictureUri = Contracts.Picture.contentUri(contractUri);
            cursor = context.getContentResolver().query(pictureUri, PictureQuery.PROJECTION, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                mediaIds.add(cursor.getString(PictureQuery.COL_SERVER_ID));
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        return mediaIds;
    }


    /**
     * Builds one media structure per picture in NEW or UPDATED state, holding its whole content as
     * a byte array in memory. A picture whose content cannot be read is reported and left out of
     * both the returned list and mediaUris, so it stays unsynced. The mime type is always sent as
     * image/jpeg regardless of the stored content.
     */
    private List<MediaT> prepareMedia(Uri contractUri, List<Uri> mediaUris) throws ResourceException {
        List<MediaT> mediaList = Records.getRecordFactory().createIndexedRecord(Multiplicity.LIST.toString());
        Cursor cursor = null;
        try {
            Uri pictureUri = Contracts.Picture.contentUri(contractUri);
            cursor = context.getContentResolver().query(pictureUri, PictureQuery.PROJECTION,"syncState in (?,?)",
                    new String[] {Integer.toString(Contracts.Picture.SyncState.NEW.ordinal()),Integer.toString(Contracts.Picture.SyncState.UPDATED.ordinal())} , null);
            while (cursor != null && cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(Contracts.Picture.contentUri(contractUri), cursor.getLong(PictureQuery.COL_ID));
                List<Structures.Member<?>> mediaMembers = new ArrayList<>();
                mediaMembers.add(Datatypes.member(MediaT.Member.mediaId, cursor.getString(PictureQuery.COL_SERVER_ID)));
                mediaMembers.add(Datatypes.member(MediaT.Member.name, cursor.getString(PictureQuery.COL_NAME)));
                mediaMembers.add(Datatypes.member(MediaT.Member.mimeType, "image/jpeg"));
                InputStream in = null;
                try {
                    in = context.getContentResolver().openInputStream(uri);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while ((len = in.read(buffer)) > 0) {
                        bout.write(buffer, 0, len);
                    }
                    bout.close();
                    mediaMembers.add(Datatypes.member(MediaT.Member.content, bout.toByteArray()));
                    MediaT media = Structures.create(MediaT.class, mediaMembers);
                    // The media and its URI are added together, only after the content was fully
                    // read, so mediaUris lists exactly the pictures that are sent.
                    mediaList.add(media);
                    mediaUris.add(uri);
                } catch (Throwable th) {
                    Log.e(TAG, "could not add image", th);
                    SupportHelper.submitException(TAG, th);
                } finally {
                    try {
                        // If openInputStream failed, in is null and the resulting exception is
                        // swallowed.
                        in.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        return mediaList;
    }

    /**
     * Builds the position structures of a contract in the query's sort order, skipping positions
     * still waiting for a product choice. Quantity and price are rounded to two decimals half-up,
     * discount is sent as an integer percent, and each position carries its own configuration
     * items read from the position's config sub-URI.
     */
    private List<ContractPositionT> preparePositions(Uri contractUri) throws ResourceException {
        List<ContractPositionT> positions = Records.getRecordFactory().createIndexedRecord(Multiplicity.LIST.toString());
        Cursor cursor = null;
        try {
            Uri positionUri = Contracts.Position.contentUri(contractUri);
            cursor = context.getContentResolver().query(positionUri, PositionQuery.PROJECTION, null , null,PositionQuery.SORT_ORDER );
            while (cursor != null && cursor.moveToNext()) {
                // Positions in PENDING_PRODUCT_CHOICE are never sent; compared by ordinal because
                // the state is stored as an int.
                if (cursor.getInt(PositionQuery.COL_POSITION_STATE) == Contracts.Position.PositionState.PENDING_PRODUCT_CHOICE.ordinal())
                    continue;
                Uri positionContentUri = ContentUris.withAppendedId(Contracts.Position.contentUri(contractUri), cursor.getLong(PositionQuery.COL_ID));
                List<Structures.Member<?>> positionMembers = new ArrayList<>();
                positionMembers.add(Datatypes.member(ContractPositionT.Member.positionId , cursor.getString(PositionQuery.COL_SERVER_ID)));
                positionMembers.add(Datatypes.member(ContractPositionT.Member.productId, cursor.getString(PositionQuery.COL_PRODUCT_ID)));
                positionMembers.add(Datatypes.member(ContractPositionT.Member.name, cursor.getString(PositionQuery.COL_NAME)));
                // Quantity is always sent; a null column reads as 0 through getDouble, giving
                // 0.00.
                BigDecimal quantity = BigDecimal.valueOf(cursor.getDouble(PositionQuery.COL_QUANTITY)).setScale(2, RoundingMode.HALF_UP);
                positionMembers.add(Datatypes.member(ContractPositionT.Member.quantity, quantity));
                if (!cursor.isNull(PositionQuery.COL_PRICE_PER_UNIT)) {
                    BigDecimal pricePerUnit = BigDecimal.valueOf(cursor.getDouble(PositionQuery.COL_PRICE_PER_UNIT)).setScale(2, RoundingMode.HALF_UP);
                    positionMembers.add(Datatypes.member(ContractPositionT.Member.pricePerUnit, pricePerUnit));
                }
                if (!cursor.isNull(PositionQuery.COL_DISCOUNT)) {
                    // Discount is read as an int, so a stored fractional value is truncated toward
                    // zero.
                    positionMembers.add(Datatypes.member(ContractPositionT.Member.discountPercent, cursor.getInt(PositionQuery.COL_DISCOUNT)));
                }
                if (!cursor.isNull(PositionQuery.COL_ASSIGNED_EAN))
                    positionMembers.add(Datatypes.member(ContractPositionT.Member.assignedEan, cursor.getString(PositionQuery.COL_ASSIGNED_EAN)));
                if (!cursor.isNull(PositionQuery.COL_LOCATION))
                    positionMembers.add(Datatypes.member(ContractPositionT.Member.location,cursor.getString(PositionQuery.COL_LOCATION)));
                if (!cursor.isNull(PositionQuery.COL_TRANSPORTATION_GROUP))
                    positionMembers.add(Datatypes.member(ContractPositionT.Member.transportGroup,cursor.getString(PositionQuery.COL_TRANSPORTATION_GROUP)));
                // Configuration for this position is read from the sub-URI built on the position's
                // own row URI.
                List<ConfigItemT> configData = prepareConfig(Contracts.ConfigPosition.contentUri(positionContentUri));
                positionMembers.add(Datatypes.member( ContractPositionT.Member.configuration,configData));

                ContractPositionT position = Structures.create(ContractPositionT.class, positionMembers);
                positions.add(position);
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        return positions;
    }

    /**
     * Turns each row under a config URI into a configuration item, skipping rows whose data type
     * is NONE. Only non-null value columns become members, so an item carries just the values that
     * are set; booleans are stored as ints where 1 means true. Unlike the other helpers, the
     * cursor is used without a null check, so a null cursor throws here and ends the upload of
     * this contract.
     */
    private List<ConfigItemT> prepareConfig(Uri configUri) throws ResourceException {
        List configData = Records.getRecordFactory().createIndexedRecord(Multiplicity.LIST.toString());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(configUri, ConfigData.PROJECTION, null, null, null);
            while (cursor.moveToNext()) {
                // The data type is stored as a DataType ordinal and also sent as that int below.
                if (DataType.values()[cursor.getInt(ConfigData.COL_DATA_TYPE)] == DataType.NONE)
                    continue;
                List<Structures.Member<?>> configMembers = new ArrayList<>();
                configMembers.add(Datatypes.member(ConfigItemT.Member.configurationType, cursor.getString(ConfigData.COL_CONFIG_TYPE)));
                configMembers.add(Datatypes.member(ConfigItemT.Member.dataType, cursor.getInt(ConfigData.COL_DATA_TYPE)));
                if (!cursor.isNull(ConfigData.COL_BOOLEAN_VALUE))
                    configMembers.add(Datatypes.member(ConfigItemT.Member.booleanValue, cursor.getInt(ConfigData.COL_BOOLEAN_VALUE) == 1));
                if (!cursor.isNull(ConfigData.COL_DATETIME_VALUE))
                    configMembers.add(Datatypes.member(ConfigItemT.Member.dateTimeValue, new Date(cursor.getLong(ConfigData.COL_DATETIME_VALUE))));
                if (!cursor.isNull(ConfigData.COL_DECIMAL_VALUE))
                    configMembers.add(Datatypes.member(ConfigItemT.Member.decimalValue, BigDecimal.valueOf(cursor.getDouble(ConfigData.COL_DECIMAL_VALUE))));
                if (!cursor.isNull(ConfigData.COL_INTEGER_VALUE))
                    configMembers.add(Datatypes.member(ConfigItemT.Member.integerValue, cursor.getInt(ConfigData.COL_INTEGER_VALUE)));
                if (!cursor.isNull(ConfigData.COL_STRING_VALUE))
                    configMembers.add(Datatypes.member(ConfigItemT.Member.stringValue, cursor.getString(ConfigData.COL_STRING_VALUE)));
                if (!cursor.isNull(ConfigData.COL_LABEL))
                    configMembers.add(Datatypes.member(ConfigItemT.Member.label, cursor.getString(ConfigData.COL_LABEL)));
                if (!cursor.isNull(ConfigData.COL_VALUE_MAP))
                    configMembers.add(Datatypes.member(ConfigItemT.Member.valueMap, cursor.getString(ConfigData.COL_VALUE_MAP)));
                configMembers.add(Datatypes.member(ConfigItemT.Member.editor, cursor.getInt(ConfigData.COL_CONFIG_EDITOR)));
                configMembers.add(Datatypes.member(ConfigItemT.Member.need, cursor.getInt(ConfigData.COL_NEED)));

                // Priority is read and sent as a short.
                configMembers.add(Datatypes.member(ConfigItemT.Member.priority, cursor.getShort(ConfigData.COL_PRIORITY)));
                ConfigItemT item = Structures.create(ConfigItemT.class, configMembers);
                configData.add(item);
            }

        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                //ignore
            }
        }
        return configData;
    }

    /**
     * Sends a delete for one contract and returns the server's status. Only the server id, type,
     * DELETE operation, empty positions and pending false carry meaning; partnerId and
     * contractDate get fixed placeholder values, a literal string and the epoch, because the
     * contract structure is built with them even for a delete. No media or completion call
     * follows.
     */
    private Status handleDelete(Cursor cursor, MdcInterface_V1 mdcInterface1) {
        Log.d(TAG, "start handling update operation");
        PersistenceManager pm = ReducedJDOHelper.getPersistenceManager(mdcInterface1);
        List<Structures.Member<?>> contractMembers = new ArrayList<>();
        contractMembers.add(Datatypes.member(ContractT.Member.partnerId, "<>"));
        contractMembers.add(Datatypes.member(ContractT.Member.contractDate, new Date(0)));
        contractMembers.add(Datatypes.member(ContractT.Member.operation, Operation.DELETE.ordinal()));
        contractMembers.add(Datatypes.member(ContractT.Member.contractId, cursor.getString(DirtyContractsQuery.COL_SERVER_ID)));
        contractMembers.add(Datatypes.member(ContractT.Member.typeId, cursor.getString(DirtyContractsQuery.COL_CONTRACT_TYPE)));
        contractMembers.add(Datatypes.member(ContractT.Member.positions, EMPTY_LIST));
        contractMembers.add(Datatypes.member(ContractT.Member.pending, false));
        org.melmetra.lifestock.kernel.interface1.jmi1.ContractT contract = Structures.create(org.melmetra.lifestock.kernel.interface1.jmi1.ContractT.class, contractMembers);
        UpdateContractParams params = Structures.create(UpdateContractParams.class, Datatypes.member(UpdateContractParams.Member.contract, contract));
        PersistenceHelper.currentUnitOfWork(pm).begin();
        UpdateContractResult result = mdcInterface1.updateContract(params);
        PersistenceHelper.currentUnitOfWork(pm).commit();
        // Same ordinal mapping as in handleUpdate; an unknown status value throws and ends the
        // sync run.
        Status status = Status.values()[result.getStatus()];
        Log.d(TAG, "delete finished, status: " + status.name());
        return status;
    }


    /**
     * Called by the framework from a different thread; only sets the flag, which onPerformSync
     * polls at its next check point.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        cancelRequested = true;
        Log.d(TAG, "cancel requested");
    }

    /**
     * Query definition for contracts awaiting upload; each COL_ constant is the index of its
     * column in PROJECTION, so the two must be changed together.
     */
    static final class DirtyContractsQuery {
        /**
         * Selects only dirty and new contracts
         */
        public static final String SELECTION = "syncState IN (?,?)";
        /**
         * Sync states are stored as ordinals, so the arguments are the ordinals of DIRTY and NEW
         * converted to strings.
         */
        public static final String[] SELECTION_ARGS = {Integer.toString(Contracts.Contract.SyncState.DIRTY.ordinal()), Integer.toString(Contracts.Contract.SyncState.NEW.ordinal())};
        public static final String[] PROJECTION = {
                "_id",
                "serverId",
                "contractDate1",
                "contractType",
                "syncState",
                "partnerId",
                "thirdpartyId",
                "comment",
                "contractState",
                "relatedProductId",
                "totalAmountIncludingTax",
                "paidAmount",
                "modifiedAt",
                "reporterId",
                "orderId",
                "resourceId",
                "routePlannedExecutionAt",
                "routeId",
                "partnerName"


        };
        public static final int COL_ID = 0;
        public static final int COL_SERVER_ID = 1;
        public static final int COL_CONTRACT_DATE1 = 2;
        public static final int COL_CONTRACT_TYPE = 3;
        /**
         * @see ch.torsatec.mdc.provider.contracts.Contracts.Contract.SyncState
         */
        public static final int COL_SYNC_STATE = 4;
        public static final int COL_PARTNER_ID = 5;
        public static final int COL_THIRDPARTY_ID = 6;
        public static final int COL_COMMENT = 7;
        public static final int COL_CONTRACT_STATE = 8;
        public static final int COL_RELATED_PRODUCT_ID = 9;
        public static final int COL_TOTAL_AMOUNT_INCLUDING_TAX = 10;
        public static final int COL_PAID_AMOUNT = 11;
        public static final int COL_MODIFIED_AT = 12;
        public static final int COL_REPORTER_ID = 13;
        public static final int COL_ORDER_ID = 14;
        public static final int COL_RESOURCE_ID = 15;
        public static final int COL_ROUTE_PLANNED_EXECUTION_AT = 16;
        public static final int COL_ROUTE_ID = 17;
        /**
         * Index 18 reads the partnerName column of the projection.
         */
        public static final int COL_CONTRACT_NAME = 18;
        /**
         * Use the local contract ID as the ordering.
         */

        public static final String ORDER_BY = "_id ASC";

        /**
         * Same URI as the contract rows that onPerformSync writes back to.
         */
        public static final Uri CONTENT_URI = Contracts.Contract.CONTENT_URI;

    }

    /**
     * Column layout for the positions of a contract; each COL_ constant indexes PROJECTION, and
     * index 9 reads productName.
     */
    static final class PositionQuery {
        public static final int COL_ID = 0;
        public static final int COL_SERVER_ID = 1;
        public static final int COL_PRODUCT_ID = 2;
        public static final int COL_QUANTITY = 3;
        public static final int COL_PRICE_PER_UNIT = 4;
        public static final int COL_POSITION_STATE = 5;
        public static final int COL_ASSIGNED_EAN = 6;
        public static final int COL_LOCATION = 7;
        public static final int COL_TRANSPORTATION_GROUP = 8;
        public static final int COL_NAME = 9;
        public static final int COL_DISCOUNT = 10;
        public static final String[] PROJECTION = {
                "_id",
                "serverId",
                "productId",
                "quantity",
                "pricePerUnit",
                "positionState",
                "assignedEan",
                "location",
                "transportationGroup",
                "productName",
                "discountPercent"
        };

        /**
         * The case expression yields 1 for a null sort key and 0 otherwise, so positions with a
         * sort key come first, then by sort key, product name and id under localized collation.
         */
        private static final String SORT_ORDER = "case when productSortkey is null then 1 else 0 end, " +
                "productSortkey COLLATE LOCALIZED ASC, " +
                "productName COLLATE LOCALIZED ASC, " +
                "_id COLLATE LOCALIZED ASC";

    }

    /**
     * Column layout for the pictures of a contract, used by getMediaIds and prepareMedia; each
     * COL_ constant indexes PROJECTION.
     */
    static final class PictureQuery {
        public static final int COL_ID = 0;
        public static final int COL_SERVER_ID = 1;
        public static final int COL_SYNC_STATE = 2;
        public static final int COL_CONTRACT_ID = 3;
        public static final int COL_NAME = 4;
        public static final String[] PROJECTION = {
                "_id",
                "serverId",
                "syncState",
                "contractId",
                "name"
        };
    }


}
