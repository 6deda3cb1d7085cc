/*
 * Runs the network client in standalone mode: device lookups, browsing and playback control are
 * forwarded to a UPnP client, while a cloud REST client and a poller keep virtualised devices in
 * step with cached shifts and channels. start registers the inherited internal listener on the
 * UPnP client and replays already known local sources and players to it; stop reverses this,
 * removes all virtualised devices and clears client listeners. Every cache hook from the base
 * class ends in checkPoller, which compares the caches with the virtualised device manager and
 * runs a cloud device poller only while they differ. Poller lifecycle, start, stop and listener
 * changes share the instance monitor.
 */
package com.jalrevik.android.app.service.net.client.standalone;

import android.content.Context;

import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.client.BaseNetworkClientImpl;
import com.jalrevik.android.app.service.net.client.rest.cloud.CloudRestClientImpl;
import com.jalrevik.android.app.service.net.upnp.JalrevikUPnPClient;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.VolumeInfo;

import java.util.Iterator;
import java.util.Set;

public final class StandaloneNetworkClientImpl extends BaseNetworkClientImpl {
    
    /**
     * Created once in the constructor around the same UPnP client, and handed to every poller, so
     * all pollers and checkPoller work against one set of virtualised devices.
     */
    private VirtualisedDeviceManager virtualisedDeviceManager;
    
    /**
     * Null until the first startPoller call; stopPoller sets it back to null after stopping it,
     * and startPoller replaces it with a new instance whenever it is null or not running.
     */
    private CloudDevicePoller cloudDevicePoller;
    /**
     * Held only by the two trigger methods, so a replay of sources and a replay of players never
     * interleave.
     */
    private Object mutex = new Object();
    
    public StandaloneNetworkClientImpl(Context context, String host, 
            int port, JalrevikUPnPClient upnpClient) throws Exception {
        super(context, host, port, true);
        // upnpClient and restClient are inherited fields assigned here, after super, so every
        // forwarding method below and the poller see these instances.
        this.upnpClient = upnpClient;
        virtualisedDeviceManager = new VirtualisedDeviceManager(upnpClient);        
        this.restClient = new CloudRestClientImpl(context, host, 
                port, upnpClient);
    }
    
    @Override
    public synchronized void start() throws JalrevikNetworkServiceException {
        super.start();
        Log.i("Jalrevik-NetService", "StandaloneNetworkClientImpl.start");
        // The listener must be registered before the replay so that devices reported by the UPnP
        // client later reach the same internal listener as the replayed ones.
        this.upnpClient.addMediaDeviceListener(internalMediaDeviceEventListener);
        try {
            
            // Sources are replayed before players; if the source replay throws, the player replay
            // is skipped too, because both share this try block.
            triggerNonEmbeddedMediaSourceEvents();            
            triggerNonEmbeddedMediaPlayerEvents();
            
        } catch (Exception e) {
            Log.e("Jalrevik-NetService",
                    "StandaloneNetworkClientImpl.start - " +
                    "an error occurred triggering the media source/player events", e);
        }
        // Set even when the replay failed, since that failure is only logged.
        isRunning = true;
    }
    
    @Override
    public synchronized void stop() throws JalrevikNetworkServiceException {
        super.stop();
        Log.i("Jalrevik-NetService", "StandaloneNetworkClientImpl.stop");
        // The listener is removed before teardown, so no new device events arrive while
        // virtualised devices are being removed.
        this.upnpClient.removeMediaDeviceListener(internalMediaDeviceEventListener); 
        tearDownVirtualisedDevices();
        // Clears the inherited client listener list; clients must add their listeners again after
        // a later start.
        this.clientMediaDeviceEventListeners.clear();
        Log.i("Jalrevik-NetService", "StandaloneNetworkClientImpl.stop - pause after tear down of virtualised devices...");
        // The two-second pause runs while the instance monitor is held, so other synchronized
        // calls such as checkPoller and listener changes wait until it ends; an interrupt ends the
        // pause early and is ignored.
        try{Thread.sleep(2000);} catch(InterruptedException e) {}
        isRunning = false;
    }
    
