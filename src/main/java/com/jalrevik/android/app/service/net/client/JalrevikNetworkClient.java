package com.jalrevik.android.app.service.net.client;

import com.jalrevik.android.app.common.event.DeviceDiscoveryEvent;
import com.jalrevik.android.app.common.event.PlayEvent;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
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

/**
 * <p>
 * API for the Network Service so a Network Service Client can connect to it. There
 * are explicit methods for a client to decide if it needs to be a client of the common Network Service. 
 * Different methods must be invoked by each client depending on if the JalrevikNetworkClient is running on a JalrevikMobileDevice 
 * or a JalrevikMasterDevice.
 * </p>
 */
public interface JalrevikNetworkClient
{
	/**
	 * Starts this Network Client.
	 * 
	 * @throws JalrevikNetworkServiceException if the Network Service Client Manager encounters an unrecoverable error
	 */
	public void start() throws JalrevikNetworkServiceException;
	
	/**
	 * Stop this Network Service Client.
	 * 
	 * @throws JalrevikNetworkServiceException if an error occurred stopping this Network Service
	 */
	public void stop() throws JalrevikNetworkServiceException;
	
	/**
	 * Prepares this jalrevikNetworkClient service for shutdown so that it can release its resources.
	 */
	public void prepareForShutdown();
	
	/**
	 * Returns true is this jalrevikNetworkClient service is currently running.
	 * @return true is this jalrevikNetworkClient service is currently running.
	 */
	public boolean isRunning();
		
	/**
	 * Sends a message to the jalrevikNetworkClient service to login to the Jalrevik API. Blocks until a login response is returned
	 * or an error occurs. After a login is achieved the authToken is inserted into all jalrevikNetworkClient
	 * service instances.
	 * 
	 * @param userName the user's username
	 * @param passwordHash the user's password hash
	 * @param deviceId the id of the Jalrevik Mobile Device doing the login
	 * @return the Jalrevik API UserResponse which contains data about the user.
	 * @throws JalrevikNetworkServiceException if an error occurred while trying to login.
	 */
	public UserResponse login(String userName, String passwordHash, String deviceId) throws JalrevikNetworkServiceException;
	
	/**
	 * Registers a unregistered Jalrevik master device so that it becomes the property of a Jalrevik user. Blocks
	 * until the Jalrevik master device has been successfully registered. 
	 * 
	 * @param device the unregistered Jalrevik master devices to register.
	 * @param userName the user's username
	 * @param passwordHash the user's password hash
	 * @param deviceName the name of the device given from the UI
	 * @return the Jalrevik API UserResponse which contains data about the user.
	 * @throws JalrevikNetworkServiceException if an error occurred while trying to register the unregistered Jalrevik master device
	 */
	public UserResponse registerUnregisteredJalrevikMasterDevice(Device device, String userName, String passwordHash, String deviceName) throws JalrevikNetworkServiceException;
	
	/**
	 * Registers a new user using the REST API.
	 * 
	 * @param email the users's email address.
	 * @param passwordHashed the user's password hash
	 * @param userName the user's username.
	 * @param newsAndOffers include if user wants to receive news and offers
	 * @return the Jalrevik API UserResponse which contains data about the user.
	 * @throws JalrevikNetworkServiceException if an error occurred while trying to register a user.
	 */
	public UserResponse register(String email, String passwordHashed, String userName, String newsAndOffers, boolean tapastryApp) throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a list of Jalrevik Master Devices that have not been registered with the Jalrevik API.
	 * 
	 * @return a list of Jalrevik Master Devices that have not been registered with the Jalrevik API.
	 * @throws JalrevikNetworkServiceException if an error occurred while trying to retrieve unregistered Jalrevik Master Devices
	 */
	public Set<Device> getUnregisteredJalrevikMasterDevices() throws JalrevikNetworkServiceException;
	
