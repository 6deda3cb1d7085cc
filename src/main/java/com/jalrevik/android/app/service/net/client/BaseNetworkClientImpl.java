/*
 * Wraps a REST client and a UPnP client into one network client that logs in, keeps a connection
 * and a lease alive, and mirrors the server's active shifts and selected channels in two local
 * caches. start and login-style calls launch a ConnectRunner once stored credentials are
 * validated, and callbackPostConnect later applies the connect result by restarting the
 * RefreshLeaseRunner and replacing both caches. Shift and channel calls go to the REST client
 * first and update a cache only after that succeeds. The lease runner is stopped once both caches
 * are empty. The protected on... hooks let subclasses react to cache changes, and
 * InternalMediaDeviceEventListenerImpl fans device discovery events out to registered listeners.
 */
package com.jalrevik.android.app.service.net.client;

import static com.jalrevik.android.app.common.util.DebugUtils.channelMetadataAsString;
import static com.jalrevik.android.app.common.util.DebugUtils.channelMetadataCollectionAsString;
import static com.jalrevik.android.app.common.util.DebugUtils.currentShiftAsString;
import static com.jalrevik.android.app.common.util.DebugUtils.currentShiftCollectionAsString;

import android.content.Context;
import android.util.Base64;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.event.DeviceDiscoveryEvent;
import com.jalrevik.android.app.common.event.PlayEvent;
import com.jalrevik.android.app.common.event.JalrevikEventManager;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.client.rest.JalrevikRestClient;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.Channels;
import com.jalrevik.control.api.common.type.ChannelsResponse;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.SystemLogsResponse;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.type.impl.CurrentShiftImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses must assign restClient and upnpClient, since every network call here dereferences
 * them and start calls restClient.start first.
 */
public abstract class BaseNetworkClientImpl implements JalrevikNetworkClient {

	private static final String LOGTAG = "Jalrevik-NetService";

	/**
	 * Holds the runtime subclass name, so log lines show which concrete client wrote them.
	 */
	protected String simpleClassName;
	protected Context context;
	protected String host;
	protected int port;
	/**
	 * In standalone mode the goodbye request may use https, and fetching master logs is refused.
	 */
	protected boolean isStandalone;
	protected JalrevikRestClient restClient;
	protected JalrevikUPnPClient upnpClient;
	protected JalrevikEventManager jalrevikEventManager;
	/**
	 * A synchronized LinkedHashSet keeps registration order, and single calls are thread-safe; any
	 * iteration must lock the set itself, as the inner listener does.
	 */
	protected Set<MediaDeviceEventListener> clientMediaDeviceEventListeners;
	/**
	 * Fans each device event out to the client listeners.
	 */
	protected MediaDeviceEventListener internalMediaDeviceEventListener;
	/**
	 * Shifts known to be active. It is replaced wholesale by getCurrentShifts and
	 * callbackPostConnect, and changed one entry at a time by startShifting and stopShifting;
	 * together with currentChannelsCache its emptiness decides when lease refreshing stops.
	 */
	protected Set<CurrentShift> currentShiftsCache;
	protected Set<ChannelMetadata> currentChannelsCache;
	/**
	 * At most one connect runner and one lease runner are kept; they are only read or replaced
	 * inside methods synchronized on this.
	 */
	private ConnectRunner connectRunner;
	private RefreshLeaseRunner refreshLeaseRunner;
	protected volatile boolean isRunning;
	/**
	 * Volatile because callbackPostConnect reads it without holding the lock before it rechecks
	 * under synchronized(this).
	 */
	protected volatile boolean isShuttingDown;