    @Override
    public void prepareForShutdown() {
        // Not synchronized, so it can reach the UPnP client even while stop is holding the monitor
        // during its pause.
        if(this.upnpClient != null) {
            this.upnpClient.prepareForShutdown();
        }
    }
    
    @Override
    public boolean isRunning() {
        return isRunning;
    }
    
    @Override
    public String toString() {
        return "[StandaloneNetworkClientImpl:isRunning=" + isRunning() + ",isShuttingDown=" + isShuttingDown + "]";
    }
    
    @Override
    public synchronized void addMediaDeviceEventListener(MediaDeviceEventListener listener) {
        super.addMediaDeviceEventListener(listener);
    }
    
    @Override
    public synchronized void removeMediaDeviceEventListener(MediaDeviceEventListener listener) {
        super.removeMediaDeviceEventListener(listener);
    }
    
    @Override
    public Set<Device> getEmbeddedMediaSources() throws JalrevikNetworkServiceException {
        return this.upnpClient.getEmbeddedMediaSources();
    }
    
    @Override
    public Set<Device> getEmbeddedMediaPlayers() throws JalrevikNetworkServiceException {
        return this.upnpClient.getEmbeddedMediaPlayers();
    }
    
    @Override
    public Set<Device> getNonEmbeddedMediaSources(boolean useCacheOnly) throws JalrevikNetworkServiceException {
            
        // Answered by the UPnP client's local sources; the flag is not read here.
        return this.upnpClient.getLocalMediaSources(); 
        
    }
    
    @Override
    public Device getMediaSource(String uuid, boolean useCacheOnly) throws JalrevikNetworkServiceException {
        // The embedded set is searched first, so a uuid present in both sets resolves to the
        // embedded device; the local set is searched only when the first lookup returns null, and
        // null comes back when neither matches.
        Device mediaSource = getMatchingDevice(uuid, this.upnpClient.getEmbeddedMediaSources());
        if(mediaSource == null) {
            mediaSource = getMatchingDevice(uuid, this.upnpClient.getLocalMediaSources());
        }
        return mediaSource;
    }
    
    @Override
    public Set<Device> getNonEmbeddedMediaPlayers(boolean useCacheOnly) throws JalrevikNetworkServiceException {
            
        return this.upnpClient.getLocalMediaPlayers(); 
        
    }
    
    @Override
    public Device getMediaPlayer(String uuid, boolean useCacheOnly) throws JalrevikNetworkServiceException {
        // Same order as getMediaSource: embedded players win over local ones with the same uuid,
        // and null is returned when neither set matches.
        Device mediaPlayer = getMatchingDevice(uuid, this.upnpClient.getEmbeddedMediaPlayers());
        if(mediaPlayer == null) {
            mediaPlayer = getMatchingDevice(uuid, this.upnpClient.getLocalMediaPlayers());
        }
        return mediaPlayer;
    }
    
    @Override
    public BrowseResponse browse(BrowseRequest browseRequest) throws JalrevikNetworkServiceException {
        return this.upnpClient.browse(browseRequest);
    }
    
    @Override
    public void addMediaPlayerEventListener(MediaPlayerEventListener listener) throws JalrevikNetworkServiceException {
        // Player listeners go straight to the UPnP client instead of the inherited listener list,
        // so stop does not clear them.
        this.upnpClient.addMediaPlayerEventListener(listener);
    }
    
    @Override
    public void removeMediaPlayerEventListener(MediaPlayerEventListener listener) {
        this.upnpClient.removeMediaPlayerEventListener(listener);
    }
    
    @Override
    public DeviceCapabilities getDeviceCapabilities(String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        return this.upnpClient.getDeviceCapabilities(mediaPlayerUUID);
    }
    
    @Override
    public void playMedia(String mediaPlayerUUID, String resourceURI,
            String metadata) throws JalrevikNetworkServiceException {
        this.upnpClient.playMedia(mediaPlayerUUID, resourceURI, metadata);
    }
    
    @Override
    public void resumeMedia(String mediaPlayerUUID)
            throws JalrevikNetworkServiceException {
        this.upnpClient.resumeMedia(mediaPlayerUUID);
    }
    
