/*
 * Numbers the codes in bands of a hundred: 1000s for general failures, 1100 for the local
 * capability rating, 1200 for shifting, and 1300s for the media service. Within the media band,
 * tens separate browsing and capabilities (1300–1306), transport and volume (1310–1322), player
 * state and input checks (1330–1334), and listeners and events (1340–1343). getErrorCode and
 * getErrorDescription give the number and text that an Error is built from.
 */
package com.jalrevik.control.api.common.type;

/**
 * The control API's error codes, each with its description, as carried in an {@link Error}. The codes 1700 to
 * 1799 are left to the cloud's account service (its login and sign-up errors).
 */
public enum ErrorCode {

    SYSTEM_ERROR(1000, "System error"),
    METHOD_NOT_IMPLEMENTED(1001, "Method not implemented"),
    INVALID_ARGUMENT(1002, "Invalid argument"),
    CONTROL_API_LOCAL_CAP_RATING_INSUFFICIENT(1100, "Local device capability rating insufficient"),
    SHIFTING_SERVICE_NOT_FOUND(1200, "Shifting service not found"),

    /**
     * 1300 stands apart in its band: its text names a call refused in cloud mode, not a failure of
     * the call.
     */
    MEDIA_SERVICE_METHOD_NOT_SUPPORTED_IN_CLOUD_MODE(1300, "Method not supported in cloud mode"),
    MEDIA_SERVICE_GET_DEVICES_ERROR(1301, "Error getting devices"),
    MEDIA_SERVICE_GET_DEVICE_CAPABILITIES_ERROR(1302, "Error getting device capabilities"),
    MEDIA_SERVICE_BROWSE_ERROR(1303, "Error browsing"),
    MEDIA_SERVICE_SEARCH_ERROR(1304, "Error searching"),
    MEDIA_SERVICE_GET_SEARCH_CAPABILITIES_ERROR(1305, "Error getting search capabilities"),
    MEDIA_SERVICE_GET_SORT_CAPABILITIES_ERROR(1306, "Error getting sort capabilities"),

    MEDIA_SERVICE_PLAY_ERROR(1310, "Error playing"),
    MEDIA_SERVICE_STOP_ERROR(1311, "Error stopping"),
    MEDIA_SERVICE_PAUSE_ERROR(1312, "Error pausing"),
    MEDIA_SERVICE_RESUME_ERROR(1313, "Error resuming"),
    MEDIA_SERVICE_NEXT_ERROR(1314, "Error moving to the next track"),
    MEDIA_SERVICE_PREVIOUS_ERROR(1315, "Error moving to the previous track"),
    MEDIA_SERVICE_FORWARD_ERROR(1316, "Error forwarding"),
    MEDIA_SERVICE_REWIND_ERROR(1317, "Error rewinding"),
    MEDIA_SERVICE_GET_POSITION_ERROR(1318, "Error getting the position"),
    MEDIA_SERVICE_IS_PLAYING_ERROR(1319, "Error getting the playing state"),
    MEDIA_SERVICE_SET_VOLUME_ERROR(1320, "Error setting the volume"),
    MEDIA_SERVICE_SET_MUTE_ERROR(1321, "Error setting mute"),
    MEDIA_SERVICE_VOLUME_INFO_ERROR(1322, "Error getting the volume information"),

    /**
     * These texts describe why a request was refused rather than how it failed, for instance
     * 1331's player that is not paused and 1333's mime type the player does not support.
     */
    MEDIA_SERVICE_INVALID_PLAYER_STATE(1330, "Invalid player state"),
    MEDIA_SERVICE_RESUME_STATE_ERROR(1331, "Player is not paused"),
    MEDIA_SERVICE_RETRIEVE_PLAYER_STATE_ERROR(1332, "Error retrieving the player state"),
    MEDIA_SERVICE_PLAYER_UNSUPPORTED_MIMETYPE_ERROR(1333, "Mime type not supported by the player"),
    MEDIA_SERVICE_INVALID_URL_ERROR(1334, "Invalid URL"),

    MEDIA_SERVICE_ADD_DEVICE_LISTENER_ERROR(1340, "Error adding the device listener"),
    MEDIA_SERVICE_REMOVE_DEVICE_LISTENER_ERROR(1341, "Error removing the device listener"),
    MEDIA_SERVICE_SUBSCRIBE_TO_EVENTS_ERROR(1342, "Error subscribing to player events"),
    MEDIA_SERVICE_UNSUBSCRIBE_TO_EVENTS_ERROR(1343, "Error unsubscribing from player events");

    /**
     * An Error keeps only this int and the description, not the constant, so each number must stay
     * unique for codes to be told apart in a reply.
     */
    private final int errorCode;
    private final String errorDescription;

    private ErrorCode(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
