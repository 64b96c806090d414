package ch.torsatec.mdc.provider.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the {@link Authenticator} of the account type "ch.torsatec.account" to the AccountManager.
 */
public class AuthenticationService extends Service {

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
