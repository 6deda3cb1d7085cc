/*
 * Process-wide singleton that turns play items and discovered devices into events, writes them to
 * the database, and owns the EventTransmitter that later sends them. getInstance builds it lazily
 * with double-checked locking; the constructor reads config and device ids, logs events already
 * queued, and starts the transmitter when eventing is enabled. registerPlayEvent drops repeats of
 * the same source, player and node for one minute through a time-to-live map, while
 * registerDeviceDiscovery attempts an insert on each call. shutdown stops the transmitter and
 * clears the singleton, so the next getInstance builds a fresh one.
 */
package com.jalrevik.android.app.common.event;

import android.content.Context;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.db.DBManager;
import com.jalrevik.android.app.common.db.DatabaseException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

import java.util.List;

public final class JalrevikEventManager {

    /**
     * 60000 ms window during which a play event with the same hash key is dropped.
     */
    private static final int DEFAULT_DELAY_BETWEEN_IDENTICAL_EVENTS_MILLIS = 1000 * 60;
    
    private static final String ANDROID_DOMAIN_ID_PREFIX = "and";
    
    /**
     * Domain used when no device id is available: "and" + "-0" gives "and-0".
     */
    private static final String ANDROID_NULL_DOMAIN_ID = ANDROID_DOMAIN_ID_PREFIX + "-0";
    
    private static final String TARGET_LOCAL_MEDIA_SOURCE = "Not Shifted: Local Media Source";
    
    private static final String TARGET_ANDROID_MEDIA_SOURCE = "Not Shifted: Android Media Source";
    
    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile JalrevikEventManager inst = null;
    
    private Context context;
    
    /**
     * Fixed at construction; both register methods return early when false, and the transmitter is
     * started and stopped only when true.
     */
    private boolean isEventingEnabled;
    
    private CoreManager coreManager;
    
    private DBManager dbManager;
    
    private EventTransmitter eventTransmitter;
    
    /**
     * Maps each hash key to itself, so it serves as a set whose entries expire.
     */
    private TimeToLiveMap<Integer, Integer> timeToLiveMap;
    
    /**
     * Domain reported while credentials are not validated.
     */
    private String unregDomainId;
    
    private String uniqueDeviceId;
    
    private String customer;
    
    private JalrevikEventManager(final Context context)
        throws DatabaseException {
        this.context = context;
        
        // A ClassCastException here leaves the constructor, and getInstance catches it and returns
        // null.
        coreManager = (CoreManager) context.getApplicationContext();
        
        timeToLiveMap = new TimeToLiveMap<Integer, Integer>();
        
        isEventingEnabled = ConfigUtils.isEventingEnabled(context, true);
        Log.i("Jalrevik-Common", "JalrevikEventManager.constructor - isEventingEnabled: " + isEventingEnabled);
        
        final String androidDeviceId = DeviceUtils.getUniqueDeviceId(context);
        if (androidDeviceId != null) {
            // No separator is added here, unlike the null case: device id "abc" gives "andabc".
            unregDomainId = ANDROID_DOMAIN_ID_PREFIX + androidDeviceId;
        } else {            
            unregDomainId = ANDROID_NULL_DOMAIN_ID;
        }
        Log.d("Jalrevik-Common", "JalrevikEventManager.constructor - unregDomainId: " + unregDomainId);
        
        if (androidDeviceId != null) {
            uniqueDeviceId = androidDeviceId;
        } else {
            // Without a device id, a generated UUID is used for uniqueDeviceId while the domain
            // falls back to "and-0".
            uniqueDeviceId = DeviceUtils.generateDeviceSpecificAndroidMediaSourceUUID(context);
        }
        Log.d("Jalrevik-Common", "JalrevikEventManager.constructor - uniqueDeviceId: " + uniqueDeviceId);
        
        customer = ConfigUtils.getBuildCustomer(context);
        Log.d("Jalrevik-Common", "JalrevikEventManager.constructor - customer: " + customer);
        
        dbManager = coreManager.getDBManager();
        
        // These reads only log the queue; a DatabaseException is logged and construction continues
        // to create the transmitter.
        try {
            final int pendingPlayEventsCount = dbManager.getPlayEventsCount();
            Log.d("Jalrevik-Common", "JalrevikEventManager.constructor - play events count: " + pendingPlayEventsCount);
            
            if (pendingPlayEventsCount > 0) {
                final List<PlayEvent> pendingPlayEvents = dbManager.getPlayEvents(-1);

                int index = 0;
                for (final PlayEvent pendingPlayEvent : pendingPlayEvents) {
                    Log.d("Jalrevik-Common", "JalrevikEventManager.constructor - play event[" + index++ + "]: " + pendingPlayEvent);
                }
            }
            
            final int pendingDeviceDiscoveryEventsCount = dbManager.getDeviceDiscoveryEventsCount();
            Log.d("Jalrevik-Common", "JalrevikEventManager.constructor - device discovery events count: " + pendingDeviceDiscoveryEventsCount);
            
            if (pendingDeviceDiscoveryEventsCount > 0) {
                final List<DeviceDiscoveryEvent> pendingDeviceDiscoveryEvents = dbManager.getDeviceDiscoveryEvents(-1);

                int index = 0;
                for (final DeviceDiscoveryEvent pendingDeviceDiscoveryEvent : pendingDeviceDiscoveryEvents) {
                    Log.d("Jalrevik-Common", "JalrevikEventManager.constructor - device discovery event[" + index++ + "]: " + pendingDeviceDiscoveryEvent);
                }
            }
        } catch (DatabaseException de) {
            Log.w("Jalrevik-Common", "JalrevikEventManager.registerPlayEvent - an error occurred " +
                "getting the play / device discovery events from the db", de);
        }
        
        // Created even when eventing is disabled; shutdown stops it only when eventing is enabled.
        eventTransmitter = new EventTransmitter(coreManager, dbManager);
        if (isEventingEnabled) {
            eventTransmitter.start();
        }
    }
    
