/*
 * Connects the app's network service to a UPnP driver: start() creates the driver, attaches a
 * device listener, an event listener and a player-event listener, and publishes an embedded
 * Android media source, and stop() takes these down in the reverse order. While the client is
 * running, the query methods read the driver's device tracker and turn each UPnP device into a
 * Device, filtered by type, version platform and capability rating. Playback and volume calls go
 * through a UPnPUtil built on the same tracker. Driver callbacks fan out to four synchronized
 * listener sets, and virtual sources are recognised through a map keyed by UUID.
 */
package com.jalrevik.android.app.service.net.upnp.impl;

import com.jalrevik.android.app.common.conf.Constants;

import android.content.Context;

import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceRequestException;
import com.jalrevik.android.app.service.net.source.android.AndroidMediaSourceUPnPDevice;
import com.jalrevik.android.app.service.net.source.virtual.VirtualMediaSourceUPnPDevice;
import com.jalrevik.android.app.service.net.upnp.JalrevikMasterDeviceListener;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import com.jalrevik.android.app.service.net.upnp.UnregisteredJalrevikMasterDeviceListener;
import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.IsRegisteredResponse;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.common.util.APIUtil;
import com.jalrevik.control.api.common.util.DeviceFactory;
import com.jalrevik.control.api.common.util.NodeFactory;
import com.jalrevik.control.api.common.util.XMLUtil;
import com.jalrevik.control.api.device.tracker.DeviceTrackerImpl;
import com.jalrevik.control.api.media.service.impl.upnp.PlayerEventListener;
import com.jalrevik.control.api.media.service.impl.upnp.UPnPUtil;
import com.jalrevik.upnp.StandaloneUPnPDriver;
import com.jalrevik.upnp.client.AdminService;
import com.jalrevik.upnp.client.ContentDirectory;
import com.jalrevik.upnp.client.UPnPDeviceListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;

/**
 * A UPnP client implementation which uses the Jalrevik UPnP driver for all its
 * UPnP communications. This implementation also uses the Jalrevik common Java API
 * where it can to obtain a uniform abstraction.
 * 
 */
public final class UPnPClientImpl implements JalrevikUPnPClient {

	/**
	 * The minimum capability rating for Jalrevik devices.
	 */
	private static final int MIN_CAPABILITY_RATING = 0;
	
	/**
	 * The current Android application context.
	 */
	private Context context;

	/**
	 * The local IP address of the service's HTTP service (e.g. embedded web
	 * server).
	 */
	private String httpServiceIPAddress;

	/**
	 * The port of the service's HTTP service (e.g. embedded web server).
	 */
	private int httpServicePort;
	
	/**
	 * The Jalrevik UPnP driver.
	 */
	private StandaloneUPnPDriver jalrevikUPnPDriver;

	/**
	 * An Android UPnP media source to advertise the capabilities of the
	 * Android device.
	 */
	private AndroidMediaSourceUPnPDevice androidMediaSourceUPnPDevice;

	/**
	 * The Android UPnP media source device.
	 */
	private Device androidMediaSourceDevice;

	/**
	 * The Jalrevik master device listeners.
	 */
	private Set<JalrevikMasterDeviceListener> jalrevikMasterDeviceListeners;

	/**
	 * The unregistered Jalrevik master device listeners.
	 */
	private Set<UnregisteredJalrevikMasterDeviceListener> unregisteredJalrevikMasterDeviceListeners;

	/**
	 * The media device event listeners.
	 */
	private Set<MediaDeviceEventListener> mediaDeviceEventListeners;
	
	/**
	 * The media player event listeners.
	 */
	private Set<MediaPlayerEventListener> mediaPlayerEventListeners;
	/**
	 * Serialises the background subscribe and unsubscribe threads so that, for one player, each
	 * membership check and the network call that follows it run as one step.
	 */
	private final Object playerSubscriptionLock = new Object();

	/**
	 * The local virtualised media sources.
	 */
	private Map<String,VirtualDevice> virtualMediaSources;
		
	/**
	 * The underlying UPnP device listener.
	 */
	private UPnPDeviceListener upnpDeviceListener;

	/**
	 * The underlying UPnP event listener.
	 */
	private UPnPEventListener upnpEventListener;
	
	/**
	 * The underlying impl UPnP utilities.
	 */
	private UPnPUtil upnpUtil;
	
	/**
	 * The underlying impl media player event listener.
	 */
	private PlayerEventListener upnpPlayerEventListener;
	
	/**
	 * The Jalrevik device capability rating comparator.
	 */
	private DeviceCapabilityRatingComparator deviceCapabilityRatingComparator;

	/**
	 * Whether the underlying UPnP device listener, media server listener and
	 * Jalrevik device listener have been started and registered.
	 */
	private volatile boolean isRunning;

	/**
	 * Only stores the arguments and sets up the collections; nothing touches the network until
	 * start(). The listener sets and the virtual-source map are synchronized wrappers because
	 * driver callback threads read them while app threads add and remove entries. LinkedHashSet
	 * keeps registration order for notifications and ignores a listener added twice.
	 */
	public UPnPClientImpl(Context context, String httpServiceIPAddress,
			int httpServicePort) {
		super();

		this.context = context;
		this.httpServiceIPAddress = httpServiceIPAddress;
		this.httpServicePort = httpServicePort;
		
        // These are process-wide system properties. They are set here, before start() constructs
        // the driver, so the driver can see them when it is created.
        System.setProperty("com.jalrevik.upnp.monitor.network", "false");
		// The empty-string concatenation turns the configured level into a String, because system
		// properties only hold strings.
		System.setProperty("osgi.log.level", ""
				+ ConfigUtils.getUPnPLoggingLevel(context,Constants.DEFAULT_UPNP_LOGGING_LEVEL));
		
		this.jalrevikMasterDeviceListeners = Collections
				.synchronizedSet(new LinkedHashSet<JalrevikMasterDeviceListener>());
		this.unregisteredJalrevikMasterDeviceListeners = Collections
		.synchronizedSet(new LinkedHashSet<UnregisteredJalrevikMasterDeviceListener>());
		this.mediaDeviceEventListeners = Collections
				.synchronizedSet(new LinkedHashSet<MediaDeviceEventListener>());
		this.mediaPlayerEventListeners = Collections
		.synchronizedSet(new LinkedHashSet<MediaPlayerEventListener>());
		this.virtualMediaSources = Collections.synchronizedMap(new HashMap<String,VirtualDevice>());
		this.deviceCapabilityRatingComparator = new DeviceCapabilityRatingComparator();		
	}

