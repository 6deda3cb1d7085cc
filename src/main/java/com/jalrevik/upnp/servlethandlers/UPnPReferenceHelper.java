package com.jalrevik.upnp.servlethandlers;

import com.jalrevik.upnp.BaseDriver;
import com.jalrevik.upnp.impl.DeviceUtils;

import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * Finds a hosted device and its services by the hashed ids in request paths.
 */
public abstract class UPnPReferenceHelper {

    /**
     * @return the hosted device whose UDN hashes to hashedUUID, or null
     */
    public static UPnPDevice getDeviceFromHashedUUID(String hashedUUID) {
        for (UPnPDevice device : BaseDriver.getLocalDevices()) {
            Object udn = device.getDescriptions(null).get(UPnPDevice.UDN);
            if (udn != null && DeviceUtils.hashID(udn.toString()).equals(hashedUUID)) {
                return device;
            }
        }
        return null;
    }

    /**
     * @return the device's service whose id hashes to hashedId, or null
     */
    public static UPnPService getServiceFromDeviceAndHashedID(UPnPDevice device, String hashedId) {
        UPnPService[] services = device.getServices();
        if (services != null) {
            for (UPnPService service : services) {
                if (DeviceUtils.hashID(service.getId()).equals(hashedId)) {
                    return service;
                }
            }
        }
        return null;
    }
}
