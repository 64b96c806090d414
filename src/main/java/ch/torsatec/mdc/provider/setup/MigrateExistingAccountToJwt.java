/*
 * Swaps the stored account password for a token issued by a migration servlet. migrate reads the
 * first account of the app's type and its password, then calls the servlet with Basic credentials
 * and the device's Android ID. On HTTP 200 it parses the JSON body with readToken and stores the
 * token as the account's new password. A non-200 response or an IOException yields false.
 */
package ch.torsatec.mdc.provider.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import ch.torsatec.mdc.common.BuildConfigUtil;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MigrateExistingAccountToJwt {

	private static final String webappContext = "amacos-download-TORSATEC";
	private static final String migrateServletName = "migrate";
	private static final String TAG = "MigrateExistingAccountToJwt";

	public static boolean migrate(Context context) {
		try {

			AccountManager accountManager = AccountManager.get(context);
			// Only the first account of this type is used; with no such account the array index
			// throws, and that exception is not caught by the IOException handler below.
			Account account = accountManager.getAccountsByType("ch.torsatec.account")[0];
			String userName = account.name;
			String password = accountManager.getPassword(account);
			String deviceName = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);

			// get base URI
			String hostname = (String) BuildConfigUtil.getBuildConfigValue(context, "AMACOS_HOST");
			// Hosts whose name starts with "192" are called over plain http, all others over
			// https.
			String scheme = hostname.startsWith("192") ? "http" : "https";

			Uri.Builder urlBuilder = new Uri.Builder();
			urlBuilder.scheme(scheme).authority(hostname).appendPath(webappContext).appendPath(migrateServletName);
			urlBuilder.appendQueryParameter("device", deviceName);
			urlBuilder.appendQueryParameter("appname","amacos-mobile");

			URL url = new URL(urlBuilder.build().toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Credentials go as HTTP Basic: user:password encoded in UTF-8, then Base64
				// without line breaks, so "u:p" becomes "dTpw".
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
				connection.setRequestProperty("Accept-Charset","UTF-8");
				connection.setRequestProperty("Accept","application/json");
				connection.setReadTimeout(30000);
				connection.setConnectTimeout(30000);



				// getResponseCode is what actually sends the request; both timeouts above are 30
				// seconds.
				int responseCode = connection.getResponseCode();
				if(responseCode!=HttpURLConnection.HTTP_OK){
					Log.w(TAG, "invalid http response "+responseCode);
					return false;
				}

				// parse the result string to get the token.
				JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
				String token;
				try {
					token = readToken(reader);
				} finally {
					reader.close();
				}
				// save the new token as password
				TorsatecAccount.setPassword(context, token);
				return true;
			} finally {
				connection.disconnect();
			}

		} catch (IOException e) {

			Log.w(TAG, "da ist etwas passiert", e);
			return false;
		}
	}

	/**
	 * reads the json data to get the jwt token.
	 */
	private static String readToken(JsonReader reader) throws IOException {

		String token = null;
		// Expects a JSON array holding one object; the value under jwtToken is taken and every
		// other key is skipped, so token stays null if that key is absent.
		reader.beginArray();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			switch (name) {
				case "jwtToken" :

					token = reader.nextString();
					break;

				default :
					reader.skipValue();
			}
		}
		reader.endObject();
		reader.endArray();

		return token;

	}

}
