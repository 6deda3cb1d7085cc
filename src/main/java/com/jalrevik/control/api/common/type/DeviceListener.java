package com.jalrevik.control.api.common.type;

/**
 * Told of the devices that come and go.
 */
public interface DeviceListener {

    void deviceDiscovered(Device device);

    void deviceLost(Device device);
}
