package com.jalrevik.upnp.client;

import org.osgi.service.upnp.UPnPDevice;

/**
 * Told by the UPnP driver's device tracker when a device appears on the network and when it goes.
 */
public interface UPnPDeviceListener {

	public void deviceDiscovered(UPnPDevice device);

	public void deviceLost(UPnPDevice device);
}
