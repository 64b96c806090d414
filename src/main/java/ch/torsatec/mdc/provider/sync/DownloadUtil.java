/*
 * Prepares an HTTP connection, not yet connected, for fetching a product's media changed since a
 * given time. The first account of the app's type supplies the stored password, which is sent as a
 * Bearer token. The caller must connect, read and disconnect.
 */
package ch.torsatec.mdc.provider.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import ch.torsatec.mdc.common.BuildConfigUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class DownloadUtil {
	
	static final String TAG = "DownloadUtil";

	public static final HttpURLConnection createMediaConnection(String productId, Date last, Context context) throws IOException {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("ch.torsatec.account");
		// With no account of this type, null is returned instead of a connection, so callers must
		// check for it.
		if(accounts.length==0){
			return null;
		}
		
		Account account = accounts[0];
		String userName = account.name;
		String password = accountManager.getPassword(account);

		
		// get base URI
		String hostname = (String) BuildConfigUtil.getBuildConfigValue(context, "AMACOS_HOST");
		String scheme = hostname.startsWith("192") ? "http" : "https";

		Uri.Builder urlBuilder = new Uri.Builder();
		urlBuilder.scheme(scheme).authority(hostname).appendPath("amacos-download2-TORSATEC").appendPath("media");
		urlBuilder.appendQueryParameter("identity", productId);
		// since is the date in epoch milliseconds; a Date 1000 ms after the epoch gives
		// since=1000.
		urlBuilder.appendQueryParameter("since", Long.toString(last.getTime()));

		URL url = new URL(urlBuilder.build().toString());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The account password is sent as the bearer token, and no timeouts are set on this
		// connection.
		connection.setRequestProperty("Authorization", "Bearer " +password);
		
		return connection;
		
	}
	
	
}