	/**
	 * The context's application context must be a CoreManager, otherwise the cast throws
	 * ClassCastException and the client cannot be built.
	 */
	protected BaseNetworkClientImpl(Context context, String host, int port, boolean isStandalone) {
		this.simpleClassName = getClass().getSimpleName();
		
		this.context = context;
		this.host = host;
		this.port = port;
		
		this.isStandalone = isStandalone;
		
		// Device discoveries are registered with the JalrevikEventManager
		CoreManager coreManager = (CoreManager)context.getApplicationContext();
		JalrevikEventManager jalrevikEventManager = coreManager.getJalrevikEventManager();
		this.jalrevikEventManager = jalrevikEventManager;
		
	    // Both caches and the listener set are synchronized wrappers, because runner threads and
	    // callers may touch them at the same time.
	    this.clientMediaDeviceEventListeners = Collections.synchronizedSet(new LinkedHashSet<MediaDeviceEventListener>());
	    this.internalMediaDeviceEventListener = new InternalMediaDeviceEventListenerImpl();
	    
	    this.currentShiftsCache = Collections.synchronizedSet(new LinkedHashSet<CurrentShift>());
	    this.currentChannelsCache = Collections.synchronizedSet(new LinkedHashSet<ChannelMetadata>());
	}
	
	@Override
	public synchronized void start() throws JalrevikNetworkServiceException {
		Log.i(LOGTAG, "BaseNetworkClientImpl.start [" + simpleClassName + "] - start...");

		restClient.start();
		
		boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(context);
		if (isCredentialsValidated) {
			connect();
		}
	}

	@Override
	public synchronized void stop() throws JalrevikNetworkServiceException {
		Log.i(LOGTAG, "BaseNetworkClientImpl.stop [" + simpleClassName + "] - stop...");
		
		isShuttingDown = true;
		
		stopRefreshLeaseRunner();
		
		restClient.stop();

		boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(context);
		if (isCredentialsValidated) {
			stopConnectRunner();
			
			// The goodbye runs on its own thread, so stop returns without waiting for it.
			disconnect();
		}
	}
	
