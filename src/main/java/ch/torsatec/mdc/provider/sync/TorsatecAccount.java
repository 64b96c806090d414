/*
 * Keeps the app's sync account in the Android AccountManager and stores sync bookkeeping as string
 * user data on it. Every method works on the first account of the account type, and most return a
 * neutral value or do nothing when none exists. create registers the account, its periodic syncs
 * per authority and an immediate first sync. truncate and purge delete the local databases;
 * truncate also resets sync times and generations. lastSyncSince, isAppCurrent and isDataCurrent
 * judge staleness and, when asked to lock, store a lock time seven days ahead that getLockAt
 * reports.
 */
package ch.torsatec.mdc.provider.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import ch.torsatec.mdc.common.BuildConfigUtil;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.DbHelper;
import ch.torsatec.mdc.provider.contacts.Contacts;

/**
 * Maintains the sync account of the app and its user data.
 */
public final class TorsatecAccount {
	private TorsatecAccount() {
		// this is utility class, thus private constructor
	}

	/**
	 * Added to the current time to get a lock time, 604,800,000 ms after staleness is first
	 * noticed.
	 */
	private final static long LOCK_DELAY = 7 * 24 * 3600 * 1000L;  // 7 days
	/**
	 * Age limit used by isDataCurrent: data whose oldest sync is 259,200,000 ms or more old counts
	 * as stale.
	 */
	public static final long WARN_DELAY = 3 * 24 * 3600 * 1000L;   // 3 days
	public static final String TAG = "TorsatecAccount";
	public static final String ACCOUNT_TYPE = "ch.torsatec.account";
	/**
	 * Broadcast action sent by ProgressHelper; the three keys below name its message, provider and
	 * timestamp extras.
	 */
	public static final String SYNC_PROGRESS_ACTION = ACCOUNT_TYPE + ".syncProgress";
	public static final String SYNC_PROGRESS_MESSAGE = SYNC_PROGRESS_ACTION + ".message";
	public static final String SYNC_PROGRESS_PROVIDER = SYNC_PROGRESS_ACTION + ".provider";
	public static final String SYNC_PROGRESS_TIMESTAMP = SYNC_PROGRESS_ACTION + ".timestamp";
	/**
	 * Data version written under VERSION_KEY into the user data when the account is created.
	 */
	private static final String VERSION = "5";
	private static final String VERSION_KEY = "contactsVersion";
	/**
	 * truncate resets all six generation keys to -1 and the six matching last-sync times to 0.
	 */
	public static final String USERDATA_PRODUCTS_GENERATION_KEY = "productsGeneration";
	public static final String USERDATA_ORDERGROUPS_GENERATION_KEY = "orderGroupsGeneration";
	public static final String USERDATA_PRODUCTFILTER_GENERATION_KEY = "productfilterGeneration";
	public static final String USERDATA_LOCATIONS_GENERATION_KEY = "locationsGeneration";
	public static final String USERDATA_ORDERS_GENERATION_KEY = "ordersGeneration";
	public static final String USERDATA_CONTACTS_GENERATION_KEY = "contactsGeneration";
	public static final String USERDATA_PRODUCTS_CURRENT_SEQUENCE_NUMBER = "productsCurrentSequenceNumber";
	public static final String USERDATA_ORDERGROUPS_CURRENT_SEQUENCE_NUMBER = "orderGroupsCurrentSequenceNumber";
	public static final String USERDATA_PRODUCTFILTER_CURRENT_SEQUENCE_NUMBER = "productfilterCurrentSequenceNumber";
	public static final String USERDATA_LOCATIONS_CURRENT_SEQUENCE_NUMBER = "locationsCurrentSequenceNumber";
	public static final String USERDATA_ORDERS_CURRENT_SEQUENCE_NUMBER = "ordersCurrentSequenceNumber";
	public static final String USERDATA_CONTACTS_CURRENT_SEQUENCE_NUMBER = "contactsCurrentSequenceNumber";
	public static final String USERDATA_PRODUCTS_SYNC_FEED = "productsSyncFeed";
	public static final String USERDATA_ORDERGROUPS_SYNC_FEED = "orderGroupsSyncFeed";
	public static final String USERDATA_PRODUCTFILTER_SYNC_FEED = "productfilterSyncFeed";
	public static final String USERDATA_LOCATIONS_SYNC_FEED = "locationsSyncFeed";
	public static final String USERDATA_ORDERS_SYNC_FEED = "ordersSyncFeed";
	public static final String USERDATA_CONTACTS_SYNC_FEED = "contactsSyncFeed";
	public static final String USERDATA_PRODUCTS_MESSAGE_KEY = "productsMessage";
	public static final String USERDATA_CONTRACTS_MESSAGE_KEY = "contractsMessage";
	public static final String USERDATA_CONTACTS_MESSAGE_KEY = "contactsMessage";
	public static final String USERDATA_CONFIG_MESSAGE_KEY = "configMessage";
	public static final String USERDATA_CONFIG_REFRESH_PERIOD_KEY = "configRefreshPeriod";
	/**
	 * A missing currentApp or currentData value is read as true; the lockAt values hold epoch
	 * milliseconds or are cleared to null.
	 */
	private final static String USERDATA_CURRENT_APP = "currentApp";
	private final static String USERDATA_CURRENT_DATA = "currentData";
	private final static String USERDATA_LOCK_APP_AT = "lockAppAt";
	private final static String USERDATA_LOCK_DATA_AT = "lockDataAt";
	public static final String USERDATA_LAST_SYNC_CONFIG_KEY = "lastSyncConfig";
	public static final String USERDATA_LOCATIONS_LAST_SYNC_TIME_KEY = "lastSyncLocations";
	public static final String USERDATA_ORDERS_LAST_SYNC_TIME_KEY = "lastSyncOrder";
	public static final String USERDATA_PRODUCTS_LAST_SYNC_TIME_KEY = "lastSyncProducts";
	public static final String USERDATA_ORDERGROUPS_LAST_SYNC_TIME_KEY = "lastSyncOrderGroup";
	public static final String USERDATA_PRODUCTFILTER_LAST_SYNC_TIME_KEY = "lastSyncProductfilter";
	public static final String USERDATA_LAST_SYNC_CONTRACTS_KEY = "lastSyncContracts";
	public static final String USERDATA_CONTACTS_LAST_SYNC_TIME_KEY = "lastSyncContacts";
	/**
	 * The presence of this key marks an account as using JWT; mustMigrate returns true while it is
	 * absent.
	 */
	private static String USERDATA_JWT_KEY = "useJwtToken";

