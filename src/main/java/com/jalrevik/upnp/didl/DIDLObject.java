package com.jalrevik.upnp.didl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An object of a DIDL-Lite document: the attributes and elements that containers and items share.
 * Values are plain text as DIDLUtils.parse gives them, or text that its builder has escaped for
 * XML already; DIDLUtils.toXML escapes only what is not escaped yet.
 */
public abstract class DIDLObject {

	private String id;
	private String parentId;
	private String title;
	private String upnpClass;
	private boolean restricted;
	/**
	 * Further elements such as "upnp:artist" or "dc:date", keyed by their prefixed name, in the
	 * order they were set.
	 */
	private Map<String, String> properties = new LinkedHashMap<String, String>();
	private List<Res> res = new ArrayList<Res>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUpnpClass() {
		return upnpClass;
	}

	public void setUpnpClass(String upnpClass) {
		this.upnpClass = upnpClass;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	/**
	 * Setting a name again replaces its value. A null value is kept but not written out.
	 */
	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public Set<String> getPropertyNames() {
		return properties.keySet();
	}

	/**
	 * Never null; an object without res elements gives an empty list. The list is the object's
	 * own, so a Res changed through it is changed in the object.
	 */
	public List<Res> getRes() {
		return res;
	}

	public void setRes(Res[] res) {
		this.res = new ArrayList<Res>(Arrays.asList(res));
	}
}