	/**
	 * Starts the Jalrevik UPnP driver and the Android media source
	 * 
	 * @throws JalrevikNetworkServiceException
	 */
	public synchronized void start() throws JalrevikNetworkServiceException {

		Log.i("Jalrevik-NetService", "UPnPClientImpl.start");
		
		// A second start() while running returns quietly instead of creating a second driver.
		if (isRunning()) {
			Log.i("Jalrevik-NetService", "UPnPClientImpl.start - Jalrevik UPnP driver is already running, returning");
			return;
		}

		try {
			this.jalrevikUPnPDriver = new StandaloneUPnPDriver();
			this.jalrevikUPnPDriver.start();
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred starting the Jalrevik UPnP driver", e);
		}
				
		// The listeners are attached only after the driver has started, so any discovery callback
		// they receive comes from a live driver.
		this.upnpDeviceListener = new UPnPDeviceListenerImpl();
		jalrevikUPnPDriver.getUPnPDeviceTracker().addDeviceListener(upnpDeviceListener);

		this.upnpEventListener = new UPnPEventListenerImpl();
		jalrevikUPnPDriver.getUPnPClientEventHandler().addUPnPEventListener(
				upnpEventListener);

		// The tracker wraps the driver's own UPnP device tracker, so UPnPUtil sees the same
		// devices as the query methods.
		DeviceTrackerImpl tracker = new DeviceTrackerImpl();
		tracker.setUPnPDeviceTracker(jalrevikUPnPDriver.getUPnPDeviceTracker());		
		this.upnpUtil = new UPnPUtil(tracker,
				jalrevikUPnPDriver.getUPnPClientEventHandler(),
				jalrevikUPnPDriver.getLogService());
		this.upnpPlayerEventListener = new MediaPlayerEventListenerImpl();
		this.upnpUtil.addPlayerEventListener(upnpPlayerEventListener);

		// The Android source is added last, when the device listener is already attached, so its
		// own discovery can be reported to media device listeners.
		try {
			addAndroidMediaSource();
		} catch (Exception e) {
			// Rollback undoes the earlier steps in reverse order. The finally block clears the
			// references even if the driver's stop fails, so a later start() builds everything
			// from scratch.
			try {
				removeAndroidMediaSource();
				this.upnpUtil.removePlayerEventListener(upnpPlayerEventListener);
				jalrevikUPnPDriver.getUPnPClientEventHandler().removeUPnPEventListener(upnpEventListener);
				jalrevikUPnPDriver.getUPnPDeviceTracker().removeDeviceListener(upnpDeviceListener);
				jalrevikUPnPDriver.stop();
			} catch (Exception stopException) {
				Log.e("Jalrevik-NetService",
						"UPnPClientImpl.start - an error occurred stopping the Jalrevik UPnP driver", stopException);
			} finally {
				this.jalrevikUPnPDriver = null;
				this.upnpEventListener = null;
				this.upnpDeviceListener = null;
				this.upnpPlayerEventListener = null;
			}
			throw new JalrevikNetworkServiceException(
					"An error occurred adding the Android media source device", e);
		}

		// Set last, because every query method checks it. Other threads therefore see true only
		// once the driver, the listeners and the Android source are all in place.
		this.isRunning = true;
		
		Log.i("Jalrevik-NetService", "UPnPClientImpl.start - started Jalrevik UPnP driver and Android media source, jalrevikUPnPDriver: " + this.jalrevikUPnPDriver);
	}

	/**
	 * Stops the Jalrevik UPnP driver and removes the Android Media Server.
	 * 
	 * @throws JalrevikNetworkServiceException
	 */
	public synchronized void stop() throws JalrevikNetworkServiceException {

		Log.i("Jalrevik-NetService", "UPnPClientImpl.stop");
		
		if (!isRunning()) {
			Log.i("Jalrevik-NetService", "UPnPClientImpl.stop - Jalrevik UPnP driver is not running, returning");
			return;
		}

		// Listeners are cleared first so that callbacks fired during teardown, for example loss of
		// the Android source, reach no one.
		jalrevikMasterDeviceListeners.clear();
		unregisteredJalrevikMasterDeviceListeners.clear();
		mediaDeviceEventListeners.clear();
		mediaPlayerEventListeners.clear();

		// If this throws, the method exits before the driver is touched, so isRunning stays true
		// and the driver keeps running.
		try {
			removeAndroidMediaSource();
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred removing the Android media source device", e);
		}
		
		try {
			this.upnpUtil.removePlayerEventListener(upnpPlayerEventListener);
			jalrevikUPnPDriver.getUPnPClientEventHandler().removeUPnPEventListener(upnpEventListener);
			jalrevikUPnPDriver.getUPnPDeviceTracker().removeDeviceListener(upnpDeviceListener);
			jalrevikUPnPDriver.stop();
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred stopping the Jalrevik UPnP driver", e);
		}finally{
			this.jalrevikUPnPDriver = null;
			this.upnpEventListener = null;
			this.upnpDeviceListener = null;
			this.upnpPlayerEventListener = null;
			this.isRunning = false;			
		}
			
		Log.i("Jalrevik-NetService", "UPnPClientImpl.stop - stopped Jalrevik UPnP driver and Android media source");
	}

	/**
	 * Stops only the Android media source device. The driver, the listeners and isRunning are left
	 * alone, and unlike start() and stop() this method does not take the object lock.
	 */
	public void prepareForShutdown(){
		
		if(null != androidMediaSourceUPnPDevice){
			androidMediaSourceUPnPDevice.stop();
		}		
	}
	
	/**
	 * Restarts the Android source by removing it and building a new one. Any failure is logged
	 * rather than thrown, so a caller cannot tell whether the source came back.
	 */
	public void reAddMediaSource() {
		
		try {
			removeAndroidMediaSource();
			addAndroidMediaSource();
		} catch (Exception e) {
			// swallow
			Log.e("Jalrevik-NetService", 
					"UPnPClientImpl.reAddMediaSource - an error occurred re-adding the Android media source",e);
		}
	}

	/**
	 * Reads the volatile flag without locking, so it can be called while start() or stop() holds
	 * the lock.
	 */
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public String toString() {
		return "[jalrevikUPnPDriver=" + jalrevikUPnPDriver + ",isRunning()="
				+ isRunning() + "]";
	}

	public void addJalrevikMasterDeviceListener(
			JalrevikMasterDeviceListener jalrevikMasterDeviceListener) {
		jalrevikMasterDeviceListeners.add(jalrevikMasterDeviceListener);
	}

	public void removeJalrevikMasterDeviceListener(
			JalrevikMasterDeviceListener jalrevikMasterDeviceListener) {
		jalrevikMasterDeviceListeners.remove(jalrevikMasterDeviceListener);
	}

	public void addUnregisteredJalrevikMasterDeviceListener(
			final UnregisteredJalrevikMasterDeviceListener unregisteredJalrevikMasterDeviceListener) {
		unregisteredJalrevikMasterDeviceListeners.add(unregisteredJalrevikMasterDeviceListener);
	}

	public void removeUnregisteredJalrevikMasterDeviceListener(
			final UnregisteredJalrevikMasterDeviceListener unregisteredJalrevikMasterDeviceListener) {
		unregisteredJalrevikMasterDeviceListeners.remove(unregisteredJalrevikMasterDeviceListener);
	}
	
	public void addMediaDeviceListener(MediaDeviceEventListener mediaServerEventListener) {
		mediaDeviceEventListeners.add(mediaServerEventListener);
	}

	public void removeMediaDeviceListener(
			MediaDeviceEventListener mediaServerEventListener) {
		mediaDeviceEventListeners.remove(mediaServerEventListener);
	}

