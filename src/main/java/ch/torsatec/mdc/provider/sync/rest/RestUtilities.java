/*
 * Talks to the MDC server over REST: it builds a JDO-backed MdcInterface_V1 proxy from the stored
 * account credentials, sends a ping with device, app and report data, and turns the server's
 * answer or error into an AuthResult. ping is the entry point that reads the first account of type
 * ch.torsatec.account, calls authenticate, and reports the outcome as progress, account user data
 * and notifications. authenticate collects the overdue-report figures from the contracts provider,
 * then builds the interface through getMdcInterface and wraps the ping call in a unit of work.
 * isNetworkFailure and log help callers classify and record the exceptions this path raises.
 */
package ch.torsatec.mdc.provider.sync.rest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import ch.torsatec.common.mdcinterface.InterfaceVersion;
import ch.torsatec.common.mdcinterface.PingStatus;
import ch.torsatec.mdc.common.BuildConfigUtil;
import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.NotificationHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.sync.TorsatecAccount;
import ch.torsatec.mdc.provider.sync.ProgressHelper;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jmi.reflect.RefException;
import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

import org.melmetra.lifestock.kernel.interface1.cci2.PingParams;
import org.melmetra.lifestock.kernel.interface1.jmi1.MdcInterface_V1;
import org.melmetra.lifestock.kernel.interface1.jmi1.PingResult;
import org.valvivia.application.rest.http.HttpContext;
import org.valvivia.application.rest.http.SimplePort;
import org.valvivia.base.accessor.jmi.spi.EntityManagerFactory_1;
import org.valvivia.base.exception.ServiceException;
import org.valvivia.base.persistence.cci.ConfigurableProperty;
import org.valvivia.base.persistence.cci.PersistenceHelper;
import org.valvivia.base.resource.spi.RestInteractionSpec;
import org.valvivia.base.rest.cci.RestConnection;
import org.valvivia.base.rest.connector.EntityManagerProxyFactory_2;
import org.valvivia.base.rest.spi.ConnectionFactoryAdapter;
import org.valvivia.base.transaction.TransactionAttributeType;
import org.valvivia.kernel.exception.BasicException;
import org.valvivia.kernel.jdo.ReducedJDOHelper;
import org.w3c.spi2.Datatypes;
import org.w3c.spi2.Structures;

public final class RestUtilities {

	/**
	 * Sent as the user name on the HTTP port, while the password field carries the credential; the
	 * account's real user name is passed separately to getPersistenceManager.
	 */
	private final static String JWT_AUTH_USER = "$$JWT$$";
	public static final String DEFAULT_SERVERNAME = "mdc.server.example";
	/**
	 * Last path segment of the service URL built in getMdcInterface.
	 */
	private final static String CONTEXT_NAME = "mdc2-service";
	/**
	 * Matched against exception class names by isNetworkFailure. The single entry joined with "|"
	 * is a class-name and exception-class pair, and it is matched only against children in a
	 * BasicException's stack.
	 */
	private static final Set<String> NETWORK_EXCEPTIONS = new HashSet<String>(
			Arrays.asList("java.net.ConnectException", "java.io.EOFException",
					"libcore.io.Posix", "java.net.UnknownHostException",
					"java.io.FileNotFoundException", "libcore.io.IoBridge",
					"java.net.SocketException",
					"javax.net.ssl.SSLHandshakeException",
					"javax.net.ssl.SSLException", "org.xml.sax.SAXException",
					"java.io.InterruptedIOException", "org.valvivia.base.rest.spi.RestParser|java.lang.NullPointerException",
					"java.net.NoRouteToHostException", "java.net.SocketTimeoutException",
					"java.net.HttpRetryException","javax.net.ssl.SSLProtocolException"
			));

	private final static String TAG = RestUtilities.class.getSimpleName();

	/**
	 * Returns null when no account of the type exists; otherwise it uses only the first account
	 * and its stored password.
	 */
	public static MdcInterface_V1 getMdcInterface(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager
				.getAccountsByType("ch.torsatec.account");
		if (accounts.length == 0) {
			return null;
		}
		Account account = accounts[0];
		String password = accountManager.getPassword(account);
		return RestUtilities.getMdcInterface(context, account.name, password);

	}

