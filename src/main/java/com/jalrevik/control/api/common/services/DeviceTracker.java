package com.jalrevik.control.api.common.services;

import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceListener;

import java.util.List;

import org.osgi.service.upnp.UPnPService;

/**
 * The devices found on the LAN, as the control API's {@link Device}s.
 */
public interface DeviceTracker {

    /**
     * @return the service of that id of the device of that UUID, null when there is none
     */
    UPnPService getDeviceService(String serviceId, String deviceUUID);

    /**
     * @return the device of that UUID, null when there is none
     */
    Device getDevice(String uuid);

    /**
     * @param type a device type or its start (e.g. {@link Device#MEDIA_SERVER}), null for all devices
     * @return the devices of that type, empty when there are none
     */
    List<Device> getDevices(String type);

    void addDeviceListener(DeviceListener listener);

    void removeDeviceListener(DeviceListener listener);
}
