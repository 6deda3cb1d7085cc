/*
 * Declares the media calls of the control API, each taking the user's key and password first.
 * Calls aimed at one device also take its UUID: a media server's for browse, search and the search
 * and sort capabilities, and a player's for transport, position, volume and events. Replies come
 * back as typed objects. APIResponse carries an error list that hasError reports on, and
 * DeviceResponse and DeviceCapabilities extend it.
 */
package com.jalrevik.control.api.common.services;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.DeviceCapabilities;
import com.jalrevik.control.api.common.type.DeviceResponse;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.PlayingResponse;
import com.jalrevik.control.api.common.type.PositionInfo;
import com.jalrevik.control.api.common.type.SearchCapabilities;
import com.jalrevik.control.api.common.type.SortCapabilities;
import com.jalrevik.control.api.common.type.VolumeInfo;

/**
 * The media methods of the control API (the REST paths /ctl/Media/...): the devices, browsing and searching media
 * servers, and controlling players. Each call is made with a user's key (name) and password.
 */
public interface MediaService {

    DeviceResponse getDevices(String userKey, String password);

    DeviceResponse getDevicesByType(String userKey, String password, String deviceType);

    /**
     * Takes no filter, range or sort; the overload below adds them.
     */
    NodeResponse browse(String userKey, String password, String mediaServerUUID, String containerId);

    /**
     * startingIndex and requestedCount are boxed Longs, so a caller can pass null for either. As
     * in UPnP Browse, they pick a window of the container's children: 20 and 10 ask for children
     * 20 to 29.
     */
    NodeResponse browse(String userKey, String password, String mediaServerUUID, String containerId, String filter,
            Long startingIndex, Long requestedCount, String sortCriteria);

    /**
     * Takes the same filter, window and sort as browse plus searchCriteria. getSearchCapabilities
     * reports which properties a server lets the criteria use.
     */
    NodeResponse search(String userKey, String password, String mediaServerUUID, String containerId,
            String searchCriteria, String filter, Long startingIndex, Long requestedCount, String sortCriteria);

    APIResponse play(String userKey, String password, String playerUUID, String resourceURI, String metadata);

    APIResponse stop(String userKey, String password, String playerUUID);

    APIResponse next(String userKey, String password, String playerUUID);

    APIResponse previous(String userKey, String password, String playerUUID);

    APIResponse pause(String userKey, String password, String playerUUID);

    APIResponse addDeviceListener(String userKey, String password, String callbackURL);

    APIResponse removeDeviceListener(String userKey, String password, String callbackURL);

    PositionInfo getPositionInfo(String userKey, String password, String playerUUID);

    APIResponse forward(String userKey, String password, String playerUUID, Long numberOfSecondsToForward);

    APIResponse rewind(String userKey, String password, String playerUUID, Long numberOfSecondsToRewind);

    PlayingResponse isPlaying(String userKey, String password, String playerUUID);

    VolumeInfo getVolumeInfo(String userKey, String password, String playerUUID);

    /**
     * newVolume is a boxed Integer; getVolumeInfo reads the level back.
     */
    APIResponse setVolume(String userKey, String password, String playerUUID, Integer newVolume);

    APIResponse setMute(String userKey, String password, String playerUUID, Boolean isMute);

    SearchCapabilities getSearchCapabilities(String userKey, String password, String mediaServerUUID);

    SortCapabilities getSortCapabilities(String userKey, String password, String mediaServerUUID);

    APIResponse resume(String userKey, String password, String playerUUID);

    DeviceCapabilities getDeviceCapabilities(String userKey, String password, String deviceUUID);

    /**
     * serviceIds lists the player services to subscribe to, and callbackUrl says where their
     * events go. unsubscribeToPlayerEvents takes the same pair.
     */
    APIResponse subscribeToPlayerEvents(String userKey, String password, String playerUUID, String[] serviceIds,
            String callbackUrl);

    APIResponse unsubscribeToPlayerEvents(String userKey, String password, String playerUUID, String[] serviceIds,
            String callbackUrl);
}
