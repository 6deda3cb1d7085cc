/*
 * Contract for a REST client that talks to a server over fixed paths under /ctl. The paths are
 * grouped by area: User, Channels, Announce, Media, Shifting, Monitor and Events. A second set of
 * constants names the request parameter keys. The methods cover account signup and login, channel
 * management, announce hello, refresh and goodbye, device listing, shifting between places, log
 * retrieval and event posting, plus a start, stop and isRunning lifecycle. Every method except
 * isRunning() declares JalrevikRestClientException.
 */
package com.jalrevik.android.app.service.net.client.rest;

import com.jalrevik.android.app.common.event.DeviceDiscoveryEvent;
import com.jalrevik.android.app.common.event.PlayEvent;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import com.jalrevik.control.api.common.type.AnnounceResponse;
import com.jalrevik.control.api.common.type.ChannelsResponse;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.SystemLogsResponse;
import com.jalrevik.control.api.common.type.UserResponse;

import java.util.HashMap;
import java.util.Set;

public interface JalrevikRestClient {

    /**
     * Interface fields are implicitly public, static and final, so these modifiers change nothing.
     * The values are case-sensitive URL paths, and changing one changes the request sent.
     */
    public static final String REGISTER_PATH  = "/ctl/User/SignUp";
    public static final String LOGIN_PATH = "/ctl/User/Login";

    public static final String GET_PUBLIC_CHANNELS_PATH  = "/ctl/Channels/GetPublicChannels";
    public static final String GET_USER_CHANNELS_PATH = "/ctl/Channels/GetUserChannels";

    /**
     * The constant name and the path differ: this path ends in SafeInstallChannel. Search by value
     * when matching server routes.
     */
    public static final String INSTALL_CHANNEL_PATH  = "/ctl/Channels/SafeInstallChannel";
    public static final String REMOVE_CHANNEL_PATH = "/ctl/Channels/RemoveChannel";

    /**
     * The three announce paths correspond to hello(), refresh() and goodbye().
     */
    public static final String HELLO_PATH = "/ctl/Announce/Hello";
    public static final String REFRESH_PATH = "/ctl/Announce/Refresh";
    public static final String GOODBYE_PATH = "/ctl/Announce/Goodbye";

    /**
     * Paths for registering and removing a device-event listener and for player-event
     * subscriptions.
     */
    public static final String ADD_DEVICE_LISTENER_PATH = "/ctl/Media/AddDeviceListener";
    public static final String REMOVE_DEVICE_LISTENER_PATH = "/ctl/Media/RemoveDeviceListener";

    public static final String SUBSCRIBE_TO_PLAYER_EVENTS_PATH = "/ctl/Media/SubscribeToPlayerEvents";
    public static final String UNSUBSCRIBE_TO_PLAYER_EVENTS_PATH = "/ctl/Media/UnsubscribeToPlayerEvents";

    /**
     * Single path for listing devices. Both media sources and media players may be requested
     * through it.
     */
    public static final String GET_DEVICES_PATH = "/ctl/Media/GetDevices";
    public static final String GET_DEVICE_CAPABILITIES_PATH = "/ctl/Media/GetDeviceCapabilities";

    public static final String BROWSE_PATH = "/ctl/Media/Browse";

    public static final String PLAY_PATH = "/ctl/Media/Play";
    public static final String RESUME_PATH = "/ctl/Media/Resume";
    public static final String PAUSE_PATH = "/ctl/Media/Pause";
    public static final String STOP_PATH = "/ctl/Media/Stop";

    public static final String REWIND_PATH = "/ctl/Media/Rewind";
    public static final String FORWARD_PATH = "/ctl/Media/Forward";

    public static final String GET_VOLUME_INFO_PATH = "/ctl/Media/GetVolumeInfo";
    public static final String SET_VOLUME_PATH = "/ctl/Media/SetVolume";

    public static final String IS_PLAYING_PATH = "/ctl/Media/IsPlaying";

    /**
     * Shifting paths used by getRemoteSourcePlaces(), getRemoteTargetPlaces(), startShifting(),
     * stopShifting() and getCurrentShifts().
     */
    public static final String GET_REMOTE_SOURCE_PLACES_PATH = "/ctl/Shifting/GetRemoteSourcePlaces";
    public static final String GET_REMOTE_TARGET_PLACES_PATH = "/ctl/Shifting/GetRemoteTargetPlaces";

