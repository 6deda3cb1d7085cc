package com.jalrevik.upnp.templates;

import java.util.Dictionary;

/**
 * Action set of Microsoft's X_MS_MediaReceiverRegistrar:1 service, which Windows media players
 * and game consoles ask a media server for. Each method takes the action's input arguments keyed
 * by argument name and returns its output arguments keyed the same way. The service description
 * is X_MS_MediaReceiverRegistrar1.xml beside this interface.
 */
public interface X_MS_MediaReceiverRegistrar1
{
	public static final String SERVICE_TYPE = "urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1";
	public static final String SERVICE_ID = "urn:microsoft.com:serviceId:X_MS_MediaReceiverRegistrar";
	public static final String SERVICE_VERSION = "1.0";

	public Dictionary isAuthorized(Dictionary params)
		throws Exception;
	public Dictionary registerDevice(Dictionary params)
		throws Exception;
	public Dictionary isValidated(Dictionary params)
		throws Exception;
}
