/*
 * Holds one SSDP message as a map from header name to value, plus the address it came from or goes
 * to, its raw text and the time it was built. Subclasses supply the first line and a validity
 * check. The factory in this package fills a message from a received datagram, sets host, port and
 * data, and then calls validate. To send a message, the factory writes the headers back in the
 * map's iteration order. Host and port defaults come from system properties read each time a
 * message is built, and the cache lifetime from a property read once when the class loads.
 */
package com.jalrevik.upnp.driver.ssdp.message;

import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.common.StringHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class SsdpMessage {

	public static final boolean REQUIRED = true;

	public static final boolean OPTIONAL = false;

	protected static final String KEY_VALUE_SEPARATOR = ": ";

	protected static final String CRLF = "\r\n";

	/**
	 * Computed once at class initialization, so changing the property later has no effect on this
	 * value.
	 */
	public static final int DEFAULT_CACHE_CONTROL = determineCacheControl();

	/**
	 * Starts from 200 and takes the property only when it parses as an int from 1 to 49999. "0",
	 * "50000" and "abc" all leave 200, and the chosen value is logged either way.
	 */
	public static int determineCacheControl() {
		int cacheControl = 200;
		String value = System.getProperty("com.jalrevik.upnp.cachecontrol");
		if (value != null) {
			try {
				int cc = Integer.parseInt(value);
				if (cc > 0 && cc < 50000) {
					cacheControl = cc;
				}
			} catch (NumberFormatException e) {
			}
		}
		Logger.info("SsdpMessage.determineCacheControl() com.jalrevik.upnp.cachecontrol: " + value + " cacheControl: "
				+ cacheControl);
		return cacheControl;
	}

	/**
	 * The standard SSDP multicast group and port as one host:port string; the getters below return
	 * the same pair separately and let properties override it.
	 */
	public static final String SSDP_HOST_PORT = "239.255.255.250:1900";

	/**
	 * Settings for the SSDP group address and port, read on each use. A test or run on one machine
	 * sets the loopback broadcast address 127.255.255.255 and a free port.
	 */
	public static final String SSDP_ADDRESS_KEY = "com.jalrevik.upnp.ssdp.address";

	public static final String SSDP_PORT_KEY = "com.jalrevik.upnp.ssdp.port";

	public static String getSsdpAddress() {
		return System.getProperty(SSDP_ADDRESS_KEY, "239.255.255.250");
	}

	public static int getSsdpPort() {
		// Integer.getInteger falls back to 1900 when the property is missing or is not a decimal
		// number.
		return Integer.getInteger(SSDP_PORT_KEY, 1900);
	}

	private Map<String, String> headers;
	private Date created;
	private int port;
	private String host;
	private String data;
	private String discoveryIp;

	/**
	 * Host and port start at the group address; the factory replaces them with the sender's
	 * address after parsing.
	 */
	public SsdpMessage(Map<String, String> headers) {
		setHeaders(headers);
		setHost(getSsdpAddress());
		setPort(getSsdpPort());
		setDiscoveryIp(null);
		created = new Date();
	}

	/**
	 * A given map is kept by reference, not copied, so later setHeaderValue calls change the
	 * caller's map; null gets a fresh empty TreeMap.
	 */
	public void setHeaders(Map<String, String> headers) {
		if (headers == null) {
			this.headers = new TreeMap<String, String>();
		} else {
			this.headers = headers;
		}
	}

	/**
	 * Lookup is by exact key, and parsed messages store keys in upper case, so callers must pass
	 * upper-case names.
	 */
	public String getHeaderValue(String header) {
		String value = headers.get(header);
		return StringHelper.getNullSafeValue(value);
	}
	
	/**
	 * A value that is not a decimal number makes Integer.parseInt throw NumberFormatException.
	 */
	public int getInt(String header) {
		String value = getHeaderValue(header);
		return Integer.parseInt(value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Upper-casing the key matches how the parser stores keys, so values written here are found by
	 * upper-case lookups.
	 */
	protected void setHeaderValue(String header, String value) {
		headers.put(header.toUpperCase(), value);
	}

	/**
	 * The factory writes headers in this order, which for a TreeMap is sorted key order.
	 */
	public Iterator<Map.Entry<String, String>> iterator() {
		return headers.entrySet().iterator();
	}

	public Set<String> getHeaderStrings() {
		return headers.keySet();
	}

	/**
	 * A header mapped to null counts as absent.
	 */
	public boolean containsHeader(String header) {
		return headers.get(header) != null;
	}

	/**
	 * Returns false when expectedValue is null or the header is absent; otherwise the comparison
	 * is case-sensitive.
	 */
	public boolean isHeaderEqual(String header, String expectedValue) {
		boolean isEqual = false;
		if (expectedValue != null && containsHeader(header)) {
			String value = getHeaderValue(header);
			isEqual = value.equals(expectedValue);
		}
		return isEqual;
	}

	/**
	 * Null is ignored and the previous host is kept.
	 */
	public void setHost(String host) {
		if (host != null) {
			this.host = host;
		}
	}

	public String getHost() {
		return host;
	}

	public String getSubnet() {
		return host == null ? "" : getSubnet(host);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public long getTime() {
		return created.getTime();
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	/**
	 * Return the header of this message i.e. the "first line" of an SSDP packet
	 * e.g. HTTP/1.1 200 OK, M-SEARCH etc
	 */
	public abstract String getHeader();

	/**
	 * If the discovery response or NOTIFY contains a LOCATION that has an IP
	 * pass in the new ip
	 */
	public void overrideLocation(String ip) {
		if (ip != null && containsHeader(SsdpAliveHeader.LOCATION.toString())) {
			String location = getHeaderValue(SsdpAliveHeader.LOCATION.toString());
			int prefixIdx = location.indexOf("://");
			int prefixEnd = prefixIdx + "://".length();
			int suffixIdx = location.indexOf(":", prefixEnd);
			if (prefixIdx != -1 && suffixIdx != -1) {
				String newLocation = location.substring(0, prefixIdx + 3) + ip + location.substring(suffixIdx);
				setHeaderValue(SsdpAliveHeader.LOCATION.toString(), newLocation);
			}
		}
	}

	/**
	 * Package-private; the factory calls it last, after host, port and data are set, and it may
	 * throw SsdpInvalidMessageException to reject the message.
	 */
	abstract void validate() throws SsdpInvalidMessageException;

	/**
	 * IP of the interface this packet was discovered on
	 * 
	 * @param discoveryIp
	 *            - can be null (stored as an empty string), if set, should
	 *            have an IP address
	 */
	public void setDiscoveryIp(String discoveryIp) {
		if (discoveryIp == null) {
			this.discoveryIp = "";
		} else {
			this.discoveryIp = discoveryIp;
		}
	}

	public String getDiscoveryIp() {
		return discoveryIp;
	}

	public static String getSubnet(String ip) {
		String subnet = "";
		if (ip != null) {
			int idx = ip.lastIndexOf(".");
			if (idx != -1) {
				subnet = ip.substring(0, idx);
			}
		}
		return subnet;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SsdpMessage: ").append(getClass().getSimpleName()).append(" discoveryIp: ").append(discoveryIp)
				.append(" created: [").append(created).append(", ").append(created.getTime()).append("] host: ")
				.append(host).append(" port: ").append(port).append(" ").append(headers.toString()).append("]");
		return sb.toString();
	}
}
