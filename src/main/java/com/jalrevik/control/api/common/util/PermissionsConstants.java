package com.jalrevik.control.api.common.util;

/**
 * The capability ratings the control API's methods are allowed at, and the methods.
 */
public interface PermissionsConstants {

    /** Any device: sends events and gives its state and logs. */
    int CAP_RATING_1 = 1;

    /** A device that controls media and accounts. */
    int CAP_RATING_100 = 100;

    /** A master: serves the place's channels and shifts. */
    int CAP_RATING_1000 = 1000;

    /**
     * The methods of the control API, named as in requests. Those that a place's master serves to the others
     * (channels and shifting) require the master.
     */
    enum Method {
        AddDeviceListener,
        Browse,
        CheckCredentials,
        Forward,
        GetChannelPreferences(true),
        GetCurrentShifts(true),
        GetDeviceCapabilities,
        GetDevices,
        GetJalrevikState,
        GetPositionInfo,
        GetPublicChannels(true),
        GetRemoteSourcePlaces(true),
        GetRemoteTargetPlaces(true),
        GetSearchCapabilities,
        GetSortCapabilities,
        GetSystemLogs,
        GetSystemState,
        GetUserChannels(true),
        GetVolumeInfo,
        Goodbye,
        Hello,
        InstallChannel(true),
        InstallLeasedChannel(true),
        IsPlaying,
        Login,
        Next,
        Pause,
        Play,
        PostDeviceEvent,
        PostPlayEvent,
        Previous,
        Refresh,
        RemoveChannel(true),
        RemoveDeviceListener,
        Resume,
        Rewind,
        Search,
        SetChannelPreferences(true),
        SetMute,
        SetVolume,
        SignUp,
        StartLeasedShifting(true),
        StartShifting(true),
        Stop,
        StopShifting(true),
        SubscribeToPlayerEvents,
        UnsubscribeToPlayerEvents,
        UpdatePassword,
        UpdateUserDetails;

        private final boolean requiresMaster;

        private Method() {
            this(false);
        }

        private Method(boolean requiresMaster) {
            this.requiresMaster = requiresMaster;
        }

        public String getMethodName() {
            return name();
        }

        /**
         * @param methodName a method's name, in any case
         * @return whether the method requires a master, false for an unknown method
         */
        public static boolean requiresMater(String methodName) {
            for (Method method : values()) {
                if (method.name().equalsIgnoreCase(methodName)) {
                    return method.requiresMaster;
                }
            }
            return false;
        }
    }
}