    @Override
    public void pauseMedia(String mediaPlayerUUID)
            throws JalrevikNetworkServiceException {
        this.upnpClient.pauseMedia(mediaPlayerUUID);
    }
    
    @Override
    public void stopMedia(String mediaPlayerUUID)
            throws JalrevikNetworkServiceException {
        this.upnpClient.stopMedia(mediaPlayerUUID);
    }
    
    @Override
    public void rewMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikNetworkServiceException {
        this.upnpClient.rewMedia(mediaPlayerUUID, seekMillis);
    }
    
    @Override
    public void ffMedia(String mediaPlayerUUID, int seekMillis) throws JalrevikNetworkServiceException {
        this.upnpClient.ffMedia(mediaPlayerUUID, seekMillis);
    }
    
    @Override
    public VolumeInfo getVolumeInfo(String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        return this.upnpClient.getVolumeInfo(mediaPlayerUUID);
    }
    
    @Override
    public void setVolume(String mediaPlayerUUID, int volume) throws JalrevikNetworkServiceException {
        this.upnpClient.setVolume(mediaPlayerUUID, volume);
    }
    
    @Override
    public PlayingResponse getPlayingResponse(String mediaPlayerUUID) throws JalrevikNetworkServiceException {
        return this.upnpClient.getPlayingResponse(mediaPlayerUUID);
    }
    
    @Override
    protected synchronized void onCurrentShiftsSetCache(Set<CurrentShift> currentShifts) {
        super.onCurrentShiftsSetCache(currentShifts);
        Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.onCurrentShiftsSetCache - currentShifts: " + DebugUtils.currentShiftCollectionAsString(currentShifts));
        checkPoller();
    }

    @Override
    protected synchronized void onCurrentShiftAddedToCache(CurrentShift currentShift) {
        super.onCurrentShiftAddedToCache(currentShift);
        Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.onCurrentShiftAddedToCache - currentShift: " + DebugUtils.currentShiftAsString(currentShift));
        checkPoller();
    }

    @Override
    protected synchronized void onCurrentShiftRemovedFromCache(CurrentShift currentShift) {
        super.onCurrentShiftRemovedFromCache(currentShift);
        Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.onCurrentShiftRemovedFromCache - currentShift: " + DebugUtils.currentShiftAsString(currentShift));
        checkPoller();
    }

    @Override
    protected synchronized void onCurrentChannelsSetCache(Set<ChannelMetadata> channelMetadatas) {
        super.onCurrentChannelsSetCache(channelMetadatas);
        Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.onCurrentChannelsSetCache - channelMetadatas: " + DebugUtils.channelMetadataCollectionAsString(channelMetadatas));
        checkPoller();
    }

    @Override
    protected synchronized void onCurrentChannelAddedToCache(ChannelMetadata channelMetadata) {
        super.onCurrentChannelAddedToCache(channelMetadata);
        Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.onCurrentChannelAddedToCache - channelMetadata: " + DebugUtils.channelMetadataAsString(channelMetadata));
        checkPoller();
    }

    @Override
    protected synchronized void onCurrentChannelRemovedFromCache(ChannelMetadata channelMetadata) {
        super.onCurrentChannelRemovedFromCache(channelMetadata);
        Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.onCurrentChannelRemovedFromCache - channelMetadata: " + DebugUtils.channelMetadataAsString(channelMetadata));
        checkPoller();
    }
    
