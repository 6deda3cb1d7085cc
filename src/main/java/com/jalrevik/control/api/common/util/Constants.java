package com.jalrevik.control.api.common.util;

/**
 * Settings of the control API.
 */
public class Constants {

    /**
     * Whether the control API runs in the cloud, where each call is made on behalf of a user whose credentials and
     * devices are checked; false here: it runs on the LAN, in the phone and in a master.
     */
    public static final boolean IS_CLOUD_MODE = false;

    private Constants() {
    }
}
