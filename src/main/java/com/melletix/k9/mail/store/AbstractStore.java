package com.melletix.k9.mail.store;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.exchange.EasTooManyFrequentRequests;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.exchange.mdm.ExchangeDeviceAdminManager;
import com.melletix.k9.mail.store.exchange.adapter.ProvisionParser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.transport.TrustedSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AbstractStore {
	public static enum StoreType {
		MESSAGES,
		CONTACTS,
		CALENDARS,
		NOTES,
		TASKS,
	}

	/**
	 * A lock to prevent multiple threads from destroying each others initializations. The key
	 * piece of data we're trying to keep sane is the protocol version.
	 */
	protected Object mInitializationLock = new Object();

	// Persistent connection and command-related data
	protected Double mProtocolVersionDouble = null;
	protected String mProtocolVersion = null;
	protected String mDeviceId = null;
	protected final String mDeviceType = "Android";
	protected String mCmdString = null;
	protected String mAuthString = null;
	protected HttpClient mHttpClient = null;

	protected String mHost;
	protected String mUsername;
	protected String mPassword;
	public Account mAccount;
	protected int mPort;
	protected boolean mSecure;

	protected static final String PING_COMMAND = "Ping";
	protected static final String PROVISION_COMMAND = "Provision";
	protected static final int CONNECTION_TIMEOUT = 20000;
	protected static final int COMMAND_TIMEOUT = 30000;
	public static final String EAS_12_POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
	public static final String EAS_2_POLICY_TYPE = "MS-WAP-Provisioning-XML";
	protected static final int HTTP_NEED_PROVISIONING = 449;
	public static final String INITIAL_SYNC_KEY = "0";

	/**
	 * We synchronize on this because some of the store's initialization may be non-reentrant, and
	 * therefore not thread-safe.
	 * @return the EAS protocol version; we return EAS 12.0 if the initialization fails
	 */
	public Double getProtocolVersionDouble() {
		synchronized (mInitializationLock) {
			if (mProtocolVersionDouble == null) {
				try {
					init();
				} catch (Exception e) {
					MLog.error("mySecureMail", "Exception encountered while initializing EasStore", e);
					return 12.0;
				}
			}
			return mProtocolVersionDouble;
		}
	}
	
	/**
	 * Do the initialization of the store, based on information we read from the server.
	 * @throws IOException
	 * @throws MessagingException
	 */
	protected void init() throws IOException, MessagingException {
		// Store an account unique device id
		if (mDeviceId == null) {
			mDeviceId = K9.app.getDeviceIdentifier();
			if (mDeviceId.length() > 32) {
				mDeviceId = mDeviceId.substring(0, 32);
			}
		}

		if (mProtocolVersion == null || mProtocolVersionDouble == null) {
			HttpResponse res;
			MLog.debug("mySecureMail", "Determine EAS protocol version");
			res = sendHttpClientOptions();
			reclaimConnection(res);
			int code = res.getStatusLine().getStatusCode();
			MLog.debug("mySecureMail", "OPTIONS response: " + code);

			if (code != HttpStatus.SC_OK) {
				MLog.error("mySecureMail", "OPTIONS command failed; throwing IOException");
				throw new IOException();
			}
			Header commands = res.getFirstHeader("MS-ASProtocolCommands");
			MLog.debug("mySecureMail", commands!=null?commands.getValue():"Something went wrong! Header is null!!");
			Header versions = res.getFirstHeader("ms-asprotocolversions");
			if (versions == null) {
				MLog.error("mySecureMail", "OPTIONS response has no protocol versions; throwing IOException");
				throw new IOException();
			}
			try {
				setupProtocolVersion(this, versions);
			} catch (MessagingException e) {
				throw new IOException();
			}
		}
	}

	/**
	 * Send an HTTP OPTIONS command to the server; this returns information about protocol version
	 * and the availability of several commands.
	 * @throws IOException
	 * @throws MessagingException 
	 */
	protected HttpResponse sendHttpClientOptions() throws IOException, MessagingException {
		setupHttpClient();
		String uriString = makeUriString("OPTIONS", null);
		HttpOptions method = new HttpOptions(URI.create(uriString));
		setHeaders(method, false);
		HttpConnectionParams.setSoTimeout(method.getParams(), COMMAND_TIMEOUT);
		return execute(mHttpClient, method);
	}
	
	/**
	 * Execute a request, unless the server is marked as unavailable.
	 * @return the response; an SSL failure is rethrown
	 */
	protected HttpResponse execute(HttpClient client, HttpRequestBase method) throws IOException, EasTooManyFrequentRequests {
		HttpResponse response;
		try{
			Thread.sleep(500);
		}catch(InterruptedException e){}
		long nowTime = System.currentTimeMillis();
		if (mAccount.isServiceUnavailable() && (nowTime - mAccount.getServiceUnavailableTimestamp() > mAccount.getServiceUnavailableInterval())) {
			mAccount.setServiceUnavailable(false);
			mAccount.setServiceUnavailableTimestamp(0);
			mAccount.setServiceUnavailableInterval(0);
			mAccount.savePreferences(Preferences.getPreferences(K9.app));
		}

		if (mAccount.isServiceUnavailable()) {
			throw new EasTooManyFrequentRequests("Eas server unavailable");
		}
		try {
			response = client.execute(method);
		} catch (SSLException e) {
			// An untrusted chain stays refused; the setup screens offer the last chain to the user.
			throw e;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
		return response;
	}

	protected void handleRetryAfterHeader(HttpResponse response) {
		Header retry = response.getFirstHeader("Retry-After");
		long millis = 60000L;//one minute in millis
		if (retry != null) {
			String secs = retry.getValue();
			millis = new Double(secs).longValue() * 1000 + 1;//seconds* 1000 millis/sec, plus one
			MLog.debug("mySecureMail", "Retry-After: " + millis);
		}
		mAccount.setServiceUnavailable(true);
		mAccount.setServiceUnavailableTimestamp(System.currentTimeMillis());
		mAccount.setServiceUnavailableInterval(millis);
		mAccount.savePreferences(Preferences.getPreferences(K9.app));
	}

	/**
	 * If the server supports a supported EAS version, set up the protocol version
	 * for this account.
	 * @param service the store to set up
	 * @param versionHeader the EAS version header, obtained from the OPTIONS command
	 * @throws MessagingException
	 */
	protected static void setupProtocolVersion(AbstractStore service, Header versionHeader)
			throws MessagingException {
		// The string we get back has all supported protocols, separated by commas;
		// the last supported one in the list is used.
		String supportedVersions = versionHeader.getValue();
		MLog.info("mySecureMail", "Server supports versions: " + supportedVersions);

		String[] supportedVerArray = supportedVersions.split(",");
		String maxSupportedVersion = null;
		for (String elem : supportedVerArray) {
			if ((elem.equals("2.5")) || (elem.equals("12.0")) || (elem.equals("12.1"))
					|| (elem.equals("14.0")) || (elem.equals("14.1")))
				maxSupportedVersion = elem;
		}

		// A protocol version forced for the account wins, if the server supports it
		Double m_protocol = service.mAccount.getExchangeProtocolVersion();
		if(m_protocol != null && Arrays.asList(supportedVerArray).contains(Double.toString(m_protocol))){
			maxSupportedVersion = Double.toString(m_protocol);
		}
		if (maxSupportedVersion == null) {
			MLog.warn("mySecureMail", "No supported EAS versions: " + supportedVersions);
			throw new MessagingException("MessagingException.PROTOCOL_VERSION_UNSUPPORTED");
		} else {
			// Remember these things for future connections
			service.mProtocolVersion = maxSupportedVersion;
			service.mProtocolVersionDouble = Double.parseDouble(maxSupportedVersion);
			service.mAccount.setExchangeProtocolVersion(Double.valueOf(maxSupportedVersion));
			service.mAccount.setSupportedExchangeProtocolVersions(supportedVersions);
			service.mAccount.savePreferences(Preferences.getPreferences(K9.app));
		}
	}

	public Account getAccount() {
		return mAccount;
	}
	public String getStoreSyncKey() {
		String syncKey = mAccount.getStoreSyncKey(getStoreType());
		if (syncKey == null) {
			MLog.debug("mySecureMail", "Reset SyncKey to 0");
			syncKey = AbstractStore.INITIAL_SYNC_KEY;
			mAccount.setStoreSyncKey(getStoreType(), syncKey);
		}
		return syncKey;
	}
	public void setStoreSyncKey(String syncKey) {
		if (syncKey != null)
			mAccount.setStoreSyncKey(getStoreType(), syncKey);
	}

	public abstract Folder getFolder(String name);
	public abstract List<? extends Folder> getPersonalNamespaces(FolderClass folderClass, String[] excludeFolders, boolean forceListAll) throws MessagingException;
	public abstract String getStoreType();
	public String getIP() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress().toUpperCase();
						if (InetAddressUtils.isIPv4Address(ip)) return ip;
					}
				}
			}
		} catch (SocketException ex) {
		}
		return "";
	}

	public List<? extends Folder> getPersonalNamespaces(boolean forceListAll)
			throws MessagingException {
		return getPersonalNamespaces(null, new String[]{}, forceListAll);
	}

	public Pusher getPusher(PushReceiver mailReceiver, PushReceiver contactsReceiver,
			PushReceiver calendarReceiver, PushReceiver notesReceiver,
			PushReceiver tasksReceiver) {
		return null;
	}

	/**
	 * Set up the account's HttpClient for Exchange.
	 * @throws MessagingException
	 */
	protected void setupHttpClient() throws MessagingException {
		final HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setBooleanParameter("http.protocol.handle-redirects", false);
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRoute() {
			
			@Override
			public int getMaxForRoute(HttpRoute route) {
				return 4;
			}
		});
		SchemeRegistry registry = new SchemeRegistry();
		try {
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", new TrustedSocketFactory(mAccount.getUuid(), mHost, mSecure), 443));
		} catch (NoSuchAlgorithmException e) {
			MLog.error("mySecureMail", "NoSuchAlgorithmException in getHttpClient: " + e);
			throw new MessagingException("NoSuchAlgorithmException in getHttpClient: " + e);
		} catch (KeyManagementException e) {
			MLog.error("mySecureMail", "KeyManagementException in getHttpClient: " + e);
			throw new MessagingException("KeyManagementException in getHttpClient: " + e);
		}

		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParameters, registry);
		mHttpClient = new DefaultHttpClient(manager, httpParameters);
	}



	/**
	 * Compute the Authorization header and the EAS "cmd" string.
	 */
	private void buildAuthStrings() {
		String safeUserName = URLEncoder.encode(mUsername);

		// Calculate the Authorization header
		mAuthString = "Basic "+Base64.encodeToString((mUsername + ":" + mPassword).getBytes(),Base64.NO_WRAP);

		synchronized (mInitializationLock) {
			mCmdString = "&User=" + safeUserName + "&DeviceId=" + mDeviceId
					+ "&DeviceType=" + mDeviceType;
		}
	}
	protected String makeUriString(String cmd, String extra) throws IOException {
		if (mAuthString == null || mCmdString == null) {
			buildAuthStrings();
		}
		String scheme;
		//Check if uses client certs
		String alias = null;
		if (mAccount.getExchangeCertificateAlias() != null && !mAccount.getExchangeCertificateAlias().isEmpty()) {
			alias = mAccount.getUuid();
		}
		String type = makeScheme(mSecure, false, alias);

		scheme = type;
		String userInfo = "";
		String host = mHost;
		String port = ":" + mPort;

		// build the URL for the request
		String uriString = scheme + "://" + userInfo + host + port + "/Microsoft-Server-ActiveSync";
		if (cmd != null) {
			if (cmd.equalsIgnoreCase("OPTIONS")) {
				uriString += "?Cmd=" + cmd;
			} else {
				uriString += "?Cmd=" + cmd + mCmdString;
			}
		}
		if (extra != null) {
			uriString += extra;
		}
		MLog.error(MLog.getTag(K9.class), "request: " + uriString);
		try {

			setupHttpClient();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return uriString;
	}
	/**
	 * Builds the URI scheme for a request.
	 *
	 * @param plus - true for "https"/"httpts", false for "http".
	 * @param tls - true for "httpts" otherwise "https"
	 * @param teamspace - not used
	 */
	public static String makeScheme(boolean plus, boolean tls, String teamspace) {
		String scheme = "http";
		if (plus) {
			if (tls){
				scheme = "httpts";
			} else {
				scheme = "https";
			}
		}
		return scheme;
	}
	/**
	 * Replace invalid characters in a URI Scheme Name.
	 *
	 * @param scheme - The scheme name, such as httpts
	 */
	public static String escapeForSchemeName(String scheme) {
		//Replace invalid chars with string of form "+ASCII_VAL" i.e. Space would be "+32"
		//"+" itself is escaped as "++"
		StringBuilder sb = new StringBuilder();
		String s = scheme.toLowerCase();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetter(c) || Character.isDigit(c) || '-'==c || '.'==c) {
				sb.append(c);
			} else if ('+'==c) {
				sb.append("++");
			} else {
				sb.append('+').append((int)c);
			}
		}
		return sb.toString();
	}
	protected void setHeaders(HttpRequestBase method, boolean usePolicyKey) {
		method.setHeader("Authorization", mAuthString);
		synchronized (mInitializationLock) {
			method.setHeader("MS-ASProtocolVersion", mProtocolVersion);
		}
		method.setHeader("Connection", "keep-alive");
		method.setHeader("User-Agent", K9.getUserAgent());
		if (usePolicyKey) {
			// If there's an account with a key, use its key; otherwise send 0
			String key = "0";
			if (mAccount != null) {
				String accountKey = mAccount.getSecurityKey();
				if (!TextUtils.isEmpty(accountKey)) {
					key = accountKey;
				}
			}
			method.setHeader("X-MS-PolicyKey", key);
		}
	}

	public void reclaimConnection(HttpResponse res) throws IOException {
		if (res != null) {
			HttpEntity entity = res.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		}
	}

	/**
	 * Convenience method for sendHttpClientPost with the default command timeout
	 * @throws MessagingException 
	 */
	protected HttpResponse sendHttpClientPost(String cmd, byte[] bytes)
			throws IOException, MessagingException {
		return sendHttpClientPost(cmd, new ByteArrayEntity(bytes), COMMAND_TIMEOUT);
	}

	protected HttpResponse executePostWithTimeout(HttpClient client, HttpPost method,
			int timeout, boolean isProvisionCommand) throws IOException, MessagingException {
		HttpResponse res;
		HttpConnectionParams.setSoTimeout(method.getParams(), timeout);

		res = execute(client, method);

		// Handle provisioning here
		if (isProvisionError(res.getStatusLine().getStatusCode()) && !isProvisionCommand) {
			reclaimConnection(res);
			try {
				if(tryProvision()){
					setHeaders(method, true);
					res = execute(client, method);
				}
			} catch (MessagingException e) {
				MLog.error("mySecureMail", "Exception encountered while provisioning in EasStore", e);
			}
		} 
		return res;
	}
	/**
	 * Send a POST request to the server, using the provided command String and entity
	 * @param cmd the command, as defined by the EAS protocol
	 * @param entity the entity to POST to the server
	 * @param timeout the timeout for this post
	 * @return the HttpResponse received
	 * @throws MessagingException 
	 */
	public HttpResponse sendHttpClientPost(String cmd, HttpEntity entity, int timeout)
			throws IOException, MessagingException {
		return sendHttpClientPost(cmd, entity, timeout, false);
	}

	/**
	 * Send the POST command to the Exchange server.  We set up basic authentication based on
	 * the username and password provided.  We then set up the proper URI parameters.
	 *
	 * @param cmd the name of the command we're sending
	 * @param entity an HttpEntity with the POST data; this can be null
	 * @param timeout the timeout to be used for this request
	 * @param multipart whether or not to request our HttpEntity back in a multipart format
	 * @return the response from the server
	 * @throws MessagingException 
	 */
	protected HttpResponse sendHttpClientPost(String cmd, HttpEntity entity,
			int timeout, boolean multipart) throws IOException, MessagingException {
		// Split the mail sending commands
		String extra = null;
		boolean msg = false;
		init();
		boolean isPingCommand = cmd.equals(PING_COMMAND);
		boolean isProvisionCommand = isPingCommand ? false : cmd.equals(PROVISION_COMMAND);
		int typeIndex;
		if (cmd.startsWith("SmartForward&") || cmd.startsWith("SmartReply&")) {
			typeIndex = cmd.indexOf('&');
			extra = cmd.substring(typeIndex);
			cmd = cmd.substring(0, typeIndex);
			msg = true;
		} else if (cmd.startsWith("SendMail"))
			msg = true;
		String uriString = makeUriString(cmd, extra);
		HttpPost method = new HttpPost(URI.create(uriString));
		// Send the proper Content-Type header; it's always wbxml except for messages when
		// the EAS protocol version is < 14.0
		// If entity is null (e.g. for attachments), don't set this header
		if (msg && mProtocolVersionDouble < 14.0) {
			method.setHeader("Content-Type", "message/rfc822");
		} else if (entity != null) {
			method.setHeader("Content-Type", "application/vnd.ms-sync.wbxml");
		}
		setHeaders(method, !isPingCommand);

		// Ask for a multipart response if requested, or for messages on protocol versions above 12.1
		if (multipart || (msg && (getProtocolVersionDouble() > 12.1))) {
			method.setHeader("MS-ASAcceptMultiPart", "T");
		}
		method.setEntity(entity);

		return executePostWithTimeout(mHttpClient, method, timeout, isProvisionCommand);
	}
	public boolean isProvisionError(int code) {
		return (code == HTTP_NEED_PROVISIONING) || (code == HttpStatus.SC_FORBIDDEN) || EasUtils.isTooManyRequestsStatus(code);
	}
	public boolean tryProvision() throws IOException, MessagingException {
		ProvisionParser pp = canProvision();
		if (pp == null) {
			return false;
		} else if (pp.isRemoteWipe()) {
			// Remote wipe request: acknowledge it, then wipe the account
			try {
				acknowledgeRemoteWipe(pp.getPolicyKey(), "1");
			} catch (Exception e) {
				// Failures are ignored; the account is wiped anyway
			}
			ExchangeDeviceAdminManager.wipeAccount(K9.app, mAccount);
		} else {
			int provisionStatus = pp.getStatus();
			String tempKey = pp.getPolicyKey();
			String status;
			if (provisionStatus == Integer.valueOf("1")) {
				status = acknowledgeProvisionPolicy(tempKey, pp.isPolicySupported() ? "1" : "2");
			} else {
				status = acknowledgeProvisionPolicy(tempKey, "2");
			}
			if (status != null) {
				mAccount.setSecurityKey(status);
				mAccount.savePreferences(Preferences.getPreferences(K9.app));
				return true;
			}
		}
		return false;
	}
	/**
	 * Send the Provision command to the server and read the result.  This is the service routine
	 * called by tryProvision.
	 * @return the ProvisionParser, from which the result can be read
	 * @throws IOException
	 * @throws MessagingException
	 */
	protected ProvisionParser canProvision() throws IOException, MessagingException {
		Serializer s = new Serializer();
		s.start(901);

		// Device information is sent from EAS 14.1 on
		if (mProtocolVersionDouble >= 14.1) {
			s.start(1174).start(1160);
			s.data(1175, Build.MODEL);
			s.data(1178, "Android " + Build.VERSION.RELEASE);
			s.data(1184, K9.getUserAgent());
			s.end().end();
		}
		s.start(902).start(903);
		s.data(904, getPolicyType());
		s.end().end().end().done();

		HttpResponse resp = sendHttpClientPost("Provision", s.toByteArray());
		try {
			int code = resp.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				InputStream is = resp.getEntity().getContent();
				ProvisionParser pp = new ProvisionParser(is);
				if (pp.parse()) {
					return pp;
				}
			}
		} finally
		{
			reclaimConnection(resp);
		}
		return null;
	}

	protected String getPolicyType() {
		return (getProtocolVersionDouble() >= 12.0)
				? EAS_12_POLICY_TYPE
						: EAS_2_POLICY_TYPE;
	}

	private String acknowledgeProvisionPolicy(String tempKey, String status)
			throws IOException, MessagingException {
		return sendProvisionAck(tempKey, status, false);
	}

	private String acknowledgeRemoteWipe(String tempKey, String status) throws IOException, MessagingException {
		return sendProvisionAck(tempKey, status, true);
	}

	private String sendProvisionAck(String tempKey, String status, boolean remoteWipe)
			throws IOException, MessagingException {
		Serializer s = new Serializer();
		s.start(901);
		if (remoteWipe) {
			s.start(908);
			s.data(907, "1");
			s.end();
		} else {
			s.start(902);
			s.start(903);
			s.data(904, getPolicyType());
			s.data(905, tempKey);
			s.data(907, status);
			s.end().end();
		}
		s.end().done();

		HttpResponse resp = sendHttpClientPost("Provision", s.toByteArray());
		try {
			int code = resp.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				InputStream is = resp.getEntity().getContent();
				ProvisionParser pp = new ProvisionParser(is);
				if (pp.parse()) {
					return pp.getPolicyKey();
				}
			}
		} finally
		{
			reclaimConnection(resp);
		}
		return null;
	}

	public boolean isAuthError(int statusFinal) {
		return statusFinal == HttpStatus.SC_UNAUTHORIZED || statusFinal == HttpStatus.SC_FORBIDDEN;
	}
}