    /**
     * Synchronized so two calls with the same key cannot both pass the containsKey check before
     * either reaches the put.
     */
    public synchronized void registerPlayEvent(final PlayItem playItem) {
        if (!isEventingEnabled) {
            Log.w("Jalrevik-Common", "JalrevikEventManager.registerPlayEvent - " +
                "eventing is not enabled, aborting");
            return;
        }
        
        // The key is the String hashCode of the source, player and node toString() values joined
        // together, so the same triple within a minute yields the same key and is dropped.
        final int hashKey = (playItem.getMediaSource().toString() + playItem.getMediaPlayer().toString() + playItem.getNode().toString()).hashCode();
        if (timeToLiveMap.containsKey(hashKey)) {
            Log.i("Jalrevik-Common", "JalrevikEventManager.registerPlayEvent - time-to-live map already " +
                "contains key - ignoring play event, hash key: " + hashKey);
            return;
        }
        
        final String jalrevikDomain;
        // Validated credentials use the stored domain id; otherwise the per-device unregistered
        // domain is used.
        if (PreferencesUtils.isCredentialsValidated(context)) {
            jalrevikDomain = PreferencesUtils.getDomainId(context);
        } else {
            jalrevikDomain = unregDomainId;
        }
        
        final Device mediaSource = playItem.getMediaSource();
        final Device mediaPlayer = playItem.getMediaPlayer();
        
        final String mediaSourceDomain;
        final String mediaTargetDomain;
        
        // Embedded source: own domain as source, Android media label as target. Shared source:
        // fixed "shift:media_source_domain" as source, own domain as target. Otherwise: own domain
        // as source, local media label as target.
        if (DeviceUtils.isDeviceEmbedded(mediaSource)) {
            mediaSourceDomain = jalrevikDomain;
            mediaTargetDomain = TARGET_ANDROID_MEDIA_SOURCE;
        } else {
            if (mediaSource.isShared()) {
                mediaSourceDomain = "shift:media_source_domain";
                mediaTargetDomain = jalrevikDomain;
            } else {
                mediaSourceDomain = jalrevikDomain;
                mediaTargetDomain = TARGET_LOCAL_MEDIA_SOURCE;
            }
        }
        
        final String mediaSourceUUID = mediaSource.getUUID();
        final String mediaSourceFriendlyName = mediaSource.getFriendlyName();
        final String mediaSourceManufacturer = mediaSource.getManufacturer();
        final String mediaSourceModelName = mediaSource.getModelName();
        final String mediaPlayerUUID = mediaPlayer.getUUID();
        final String mediaPlayerFriendlyName = mediaPlayer.getFriendlyName();
        final String mediaPlayerManufacturer = mediaPlayer.getManufacturer();
        final String mediaPlayerModelName = mediaPlayer.getModelName();
        final long timestamp = System.currentTimeMillis();
        // The played node is stored as DIDL XML generated by MediaUtils.
        final String itemXML = MediaUtils.generateDIDLFromNode(playItem.getNode());
        
        final PlayEvent playEvent = new PlayEvent(jalrevikDomain, uniqueDeviceId,
            customer, mediaSourceDomain, mediaSourceUUID, mediaSourceFriendlyName,
            mediaSourceManufacturer, mediaSourceModelName, mediaTargetDomain,
            mediaPlayerUUID, mediaPlayerFriendlyName, mediaPlayerManufacturer,
            mediaPlayerModelName, itemXML, timestamp);
        Log.i("Jalrevik-Common", "JalrevikEventManager.registerPlayEvent - play event: " + playEvent);
        
        try {
            dbManager.insertPlayEvent(playEvent);
        } catch (DatabaseException e) {
            Log.e("Jalrevik-Common", "JalrevikEventManager.registerPlayEvent - an error occurred " +
                "inserting the play event into the db, play event: " + playEvent, e);
            // Returns before the put, so a failed insert does not suppress a retry of the same
            // play within the minute.
            return;
        }
        
        // Entered only after a successful insert, starting the one-minute suppression window for
        // this key.
        timeToLiveMap.put(hashKey, hashKey, DEFAULT_DELAY_BETWEEN_IDENTICAL_EVENTS_MILLIS);
    }
    