	/**
	 * The listener is added to the set at once, but the network subscription runs on a new thread,
	 * so the caller never waits on the player.
	 */
	public void addMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) throws JalrevikNetworkServiceException {
						
		mediaPlayerEventListeners.add(mediaPlayerEventListener);				
		
		final MediaPlayerEventListener listener = mediaPlayerEventListener;				
		new Thread(
			new Runnable() {
				public void run(){
					try {
						synchronized (playerSubscriptionLock) {
							// Checked inside the lock: if the listener was removed before this
							// thread ran, no subscription is made. Subscriptions are per player
							// UUID and cover the AVTransport service.
							if (mediaPlayerEventListeners.contains(listener)) {
								upnpUtil.subscribeToPlayerEvents(listener.getMediaPlayerUUID(),new String[]{"urn:upnp-org:serviceId:AVTransport"});
							}
						}
					} catch (Exception e) {
						Log.e("Jalrevik-NetService",
							"UPnPClientImpl.addMediaPlayerEventListener - an error occurred subscribing to play events, listener: "
							+ listener,e);
					}
				}
			}
		).start();		
	}

	/**
	 * The listener is removed from the set before the background thread runs, so the
	 * remaining-listener check below no longer counts it.
	 */
	public void removeMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) {
		
		final MediaPlayerEventListener listener = mediaPlayerEventListener;				
		mediaPlayerEventListeners.remove(mediaPlayerEventListener);
		new Thread(
			new Runnable() {
				public void run(){
					try {
						synchronized (playerSubscriptionLock) {
							// Unsubscribes only when no remaining listener shares the player UUID.
							// With two listeners on player A, removing the first keeps the
							// subscription and removing the second drops it.
							if (!hasMediaPlayerEventListener(listener.getMediaPlayerUUID())) {
								upnpUtil.unsubscribeToPlayerEvents(listener.getMediaPlayerUUID(),new String[]{"urn:upnp-org:serviceId:AVTransport"});
							}
						}
					} catch (Exception e) {
						Log.e("Jalrevik-NetService",
							"UPnPClientImpl.removeMediaPlayerEventListener - an error occurred unsubscribing to play events, listener: "
							+ listener,e);
					}
				}
			}
		).start();				
	}

	/**
	 * Iteration must hold the synchronized set's own monitor, because the wrapper only guards
	 * single calls and not loops over its contents.
	 */
	private boolean hasMediaPlayerEventListener(String mediaPlayerUUID) {
		synchronized (mediaPlayerEventListeners) {
			for (MediaPlayerEventListener listener : mediaPlayerEventListeners) {
				if (listener.getMediaPlayerUUID().equals(mediaPlayerUUID)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Filters the tracker's Jalrevik devices by version platform and then by a parsable capability
	 * rating above MIN_CAPABILITY_RATING. The survivors are sorted in ascending order and the last
	 * one is returned. Returns null when none qualify.
	 */
	public Device getBestJalrevikMasterDevice()
			throws JalrevikNetworkServiceException {

		if (!isRunning()) {
			throw new JalrevikNetworkServiceException(
					"The Jalrevik UPnP driver is not running");
		}

		Device bestJalrevikMasterDevice = null;

		List<Device> jalrevikDevices = new ArrayList<Device>();
		List<UPnPDevice> upnpDevices = jalrevikUPnPDriver.getUPnPDeviceTracker()
				.getDevices("urn:com-jalrevik:device:Jalrevik:1");
		for (UPnPDevice upnpDevice : upnpDevices) {
			Device device = DeviceFactory
					.createDeviceFromUPnPDevice(upnpDevice);

			if (!isMatchingVersionPlatform(device)) {
				Log.d("Jalrevik-NetService",
						"UPnPClientImpl.getBestJalrevikMasterDevice - ignoring Jalrevik device: "
								+ DebugUtils.deviceAsString(device)
								+ ", version platform: "
								+ device.getVersionPlatform()
								+ " - not matching app (build version: "
								+ ConfigUtils.getBuildVersion(context) + ")");
				continue;
			}

			// A rating that cannot be parsed drops the device here, whereas the comparator would
			// treat it as 0.
			int capabilityRating = 0;
			try {
				capabilityRating = Integer.parseInt(device
						.getCapabilityRating());
			} catch (Exception e) {
				Log.w("Jalrevik-NetService",
						"UPnPClientImpl.getBestJalrevikMasterDevice - discovered Jalrevik device has an invalid capability rating, device: "
								+ DebugUtils.deviceAsString(device)
								+ ", capability rating: "
								+ device.getCapabilityRating());
				continue;
			}			
			// Since the minimum is 0, a rating must be 1 or more. A device rated 0 or negative is
			// logged and skipped.
			if (capabilityRating > MIN_CAPABILITY_RATING) {
				Log.i("Jalrevik-NetService",
						"UPnPClientImpl.getBestJalrevikMasterDevice - Jalrevik device: "
								+ DebugUtils.deviceAsString(device)
								+ ", capability rating: "
								+ capabilityRating
								+ ", version platform: "
								+ device.getVersionPlatform());
				jalrevikDevices.add(device);
			} else {
				Log.d("Jalrevik-NetService",
						"UPnPClientImpl.getBestJalrevikMasterDevice - ignoring Jalrevik device: "
								+ DebugUtils.deviceAsString(device)
								+ ", capability rating: "
								+ capabilityRating
								+ " - rating too low (minimum: "
								+ MIN_CAPABILITY_RATING + ")");
			}
		}

		if (jalrevikDevices.size() > 0) {
			if (jalrevikDevices.size() > 1) {
				// Collections.sort is stable, so among equal ratings the later one in tracker
				// order ends up last. For ratings 3, 7 and 7, the second 7 is returned.
				Collections.sort(jalrevikDevices, deviceCapabilityRatingComparator);
			}
			bestJalrevikMasterDevice = jalrevikDevices.get(jalrevikDevices.size() - 1);
		}
		
		return bestJalrevikMasterDevice;
	}

	/**
	 * Queries each admin device over the network one after another, so the call takes longer as
	 * more devices are found. A device whose registration check fails is skipped rather than
	 * failing the whole call.
	 */
	public Set<Device> getUnregisteredJalrevikMasterDevices()
		throws JalrevikNetworkServiceException {
		
		if (!isRunning()) {
			throw new JalrevikNetworkServiceException(
					"The Jalrevik UPnP driver is not running");
		}

		Set<Device> unregisteredJalrevikMasterDevices = new HashSet<Device>();
		
		List<UPnPDevice> upnpDevices = jalrevikUPnPDriver.getUPnPDeviceTracker()
				.getDevices("urn:com-jalrevik:device:JalrevikAdmin:1");

		for (UPnPDevice upnpDevice : upnpDevices) {

			Device device = DeviceFactory
					.createDeviceFromUPnPDevice(upnpDevice);

			boolean jalrevikAdminDeviceRegistered = false;
			try {
				jalrevikAdminDeviceRegistered = isJalrevikAdminDeviceRegistered(upnpDevice);
			} catch (Exception e) {
				Log.e("Jalrevik-NetService", 
						"UPnPClientImpl.getUnregisteredJalrevikMasterDevices - an error occurred determining if the Jalrevik admin device is registered",
						e);
				// skip
				continue;
			}			
			if(jalrevikAdminDeviceRegistered){
				Log.i("Jalrevik-NetService", 
					"UPnPClientImpl.getUnregisteredJalrevikMasterDevices - Jalrevik admin device is already registered, ignoring, device: "
						+ DebugUtils.deviceAsString(device));
				// skip
				continue;
			}
			unregisteredJalrevikMasterDevices.add(device);
		}
		return unregisteredJalrevikMasterDevices;
	}

	/**
	 * Looks up the admin device by the UUID of the given Device and sends a login request to its
	 * Admin service. The XML in the "Result" entry becomes a UserResponse, which is returned only
	 * when it carries no errors.
	 */
	public UserResponse registerUnregisteredJalrevikMasterDevice(
			Device unregisteredJalrevikMasterDevice, String username,
			String password, String placeName)
			throws JalrevikNetworkServiceException {
		
		UPnPDevice jalrevikAdminUPnPDevice = jalrevikUPnPDriver.getUPnPDeviceTracker().getDevice(unregisteredJalrevikMasterDevice.getUUID());		
		if(null == jalrevikAdminUPnPDevice){
			throw new JalrevikNetworkServiceException("The driver has no UPnP device matching the Jalrevik admin device's UUID: "+unregisteredJalrevikMasterDevice.getUUID());
		}
		
		AdminService adminService = jalrevikUPnPDriver.getAdminService(jalrevikAdminUPnPDevice.getService("urn:com-jalrevik:serviceId:Admin"));
		
		Dictionary result = null;
		try {
			result = adminService.loginUser(username, password, placeName);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException("An error occurred executing the login request", e);
		}		
		// The login reply is expected to carry its XML under the "Result" key.
		String respStr = (String)result.get("Result");
		
		UserResponse userResponse = null;
		try {
			userResponse = XMLUtil.toObject(respStr, UserResponse.class);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException("An error occurred converting the response XML",e);
		}	
		if(null == userResponse){
			throw new JalrevikNetworkServiceException("Converting the response XML to an object returned null");
		}		
		// Every branch of the switch throws, so only the first error is examined. The listed codes
		// become a JalrevikNetworkServiceRequestException carrying the code and description, so
		// callers can tell them apart. Any other code becomes a generic
		// JalrevikNetworkServiceException.
		if(userResponse.hasError()){
			
			Log.e("Jalrevik-NetService", 
				"UPnPClientImpl.registerUnregisteredJalrevikMasterDevice - an error occurred logging in ["
					+ userResponse.getErrors() + "]");
			
			for (com.jalrevik.control.api.common.type.Error error : userResponse.getErrors()) {

				switch (error.getCode()) {
					case 1700:
					case 1701:
					case 1762:
					case 1763:
					case 1780:
						throw new JalrevikNetworkServiceRequestException(error.getCode(),error.getDescription());
					default:
						throw new JalrevikNetworkServiceException(
								"A system error occurred logging in - unregisteredJalrevikMasterDevice: "
										+ DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice)
										+ ", username: " + username
										+ ", placeName: " + placeName
										+ " [" + userResponse.getErrors() + "]");
					}
				}			
		}		
		return userResponse;
	}

	/**
	 * Holds the one Device built in addAndroidMediaSource, which is marked embedded, rather than
	 * anything found by discovery.
	 */
	public Set<Device> getEmbeddedMediaSources() throws JalrevikNetworkServiceException {

		if (!isRunning()) {
			throw new JalrevikNetworkServiceException(
					"The Jalrevik UPnP driver is not running");
		}
		
		Set<Device> mediaSources = new LinkedHashSet<Device>();
		
		mediaSources.add(androidMediaSourceDevice);
		
		return mediaSources;
	}

	public Set<Device> getEmbeddedMediaPlayers() throws JalrevikNetworkServiceException {

		if (!isRunning()) {
			throw new JalrevikNetworkServiceException(
					"The Jalrevik UPnP driver is not running");
		}

		// A new player Device is generated from the context on every call and marked embedded, so
		// successive calls return separate instances.
		Set<Device> mediaPlayers = new LinkedHashSet<Device>();

		com.jalrevik.control.api.common.type.Device device = 
			DeviceUtils.generateAndroidMediaPlayerDevice(context);			
		DeviceUtils.setDeviceEmbedded(device);
		
		mediaPlayers.add(device);
		
		return mediaPlayers;
	}
	
	/**
	 * Virtual sources come first, from the map and already marked local. Discovered media servers
	 * follow, with this app's own Android source and any UUID in the virtual map left out, because
	 * the driver also reports those devices and they would otherwise appear twice.
	 */
	public Set<Device> getLocalMediaSources() throws JalrevikNetworkServiceException {

		if (!isRunning()) {
			throw new JalrevikNetworkServiceException(
					"The Jalrevik UPnP driver is not running");
		}

		Set<Device> mediaSources = new LinkedHashSet<Device>();
		
		// The map is locked for the whole loop, because iterating over values() is not covered by
		// the synchronized wrapper.
		synchronized (virtualMediaSources) {
			for(VirtualDevice virtualDevice : virtualMediaSources.values()){				
				com.jalrevik.control.api.common.type.Device mediaSource = 
					virtualDevice.getDevice();
				
				Log.i("Jalrevik-NetService", 
						"UPnPClientImpl.getLocalMediaSources - adding virtualised device: "
								+ DebugUtils.deviceAsString(mediaSource));
				
				mediaSources.add(mediaSource);
			}		
		}
		
		List<UPnPDevice> upnpDevices = jalrevikUPnPDriver.getUPnPDeviceTracker()
				.getDevices(Device.MEDIA_SERVER);
		for (UPnPDevice upnpDevice : upnpDevices) {

			Device device = DeviceFactory.createDeviceFromUPnPDevice(upnpDevice);

			if (device.getUUID().equals(this.androidMediaSourceDevice.getUUID())) {
				Log.w("Jalrevik-NetService", 
					"UPnPClientImpl.getLocalMediaSources - excluding discovered instance of embedded Android media source: "
							+ DebugUtils.deviceAsString(this.androidMediaSourceDevice));
				continue;
			}
			
			if (this.virtualMediaSources.containsKey(device.getUUID())) {				
				Log.w("Jalrevik-NetService", 
						"UPnPClientImpl.getLocalMediaSources - excluding discovered instance of local virtualised media source: "
								+ DebugUtils.deviceAsString(device));
				continue;				
			}

			Log.i("Jalrevik-NetService", 
					"UPnPClientImpl.getLocalMediaSources - adding device, friendly name: "
							+ device.getFriendlyName() + ", uuid: "
							+ device.getUUID());

			// Discovered servers are marked local before they are returned, as the discovery
			// callbacks also do.
			DeviceUtils.setDeviceLocal(device);
			
			mediaSources.add(device);
		}
		return mediaSources;
	}

	/**
	 * Every renderer the tracker knows is returned and marked local, with no filtering by UUID.
	 */
	public Set<Device> getLocalMediaPlayers()
			throws JalrevikNetworkServiceException {

		if (!isRunning()) {
			throw new JalrevikNetworkServiceException(
					"The Jalrevik UPnP driver is not running");
		}

		Set<Device> mediaPlayers = new LinkedHashSet<Device>();
		List<UPnPDevice> upnpDevices = jalrevikUPnPDriver.getUPnPDeviceTracker()
				.getDevices(Device.MEDIA_RENDERER);
		for (UPnPDevice upnpDevice : upnpDevices) {

			Device device = DeviceFactory.createDeviceFromUPnPDevice(upnpDevice);
			
			DeviceUtils.setDeviceLocal(device);
			mediaPlayers.add(device);
		}
		return mediaPlayers;
	}

	/**
	 * Converts the request's inclusive start and finish positions into a ContentDirectory Browse
	 * call for the direct children of one object. It then rebuilds the inclusive range from the
	 * number of items the server actually returned.
	 */
	public BrowseResponse browse(BrowseRequest browseRequest)
			throws JalrevikNetworkServiceException {

		if (!isRunning()) {
			throw new JalrevikNetworkServiceException(
					"The Jalrevik UPnP driver is not running");
		}

		Device mediaSource = browseRequest.getMediaSource();

		UPnPDevice upnpDevice = jalrevikUPnPDriver.getUPnPDeviceTracker()
				.getDevice(mediaSource.getUUID());
		if (null == upnpDevice) {
			throw new JalrevikNetworkServiceException(
					"The driver has no UPnP device matching the media source's UUID: "
							+ mediaSource.getUUID());
		}

		String objectId = null;
		// "ROOT" becomes the ContentDirectory root id "0". The response still carries the original
		// "ROOT" id, so callers get back the id they sent.
		if (browseRequest.getObjectId().equals("ROOT")) {
			objectId = "0"; // a UPnP Content Directory service top-level
							// container
		} else {
			objectId = browseRequest.getObjectId();
		}

		String browseFlag = "BrowseDirectChildren"; // as defined in the UPnP
													// Content Directories spec
		String filter = "*"; // all sub properties
		int startingIndex = browseRequest.getStartPos();
		// Positions are inclusive. Start 0 and finish 19 give a count of 20.
		int requestedCount = (browseRequest.getFinishPos() - 
				browseRequest.getStartPos()) + 1;
		String sortCriteria = ""; // no sorting required

		ContentDirectory contentDirectory = jalrevikUPnPDriver.getContentDirectory(upnpDevice.getService("urn:upnp-org:serviceId:ContentDirectory"));
		Dictionary<String,Object> browseResult = null;
		try {
			browseResult = contentDirectory.browse(objectId, browseFlag, 
					filter, Long.valueOf(startingIndex), Long.valueOf(requestedCount), sortCriteria);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred browsing the content directory ["+contentDirectory+"] with the browse request: "
							+ browseRequest,e);
		}
				
		List<Node> items = null;
		try {
			items = NodeFactory.getNodesFromDIDL(APIUtil.getString(
					browseResult, "Result"));
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred parsing the Result from the browse response",e);
		}
		int numberReturned = APIUtil.getLong(browseResult,
				"NumberReturned").intValue();
		int totalCount = APIUtil.getLong(browseResult,
				"TotalMatches").intValue();

		// The end position is start + returned - 1. Start 0 with 20 returned gives 19, and with 0
		// returned it gives start - 1.
		BrowseResponse browseResponse = new BrowseResponse(
				browseRequest.getObjectId(), items, startingIndex,
				startingIndex + (numberReturned - 1), totalCount);

		return browseResponse;
	}

	/**
	 * Failures come in two forms, both raised as JalrevikNetworkServiceException: an exception
	 * from the UPnPUtil call, wrapped with its cause, and a response that reports errors. The
	 * player control methods below all follow this pattern, and none of them checks isRunning.
	 */
	public void playMedia(String mediaPlayerUUID, String resourceURI, String metadata)
			throws JalrevikNetworkServiceException {

		APIResponse apiResponse;
		try {
			apiResponse = this.upnpUtil.play(mediaPlayerUUID, 
					resourceURI, metadata);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred playing the media, mediaPlayerUUID: " + mediaPlayerUUID
							+ ", resourceURI: " + resourceURI, e);
		}
		if (apiResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred playing the media, mediaPlayerUUID: " + mediaPlayerUUID
							+ ", resourceURI: " + resourceURI + " ["
							+ apiResponse.getErrors() + "]");
		}
	}

	/**
	 * Asks the player identified by the UUID to resume and raises an exception on a thrown error
	 * or an error response.
	 */
	public void resumeMedia(String mediaPlayerUUID) throws JalrevikNetworkServiceException {

		APIResponse apiResponse;
		try {
			apiResponse = this.upnpUtil.resume(mediaPlayerUUID);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred resuming the media, mediaPlayerUUID: " + mediaPlayerUUID, e);
		}
		if (apiResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred resuming the media, mediaPlayerUUID: " + mediaPlayerUUID
							+ " ["+ apiResponse.getErrors() + "]");
		}
	}

	/**
	 * Asks the player to pause and raises an exception on a thrown error or an error response.
	 */
	public void pauseMedia(String mediaPlayerUUID) throws JalrevikNetworkServiceException {

		APIResponse apiResponse;
		try {
			apiResponse = this.upnpUtil.pause(mediaPlayerUUID);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred pausing the media, mediaPlayerUUID: " + mediaPlayerUUID, e);
		}
		if (apiResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred pausing the media, mediaPlayerUUID: " + mediaPlayerUUID + " ["
							+ apiResponse.getErrors() + "]");
		}
	}

	/**
	 * Asks the player to stop playback. This affects only the media on the player; the driver
	 * keeps running.
	 */
	public void stopMedia(String mediaPlayerUUID) throws JalrevikNetworkServiceException {

		APIResponse apiResponse;
		try {
			apiResponse = this.upnpUtil.stop(mediaPlayerUUID);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred stopping the media, mediaPlayerUUID: " + mediaPlayerUUID, e);
		}
		if (apiResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred stopping the media, mediaPlayerUUID: " + mediaPlayerUUID + " ["
							+ apiResponse.getErrors() + "]");
		}
	}
	
	public void rewMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikNetworkServiceException{
		
		// Integer division drops the remainder, so 2500 ms becomes 2 s and anything under 1000 ms
		// becomes 0.
		long seekSecs = seekMillis/1000;
		
		APIResponse apiResponse;
		try {
			apiResponse = this.upnpUtil.rewind(mediaPlayerUUID, seekSecs);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred rewinding the media, mediaPlayerUUID: " + mediaPlayerUUID
					+ ", seekSecs: " + seekSecs, e);
		}
		if (apiResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred rewinding the media, mediaPlayerUUID: " + mediaPlayerUUID + 
					", seekSecs: " + seekSecs + " [" +
					apiResponse.getErrors() + "]"
					);
		}
	}

	public void ffMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikNetworkServiceException{
		
		// Same truncation as rewinding: 1999 ms becomes a forward seek of 1 s.
		long seekSecs = seekMillis/1000;
		
		APIResponse apiResponse;
		try {
			apiResponse = this.upnpUtil.forward(mediaPlayerUUID, seekSecs);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred fast forwarding the media, mediaPlayerUUID: " + mediaPlayerUUID
							+ ", seekSecs: " + seekSecs, e);
		}
		if (apiResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred fast forwarding the media, mediaPlayerUUID: " + mediaPlayerUUID
							+ ", seekSecs: " + seekSecs
							+ " ["+ apiResponse.getErrors() + "]");
		}
	}

	/**
	 * Returns the capabilities reported by the player, and only when that response carries no
	 * errors.
	 */
	public DeviceCapabilities getDeviceCapabilities(String mediaPlayerUUID) throws JalrevikNetworkServiceException {

		DeviceCapabilities deviceCapabilities = null;
		try {
			deviceCapabilities = this.upnpUtil.getDeviceCapabilities(mediaPlayerUUID);
		} catch (Exception e) {			
			throw new JalrevikNetworkServiceException(
					"An error occurred getting the device capabilities, mediaPlayerUUID: " + mediaPlayerUUID, e);
		}
		if (deviceCapabilities.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred getting the device capabilities, mediaPlayerUUID: " + mediaPlayerUUID + " ["
							+ deviceCapabilities.getErrors() + "]");
		}
		return deviceCapabilities;
	}

	/**
	 * Returns the player's volume information, and only when that response carries no errors.
	 */
	public VolumeInfo getVolumeInfo(String mediaPlayerUUID)
			throws JalrevikNetworkServiceException {

		VolumeInfo volume = null;
		try {
			volume = this.upnpUtil.getVolumeInfo(mediaPlayerUUID);
		} catch (Exception e) {			
			throw new JalrevikNetworkServiceException(
					"An error occurred getting the volume info, mediaPlayerUUID: " + mediaPlayerUUID, e);
		}
		if (volume.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred getting the volume info, mediaPlayerUUID: " + mediaPlayerUUID + " ["
							+ volume.getErrors() + "]");
		}
		return volume;		
	}

	public void setVolume(String mediaPlayerUUID, int volume) throws JalrevikNetworkServiceException {
		
		APIResponse apiResponse;
		try {
			// The volume is passed through unchanged; this method does not check its range.
			apiResponse = this.upnpUtil.setVolume(mediaPlayerUUID, volume);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred setting the volume, mediaPlayerUUID: " + mediaPlayerUUID
							+ ", volume: " + volume, e);
		}
		if (apiResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred setting the volume, mediaPlayerUUID: " + mediaPlayerUUID
							+ ", volume: " + volume + " ["
							+ apiResponse.getErrors() + "]");
		}
	}
	
	/**
	 * Gets the player's playing state through UPnPUtil.isPlaying and returns it only when it
	 * carries no errors.
	 */
	public PlayingResponse getPlayingResponse(String mediaPlayerUUID) throws JalrevikNetworkServiceException {

		PlayingResponse playingResponse = null;
		try {
			playingResponse = this.upnpUtil.isPlaying(mediaPlayerUUID);
		} catch (Exception e) {			
			throw new JalrevikNetworkServiceException(
					"An error occurred getting the playing response, mediaPlayerUUID: " + mediaPlayerUUID, e);
		}
		if (playingResponse.hasError()) {
			throw new JalrevikNetworkServiceException(
					"An error occurred getting the playing response, mediaPlayerUUID: " + mediaPlayerUUID + " ["
							+ playingResponse.getErrors() + "]");
		}
		return playingResponse;
	}
		
	/**
	 * Does nothing when the client is not running, without raising an exception. Otherwise it
	 * marks the device local, records it in the map and publishes the UPnP device through the
	 * driver. The map entry is made first so that a discovery callback for this UUID takes the
	 * virtual branch.
	 */
	public synchronized void addVirtualisedDevice(
			String uuid, VirtualMediaSourceUPnPDevice virtualMediaSourceUPnPDevice, 
			com.jalrevik.control.api.common.type.Device mediaSourceDevice)
			throws JalrevikNetworkServiceException {

		Log.d("Jalrevik-NetService", 
			"UPnPClientImpl.addVirtualisedDevice - adding virtual media source"
				+ ", uuid: " + uuid 
				+ ", virtual UPnP device: " + virtualMediaSourceUPnPDevice
				+ ", mediaSourceDevice: " + DebugUtils.deviceAsString(mediaSourceDevice));		
		
		if (null == jalrevikUPnPDriver || !isRunning()) {
			return;
		}
		
		try {
			DeviceUtils.setDeviceLocal(mediaSourceDevice);
			
			VirtualDevice virtualDevice = 
				new VirtualDevice(uuid, mediaSourceDevice, 
						virtualMediaSourceUPnPDevice);
			this.virtualMediaSources.put(uuid,virtualDevice);
			
			try {
				this.jalrevikUPnPDriver.addDevice(virtualMediaSourceUPnPDevice);
			} catch (Exception addException) {
				// Rolls back the map entry, so a failed publish leaves no stale virtual source for
				// getLocalMediaSources to return.
				this.virtualMediaSources.remove(uuid);
				throw addException;
			}
			
			Log.i("Jalrevik-NetService", "UPnPClientImpl.addVirtualisedDevice - added virtual media source: " + virtualDevice);
											
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred adding the virtualised device, uuid: " + uuid 
						+ ", virtual UPnP device: " + virtualMediaSourceUPnPDevice, e);
		}
	}
	
	/**
	 * Asks the driver to remove the virtual device but leaves the map entry in place; the entry is
	 * removed only in deviceLost. An unknown UUID raises an exception, which the outer catch wraps
	 * a second time.
	 */
	public synchronized void removeVirtualisedDevice(String uuid) throws JalrevikNetworkServiceException {

		if (null == jalrevikUPnPDriver || !isRunning()) {
			return;
		}
		
		try {
			VirtualDevice virtualDevice = this.virtualMediaSources.get(uuid);
			if(null == virtualDevice){
				throw new JalrevikNetworkServiceException("No virtual device matching uuid: "+uuid);
			}
			
			UPnPDevice upnpDevice = virtualDevice.getUPnPDevice();
			
			this.jalrevikUPnPDriver.removeDevice(upnpDevice);
													
			Log.i("Jalrevik-NetService", 
				"UPnPClientImpl.removeVirtualisedDevice - removed virtual media source: " + virtualDevice);			
			
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException(
					"An error occurred removing the virtualised device for uuid: " + uuid, e);
		}		
	}
	
	public synchronized void removeAllVirtualisedDevices() {
		
		if (null == jalrevikUPnPDriver || !isRunning()) {
			return;
		}
		
		VirtualDevice virtualDevice = null;
		// The lock is held for the whole iteration. A failure on one device is logged and the loop
		// moves on to the next. The map itself is not cleared here: deviceLost removes each entry
		// while the driver removes its device, so the loop runs over a copy of the values.
		synchronized(this.virtualMediaSources){
		for(Iterator<VirtualDevice> it = new ArrayList<VirtualDevice>(this.virtualMediaSources.values()).iterator();
			it.hasNext();){
				
			try {
				virtualDevice = it.next();
				
				UPnPDevice upnpDevice = virtualDevice.getUPnPDevice();				
				this.jalrevikUPnPDriver.removeDevice(upnpDevice);
				
			} catch (Exception e) {
				// swallow
				Log.e("Jalrevik-NetService", 
					"UPnPClientImpl.removeVirtualisedDevice - an error occurred removing the virtualised device: "
						+ virtualDevice,e);
			}
		}
		}
		
		Log.i("Jalrevik-NetService", "UPnPClientImpl.removeAllVirtualisedDevices - removed all virtual media sources");
	}
					
	/**
	 * Builds the embedded source's UPnP device and its Device model, starts the UPnP device and
	 * then hands it to the driver. The model is made before start() so that its UUID is ready for
	 * the discovery callbacks to compare against.
	 */
	private void addAndroidMediaSource() {

		this.androidMediaSourceUPnPDevice = new AndroidMediaSourceUPnPDevice(context,
				httpServiceIPAddress, httpServicePort);

		this.androidMediaSourceDevice = DeviceFactory
				.createDeviceFromUPnPDevice(androidMediaSourceUPnPDevice);
		DeviceUtils.setDeviceEmbedded(this.androidMediaSourceDevice);

		this.androidMediaSourceUPnPDevice.start();

		// Skipped when there is no driver. In that case the source is started but never published.
		if (null != jalrevikUPnPDriver) {
			jalrevikUPnPDriver.addDevice(androidMediaSourceUPnPDevice);
		}

		Log.i("Jalrevik-NetService", "UPnPClientImpl.addAndroidMediaSource - added Android media source: "
						+ DebugUtils.deviceAsString(androidMediaSourceDevice));
	}

	/**
	 * Stops the device before taking it off the driver. The finally block clears the reference
	 * even if either step throws, so the next add always builds a fresh device.
	 * androidMediaSourceDevice is kept, and its UUID is still used in UUID comparisons.
	 */
	private void removeAndroidMediaSource() {

		try {
			if (null != this.androidMediaSourceUPnPDevice) {
				this.androidMediaSourceUPnPDevice.stop();
	
				if (null != jalrevikUPnPDriver) {
					jalrevikUPnPDriver.removeDevice(androidMediaSourceUPnPDevice);
				}
			}
		}finally{
			this.androidMediaSourceUPnPDevice = null;
		}
	}
	
	/**
	 * A null platform never matches, even when the config says to ignore the platform, because the
	 * null check comes first. Otherwise PROD, PERF and STAGE builds each accept only their own
	 * name, ignoring case, and any other build accepts "STAGE".
	 */
	private boolean isMatchingVersionPlatform(Device device) {

		boolean matchingVersionPlatform = false;

		ConfigUtils.BUILD_VERSION buildVersion = ConfigUtils.getBuildVersion(context);
		String versionPlatform = device.getVersionPlatform();

		if (null == versionPlatform) {
			Log.w("Jalrevik-NetService", 
					"UPnPClientImpl.isMatchingVersionPlatform - ignoring master due to null version platform, device: "
							+ DebugUtils.deviceAsString(device));
		} else if (ConfigUtils.isIgnoreMasterVersionPlatform(context, false)) {
			Log.w("Jalrevik-NetService", 
					"UPnPClientImpl.isMatchingVersionPlatform - configured to ignore master version platform, version platform: "
							+ versionPlatform
							+ ", app build version: "
							+ ConfigUtils.getBuildVersion(context));
			matchingVersionPlatform = true;
		} else {
			switch (buildVersion) {
			case PROD:
				if (versionPlatform.equalsIgnoreCase("PROD")) {
					matchingVersionPlatform = true;
				}
				break;
			case PERF:
				if (versionPlatform.equalsIgnoreCase("PERF")) {
					matchingVersionPlatform = true;
				}
				break;
			case STAGE:
				if (versionPlatform.equalsIgnoreCase("STAGE")) {
					matchingVersionPlatform = true;
				}
				break;
			default:
				if (versionPlatform.equalsIgnoreCase("STAGE")) {
					matchingVersionPlatform = true;
				}
			}
		}
		return matchingVersionPlatform;
	}
	
	private boolean isJalrevikAdminDeviceRegistered(UPnPDevice jalrevikAdminUPnPDevice) throws JalrevikNetworkServiceException{
	
		// This makes a synchronous request to the admin service. A transport failure, unparseable
		// XML, a null result or an error response all raise JalrevikNetworkServiceException.
		AdminService adminService = jalrevikUPnPDriver.getAdminService(jalrevikAdminUPnPDevice.getService("urn:com-jalrevik:serviceId:Admin"));
		
		Dictionary result = null;		
		try {
			result = adminService.isRegistered();
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException("An error occurred executing the is registered request", e);
		}		
		// The registration reply is expected to carry its XML under the "Result" key.
		String respStr = (String)result.get("Result");
		
		IsRegisteredResponse isRegisteredResponse = null;
		try {
			isRegisteredResponse = XMLUtil.toObject(respStr, IsRegisteredResponse.class);
		} catch (Exception e) {
			throw new JalrevikNetworkServiceException("An error occurred converting the response XML",e);
		}	
		if(null == isRegisteredResponse){
			throw new JalrevikNetworkServiceException("Converting the response XML to an object returned null");
		}		
		if(isRegisteredResponse.hasError()){
			throw new JalrevikNetworkServiceException(
					"An error occurred determining if the Jalrevik admin device is registered ["
						+ isRegisteredResponse.getErrors() + "]");						
		}		
		return isRegisteredResponse.isRegistered();
	}
	
	/**
	 * Orders devices by ascending capability rating, so the last element after sorting is the
	 * highest rated. A rating that does not parse as an int counts as 0. Inputs from
	 * getBestJalrevikMasterDevice are all positive, so score1 - score2 cannot overflow there.
	 */
	private class DeviceCapabilityRatingComparator implements Comparator<Device> {

		public int compare(Device o1, Device o2) {
			int score1 = 0;
			try {
				score1 = Integer.parseInt(o1.getCapabilityRating());
			} catch (Exception e) {
				// swallow
			}
			int score2 = 0;
			try {
				score2 = Integer.parseInt(o2.getCapabilityRating());
			} catch (Exception e) {
				// swallow
			}
			return score1 - score2;
		}
	}
	
	/**
	 * Turns driver discovery and loss callbacks into typed listener events, choosing the branch by
	 * device-type prefix. The ":1" suffixes keep the Jalrevik and JalrevikAdmin prefixes apart,
	 * because "Jalrevik:1" is not a prefix of "JalrevikAdmin:1".
	 */
	private class UPnPDeviceListenerImpl implements UPnPDeviceListener {

		public void deviceDiscovered(UPnPDevice upnpDevice) {
			
			Device device = DeviceFactory.createDeviceFromUPnPDevice(upnpDevice);			

			String type = device.getDeviceType();			
			if (null == type) {
				Log.w("Jalrevik-NetService", "UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - missing device type, device: "
								+ DebugUtils.deviceAsString(device));
			} else if (type.startsWith(Device.MEDIA_SERVER)) {
				
				// The embedded source is reported with the stored model, which is marked embedded,
				// rather than the Device just built from the UPnP data.
				if (device.getUUID().equals(androidMediaSourceDevice.getUUID())) {				
					Log.i("Jalrevik-NetService",
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - Android media source: "
									+ DebugUtils.deviceAsString(androidMediaSourceDevice));
								
					synchronized (mediaDeviceEventListeners) {
						for (MediaDeviceEventListener mediaServerEventListener : mediaDeviceEventListeners) {
							mediaServerEventListener.onMediaSourceDiscovered(androidMediaSourceDevice);
						}
					}	
				}else if(virtualMediaSources.containsKey(device.getUUID())){
										
					// The null check covers the entry being removed between containsKey and get.
					// Listeners receive the stored virtual Device rather than the one built from
					// the advertisement.
					VirtualDevice virtualDevice = 
						virtualMediaSources.get(device.getUUID());
					
					if(null != virtualDevice){
						
						Device discoveredDevice = virtualDevice.getDevice();
						
						Log.i("Jalrevik-NetService", 
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - virtualised media server, device: "
								+ DebugUtils.deviceAsString(discoveredDevice));
							
						synchronized (mediaDeviceEventListeners) {
							for (MediaDeviceEventListener mediaServerEventListener : mediaDeviceEventListeners) {
								mediaServerEventListener.onMediaSourceDiscovered(discoveredDevice);
							}
						}	
					}
						
				} else {					
					Log.i("Jalrevik-NetService", 
						"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - media server, device: "
								+ DebugUtils.deviceAsString(device));
					
					// Any other media server is marked local before it is reported, so it matches
					// what getLocalMediaSources returns.
					DeviceUtils.setDeviceLocal(device);

					synchronized (mediaDeviceEventListeners) {
						for (MediaDeviceEventListener mediaServerEventListener : mediaDeviceEventListeners) {
							mediaServerEventListener.onMediaSourceDiscovered(device);
						}
					}
				}
			} else	if (type.startsWith(Device.MEDIA_RENDERER)) {

				Log.i("Jalrevik-NetService", 
					"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - media renderer, device: "
							+ DebugUtils.deviceAsString(device));
										
				DeviceUtils.setDeviceLocal(device);
				
				synchronized (mediaDeviceEventListeners) {
					for (MediaDeviceEventListener mediaServerEventListener : mediaDeviceEventListeners) {
						mediaServerEventListener.onMediaPlayerDiscovered(device);
					}
				}
			} else if (type.startsWith("urn:com-jalrevik:device:Jalrevik:1")) {
								
				// The filters here match getBestJalrevikMasterDevice, so only masters it could
				// return are reported.
				if (!isMatchingVersionPlatform(device)) {
					Log.d("Jalrevik-NetService", 
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - ignoring Jalrevik device: "
									+ DebugUtils.deviceAsString(device)
									+ ", version platform: "
									+ device.getVersionPlatform()
									+ " - not matching app (build version: "
									+ ConfigUtils.getBuildVersion(context) + ")");
					return;
				}

				int capabilityRating = 0;
				try {
					capabilityRating = Integer.parseInt(device.getCapabilityRating());
				} catch (Exception e) {
					Log.w("Jalrevik-NetService", 
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - discovered Jalrevik device has an invalid capability rating, device: "
									+ DebugUtils.deviceAsString(device)
									+ ", capability rating: "
									+ device.getCapabilityRating());
					return;
				}
				if(capabilityRating > MIN_CAPABILITY_RATING){
				
					Log.i("Jalrevik-NetService", 
						"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - Jalrevik device: "
								+ DebugUtils.deviceAsString(device)
								+ ", capability rating: " + capabilityRating
								+ ", version platform: "
								+ device.getVersionPlatform());
	
					synchronized (jalrevikMasterDeviceListeners) {
						for (JalrevikMasterDeviceListener jalrevikMasterDeviceListener : jalrevikMasterDeviceListeners) {
							jalrevikMasterDeviceListener.onJalrevikMasterDiscovered(device);
						}
					}					
				}else{			
					Log.d("Jalrevik-NetService", 
						"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - ignoring Jalrevik device: "
							+ DebugUtils.deviceAsString(device)
							+ ", capability rating: " + capabilityRating
							+ " - rating too low (minimum: " +MIN_CAPABILITY_RATING+")");					
				}
			} else if (type.startsWith("urn:com-jalrevik:device:JalrevikAdmin:1")) {

				Log.i("Jalrevik-NetService", 
					"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - Jalrevik admin device, device: "
						+ DebugUtils.deviceAsString(device));
				
				boolean jalrevikAdminDeviceRegistered = false;
				try {
					// This makes a network request on the driver's callback thread. If the check
					// fails, the device is neither reported nor retried here.
					jalrevikAdminDeviceRegistered = isJalrevikAdminDeviceRegistered(upnpDevice);
				} catch (Exception e) {
					Log.e("Jalrevik-NetService", 
						"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - an error occurred determining if the Jalrevik admin device is registered",
						e);
					return;
				}				
				if(jalrevikAdminDeviceRegistered){
					Log.i("Jalrevik-NetService", 
						"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - Jalrevik admin device is already registered, ignoring, device: "
							+ DebugUtils.deviceAsString(device));					
				}else{
					synchronized (unregisteredJalrevikMasterDeviceListeners) {
						for (UnregisteredJalrevikMasterDeviceListener  unregisteredJalrevikMasterDeviceListener : unregisteredJalrevikMasterDeviceListeners) {
							unregisteredJalrevikMasterDeviceListener.onUnregisteredJalrevikMasterDiscovered(device);
						}
					}		
				}
			} else {
				Log.d("Jalrevik-NetService", 
					"UPnPClientImpl.UPnPDeviceListenerImpl.deviceDiscovered - ignoring device: "
						+ DebugUtils.deviceAsString(device));
			}
		}

		public void deviceLost(UPnPDevice upnpDevice) {
			
			Device device = DeviceFactory.createDeviceFromUPnPDevice(upnpDevice);
			
			String type = device.getDeviceType();
			if (null == type) {
				Log.w("Jalrevik-NetService", "UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - missing device type, device: "
								+ DebugUtils.deviceAsString(device));
			} else	if (type.startsWith(Device.MEDIA_SERVER)) {
				
				// Loss of this app's own Android source is logged but not passed to listeners.
				if (device.getUUID().equals(androidMediaSourceDevice.getUUID())) {					
					Log.w("Jalrevik-NetService", 
						"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - ignoring losing of embedded Android media source: "
								+ DebugUtils.deviceAsString(androidMediaSourceDevice));
				}else if(virtualMediaSources.containsKey(device.getUUID())){
					
					// The entry is removed here, which is how removeVirtualisedDevice's map entry
					// finally goes away. Listeners receive the stored virtual Device.
					VirtualDevice virtualDevice = 
						virtualMediaSources.remove(device.getUUID());
					
					if(null != virtualDevice){
						
						Device lostDevice = virtualDevice.getDevice();
						
						Log.i("Jalrevik-NetService", 
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - virtualised media server, device: "
								+ DebugUtils.deviceAsString(lostDevice));
							
						synchronized (mediaDeviceEventListeners) {
							for (MediaDeviceEventListener mediaServerEventListener : mediaDeviceEventListeners) {
								mediaServerEventListener.onMediaSourceLost(lostDevice);
							}
						}	
					}
				}else {					
					Log.i("Jalrevik-NetService", 
						"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - media server, device: "
								+ DebugUtils.deviceAsString(device));
	
					DeviceUtils.setDeviceLocal(device);
					
					synchronized (mediaDeviceEventListeners) {
						for (MediaDeviceEventListener mediaServerEventListener : mediaDeviceEventListeners) {
							mediaServerEventListener.onMediaSourceLost(device);
						}
					}				
				}
			} else if (type.startsWith(Device.MEDIA_RENDERER)) {

				Log.i("Jalrevik-NetService", 
					"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - media renderer, device: "
							+ DebugUtils.deviceAsString(device));
									
				DeviceUtils.setDeviceLocal(device);
					
				synchronized (mediaDeviceEventListeners) {
					for (MediaDeviceEventListener mediaServerEventListener : mediaDeviceEventListeners) {
						mediaServerEventListener.onMediaPlayerLost(device);
					}
				}
			} else if (type.startsWith("urn:com-jalrevik:device:Jalrevik:1")) {

				// The same filters as discovery, so a master is reported lost only if it could
				// have been reported found.
				if (!isMatchingVersionPlatform(device)) {
					Log.d("Jalrevik-NetService", 
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - ignoring Jalrevik device: "
									+ DebugUtils.deviceAsString(device)
									+ ", version platform: "
									+ device.getVersionPlatform()
									+ " - not matching app (build version: "
									+ ConfigUtils.getBuildVersion(context) + ")");
					return;
				}

				int capabilityRating = 0;
				try {
					capabilityRating = Integer.parseInt(device.getCapabilityRating());
				} catch (Exception e) {
					Log.w("Jalrevik-NetService", 
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - lost Jalrevik device has an invalid capability rating, device: "
									+ DebugUtils.deviceAsString(device)
									+ ", capability rating: "
									+ device.getCapabilityRating());
					return;
				}
				if (capabilityRating > MIN_CAPABILITY_RATING) {
					Log.i("Jalrevik-NetService",
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - Jalrevik device: "
									+ DebugUtils.deviceAsString(device)
									+ ", capability rating: "
									+ device.getCapabilityRating()
									+ ", version platform: "
									+ device.getVersionPlatform());

					synchronized (jalrevikMasterDeviceListeners) {
						for (JalrevikMasterDeviceListener jalrevikMasterDeviceListener : jalrevikMasterDeviceListeners) {
							jalrevikMasterDeviceListener.onJalrevikMasterLost(device);
						}
					}
				} else {
					Log.d("Jalrevik-NetService", 
							"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - ignoring Jalrevik device: "
									+ DebugUtils.deviceAsString(device)
									+ ", capability rating: "
									+ capabilityRating
									+ " - rating too low (minimum: "
									+ MIN_CAPABILITY_RATING + ")");
				}
			} else if (type.startsWith("urn:com-jalrevik:device:JalrevikAdmin:1")) {
				
				Log.i("Jalrevik-NetService", 
					"UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - unregistered Jalrevik device, device: "
						+ DebugUtils.deviceAsString(device));

					// There is no registration check on loss, so listeners can receive a lost
					// event for an admin device they never saw reported as discovered.
					synchronized (unregisteredJalrevikMasterDeviceListeners) {
						for (UnregisteredJalrevikMasterDeviceListener  unregisteredJalrevikMasterDeviceListener : unregisteredJalrevikMasterDeviceListeners) {
							unregisteredJalrevikMasterDeviceListener.onUnregisteredJalrevikMasterLost(device);
						}
					}			
			} else {
				Log.d("Jalrevik-NetService", "UPnPClientImpl.UPnPDeviceListenerImpl.deviceLost - ignoring device: "
								+ DebugUtils.deviceAsString(device));
			}
		}
	}

	/**
	 * Registered with the driver's event handler but ignores every event; player state reaches the
	 * app through MediaPlayerEventListenerImpl instead.
	 */
	private class UPnPEventListenerImpl implements UPnPEventListener {

		public void notifyUPnPEvent(String deviceId, String service, Dictionary events) {
						
			// generic UPnP events are not processed
		}		
	}
	
	private class MediaPlayerEventListenerImpl implements PlayerEventListener {

		public void notifyPlayerEvent(PlayerEvent playerEvent) {
						
			// The set's monitor is held for the whole dispatch, so listener callbacks run while
			// other threads' add, remove and UUID checks on this set wait.
			synchronized(mediaPlayerEventListeners){
						
				String mediaPlayerUUID = playerEvent.getPlayerUUID();
				String state = playerEvent.getState(); // player state
				String serviceId = playerEvent.getServiceId();
				if(null == state){
					Log.w("Jalrevik-NetService", 
							"UPnPClientImpl.MediaPlayerEventListenerImpl.notifyPlayerEvent - player event has no state, ignoring"
									+ " - state: " + state 
									+ ", serviceId: " + serviceId 
									+ ", mediaPlayerUUID: " + mediaPlayerUUID);
					return;
				}
				
				for(MediaPlayerEventListener mediaPlayerEventListener : mediaPlayerEventListeners){
				
					// Only listeners registered for the event's player receive it.
					if(!mediaPlayerEventListener.getMediaPlayerUUID().equals(mediaPlayerUUID)){
						continue;
					}									
					// States other than these five are dropped without any callback or log.
					if(state.equals("NO_MEDIA_PRESENT")){
						mediaPlayerEventListener.onStateNoMedia();
					}else if(state.equals("PAUSED_PLAYBACK")){
						mediaPlayerEventListener.onStatePaused();
					}else if(state.equals("PLAYING")){
						mediaPlayerEventListener.onStatePlaying();
					}else if(state.equals("STOPPED")){
						mediaPlayerEventListener.onStateStopped();
					}else if(state.equals("TRANSITIONING")){
						mediaPlayerEventListener.onStateTransitioning();
					}				
				}
			}
		}	
	}
	
	/**
	 * Pairs a locally hosted source's Device model, as reported to listeners, with the UPnP device
	 * given to the driver. The map key is the same UUID.
	 */
	private class VirtualDevice {

		private String uuid;		
		private Device device;		
		private VirtualMediaSourceUPnPDevice upnpDevice;
		
		private VirtualDevice(String uuid, Device device, 
				VirtualMediaSourceUPnPDevice upnpDevice){
			
			this.uuid = uuid;
			this.device = device;
			this.upnpDevice = upnpDevice;
		}
		
		private String getUUID() {
			return uuid;
		}
		
		private Device getDevice() {
			return device;
		}
		
		private UPnPDevice getUPnPDevice() {
			return upnpDevice;
		}		
		
		public String toString(){
			return "[uuid="+uuid+",device="+DebugUtils.deviceAsString(device)+",upnpDevice="+upnpDevice+"]";
		}		
	}
}
