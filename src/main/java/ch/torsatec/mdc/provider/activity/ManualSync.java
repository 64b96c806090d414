/*
 * Lets the user start a manual sync of contracts, products and contacts for the first account of
 * type "ch.torsatec.account" and watch it run. onCreate builds the views and resolves that
 * account, closing the activity when there is none. onStart registers a receiver that adds
 * progress broadcasts to the top of a list and starts a polling loop. Roughly once a second, the
 * loop refreshes each provider's last-sync label from account user data and a running indicator
 * from ContentResolver.getCurrentSyncs(). onStop unregisters the receiver and clears isActive,
 * which ends the loop at its next reschedule.
 */
package ch.torsatec.mdc.provider.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.torsatec.mdc.provider.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ManualSync extends Activity {
	final static String TAG = "ManualSync" ;
	/**
	 * Short date and time in the default locale, used for the last-sync labels. ProgressAdapter
	 * has its own DF with a time-only pattern.
	 */
	final DateFormat DF = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	AccountManager manager ;
	Account torsatecAccount ;
	TextView lastSyncContacts, lastSyncProducts, lastSyncContracts ;
	CheckBox contactsRunning, productsRunning, contractsRunning ;
	ImageButton playButton ;
	ProgressAdapter progressAdapter;
	/**
	 * Guards the polling chain: scheduleProviderInfoUpdate posts only while this is true, so after
	 * onStop the runner that is already queued runs once more and then stops rescheduling.
	 */
	boolean isActive = false ;
	BroadcastReceiver broadcastReceiver ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ViewGroup mainView = (ViewGroup) getLayoutInflater().inflate(R.layout.manual_sync, null) ;
		setContentView(mainView) ;
		progressAdapter = new ProgressAdapter(this) ;
		ListView progressList = (ListView) findViewById(android.R.id.list) ;
		progressList.setAdapter(progressAdapter);
				
		lastSyncContacts = (TextView) findViewById(R.id.last_sync_contacts) ;
		lastSyncProducts = (TextView) findViewById(R.id.last_sync_products) ;
		lastSyncContracts = (TextView) findViewById(R.id.last_sync_contracts) ;

		contactsRunning = (CheckBox) findViewById(R.id.contacts_running) ;
		productsRunning = (CheckBox) findViewById(R.id.products_running) ;
		contractsRunning = (CheckBox) findViewById(R.id.contracts_running) ;
		
		playButton = (ImageButton) findViewById(R.id.btn_play) ;
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSync() ;
			}
		});
		ImageButton cancel = (ImageButton) findViewById(R.id.btn_cancel) ;
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish() ;
			}
		});
		manager = AccountManager.get(this) ;
		Account[] accounts = manager.getAccountsByType("ch.torsatec.account");
		// With no matching account the activity closes before torsatecAccount is set, so every
		// later use of it depends on this early return.
		if (accounts.length == 0) {
			finish();
			return;
		}
		torsatecAccount = accounts[0];
	}
	
	/**
	 * One immutable log entry built from the extras of a single progress broadcast.
	 */
	static class ProgressUpdate {
		final String providerName ;
		final long timestamp ;
		final String message ;
		protected ProgressUpdate(String providerName, long timestamp, String message) {
			super();
			this.providerName = providerName;
			this.timestamp = timestamp;
			this.message = message;
		}
		
	}
	static class ProgressAdapter extends ArrayAdapter<ProgressUpdate> {
		/**
		 * Formats only the time of day with milliseconds, so entries a fraction of a second apart
		 * can still be told apart, e.g. 14:03:07.250.
		 */
		static final DateFormat DF = new SimpleDateFormat("HH:mm:ss.SSS") ;
		ProgressAdapter(Context context) {
			super(context, R.layout.sync_progress_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view ;
			// New rows wrap the inflated item layout in a LinearLayout, which is what makes the
			// cast of a recycled convertView below valid.
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = new LinearLayout(getContext()) ;
				layoutInflater.inflate(R.layout.sync_progress_item, view, true) ;
			} else {
				view = (LinearLayout) convertView ;
			}
			ProgressUpdate update = getItem(position);
			TextView timestamp = (TextView) view.findViewById(R.id.timestamp) ;
			TextView providerName = (TextView) view.findViewById(R.id.provider) ;
			TextView message = (TextView) view.findViewById(R.id.message) ;
			// A broadcast without a timestamp extra arrives here as 0 and shows as the epoch's
			// time of day in the device's time zone.
			timestamp.setText(DF.format(new Date(update.timestamp)));
			providerName.setText(update.providerName);
			message.setText(update.message);
			return view ;
		}
	}

	protected void startSync() {
		// Stores "0" under lastSyncConfig for the account before the sync requests go out.
		manager.setUserData(torsatecAccount, "lastSyncConfig", "0");
		Bundle extras = new Bundle() ;
		// A manual sync bypasses the usual sync settings, and DO_NOT_RETRY stops the framework
		// from rescheduling a failed run.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
		// The three requests share one extras bundle, and each one targets the same account.
		ContentResolver.requestSync(torsatecAccount, "ch.torsatec.content.contract", extras) ;
		ContentResolver.requestSync(torsatecAccount, "ch.torsatec.content.product", extras) ;
		ContentResolver.requestSync(torsatecAccount, ContactsContract.AUTHORITY, extras) ;
	}
	
	protected void stopSync() {
		// A null authority cancels the account's syncs for every authority, not only the three
		// requested above.
		ContentResolver.cancelSync(torsatecAccount, null); // Reset everything
	} ;
	
	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is created on each start because onStop drops the previous one.
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				final long timestamp = intent.getLongExtra("ch.torsatec.account.syncProgress.timestamp", 0l) ;
				final String providerName = intent.getStringExtra("ch.torsatec.account.syncProgress.provider") ;
				final String message = intent.getStringExtra("ch.torsatec.account.syncProgress.message") ;
				// Inserting at position 0 keeps the newest update at the top of the list.
				progressAdapter.insert(new ProgressUpdate(providerName, timestamp, message), 0);
			}
		};
		IntentFilter filter = new IntentFilter() ;
		filter.addAction("ch.torsatec.account.syncProgress") ;
		// From API 33 a receiver must declare whether it is exported; not exported limits it to
		// broadcasts from this app or the system.
		if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED);
		else registerReceiver(broadcastReceiver, filter);
		isActive = true ;
		// start a loop to check for running processes
		scheduleProviderInfoUpdate() ;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The null check makes a second onStop harmless, since unregistering a receiver that is
		// not registered throws.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver) ;
			broadcastReceiver = null ;
		}
		isActive = false ;
	}
	
	void scheduleProviderInfoUpdate() {
		if (isActive) {
			// The Handler is bound to the calling thread's looper, which is the main thread here
			// because the callers are onStart and the runner itself.
			Handler h = new Handler() ;
			h.postDelayed(new ProviderInfoRunner(), 1000) ;		
		}
	}
	
	/**
	 * One polling tick: updates the three labels and indicators, then queues the next tick.
	 */
	class ProviderInfoRunner implements Runnable {
		@Override
		public void run() {
			// A stored message wins over the last-sync time. The time is a decimal millisecond
			// string parsed with parseLong. If neither key is set, the label keeps its previous
			// text.
			if (manager.getUserData(torsatecAccount, "contactsMessage") != null) {
				lastSyncContacts.setText(manager.getUserData(torsatecAccount, "contactsMessage"));
			} else if (manager.getUserData(torsatecAccount, "lastSyncContacts") != null) {
				lastSyncContacts.setText(DF.format(new Date(Long.parseLong(manager.getUserData(torsatecAccount, "lastSyncContacts")))));
			}

			if (manager.getUserData(torsatecAccount, "productsMessage") != null) {
				lastSyncProducts.setText(manager.getUserData(torsatecAccount, "productsMessage"));
			} else if (manager.getUserData(torsatecAccount, "lastSyncProducts") != null) {
				lastSyncProducts.setText(DF.format(new Date(Long.parseLong(manager.getUserData(torsatecAccount, "lastSyncProducts")))));
			}
			if (manager.getUserData(torsatecAccount, "contractsMessage") != null) {
				lastSyncContracts.setText(manager.getUserData(torsatecAccount, "contractsMessage"));
			} else if (manager.getUserData(torsatecAccount, "lastSyncContracts") != null) {
				lastSyncContracts.setText(DF.format(new Date(Long.parseLong(manager.getUserData(torsatecAccount, "lastSyncContracts")))));
			}
			boolean contacts = false ;
			boolean products = false ;
			boolean contracts = false ;
			List<SyncInfo> syncs = ContentResolver.getCurrentSyncs();
			for (SyncInfo info : syncs) {
				// Syncs of other accounts are ignored, and within this account only the three
				// authorities requested by startSync are recognised.
				if (info.account.equals(torsatecAccount)) {
					if (ContactsContract.AUTHORITY_URI.getAuthority().equals(info.authority)) {
						contacts = true ;
					} else if ("ch.torsatec.content.product".equals(info.authority)) {
						products = true ;
					} else if ("ch.torsatec.content.contract".equals(info.authority)) {
						contracts = true ;
					}
				}
			}
			contactsRunning.setChecked(contacts) ;
			// INVISIBLE rather than GONE keeps the checkbox's space, so the layout does not shift
			// when a sync starts or stops.
			contactsRunning.setVisibility(contacts?View.VISIBLE:View.INVISIBLE) ;
			productsRunning.setChecked(products) ;
			productsRunning.setVisibility(products?View.VISIBLE:View.INVISIBLE) ;
			contractsRunning.setChecked(contracts) ;
			contractsRunning.setVisibility(contracts?View.VISIBLE:View.INVISIBLE) ;
			
			scheduleProviderInfoUpdate();
		}
		
	}
}