	/**
	 * Returns the age in milliseconds of the oldest of the contracts, contacts and products syncs,
	 * or Long.MAX_VALUE when there is no account or any of the three times is missing, so a
	 * comparison against WARN_DELAY treats that case as stale. Stored values must be numeric or
	 * Long.parseLong throws.
	 */
	public static long lastSyncSince(final Context context) {
		long result = Long.MAX_VALUE;
		final long now = System.currentTimeMillis();
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			return result;
		}
		final Account account = accounts[0];
		Long lastSync = null;

		// A stored 0, as truncate writes for contacts and products, is not missing: it makes the
		// result roughly the whole current epoch time, far above WARN_DELAY.
		Long lastContractSync = accountManager.getUserData(account, TorsatecAccount.USERDATA_LAST_SYNC_CONTRACTS_KEY) != null ? Long.parseLong(accountManager.getUserData(account, TorsatecAccount.USERDATA_LAST_SYNC_CONTRACTS_KEY)) : null;
		Long lastContactsSync = accountManager.getUserData(account, TorsatecAccount.USERDATA_CONTACTS_LAST_SYNC_TIME_KEY) != null ? Long.parseLong(accountManager.getUserData(account, TorsatecAccount.USERDATA_CONTACTS_LAST_SYNC_TIME_KEY)) : null;
		Long lastProductsSync = accountManager.getUserData(account, TorsatecAccount.USERDATA_PRODUCTS_LAST_SYNC_TIME_KEY) != null ? Long.parseLong(accountManager.getUserData(account, TorsatecAccount.USERDATA_PRODUCTS_LAST_SYNC_TIME_KEY)) : null;

		// without a complete first sync the data counts as never synced
		if ((lastContractSync == null || lastContactsSync == null || lastProductsSync == null)) {
			return result;
		}