    public static final String START_SHIFTING_PATH = "/ctl/Shifting/StartShifting";
    public static final String STOP_SHIFTING_PATH = "/ctl/Shifting/StopShifting";

    public static final String GET_CURRENT_SHIFTS_PATH = "/ctl/Shifting/GetCurrentShifts";

    public static final String GET_JALREVIK_LOGS_PATH = "/ctl/Monitor/GetJalrevikLogs";

    /**
     * Event-posting paths matching sendDeviceDiscoveryEvent() and sendPlayEvent().
     */
    public static final String SEND_DEVICE_DISCOVERY_EVENT_PATH = "/ctl/Events/PostDeviceEvent";
    public static final String SEND_PLAY_EVENT_PATH = "/ctl/Events/PostPlayEvent";

    /**
     * Parameter constants.
     */

    public static final String USERNAME_PARAM = "Username";
    /**
     * Parameter values are exact key strings on the wire. Several differ from their constant
     * names, such as ClientDomainId, DestinationDomainId and ServiceIDs, so match by value, not by
     * name.
     */
    public static final String PASSWORD_PARAM = "Password";
    public static final String NEW_PASSWORD_CONFIRM_PARAM = "NewPasswordConfirm";
    public static final String FIRST_NAME_PARAM = "FirstName";
    public static final String LAST_NAME_PARAM = "LastName";
    public static final String EMAIL_ADDRESS_PARAM = "EmailAddress";
    public static final String MARKETING_OPT_IN_PARAM = "OptIn";
    public static final String ITEM_XML_PARAM = "ItemXml";
    /**
     * Carries the clientDomainId argument that login() takes.
     */
    public static final String CLIENT_DOMAIN_PARAM = "ClientDomainId";
    public static final String SOURCE_DOMAIN_PARAM = "SourceDomainId";
    public static final String TARGET_DOMAIN_PARAM = "DestinationDomainId";

    public static final String CHANNEL_ID_PARAM = "ChannelId";
    public static final String INSTALL_TYPE_PARAM = "InstallType";
    public static final String CUSTOMER_PARAM = "Customer";
    
    public static final String PLACE_NAME_PARAM = "PlaceName";
    public static final String VARIANT_ID_PARAM = "VariantId";
    /**
     * The key is plural even though the constant name is singular.
     */
    public static final String SERVICE_ID_PARAM = "ServiceIDs";
    public static final String PLATFORM_ID_PARAM = "PlatformId";
    public static final String DOMAIN_ID_PARAM = "DomainId";

    public static final String FRIENDLY_NAME_PARAM = "FriendlyName";
    public static final String MANUFACTURER_PARAM = "Manufacturer";
    public static final String MODEL_NAME_PARAM = "ModelName";
    public static final String MODEL_DESCRIPTION_PARAM = "ModelDescription";
    public static final String SERIAL_NUMBER_PARAM = "SerialNumber";      
    /**
     * Key for a device UUID. The separate media player, media source and player UUID keys below
     * are distinct strings.
     */
    public static final String DEVICE_UUID_PARAM = "DeviceUUID";
    public static final String DEVICE_TYPE_PARAM = "DeviceType";

    public static final String PLAYER_UUID_PARAM = "PlayerUUID";
    public static final String VOLUME_PARAM = "Volume";

    /**
     * Browse parameters: server UUID, object id, filter, paging by starting index and requested
     * count, and sort order.
     */
    public static final String MEDIA_SERVER_UUID_PARAM = "MediaServerUUID";
    public static final String OBJECT_ID_PARAM = "ObjectID";
    public static final String FILTER_PARAM = "Filter";
    public static final String STARTING_INDEX_PARAM = "StartingIndex";
    public static final String REQUESTED_COUNT_PARAM = "RequestedCount";
    public static final String SORT_CRITERIA_PARAM = "SortCriteria";

    public static final String MEDIA_PLAYER_UUID_PARAM = "MediaPlayerUUID";
    public static final String MEDIA_SOURCE_UUID_PARAM = "MediaSourceUUID";
    public static final String METADATA_PARAM = "Metadata";
    public static final String RESOURCE_URI_PARAM = "ResourceURI";
    /**
     * These rewind and forward keys are named in seconds.
     */
    public static final String SECONDS_TO_REWIND_PARAM = "SecondsToRewind";
    public static final String SECONDS_TO_FORWARD_PARAM = "SecondsToForward";

