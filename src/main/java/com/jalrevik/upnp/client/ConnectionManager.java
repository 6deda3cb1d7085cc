package com.jalrevik.upnp.client;

import com.jalrevik.android.remote.upnp.GenericService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPService;

/**
 * Wrapper for a device's ConnectionManager:1 service.
 */
@SuppressWarnings("unchecked")
public class ConnectionManager extends GenericService {

	public static final String GET_PROTOCOL_INFO = "GetProtocolInfo";

	public ConnectionManager(UPnPService service) {
		super(service);
	}

	/**
	 * The protocolInfo lists the device serves ("Source") and accepts ("Sink"), each a comma
	 * separated list.
	 */
	public Dictionary<String, Object> getProtocolInfo() throws Exception {
		return doAction(GET_PROTOCOL_INFO, new Hashtable<String, Object>());
	}
}