	@Override
	public void addMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener) {
		clientMediaDeviceEventListeners.add(mediaDeviceEventListener);
	}
	
	@Override
	public void removeMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener) {
		clientMediaDeviceEventListeners.remove(mediaDeviceEventListener);
	}
	
	@Override
	public Set<Device> getUnregisteredJalrevikMasterDevices() throws JalrevikNetworkServiceException {
		return upnpClient.getUnregisteredJalrevikMasterDevices();
	}

	@Override
	public UserResponse registerUnregisteredJalrevikMasterDevice(Device device, String username,
			String password, String placeName) throws JalrevikNetworkServiceException {
		return upnpClient.registerUnregisteredJalrevikMasterDevice(device, username, password, placeName);
	}

	@Override
	public UserResponse login(String username, String password, String placeName) throws JalrevikNetworkServiceException {
		UserResponse result = restClient.login(username, password, placeName);
		
		boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(context);
		if (isCredentialsValidated) {
			connect();
		} else {
			Log.w(LOGTAG, "BaseNetworkClientImpl.login [" + simpleClassName + "] - login was successful, but credentials are not validated, not doing announce");
		}

		return result;
	}

	@Override
	public UserResponse register(String username, String password,
			String placeName, String emailAddress, boolean optin) throws JalrevikNetworkServiceException {
		UserResponse result = restClient.register(username, password, placeName, emailAddress, optin);

		boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(context);
		if (isCredentialsValidated) {
			connect();
		} else {
			Log.w(LOGTAG, "BaseNetworkClientImpl.register [" + simpleClassName + "] - registration was successful, but credentials are not validated, not doing announce");
		}

		return result;
	}

	@Override
	public ShiftingResponse getRemoteSourcePlaces() throws JalrevikNetworkServiceException {
		return restClient.getRemoteSourcePlaces();
	}

	@Override
	public ShiftingResponse getRemoteTargetPlaces() throws JalrevikNetworkServiceException {
		return restClient.getRemoteTargetPlaces();
	}

	@Override
	public ShiftingResponse getCurrentShifts() throws JalrevikNetworkServiceException {
		ShiftingResponse shiftingResponse = restClient.getCurrentShifts();
		
		CurrentShift[] currentShifts = null;
		if (shiftingResponse.getShifting() != null) {
			currentShifts = shiftingResponse.getShifting().getCurrentShifts();
		}

		if (currentShifts != null) {
			// Locking the set makes clear and addAll one step, so a reader that iterates under the
			// same lock never sees a half-filled cache.
			synchronized (currentShiftsCache) {
				currentShiftsCache.clear();
				currentShiftsCache.addAll(Arrays.asList(currentShifts));
			}
		}

		onCurrentShiftsSetCache(currentShiftsCache);

		Log.i(LOGTAG, "BaseNetworkClientImpl.getCurrentShifts [" + simpleClassName + "] - current shifts cache: " + currentShiftCollectionAsString(currentShiftsCache));
		
		return shiftingResponse;
	}
	
	/**
	 * Receives the live synchronized cache and not a copy, so overriding code must lock it while
	 * iterating.
	 */
	protected void onCurrentShiftsSetCache(Set<CurrentShift> currentShiftsCache) {
		// do nothing
	}

	@Override
	public void startShifting(String sourceDomainId, String mediaSourceUUID,
			String userName, String targetDomainId) throws JalrevikNetworkServiceException {
		ShiftingResponse shiftingResponse = restClient.startShifting(sourceDomainId, mediaSourceUUID, userName, targetDomainId);

		CurrentShift currentShift = new CurrentShiftImpl();
		currentShift.setSourceDomainId(sourceDomainId);
		currentShift.setDeviceUUID(mediaSourceUUID);
		currentShift.setTargetDomainId(targetDomainId);

		currentShiftsCache.add(currentShift);

		Log.d(LOGTAG, "BaseNetworkClientImpl.startShifting [" + simpleClassName + "] - add to current shifts cache: " + currentShiftAsString(currentShift));
		onCurrentShiftAddedToCache(currentShift);
		
		Log.i(LOGTAG, "BaseNetworkClientImpl.startShifting [" + simpleClassName + "] - current shifts cache: " + currentShiftCollectionAsString(currentShiftsCache));

		String callbackURL = shiftingResponse.getCallbackURL();
		long callbackSecs = shiftingResponse.getFrequency();
		// A frequency of 0 or a missing URL means no lease is refreshed. For example,
		// getFrequency() == 0 leaves the existing runner state untouched.
		if (callbackURL == null || callbackSecs == 0) {
			Log.w(LOGTAG, "BaseNetworkClientImpl.startShifting [" + simpleClassName + "] - callback URL is null or callback secs is zero, not refreshing leases");
		} else {
			startRefreshLeaseRunner(callbackURL, callbackSecs);
		}
	}
	
	protected void onCurrentShiftAddedToCache(CurrentShift currentShift) {
		// do nothing
	}
	
	@Override
	public void stopShifting(Set<CurrentShift> currentShifts) throws JalrevikNetworkServiceException {
		for (CurrentShift currentShift: currentShifts) {
			String deviceUUID = currentShift.getDeviceUUID();
			
			CurrentShift cachedCurrentShift = null;
			// The search runs under the cache lock, but the REST call and removal happen after it
			// is released, so the network call never blocks other cache users.
			synchronized (currentShiftsCache) {
				for (CurrentShift _cachedCurrentShift: currentShiftsCache) {
					if (_cachedCurrentShift.getDeviceUUID().equals(deviceUUID)) {
						cachedCurrentShift = _cachedCurrentShift;
						
						Log.d(LOGTAG, "BaseNetworkClientImpl.stopShifting [" + simpleClassName + "] - matched cached current shift: " + currentShiftAsString(cachedCurrentShift));
						break;
					} 
				}
			}
			
			if (cachedCurrentShift != null) {
				Log.d(LOGTAG, "BaseNetworkClientImpl.stopShifting [" + simpleClassName + "] - removing current shift: " + currentShiftAsString(cachedCurrentShift));
				// The server is told first; if it throws, the shift stays cached and the loop
				// ends.
				restClient.stopShifting(cachedCurrentShift.getSourceDomainId(), cachedCurrentShift.getDeviceUUID());
			
				currentShiftsCache.remove(cachedCurrentShift);
				
				Log.d(LOGTAG, "BaseNetworkClientImpl.stopShifting [" + simpleClassName + "] - removing from current shifts cache: " + currentShiftAsString(cachedCurrentShift));
				onCurrentShiftRemovedFromCache(cachedCurrentShift);
			} else {
				throw new JalrevikNetworkServiceException("Not able to remove connection, no cached current shift matching device UUID (is it owned by someone else?): " + deviceUUID);
			}
		}
		
		Log.i(LOGTAG, "BaseNetworkClientImpl.stopShifting [" + simpleClassName + "] - current shifts cache: " + currentShiftCollectionAsString(currentShiftsCache));
		
		// The lease is kept while any shift or channel remains. For example, after removing the
		// last shift while one channel is installed, the runner keeps going.
		if ((currentShiftsCache.size() == 0) && (currentChannelsCache.size() == 0)) {
			stopRefreshLeaseRunner();
		}
	}
	
	protected void onCurrentShiftRemovedFromCache(CurrentShift currentShift) {
		// do nothing
	}
	
	@Override
	public ChannelsResponse getPublicChannels() throws JalrevikNetworkServiceException {
		return restClient.getPublicChannels();
	}

	@Override
	public ChannelsResponse getUserChannels() throws JalrevikNetworkServiceException {
		ChannelsResponse channelsResponse = restClient.getUserChannels();
		
		Channels channels = channelsResponse.getChannels();
		if (channels != null) {
			ChannelMetadata[] channelMetaData = channels.getChannelMetaData();
			if (channelMetaData != null) {
				synchronized (currentChannelsCache) {
					currentChannelsCache.clear();
					for (ChannelMetadata channelMetadata: channelMetaData) {
						if (channelMetadata.isSelected()) {
							currentChannelsCache.add(channelMetadata);
						}
					}
				}
			}
		}
			
		onCurrentChannelsSetCache(currentChannelsCache);

		Log.i(LOGTAG, "BaseNetworkClientImpl.getUserChannels [" + simpleClassName + "] - current channels cache: " + channelMetadataCollectionAsString(currentChannelsCache));
		
		return channelsResponse;
	}
	
	protected void onCurrentChannelsSetCache(Set<ChannelMetadata> currentChannelsCache) {
		// do nothing
	}

	@Override
	public ChannelsResponse installChannel(ChannelMetadata channelMetadata) throws JalrevikNetworkServiceException {
		ChannelsResponse channelsResponse = restClient.installChannel(channelMetadata.getBoosterId());

		currentChannelsCache.add(channelMetadata);

		Log.d(LOGTAG, "BaseNetworkClientImpl.installChannel [" + simpleClassName + "] - added to current channels cache: " + channelMetadataAsString(channelMetadata));
		onCurrentChannelAddedToCache(channelMetadata);
		
		Log.i(LOGTAG, "BaseNetworkClientImpl.installChannel [" + simpleClassName + "] - current channels cache: " + channelMetadataCollectionAsString(currentChannelsCache));

		String callbackURL = channelsResponse.getCallbackURL();
		long callbackSecs = channelsResponse.getFrequency();
		if (callbackURL == null || callbackSecs == 0) {
			Log.w(LOGTAG, "BaseNetworkClientImpl.startShifting [" + simpleClassName + "] - callback URL is null or callback secs is zero, not refreshing leases");
		} else {
			startRefreshLeaseRunner(callbackURL, callbackSecs);
		}
		
		return channelsResponse;
	}
	
	protected void onCurrentChannelAddedToCache(ChannelMetadata channelMetadata) {
		// do nothing
	}

	@Override
	public void removeChannel(ChannelMetadata channelMetadata) throws JalrevikNetworkServiceException {
		restClient.removeChannel(channelMetadata.getBoosterId());

		boolean isRemovedFromCache = false;
		synchronized (currentChannelsCache) {
			Iterator<ChannelMetadata> currentChannelsCacheIterator = currentChannelsCache.iterator();
			while (currentChannelsCacheIterator.hasNext()) {
				ChannelMetadata cachedChannelMetadata = currentChannelsCacheIterator.next();
				if (cachedChannelMetadata.getBoosterId().equals(channelMetadata.getBoosterId())) {
					// Removing through the iterator is the only way to delete during this loop
					// without a ConcurrentModificationException.
					currentChannelsCacheIterator.remove();
					isRemovedFromCache = true;

					Log.d(LOGTAG, "BaseNetworkClientImpl.removeChannel [" + simpleClassName + "] - removed from current channels cache: " + channelMetadataAsString(cachedChannelMetadata));
					break;
				}
			}
		}
		
		if (isRemovedFromCache) {
			onCurrentChannelRemovedFromCache(channelMetadata);
		} else {
			Log.w(LOGTAG, "BaseNetworkClientImpl.removeChannel [" + simpleClassName + "] - no cached channel matching: " + channelMetadataAsString(channelMetadata));
		}

		Log.i(LOGTAG, "BaseNetworkClientImpl.removeChannel [" + simpleClassName + "] - current channels cache: " + channelMetadataCollectionAsString(currentChannelsCache));
		
		if ((currentShiftsCache.size() == 0) && (currentChannelsCache.size() == 0)) {
			stopRefreshLeaseRunner();
		}
	}
	
	protected void onCurrentChannelRemovedFromCache(ChannelMetadata channelMetadata) {
		// do nothing
	}

	@Override
	public void sendPlayEvent(PlayEvent playEvent) throws JalrevikNetworkServiceException {
		restClient.sendPlayEvent(playEvent);
	}
	
	@Override
	public void sendDeviceDiscoveryEvent(DeviceDiscoveryEvent deviceDiscoveryEvent) throws JalrevikNetworkServiceException {
		restClient.sendDeviceDiscoveryEvent(deviceDiscoveryEvent);
	}

	@Override
	public byte[] getMasterLogsZip() throws JalrevikNetworkServiceException {
		byte[] result = null;
		
		if (isStandalone) {
			Log.w(LOGTAG, "BaseNetworkClientImpl.getMasterLogsZip [" + simpleClassName + "] - not supported in standalone mode, aborting");
		} else {
			SystemLogsResponse response = restClient.getSystemLogs();
			
			String encodedStr = response.getSystemLogs();
			if ((encodedStr != null) && (encodedStr.length() > 0)) {
				try {
					// A malformed payload makes Base64.decode throw; the error is logged and the
					// method returns null.
					result = Base64.decode(encodedStr, Base64.DEFAULT);
				} catch (Exception e) {
					Log.e(LOGTAG, "An error occurred decoding the base64 encoded log string, encodedStr.length(): " + encodedStr.length(), e);
				}
			}
			Log.d(LOGTAG, "BaseNetworkClientImpl.getMasterLogsZip [" + simpleClassName + "] - encodedStr.length(): " + (encodedStr != null ? encodedStr.length() : "null") + ", decodedBytes.length: " + (result != null ? result.length : "null"));
		}
		
		return result;
	}
	
	/**
	 * Linear scan that returns the first device whose UUID equals deviceUUID, or null when none
	 * matches or the set is empty; each device must have a non-null UUID.
	 */
	protected Device getMatchingDevice(String deviceUUID, Set<Device> discoveredDevices) {
		Device result = null;
		
		for (Device device: discoveredDevices) {
			if (device.getUUID().equals(deviceUUID)) {
				result = device;
				break;
			}
		}

		return result;
	}

	/**
	 * Applies a connect result. It restarts the lease runner with the new URL and interval,
	 * replaces each cache whose list is non-null, and fires both set hooks. If shutdown has begun,
	 * it does nothing.
	 */
	void callbackPostConnect(String callbackURL, long callbackSecs, List<CurrentShift> currentShifts, List<ChannelMetadata> currentChannels) {
		Log.i(LOGTAG, "BaseNetworkClientImpl.callbackPostConnect [" + simpleClassName + "] - callbackURL: " + callbackURL + ", callbackSecs: " + callbackSecs + 
				", currentShifts: " + currentShiftCollectionAsString(currentShifts) + ", currentChannels: " + channelMetadataCollectionAsString(currentChannels));
		
		if (isShuttingDown) {
			Log.w(LOGTAG, "BaseNetworkClientImpl.callbackPostConnect [" + simpleClassName + "] - network client is shutting down, aborting callback post connect");
		} else {
			if (callbackURL == null || callbackSecs == 0) {
				Log.w(LOGTAG, "BaseNetworkClientImpl.callbackPostConnect [" + simpleClassName + "] - callback URL is null or callback secs is zero, not refreshing leases");
			} else {
				// The flag is checked again while holding this, the same lock stop holds. Either
				// stop has already run and nothing starts, or stop runs afterwards and stops the
				// runner started here.
				synchronized (this) {
					if (!isShuttingDown) {
						// Stopping first is needed because startRefreshLeaseRunner ignores new
						// parameters while a runner is running.
						stopRefreshLeaseRunner();
						startRefreshLeaseRunner(callbackURL, callbackSecs);
					}
				}
			}
			
			// A null list leaves that cache as it was, while an empty list clears it.
			if (currentShifts != null) {
				synchronized (currentShiftsCache) {
					currentShiftsCache.clear();
					currentShiftsCache.addAll(currentShifts);
				}
			}
			Log.i(LOGTAG, "BaseNetworkClientImpl.callbackPostConnect [" + simpleClassName + "] - current shifts cache: " + currentShiftCollectionAsString(currentShiftsCache));
			
			onCurrentShiftsSetCache(currentShiftsCache);
			
			if (currentChannels != null) {
				synchronized (currentChannelsCache) {
					currentChannelsCache.clear();
					currentChannelsCache.addAll(currentChannels);
				}
			}
			Log.i(LOGTAG, "BaseNetworkClientImpl.callbackPostConnect [" + simpleClassName + "] - current channels cache: " + channelMetadataCollectionAsString(currentChannelsCache));
			
			onCurrentChannelsSetCache(currentChannelsCache);
		}
	}
	
	private void connect() {
		// Connecting is delegated to the connect runner, so callers never block on the network
		// here.
		startConnectRunner();
	}
	
	private void disconnect() {
		// Sends the goodbye on a separate thread; any failure, including client creation, is only
		// logged and never reaches stop's caller.
		Thread sendGoodbyeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					sendGoodbye();
				} catch (Exception e) {
					Log.e(LOGTAG, "BaseNetworkClientImpl.disconnect [" + simpleClassName + "] - an error occurred disconnecting from the master/cloud", e);
				}
			}
		});
		sendGoodbyeThread.start();
	}

	/**
	 * Builds a one-off HTTP client for a single goodbye request and always shuts down its
	 * connection manager in finally, including when the request throws.
	 */
	private void sendGoodbye() throws JalrevikNetworkServiceException {
		HttpClient httpClient = null;
		try {
			Log.i(LOGTAG, "BaseNetworkClientImpl.sendGoodbye [" + simpleClassName + "] - sending goodbye...");
			
			try {
				httpClient = HttpUtils.getDefaultSingleConnectionHttpClient(context, true, 10000, 10000, 16384);
			} catch (Exception e) {
				throw new JalrevikNetworkServiceException("An error occurred creating the single shot http client", e);
			}
			
	        boolean isHttpsEnabled = ConfigUtils.isHttpsEnabled(context, true);

			HttpHost httpHost = null;
			// https is used only when it is enabled in config and the client is standalone; every
			// other case uses plain http on the same host and port.
			if (isHttpsEnabled && isStandalone) {
				httpHost = new HttpHost(host, port, "https");
			} else {
				httpHost = new HttpHost(host, port, "http");
			}
			
			try {
				restClient.goodbye(httpClient, httpHost);
			} catch (Exception e) {
				throw new JalrevikNetworkServiceException("An error occurred executing the goodbye REST request", e);
			}
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Does nothing if a runner is already running, so repeated login or start calls do not spawn
	 * duplicate connect threads. Creation or start failures are logged, not thrown.
	 */
	private synchronized void startConnectRunner() {
		Log.i(LOGTAG, "BaseNetworkClientImpl.startConnectRunner [" + simpleClassName + "]");
		
		if (connectRunner != null && connectRunner.isRunning()) {
			Log.w(LOGTAG, "BaseNetworkClientImpl.startConnectRunner [" + simpleClassName + "] - connect runner already running: returning");
			
			return;
		}
		
		try {
			connectRunner = new ConnectRunner(this, restClient);
			
			connectRunner.start();
		} catch (Exception e) {
			Log.e(LOGTAG, "BaseNetworkClientImpl.startConnectRunner [" + simpleClassName + "] - an error occurred creating and starting the connect runner", e);
		}
	}
	
	/**
	 * Clears the field only after stopping a running runner; a runner that has finished by itself
	 * is left in place, to be replaced by the next start.
	 */
	private synchronized void stopConnectRunner() {
		Log.i(LOGTAG, "BaseNetworkClientImpl.stopConnectRunner [" + simpleClassName + "]");

		if (connectRunner == null || !connectRunner.isRunning()) {
			// do nothing
		} else {
			connectRunner.stop();
			connectRunner = null;
		}
	}
	
	/**
	 * Keeps any running lease runner even if the URL or interval differs; callbackPostConnect
	 * stops it first when it needs new values.
	 */
	private synchronized void startRefreshLeaseRunner(String callbackURL, long callbackSecs) {
		Log.i(LOGTAG, "BaseNetworkClientImpl.startRefreshLeaseRunner [" + simpleClassName + "] - callbackURL: " + callbackURL + ", callbackSecs: " + callbackSecs);

		if (refreshLeaseRunner != null && refreshLeaseRunner.isRunning()) {
			Log.w(LOGTAG, "BaseNetworkClientImpl.startRefreshLeaseRunner [" + simpleClassName + "] - refresh lease runner already running: returning");
			
			return;
		}
		
		try {
			refreshLeaseRunner = new RefreshLeaseRunner(context, restClient, callbackURL, callbackSecs, isStandalone);
			
			refreshLeaseRunner.start();
		} catch (Exception e) {
			Log.e(LOGTAG, "BaseNetworkClientImpl.startRefreshLeaseRunner [" + simpleClassName + "] - an error occurred creating and starting the refresh lease runner", e);
		}
	}
	
	/**
	 * Safe to call repeatedly: with no runner, or one that is not running, it only logs.
	 */
	private synchronized void stopRefreshLeaseRunner() {
		Log.i(LOGTAG, "BaseNetworkClientImpl.stopRefreshLeaseRunner [" + simpleClassName + "]");

		if (refreshLeaseRunner == null || !refreshLeaseRunner.isRunning()) {
			// do nothing
		} else {
			refreshLeaseRunner.stop();
			refreshLeaseRunner = null;
		}
	}
	
    /**
     * Forwards each discovery or loss to every client listener in registration order. Discoveries,
     * but not losses, are also registered with the event manager.
     */
    protected class InternalMediaDeviceEventListenerImpl implements MediaDeviceEventListener {

		@Override
		public void onMediaSourceDiscovered(Device mediaRendererDevice) {
			// Listeners are called while the set's lock is held, so a listener must not add or
			// remove listeners from inside the callback, and another thread doing so waits until
			// the loop ends.
			synchronized (clientMediaDeviceEventListeners) {
		        for (MediaDeviceEventListener mediaDeviceEventListener: clientMediaDeviceEventListeners) {
		        	mediaDeviceEventListener.onMediaSourceDiscovered(mediaRendererDevice);
		        }
			}
	        
	        jalrevikEventManager.registerDeviceDiscovery(mediaRendererDevice);
		}

		@Override
		public void onMediaSourceLost(Device mediaRendererDevice) {
			synchronized (clientMediaDeviceEventListeners) {
		        for (MediaDeviceEventListener mediaDeviceEventListener: clientMediaDeviceEventListeners) {
		        	mediaDeviceEventListener.onMediaSourceLost(mediaRendererDevice);
		        }
			}
		}

		@Override
		public void onMediaPlayerDiscovered(Device mediaServerDevice) {
			synchronized (clientMediaDeviceEventListeners) {
			    for (MediaDeviceEventListener mediaDeviceEventListener: clientMediaDeviceEventListeners) {
			    	mediaDeviceEventListener.onMediaPlayerDiscovered(mediaServerDevice);
			    }
			}

		    jalrevikEventManager.registerDeviceDiscovery(mediaServerDevice);
		}

		@Override
		public void onMediaPlayerLost(Device mediaServerDevice) {
			synchronized (clientMediaDeviceEventListeners) {
			    for (MediaDeviceEventListener mediaDeviceEventListener: clientMediaDeviceEventListeners) {
			    	mediaDeviceEventListener.onMediaPlayerLost(mediaServerDevice);
			    }
			}
		}
    }
    
}