	/**
	 * Returns INTERNAL_EXCEPTION without contacting the server when no account exists. OUTDATED is
	 * reported as progress and recorded through setCurrentApp(false), then returned as OK, so
	 * callers of ping never receive OUTDATED.
	 */
	public final static AuthResult ping(Context sync,
										String notificationUserDataText) {
		long start = System.currentTimeMillis();
		Context context = sync;
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager
				.getAccountsByType("ch.torsatec.account");
		if (accounts.length == 0) {
			Log.w(TAG, "internal Exception");
			return AuthResult.INTERNAL_EXCEPTION;
		}
		Account account = accounts[0];
		AuthResult authResult = RestUtilities.authenticate(context,
				account.name,
				accountManager.getPassword(account));
		// The elapsed time covers only the authentication round trip and is passed with the two
		// success progress messages; the failure messages carry no duration.
		long duration = System.currentTimeMillis() - start;

		switch (authResult) {
			case OK:
				ProgressHelper.publishProgress(sync,
						R.string.progress_provider_none,
						R.string.progress_ping,
						duration);
				TorsatecAccount.setCurrentApp(sync, true);
				break;
			case OUTDATED:
				ProgressHelper.publishProgress(sync,
						R.string.progress_provider_none,
						R.string.progress_ping_outdated,
						duration);
				TorsatecAccount.setCurrentApp(sync, false);
				authResult = AuthResult.OK;
				break;
			case LOGIN_FAILED:
				ProgressHelper.publishProgress(sync,
						R.string.progress_provider_none,
						R.string.progress_ping_login_failed);
				// notificationUserDataText is the account user-data key under which the failure
				// message is stored, so the caller chooses where the message lands.
				accountManager.setUserData(account,
						notificationUserDataText,
						sync.getResources().getString(R.string.sync_login_failed));
				NotificationHelper.notifiy(sync,
						1,
						R.string.sync_label,
						R.string.login_failed);
				break;
			case REJECTED:
				ProgressHelper.publishProgress(sync,
						R.string.progress_provider_none,
						R.string.progress_ping_rejected);
				accountManager.setUserData(account,
						notificationUserDataText,
						sync.getResources().getString(R.string.sync_rejected));
				NotificationHelper.notifiy(sync,
						1,
						R.string.sync_label,
						R.string.sync_rejected);
				break;
			// Catches CONNECTION_FAILED, the only other value authenticate returns;
			// INTERNAL_EXCEPTION cannot reach this switch.
			default:
				ProgressHelper.publishProgress(sync,
						R.string.progress_provider_none,
						R.string.progress_ping_failed);
				// Connection failed since 12h -> alert user
				if (TorsatecAccount.lastSyncSince(sync) > AlarmManager.INTERVAL_HALF_DAY) {
					NotificationHelper.notifiy(sync,
							1,
							R.string.sync_label,
							R.string.connection_failed);
				}
				break;
		}
		return authResult;
	}

