package com.jalrevik.android.app.service.net.upnp;

import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.source.virtual.VirtualMediaSourceUPnPDevice;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.UserResponse;
import com.jalrevik.control.api.common.type.VolumeInfo;

import java.util.Set;

/**
 * A UPnP client implementation which controls the devices retrieved from the
 * UPnP service
 */
public interface JalrevikUPnPClient {

  /**
   * Prepare the UPnP client for shutdown
   */
  public void prepareForShutdown();

  /**
   * Start the UPnP service that is responsible for client/device discovery
   * by creating a UPnP service and binding it
   * 
   * @throws JalrevikNetworkServiceException in the event that the UPnP service fails to start
   * @see #stop()
   */
  public void start() throws JalrevikNetworkServiceException;
  
  /**
   * Stop the UPnP service that is responsible for client/device discovery by clearing the device
   * lists and unbinding from the UPnP service
   * 
   * @throws JalrevikNetworkServiceException in the event that the UPnP service fails to stop
   * @see #start()
   */
  public void stop() throws JalrevikNetworkServiceException;
  
  /**
   * Return whether the UPnP service responsible for client device discovery is running
   * 
   * @return <code>true</code> if and only if the UPnP service is in a running state and has not
   * been told to stop
   */
  public boolean isRunning();
  
  /**
   * Re-add the embedded media source to the UPnP network
   */
  public void reAddMediaSource();
  