		// time since the oldest of the three syncs
		lastSync = lastContractSync != null ? lastContractSync : now;
		// Each step keeps the smaller timestamp, so lastSync ends as the oldest of the three.
		lastSync = (lastContactsSync != null && lastContactsSync < lastSync) ? lastContactsSync : lastSync;
		lastSync = (lastProductsSync != null && lastProductsSync < lastSync) ? lastProductsSync : lastSync;
		// e.g. contracts at now-2h, contacts at now-5h and products at now-1h give lastSync =
		// now-5h and a result of 18,000,000 ms.
		result = now - lastSync;
		return result;
	}

	/**
	 * Removes the first account and deletes the three local databases only if the account manager
	 * confirms removal; returns true only in that case. getResult blocks until removal finishes,
	 * and any exception it throws is logged and reported as false.
	 */
	public static boolean purge(final Context context) {
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length > 0) {
			final String id = accounts[0].name;
			final AccountManagerFuture<Boolean> future = accountManager.removeAccount(accounts[0], null, null);
			final boolean removed;
			try {
				removed = future.getResult().booleanValue();
			} catch (final Exception exc) {
				Log.w(TAG, "could not purge " + id, exc);
				return false;
			}
			// Databases are deleted only after removal is confirmed, so a failed removal keeps
			// both the account and its data.
			if (removed) {
				(new DbHelper(context)).deleteDatabase();
				(new ch.torsatec.mdc.provider.contracts.DbHelper(context)).deleteDatabase();
				(new ch.torsatec.mdc.provider.products.DbHelper(context)).deleteDatabase();
				Log.d(TAG, id + " purged");
				return true;
			} else {
				Log.w(TAG, id + " not removed");
				return false;
			}
		} else {
			Log.w(TAG, "Account not found");
			return false;
		}
	}

	/**
	 * Deletes the three local databases, calls Contacts.deleteAll and clears the stored reporter
	 * id, then resets the first account's sync bookkeeping so lastSyncSince reports the data as
	 * stale.
	 */
	public static void truncate(final Context context) {
		(new DbHelper(context)).deleteDatabase();
		(new ch.torsatec.mdc.provider.contracts.DbHelper(context)).deleteDatabase();
		(new ch.torsatec.mdc.provider.products.DbHelper(context)).deleteDatabase();
		Contacts.deleteAll(context);
		Preferences.Editor editor = Preferences.getEditor(context);
		editor.setReporterId(null);
		editor.apply();

		// The local data is already deleted here, so it is cleared even when no account exists;
		// only the user-data reset is skipped.
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length < 1) {
			Log.w(TAG, "account not found");
			return;
		}
		final Account account = accounts[0];
		// The contracts last-sync key and the config keys are left unchanged.
		accountManager.setUserData(account, USERDATA_PRODUCTS_LAST_SYNC_TIME_KEY, "0");
		accountManager.setUserData(account, USERDATA_PRODUCTS_GENERATION_KEY, "-1");
		accountManager.setUserData(account, USERDATA_CONTACTS_LAST_SYNC_TIME_KEY, "0");
		accountManager.setUserData(account, USERDATA_CONTACTS_GENERATION_KEY, "-1");
		accountManager.setUserData(account, USERDATA_LOCATIONS_LAST_SYNC_TIME_KEY, "0");
		accountManager.setUserData(account, USERDATA_LOCATIONS_GENERATION_KEY, "-1");
		accountManager.setUserData(account, USERDATA_ORDERGROUPS_LAST_SYNC_TIME_KEY, "0");
		accountManager.setUserData(account, USERDATA_ORDERGROUPS_GENERATION_KEY, "-1");
		accountManager.setUserData(account, USERDATA_PRODUCTFILTER_LAST_SYNC_TIME_KEY, "0");
		accountManager.setUserData(account, USERDATA_PRODUCTFILTER_GENERATION_KEY, "-1");
		accountManager.setUserData(account, USERDATA_ORDERS_LAST_SYNC_TIME_KEY, "0");
		accountManager.setUserData(account, USERDATA_ORDERS_GENERATION_KEY, "-1");
	}

	/**
	 * Registers a new account with the given id and password, enables automatic and periodic sync
	 * for the contacts, product and contract authorities, and requests one immediate sync of each.
	 */
	public static void create(final Context context, final String id, final String passwd) {
		Log.d(TAG, "create Account");
		final AccountManager accountManager = AccountManager.get(context);
		final Account account = new Account(id, ACCOUNT_TYPE);

		// The initial user data holds the data version, the config refresh period and the JWT
		// marker that keeps mustMigrate false for this account.
		final Bundle userData = new Bundle();
		userData.putString(VERSION_KEY, VERSION); // we keep the data version in here
		// The build config value is converted to a string because account user data stores only
		// strings.
		userData.putString(USERDATA_CONFIG_REFRESH_PERIOD_KEY, BuildConfigUtil.getBuildConfigValue(context,
				"SYNC_CONFIG_PERIOD").toString());
		userData.putString(USERDATA_JWT_KEY, "true");    // mark the account as using JWT
		accountManager.addAccountExplicitly(account, passwd, userData);     // password and extra data

		// Turns on the device-wide auto-sync switch; without it the automatic syncs set up below
		// do not run.
		ContentResolver.setMasterSyncAutomatically(true);

		// For each authority: mark it syncable, allow automatic sync and add a periodic sync, in
		// seconds, with empty extras; the periods come from build config and must be Long values
		// or the casts throw ClassCastException.
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY_URI.getAuthority(), 1);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY_URI.getAuthority(), //
				true);
		ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY_URI.getAuthority(), new Bundle(),
				(Long) BuildConfigUtil.getBuildConfigValue(context, "SYNC_CONTACTS_PERIOD"));

		ContentResolver.setIsSyncable(account, "ch.torsatec.content.product", 1);
		ContentResolver.setSyncAutomatically(account, "ch.torsatec.content.product", //
				true);
		ContentResolver.addPeriodicSync(account, "ch.torsatec.content.product", new Bundle(),
				(Long) BuildConfigUtil.getBuildConfigValue(context, "SYNC_PRODUCTS_PERIOD"));

		ContentResolver.setIsSyncable(account, "ch.torsatec.content.contract", 1);
		ContentResolver.setSyncAutomatically(account, "ch.torsatec.content.contract", //
				true);
		ContentResolver.addPeriodicSync(account, "ch.torsatec.content.contract", new Bundle(),
				(Long) BuildConfigUtil.getBuildConfigValue(context, "SYNC_CONTRACTS_PERIOD"));

		// initial sync right away
		final Bundle b = new Bundle();
		// Manual makes the request ignore the auto-sync settings and backoff; do-not-retry keeps a
		// failed first sync from being rescheduled.
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
		// The same extras bundle is reused for all three requests.
		ContentResolver.requestSync(account, "ch.torsatec.content.contract", b);
		ContentResolver.requestSync(account, "ch.torsatec.content.product", b);
		ContentResolver.requestSync(account, ContactsContract.AUTHORITY_URI.getAuthority(), b);

	}

	/**
	 * Replaces the first account's password and sets the JWT marker, so mustMigrate no longer
	 * flags that account; does nothing without an account.
	 */
	public static void setPassword(final Context context, final String passwd) {
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length > 0) {
			accountManager.setPassword(accounts[0], passwd);
			accountManager.setUserData(accounts[0], USERDATA_JWT_KEY, "true");
		}
	}

	/**
	 * Returns the first account's name, or null when no account exists.
	 */
	public static String getAccountId(final Context context) {
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length > 0) {
			return accounts[0].name;
		} else {
			return null;
		}
	}

	/**
	 * Records whether the installed app is current, writing only when the value changes. Switching
	 * back to current also clears the app lock time; switching to not current leaves the lock time
	 * to be set later by isAppCurrent with locking.
	 */
	public static void setCurrentApp(final Context context, boolean currentApp) {
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			return;
		}
		final String currentFlag = accountManager.getUserData(accounts[0], USERDATA_CURRENT_APP);
		// A missing flag counts as current, so a fresh account starts out current.
		final boolean isCurrentApp = (currentFlag == null || Boolean.parseBoolean(currentFlag) == true);
		if (currentApp) {
			if (!isCurrentApp) {
				accountManager.setUserData(accounts[0], USERDATA_CURRENT_APP, Boolean.TRUE.toString());
				accountManager.setUserData(accounts[0], USERDATA_LOCK_APP_AT, null);
			}
		} else {
			if (isCurrentApp) {
				accountManager.setUserData(accounts[0], USERDATA_CURRENT_APP, Boolean.FALSE.toString());
			}
		}
	}

	/**
	 * Reports whether the app is current, and true without an account. With locking set and the
	 * app not current, it stores a lock time of now plus LOCK_DELAY once; later calls keep that
	 * first time because lockAt is then non-null.
	 */
	public static boolean isAppCurrent(final Context context, final boolean locking) {
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			return true;
		}
		final String reminderFlag = accountManager.getUserData(accounts[0], USERDATA_CURRENT_APP);
		final boolean isCurrentApp = reminderFlag == null || Boolean.parseBoolean(reminderFlag) == true;
		final String lockAt = accountManager.getUserData(accounts[0], USERDATA_LOCK_APP_AT);
		if (!isCurrentApp && locking && lockAt == null) { // lock it
			// e.g. if this is first noticed at time T, the app lock time becomes T + 604,800,000.
			accountManager.setUserData(accounts[0], USERDATA_LOCK_APP_AT, Long.toString(System
					.currentTimeMillis() + LOCK_DELAY));
		}
		return isCurrentApp;
	}

	/**
	 * Reports whether the oldest of the three tracked syncs is less than WARN_DELAY old, and true
	 * without an account. With locking set, the first stale result stores a data lock time
	 * LOCK_DELAY ahead, and the first fresh result after that clears it.
	 */
	public static boolean isDataCurrent(final Context context, final boolean locking) {
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			return true;
		}
		// e.g. an oldest sync 4 days ago gives 345,600,000 ms, not below 259,200,000, so the data
		// is stale; a missing sync time gives Long.MAX_VALUE and is stale too.
		final boolean isCurrentData = lastSyncSince(context) < WARN_DELAY;
		// The flag and lock time change only on a transition, so repeated stale checks keep the
		// first lock time; without locking nothing is written.
		if (locking) {
			final String reminderFlag = accountManager.getUserData(accounts[0], USERDATA_CURRENT_DATA);
			// A missing flag counts as previously current, so the first stale check sets the lock
			// time.
			final boolean wasCurrentData = reminderFlag == null || Boolean.parseBoolean(reminderFlag) == true;
			if (!isCurrentData && wasCurrentData) { // new date of expiration
				accountManager.setUserData(accounts[0], USERDATA_CURRENT_DATA, Boolean.FALSE.toString());
				accountManager.setUserData(accounts[0], USERDATA_LOCK_DATA_AT, Long.toString(System
						.currentTimeMillis() + LOCK_DELAY));
			} else {
				if (isCurrentData && !wasCurrentData) { // we have sync, let us clear new date of lock
					accountManager.setUserData(accounts[0], USERDATA_CURRENT_DATA, Boolean.TRUE.toString());
					accountManager.setUserData(accounts[0], USERDATA_LOCK_DATA_AT, null);
				}
			}
		}
		return isCurrentData;
	}

	/**
	 * Returns the later of the data and app lock times in epoch milliseconds, or null when neither
	 * is stored; a missing time counts as 0, e.g. a data lock at T with no app lock gives T.
	 */
	public static Long getLockAt(final Context context) {
		final AccountManager accountManager = AccountManager.get(context);
		final android.accounts.Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			return null;
		}
		final String stringLockDataAt = accountManager.getUserData(accounts[0], USERDATA_LOCK_DATA_AT);
		final long lockDataAt = stringLockDataAt != null ? Long.parseLong(stringLockDataAt) : 0L;
		final String stringLockAppAt = accountManager.getUserData(accounts[0], USERDATA_LOCK_APP_AT);
		final long lockAppAt = stringLockAppAt != null ? Long.parseLong(stringLockAppAt) : 0L;
		return lockDataAt == 0L && lockAppAt == 0L ? null : Math.max(lockDataAt, lockAppAt);
	}

	/**
	 * Returns true when an account exists but lacks the JWT marker that create and setPassword
	 * write, and false without an account.
	 */
	public static boolean mustMigrate(final AccountManager accountManager) {
		final Account[] accounts = accountManager.getAccountsByType(TorsatecAccount.ACCOUNT_TYPE);
		if (accounts.length == 0) {
			return false;
		} else {
			final String useJwt = accountManager.getUserData(accounts[0], USERDATA_JWT_KEY);
			return useJwt == null;
		}
	}
}