	/**
	 * Returns only OK, REJECTED, OUTDATED, LOGIN_FAILED or CONNECTION_FAILED; every exception is
	 * caught and logged rather than thrown.
	 */
	public static AuthResult authenticate(Context context, String username,
										  String password) {
		String oldestOpenReportPartner = null;
		Date oldestOpenReportDate = null;
		int openReportCount = 0;

		// Selects OPEN or READY contracts dated before DateHelper.bod of now, ordered by date
		// ascending, so the first row holds the oldest overdue report. With an empty result the
		// partner and date stay null and the count stays 0, and those values are still sent in the
		// ping.
		Cursor contracts = context.getContentResolver().query(
				Contracts.Contract.CONTENT_URI,
				new String[]{"partnerName", "contractDate1"},
				"contractState IN (?,?) AND contractDate1 < ?",
				new String[]{
						Integer.toString(Contracts.Contract.ContractState.OPEN.ordinal()),
						Integer.toString(Contracts.Contract.ContractState.READY
								.ordinal()),
						Long.toString(DateHelper.bod(new Date()).getTime()),
				}, "contractDate1 ASC"
		);
		try {
			if (contracts.moveToFirst()) {
				oldestOpenReportPartner = contracts.getString(0);
				oldestOpenReportDate = new Date(contracts.getLong(1));
			}
			openReportCount = contracts.getCount();
		} finally {
			if (contracts != null) {
				contracts.close();
			}
		}

		// These process-wide properties are set on every call, before the interface is built, so
		// that URL handlers and the datatype factory resolve to the listed implementations.
		System.setProperty("java.protocol.handler.pkgs",
				"org.valvivia.kernel.url.protocol");
		System.setProperty("javax.xml.datatype.DatatypeFactory",
				"org.valvivia.dalvik.uses.org.apache.xerces.jaxp.datatype.DatatypeFactoryImpl");
		try {

			MdcInterface_V1 mdcInterface = getMdcInterface(context, username,
					password);
			PersistenceManager pm = ReducedJDOHelper
					.getPersistenceManager(mdcInterface);
			// The ping call runs inside a unit of work that is committed only after ping returns.
			// A failure skips the commit and falls through to the catch block.
			PersistenceHelper.currentUnitOfWork(pm).begin();

			String deviceId = Settings.Secure.getString(context
					.getContentResolver(), Settings.Secure.ANDROID_ID);

			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			int versionCode = info.versionCode;
			String versionName = info.versionName;

			List pingMembers = new ArrayList();
			pingMembers.add(Datatypes.member(
					PingParams.Member.deviceId, deviceId));
			pingMembers.add(Datatypes.member(
					PingParams.Member.appVersionCode, versionCode));
			pingMembers.add(Datatypes.member(
					PingParams.Member.appVersionName, versionName));
			pingMembers.add(Datatypes.member(
					PingParams.Member.locale, Locale.getDefault().toString()));
			pingMembers.add(Datatypes.member(
					PingParams.Member.androidRelease, Build.VERSION.RELEASE));
			pingMembers.add(Datatypes.member(
					PingParams.Member.deviceManufacturer, Build.MANUFACTURER));
			pingMembers.add(Datatypes.member(
					PingParams.Member.deviceModel, Build.MODEL));
			pingMembers.add(Datatypes.member(
					PingParams.Member.firebaseId, Preferences.getFirebaseInstanceToken(context)));
			pingMembers.add(Datatypes.member(
					PingParams.Member.resource, Preferences.getResourceId(context)));
			pingMembers.add(Datatypes.member(
					PingParams.Member.reporter, Preferences.getReporterId(context)));
			pingMembers.add(Datatypes.member(
					PingParams.Member.oldestOpenReportDate, oldestOpenReportDate));
			pingMembers.add(Datatypes.member(
					PingParams.Member.oldestOpenReportPartner, oldestOpenReportPartner));
			pingMembers.add(Datatypes.member(
					PingParams.Member.openReportCount, openReportCount));
			pingMembers.add(Datatypes.member(
					PingParams.Member.recordingTrace, Preferences.isRecordingTrace(context)));


			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager
					.getAccountsByType("ch.torsatec.account");
			if (accounts.length > 0) {
				Account account = accounts[0];
				// Each last-sync value is stored as a decimal millisecond string and sent as a
				// Date only when present. A non-numeric value throws NumberFormatException, which
				// the catch below turns into CONNECTION_FAILED.
				if (accountManager.getUserData(account, "lastSyncConfig") != null) {
					pingMembers.add(Datatypes.member(
							PingParams.Member.lastSyncConfig, new Date(
									Long.parseLong(accountManager.getUserData(account, "lastSyncConfig")))));
				}
				if (accountManager.getUserData(account, "lastSyncContacts") != null) {
					pingMembers.add(Datatypes.member(
							PingParams.Member.lastSyncContacts, new Date(
									Long.parseLong(accountManager.getUserData(account, "lastSyncContacts")))));
				}
				if (accountManager.getUserData(account, "lastSyncContracts") != null) {
					pingMembers.add(Datatypes.member(
							PingParams.Member.lastSyncContracts, new Date(
									Long.parseLong(accountManager.getUserData(account, "lastSyncContracts")))));
				}
				if (accountManager.getUserData(account, "lastSyncProducts") != null) {
					pingMembers.add(Datatypes.member(
							PingParams.Member.lastSyncProducts, new Date(
									Long.parseLong(accountManager.getUserData(account, "lastSyncProducts")))));
				}
			}


			PingResult pingResult = mdcInterface.ping(Structures.create(
					org.melmetra.lifestock.kernel.interface1.jmi1.PingParams.class, pingMembers));
			PersistenceHelper.currentUnitOfWork(pm).commit();

			Log.d(TAG, "result-status: " + pingResult.getStatus());
			// The status is used as an ordinal of PingStatus. An out-of-range value throws
			// ArrayIndexOutOfBoundsException, which has no BasicException cause and so ends as
			// CONNECTION_FAILED.
			switch (PingStatus.values()[pingResult.getStatus()]) {
				case OK:
					return AuthResult.OK;
				case REJECTED:
					return AuthResult.REJECTED;
				case OUTDATED:
					return AuthResult.OUTDATED;
				default:
					return AuthResult.CONNECTION_FAILED;
			}

		} catch (Exception e) {
			RestUtilities.log(TAG, e);
			// Only a BasicException cause carrying status "401" counts as a failed login; any
			// other status, or a different cause, is treated as a failed connection.
			if (e.getCause() instanceof BasicException) {
				String status = ((BasicException) e.getCause())
						.getParameter("status");
				Log.w(TAG, "Status:" + status);
				return ("401".equals(status)) ? AuthResult.LOGIN_FAILED
						: AuthResult.CONNECTION_FAILED;
			}
		}
		return AuthResult.CONNECTION_FAILED;

	}

