package com.jalrevik.upnp.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Makes the "uuid:..." identifiers of UPnP: device UDNs and event subscription ids.
 */
public class UUIDFactory {

	private UUIDFactory() {
	}

	/**
	 * A name-based UUID of the two values together, so the same values always give the same
	 * identifier: a device keeps its UDN from one start to the next.
	 */
	public static String createUUID(String namespace, String name) {
		return "uuid:" + UUID.nameUUIDFromBytes((namespace + "/" + name).getBytes(StandardCharsets.UTF_8));
	}
}
