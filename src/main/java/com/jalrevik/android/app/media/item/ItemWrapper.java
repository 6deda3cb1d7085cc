/*
 * Property keys read from items, in DIDL-Lite namespace form, plus the one method every wrapper
 * implements.
 */
package com.jalrevik.android.app.media.item;

public interface ItemWrapper {

	static final String TITLE = "dc:title";
	static final String GENRE = "upnp:genre";

	static final String ARTIST = "upnp:artist";
	static final String ALBUM = "upnp:album";

	static final String DATE = "dc:date";
	
	public void populateDetailsUI();
}
