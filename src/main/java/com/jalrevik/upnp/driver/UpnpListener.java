package com.jalrevik.upnp.driver;

/**
 * Told of root devices found and lost by SSDP.
 */
public interface UpnpListener {

    void deviceFound(Device device);

    void deviceLost(Device device);
}
