package com.jalrevik.upnp.didl;

/**
 * A DIDL-Lite container, such as a folder or an album, with the number of its children.
 */
public class Container extends DIDLObject {

	private int childCount;

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
}
