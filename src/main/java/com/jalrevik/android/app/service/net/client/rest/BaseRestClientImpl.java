/*
 * Implements the control-service REST calls that concrete clients share. Each public operation
 * fills a LinkedHashMap of form parameters and hands it, with a fixed "/ctl/..." path, to execute.
 * It then parses the returned XML string into a response type with XMLUtil, and turns a null
 * result or a reported error into a JalrevikRestClientException. execute builds either a POST with
 * a UTF-8 form body or a GET with an encoded query, chosen once in the constructor from
 * configuration, and runs it on one pooled HttpClient against an http or https HttpHost. The
 * username, password and domainId fields are loaded from stored preferences by
 * refreshCredentialParams, at construction and again after login or register succeed.
 */
package com.jalrevik.android.app.service.net.client.rest;

import android.content.Context;
import android.os.Build;

import com.jalrevik.android.app.common.event.DeviceDiscoveryEvent;
import com.jalrevik.android.app.common.event.PlayEvent;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.AnnounceResponse;
import com.jalrevik.control.api.common.type.ChannelsResponse;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceResponse;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.SystemLogsResponse;
import com.jalrevik.control.api.common.type.User;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Encapsulates the control REST service operations in a common format.
 * 
 * Note: Make sure this class remains thread safe.
 */
public abstract class BaseRestClientImpl implements JalrevikRestClient {

	/**
	 * Milliseconds to wait for a TCP connection to be established, 30 seconds; getHttpClient
	 * passes it to HttpConnectionParams.setConnectionTimeout.
	 */
	private static final int CONN_TIMEOUT = 30000;

	/**
	 * Cap on pooled connections to one route (scheme, host and port). With a single httpHost, at
	 * most 10 requests from this instance run at once; further callers wait for a free connection.
	 */
	private static final int DEFAULT_MAX_CONNS_PER_ROUTE = 10;

	/**
	 * Socket buffer size hint in bytes, 16 KiB.
	 */
	private static final int SOCKET_BUFFER_SIZE = 16384;

	/**
	 * Milliseconds a connected socket may wait for data before the read fails, 30 seconds.
	 */
	private static final int SO_TIMEOUT = 30000;

	/**
	 * Turns off Nagle's algorithm so small request writes are sent without delay.
	 */
	private static final boolean TCP_NODELAY = true;

	/**
	 * Cap on pooled connections across all routes; 30 allows three routes each at the per-route
	 * cap of 10.
	 */
	private static final int TOTAL_MAX_CONNS = 30;

	/**
	 * Source of the per-request ids used in the log output.
	 */
	private static AtomicLong ID = new AtomicLong();

	/**
	 * start and stop set this under the instance lock, and isRunning() reads it. No method in this
	 * class checks it before sending a request.
	 */
	protected boolean isRunning;

	/**
	 * Runtime subclass name, added to log lines so output from different client types can be told
	 * apart.
	 */
	protected String simpleClassName;

	/**
	 * Android context used for every configuration and preference lookup, including those made
	 * while building the HTTP client.
	 */
	protected Context context;

	/**
	 * Host and port are copied into httpHost in the constructor, so changing these fields later
	 * does not change where requests go.
	 */
	protected String host;

	protected int port;

	/**
	 * Asked to re-add the media source once login or register has succeeded and the credential
	 * fields have been refreshed.
	 */
	protected JalrevikUPnPClient upnpClient;

	/**
	 * Set once in the constructor. True sends parameters as a form-encoded POST body; false sends
	 * them in a GET query string.
	 */
	protected boolean isPostHttpRequestMethod;

	/**
	 * Together with password and domainId, this is filled by refreshCredentialParams only while
	 * the stored credentials are marked validated. Until then the three fields stay null, and most
	 * operations send them as they are.
	 */
	protected String username;
	
	protected String password;
	
	/**
	 * Sent as DomainId, Source or Target depending on the operation; stopShifting always uses it
	 * as the Target.
	 */
	protected String domainId;

	/**
	 * UUID of the embedded Android media source, which is excluded from the discovered media sources.
	 */
	protected String androidMediaSourceUUID;
	
	/**
	 * Pooled client built once by getHttpClient. Every operation uses it except refresh and
	 * goodbye, which take a client argument.
	 */
	protected HttpClient httpClient;
	
	/**
	 * Base for every request URI, since the generated requests carry only a path and query.
	 */
	protected HttpHost httpHost;