    /**
     * Not synchronized and not deduplicated, so the same device found repeatedly produces one row
     * per call.
     */
    public void registerDeviceDiscovery(final Device device) {
        if (!isEventingEnabled) {
            Log.w("Jalrevik-Common", "JalrevikEventManager.registerDeviceDiscovery - " +
                "eventing is not enabled, aborting");
            return;
        }
        
        final String jalrevikDomain;
        if (PreferencesUtils.isCredentialsValidated(context)) {
            jalrevikDomain = PreferencesUtils.getDomainId(context);
        } else {
            jalrevikDomain = unregDomainId;
        }
        
        final String friendlyName = device.getFriendlyName();
        final String serialNumber = device.getSerialNumber();
        final String manufacturer = device.getManufacturer();
        final String modelName = device.getModelName();
        final String modelNumber = device.getModelNumber();
        final String modelDescription = device.getModelDescription();
        final long timestamp = System.currentTimeMillis();
        
        final DeviceDiscoveryEvent deviceDiscoveryEvent = new DeviceDiscoveryEvent(jalrevikDomain,
            friendlyName, serialNumber, manufacturer, modelName,
            modelNumber, modelDescription, timestamp);
        Log.i("Jalrevik-Common", "JalrevikEventManager.registerDeviceDiscovery " +
            "- device discovery event: " + deviceDiscoveryEvent);
        
        try {
            dbManager.insertDeviceDiscoveryEvent(deviceDiscoveryEvent);
        } catch (DatabaseException e) {
            Log.e("Jalrevik-Common", "JalrevikEventManager.registerDeviceDiscovery - an error " +
                "occurred inserting the device discovery event into the db, device discovery event: " + 
                deviceDiscoveryEvent, e);
        }
    }
    
    public void shutdown() {
        if (isEventingEnabled) {
            eventTransmitter.stop();
        }
        
        // Cleared without the class lock; a later getInstance then builds a new manager with its
        // own EventTransmitter.
        inst = null;
    }
    
    /**
     * Double-checked locking: the unlocked check avoids locking once built, and the locked recheck
     * stops two threads from both constructing; returns null if construction threw.
     */
    public static JalrevikEventManager getInstance(final Context context) {
        if (inst == null) {
            synchronized (JalrevikEventManager.class) {
                if (inst == null) {
                    try {
                        inst = new JalrevikEventManager(context);
                    } catch (Exception e) {
                        Log.e("Jalrevik-Common", "JalrevikEventManager.getInstance - an error " +
                            "occurred creating the jalrevik event manager", e);
                    }
                }
            }
        }
        
        return inst;
    }
    
}
