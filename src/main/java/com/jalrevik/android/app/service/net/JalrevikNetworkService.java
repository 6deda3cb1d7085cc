/*
 * Keeps a network client running, built on a local master device found over UPnP or else on a
 * cloud endpoint, and rebuilt when connectivity or the known master changes. Connectivity and
 * discovery callbacks update connectionState or currentJalrevikMasterDevice, notify the listener
 * and enqueue lifecycle requests for the handler thread, rather than starting anything themselves.
 * A start brings up the HTTP server, then the UPnP client that needs its address, may wait for a
 * master, and only then builds networkClient. lifecycleMutex orders state checks against
 * connectivity updates, and jalrevikMasterDiscoveryMutex guards the master and the discovery wait.
 * Each facade method that forwards to networkClient calls verifyService first.
 */
package com.jalrevik.android.app.service.net;

import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFECYCLE_EVENT.START;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFECYCLE_EVENT.STOP;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.CONNECTED;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.DIFFERENT_CONNECTION_NOT_PERMITTED;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.DIFFERENT_CONNECTION_PERMITTED;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.NETWORK_CLIENT_LIFECYCLE_ERROR;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.NETWORK_CLIENT_STARTED;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.NETWORK_CLIENT_STARTING;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.NETWORK_CLIENT_STOPPED;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.NETWORK_CLIENT_STOPPING;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.NO_CONNECTION;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.JALREVIK_MASTER_DISCOVERED;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.JALREVIK_MASTER_LOST;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.UNREGISTERED_JALREVIK_MASTER_DISCOVERED;
import static com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT.UNREGISTERED_JALREVIK_MASTER_LOST;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor.CONNECTION_TYPE;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityListener;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityManager;
import com.jalrevik.android.app.common.core.NotificationHandler;
import com.jalrevik.android.app.common.core.URLStore;
import com.jalrevik.android.app.common.event.DeviceDiscoveryEvent;
import com.jalrevik.android.app.common.event.PlayEvent;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFECYCLE_EVENT;
import com.jalrevik.android.app.common.net.JalrevikNetworkListener.LIFETIME_EVENT;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.base.BaseService;
import com.jalrevik.android.app.service.net.client.JalrevikNetworkClient;
import com.jalrevik.android.app.service.net.client.master.MasterNetworkClientImpl;
import com.jalrevik.android.app.service.net.client.standalone.StandaloneNetworkClientImpl;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServer;
import com.jalrevik.android.app.service.net.upnp.JalrevikMasterDeviceListener;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import com.jalrevik.android.app.service.net.upnp.UnregisteredJalrevikMasterDeviceListener;
import com.jalrevik.android.app.service.net.upnp.impl.UPnPClientImpl;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.ChannelsResponse;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.type.VolumeInfo;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Android service that owns the network client, the HTTP server and the UPnP client. Requests to
 * start, stop, restart or renew the client are queued as LIFECYCLE_EVENTs and handled one at a
 * time by a single handler thread. Each actual start or stop then runs on its own short-lived
 * thread. Progress is tracked in the volatile flags at the end of the class and reported
 * through dispatchEvent.
 */
public final class JalrevikNetworkService extends BaseService {

	// ----------------------------
	// JalrevikNetworkService APIs
	// ----------------------------

	// Lifecycle
	//
	// - network client start
	public void addJalrevikNetworkListener(final JalrevikNetworkListener managerStateCallbackListener) {
		// Only one listener is held, so a second call replaces the first. dispatchEvent delivers
		// every LIFETIME_EVENT to whichever listener is set when the event fires, on the thread
		// that fires it.
		this.managerServiceStateCallbackListener = managerStateCallbackListener;
	}

	/**
	 * After this, dispatchEvent logs each event and drops it. onDestroy also clears the listener,
	 * so nothing reaches a caller once shutdown has begun.
	 */
	public void removeJalrevikNetworkListener() {
		this.managerServiceStateCallbackListener = null;
	}

	/**
	 * The checks run in a fixed order under lifecycleMutex, which the connectivity callbacks also
	 * hold while they change connectionState. isNetworkClientRunning is false during any
	 * transition, so a client being built is reported by the starting branch and never as RUNNING.
	 * For example, while the handler is processing RENEW_STOP, isNetworkClientStopping and
	 * isNetworkClientRenewing are both true, so the result is RESTART_STOPPING.
	 */
	public Constants.STATE getNetworkClientState() {
		Constants.STATE state;
		synchronized (lifecycleMutex) {
			if (isNetworkClientRunning()) {
				state = Constants.STATE.RUNNING;
			} else if (isNetworkClientStarting()) {
				// Restart and renew are not told apart here: both map to the same RESTART_* state,
				// so callers see a renew as a restart.
				if (isNetworkClientRestarting()) {
					state = Constants.STATE.RESTART_STARTING;
				} else if (isNetworkClientRenewing()) {
					state = Constants.STATE.RESTART_STARTING;
				} else {
					state = Constants.STATE.STARTING;
				}
			} else if (isNetworkClientStopping()) {
				if (isNetworkClientRestarting()) {
					state = Constants.STATE.RESTART_STOPPING;
				} else if (isNetworkClientRenewing()) {
					state = Constants.STATE.RESTART_STOPPING;
				} else {
					state = Constants.STATE.STOPPING;
				}
			} else {
				if (isNetworkClientRestarting()) {
					state = Constants.STATE.RESTART_NOT_RUNNING;
				} else if (isNetworkClientRenewing()) {
					state = Constants.STATE.RESTART_NOT_RUNNING;
				} else {
					// Only the fully idle case looks at connectionState. A restart that is pending
					// while the connection is down still reports RESTART_NOT_RUNNING.
					if (connectionState == CONNECTION_STATE.NO_CONNECTION) {
						state = Constants.STATE.NOT_RUNNING_NO_CONNECTION;
					} else {
						state = Constants.STATE.NOT_RUNNING;
					}
				}
			}
		}
		Log.i(TAG, "JalrevikNetworkService.getNetworkClientState - response, state: " + state);
		return state;
	}

	public void cancelMasterSearch() {
		// The starting flag is read without a lock. If the start thread is not in its discovery
		// wait yet, the notifyAll wakes nobody and the wait later runs for its full timeout.
		if (!isNetworkClientStarting()) {
			Log.i(TAG, "JalrevikNetworkService.cancelMasterSearch - network client is not starting, returning");
		} else {
			// Waking the start thread ends its wait for a master. It then takes whatever best
			// master the UPnP client knows, or falls back to the cloud client if there is none.
			synchronized (jalrevikMasterDiscoveryMutex) {
				jalrevikMasterDiscoveryMutex.notifyAll();
			}
			Log.i(TAG, "JalrevikNetworkService.cancelMasterSearch - response");
		}
	}

	// Network client
	//
	// - network client general
	public void addMediaDeviceEventListener(final MediaDeviceEventListener mediaDeviceEventListener)
			throws JalrevikNetworkServiceStateException {
		// Every facade method follows this pattern. verifyService throws
		// JalrevikNetworkServiceStateException unless the client is fully running, so calls made
		// during a start, stop, restart or renew fail instead of reaching a client that is half
		// built or being torn down.
		verifyService();
		networkClient.addMediaDeviceEventListener(mediaDeviceEventListener);
	}

	public void removeMediaDeviceEventListener(final MediaDeviceEventListener mediaDeviceEventListener)
			throws JalrevikNetworkServiceStateException {
		verifyService();
		// Removal goes to the current networkClient. A listener added to an earlier client
		// instance is not carried over when a restart or renew builds a new one.
		networkClient.removeMediaDeviceEventListener(mediaDeviceEventListener);
	}

