/*
 * Connects this device to a master. Devices embedded locally come from the UPnP client, while
 * non-embedded media sources and players, browsing of non-embedded sources, and the player-control
 * calls go through a MasterRestClientImpl. Two synchronized, insertion-ordered sets cache the
 * non-embedded sources and players. The same set objects are passed to the REST client. They are
 * refilled by a background fetch after start() and by any lookup made with useCacheOnly false.
 * start(), stop() and the media-device listener add and remove all lock on this object, so
 * listener changes made through them never interleave with start or stop.
 */
package com.jalrevik.android.app.service.net.client.master;

import android.content.Context;

import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.client.BaseNetworkClientImpl;
import com.jalrevik.android.app.service.net.client.rest.master.MasterRestClientImpl;
import com.jalrevik.android.app.service.net.http.JalrevikHttpServer;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.VolumeInfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MasterNetworkClientImpl extends BaseNetworkClientImpl {

    /**
     * Kept only for toString() output in this class.
     */
    private Device jalrevikMasterDevice;
    /**
     * Last known non-embedded media sources. This reference is the one returned to callers who ask
     * for cache-only results.
     */
    private Set<Device> mediaSourcesNonEmbeddedCache;
    private Set<Device> mediaPlayersNonEmbeddedCache;
    /**
     * Taken only around the discovery notification loops in the two pre-population methods. It is
     * always acquired while the matching cache lock is already held, so any new code should keep
     * the order cache lock first, then mutex.
     */
    private Object mutex = new Object();
    
    public MasterNetworkClientImpl(final Context context,
            final String callbackHost, final int callbackPort,
            final JalrevikUPnPClient upnpClient,
            final JalrevikHttpServer httpServer,
            final Device jalrevikMasterDevice) throws Exception {
        super(context, callbackHost, callbackPort, false);
        // upnpClient is an inherited field. It must be set before start(), because the embedded
        // lookups and prepareForShutdown() read it.
        this.upnpClient = upnpClient;
        this.jalrevikMasterDevice = jalrevikMasterDevice;
        // Collections.synchronizedSet locks on the set itself, so synchronized(cache) blocks make
        // clear-and-refill atomic against single calls on the set. LinkedHashSet keeps devices in
        // the order the REST client returned them.
        this.mediaSourcesNonEmbeddedCache = Collections.synchronizedSet(new LinkedHashSet<Device>());
        this.mediaPlayersNonEmbeddedCache = Collections.synchronizedSet(new LinkedHashSet<Device>());
        // Every cast of restClient to MasterRestClientImpl below relies on this assignment, and
        // holds only as long as restClient is not replaced. The two caches are passed by
        // reference, so this class and the REST client work on the same two set objects.
        this.restClient = new MasterRestClientImpl(context, callbackHost, callbackPort, upnpClient, httpServer,
                mediaSourcesNonEmbeddedCache, mediaPlayersNonEmbeddedCache);
    }


    @Override
    public synchronized void start() throws JalrevikNetworkServiceException {
        super.start();
        Log.i("Jalrevik-NetService", "MasterNetworkClientImpl.start");
        ((MasterRestClientImpl)restClient).addMediaDeviceEventListener(internalMediaDeviceEventListener);
        // The network calls run off the caller's thread, so start() returns before the master has
        // answered.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    ((MasterRestClientImpl)restClient).registerMediaDeviceCallbacks();
                    prePopulateNonEmbeddedMediaSourcesCache();
                    prePopulateNonEmbeddedMediaPlayersCache();
                } catch (Exception e) {
                    // A startup failure is only logged. start() has already returned, and the
                    // client still reports running with possibly empty caches.
                    Log.e("Jalrevik-NetService", "MasterNetworkClientImpl.start - an error occurred making the calls to the master at startup", e);
                }
            }
        }).start();
        // Set as soon as the thread is launched, not when the master calls succeed.
        isRunning = true;
    }

    
    @Override
    public synchronized void stop() throws JalrevikNetworkServiceException {
        super.stop();
        Log.i("Jalrevik-NetService", "MasterNetworkClientImpl.stop");
        ((MasterRestClientImpl)restClient).removeMediaDeviceEventListener(internalMediaDeviceEventListener);
        // Drops every client listener, so callers must add theirs again after a later start().
        clientMediaDeviceEventListeners.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    ((MasterRestClientImpl)restClient).unregisterMediaDeviceCallbacks();
                } catch (Exception e) {
                    Log.e("Jalrevik-NetService", "MasterNetworkClientImpl.stop - an error occurred making the calls to the master at shutdown", e);
                }
            }
        }).start();
        isRunning = false;
    }
    
    
    @Override
    public void prepareForShutdown() {
        // Guards against a null UPnP client. Otherwise this method does nothing.
        if (upnpClient != null) {
            upnpClient.prepareForShutdown();
        }
    }
    
    
    @Override
    public boolean isRunning() {
        return isRunning;    
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[MasterNetworkClientImpl:");
        builder.append("isRunning=");
        builder.append(isRunning());
        builder.append(",");
        builder.append("isShuttingDown=");
        builder.append(isShuttingDown);
        builder.append(",");
        builder.append("jalrevikMasterDevice=");
        builder.append(DebugUtils.deviceAsString(jalrevikMasterDevice));
        builder.append("]");
        return builder.toString();
    }
    
    
    @Override
    public synchronized void addMediaDeviceEventListener(final MediaDeviceEventListener listener) {
        super.addMediaDeviceEventListener(listener);
    }
    
    
    @Override
    public synchronized void removeMediaDeviceEventListener(final MediaDeviceEventListener listener) {
        super.removeMediaDeviceEventListener(listener);
    }
    

    @Override
    public Set<Device> getEmbeddedMediaSources() throws JalrevikNetworkServiceException {
        // Embedded devices are never cached here. Each call asks the UPnP client.
        return upnpClient.getEmbeddedMediaSources();
    }
    
    
    @Override
    public Set<Device> getEmbeddedMediaPlayers() throws JalrevikNetworkServiceException {
        return upnpClient.getEmbeddedMediaPlayers();
    }

    
    @Override
    public Set<Device> getNonEmbeddedMediaSources(final boolean useCacheOnly) throws JalrevikNetworkServiceException {
        Set<Device> mediaSources = null;
        // Returns the live cache set itself, not a copy. A caller iterating it should hold
        // synchronized(set), and will see later refreshes.
        if (useCacheOnly) {
            mediaSources = mediaSourcesNonEmbeddedCache;
        } else {
            // A network round trip to the master. Its result also replaces the whole cache, so a
            // device the master no longer reports disappears from the cache.
            mediaSources = restClient.getMediaSources();
            synchronized(mediaSourcesNonEmbeddedCache) {
                mediaSourcesNonEmbeddedCache.clear();
                mediaSourcesNonEmbeddedCache.addAll(mediaSources);
            }
        }                
        return mediaSources;
    }
    
    
    @Override
    public Device getMediaSource(String mediaSourceUUID, boolean useCacheOnly) throws JalrevikNetworkServiceException {
        // Embedded devices are checked first, so an embedded device wins when both sets hold the
        // same UUID. The result is null if neither set matches. With useCacheOnly true, no REST
        // call is made.
        Device mediaSource = getMatchingDevice(mediaSourceUUID, upnpClient.getEmbeddedMediaSources());
        if (mediaSource == null) {
            mediaSource = getMatchingDevice(mediaSourceUUID, getNonEmbeddedMediaSources(useCacheOnly));
        }
        return mediaSource;
    }
    

    @Override
    public Set<Device> getNonEmbeddedMediaPlayers(final boolean useCacheOnly) throws JalrevikNetworkServiceException {
        Set<Device> mediaPlayers = null;
        if (useCacheOnly) {
            mediaPlayers = mediaPlayersNonEmbeddedCache;
        } else {
            mediaPlayers = restClient.getMediaPlayers();
            synchronized(mediaPlayersNonEmbeddedCache) {
                mediaPlayersNonEmbeddedCache.clear();
                mediaPlayersNonEmbeddedCache.addAll(mediaPlayers);
            }
        }        
        return mediaPlayers;
    }
    
    
    @Override
    public Device getMediaPlayer(String mediaPlayerUUID, boolean useCacheOnly) throws JalrevikNetworkServiceException {
        // Same lookup order as getMediaSource: embedded players first, then the non-embedded
        // players, cached or freshly fetched.
        Device mediaPlayer = getMatchingDevice(mediaPlayerUUID, upnpClient.getEmbeddedMediaPlayers());
        if (mediaPlayer == null) {
            mediaPlayer = getMatchingDevice(mediaPlayerUUID, getNonEmbeddedMediaPlayers(useCacheOnly));
        }
        return mediaPlayer;
    }
    

    @Override
    public BrowseResponse browse(final BrowseRequest browseRequest) throws JalrevikNetworkServiceException {
        BrowseResponse browseResponse;
        // browseRequest must be non-null, and the routing depends only on its media source.
        final Device mediaSource = browseRequest.getMediaSource();
        // Always use the jalrevik master to perform the browse operation except for embedded media sources.
        if (DeviceUtils.isDeviceEmbedded(mediaSource)) {
            browseResponse = upnpClient.browse(browseRequest);
        } else {
            browseResponse = ((MasterRestClientImpl)restClient).browse(browseRequest);
        }
        return browseResponse;
    }
    
    
    @Override
    public void addMediaPlayerEventListener(MediaPlayerEventListener eventListener) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).addMediaPlayerEventListener(eventListener);
    }
    
    
    @Override
    public void removeMediaPlayerEventListener(MediaPlayerEventListener eventListener) {
        ((MasterRestClientImpl)restClient).removeMediaPlayerEventListener(eventListener);
    }
    

    @Override
    public DeviceCapabilities getDeviceCapabilities(final String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        return ((MasterRestClientImpl)restClient).getDeviceCapabilities(mediaPlayerUUID);
    }


    @Override
    public void playMedia(final String mediaPlayerUUID, final String resourceURI, final String metadata) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).playMedia(mediaPlayerUUID, resourceURI, metadata);
    }
    

    @Override
    public void resumeMedia(final String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).resumeMedia(mediaPlayerUUID);
    }
    

    @Override
    public void pauseMedia(final String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).pauseMedia(mediaPlayerUUID);
    }
    

    @Override
    public void stopMedia(final String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).stopMedia(mediaPlayerUUID);
    }

    
    @Override
    public void rewMedia(final String mediaPlayerUUID, final int seekMillis) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).rewMedia(mediaPlayerUUID, seekMillis);
    }
    
    
    @Override
    public void ffMedia(final String mediaPlayerUUID, final int seekMillis) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).ffMedia(mediaPlayerUUID, seekMillis);
    }

    
    @Override
    public VolumeInfo getVolumeInfo(final String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        return ((MasterRestClientImpl)restClient).getVolumeInfo(mediaPlayerUUID);
    }
    

    @Override
    public void setVolume(final String mediaPlayerUUID, final int volume) throws JalrevikNetworkServiceException {
        ((MasterRestClientImpl)restClient).setVolume(mediaPlayerUUID, volume);
    }
    
    
    @Override
    public PlayingResponse getPlayingResponse(final String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        return ((MasterRestClientImpl)restClient).getPlayingResponse(mediaPlayerUUID);
    }

   
    /**
     * Fills the source cache, then reports every fetched source as discovered through the internal
     * listener. The loop walks the fetched set rather than the cache, so the notifications cannot
     * race with a concurrent cache refresh.
     */
    private void prePopulateNonEmbeddedMediaSourcesCache() throws JalrevikNetworkServiceException {
        try {  
            final Set<Device> mediaSources = restClient.getMediaSources();
            // The cache lock is held across the notifications. A cache-only reader synchronizing
            // on the set waits until every discovery callback has returned.
            synchronized (mediaSourcesNonEmbeddedCache) {
                mediaSourcesNonEmbeddedCache.clear();
                mediaSourcesNonEmbeddedCache.addAll(mediaSources);
                Log.d("Jalrevik-NetService", "MasterNetworkClientImpl.prePopulateNonEmbeddedMediaSourcesCache.run - media sources cache: " + DebugUtils.deviceCollectionAsString(mediaSourcesNonEmbeddedCache));
                // Notify listeners of all the media sources discovered.
                synchronized(mutex) {
                    for (final Device mediaSource : mediaSources) {
                        internalMediaDeviceEventListener.onMediaSourceDiscovered(mediaSource);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a JalrevikNetworkServiceException from the REST call, is
            // rewrapped with this message. The original is kept as the cause.
            throw new JalrevikNetworkServiceException("An error occurred pre-populating the media source cache", e);
        }
    }


    /**
     * Same steps as the source version for players, except the cache contents are not logged.
     */
    private void prePopulateNonEmbeddedMediaPlayersCache() throws JalrevikNetworkServiceException {
        try {
            final Set<Device> mediaPlayers = restClient.getMediaPlayers();
            synchronized (mediaPlayersNonEmbeddedCache) {
                mediaPlayersNonEmbeddedCache.clear();
                mediaPlayersNonEmbeddedCache.addAll(mediaPlayers);
                // Notify listeners of all the media players discovered.
                synchronized(mutex) {
                    for (final Device mediaPlayer : mediaPlayers) {
                        internalMediaDeviceEventListener.onMediaPlayerDiscovered(mediaPlayer);
                    }
                }
            }
        } catch (Exception e) {
            throw new JalrevikNetworkServiceException("An error occurred pre-populating the media players cache", e);
        }
    }


}
