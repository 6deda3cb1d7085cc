package com.jalrevik.upnp;

import com.jalrevik.upnp.client.UPnPDeviceListener;

import java.util.List;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * The UPnP devices the driver knows: those found on the network and those it hosts.
 */
public interface UPnPDeviceTracker {

    /**
     * The listener is told of each device found or hosted from now on, and of each one lost.
     */
    void addDeviceListener(UPnPDeviceListener listener);

    void removeDeviceListener(UPnPDeviceListener listener);

    /**
     * @param uuid the device's UDN
     * @return the device, or null if none is known
     */
    UPnPDevice getDevice(String uuid);

    /**
     * @param type a device type or the start of one (e.g. without its version); null for all
     */
    List<UPnPDevice> getDevices(String type);

    /**
     * @return the service of that id of the device, or null when either is not known
     */
    UPnPService getDeviceService(String serviceId, String uuid);
}
