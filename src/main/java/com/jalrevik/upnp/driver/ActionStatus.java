package com.jalrevik.upnp.driver;

/**
 * What the core did with an SSDP message.
 */
public enum ActionStatus {
    ADVERTISE_DEVICE_ALIVE,
    ADVERTISE_DEVICE_BYEBYE,
    ADVERTISE_DEVICE_DISCOVER_RESPONSE,
    DEVICE_FOUND,
    DEVICE_LOST,
    DEVICE_UPDATED,
    DISCOVERY_SEARCH,
    MESSAGE_IGNORED
}