    private synchronized void checkPoller() {
        
        // All four differences are computed from the inherited caches before the shutdown check,
        // so they are calculated even when the result is discarded.
        Set<String> missingShiftUUIDs = virtualisedDeviceManager.calculateMissingShiftUUIDs(currentShiftsCache);
        Set<String> redundantShiftUUIDs = virtualisedDeviceManager.calculateRedundantShiftUUIDs(currentShiftsCache);
        Set<String> missingChannelIDs = virtualisedDeviceManager.calculateMissingChannelIDs(currentChannelsCache);
        Set<String> redundantChannelIDs = virtualisedDeviceManager.calculateRedundantChannelIDs(currentChannelsCache);
        
        // During shutdown nothing is started or stopped; a running poller keeps running until stop
        // tears it down.
        if(isShuttingDown) {
            Log.w("Jalrevik-NetService", "StandaloneNetworkClientImpl.checkPoller - network client is shutting down, aborting callback post connect");
        } else if(missingShiftUUIDs.isEmpty() && redundantShiftUUIDs.isEmpty() && 
                missingChannelIDs.isEmpty() && redundantChannelIDs.isEmpty()) {
            Log.i("Jalrevik-NetService", "StandaloneNetworkClientImpl.checkPoller - no missing/redundant device UUIDs / channel IDs - do nothing");
            if(isPollerRunning()) {
                stopPoller();
            }
        } else {
            if(isPollerRunning()) {
                Log.i("Jalrevik-NetService", "StandaloneNetworkClientImpl.checkPoller - " +
                "missing/redundant device UUIDs / channel IDs - poller already running...");    
            } else {
                Log.i("Jalrevik-NetService", "StandaloneNetworkClientImpl.checkPoller - " +
                "missing/redundant device UUIDs / channel IDs - poller not running, starting...");
                startPoller();
            }
        }
    }    
    
    private synchronized void tearDownVirtualisedDevices() {
        // The poller holds the same virtualised device manager, so it is stopped before the
        // manager's devices are removed.
        stopPoller();
        virtualisedDeviceManager.removeAllVirtualisedDevices();
    }
    
    private synchronized boolean isPollerRunning() {
        // A poller that exists but has stopped counts as not running, which lets checkPoller start
        // a fresh one.
        return cloudDevicePoller != null && cloudDevicePoller.isRunning();
    }
    
    private synchronized void startPoller() {
        // Repeats the shutdown guard so any caller of startPoller, not only checkPoller, cannot
        // create a poller during shutdown.
        if(!isShuttingDown) {
            if(cloudDevicePoller == null || (cloudDevicePoller != null && !cloudDevicePoller.isRunning())) {
                Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.startPoller - poller is not running, starting...");
                // A new poller is built on each start and given the current REST client, UPnP
                // client, manager and both cache sets.
                cloudDevicePoller = new CloudDevicePoller(restClient, upnpClient, virtualisedDeviceManager, currentShiftsCache, currentChannelsCache);
                cloudDevicePoller.start();
            }
        }
    }
    
    private synchronized void stopPoller() {
        // A poller that exists but is not running is left in place; startPoller then replaces it.
        if(cloudDevicePoller != null && cloudDevicePoller.isRunning()) {
            Log.d("Jalrevik-NetService", "StandaloneNetworkClientImpl.stopPoller - poller is running, stopping...");
            cloudDevicePoller.stop();
            cloudDevicePoller = null;    
        }
    }
        
    /**
     * Replays every local media source to the internal listener as if it had just been discovered.
     * If one callback throws, the remaining sources are skipped. Any failure is rethrown as
     * JalrevikNetworkServiceException.
     */
    private void triggerNonEmbeddedMediaSourceEvents() throws JalrevikNetworkServiceException {
        try {
            synchronized(mutex) {            
                Set<Device> mediaSources = getNonEmbeddedMediaSources(false);            
                Iterator<Device> iter = mediaSources.iterator();
                while(iter.hasNext()) {
                    internalMediaDeviceEventListener.onMediaSourceDiscovered(iter.next());
                }
            }
        } catch (Exception e) {
            throw new JalrevikNetworkServiceException("An error occurred triggering media source events", e);
        }
    }
    
    /**
     * Replays every local media player to the internal listener as if just discovered; one
     * throwing callback skips the rest, and any failure is rethrown wrapped in
     * JalrevikNetworkServiceException.
     */
    private void triggerNonEmbeddedMediaPlayerEvents() throws JalrevikNetworkServiceException {    
        try {
            synchronized(mutex) {            
                // Fetched while mutex is held, so the set replayed is the one read inside this
                // locked region.
                Set<Device> mediaPlayers = getNonEmbeddedMediaPlayers(false);
                Iterator<Device> iter = mediaPlayers.iterator();
                while(iter.hasNext()) {
                    internalMediaDeviceEventListener.onMediaPlayerDiscovered(iter.next());
                }
            }
        } catch (Exception e) {
            throw new JalrevikNetworkServiceException("An error occurred triggering media player events", e);
        }
    }
    
}