	/**
	 * Each call builds a fresh port, a fresh pair of persistence manager factories and a fresh
	 * persistence manager, so no connection state is shared between calls.
	 */
	public static MdcInterface_V1 getMdcInterface(Context context,
												  String username, String password) {

		// Sets the thread's context class loader to the app's loader so that classes the
		// persistence framework loads by name can be found.
		Thread.currentThread().setContextClassLoader(context.getClassLoader());

		String amacosHost = (String) BuildConfigUtil.getBuildConfigValue(context, "AMACOS_HOST");
		String protocol = amacosHost.startsWith("192") ? "http" : "https";
		String url = protocol + "://" + amacosHost + "/" + CONTEXT_NAME + "/";
		SimplePort jcaPort = new PortWithTimeout();
		jcaPort.setMimeType("application/vnd.valvivia.wbxml");
		jcaPort.setUserName(JWT_AUTH_USER);
		jcaPort.setPassword(password);
		jcaPort.setConnectionURL(url);

		// The REST connector factory is layered first, and its PersistenceManagerFactory then
		// serves as the connection factory of the EntityManagerFactory_1 layer built below. The
		// persistence manager comes from that outer layer.
		ConnectionFactoryAdapter connectionFactory = new ConnectionFactoryAdapter(
				jcaPort, true, TransactionAttributeType.NEVER);
		Map<String, Object> pmfProperties = new HashMap<>();
		pmfProperties.put(ConfigurableProperty.ConnectionFactory
				.qualifiedName(), connectionFactory);
		pmfProperties
				.put(ConfigurableProperty.PersistenceManagerFactoryClass
								.qualifiedName(),
						EntityManagerProxyFactory_2.class.getName());
		PersistenceManagerFactory restConnectorPMF = ReducedJDOHelper
				.getPersistenceManagerFactory(pmfProperties);

		Map<String, Object> pmfJDO2Properties = new HashMap<>();
		pmfJDO2Properties
				.put(ConfigurableProperty.ConnectionFactory.qualifiedName(),
						restConnectorPMF);

		pmfJDO2Properties
				.put(ConfigurableProperty.PersistenceManagerFactoryClass
								.qualifiedName(),
						EntityManagerFactory_1.class.getName());
		PersistenceManagerFactory providerBackendPMF = ReducedJDOHelper
				.getPersistenceManagerFactory(pmfJDO2Properties);

		PersistenceManager pm = providerBackendPMF
				.getPersistenceManager(username,
						password);
		// Looks up the interface object by the path of the current InterfaceVersion; the unchecked
		// cast assumes the server returns an MdcInterface_V1 there.
		return (MdcInterface_V1) pm.getObjectById(InterfaceVersion
				.current().getPath());
	}

