/*
 * Hosts a sync adapter whose class name comes from the service's "adapter_class" meta-data and is
 * created by reflection through its constructor that takes a Context. The adapter lives in a
 * static field, so it is built at most once per process and shared by every instance of this
 * service; the lock guards that single creation. onBind hands out the adapter's binder.
 */
package ch.torsatec.mdc.provider.products.sync;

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

import java.lang.reflect.Constructor;

/**
 * Service handling the Products synchronization.
 */
public class SyncService extends Service {

	private static final String TAG = "Products_SyncAdapter";
	private static final Object syncAdapterLock = new Object();
	private static AbstractThreadedSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (syncAdapterLock) {
			if (syncAdapter == null) {
				try {
					ComponentName cn = new ComponentName(this, getClass());
					ServiceInfo si = getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
					// The named class must extend AbstractThreadedSyncAdapter and have a public
					// constructor taking a Context, or the cast or lookup below fails.
					Class<?> c = Class.forName(si.metaData.getString("adapter_class"));
					Constructor<?> ct = c.getConstructor(new Class[]{Context.class});
					syncAdapter = (AbstractThreadedSyncAdapter) ct.newInstance(new Object[]{getApplicationContext()});
				} catch (Exception ex) {
					SupportHelper.submitException(TAG, ex);
					Log.w(TAG, ex);
					// Failures are reported, logged and rethrown, so the service fails to start
					// instead of running without an adapter.
					throw new RuntimeException(ex);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having already set the shared adapter.
		return syncAdapter.getSyncAdapterBinder();
	}
}