  /**
   * Register a UPnP listener for error and progress events of an ongoing media player
   * 
   * @param mediaPlayerEventListener the listener to register for the player events
   * @throws JalrevikNetworkServiceException if there is a problem registering the media player event
   * listener
   */
  public void addMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener)
    throws JalrevikNetworkServiceException;
  
  /**
   * Unregister a UPnP listener for error and progress events of an ongoing media player
   * @param mediaPlayerEventListener the listener to unregister for the player events
   */
  public void removeMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener);
  
  /**
   * Add a virtualised local device to the UPnP network
   * 
   * @param jalrevikMasterId the virtualised Jalrevik master's id
   * @param device the virtualised local device that should be added to the UPnP network
   * @param playingDeviceId the currently playing virtualised device
   * @throws JalrevikNetworkServiceException if there is currently a virtualised device with the same
   * id as the UPnP device to be added
   */
  public void addVirtualisedDevice(
    String jalrevikMasterId, VirtualMediaSourceUPnPDevice device, Device playingDeviceId)
      throws JalrevikNetworkServiceException;
  
  /**
   * Remove an existing virtualised local device from the UPnP network
   * 
   * @param deviceId the id of the virtualised local device that should be removed from the UPnP
   * network
   * @throws JalrevikNetworkServiceException if there is no currently a virtualised device with the
   * same id as the UPnP device to be revoved
   */
  public void removeVirtualisedDevice(String deviceId) throws JalrevikNetworkServiceException;
  
  /**
   * Remove all virtualised local devices from the UPnP network
   */
  public void removeAllVirtualisedDevices();

  /**
   * Add a UPnP listener for receiving callbacks whenever a Jalrevik master device is
   * discovered/lost
   * 
   * @param jalrevikMasterDeviceListener the listener to register for the Jalrevik master device events
   */
  public void addJalrevikMasterDeviceListener(JalrevikMasterDeviceListener jalrevikMasterDeviceListener);
  
  /**
   * Remove an existing UPnP listener for receiving callbacks whenever a Jalrevik master device is
   * discovered/lost
   * 
   * @param jalrevikMasterDeviceListener the listener to unregister for the Jalrevik master device
   * events
   */
  public void removeJalrevikMasterDeviceListener(
    JalrevikMasterDeviceListener jalrevikMasterDeviceListener);
  
  /**
   * Add a UPnP listener for receiving callbacks whenever an unregistered Jalrevik master device is
   * discovered/lost (i.e. all those discovered devices which have not been registered by
   * the owner of the Jalrevik account by the Jalrevik platform)
   * 
   * @param listener the listener to register for the unregistered Jalrevik master
   * events
   */
  public void addUnregisteredJalrevikMasterDeviceListener(UnregisteredJalrevikMasterDeviceListener listener);
  
  /**
   * Remove a UPnP listener for receiving callbacks whenever an unregistered Jalrevik master device is
   * discovered/lost
   * 
   * @param listener the listener to unregister for the unregistered Jalrevik master device events
   */
  public void removeUnregisteredJalrevikMasterDeviceListener(
    UnregisteredJalrevikMasterDeviceListener listener);
  
  /**
   * Add a UPnP listener for receiving callbacks whenever local media players are
   * discovered/lost
   * 
   * @param mediaPlayerDeviceListener the listener to register for the media player device events
   */
  public void addMediaDeviceListener(MediaDeviceEventListener mediaPlayerDeviceListener);
  
  /**
   * Remove an existing UPnP listener for receiving callbacks whenever local media players are
   * discovered/lost
   * 
   * @param mediaPlayerDeviceListener the listener to unregister for the media player device events
   */
  public void removeMediaDeviceListener(MediaDeviceEventListener mediaPlayerDeviceListener);
  
  /**
   * Get the set of local media players
   * 
   * @return the set of local media players
   */
  public Set<Device> getLocalMediaPlayers() throws JalrevikNetworkServiceException;
  
  /**
   * Get the set of local media sources
   * 
   * @return the set of local media sources
   */
  public Set<Device> getLocalMediaSources() throws JalrevikNetworkServiceException;
  
  /**
   * Get the set of embedded media players
   * 
   * @return the set of embedded media players
   */
  public Set<Device> getEmbeddedMediaPlayers() throws JalrevikNetworkServiceException;
  
  /**
   * Get the set of embedded media sources
   * 
   * @return the set of embedded media sources
   */
  public Set<Device> getEmbeddedMediaSources() throws JalrevikNetworkServiceException;
  
  /**
   * Get the set of discovered unregistered Jalrevik master devices
   * 
   * @return the set of unregistered Jalrevik master devices
   * @see #addUnregisteredJalrevikMasterDeviceListener(UnregisteredJalrevikMasterDeviceListener)
   */
  public Set<Device> getUnregisteredJalrevikMasterDevices() throws JalrevikNetworkServiceException;
    
  /**
   * Get the current volume of the given player ID
   * 
   * @param playerId the player's id to retrieve the volume for
   * @throws JalrevikNetworkServiceException if there was a network error communicating with the player
   */
  public VolumeInfo getVolumeInfo(String playerId) throws JalrevikNetworkServiceException;
  
  /**
   * Set the volume of the given player ID to the given volume
   * 
   * @param playerId the player's id to set the volume for
   * @param volume the volume to set
   * @throws JalrevikNetworkServiceException if there was a network error communicating with the player
   */
  public void setVolume(String playerId, int volume) throws JalrevikNetworkServiceException;
  
  /**
   * Play an item on a given source device to a given player device
   * 
   * @param playerId the ID of the player to play the media on
   * @param mediaUrl the URL of the media to play
   * @param metaData the meta-data of the item to play
   * @throws JalrevikNetworkServiceException if there was a problem playing the media on the player
   */
  public void playMedia(String playerId, String mediaUrl, String metaData)
    throws JalrevikNetworkServiceException;
  
  /**
   * Stop an item from playing on the given player device
   * 
   * @param playerId the ID of the player to stop playing media
   * @throws JalrevikNetworkServiceException if there was a problem stopping media playback on the 
   * player
   */
  public void stopMedia(String playerId) throws JalrevikNetworkServiceException;
  
  /**
   * Pause the media currently play on the given player device
   * 
   * @param playerId the ID of the player to pause media playback
   * @throws JalrevikNetworkServiceException if there was a problem pausing media playback on the 
   * player
   */
  public void pauseMedia(String playerId) throws JalrevikNetworkServiceException;
  
  /**
   * Resume the media currently play on the given player device
   * 
   * @param playerId the ID of the player to resume media playback
   * @throws JalrevikNetworkServiceException if there was a problem resuming media playback on the 
   * player
   */
  public void resumeMedia(String playerId) throws JalrevikNetworkServiceException;
  
  /**
   * FF the media currently play on the given player device by the given number of seconds
   * 
   * @param playerId the ID of the player to FF media playback
   * @param seconds the number of seconds to seek forward
   * @throws JalrevikNetworkServiceException if there was a problem seeking media on the player
   */
  public void ffMedia(String playerId, int seconds) throws JalrevikNetworkServiceException;
  
  /**
   * REW the media currently play on the given player device by the given number of seconds
   * 
   * @param playerId the ID of the player to REW media playback
   * @param seconds the number of seconds to seek backward
   * @throws JalrevikNetworkServiceException if there was a problem seeking media on the player
   */
  public void rewMedia(String playerId, int seconds) throws JalrevikNetworkServiceException;
  
  /**
   * Setup the given Jalrevik master device by assigning the device to the user with the given username
   * and password
   * 
   * @param device the Jalrevik master device to setup
   * @param username the username of the user to assign the device to
   * @param password the password of the user to assign the device to
   * @param email the email address of the user to assign the device to if a new user is
   * being created
   * @throws JalrevikNetworkServiceException if an exception occurred while setting up the Jalrevik
   * master device
   */
  public UserResponse registerUnregisteredJalrevikMasterDevice(
    Device device, String username, String password, String email) throws JalrevikNetworkServiceException;
  
  /**
   * Browse a device's content with the given browse request
   * 
   * @param browseRequest the browse request to perform
   * @return the response of the browse request
   */
  public BrowseResponse browse(BrowseRequest browseRequest)
    throws JalrevikNetworkServiceException;
  
  /**
   * Get the best Jalrevik master device to use initially when no Jalrevik master device is being played
   * or synced
   * 
   * @return the best Jalrevik master device to use 
   */
  public Device getBestJalrevikMasterDevice() throws JalrevikNetworkServiceException;
  
  
  /**
   * Get the capabilities of the device with the given id. Throws JalrevikNetworkServiceException if
   * the capabilities cannot be retrieved for that device.
   */
  public DeviceCapabilities getDeviceCapabilities(String deviceId) throws JalrevikNetworkServiceException;
  
  /**
   * Get what the device with the given id is currently playing. Throws
   * JalrevikNetworkServiceException if the response cannot be retrieved for that device.
   */
  public PlayingResponse getPlayingResponse(String deviceId) throws JalrevikNetworkServiceException;
}