	/**
	 * 
	 * @param context
	 * @param host
	 * @param port
	 * @param upnpClient
	 * @param isStandalone
	 * @throws Exception
	 */
	protected BaseRestClientImpl(final Context context, final String host, final int port,
			final JalrevikUPnPClient upnpClient, final boolean isStandalone) throws Exception {
		// The order of the following assignments matters because later steps read earlier fields.
		super();
		// getClass() gives the runtime subclass even when called from this base constructor, so
		// the log name is, for example, the concrete client's name.
		this.simpleClassName = this.getClass().getSimpleName();
		this.context = context;
		this.host = host;
		this.port = port;
		this.upnpClient = upnpClient;
		// Computed once here; getMediaSources compares each returned device UUID against it.
		androidMediaSourceUUID = DeviceUtils.generateDeviceSpecificAndroidMediaSourceUUID(context);
		// getHttpClient reads this.context for its SSL choice, so context has to be assigned
		// before this call.
		this.httpClient = getHttpClient();
		
		// Read once; later configuration changes have no effect on this instance.
		final boolean isHttpsEnabled = ConfigUtils.isHttpsEnabled(context, true);

		// HTTPS needs both the config flag and isStandalone. For example, isHttpsEnabled true with
		// isStandalone false still gives "http" on the same port, since the port is never adjusted
		// to the scheme.
		if (isHttpsEnabled && isStandalone) {
			
			this.httpHost = new HttpHost(host, port, "https");
			
		} else {
			
			this.httpHost = new HttpHost(host, port, "http");
		}
		
		// The result picks the request style for the whole life of the client.
		final String httpRequestMethod = ConfigUtils.getHttpRequestMethod(context, "POST");
		
		if (httpRequestMethod != null) {
			// The comparison is exact and case-sensitive, so only "GET" selects GET. A value such
			// as "get" or "PUT" falls to POST.
			if (httpRequestMethod.equals("GET")) {
				this.isPostHttpRequestMethod = false;
			} else {
				this.isPostHttpRequestMethod = true;
			}
		} else {
			// A null configured method also falls back to POST.
			this.isPostHttpRequestMethod = true;
		}
		
		// Logs the chosen scheme flag and method once, per subclass name.
		Log.d("Jalrevik-NetService", 
				"BaseRestClientImpl.constructor [" + simpleClassName + "]"
			+" - isHttpsEnabled: " + isHttpsEnabled
			+", httpRequestMethod: " + httpRequestMethod + ", isPostHttpRequestMethod: " + this.isPostHttpRequestMethod);
		
		// Runs last so the stored username, password and domainId are loaded into the fields, but
		// only if they were validated earlier.
		refreshCredentialParams();
	}

	/**
	 * Only raises the flag; the HTTP client is built in the constructor and is not rebuilt here.
	 */
	@Override
	public synchronized void start() throws JalrevikRestClientException {
		isRunning = true;
	}

	/**
	 * Shuts down the connection manager of this client.
	 */
	@Override
	public synchronized void stop() throws JalrevikRestClientException {
		// Shutting down the connection manager closes the pooled connections behind httpClient,
		// and nothing in this class creates a new one.
		if (this.httpClient != null) {
			this.httpClient.getConnectionManager().shutdown();
		}

		// The flag is cleared after the pool is shut down, both inside the same lock.
		isRunning = false;
	}

	/**
	 * 
	 * @return
	 */
	@Override
	public boolean isRunning() {
		// Read without the instance lock, unlike start and stop.
		return isRunning;
	}

	/**
	 * 
	 * @return
	 * @throws JalrevikRestClientException
	 */
	@Override
	public AnnounceResponse hello() throws JalrevikRestClientException {

		// request
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		// Credentials come from the fields loaded by refreshCredentialParams. LinkedHashMap keeps
		// this put order, so the body or query lists Username, Password, DomainId in that order.
		params.put("Username", this.username);
		params.put("Password", this.password);
		params.put("DomainId", this.domainId);

		String respStr = null;
		try {
			// Any failure inside execute, including a non-200 status, is wrapped again with this
			// message, and the original becomes the cause.
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Announce/Hello", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the hello REST request", e);
		}