	// - network client embedded media sources
	public Set<Device> getEmbeddedMediaSources() throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		// The returned set comes straight from networkClient and is only logged here. Which
		// devices it holds depends on whether the running client is the master or the standalone
		// implementation.
		verifyService();
		final Set<Device> mediaSources = networkClient.getEmbeddedMediaSources();
		Log.i(TAG, "JalrevikNetworkService.getEmbeddedMediaSources - response, mediaSources: "
				+ DebugUtils.deviceCollectionAsString(mediaSources));
		return mediaSources;
	}

	// - network client embedded media players
	public Set<Device> getEmbeddedMediaPlayers() throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		verifyService();
		final Set<Device> mediaPlayers = networkClient.getEmbeddedMediaPlayers();
		Log.i(TAG, "JalrevikNetworkService.getEmbeddedMediaPlayers - response, mediaPlayers: "
				+ DebugUtils.deviceCollectionAsString(mediaPlayers));
		return mediaPlayers;
	}

	// - discovery of unregistered jalrevik master devices
	public Set<Device> getUnregisteredJalrevikMasterDevices() throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		verifyService();
		// Discovery of unregistered masters comes through the network client. The UPnP listener
		// only pushes UNREGISTERED_JALREVIK_MASTER_DISCOVERED and _LOST events to the service
		// listener.
		final Set<Device> unregisteredJalrevikMasterDevices = networkClient.getUnregisteredJalrevikMasterDevices();
		Log.i(TAG, "JalrevikNetworkService.getUnregisteredJalrevikMasterDevices - response, unregisteredJalrevikDevices: "
				+ DebugUtils.deviceCollectionAsString(unregisteredJalrevikMasterDevices));
		return unregisteredJalrevikMasterDevices;
	}

	// - registration of unregistered jalrevik master devices
	public UserResponse registerUnregisteredJalrevikMasterDevice(final Device unregisteredJalrevikMasterDevice,
			final String username, final String password, final String placeName)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		// Logging happens before verifyService, so a failed attempt is still logged. The password
		// is masked, and the username and place name are written as given.
		Log.i(TAG,
				"JalrevikNetworkService.registerUnregisteredJalrevikMasterDevice - unregisteredJalrevikMasterDevice: "
						+ DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice) + ", username: " + username
						+ ", password: ***, placeName: " + placeName);
		verifyService();
		final UserResponse userResponse = networkClient.registerUnregisteredJalrevikMasterDevice(
				unregisteredJalrevikMasterDevice, username, password, placeName);
		Log.i(TAG, "JalrevikNetworkService.registerUnregisteredJalrevikMasterDevice - response, userResponse: "
				+ DebugUtils.userResponseAsString(userResponse));
		return userResponse;
	}

	// - discovery of non-embedded media sources
	public Set<Device> getNonEmbeddedMediaSources(final boolean useCacheOnly) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		verifyService();
		// useCacheOnly is passed through unchanged. Whether a network lookup happens is decided
		// entirely inside networkClient.
		final Set<Device> mediaSources = networkClient.getNonEmbeddedMediaSources(useCacheOnly);
		Log.i(TAG, "JalrevikNetworkService.getNonEmbeddedMediaSources - response, mediaSources: "
				+ DebugUtils.deviceCollectionAsString(mediaSources));
		return mediaSources;
	}

	// - discovery of a specific media source
	public Device getMediaSource(final String uuid, final boolean useCacheOnly)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getMediaSource - uuid: " + uuid + ", useCacheOnly: "
				+ useCacheOnly);
		verifyService();
		// A null result is allowed and only logged as "null", so callers must handle an unknown
		// uuid themselves.
		final Device mediaSource = networkClient.getMediaSource(uuid, useCacheOnly);
		Log.i(TAG,
				"JalrevikNetworkService.getMediaSource - response, mediaSource: "
						+ (mediaSource != null ? DebugUtils.deviceAsString(mediaSource) : "null"));
		return mediaSource;
	}

	// - discovery of non-embedded media players
	public Set<Device> getNonEmbeddedMediaPlayers(final boolean useCacheOnly)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		verifyService();
		final Set<Device> mediaPlayers = networkClient.getNonEmbeddedMediaPlayers(useCacheOnly);
		Log.i(TAG, "JalrevikNetworkService.getNonEmbeddedMediaPlayers - response, mediaPlayers: "
				+ DebugUtils.deviceCollectionAsString(mediaPlayers));
		return mediaPlayers;
	}

	// - discovery of a specific media player
	public Device getMediaPlayer(final String uuid, final boolean useCacheOnly)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getMediaPlayer - uuid: " + uuid + ", useCacheOnly: "
				+ useCacheOnly);
		verifyService();
		// As with getMediaSource, the player may be null and is returned unchanged.
		final Device mediaPlayer = networkClient.getMediaPlayer(uuid, useCacheOnly);
		Log.i(TAG,
				"JalrevikNetworkService.getMediaPlayer - response, mediaPlayer: "
						+ (mediaPlayer != null ? DebugUtils.deviceAsString(mediaPlayer) : "null"));
		return mediaPlayer;
	}

	// - content browsing
	public BrowseResponse browse(final BrowseRequest browseRequest) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.browse - browseRequest: " + browseRequest);
		verifyService();
		// The request and response are logged through their own toString, unlike device sets,
		// which go through DebugUtils.
		final BrowseResponse browseResponse = networkClient.browse(browseRequest);
		Log.i(TAG, "JalrevikNetworkService.browse - response, browseResponse: " + browseResponse);
		return browseResponse;
	}

	// - media playback (manipulation)
	public void addMediaPlayerEventListener(final MediaPlayerEventListener mediaPlayerEventListener)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		verifyService();
		// This one declares JalrevikNetworkServiceException while the matching remove declares
		// only the state exception, so the checked exceptions differ between the two.
		networkClient.addMediaPlayerEventListener(mediaPlayerEventListener);
	}

	public void removeMediaPlayerEventListener(final MediaPlayerEventListener mediaPlayerEventListener)
			throws JalrevikNetworkServiceStateException {
		verifyService();
		networkClient.removeMediaPlayerEventListener(mediaPlayerEventListener);
	}

	public DeviceCapabilities getDeviceCapabilities(final String mediaPlayerUUID)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getDeviceCapabilities - mediaPlayerUUID: " + mediaPlayerUUID);
		verifyService();
		// Capabilities are looked up by player UUID on each call; nothing is cached in the
		// service.
		final DeviceCapabilities deviceCapabilities = networkClient.getDeviceCapabilities(mediaPlayerUUID);
		Log.i(TAG, "JalrevikNetworkService.getDeviceCapabilities - response, deviceCapabilities: " + deviceCapabilities);
		return deviceCapabilities;
	}

	public void playMedia(final String mediaPlayerUUID, final String resourceURI, final String metadata)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.playMedia - mediaPlayerUUID: " + mediaPlayerUUID + ", resourceURI: "
				+ resourceURI + ", metadata: " + metadata);
		verifyService();
		// The resource URI and metadata strings are forwarded as given. No validation happens at
		// this layer.
		networkClient.playMedia(mediaPlayerUUID, resourceURI, metadata);
	}

	public void resumeMedia(final String mediaPlayerUUID) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.resumeMedia - mediaPlayerUUID: " + mediaPlayerUUID);
		verifyService();
		networkClient.resumeMedia(mediaPlayerUUID);
	}

	public void pauseMedia(final String mediaPlayerUUID) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.pauseMedia - mediaPlayerUUID: " + mediaPlayerUUID);
		verifyService();
		networkClient.pauseMedia(mediaPlayerUUID);
	}

	public void stopMedia(final String mediaPlayerUUID) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.stopMedia - mediaPlayerUUID: " + mediaPlayerUUID);
		verifyService();
		networkClient.stopMedia(mediaPlayerUUID);
	}

	public void rewMedia(final String mediaPlayerUUID, final int seekMillis) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.rewMedia - mediaPlayerUUID: " + mediaPlayerUUID + ", seekMillis: "
				+ seekMillis);
		verifyService();
		// seekMillis is forwarded unchanged, and its sign and range are left to networkClient.
		// ffMedia below does the same with the forward seek.
		networkClient.rewMedia(mediaPlayerUUID, seekMillis);
	}

	public void ffMedia(final String mediaPlayerUUID, final int seekMillis) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.ffMedia - mediaPlayerUUID: " + mediaPlayerUUID + ", seekMillis: " + seekMillis);
		verifyService();
		networkClient.ffMedia(mediaPlayerUUID, seekMillis);
	}

	public VolumeInfo getVolumeInfo(final String mediaPlayerUUID) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getVolumeInfo - mediaPlayerUUID: " + mediaPlayerUUID);
		verifyService();
		final VolumeInfo volumeInfo = networkClient.getVolumeInfo(mediaPlayerUUID);
		Log.i(TAG, "JalrevikNetworkService.getVolumeInfo - response, volumeInfo: " + volumeInfo);
		return volumeInfo;
	}

	public void setVolume(final String mediaPlayerUUID, final int volume) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.setVolume - mediaPlayerUUID: " + mediaPlayerUUID + ", volume: " + volume);
		verifyService();
		// The volume value is passed through without range checking.
		networkClient.setVolume(mediaPlayerUUID, volume);
	}

	public PlayingResponse getPlayingResponse(final String mediaPlayerUUID) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getPlayingResponse - mediaPlayerUUID: " + mediaPlayerUUID);
		verifyService();
		final PlayingResponse playingResponse = networkClient.getPlayingResponse(mediaPlayerUUID);
		Log.i(TAG, "JalrevikNetworkService.getPlayingResponse - response, playingResponse: " + playingResponse);
		return playingResponse;
	}

	// - access management
	public UserResponse login(final String username, final String password, final String placeName)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.login - username: " + username + ", password: ***, placeName: "
				+ placeName);
		// Both login and register log their arguments before verifyService, so the attempt is
		// recorded even when the client is not running.
		verifyService();
		final UserResponse userResponse = networkClient.login(username, password, placeName);
		Log.i(TAG, "JalrevikNetworkService.login - response, userResponse: " + DebugUtils.userResponseAsString(userResponse));
		return userResponse;
	}

	public UserResponse register(final String username, final String password, final String placeName,
			final String emailAddress, final boolean marketingOptIn) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.register - username: " + username + ", password: ***, placeName: "
				+ placeName + ", emailAddress: " + emailAddress + ", marketingOptIn: " + marketingOptIn);
		verifyService();
		// marketingOptIn is forwarded as a primitive boolean together with the other registration
		// fields.
		final UserResponse userResponse = networkClient.register(username, password, placeName, emailAddress,
				marketingOptIn);
		Log.i(TAG, "JalrevikNetworkService.register - response, userResponse: "
				+ DebugUtils.userResponseAsString(userResponse));
		return userResponse;
	}

	// - shift management
	public ShiftingResponse getRemoteSourcePlaces() throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getRemoteSourcePlaces - no params");
		verifyService();
		// Source and target place lookups both return a ShiftingResponse, which is logged through
		// DebugUtils.shiftingResponseAsString.
		final ShiftingResponse shiftingResponse = networkClient.getRemoteSourcePlaces();
		Log.i(TAG, "JalrevikNetworkService.getRemoteSourcePlaces - response, shiftingResponse: "
				+ DebugUtils.shiftingResponseAsString(shiftingResponse));
		return shiftingResponse;
	}

	public ShiftingResponse getRemoteTargetPlaces() throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getRemoteTargetPlaces - no params");
		verifyService();
		final ShiftingResponse shiftingResponse = networkClient.getRemoteTargetPlaces();
		Log.i(TAG, "JalrevikNetworkService.getRemoteTargetPlaces - response, shiftingResponse: "
				+ DebugUtils.shiftingResponseAsString(shiftingResponse));
		return shiftingResponse;
	}

	public ShiftingResponse getConnections() throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getConnections - no params");
		verifyService();
		// getConnections is the public name for getCurrentShifts on the client. A connection here
		// is a CurrentShift.
		final ShiftingResponse shiftingResponse = networkClient.getCurrentShifts();
		Log.i(TAG, "JalrevikNetworkService.getConnections - response, shiftingResponse: "
				+ DebugUtils.shiftingResponseAsString(shiftingResponse));
		return shiftingResponse;
	}

	public void createConnection(final String sourceDomainId, final String mediaSourceUUID, final String userName,
			final String targetDomainId) throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.createConnection - sourceDomainId: " + sourceDomainId + ", mediaSourceUUID: "
				+ mediaSourceUUID + ", userName: " + userName + ", targetDomainId: " + targetDomainId);
		verifyService();
		// createConnection maps onto startShifting, with the four identifiers passed in the same
		// order.
		networkClient.startShifting(sourceDomainId, mediaSourceUUID, userName, targetDomainId);
		Log.i(TAG, "JalrevikNetworkService.createConnection - response");
	}

	public void removeConnections(final Set<CurrentShift> connections) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.removeConnections - connections: " + connections);
		verifyService();
		// The whole set goes to stopShifting in one call, and no completion log follows it.
		networkClient.stopShifting(connections);
	}

	// - channels
	public ChannelsResponse getUserChannels() throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getUserChannels - no params");
		verifyService();
		// Both channel lists are logged through DebugUtils.channelsResponseAsString before being
		// returned.
		final ChannelsResponse channelsResponse = networkClient.getUserChannels();
		Log.i(TAG, "JalrevikNetworkService.getUserChannels - response, channelsResponse: "
				+ DebugUtils.channelsResponseAsString(channelsResponse));
		return channelsResponse;
	}

	public ChannelsResponse getPublicChannels() throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getPublicChannels - no params");
		verifyService();
		final ChannelsResponse channelsResponse = networkClient.getPublicChannels();
		Log.i(TAG, "JalrevikNetworkService.getPublicChannels - response, channelsResponse: "
				+ DebugUtils.channelsResponseAsString(channelsResponse));
		return channelsResponse;
	}

	public ChannelsResponse installChannel(final ChannelMetadata channelMetadata)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		// channelMetadata is dereferenced for the log before verifyService runs, so a null
		// argument throws NullPointerException, not a service exception.
		Log.i(TAG, "JalrevikNetworkService.installChannel - channelMetadata: " + channelMetadata.getBoosterName());
		verifyService();
		final ChannelsResponse channelsResponse = networkClient.installChannel(channelMetadata);
		Log.i(TAG, "JalrevikNetworkService.installChannel - response, channelsResponse: " + channelsResponse);
		return channelsResponse;
	}

	public void removeChannel(final ChannelMetadata channelMetadata) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.removeChannel - channelMetadata: " + channelMetadata.getBoosterName());
		verifyService();
		// Like installChannel, this reads getBoosterName before any state check, so
		// channelMetadata must be non-null.
		networkClient.removeChannel(channelMetadata);
		Log.i(TAG, "JalrevikNetworkService.removeChannel - response");
	}

	// - events
	public void sendPlayEvent(final PlayEvent playEvent) throws JalrevikNetworkServiceStateException,
			JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.sendPlayEvent - playEvent: " + playEvent);
		verifyService();
		// Events are sent synchronously through networkClient, and the completion is logged only
		// after it returns.
		networkClient.sendPlayEvent(playEvent);
		Log.i(TAG, "JalrevikNetworkService.sendPlayEvent - response");
	}

	public void sendDeviceDiscoveryEvent(final DeviceDiscoveryEvent deviceDiscoveryEvent)
			throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.sendDeviceDiscoveryEvent - deviceDiscoveryEvent: " + deviceDiscoveryEvent);
		verifyService();
		networkClient.sendDeviceDiscoveryEvent(deviceDiscoveryEvent);
		Log.i(TAG, "JalrevikNetworkService.sendDeviceDiscoveryEvent - response");
	}

	// - master logs
	public byte[] getMasterLogsZip() throws JalrevikNetworkServiceStateException, JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.getMasterLogsZip");
		verifyService();
		// The zip bytes may be null, and the log line handles that case.
		final byte[] zipFileBytes = networkClient.getMasterLogsZip();
		Log.i(TAG, "JalrevikNetworkService.getMasterLogsZip - response, zipFileBytes.length: "
				+ (zipFileBytes != null ? zipFileBytes.length : "null"));
		return zipFileBytes;
	}

	// ----------------------------
	// JalrevikNetworkService ADTs
	// ----------------------------
	public enum CONNECTION_STATE {
		/**
		 * NO_CONNECTION is also set when a different connection appears but is not permitted, so
		 * it means "not usable" as well as "absent".
		 */
		CONNECTED,
		NO_CONNECTION
	}

	// ----------------------------
	// JalrevikNetworkService Override
	// ----------------------------
	@Override
	public void onCreate() {
		// The JVM-wide system properties are set before anything else is built, so every network
		// and XML component created afterwards sees them.
		super.onCreate();

		Log.i(TAG, "JalrevikNetworkService.onCreate");

		// This names the SAX driver class that the standard XMLReaderFactory lookup picks up when
		// no reader class is given explicitly.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

		// Force IPv4
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");

		// Both dependencies come from coreManager, which BaseService supplies. super.onCreate must
		// run before these reads.
		connectivityManager = coreManager.getJalrevikConnectivityManager();
		notificationHandler = coreManager.getNotificationHandler();

		// The listener objects are created once and reused. Each new UPnP client gets these same
		// instances attached when it starts.
		jalrevikMasterDeviceListener = new JalrevikMasterDeviceListenerImpl();
		unregisteredJalrevikMasterDeviceListener = new UnregisteredJalrevikMasterDeviceListenerImpl();
		// The capacity is 10 events. Producers mostly use offer, which fails and is logged when
		// the queue is full. The handler thread is started before any event is put, so the START
		// below is consumed at once.
		jalrevikNetworkClientLifecycleQueue = new ArrayBlockingQueue<LIFECYCLE_EVENT>(10);
		(new Thread(new JalrevikNetworkClientLifecycleQueueHandlerThread())).start();

		// Standalone-only mode skips master discovery entirely: no master listeners are attached,
		// and the start thread never waits for a master.
		isStandaloneModeOnly = ConfigUtils.isStandaloneOnlyMode(this, false);
		if (isStandaloneModeOnly) {
			Log.w(TAG, "JalrevikNetworkService.onCreate - setting to stand alone mode only");
		}

		try {
			// The connection is read and the listener registered between lock and unlock, and the
			// finally releases the lock even if registration throws.
			connectivityManager.lock();
			if (connectivityManager.hasConnection()) {
				connectionState = CONNECTION_STATE.CONNECTED;
				connectionType = connectivityManager.getConnectionType();
				isConnectionMobile = connectivityManager.isConnectionMobile();
			} else {
				connectionState = CONNECTION_STATE.NO_CONNECTION;
			}
			connectivityListener = new JalrevikConnectivityListenerImpl();
			connectivityManager.addConnectivityManagerListener(connectivityListener);
			if (connectionState != CONNECTION_STATE.NO_CONNECTION) {
				Log.i(TAG, "JalrevikNetworkService.onCreate - connection present, service starting network client");
				try {
					// Clearing first means put cannot block on a full queue. A START is queued
					// only when a connection exists; otherwise the first connectivity callback
					// queues it.
					jalrevikNetworkClientLifecycleQueue.clear();
					jalrevikNetworkClientLifecycleQueue.put(LIFECYCLE_EVENT.START);
				} catch (InterruptedException ie) {
					// Ignore
				}
			} else {
				Log.i(TAG, "JalrevikNetworkService.onCreate - no connection present, service will start network client "
						+ "upon making connection");
			}
		} finally {
			connectivityManager.unlock();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Log.i(TAG, "JalrevikNetworkService.onStartCommand - intent: " + intent + ", flags: " + flags + ", startId: "
				+ startId);

		// The return value of BaseService.onStartCommand is kept, so the restart policy is decided
		// there.
		final int retval = super.onStartCommand(intent, flags, startId);
		// The layout id is used only as the foreground notification id. The notification content
		// comes from notificationHandler.
		startForeground(R.layout.activity_home, notificationHandler.getJalrevikAppNotification());

		return retval;
	}

	@Override
	public void onDestroy() {
		// The steps run in order: the shutdown flag is set first so a start thread still running
		// aborts, the connectivity listener is removed so no new START arrives, and the service
		// listener is cleared so later events are dropped.
		super.onDestroy();

		Log.i(TAG, "JalrevikNetworkService.onDestroy - service is shutting down...");
		isShuttingDown = true;
		connectivityManager.removeConnectivityManagerListener(connectivityListener);
		this.managerServiceStateCallbackListener = null;
		// networkClient is null unless a client was built, so prepareForShutdown is called only on
		// an existing client.
		if (this.networkClient != null) {
			this.networkClient.prepareForShutdown();
		}

		// Offering onto a freshly cleared queue cannot fail for lack of space. The handler turns
		// SHUTDOWN into a final STOP, tears down UPnP and HTTP, and exits.
		jalrevikNetworkClientLifecycleQueue.clear();
		jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.SHUTDOWN);
		// false keeps the notification posted after leaving the foreground state.
		stopForeground(false);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Log.i(TAG, "JalrevikNetworkService.onBind - intent: " + intent);
		// Every bind gets the same LocalBinder, which exposes this instance directly to callers in
		// the same process.
		return binder;
	}

	@Override
	public String toString() {
		// This calls the state getters without holding any lock, so the snapshot may mix values
		// read at slightly different moments.
		return new StringBuilder().append("[connectionState=").append(connectionState).append(",connectionType=")
				.append(connectionType).append(",isConnectionMobile=").append(isConnectionMobile)
				.append(",networkClient=").append(networkClient).append(",isNetworkClientRunning()=")
				.append(isNetworkClientRunning()).append(",isNetworkClientStarting()=")
				.append(isNetworkClientStarting()).append(",isNetworkClientStopping()=")
				.append(isNetworkClientStopping()).append(",isNetworkClientRestarting()=")
				.append(isNetworkClientRestarting()).append(",isNetworkClientRenewing()=")
				.append(isNetworkClientRenewing()).append(",upnpClient=").append(upnpClient)
				.append(",isUPnPClientRunning()=").append(isUPnPClientRunning()).append(",isUPnPClientStarting()=")
				.append(isUPnPClientStarting()).append(",isUPnPClientStopping()=").append(isUPnPClientStopping())
				.append(",isShuttingDown=").append(isShuttingDown).append("]").toString();
	}

	// ----------------------------
	// JalrevikNetworkService Helpers
	// ----------------------------

	// UnregisteredJalrevikMasterDeviceListenerImpl
	private class UnregisteredJalrevikMasterDeviceListenerImpl implements UnregisteredJalrevikMasterDeviceListener {

		@Override
		public void onUnregisteredJalrevikMasterDiscovered(final Device unregisteredJalrevikMasterDevice) {
			Log.i(TAG,
					"JalrevikNetworkService.UnregisteredJalrevikMasterDeviceListenerImpl.onUnregisteredJalrevikMasterDiscovered - unregisteredJalrevikMasterDevice: "
							+ DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
			// Unregistered masters never change currentJalrevikMasterDevice or the client
			// lifecycle. They are only forwarded to the listener.
			dispatchEvent(UNREGISTERED_JALREVIK_MASTER_DISCOVERED, unregisteredJalrevikMasterDevice);
		}

		@Override
		public void onUnregisteredJalrevikMasterLost(final Device unregisteredJalrevikMasterDevice) {
			Log.i(TAG,
					"JalrevikNetworkService.UnregisteredJalrevikMasterDeviceListenerImpl.onUnregisteredJalrevikMasterLost - unregisteredJalrevikMasterDevice: "
							+ DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
			dispatchEvent(UNREGISTERED_JALREVIK_MASTER_LOST, unregisteredJalrevikMasterDevice);
		}

	}

	// JalrevikMasterDeviceListenerImpl
	private class JalrevikMasterDeviceListenerImpl implements JalrevikMasterDeviceListener {

		@Override
		public void onJalrevikMasterDiscovered(final Device jalrevikMasterDevice) {
			// jalrevikMasterDevice must be non-null, because its rating and platform are read for
			// the log before any check.
			Log.i(TAG, "JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterDiscovered - "
					+ "jalrevikMasterDevice: " + DebugUtils.deviceAsString(jalrevikMasterDevice) + ", capability rating: "
					+ jalrevikMasterDevice.getCapabilityRating() + ", version platform: "
					+ jalrevikMasterDevice.getVersionPlatform());
			// Holding the discovery mutex serialises this with the start thread, which reads and
			// assigns currentJalrevikMasterDevice under the same lock.
			synchronized (jalrevikMasterDiscoveryMutex) {
				boolean send = true;
				// Only the first master matters while one is known. With
				// currentJalrevikMasterDevice already set, a further discovery just falls through
				// to notifyAll.
				if (currentJalrevikMasterDevice == null) {
					// Discoverable event (first master discovered)
					dispatchEvent(JALREVIK_MASTER_DISCOVERED, jalrevikMasterDevice);
					// While the client is still starting, isNetworkClientRunning is false, so
					// currentJalrevikMasterDevice stays null here. The start thread picks the
					// master up by querying the UPnP client after its wait.
					if (isNetworkClientRunning()) {
						// Renew the running network client with the discovered master
						Log.w(TAG, "JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterDiscovered - "
								+ "jalrevik master discovered but network client is already running, force renew...");
						// The master is recorded before the events are queued, so the RENEW_START
						// that follows finds it known. A second discovery in the meantime does not
						// queue another renew.
						currentJalrevikMasterDevice = jalrevikMasterDevice;
						// A renew is a STOP then a START with isRenew set. The stop keeps the UPnP
						// client and HTTP server running, so only networkClient is rebuilt, this
						// time against the master.
						send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.RENEW_STOP);
						if (!send) {
							Log.w(TAG,
									"JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterDiscovered - "
											+ "unable to submit STOP (renew 1/2) lifecycle event, "
											+ "jalrevikNetworkClientLifecycleQueue.size(): "
											+ jalrevikNetworkClientLifecycleQueue.size());
							// Returning here skips notifyAll. currentJalrevikMasterDevice is already
							// set, so later discoveries will not retry the renew.
							return;
						}
						send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.RENEW_START);
						if (!send) {
							Log.w(TAG,
									"JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterDiscovered - "
											+ "unable to submit START (renew 2/2) lifecycle event, "
											+ "jalrevikNetworkClientLifecycleQueue.size(): "
											+ jalrevikNetworkClientLifecycleQueue.size());
							// Here RENEW_STOP is already queued while its RENEW_START partner is
							// not, and, as above, the return also skips notifyAll.
							return;
						}
					}
				}
				// Wake any thread waiting for master discovery
				jalrevikMasterDiscoveryMutex.notifyAll();
			}
		}

		@Override
		public void onJalrevikMasterLost(final Device jalrevikMasterDevice) {
			Log.i(TAG, "JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterLost - " + "jalrevikMasterDevice: "
					+ DebugUtils.deviceAsString(jalrevikMasterDevice) + ", capability rating: "
					+ jalrevikMasterDevice.getCapabilityRating() + ", version platform: "
					+ jalrevikMasterDevice.getVersionPlatform());
			synchronized (jalrevikMasterDiscoveryMutex) {
				// Only the master currently in use counts, compared with equals. Losing any other
				// master, or losing one while none is current, is ignored.
				if (currentJalrevikMasterDevice != null && currentJalrevikMasterDevice.equals(jalrevikMasterDevice)) {
					// Discoverable event (current master lost)
					dispatchEvent(JALREVIK_MASTER_LOST, jalrevikMasterDevice);
					// If the client is not running, the event is dispatched but
					// currentJalrevikMasterDevice keeps pointing at the lost device.
					if (isNetworkClientRunning()) {
						// Update network client
						Log.w(TAG, "JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterLost - "
								+ "jalrevik master lost but network client is already running, force renew...");
						// Clearing the master before the renew means the next start queries the
						// UPnP client again for a best master and falls back to the cloud client
						// if none remains.
						currentJalrevikMasterDevice = null;
						boolean send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.RENEW_STOP);
						if (!send) {
							Log.w(TAG,
									"JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterLost - "
											+ "unable to submit STOP (renew 1/2) lifecycle event, "
											+ "jalrevikNetworkClientLifecycleQueue.size(): "
											+ jalrevikNetworkClientLifecycleQueue.size());
						} else {
							send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.RENEW_START);
							if (!send) {
								Log.w(TAG,
										"JalrevikNetworkService.JalrevikMasterDeviceListenerImpl.onJalrevikMasterLost - "
												+ "unable to submit START (renew 2/2) lifecycle event, "
												+ "jalrevikNetworkClientLifecycleQueue.size(): "
												+ jalrevikNetworkClientLifecycleQueue.size());
							}
						}
					}
				}
			}
		}

	}

	// JalrevikNetworkClientLifecycleQueueHandlerThread
	private class JalrevikNetworkClientLifecycleQueueHandlerThread implements Runnable {

		@Override
		public void run() {
			// This loop is the only consumer of the lifecycle queue, so lifecycle requests are
			// decided one at a time in queue order. A request that has to wait for a transition
			// blocks all the requests behind it.
			Log.i(TAG, "JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run [" + Thread.currentThread()
					+ "] - starting thread...");

			// This local shadows the isShuttingDown field. It becomes true only when a SHUTDOWN
			// event is taken, and it ends the loop after that event's cleanup.
			boolean isShuttingDown = false;
			while (!isShuttingDown) {
				try {
					// take blocks until an event arrives. An InterruptedException from it is
					// caught by the outer catch below and the loop carries on.
					LIFECYCLE_EVENT event = jalrevikNetworkClientLifecycleQueue.take();

					Log.i(TAG,
							"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
									+ Thread.currentThread() + "] - handling event: " + event);
					// The variants are folded into plain START or STOP plus flags. The restart and
					// renew fields set here are cleared only in the start thread's finally, so
					// they stay set from the STOP half until the START half finishes.
					boolean isRestart = false;
					boolean isRenew = false;
					if (event == LIFECYCLE_EVENT.RESTART_START) {
						event = LIFECYCLE_EVENT.START;
						isRestart = true;
						isNetworkClientRestarting = true;
					} else if (event == LIFECYCLE_EVENT.RESTART_STOP) {
						event = LIFECYCLE_EVENT.STOP;
						isRestart = true;
						isNetworkClientRestarting = true;
					} else if (event == LIFECYCLE_EVENT.RENEW_START) {
						event = LIFECYCLE_EVENT.START;
						isRenew = true;
						isNetworkClientRenewing = true;
					} else if (event == LIFECYCLE_EVENT.RENEW_STOP) {
						event = LIFECYCLE_EVENT.STOP;
						isRenew = true;
						isNetworkClientRenewing = true;
					} else if (event == LIFECYCLE_EVENT.SHUTDOWN) {
						event = LIFECYCLE_EVENT.STOP;
						isShuttingDown = true;
						// Clearing drops any requests still queued, so the final STOP is the last
						// event this thread handles.
						jalrevikNetworkClientLifecycleQueue.clear();
					}

					// Each pair of current transition and requested event has a fixed outcome: a
					// START during a start is dropped, a STOP during a start waits, a START during
					// a stop waits, a STOP during a stop is dropped, and from a settled state the
					// request is executed directly.
					if (isNetworkClientStarting()) {
						if (event == LIFECYCLE_EVENT.START) {
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread()
											+ "] - isNetworkClientStarting() and LIFECYCLE_EVENT.START -> "
											+ "do nothing");
							// continue skips the shutdown cleanup below. A START can never be a
							// SHUTDOWN, so no cleanup is lost.
							continue;
						} else if (event == LIFECYCLE_EVENT.STOP) {
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread()
											+ "] - isNetworkClientStarting() and LIFECYCLE_EVENT.STOP -> "
											+ "wait for starting to finish then stop");
							synchronized (jalrevikMasterDiscoveryMutex) {
								// This wakes the start thread out of its discovery wait so the
								// start finishes sooner and the stop can proceed.
								jalrevikMasterDiscoveryMutex.notifyAll();
							}
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread() + "] - waiting for starting to finish...");
							while (isNetworkClientStarting()) {
								try {
									java.lang.Thread.sleep(100);
								} catch (InterruptedException ie) {
									// Ignore
								}
								// The notify is repeated on every 100 ms poll because the start
								// thread may only reach its wait after the first notify, and one
								// early notify would be missed.
								synchronized (jalrevikMasterDiscoveryMutex) {
									jalrevikMasterDiscoveryMutex.notifyAll();
								}
							}
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread() + "] - waiting for starting to finish...done, stop");
							try {
								// Once the start is over, stopNetworkClient acts only if the
								// client actually came up. After a failed start it logs and
								// returns without stopping anything.
								stopNetworkClient(isRestart, isRenew);
							} catch (JalrevikNetworkServiceException snse) {
								Log.e(TAG,
										"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
												+ Thread.currentThread()
												+ "] - an error occurred stopping the Jalrevik network client", snse);
								dispatchEvent(NETWORK_CLIENT_LIFECYCLE_ERROR, snse, STOP);
							}
						}
					} else if (isNetworkClientStopping()) {
						if (event == LIFECYCLE_EVENT.START) {
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread()
											+ "] - isNetworkClientStopping() and LIFECYCLE_EVENT.START -> "
											+ "wait for stopping to finish then start");
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread() + "] - waiting for stopping to finish...");
							// The handler thread polls here with no upper bound, so it depends on
							// the stop thread's finally to clear isNetworkClientStopping.
							while (isNetworkClientStopping()) {
								try {
									java.lang.Thread.sleep(100);
								} catch (InterruptedException ie) {
									// Ignore
								}
							}
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread() + "] - waiting for stopping to finish...done, "
											+ "start");
							try {
								// isRestart and isRenew travel with the start, so the STARTING and
								// STARTED events report which kind of request caused it.
								startNetworkClient(isRestart, isRenew);
							} catch (JalrevikNetworkServiceException snse) {
								Log.e(TAG,
										"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
												+ Thread.currentThread()
												+ "] - an error occurred starting the Jalrevik network client", snse);
								dispatchEvent(NETWORK_CLIENT_LIFECYCLE_ERROR, snse, START);
							}
						} else if (event == LIFECYCLE_EVENT.STOP) {
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread()
											+ "] - isNetworkClientStopping() and LIFECYCLE_EVENT.STOP -> "
											+ "do nothing");
						}
					} else {
						// In a settled state, startNetworkClient returns early if the client is
						// already running, and stopNetworkClient returns early if it is not, so
						// redundant requests are harmless here.
						if (event == LIFECYCLE_EVENT.START) {
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread() + "] - LIFECYCLE_EVENT.START -> start");
							try {
								startNetworkClient(isRestart, isRenew);
							} catch (JalrevikNetworkServiceException snse) {
								Log.e(TAG,
										"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
												+ Thread.currentThread()
												+ "] - an error occurred starting the Jalrevik network client", snse);
								dispatchEvent(NETWORK_CLIENT_LIFECYCLE_ERROR, snse, START);
							}
						} else if (event == LIFECYCLE_EVENT.STOP) {
							Log.d(TAG,
									"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
											+ Thread.currentThread() + "] - LIFECYCLE_EVENT.STOP -> stop");
							try {
								stopNetworkClient(isRestart, isRenew);
							} catch (JalrevikNetworkServiceException snse) {
								Log.e(TAG,
										"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
												+ Thread.currentThread()
												+ "] - an error occurred stopping the Jalrevik network client", snse);
								dispatchEvent(NETWORK_CLIENT_LIFECYCLE_ERROR, snse, STOP);
							}
						}
					}
					// The stop above runs on its own thread, so the loop waits for it before
					// tearing down. The UPnP client and HTTP server are then stopped directly,
					// which covers the case where they run without a network client.
					if (isShuttingDown) {
						while (isNetworkClientStopping()) {
							try {
								java.lang.Thread.sleep(100);
							} catch (InterruptedException ie) {
								// Ignore
							}
						}
						if (isUPnPClientRunning()) {
							stopUPnPClient();
						}
						if (isHttpServerRunning()) {
							stopHttpServer();
						}
					}
				} catch (Exception e) {
					Log.w(TAG,
							"JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
									+ Thread.currentThread() + "] - an error occurred handling lifecycle event", e);
				}
			}

			Log.i(TAG, "JalrevikNetworkService.JalrevikNetworkClientLifecycleQueueHandlerThread.run ["
					+ Thread.currentThread() + "] - thread stopped");
		}

	}

	// JalrevikConnectivityListenerImpl
	private class JalrevikConnectivityListenerImpl implements JalrevikConnectivityListener {

		@Override
		public void onConnectionEstablished(final String currentConnID, final CONNECTION_TYPE connectionType,
				final boolean isConnectionMobile) {
			// The callback runs under lifecycleMutex, the same lock startNetworkClient holds while
			// it checks and sets its flags, so the new connection state is visible before any
			// start decision.
			synchronized (lifecycleMutex) {
				Log.i(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionEstablished - currentConnID: "
						+ currentConnID + ", connectionType: " + connectionType + ", isConnectionMobile: "
						+ isConnectionMobile);
				connectionState = CONNECTION_STATE.CONNECTED;
				JalrevikNetworkService.this.connectionType = connectionType;
				JalrevikNetworkService.this.isConnectionMobile = isConnectionMobile;
				// The CONNECTED event passes connID, type and the mobile flag in the order that
				// dispatchEvent casts them.
				dispatchEvent(CONNECTED, currentConnID, connectionType, isConnectionMobile);
				// A START is queued even while a start is already under way, because
				// isNetworkClientRunning is false then. The handler drops it if the start is still
				// in progress when it is taken.
				if (isNetworkClientRunning() && !isNetworkClientStopping()) {
					Log.i(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionEstablished - "
							+ "network client already running");
				} else {
					Log.i(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionEstablished - "
							+ "starting network client...");
					boolean send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.START);
					if (!send) {
						Log.w(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionEstablished - "
								+ "unable to submit START lifecycle event, jalrevikNetworkClientLifecycleQueue.size(): "
								+ jalrevikNetworkClientLifecycleQueue.size());
					}
				}
			}
		}

		/**
		 * This is handled exactly like onConnectionEstablished: the state is marked CONNECTED and
		 * a START is queued unless the client is already running.
		 */
		@Override
		public void onConnectionReestablished(final String currentConnID, final CONNECTION_TYPE connectionType,
				final boolean isConnectionMobile) {
			synchronized (lifecycleMutex) {
				Log.i(TAG,
						"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionReestablished - currentConnID: "
								+ currentConnID + ", connectionType: " + connectionType + ", isConnectionMobile: "
								+ isConnectionMobile);
				connectionState = CONNECTION_STATE.CONNECTED;
				JalrevikNetworkService.this.connectionType = connectionType;
				JalrevikNetworkService.this.isConnectionMobile = isConnectionMobile;
				dispatchEvent(CONNECTED, currentConnID, connectionType, isConnectionMobile);
				if (isNetworkClientRunning() && !isNetworkClientStopping()) {
					Log.i(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionReestablished - "
							+ "network client already running");
				} else {
					Log.i(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionReestablished - "
							+ "starting network client...");
					boolean send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.START);
					if (!send) {
						Log.w(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionReestablished - "
								+ "unable to submit START lifecycle event, jalrevikNetworkClientLifecycleQueue.size(): "
								+ jalrevikNetworkClientLifecycleQueue.size());
					}
				}
			}
		}

		@Override
		public void onDifferentConnectionEstablishedNotPermitted(final String lastConnID, final String currentConnID,
				final CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
			synchronized (lifecycleMutex) {
				Log.i(TAG,
						"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedNotPermitted - "
								+ "lastConnID: " + lastConnID + ", currentConnID: " + currentConnID
								+ ", connectionType: " + connectionType + ", isConnectionMobile: " + isConnectionMobile);
				// A connection that is not permitted is treated as no connection, even though its
				// type and mobile flag are still recorded. startNetworkClient and the HTTP and
				// UPnP start paths refuse to run while the state is NO_CONNECTION.
				connectionState = CONNECTION_STATE.NO_CONNECTION;
				JalrevikNetworkService.this.connectionType = connectionType;
				JalrevikNetworkService.this.isConnectionMobile = isConnectionMobile;
				notificationHandler.updateJalrevikAppNotification(true, false, isConnectionMobile, currentConnID,
						currentJalrevikMasterDevice);
				dispatchEvent(DIFFERENT_CONNECTION_NOT_PERMITTED, lastConnID, currentConnID, connectionType,
						isConnectionMobile);
				Log.w(TAG,
						"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedNotPermitted - "
								+ "roaming not permitted, stop network client");
				// A STOP is queued for a starting client too. The handler wakes the discovery wait
				// and stops once the start completes.
				if (isNetworkClientRunning() || isNetworkClientStarting()) {
					Log.d(TAG,
							"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedNotPermitted - "
									+ "stopping network client...");
					boolean send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.STOP);
					if (!send) {
						Log.w(TAG,
								"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedNotPermitted - "
										+ "unable to submit STOP lifecycle event, jalrevikNetworkClientLifecycleQueue.size(): "
										+ jalrevikNetworkClientLifecycleQueue.size());
					}
				} else {
					Log.d(TAG,
							"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedNotPermitted - "
									+ "network client not running");
				}
			}
		}

		@Override
		public void onDifferentConnectionEstablishedPermitted(final String lastConnID, final String currentConnID,
				final CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
			synchronized (lifecycleMutex) {
				Log.i(TAG,
						"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedPermitted - "
								+ "lastConnID: " + lastConnID + ", currentConnID: " + currentConnID
								+ ", connectionType: " + connectionType + ", isConnectionMobile: " + isConnectionMobile);
				// A permitted different connection forces a full restart, not a renew. The
				// restart's stop also stops the HTTP server and UPnP client, so the new start
				// binds the server to the new connection's IP address.
				connectionState = CONNECTION_STATE.CONNECTED;
				JalrevikNetworkService.this.connectionType = connectionType;
				JalrevikNetworkService.this.isConnectionMobile = isConnectionMobile;
				dispatchEvent(DIFFERENT_CONNECTION_PERMITTED, lastConnID, currentConnID, connectionType,
						isConnectionMobile);
				if (isNetworkClientRunning() || isNetworkClientStarting()) {
					Log.d(TAG,
							"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedPermitted - "
									+ "network client is running or is in the process of starting, "
									+ "restarting...");
					// Queued as a pair, so the stop and start run back to back in the handler. If
					// the STOP cannot be queued, the START is not attempted.
					boolean send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.RESTART_STOP);
					if (!send) {
						Log.w(TAG,
								"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedPermitted - "
										+ "unable to submit STOP (restart 1/2) lifecycle event, jalrevikNetworkClientLifecycleQueue.size(): "
										+ jalrevikNetworkClientLifecycleQueue.size());
					} else {
						send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.RESTART_START);
						if (!send) {
							Log.w(TAG,
									"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedPermitted - "
											+ "unable to submit START (restart 2/2) lifecycle event, jalrevikNetworkClientLifecycleQueue.size(): "
											+ jalrevikNetworkClientLifecycleQueue.size());
						}
					}
				} else {
					// Reached only when the client is neither running nor starting, so there is
					// nothing to stop and only the RESTART_START half is queued.
					if (!isNetworkClientRunning() || isNetworkClientStopping()) {
						Log.d(TAG,
								"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedPermitted - "
										+ "network client is not running or is in the process of stopping, "
										+ "restarting...");
						boolean send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.RESTART_START);
						if (!send) {
							Log.w(TAG,
									"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onDifferentConnectionEstablishedPermitted - "
											+ "unable to submit START (restart 1/1) lifecycle event, jalrevikNetworkClientLifecycleQueue.size(): "
											+ jalrevikNetworkClientLifecycleQueue.size());
						}
					}
				}
			}
		}

		@Override
		public void onMobileConnectionAvailable(final String currentConnID, final CONNECTION_TYPE connectionType) {
			// Nothing to do
		}

		@Override
		public void onConnectionLost(final String lastConnID, final boolean isWiFiEnabled,
				final boolean hasAvailableMobileConnection) {
			// Losing the connection clears the connection type and the mobile flag, unlike the
			// not-permitted case, which keeps them.
			synchronized (lifecycleMutex) {
				Log.i(TAG,
						"JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionLost - lastConnID: " + lastConnID
								+ ", isWiFiEnabled: " + isWiFiEnabled + ", hasAvailableMobileConnection: "
								+ hasAvailableMobileConnection);
				connectionState = CONNECTION_STATE.NO_CONNECTION;
				connectionType = null;
				isConnectionMobile = false;
				notificationHandler.updateJalrevikAppNotification(false, false, false, null, currentJalrevikMasterDevice);
				dispatchEvent(NO_CONNECTION, lastConnID, isWiFiEnabled, hasAvailableMobileConnection);
				// As with the not-permitted case, a starting client also gets a STOP. If the start
				// thread sees NO_CONNECTION after its discovery wait, it abandons the start
				// itself.
				if (isNetworkClientRunning() || isNetworkClientStarting()) {
					Log.d(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionLost - "
							+ "stopping network client...");
					boolean send = jalrevikNetworkClientLifecycleQueue.offer(LIFECYCLE_EVENT.STOP);
					if (!send) {
						Log.w(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionLost - "
								+ "unable to submit STOP lifecycle event, jalrevikNetworkClientLifecycleQueue.size(): "
								+ jalrevikNetworkClientLifecycleQueue.size());
					}
				} else {
					Log.d(TAG, "JalrevikNetworkService.JalrevikConnectivityListenerImpl.onConnectionLost - "
							+ "network client not running");
				}
			}
		}

	}

	// ---------------------------------------
	// JalrevikNetworkService Private
	// ---------------------------------------

	private static final String TAG = "Jalrevik-NetService";

	// Service fields
	private WakeLock powerLock;
	/**
	 * The Wi-Fi and multicast locks are held only while a UPnP client runs on a non-mobile
	 * connection. They are created by acquireWiFiLock and set back to null on release.
	 */
	private WifiLock wifiLock;
	private MulticastLock multicastLock;
	private JalrevikConnectivityListener connectivityListener;
	private JalrevikMasterDeviceListener jalrevikMasterDeviceListener;
	private UnregisteredJalrevikMasterDeviceListener unregisteredJalrevikMasterDeviceListener;
	/**
	 * This is the single receiver of lifetime events. It is read without synchronisation by
	 * dispatchEvent on whichever thread fires.
	 */
	private JalrevikNetworkListener managerServiceStateCallbackListener;
	/**
	 * Created in onCreate with capacity 10. Producers are onCreate, onDestroy and the connectivity
	 * and master callbacks, and the handler thread is the consumer.
	 */
	private BlockingQueue<LIFECYCLE_EVENT> jalrevikNetworkClientLifecycleQueue;

	// Service dependencies
	private JalrevikConnectivityManager connectivityManager;
	private NotificationHandler notificationHandler;

	// Jalrevik service internals
	private CONNECTION_STATE connectionState;
	private CONNECTION_TYPE connectionType;
	/**
	 * A mobile connection skips both the Wi-Fi locks and the wait for a local master, so
	 * startNetworkClient goes straight to the cloud client.
	 */
	private boolean isConnectionMobile;
	private boolean isStandaloneModeOnly;
	/**
	 * Null until a start thread assigns it, and set back to null by the stop thread after stop()
	 * returns. isNetworkClientRunning treats null as not running.
	 */
	private JalrevikNetworkClient networkClient;
	/**
	 * Replaced by each startUPnPClient call and nulled by stopUPnPClient. During a renew it stays
	 * alive, so its known masters carry over to the new client.
	 */
	private JalrevikUPnPClient upnpClient;
	/**
	 * Guarded by jalrevikMasterDiscoveryMutex in the listener and start thread. It is also reset
	 * to null whenever the UPnP client starts or stops, because a fresh client knows no masters.
	 */
	private Device currentJalrevikMasterDevice;
	private JalrevikHttpServer httpServer;
	/**
	 * Set once by onDestroy. startNetworkClient refuses new starts, and a running start thread
	 * aborts after its discovery wait once this is true.
	 */
	private volatile boolean isShuttingDown;

	// Synchronisation
	private Object lifecycleMutex = new Object();
	/**
	 * Used as a monitor as well as a lock: the start thread waits on it, and discovery,
	 * cancelMasterSearch and the handler's STOP path notify it.
	 */
	private Object jalrevikMasterDiscoveryMutex = new Object();

	private void verifyService() throws JalrevikNetworkServiceStateException {
		// Every successful facade call calls coreManager.resetSelfDestruct with this service's
		// name. A failed check throws instead and resets nothing.
		if (isNetworkClientRunning()) {
			coreManager.resetSelfDestruct("Jalrevik Network Service");
		} else {
			throw new JalrevikNetworkServiceStateException("Unable to use Jalrevik network service: "
					+ "network client is not running (or is starting/stopping)");
		}
	}

	/**
	 * params are positional and cast per event, so callers must pass the right types in the right
	 * order. For example, NETWORK_CLIENT_STARTED expects two Booleans and a Device, and a wrong
	 * order throws ClassCastException on the caller's thread, possibly while it holds a mutex.
	 */
	private void dispatchEvent(final LIFETIME_EVENT event, final Object... params) {
		if (managerServiceStateCallbackListener == null) {
			// The params array is appended as an array reference, so the dropped event's arguments
			// are not readable in this log line.
			Log.w(TAG, "JalrevikNetworkService.dispatchEvent - no listener, dropping event [lifecycleEventType: " + event
					+ ", params: " + params + "]");
		} else {
			switch (event) {
				case CONNECTED:
					managerServiceStateCallbackListener.onConnected((String) params[0],
							(CONNECTION_TYPE) params[1], (Boolean) params[2]);
					break;
				case DIFFERENT_CONNECTION_PERMITTED:
					managerServiceStateCallbackListener.onDifferentConnectionPermitted((String) params[0],
							(String) params[1], (CONNECTION_TYPE) params[2], (Boolean) params[3]);
					break;
				case DIFFERENT_CONNECTION_NOT_PERMITTED:
					managerServiceStateCallbackListener.onDifferentConnectionNotPermitted((String) params[0],
							(String) params[1], (CONNECTION_TYPE) params[2], (Boolean) params[3]);
					break;
				case NO_CONNECTION:
					managerServiceStateCallbackListener.onNoConnection((String) params[0], (Boolean) params[1],
							(Boolean) params[2]);
					break;
				case JALREVIK_MASTER_DISCOVERED:
					managerServiceStateCallbackListener.onJalrevikMasterDiscovered((Device) params[0]);
					break;
				case JALREVIK_MASTER_LOST:
					managerServiceStateCallbackListener.onJalrevikMasterLost((Device) params[0]);
					break;
				case UNREGISTERED_JALREVIK_MASTER_DISCOVERED:
					managerServiceStateCallbackListener.onUnregisteredJalrevikMasterDiscovered((Device) params[0]);
					break;
				case UNREGISTERED_JALREVIK_MASTER_LOST:
					managerServiceStateCallbackListener.onUnregisteredJalrevikMasterLost((Device) params[0]);
					break;
				case NETWORK_CLIENT_STARTING:
					managerServiceStateCallbackListener.onNetworkClientStarting((Boolean) params[0], (Boolean) params[1]);
					break;
				case NETWORK_CLIENT_STARTED:
					managerServiceStateCallbackListener.onNetworkClientStarted((Boolean) params[0], (Boolean) params[1],
							(Device) params[2]);
					break;
				case NETWORK_CLIENT_STOPPING:
					managerServiceStateCallbackListener.onNetworkClientStopping((Boolean) params[0],
							(Boolean) params[1], (Boolean) params[2]);
					break;
				case NETWORK_CLIENT_STOPPED:
					managerServiceStateCallbackListener.onNetworkClientStopped((Boolean) params[0], (Boolean) params[1],
							(Boolean) params[2]);
					break;
				case NETWORK_CLIENT_LIFECYCLE_ERROR:
					// The LIFECYCLE_EVENT passed here is always START or STOP, naming the
					// operation that failed.
					managerServiceStateCallbackListener.onNetworkClientLifecycleError((Exception) params[0],
							(LIFECYCLE_EVENT) params[1]);
					break;
				default:
					break;
			}
		}
	}

	private void acquirePowerLock() {
		final PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// The lock is created and acquired once per null field. Although it is reference counted,
		// it is acquired once, so a single releasePowerLock balances it.
		if (powerLock == null) {
			powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			powerLock.setReferenceCounted(true);
			powerLock.acquire();
		}
	}

	private void releasePowerLock() {
		if (powerLock != null) {
			powerLock.release();
			powerLock = null;
		}
	}

	private void acquireWiFiLock() {
		// The Wi-Fi lock keeps the radio awake in full mode while the UPnP client needs it.
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
		// One device model matched by AndroidUtils.isMatchingModel skips the multicast lock.
		// releaseWiFiLock handles the resulting null field.
		if (AndroidUtils.isMatchingModel("HTC ONE X")) {
			Log.w(TAG, "JalrevikNetworkService.acquireWiFiLock - this is an HTC One X, "
					+ "not acquiring multicast lock...");
		} else {
			// On Android a MulticastLock is what lets the app receive multicast packets on Wi-Fi,
			// which UPnP discovery relies on.
			if (multicastLock == null) {
				multicastLock = wifiManager.createMulticastLock(TAG);
				multicastLock.setReferenceCounted(true);
				multicastLock.acquire();
			}
		}
	}

	private void releaseWiFiLock() {
		// Multicast is released before the Wi-Fi lock, the reverse of acquisition. Both fields are
		// nulled so that a later acquire creates fresh locks.
		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}

		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	private boolean isUPnPClientStarting() {
		return isUPnPClientStarting;
	}

	private boolean isUPnPClientStopping() {
		return isUPnPClientStopping;
	}

	private boolean isUPnPClientRunning() {
		// Running means the client exists, reports running and is not mid-transition. The
		// transition flags are static, so they are shared by every instance of this class.
		return upnpClient != null && upnpClient.isRunning() && !isUPnPClientStarting() && !isUPnPClientStopping();
	}

	/**
	 * Requires a started httpServer, whose address and port go to the UPnP client. In
	 * standalone-only mode no master listeners are attached, so masters are never reported.
	 * currentJalrevikMasterDevice is reset because a new client knows no masters yet.
	 */
	private void startUPnPClient() throws JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.startUPnPClient");
		// Repeated starts return quietly. Only a start during a stop, or with no connection,
		// throws.
		if (!isUPnPClientRunning() && !isUPnPClientStarting()) {
			if (isUPnPClientStopping()) {
				throw new JalrevikNetworkServiceException("Unable to start UPnP client as the client is currently "
						+ "stopping");
			} else {
				if (this.connectionState == CONNECTION_STATE.NO_CONNECTION) {
					throw new JalrevikNetworkServiceException("Cannot start UPnP client when the connection state is "
							+ "NO_CONNECTION");
				} else {
					try {
						// The finally clears the starting flag even when start() throws.
						// upnpClient is assigned before start(), so a failed start leaves the
						// instance in place, and isUPnPClientRunning decides from its isRunning.
						isUPnPClientStarting = true;
						currentJalrevikMasterDevice = null;
						// httpServer must already be started: its IP address and port are read
						// here, and a null server would throw NullPointerException.
						this.upnpClient = new UPnPClientImpl(this, httpServer.getIPAddress(), httpServer.getPort());

						if (!isStandaloneModeOnly) {
							this.upnpClient.addJalrevikMasterDeviceListener(this.jalrevikMasterDeviceListener);
							this.upnpClient
									.addUnregisteredJalrevikMasterDeviceListener(this.unregisteredJalrevikMasterDeviceListener);
						}
						// The power lock is taken on every connection type, and the Wi-Fi locks
						// only off mobile data.
						this.acquirePowerLock();
						if (!isConnectionMobile) {
							this.acquireWiFiLock();
						}
						this.upnpClient.start();
						Log.i(TAG, "JalrevikNetworkService.startUPnPClient - UPnP client is started"
								+ ", upnpClient: " + this.upnpClient);
					} finally {
						isUPnPClientStarting = false;
					}
				}
			}
		} else {
			Log.i(TAG, "JalrevikNetworkService.startUPnPClient - UPnP client is already running or starting"
					+ ", returning");
		}
	}

	private void stopUPnPClient() throws JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.stopUPnPClient");
		// Listeners are detached before stop(), and the master is cleared, so the stopping
		// client's master is no longer used by this service.
		if (isUPnPClientRunning() && !isUPnPClientStopping()) {
			if (isUPnPClientStarting()) {
				throw new JalrevikNetworkServiceException("Unable to stop UPnP client as the client is currently "
						+ "starting");
			} else {
				try {
					isUPnPClientStopping = true;
					currentJalrevikMasterDevice = null;
					if (!isStandaloneModeOnly) {
						this.upnpClient.removeJalrevikMasterDeviceListener(this.jalrevikMasterDeviceListener);
						this.upnpClient
								.removeUnregisteredJalrevikMasterDeviceListener(this.unregisteredJalrevikMasterDeviceListener);
					}
					this.upnpClient.stop();
					this.upnpClient = null;
					// Locks are released only after stop() returns. If stop() throws, the locks
					// stay held and the finally still clears the stopping flag.
					this.releaseWiFiLock();
					this.releasePowerLock();
					Log.i(TAG, "JalrevikNetworkService.stopUPnPClient - UPnP client is stopped");
				} finally {
					isUPnPClientStopping = false;
				}
			}
		} else {
			Log.i(TAG, "JalrevikNetworkService.stopUPnPClient - UPnP client is already stopped or stopping"
					+ ", returning");
		}
	}

	private boolean isHttpServerStarting() {
		return isHttpServerStarting;
	}

	private boolean isHttpServerStopping() {
		return isHttpServerStopping;
	}

	private boolean isHttpServerRunning() {
		// Same rule as isUPnPClientRunning: the server must exist, report running and not be
		// mid-transition.
		return httpServer != null && httpServer.isRunning() && !isHttpServerStarting() && !isHttpServerStopping();
	}

	private void startHttpServer() throws JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.startHttpServer");
		if (!isHttpServerRunning() && !isHttpServerStarting()) {
			if (isHttpServerStopping()) {
				throw new JalrevikNetworkServiceException("Unable to start http server as the server is currently "
						+ "stopping");
			} else {
				if (this.connectionState == CONNECTION_STATE.NO_CONNECTION) {
					throw new JalrevikNetworkServiceException("Cannot start http server when the connection state is "
							+ "NO_CONNECTION");
				} else {
					try {
						isHttpServerStarting = true;
						// The server binds to the IP address of the connection current at start
						// time. This is why a restart after a permitted different connection stops
						// and restarts it.
						final String myIP = connectivityManager.getConnectionIPAddress();
						httpServer = new JalrevikHttpServer(this, myIP);
						this.httpServer.start();
						Log.i(TAG, "JalrevikNetworkService.startHttpServer - http server is started" + ", httpServer: "
								+ this.httpServer);
					} finally {
						isHttpServerStarting = false;
					}
				}
			}
		} else {
			Log.i(TAG, "JalrevikNetworkService.startHttpServer - http server is already running or starting"
					+ ", returning");
		}
	}

	private void stopHttpServer() throws JalrevikNetworkServiceException {
		Log.i(TAG, "JalrevikNetworkService.stopHttpServer");
		// A server that exists but is not running is left as is: nothing is stopped and the field
		// keeps its reference.
		if (isHttpServerRunning() && !isHttpServerStopping()) {
			if (isHttpServerStarting()) {
				throw new JalrevikNetworkServiceException("Unable to stop http server as the server is currently "
						+ "starting");
			} else {
				try {
					isHttpServerStopping = true;
					// The field is nulled only after stop() returns. On failure the finally still
					// clears the stopping flag and the exception reaches the caller.
					this.httpServer.stop();
					this.httpServer = null;
					Log.i(TAG, "JalrevikNetworkService.stopHttpServer - http server is stopped");
				} finally {
					isHttpServerStopping = false;
				}
			}
		} else {
			Log.i(TAG, "JalrevikNetworkService.stopHttpServer - http server is already stopped or stopping"
					+ ", returning");
		}
	}

	private boolean isNetworkClientStarting() {
		return isNetworkClientStarting;
	}

	private boolean isNetworkClientStopping() {
		return isNetworkClientStopping;
	}

	private boolean isNetworkClientRestarting() {
		return isNetworkClientRestarting;
	}

	private boolean isNetworkClientRenewing() {
		return isNetworkClientRenewing;
	}

	private boolean isNetworkClientRunning() {
		// The start thread clears isNetworkClientStarting only after networkClient.start()
		// returns, so verifyService rejects facade calls until the client has fully started.
		return networkClient != null && networkClient.isRunning() && !isNetworkClientStarting()
				&& !isNetworkClientStopping();
	}

	private void startNetworkClient(final boolean isRestart, final boolean isRenew) throws JalrevikNetworkServiceException {
		// The checks and the setting of isNetworkClientStarting happen under lifecycleMutex, so
		// two callers cannot both start a thread. The slow work runs on a separate thread, so the
		// lock and the handler are released right away.
		synchronized (lifecycleMutex) {
			Log.i(TAG, "JalrevikNetworkService.startNetworkClient - isRestart: " + isRestart + ", isRenew: " + isRenew);
			if (!isNetworkClientRunning() && !isNetworkClientStarting()) {
				// A start requested during shutdown is ignored without an exception, so the
				// handler logs nothing as an error.
				if (this.isShuttingDown) {
					Log.i(TAG, "JalrevikNetworkService.startNetworkClient - service is shutting down, returning");
				} else {
					if (isNetworkClientStopping()) {
						throw new JalrevikNetworkServiceException("Unable to start network client as the client is "
								+ "currently stopping");
					} else {
						if (connectionState == CONNECTION_STATE.NO_CONNECTION) {
							throw new JalrevikNetworkServiceException("Cannot start network client when the connection "
									+ "state is NO_CONNECTION");
						} else {
							// The flag is set before the thread starts, so from here until that
							// thread's finally, every caller sees the client as starting.
							isNetworkClientStarting = true;
							(new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										Log.i(TAG, "JalrevikNetworkService.startNetworkClient.run [" + Thread.currentThread()
												+ "] - start thread...");
										// Failures inside the thread are not thrown to the caller.
										// They are reported as NETWORK_CLIENT_LIFECYCLE_ERROR with
										// START, after the HTTP server and UPnP client are torn
										// down.
										dispatchEvent(NETWORK_CLIENT_STARTING, isRestart, isRenew);

										// The order is fixed: the HTTP server must be up before
										// the UPnP client, which is built with its address. During
										// a renew both are still running and are reused.
										if (!isHttpServerRunning()) {
											startHttpServer();
										}

										if (!isUPnPClientRunning()) {
											startUPnPClient();
										}

										// Only a start that is neither standalone-only nor on a
										// mobile connection waits for a local master. The wait
										// releases jalrevikMasterDiscoveryMutex so the master
										// listener can run. It ends on the timeout (5000 ms unless
										// configured otherwise), on a discovery, on
										// cancelMasterSearch, or when a STOP event arrives. A
										// spurious wakeup just ends it early.
										if (!isStandaloneModeOnly && !isConnectionMobile) {
											synchronized (jalrevikMasterDiscoveryMutex) {
												// During a renew the UPnP client kept running, so a
												// master it already knows is returned here and the
												// wait is skipped.
												currentJalrevikMasterDevice = upnpClient.getBestJalrevikMasterDevice();
												if (currentJalrevikMasterDevice == null) {
													// Wait for a local master to be discovered, up to the timeout
													final int timeout = ConfigUtils.getMasterDiscoveryTimeoutMillis(
															JalrevikNetworkService.this, Constants.DEFAULT_MASTER_DISCOVERY_TIMEOUT_MILLIS);
													Log.i(TAG,
															"JalrevikNetworkService.startNetworkClient.run ["
																	+ Thread.currentThread()
																	+ "] - waiting for max " + timeout + " millis...");
													try {
														jalrevikMasterDiscoveryMutex.wait(timeout);
													} catch (InterruptedException ie) {
														// Ignore
													}
													Log.i(TAG,
															"JalrevikNetworkService.startNetworkClient.run ["
																	+ Thread.currentThread() + "] - waiting...done");
												} else {
													Log.i(TAG,
															"JalrevikNetworkService.startNetworkClient.run ["
																	+ Thread.currentThread()
																	+ "] - not waiting, already have best current master client device: "
																	+ DebugUtils.deviceAsString(currentJalrevikMasterDevice)
																	+ ", capability rating: "
																	+ currentJalrevikMasterDevice.getCapabilityRating());
												}
											}
										}

										// The connection is checked again after the wait, because
										// onConnectionLost or a connection that is not permitted
										// may have set NO_CONNECTION meanwhile. In that case the
										// HTTP server and UPnP client are stopped and no STARTED
										// event is sent.
										if (connectionState != CONNECTION_STATE.NO_CONNECTION) {
											if (isShuttingDown) {
												Log.w(TAG,
														"JalrevikNetworkService.startNetworkClient.run ["
																+ Thread.currentThread()
																+ "] - service is shutting down, aborting start up: "
																+ this);
												if (isHttpServerRunning()) {
													stopHttpServer();
												}
												if (isUPnPClientRunning()) {
													stopUPnPClient();
												}
												// The early return still runs the finally, which
												// clears the starting, restarting and renewing
												// flags.
												return;
											}
											// The best master is queried again because a master
											// discovered during the wait is not stored in
											// currentJalrevikMasterDevice while the client is still
											// starting.
											synchronized (jalrevikMasterDiscoveryMutex) {
												if (!isStandaloneModeOnly && !isConnectionMobile) {
													currentJalrevikMasterDevice = upnpClient.getBestJalrevikMasterDevice();
												}

												if (currentJalrevikMasterDevice != null) {
													try {
														final String deviceBaseURI = currentJalrevikMasterDevice
																.getBaseURI();
														final String host = HttpUtils
																.getHostFromUri(deviceBaseURI);
														final int port = HttpUtils.getPortFromUri(deviceBaseURI);
														Log.i(TAG,
																"JalrevikNetworkService.startNetworkClient.run ["
																		+ Thread.currentThread()
																		+ "] - network client using local master, host: "
																		+ host + ", port: " + port);
														networkClient = new MasterNetworkClientImpl(
																JalrevikNetworkService.this, host, port, upnpClient,
																httpServer, currentJalrevikMasterDevice);
													} catch (Exception e) {
														Log.e(TAG,
																"JalrevikNetworkService.startNetworkClient.run ["
																		+ Thread.currentThread()
																		+ "] - an error occurred trying to create a master network client, reverting to standalone",
																e);
													}
												}

												// The cloud client is used in standalone-only mode,
												// on mobile, when no master was found, or when the
												// master client could not be built. Host and port
												// come from URLStore.
												if (networkClient == null) {
													final URLStore urlStore = URLStore
															.getInstance(JalrevikNetworkService.this);
													final String host = urlStore.getStandaloneRestApiHost();
													final int port = urlStore.getStandaloneRestApiPort();
													Log.i(TAG,
															"JalrevikNetworkService.startNetworkClient.run ["
																	+ Thread.currentThread()
																	+ "] - network client using cloud, host: "
																	+ host + ", port: " + port);
													networkClient = new StandaloneNetworkClientImpl(
															JalrevikNetworkService.this, host, port, upnpClient);
												}
											}
											// The starting flag is cleared only after start()
											// returns, and under lifecycleMutex, so the client
											// becomes visible as running, and usable by facade
											// calls, only once it has started.
											networkClient.start();
											synchronized (lifecycleMutex) {
												isNetworkClientStarting = false;
											}
											notificationHandler.updateJalrevikAppNotification(true, true, isConnectionMobile,
													connectivityManager.getConnectionID(), currentJalrevikMasterDevice);
											// STARTED carries the master used, or null for the
											// cloud client, so listeners can tell which kind of
											// client is running.
											dispatchEvent(NETWORK_CLIENT_STARTED, isRestart, isRenew,
													currentJalrevikMasterDevice);
											Log.i(TAG, "JalrevikNetworkService.startNetworkClient.run ["
													+ Thread.currentThread() + "] - end thread"
													+ ", network client is started" + ", networkClient: " + networkClient);
										} else {
											Log.w(TAG,
													"JalrevikNetworkService.startNetworkClient.run [" + Thread.currentThread()
															+ "] - underlying connection has been lost, aborting start up: "
															+ this);
											if (isHttpServerRunning()) {
												stopHttpServer();
											}
											if (isUPnPClientRunning()) {
												stopUPnPClient();
											}
										}
									} catch (Exception e) {
										Log.e(TAG,
												"JalrevikNetworkService.startNetworkClient.run ["
														+ Thread.currentThread()
														+ "] - an error occurred starting the network client", e);
										// The teardown here stops UPnP first and then HTTP, and
										// its own failures are only logged, so the START error is
										// still dispatched.
										try {
											if (isUPnPClientRunning()) {
												stopUPnPClient();
											}
											if (isHttpServerRunning()) {
												stopHttpServer();
											}
										} catch (Exception se) {
											Log.w(TAG, "JalrevikNetworkService.startNetworkClient.run [" + Thread.currentThread()
													+ "] - an error occurred stopping the UPnP client or http server", se);
										}
										dispatchEvent(NETWORK_CLIENT_LIFECYCLE_ERROR, e, START);
									} finally {
										// The finally clears all three flags, including the
										// restart or renew flag the handler set for the STOP half,
										// so a restart or renew counts as over only when its START
										// half ends.
										synchronized (lifecycleMutex) {
											isNetworkClientStarting = false;
											isNetworkClientRestarting = false;
											isNetworkClientRenewing = false;
										}
									}
								}

							})).start();
						}
					}
				}
			} else {
				Log.i(TAG,
						"JalrevikNetworkService.startNetworkClient - network client is already running or starting"
								+ ", returning");
			}
		}
	}

	private void stopNetworkClient(final boolean isRestart, final boolean isRenew)
			throws JalrevikNetworkServiceException {
		synchronized (lifecycleMutex) {
			Log.i(TAG, "JalrevikNetworkService.stopNetworkClient - isRestart: " + isRestart + ", isRenew: " + isRenew);
			// The client is stopped only if it is fully running. Otherwise the call logs and
			// returns, which makes STOP after a failed start a no-op.
			if (isNetworkClientRunning() && !isNetworkClientStopping()) {
				if (isNetworkClientStarting()) {
					throw new JalrevikNetworkServiceException("Unable to stop network client as the client is currently "
							+ "starting");
				} else {
					// As with starting, the flag is set under the lock before the thread runs, so
					// the handler sees a stop in progress and waits for it when a START follows.
					isNetworkClientStopping = true;
					(new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Log.i(TAG, "JalrevikNetworkService.stopNetworkClient.run [" + Thread.currentThread()
										+ "] - start thread...");
								// The third value says whether the connection is still up at stop
								// time, which tells a stop caused by connection loss from a
								// requested one.
								dispatchEvent(NETWORK_CLIENT_STOPPING, isRestart, isRenew, connectionState == CONNECTION_STATE.CONNECTED);
								networkClient.stop();
								// networkClient is nulled only after stop() returns. If stop()
								// throws, the old instance remains and isNetworkClientRunning
								// decides from its isRunning.
								networkClient = null;
								// A renew keeps the UPnP client and HTTP server running, so the
								// next start reuses them along with the masters already
								// discovered. Stops and restarts tear both down.
								if (!isRenew && isUPnPClientRunning()) {
									stopUPnPClient();
								}
								if (!isRenew && isHttpServerRunning()) {
									stopHttpServer();
								}
								// The flag is cleared before STOPPED is dispatched, so a listener
								// that queries getNetworkClientState from the event sees the
								// client as stopped rather than stopping.
								synchronized (lifecycleMutex) {
									isNetworkClientStopping = false;
								}
								dispatchEvent(NETWORK_CLIENT_STOPPED, isRestart, isRenew,
										connectionState == CONNECTION_STATE.CONNECTED);
								Log.i(TAG,
										"JalrevikNetworkService.stopNetworkClient.run [" + Thread.currentThread()
												+ "] - end thread"
												+ ", network client is stopped");
							} catch (Exception e) {
								Log.e(TAG,
										"JalrevikNetworkService.stopNetworkClient.run [" + Thread.currentThread()
												+ "] - an error occurred stopping the network client", e);
								dispatchEvent(NETWORK_CLIENT_LIFECYCLE_ERROR, e, STOP);
							} finally {
								// The finally guarantees that the flag clears even on failure. The
								// handler's wait loops depend on this to make progress.
								synchronized (lifecycleMutex) {
									isNetworkClientStopping = false;
								}
							}
						}

					})).start();
				}
			} else {
				Log.i(TAG,
						"JalrevikNetworkService.stopNetworkClient - network client is already stopped or stopping"
								+ ", returning");
			}
		}
	}

	// Service state
	private volatile boolean isNetworkClientStarting;
	private volatile boolean isNetworkClientStopping;
	private volatile boolean isNetworkClientRestarting;
	private volatile boolean isNetworkClientRenewing;
	/**
	 * The HTTP and UPnP transition flags are static, so they belong to the class rather than to
	 * one service instance.
	 */
	private static volatile boolean isHttpServerStarting;
	private static volatile boolean isHttpServerStopping;
	private static volatile boolean isUPnPClientStarting;
	private static volatile boolean isUPnPClientStopping;

	// Binder
	public class LocalBinder extends Binder {
		public JalrevikNetworkService getService() {
			// This returns the service object itself, so bound clients call the facade methods
			// directly on their own threads.
			return JalrevikNetworkService.this;
		}
	}
	/**
	 * One binder instance is created with the service and returned by every onBind.
	 */
	private final IBinder binder = new LocalBinder();

}
