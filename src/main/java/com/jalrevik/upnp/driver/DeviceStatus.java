package com.jalrevik.upnp.driver;

/**
 * The kind of message a device was last heard from.
 */
public enum DeviceStatus {
    ALIVE,
    SEARCH_RESPONSE,
    BYEBYE
}
