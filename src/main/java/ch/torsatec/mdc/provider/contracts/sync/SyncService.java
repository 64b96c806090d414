/*
 * Hands the Android sync framework the binder of a single sync adapter, built once and shared by
 * every instance of this service through static fields guarded by a lock. onCreate reads the
 * adapter's class name from this service's manifest meta data, creates it by reflection with the
 * application context, and onBind returns its binder, so onBind depends on onCreate having
 * succeeded.
 */
package ch.torsatec.mdc.provider.contracts.sync;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.Log;

import ch.torsatec.mdc.common.SupportHelper;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
public class SyncService extends Service {

	private static final String TAG = "Contracts_SyncAdapter";

	/**
	 * Static so that the lock and the adapter outlive any single service instance; a recreated
	 * service reuses the adapter already built.
	 */
	private static final Object syncAdapterLock = new Object();
	private static AbstractThreadedSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		// The lock with the null check ensures that concurrent onCreate calls construct the
		// adapter at most once.
		synchronized (syncAdapterLock) {
			if (syncAdapter == null) {
				try {
					// the adapter class is named in the service's meta data ("adapter_class")
					final ComponentName serviceComponent = new ComponentName(this, getClass());
					final ServiceInfo serviceInfo = getPackageManager().getServiceInfo(serviceComponent,
							PackageManager.GET_META_DATA);

					final String className = serviceInfo.metaData.getString("adapter_class");

					// The named class must have a public constructor taking a single Context; the
					// application context is passed so the adapter does not hold on to this
					// service.
					syncAdapter = (AbstractThreadedSyncAdapter) Class.forName(className)
							.getConstructor(Context.class).newInstance(getApplicationContext());
				} catch (Exception e) {
					Log.w(TAG, e);
					SupportHelper.submitException(TAG, e);
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Assumes onCreate has already set the shared adapter; if construction failed, this point
		// is not reached.
		return syncAdapter.getSyncAdapterBinder();
	}
}