	/**
	 * Writes the stack trace as several warning entries of at most 1024 characters each. For
	 * example, a 2500-character trace is logged as the slices 0 to 1024, 1024 to 2048 and 2048 to
	 * 2500.
	 */
	public static void log(String tag, Throwable t) {
		final CharArrayWriter writer = new CharArrayWriter();
		t.printStackTrace(new PrintWriter(writer));
		final String text = writer.toString();
		final int l = 1024;
		int start = 0;
		int len = text.length();
		while (start < len) {
			if (start + l < len) {
				Log.w(tag, text.substring(start, start + l));
			} else {
				Log.w(tag, text.substring(start, len));
			}
			start += l;
		}
	}

	/**
	 * authenticate produces every value except INTERNAL_EXCEPTION, which only ping returns when no
	 * account exists.
	 */
	public enum AuthResult {
		OK, LOGIN_FAILED, CONNECTION_FAILED, REJECTED, INTERNAL_EXCEPTION, OUTDATED;
	}

	/**
	 * Follows getCause through the JDO, proxy, resource, service and JMI wrapper exceptions, so a
	 * network error nested several levels deep is still found. A null throwable, or a chain that
	 * ends in null, gives false.
	 */
	public static boolean isNetworkFailure(Throwable t) {
		if (t == null) {
			return false;
		}
		Log.d(TAG, "testing for network failure, class: " + t.getClass().getName());
		if (t instanceof JDOException) {
			return RestUtilities.isNetworkFailure(t.getCause());
		} else if (t instanceof UndeclaredThrowableException) {
			return RestUtilities.isNetworkFailure(t.getCause());
		} else if (t instanceof ResourceException) {
			return RestUtilities.isNetworkFailure(t.getCause());
		} else if (t instanceof ServiceException) {
			return RestUtilities.isNetworkFailure(((ServiceException) t).getCause());
		} else if (t instanceof RefException) {
			Throwable cause = t.getCause();
			return RestUtilities.isNetworkFailure(cause);
		} else if (t instanceof BasicException) {
			BasicException exception = (BasicException) t;
			Log.d(TAG, "testing BasicException " + exception.getClassName() + " / " + exception.getExceptionClass());
			// The top BasicException is tested by its class name and exception class separately;
			// only its stack children are also tested against the combined "name|class" key.
			if (NETWORK_EXCEPTIONS.contains(exception.getClassName()) || NETWORK_EXCEPTIONS.contains(exception.getExceptionClass())) {
				return true;
			}
			for (BasicException child : exception.getExceptionStack()) {
				Log.d(TAG, "testing " + child.getClassName() + " / " + child.getExceptionClass());
				if (NETWORK_EXCEPTIONS.contains(child.getClassName()) || NETWORK_EXCEPTIONS.contains(child.getExceptionClass())
						|| child.getClassName() != null && child.getExceptionClass() != null && NETWORK_EXCEPTIONS.contains(child.getClassName() + "|" + child.getExceptionClass())) {
					return true;
				}
			}
		} else {
			// Any other throwable matches only when its exact runtime class name is in the set, so
			// subclasses of a listed exception are not recognised.
			if (NETWORK_EXCEPTIONS.contains(t.getClass().getName())) {
				return true;
			}
		}
		Log.d(TAG, "no network failure");
		return false;
	}

	// <editor-fold defaultstate="collapsed" desc="class PortWithTimeout">

	static class PortWithTimeout extends SimplePort {

		/**
		 * Used in place of SimplePort so that every interaction opens connections with the longer
		 * timeouts below.
		 */
		public PortWithTimeout() {
		}

		@Override
		public Interaction getInteraction(RestConnection connection)
				throws ResourceException {
			// Each interaction gets a new cookie handler, so cookies are not carried from one
			// interaction to the next.
			return new PortWithTimeout.InteractionWithTimeout(connection, this, this.newCookieHandler());
		}

		class InteractionWithTimeout extends SimpleInteraction {

			public InteractionWithTimeout(RestConnection connection, HttpContext context, CookieHandler cookieHandler) throws ResourceException {
				super(connection, context, cookieHandler);
			}

			@Override
			protected HttpURLConnection newConnection(URL url, RestInteractionSpec ispec) throws ResourceException {
				HttpURLConnection urlc = super.newConnection(url, ispec);
				// Both timeouts are in milliseconds: 300000 ms is five minutes for connecting and
				// for waiting on each read.
				urlc.setReadTimeout(300000);
				urlc.setConnectTimeout(300000);
				return urlc;
			}
		}
	}

	// </editor-fold>
}