    public static final String FRIEND_NAME_PARAM = "FriendName";
    public static final String SOURCE_PARAM = "Source";
    public static final String TARGET_PARAM = "Target";

    public static final String TIMESTAMP_PARAM = "Timestamp";

    /**
     * Keys describing a device and its player and source, as separate friendly name, model name
     * and manufacturer fields.
     */
    public static final String DEVICE_ID_PARAM = "DeviceId";
    public static final String TAGS_PARAM = "Tags";
    public static final String MEDIA_PLAYER_FRIENDLY_NAME_PARAM = "MediaPlayerFriendlyName";
    public static final String MEDIA_PLAYER_MODEL_NAME_PARAM = "MediaPlayerModelName";
    public static final String MEDIA_PLAYER_MANUFACTURER_PARAM = "MediaPlayerManufacturer";
    public static final String MEDIA_SOURCE_FRIENDLY_NAME_PARAM = "MediaSourceFriendlyName";
    public static final String MEDIA_SOURCE_MODEL_NAME_PARAM = "MediaSourceModelName";
    public static final String MEDIA_SOURCE_MANUFACTURER_PARAM = "MediaSourceManufacturer";

    public static final String PERMANENT_LEASE_PARAM = "PermanentLease";
    /**
     * Callback URL and lease keys sent when a listener or subscription is registered.
     */
    public static final String CALLBACK_URL_PARAM = "CallbackURL";
    
    
    /**
     * Client methods.
     */

    public UserResponse register(final String username, 
            final String password, 
            final String firstName, 
            final String lastName, 
            final boolean marketingOptIn) throws JalrevikRestClientException;

    /**
     * Takes a client domain id in addition to credentials, unlike register(), which takes personal
     * details and an opt-in flag.
     */
    public UserResponse login(final String username, 
            final String password, 
            final String clientDomainId) throws JalrevikRestClientException;

    public ChannelsResponse getPublicChannels() throws JalrevikRestClientException;

    public ChannelsResponse getUserChannels() throws JalrevikRestClientException;

    /**
     * Returns a ChannelsResponse, while removeChannel() returns nothing and signals failure only
     * by exception.
     */
    public ChannelsResponse installChannel(final String channelId) throws JalrevikRestClientException;

    public void removeChannel(final String channelId) throws JalrevikRestClientException;

    /**
     * hello() takes no connection arguments. refresh() and goodbye() take the HttpClient and
     * HttpHost to use, so a caller must supply them.
     */
    public AnnounceResponse hello() throws JalrevikRestClientException;

    public AnnounceResponse refresh(HttpClient httpClient, HttpHost httpRemoteHost, final String playerUUID, final HashMap<String, String> metaData) throws JalrevikRestClientException;

    public void goodbye(HttpClient httpClient, HttpHost httpRemoteHost) throws JalrevikRestClientException;

    /**
     * Implementations return sets of Device, with no ordering promised by this contract.
     */
    public Set<Device> getMediaSources() throws JalrevikRestClientException;

    public Set<Device> getMediaPlayers() throws JalrevikRestClientException;

    public ShiftingResponse getRemoteSourcePlaces() throws JalrevikRestClientException;

    public ShiftingResponse getRemoteTargetPlaces() throws JalrevikRestClientException;

    /**
     * startShifting takes a place name, friend name, source and target. stopShifting names the
     * source and target places.
     */
    public ShiftingResponse startShifting(final String placeName, final String friendName, final String source, final String target) throws JalrevikRestClientException;

    public void stopShifting(final String sourcePlaceName, final String targetPlaceName) throws JalrevikRestClientException;
    
    public ShiftingResponse getCurrentShifts() throws JalrevikRestClientException;

    public SystemLogsResponse getSystemLogs() throws JalrevikRestClientException;

    /**
     * Lifecycle calls. isRunning() is the only method here that declares no exception.
     */
    public void start() throws JalrevikRestClientException;

    public void stop() throws JalrevikRestClientException;

    public boolean isRunning();

    /**
     * Each event is sent as a single call that returns nothing. Failure is reported only by the
     * exception.
     */
    public void sendDeviceDiscoveryEvent(final DeviceDiscoveryEvent deviceDiscoveryEvent) throws JalrevikRestClientException;

    public void sendPlayEvent(final PlayEvent playEvent) throws JalrevikRestClientException;


}
