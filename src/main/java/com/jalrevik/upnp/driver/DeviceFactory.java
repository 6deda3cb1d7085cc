package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.driver.advert.DeviceAdvert;
import com.jalrevik.upnp.driver.ssdp.message.SsdpAlive;
import com.jalrevik.upnp.driver.ssdp.message.SsdpAliveHeader;
import com.jalrevik.upnp.driver.ssdp.message.SsdpByeBye;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessageFactory;

public abstract class DeviceFactory {

    /**
     * The device a NOTIFY or search response speaks of: its UDN from USN, LOCATION, max-age from
     * CACHE-CONTROL (the default when missing or unreadable), and the interface it came in on.
     */
    public static Device createDevice(SsdpMessage message) {
        String udn = DeviceAdvert.parseUdn(message.getHeaderValue(SsdpAliveHeader.USN.getName()));
        Device device = new Device(udn, message.getHeaderValue(SsdpAliveHeader.LOCATION.getName()),
                message.getDiscoveryIp());
        DeviceStatus status;
        if (message instanceof SsdpAlive) {
            status = DeviceStatus.ALIVE;
        } else if (message instanceof SsdpByeBye) {
            status = DeviceStatus.BYEBYE;
        } else {
            status = DeviceStatus.SEARCH_RESPONSE;
        }
        String cacheControl = message.containsHeader(SsdpAliveHeader.CACHE_CONTROL.getName())
                ? message.getHeaderValue(SsdpAliveHeader.CACHE_CONTROL.getName()) : null;
        device.setTimeout(status, SsdpMessageFactory.parseCacheControl(cacheControl));
        device.setServer(message.getHeaderValue(SsdpAliveHeader.SERVER.getName()));
        device.setData(message.getData());
        return device;
    }
}
