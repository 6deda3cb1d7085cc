package com.jalrevik.upnp.impl;

/**
 * Where the driver's HTTP server serves the devices it hosts. Every URL of a hosted device is
 * UPNP_PATH + handler name + "/" + hashed UDN, followed for a service by "/" + its hashed service
 * id and for an icon by "/" + its index (see DeviceUtils.getURLPath and DeviceUtils.hashID).
 */
public interface Constants {

	public static final String UPNP_PATH = "/upnp/";

	public static final String DEVICE_DESCRIPTION_HANDLER = "DD";
	public static final String SERVICE_DESCRIPTION_HANDLER = "SCPD";
	public static final String CONTROL_HANDLER = "CTL";
	public static final String EVENT_HANDLER = "EVT";
	public static final String ICON_HANDLER = "ICON";
}
