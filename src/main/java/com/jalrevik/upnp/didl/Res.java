package com.jalrevik.upnp.didl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A res element of a DIDL-Lite object: the URL of one form of its media, its protocolInfo
 * ("protocol:network:contentFormat:additionalInfo"), its size and further attributes such as
 * "duration" or "resolution".
 */
public class Res {

	private String url;
	private String protocolInfo;
	private String size;
	/**
	 * Further attributes of the element, keyed by attribute name, in the order they were set.
	 */
	private Map<String, String> properties = new LinkedHashMap<String, String>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProtocolInfo() {
		return protocolInfo;
	}

	public void setProtocolInfo(String protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public Set<String> getPropertyNames() {
		return properties.keySet();
	}
}