	/**
	 * De-registers the event listener from the set of registered event listeners, so no more events are received 
	 * from this service for that event listener.
	 * 
	 * @param mediaPlayerEventListener the event listener to get events dispatched asynchronously.
	 */
	public void removeMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener);
	
	/**
	 * Registers the event listener in the set of registered event listeners.
	 * 
	 * @param mediaPlayerEventListener the event listener to get events dispatched asynchronously.
	 */
	public void addMediaPlayerEventListener(MediaPlayerEventListener mediaPlayerEventListener) throws JalrevikNetworkServiceException;
	
	/**
	 * De-registers the event listener from the set of registered event listeners, so no more events are received 
	 * from this service for that event listener.
	 * 
	 * @param mediaDeviceEventListener the event listener to get events dispatched asynchronously.
	 */
	public void removeMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener);
	
	/**
	 * Registers the event listener in the set of registered event listeners.
	 * 
	 * @param mediaDeviceEventListener the event listener to get events dispatched asynchronously.
	 */
	public void addMediaDeviceEventListener(MediaDeviceEventListener mediaDeviceEventListener);
	
	/**
	 * Gets a set of non-embedded media sources that are associated to the user with the Jalrevik API.
	 * 
	 * @param includeUnregistered if true, unregistered discovered devices will be included
	 * @return the set of non-embedded media devices associated to the user with the Jalrevik API.
	 * @throws JalrevikNetworkServiceException if an error occurred getting a list of non-embedded media devices from the Jalrevik API
	 */
	public Set<Device> getNonEmbeddedMediaSources(boolean includeUnregistered) throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a set of embedded media sources that are associated to the user with the Jalrevik API.
	 * 
	 * @return the set of embedded media devices associated to the user with the Jalrevik API.
	 * @throws JalrevikNetworkServiceException if an error occurred getting a list of embedded media devices from the Jalrevik API
	 */
	public Set<Device> getEmbeddedMediaSources() throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a set of Non Embedded media players that are associated to the user with the Jalrevik API.
	 * 
	 * @param includeUnregistered if true, unregistered discovered devices will be included
	 * @return the set of non-embedded media player associated to the user with the Jalrevik API.
	 * @throws JalrevikNetworkServiceException if an error occurred getting a list of non-embedded media player from the Jalrevik API
	 */
	public Set<Device> getNonEmbeddedMediaPlayers(boolean includeUnregistered) throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a set of embedded media player that are associated to the user with the Jalrevik API.
	 * 
	 * @return the set of embedded media players associated to the user with the Jalrevik API.
	 * @throws JalrevikNetworkServiceException if an error occurred getting a list of embedded media player from the Jalrevik API
	 */
	public Set<Device> getEmbeddedMediaPlayers() throws JalrevikNetworkServiceException;
	
	/**
	 * Gets the media sources the user has registered.
	 * @return the response set of media sources for the user.
	 * @throws JalrevikNetworkServiceException if the Jalrevik API REST call was not successful.
	 */
	public ShiftingResponse getRemoteSourcePlaces() throws JalrevikNetworkServiceException;
	
	/**
	 * Gets the media targets the user has registered.
	 * @return the response set of media targets for the user.
	 * @throws JalrevikNetworkServiceException if the Jalrevik API REST call was not successful.
	 */
	public ShiftingResponse getRemoteTargetPlaces() throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a volume info structure for the specified media device id.
	 * 
	 * @param deviceId the id of the device get the volume info data.
	 * @return the returned volume info.
	 * @throws JalrevikNetworkServiceException if an error occurred fetching the volume info.
	 */
	public VolumeInfo getVolumeInfo(String deviceId) throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a playing response from the Jalrevik API for the specified deviceId.
	 * @param deviceId the deviceId, the device can be an embedded or non-embedded media player.
	 * @return the playing response.
	 * @throws JalrevikNetworkServiceException if an error occurred when getting the playing response.
	 */
	public PlayingResponse getPlayingResponse(String deviceId) throws JalrevikNetworkServiceException;
	
	/**
	 * Starts shifting from the source device id using the source place id to the target device id using the target place 
	 * id.
	 * 
	 * @param sourceDeviceId the source device id
	 * @param targetDeviceId the target device id
	 * @param sourcePlaceId the source place id.
	 * @param targetPlaceId the target place id.
	 * @throws JalrevikNetworkServiceException if the call to shifting from a source device failed.
	 */
	public void startShifting(String sourceDeviceId, String targetDeviceId, String sourcePlaceId, String targetPlaceId) throws JalrevikNetworkServiceException;
	
	/**
	 * Stops the transfer of audio from a source to a target.
	 * 
	 * @param transfers the set of audio transfers to stop.
	 * @throws JalrevikNetworkServiceException if the call to stop shifting for the specified device failed.
	 */
	public void stopShifting(Set<CurrentShift> transfers) throws JalrevikNetworkServiceException;
	
	/**
	 * Sends a Play event to the server through a rest call.
	 * 
	 * @param playEvent
	 * @throws JalrevikNetworkServiceException
	 */
	public void sendPlayEvent(PlayEvent playEvent) throws JalrevikNetworkServiceException;
	
	/**
	 * Sends a DeviceDiscovery event to the server through a rest call.
	 * 
	 * @param deviceDiscoveryEvent
	 * @throws JalrevikNetworkServiceException
	 */
	public void sendDeviceDiscoveryEvent(DeviceDiscoveryEvent deviceDiscoveryEvent) throws JalrevikNetworkServiceException;
	
	/**
	 * Sends a get request to the jalrevik api for the user's current shifts.
	 * 
	 * @return the shifting response with the current shifts for the user.
	 * 
	 * @throws JalrevikNetworkServiceException
	 */
	public ShiftingResponse getCurrentShifts() throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a media player device.
	 *  
	 * @param deviceId the device id to get the device            
	 * @return the media player associated to the user with the Jalrevik API.
	 * @throws JalrevikNetworkServiceException if an error occurred getting a MediaPlayer from the Jalrevik API
	 */
	public Device getMediaPlayer(String deviceId, boolean refreshCache) throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a media source device.
	 *  
	 * @param deviceId the device id to get the device            
	 * @return the source associated to the user with the Jalrevik API.
	 * @throws JalrevikNetworkServiceException if an error occurred getting a source from the Jalrevik API
	 */
	public Device getMediaSource(String deviceId, boolean refreshCache) throws JalrevikNetworkServiceException;
	
	/**
	 * For the media player id specified, set the device play volume to the PlayVolume passed.
	 * 
	 * @param mediaPlayerId the media player id to set the volume.
	 * @param playVolume the play volume to set.
	 * @throws JalrevikNetworkServiceException if the volume failed to set. 
	 */
	public void setVolume(String mediaPlayerId, int playVolume) throws JalrevikNetworkServiceException;
	
	/**
	 * Gets a DeviceCapabilities structure for the specified playerDeviceId.
	 * 
	 * @param playerDeviceId the mediaPlayerId to get the supported types.
	 * @return the device capabilities structure.
	 * @throws JalrevikNetworkServiceException if the device capabilities the playerDeviceId could not be found.
	 */
	public DeviceCapabilities getDeviceCapabilities(String playerDeviceId) throws JalrevikNetworkServiceException;
	
	/**
	 * Play media on the specified mediaPlayerId.
	 * 
	 * @param mediaPlayerId the mediaPlayerId to issue the play command to.
	 * @param mediaUrl the url of the media to play.
	 * @param mediaType the type of media
	 * @throws JalrevikNetworkServiceException if an error occurred playing the mediaUrl for the specified mediaPlayerId.
	 */
	public void playMedia(String mediaPlayerId, String mediaUrl, String mediaType) throws JalrevikNetworkServiceException;
	
	/**
	 * Resumes playing the current url on the specifed mediaPlayerId.
	 * 
	 * @param mediaPlayerId the mediaPlayerIds to issue the resumes command too.
	 * @throws JalrevikNetworkServiceException if an error occurred resuming playing.
	 */
	public void resumeMedia(String mediaPlayerId) throws JalrevikNetworkServiceException;
	
	/**
	 * Performs a fast forward command on the specifed mediaPlayerId.
	 * 
	 * @param mediaPlayerId the mediaPlayerId to issue the fast forward command to.
	 * @param seconds the number of seconds to fast forward.
	 * @throws JalrevikNetworkServiceException if an error occurred fast forwarding.
	 */
	public void ffMedia(String mediaPlayerId, int seconds) throws JalrevikNetworkServiceException;
	
	/**
	 * Performs a rewind command on the specifed mediaPlayerId.
	 * 
	 * @param mediaPlayerId the mediaPlayerId to issue the rewind command to.
	 * @param seconds the number of seconds to rewind.
	 * @throws JalrevikNetworkServiceException if an error occurred rewinding.
	 */
	public void rewMedia(String mediaPlayerId, int seconds) throws JalrevikNetworkServiceException;
	
	/**
	 * Pauses the current media on the specifed mediaPlayerId.
	 * 
	 * @param mediaPlayerId the mediaPlayerIds to pause playing.
	 * @throws JalrevikNetworkServiceException if an error occurred pausing playing.
	 */
	public void pauseMedia(String mediaPlayerId) throws JalrevikNetworkServiceException;
	
	/**
	 * Stops playing the current media on the specifed mediaPlayerId.
	 * 
	 * @param mediaPlayerId the mediaPlayerId to stop playing.
	 * @throws JalrevikNetworkServiceException if an error occurred stopping playing.
	 */
	public void stopMedia(String mediaPlayerId) throws JalrevikNetworkServiceException;
	
	/**
	 * Returns the bytes of a zip of the master device logs for this android device.
	 *  
	 * @return the bytes of a zip of the master device logs for this android device.
	 * @throws JalrevikNetworkServiceException if an error occurred zipping the device log logs
	 */
	public byte[] getMasterLogsZip() throws JalrevikNetworkServiceException;
	
	/**
	 * Performs a browse request.
	 * @param request The object containing the users details and the Device instance.
	 * @return BrowseResponse object.
	 * @throws JalrevikNetworkServiceException when an error occurred.
	 */
	public BrowseResponse browse(BrowseRequest request) throws JalrevikNetworkServiceException;
	
	/**
	 * Gets public channels and creator details.
	 * 
	 * @return the publicly available channels for users to add, to User's Channels.  
	 */
	public ChannelsResponse getPublicChannels() throws JalrevikNetworkServiceException;
	
	/**
	 * Gets channels and creator details a user has added to their User Channels.
	 * 
	 * @return the channels of the user.
	 */
	public ChannelsResponse getUserChannels() throws JalrevikNetworkServiceException;
	
	/**
	 * Adds a channel.
	 * 
	 * @param channel add this channel to the users User Channels.
	 * @return the channels response of the user.
	 */
	public ChannelsResponse installChannel(ChannelMetadata channel) throws JalrevikNetworkServiceException;
	
	/**
	 * Removes a channel.
	 * 
	 * @param channel remove this channel from the users User Channels.
	 */
	public void removeChannel(ChannelMetadata channel) throws JalrevikNetworkServiceException;
}