		AnnounceResponse announceResponse = null;
		try {
			// Parses the response body into the typed response. A malformed document surfaces as
			// the conversion exception below.
			announceResponse = XMLUtil.toObject(respStr, AnnounceResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		// A null parse result and a response that reports errors both become exceptions; only a
		// parsed, error-free response reaches the return.
		if (announceResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (announceResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred calling hello [" + announceResponse.getErrors() + "]");
		}

		return announceResponse;
	}

	/**
	 * 
	 * 
	 * @return
	 * @throws JalrevikRestClientException
	 */
	@Override
	public AnnounceResponse refresh(final HttpClient httpClient, final HttpHost httpHost, final String path, final HashMap<String, String> params)
			throws JalrevikRestClientException {

		// Unlike hello, this sends the caller's client, host, path and params as given, and adds
		// no credentials. The caller therefore decides where the request goes and what it
		// contains.
		String respStr = null;
		try {
			respStr = execute(httpClient, httpHost, path, params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the refresh REST request", e);
		}

		AnnounceResponse announceResponse = null;
		try {
			// Same parsing and error rules as hello, with the response type fixed to
			// AnnounceResponse.
			announceResponse = XMLUtil.toObject(respStr, AnnounceResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (announceResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (announceResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred calling refresh [" + announceResponse.getErrors() + "]");
		}

		return announceResponse;
	}

	@Override
	public void goodbye(final HttpClient httpClient, final HttpHost httpHost) throws JalrevikRestClientException {
		// Same three parameters as hello, but sent through the caller's client and host rather
		// than the instance fields.
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		params.put("DomainId", this.domainId);

		String respStr = null;
		try {
			respStr = execute(httpClient, httpHost, "/ctl/Announce/Goodbye", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the goodbye REST request", e);
		}

		AnnounceResponse announceResponse = null;
		try {
			announceResponse = XMLUtil.toObject(respStr, AnnounceResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		// Nothing is returned; success is shown only by the absence of an exception.
		if (announceResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (announceResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred calling goodbye [" + announceResponse.getErrors() + "]");
		}
	}

	@Override
	public Set<Device> getMediaSources() throws JalrevikRestClientException {
		// The same path serves getMediaPlayers; only the DeviceType value differs (MEDIA_SERVER
		// here, MEDIA_RENDERER there).
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		params.put("DeviceType", Device.MEDIA_SERVER);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/GetDevices", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get media sources REST request", e);
		}

		DeviceResponse deviceResponse = null;
		try {
			deviceResponse = XMLUtil.toObject(respStr, DeviceResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (deviceResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (deviceResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the media sources [" + deviceResponse.getErrors() + "]");
		}

		// LinkedHashSet keeps the server's order and drops any device equal, under Device.equals,
		// to one already added.
		Set<Device> mediaSources = new LinkedHashSet<Device>();
		List<Device> devices = deviceResponse.getDevices();
		for (Device device : devices) {
			// Filters out this device's own embedded source. For example, devices A, X, B where
			// X's UUID equals androidMediaSourceUUID give {A, B}, with a warning logged for X.
			if (device.getUUID().equals(this.androidMediaSourceUUID)) {
				Log.w("Jalrevik-NetService", "BaseRestClientImpl.getMediaSources - ignoring discovery of embedded Android media source: "
						+ DebugUtils.deviceAsString(device));
				continue;
			}
			// Marks each kept device as remote before adding it, changing the objects taken from
			// the response.
			DeviceUtils.setDeviceRemote(device);

			mediaSources.add(device);
		}

		return mediaSources;
	}

	@Override
	public Set<Device> getMediaPlayers() throws JalrevikRestClientException {
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		// Same request as getMediaSources apart from the device type.
		params.put("DeviceType", Device.MEDIA_RENDERER);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Media/GetDevices", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get media players REST request", e);
		}

		DeviceResponse deviceResponse = null;
		try {
			deviceResponse = XMLUtil.toObject(respStr, DeviceResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (deviceResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (deviceResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the media players [" + deviceResponse.getErrors() + "]");
		}

		Set<Device> mediaPlayers = new LinkedHashSet<Device>();
		List<Device> devices = deviceResponse.getDevices();
		for (Device device : devices) {
			// Unlike getMediaSources, no device is filtered out here; every returned renderer is
			// marked remote and kept.
			DeviceUtils.setDeviceRemote(device);

			mediaPlayers.add(device);
		}

		return mediaPlayers;
	}

	@Override
	public UserResponse login(final String username, final String password, final String placeName) throws JalrevikRestClientException {
		// Fixed platform id "1". The variant is the device manufacturer from Build.MANUFACTURER,
		// and the customer comes from build configuration.
		final String platformId = "1";
		final String variantId = Build.MANUFACTURER;
		final String customer = ConfigUtils.getBuildCustomer(this.context);

		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		// Uses the method arguments rather than the fields, since at this point the credentials
		// have not yet been validated.
		params.put("Username", username);
		params.put("Password", password);
		params.put("PlaceName", placeName);
		params.put("PlatformId", platformId);
		params.put("VariantId", variantId);
		params.put("Customer", customer);

		String respStr = null;
		try {
			// Same path wraps both request failures and non-200 statuses.
			respStr = execute(this.httpClient, this.httpHost, "/ctl/User/Login", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the login REST request", e);
		}

		UserResponse userResponse = null;
		try {
			userResponse = XMLUtil.toObject(respStr, UserResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (userResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (userResponse.hasError()) {
			// The full error list is logged before the exception type is chosen.
			Log.e("Jalrevik-NetService", "BaseRestClientImpl.login [" + this.simpleClassName + "] - an error occurred logging in ["
					+ userResponse.getErrors() + "]");

			// only the first error decides which exception is thrown
			int errorCode = -1;
			// Codes 1700, 1701, 1762, 1763 and 1780 become a JalrevikRestRequestException carrying
			// the code and server description, so callers can react to the specific code. Any
			// other first code becomes a generic JalrevikRestClientException that quotes the
			// username and place name.
			for (final com.jalrevik.control.api.common.type.Error error : userResponse.getErrors()) {
				errorCode = error.getCode();

				switch (errorCode) {
					case 1700:
					case 1701:
					case 1762:
					case 1763:
					case 1780:
						throw new JalrevikRestRequestException(errorCode, error.getDescription());
					default:
						throw new JalrevikRestClientException("A system error occurred logging in - username: " + username
								+ ", placeName: " + placeName + " [" + userResponse.getErrors() + "]");
				}
			}
		}

		// Reached only with a non-null response that reports no error; the domain id is stored
		// before the validated flag is set.
		final String domainId = userResponse.getDomainId();
		PreferencesUtils.setDomainId(this.context, domainId);
		
		final User user = userResponse.getUser();
		// Profile details are optional in the response; when the user element is absent, the
		// stored names and email address are left unchanged.
		if (user != null) {
			final String firstName = user.getFirstName();
			final String lastName = user.getLastName();
			final String emailAddress = user.getEmailAddress();
			
			PreferencesUtils.setFirstName(this.context,	firstName);
			PreferencesUtils.setLastName(this.context,	lastName);
			PreferencesUtils.setEmailAddress(this.context, emailAddress);
		}

		// The flag must be set before refreshCredentialParams, which loads the fields only while
		// it is true. This method does not save username or password itself, so the fields take
		// whatever the preferences already hold for them.
		PreferencesUtils.setCredentialsValidated(this.context, true);
		refreshCredentialParams();

		// Runs after the fields are refreshed, so the UPnP side acts once credentials and domain
		// id are in place.
		this.upnpClient.reAddMediaSource();

		return userResponse;
	}

	@Override
	public UserResponse register(final String username, final String password, final String placeName, final String emailAddress, final boolean marketingOptIn)
			throws JalrevikRestClientException {
		// FirstName and LastName are sent as these fixed strings; no name is taken from the
		// caller.
		final String firstName = "firstName";
		final String lastName = "lastname";
		// Boolean.valueOf(...).toString() yields "true" or "false" for the OptIn field.
		final String mktOptIn = Boolean.valueOf(marketingOptIn).toString();
		final String platformId = "1";
		final String variantId = Build.MANUFACTURER;
		// Install type is sent as the fixed value "1", like the platform id.
		final String installType = "1";
		final String customer = ConfigUtils.getBuildCustomer(this.context);

		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("FirstName", firstName);
		params.put("LastName", lastName);
		params.put("EmailAddress", emailAddress);
		params.put("Username", username);
		params.put("Password", password);
		// The same password is sent as its own confirmation, so the two always match.
		params.put("NewPasswordConfirm", password);
		params.put("PlaceName", placeName);
		params.put("OptIn", mktOptIn);
		params.put("PlatformId", platformId);
		params.put("VariantId", variantId);
		params.put("InstallType", installType);
		params.put("Customer", customer);

		String respStr = null;
		try {
			// The sign-up path; parameters go in put order like every other call.
			respStr = execute(this.httpClient, this.httpHost, "/ctl/User/SignUp", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the register REST request", e);
		}

		UserResponse userResponse = null;
		try {
			userResponse = XMLUtil.toObject(respStr, UserResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (userResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (userResponse.hasError()) {
			Log.e("Jalrevik-NetService", "BaseRestClientImpl.register [" + this.simpleClassName + "] - an error occurred registering ["
					+ userResponse.getErrors() + "]");

			// only the first error decides which exception is thrown
			int errorCode = -1;
			// Same code-to-exception mapping as login. The generic message here also includes the
			// marketing opt-in value.
			for (final com.jalrevik.control.api.common.type.Error error : userResponse.getErrors()) {
				errorCode = error.getCode();
				switch (errorCode) {
					case 1700:
					case 1701:
					case 1762:
					case 1763:
					case 1780:
						throw new JalrevikRestRequestException(errorCode, error.getDescription());
					default:
						throw new JalrevikRestClientException("A system error occurred registering - username: " + username
								+ ", placeName: " + placeName + ", marketingOptIn: " + marketingOptIn
								+ " [" + userResponse.getErrors() + "]");
				}
			}
		}

		// Unlike login, no first name, last name or email address is saved from the response; only
		// the domain id is stored.
		final String domainId = userResponse.getDomainId();
		PreferencesUtils.setDomainId(this.context, domainId);

		// Same order as login: mark validated, then reload the fields from preferences.
		PreferencesUtils.setCredentialsValidated(this.context, true);
		refreshCredentialParams();

		this.upnpClient.reAddMediaSource();

		return userResponse;
	}

	@Override
	public ShiftingResponse getRemoteSourcePlaces() throws JalrevikRestClientException {
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		// This client's own domain id is sent as Source.
		params.put("Source", this.domainId);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Shifting/GetRemoteSourcePlaces", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get remote source places REST request", e);
		}

		ShiftingResponse shiftingResponse = null;
		try {
			shiftingResponse = XMLUtil.toObject(respStr, ShiftingResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (shiftingResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (shiftingResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the remote source places [" + shiftingResponse.getErrors()
					+ "]");
		}

		return shiftingResponse;
	}

	@Override
	public ShiftingResponse getRemoteTargetPlaces() throws JalrevikRestClientException {
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		// Also sends this client's own domain id as Source; only the path differs from
		// getRemoteSourcePlaces.
		params.put("Source", this.domainId);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Shifting/GetRemoteTargetPlaces", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get remote target places REST request", e);
		}

		ShiftingResponse shiftingResponse = null;
		try {
			shiftingResponse = XMLUtil.toObject(respStr, ShiftingResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (shiftingResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (shiftingResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the remote target places [" + shiftingResponse.getErrors()
					+ "]");
		}

		return shiftingResponse;
	}

	@Override
	public ShiftingResponse startShifting(final String sourceDomainId, final String mediaSourceUUID, final String userName, final String targetDomainId) throws JalrevikRestClientException {
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		// Source and Target both come from the arguments rather than this.domainId. The userName
		// argument is sent as FriendName, while Username stays the stored login name.
		params.put("Source", sourceDomainId);
		params.put("Target", targetDomainId);
		params.put("DeviceUUID", mediaSourceUUID);
		params.put("FriendName", userName);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Shifting/StartShifting", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the start shifting REST request", e);
		}

		ShiftingResponse shiftingResponse = null;
		try {
			shiftingResponse = XMLUtil.toObject(respStr, ShiftingResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (shiftingResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (shiftingResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred starting the shift [" + shiftingResponse.getErrors() + "]");
		}

		return shiftingResponse;
	}

	@Override
	public ShiftingResponse getCurrentShifts() throws JalrevikRestClientException {
		// Only the credentials are sent; the service is not given a domain id for this call.
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Shifting/GetCurrentShifts", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get current shifts REST request", e);
		}

		ShiftingResponse shiftingResponse = null;
		try {
			shiftingResponse = XMLUtil.toObject(respStr, ShiftingResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (shiftingResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (shiftingResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the current shifts [" + shiftingResponse.getErrors()
					+ "]");
		}

		return shiftingResponse;
	}

	@Override
	public void stopShifting(final String sourceDomainId, final String deviceUUID) throws JalrevikRestClientException {
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		// Source comes from the argument, but Target is always this client's own domainId, unlike
		// startShifting where both are arguments.
		params.put("Source", sourceDomainId);
		params.put("Target", this.domainId);
		params.put("DeviceUUID", deviceUUID);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Shifting/StopShifting", params); 
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the stop shifting REST request", e);
		}

		ShiftingResponse shiftingResponse = null;
		try {
			shiftingResponse = XMLUtil.toObject(respStr, ShiftingResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (shiftingResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (shiftingResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred stopping the shift, sourceDomainId: " + sourceDomainId + ", deviceUUID: "
					+ deviceUUID + " [" + shiftingResponse.getErrors() + "]");
		}
	}

	@Override
	public ChannelsResponse getUserChannels() throws JalrevikRestClientException {
		// The build customer value is sent as the Tags parameter to select channels.
		final String customer = ConfigUtils.getBuildCustomer(this.context);

		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		params.put("DomainId", this.domainId);
		params.put("Tags", customer);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Channels/GetUserChannels", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get user channels REST request", e);
		}

		ChannelsResponse channelsResponse = null;
		try {
			channelsResponse = XMLUtil.toObject(respStr, ChannelsResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (channelsResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (channelsResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the user channels [" + channelsResponse.getErrors()	+ "]");
		}

		return channelsResponse;
	}

	@Override
	public ChannelsResponse getPublicChannels() throws JalrevikRestClientException {
		// Only the credentials are sent; no domain id or tags.
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Channels/GetPublicChannels", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get public channels REST request", e);
		}

		ChannelsResponse channelsResponse = null;
		try {
			channelsResponse = XMLUtil.toObject(respStr, ChannelsResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (channelsResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (channelsResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the public channels [" + channelsResponse.getErrors() + "]");
		}

		return channelsResponse;
	}

	@Override
	public ChannelsResponse installChannel(final String channelId) throws JalrevikRestClientException {
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		// The channel id is placed before DomainId, which sets their order in the encoded request.
		params.put("ChannelId", channelId);
		params.put("DomainId", this.domainId);

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Channels/SafeInstallChannel", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the install channel REST request", e);
		}

		ChannelsResponse channelsResponse = null;
		try {
			channelsResponse = XMLUtil.toObject(respStr, ChannelsResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		// A null parse still throws, but a response that reports errors is returned unchanged.
		// Callers have to check hasError() on the result themselves.
		if (channelsResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (channelsResponse.hasError()) {	
			// errors are not thrown here, the response is returned to the caller as is
		}

		return channelsResponse;
	}

	@Override
	public void removeChannel(final String channelId) throws JalrevikRestClientException {
		// The lease flag is always false, so the PermanentLease field is always the text "false".
		final boolean permanentLease = false;

		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		params.put("DomainId", this.domainId);
		params.put("ChannelId", channelId);
		params.put("PermanentLease", Boolean.valueOf(permanentLease).toString());

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Channels/RemoveChannel", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the remove channel REST request", e);
		}

		ChannelsResponse channelsResponse = null;
		try {
			channelsResponse = XMLUtil.toObject(respStr, ChannelsResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (channelsResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (channelsResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred removing the channel [" + channelsResponse.getErrors() + "]");
		}
	}

	/**
	 * 
	 * @param playEvent
	 * @throws JalrevikRestClientException
	 */
	@Override
	public void sendPlayEvent(final PlayEvent playEvent) throws JalrevikRestClientException {

		// String concatenation turns whatever getTimestamp returns into text. For example, a long
		// 1700 becomes "1700".
		final String timestamp = playEvent.getTimestamp() + "";

		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);

		// Each event getter's value is sent as is.
		params.put("ClientDomainId", playEvent.getJalrevikDomain());
		params.put("DeviceId", playEvent.getUniqueDeviceId());
		
		params.put("Customer", playEvent.getCustomer());

		params.put("SourceDomainId", playEvent.getMediaSourceDomain());
		params.put("MediaSourceUUID", playEvent.getMediaSourceUUID());
		params.put("MediaSourceFriendlyName", playEvent.getMediaSourceFriendlyName());
		params.put("MediaSourceManufacturer", playEvent.getMediaSourceManufacturer());
		params.put("MediaSourceModelName", playEvent.getMediaSourceModelName());

		params.put("DestinationDomainId", playEvent.getMediaTargetDomain());
		params.put("MediaPlayerUUID", playEvent.getMediaPlayerUUID());
		params.put("MediaPlayerFriendlyName", playEvent.getMediaPlayerFriendlyName());
		params.put("MediaPlayerManufacturer", playEvent.getMediaPlayerManufacturer());
		params.put("MediaPlayerModelName", playEvent.getMediaPlayerModelName());

		// The item XML travels as an ordinary form field, so the form encoder escapes its
		// characters like any other value.
		params.put("ItemXml", playEvent.getItemXML());

		params.put("Timestamp", timestamp);

		String respStr = null;
		try {
			// The response is parsed as a plain APIResponse, which carries only the error status.
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Events/PostPlayEvent", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the send play event REST request", e);
		}

		APIResponse apiResponse = null;
		try {
			apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (apiResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (apiResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred sending the play event [" + apiResponse.getErrors() + "]");
		}
	}

	@Override
	public void sendDeviceDiscoveryEvent(DeviceDiscoveryEvent deviceDiscoveryEvent) throws JalrevikRestClientException {

		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);

		// Only the domain and descriptive device fields are sent; no UUID or timestamp.
		params.put("ClientDomainId", deviceDiscoveryEvent.getJalrevikDomain());
		params.put("FriendlyName", deviceDiscoveryEvent.getFriendlyName());
		params.put("Manufacturer", deviceDiscoveryEvent.getManufacturer());
		params.put("ModelName", deviceDiscoveryEvent.getModelName());
		params.put("ModelDescription", deviceDiscoveryEvent.getModelDescription());
		params.put("SerialNumber", deviceDiscoveryEvent.getSerialNumber());

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, "/ctl/Events/PostDeviceEvent", params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the send device discovery event REST request", e);
		}

		APIResponse apiResponse = null;
		try {
			apiResponse = XMLUtil.toObject(respStr, APIResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (apiResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (apiResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred sending the device discovery event [" + apiResponse.getErrors() + "]");
		}
	}

	@Override
	public SystemLogsResponse getSystemLogs() throws JalrevikRestClientException {
		final HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("Username", this.username);
		params.put("Password", this.password);
		// The path is held in a local but sent the same way as in the other operations.
		final String path = "/ctl/Monitor/GetJalrevikLogs";

		String respStr = null;
		try {
			respStr = execute(this.httpClient, this.httpHost, path, params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred executing the get Jalrevik logs REST request", e);
		}

		SystemLogsResponse systemLogsResponse = null;
		try {
			systemLogsResponse = XMLUtil.toObject(respStr, SystemLogsResponse.class);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred converting the REST response XML", e);
		}

		if (systemLogsResponse == null) {
			throw new JalrevikRestClientException("Converting the REST response XML to an object returned null");
			
		} else if (systemLogsResponse.hasError()) {	
			throw new JalrevikRestClientException("An error occurred getting the Jalrevik logs [" + systemLogsResponse.getErrors() + "]");
		}

		return systemLogsResponse;
	}

	/**
	 * 
	 * @param httpClient
	 * @param httpHost
	 * @param path
	 * @param params
	 * @return
	 * @throws JalrevikRestClientException
	 */
	protected String execute(final HttpClient httpClient, final HttpHost httpHost, final String path, final HashMap<String, String> params)
			throws JalrevikRestClientException {

		// getAndIncrement gives each call a distinct id across all instances, starting at "0",
		// used to tie together the log lines of one call.
		final String id = ID.getAndIncrement()+"";
		
		HttpRequestBase request = null;
		// The request style was fixed in the constructor; both branches produce a request whose
		// URI is relative to httpHost.
		if (this.isPostHttpRequestMethod) {

			request = generatePostRequest(id, path, params);
			
			// For POST, the logged URL holds only the path, since the parameters are in the body.
			Log.i("Jalrevik-NetService", 
					"BaseRestClientImpl.execute [" + this.simpleClassName + "][" + id + "]"
				+ " - executing POST request (url): " + httpHost + request.getURI());
			
			String content = null;
			// The cast holds because generatePostRequest always builds an HttpPost. The entity is
			// null when no parameters were given.
			final HttpEntity body = ((HttpPost) request).getEntity();
			if (body != null) {
				try {
					// Reads the form body into a string only for logging. A failure here is logged
					// as a warning and does not stop the request.
					content = EntityUtils.toString(body);
				} catch (Exception e) {
					Log.w("Jalrevik-NetService", 
							"BaseRestClientImpl.execute [" + this.simpleClassName + "][" + id + "]"
						+ " - an error occurred getting the POST request body contents", e);
				}
			}
			
			Log.i("Jalrevik-NetService", 
					"BaseRestClientImpl.execute [" + this.simpleClassName + "][" + id + "]"
				+ " - executing POST request (body): " +	privatise(content));

		}
		else {

			request = generateGetRequest(id, path, params);
			
			Log.i("Jalrevik-NetService", 
					"BaseRestClientImpl.execute [" + this.simpleClassName + "][" + id + "]"
					+ " - executing GET request: " + httpHost + privatise(request.getURI().toString()));
		}

		// Wall-clock start, used only for the elapsed-seconds figure in the log.
		final long startTimeMillis = System.currentTimeMillis();

		HttpResponse response = null;
		try {

			// Passing httpHost supplies scheme, host and port for the relative URI. The call
			// blocks up to the connection and socket timeouts set in getHttpClient.
			response = httpClient.execute(httpHost, request);

		} catch (final Exception e) {
			// An error occurred executing the request
			throw new JalrevikRestClientException("An error occurred executing the request, request: " + request.getURI(), e);
		}

		// Elapsed time is logged in seconds as a float, for example 1500 ms logs as 1.5.
		final int statusCode = response.getStatusLine().getStatusCode();	
		Log.i("Jalrevik-NetService", "BaseRestClientImpl.execute [" + this.simpleClassName + "][" + id 
				+ "] - response status code: " + statusCode + ", total time (secs): "
				+ (System.currentTimeMillis() - startTimeMillis) / 1000f);
		// Any status other than 200, even another 2xx such as 204, throws. abort() drops the
		// connection so the unread response does not hold a pool slot.
		if (statusCode != 200) {
			// The response status code was not OK
			request.abort();
			throw new JalrevikRestClientException("The response status code was not OK, statusCode: " + statusCode
					+ ", reason: " + response.getStatusLine().getReasonPhrase());  

		}

		try {
			// Uses the charset declared by the response entity, or UTF-8 when none is declared.
			// Reading the entity to the end also frees its pooled connection.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (final Exception e) {
			// There was an error getting the response content
			throw new JalrevikRestClientException("An error occurred getting the response content", e);
		}
	}

	/**
	 * 
	 * @param id
	 * @param path
	 * @param params
	 * @return
	 * @throws JalrevikRestClientException
	 */
	private HttpRequestBase generatePostRequest(final String id, final String path, final HashMap<String, String> params)
			throws JalrevikRestClientException {
		// Only the path is encoded; for POST the parameters never enter the URL.
		String encodedPath = null;
		try {
			encodedPath = HttpUtils.encodePath(path);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred encoding the path, path: " + path, e);
		}

		// The URI is relative, which is why execute passes httpHost separately.
		final HttpPost request = new HttpPost(encodedPath);

		// With no parameters, the request has no body, and execute then logs null as the content.
		int numParams = params.size();
		if (numParams > 0) {

			// the params are sent as an application/x-www-form-urlencoded body
			try {
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Entries follow the map's iteration order, which for the LinkedHashMap callers
				// pass is put order.
				for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
					final Map.Entry<String, String> entry = it.next();
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}

				// Encodes names and values as UTF-8 application/x-www-form-urlencoded. For
				// example, a space becomes "+" and "&" becomes "%26", so privatise's split on "&"
				// sees only real separators.
				final UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

				request.setEntity(urlEncodedFormEntity);

			} catch (final Exception e) {
				// Any failure while building the entity is reported as a client exception; the
				// original error becomes the cause.
				throw new JalrevikRestClientException("An error occurred parsing the params to create the encoded body", e);
			}

		}

		return request;
	}

	/**
	 * 
	 * @param id
	 * @param path
	 * @param params
	 * @return
	 * @throws JalrevikRestClientException
	 */
	private HttpRequestBase generateGetRequest(final String id, final String path, final HashMap<String, String> params) throws JalrevikRestClientException {
		String encodedQuery = null;
		try {
			// Path and parameters are encoded together into one relative URI with a query string.
			encodedQuery = HttpUtils.encodePathAndQuery(path, params);
		} catch (final Exception e) {
			throw new JalrevikRestClientException("An error occurred encoding the path and query params, path: " + path + ", params: " + params, e);
		}

		return new HttpGet(encodedQuery);
	}

	/**
	 * 
	 * @return
	 */
	private HttpClient getHttpClient() throws Exception {

		final HttpParams params = new BasicHttpParams();
				
		// Every request carries this fixed User-Agent value.
		HttpProtocolParams.setUserAgent(params, "Jalrevik Android/1.5");
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
		// Turns off Expect: 100-continue, so POST bodies are sent straight away without waiting
		// for an interim server reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
		// Applies the 16 KiB buffer hint to each connection.
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

		// do not wait forever for connecting to a remote host to complete.
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);

		// do not wait forever to finish reading data, in case the server side has gone wrong.
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

		// Applies the TCP_NODELAY constant to every connection.
		HttpConnectionParams.setTcpNoDelay(params, TCP_NODELAY);
		
		SSLSocketFactory sslSocketFactory;
		// Configuration chooses between the app's own SSL factory from HttpUtils and the platform
		// default. With the custom factory, hostnames are checked with the browser-compatible
		// verifier, which lets a wildcard certificate name match nested subdomains.
		if (ConfigUtils.isJalrevikSSLSocketFactory(this.context, true)) {
			sslSocketFactory = HttpUtils.getJalrevikSSLSocketFactory(this.context);
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} else {
			// The default factory relies on the platform's standard trust store and hostname
			// checks.
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
		}
		
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Ports 80 and 443 apply only when an HttpHost carries no explicit port. httpHost always
		// has the constructor's port, so these defaults apply only if that port is -1.
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, sslSocketFactory));
		
		// The thread-safe manager lets several threads share this one client, within the per-route
		// and total limits set next.
		final ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(schemeRegistry);
		ccm.setDefaultMaxPerRoute(DEFAULT_MAX_CONNS_PER_ROUTE);
		ccm.setMaxTotal(TOTAL_MAX_CONNS);

		// The same params object sets protocol and connection behavior for every request sent
		// through this client.
		return new DefaultHttpClient(ccm, params);
	}

	/**
	 * Reloads the stored credentials once they have been validated.
	 */
	private void refreshCredentialParams() {
		// When the credentials are not validated, the fields keep their previous values, which are
		// null at construction.
		if (PreferencesUtils.isCredentialsValidated(this.context)) {
			this.username = PreferencesUtils.getUserName(this.context);
			this.password = PreferencesUtils.getPassword(this.context);
			this.domainId = PreferencesUtils.getDomainId(this.context);
		}
	}

	/**
	 * Masks the password value of an "&amp;" separated parameter string.
	 * 
	 * @param fullStr
	 * @return
	 */
	private String privatise(final String fullStr) {
		// A null input returns null, which is what execute logs for a POST with no body.
		if (fullStr == null) {
			return null;
		}

		final StringBuilder buffy = new StringBuilder();

		// Splits on "&" and rebuilds the string piece by piece. For example,
		// "Username=a&Password=b&PlaceName=c" becomes "Username=a&Password=&PlaceName=c".
		final String[] parts = fullStr.split("&");
		for (int i = 0; i < parts.length; i++) {
			// The match is on a name prefix, so the value of any part beginning with "Password" is
			// cut after its "=". A matching part with no "=" gives indexOf -1, so substring(0, 0)
			// drops the whole part.
			if (parts[i].startsWith("Password") || parts[i].startsWith("NewPasswordConfirm")) {
				buffy.append(parts[i].substring(0, parts[i].indexOf('=') + 1));
			} else {
				buffy.append(parts[i]);
			}

			// Separators go only between parts, so no trailing "&" is added.
			if (i < parts.length - 1) {
				buffy.append("&");
			}
		}

		return buffy.toString();
	}
}
