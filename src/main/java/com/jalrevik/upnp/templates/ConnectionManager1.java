package com.jalrevik.upnp.templates;

import java.util.Dictionary;

/**
 * Action set of the UPnP ConnectionManager:1 service. Each method takes the action's input
 * arguments keyed by argument name and returns its output arguments keyed the same way. The
 * service description is ConnectionManager1.xml beside this interface.
 */
public interface ConnectionManager1
{
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public static final String SERVICE_ID = "urn:upnp-org:serviceId:ConnectionManager";
	public static final String SERVICE_VERSION = "1.0";

	public Dictionary getProtocolInfo(Dictionary params)
		throws Exception;
	public Dictionary prepareForConnection(Dictionary params)
		throws Exception;
	public Dictionary connectionComplete(Dictionary params)
		throws Exception;
	public Dictionary getCurrentConnectionIDs(Dictionary params)
		throws Exception;
	public Dictionary getCurrentConnectionInfo(Dictionary params)
		throws Exception;
}
