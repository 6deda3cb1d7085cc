package com.jalrevik.upnp.templates;

import java.util.Dictionary;

/**
 * Action set of the UPnP ContentDirectory:1 service. Each method takes the action's input
 * arguments keyed by argument name and returns its output arguments keyed the same way. The
 * service description is ContentDirectory1.xml beside this interface.
 */
public interface ContentDirectory1
{
	public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String SERVICE_ID = "urn:upnp-org:serviceId:ContentDirectory";
	public static final String SERVICE_VERSION = "1.0";

	public Dictionary getSearchCapabilities(Dictionary params)
		throws Exception;
	public Dictionary getSortCapabilities(Dictionary params)
		throws Exception;
	public Dictionary getSystemUpdateID(Dictionary params)
		throws Exception;
	public Dictionary browse(Dictionary params)
		throws Exception;
	public Dictionary search(Dictionary params)
		throws Exception;
	public Dictionary createObject(Dictionary params)
		throws Exception;
	public Dictionary destroyObject(Dictionary params)
		throws Exception;
	public Dictionary updateObject(Dictionary params)
		throws Exception;
	public Dictionary importResource(Dictionary params)
		throws Exception;
	public Dictionary exportResource(Dictionary params)
		throws Exception;
	public Dictionary stopTransferResource(Dictionary params)
		throws Exception;
	public Dictionary getTransferProgress(Dictionary params)
		throws Exception;
	public Dictionary deleteResource(Dictionary params)
		throws Exception;
	public Dictionary createReference(Dictionary params)
		throws Exception;
}
