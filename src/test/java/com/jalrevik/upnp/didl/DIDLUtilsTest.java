/*
 * Tests DIDLUtils.parse and toXML. The first test parses a fixed DIDL-Lite document holding a
 * container, an item with two res and an image item, checks every field, then writes the objects
 * out and parses them again to the same values. The second builds an Item with a title already
 * escaped and a URL with a raw '&', and checks that one round trip gives each back decoded exactly
 * once.
 */
package com.jalrevik.upnp.didl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DIDLUtilsTest {

	/**
	 * The container's title and the first res URL hold "&amp;", and the first res carries extra
	 * size and duration attributes.
	 */
	private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
			+ "<container id=\"1\" parentID=\"0\" childCount=\"12\" restricted=\"1\">"
			+ "<dc:title>Rock &amp; Roll</dc:title><upnp:class>object.container.album.musicAlbum</upnp:class>"
			+ "</container>"
			+ "<item id=\"1$2\" parentID=\"1\" restricted=\"0\">"
			+ "<dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
			+ "<upnp:artist>Band</upnp:artist>"
			+ "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3\" size=\"4000\" duration=\"0:03:20.000\">"
			+ "http://10.0.0.2/song.mp3?a=1&amp;b=2</res>"
			+ "<res protocolInfo=\"http-get:*:audio/x-flac:*\">http://10.0.0.2/song.flac</res>"
			+ "</item>"
			+ "<item id=\"1$3\" parentID=\"1\" restricted=\"1\">"
			+ "<dc:title>Cover</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
			+ "<res protocolInfo=\"http-get:*:image/jpeg:*\">http://10.0.0.2/cover.jpg</res>"
			+ "</item></DIDL-Lite>";

	@Test
	public void parsesContainerAndItemsWithTheirResAndWritesThemBack() throws Exception {
		List<DIDLObject> objects = DIDLUtils.parse(DIDL);
		assertParsed(objects);
		// what toXML writes reads back to the same objects
		assertParsed(DIDLUtils.parse(DIDLUtils.toXML(objects)));
	}

	private void assertParsed(List<DIDLObject> objects) {
		// Containers and items come back in one list, in document order.
		assertEquals(3, objects.size());
		Container album = (Container) objects.get(0);
		assertEquals("1", album.getId());
		assertEquals("0", album.getParentId());
		assertEquals(12, album.getChildCount());
		assertTrue(album.isRestricted());
		// The entity in the title is decoded.
		assertEquals("Rock & Roll", album.getTitle());
		assertEquals("object.container.album.musicAlbum", album.getUpnpClass());
		// A container with no res gives an empty list.
		assertEquals(0, album.getRes().size());

		Item song = (Item) objects.get(1);
		assertEquals("1$2", song.getId());
		assertEquals("1", song.getParentId());
		assertEquals("object.item.audioItem.musicTrack", song.getUpnpClass());
		// Elements outside the core fields are read by their prefixed name.
		assertEquals("Band", song.getProperty("upnp:artist"));
		assertEquals(2, song.getRes().size());
		Res mp3 = song.getRes().get(0);
		assertEquals("http://10.0.0.2/song.mp3?a=1&b=2", mp3.getUrl());
		assertEquals("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", mp3.getProtocolInfo());
		assertEquals("4000", mp3.getSize());
		// Res attributes without their own getter are read through getProperty.
		assertEquals("0:03:20.000", mp3.getProperty("duration"));
		assertEquals("http://10.0.0.2/song.flac", song.getRes().get(1).getUrl());
		assertEquals("http-get:*:audio/x-flac:*", song.getRes().get(1).getProtocolInfo());

		Item cover = (Item) objects.get(2);
		assertEquals("object.item.imageItem.photo", cover.getUpnpClass());
		assertEquals("http://10.0.0.2/cover.jpg", cover.getRes().get(0).getUrl());
	}

	@Test
	public void textEscapedByItsBuilderIsNotEscapedTwiceAndRawTextIsEscaped() throws Exception {
		Item item = new Item();
		item.setId("7");
		item.setParentId("0");
		item.setUpnpClass("object.item.videoItem");
		// builders such as DIDLElementFactory escape their text themselves
		item.setTitle("Tom &amp; Jerry &lt;1&gt;");
		Res res = new Res();
		// A raw '&', unlike the title's text.
		res.setUrl("http://10.0.0.2/proxy?u=a&v=b");
		item.setRes(new Res[] { res });

		Item read = (Item) DIDLUtils.parse(DIDLUtils.toXML(Collections.<DIDLObject>singletonList(item))).get(0);

		// The title decoded once shows toXML did not escape it a second time; the URL coming back
		// intact shows its raw '&' was escaped.
		assertEquals("Tom & Jerry <1>", read.getTitle());
		assertEquals("http://10.0.0.2/proxy?u=a&v=b", read.getRes().get(0).getUrl());
	}
}
