/*
 * Hosts a sync adapter whose class is named by the "adapter_class" meta-data entry on this
 * service, creating one instance reflectively and returning its binder to the system on bind.
 */
package ch.torsatec.mdc.provider.contacts.sync;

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
 * This class defines the SyncService that is used to bind the SyncAdapter to
 * the OS.
 */
public class SyncService extends Service {
	private final static String TAG = SyncService.class.getSimpleName();
	private static final Object syncAdapterLock = new Object();
	/**
	 * Shared by every instance of this service and created at most once, guarded by
	 * syncAdapterLock.
	 */
	private static AbstractThreadedSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (syncAdapterLock) {
			try {
				ComponentName componentName = new ComponentName(this, getClass());
				PackageManager packageManager = getPackageManager();
				// GET_META_DATA is required, otherwise serviceInfo.metaData would not be filled
				// in.
				ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
				String className = serviceInfo.metaData.getString("adapter_class");
				if (syncAdapter == null) {
					Class<?> classObject = Class.forName(className);
					// The adapter class must have a public constructor taking a single Context.
					java.lang.reflect.Constructor<?> constructor = classObject.getConstructor(Context.class);
					syncAdapter = (AbstractThreadedSyncAdapter)constructor.newInstance(new Object[] { getApplicationContext()});
				}
			} catch (Exception e) {
				Log.w(TAG, e);
				SupportHelper.submitException(TAG, e);
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having run and set syncAdapter.
		return syncAdapter.getSyncAdapterBinder();
	}
}
