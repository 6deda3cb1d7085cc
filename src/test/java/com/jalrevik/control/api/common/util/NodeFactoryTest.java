/*
 * Parses one DIDL-Lite document holding a container and five items into Nodes. It checks each
 * node's kind and fields, and the resource URL each node picks for a list of accepted MIME types.
 * Nodes come back in document order, and an item of no kind the program shows is left out.
 */
package com.jalrevik.control.api.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Video;

import java.util.List;

import org.junit.Test;

public class NodeFactoryTest {

    private static final String[] JPEG = {"image/jpeg"};

    /**
     * One storage folder, then a music track with two resources, a photo with a large JPEG and a
     * thumbnail JPEG, a movie, a bare object.item whose only resource is video, and a text item.
     */
    private static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<container id=\"1\" parentID=\"0\" childCount=\"3\"><dc:title>Albums</dc:title>"
            + "<upnp:class>object.container.storageFolder</upnp:class>"
            + "<upnp:albumArtURI>http://10.0.0.2/folder.jpg</upnp:albumArtURI></container>"
            + "<item id=\"1$1\" parentID=\"1\"><dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<upnp:artist>Band</upnp:artist><upnp:album>First</upnp:album><dc:date>2001-05-04</dc:date>"
            + "<upnp:originalTrackNumber>7</upnp:originalTrackNumber>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" size=\"4000\">http://10.0.0.2/song.mp3</res>"
            + "<res protocolInfo=\"http-get:*:audio/x-flac:*\" duration=\"0:03:20\">http://10.0.0.2/song.flac</res></item>"
            + "<item id=\"1$2\" parentID=\"1\"><dc:title>Cover</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
            + "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG\">http://10.0.0.2/cover.jpg</res>"
            + "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01\">http://10.0.0.2/cover-tn.jpg</res></item>"
            + "<item id=\"1$3\" parentID=\"1\"><dc:title>Film</dc:title><upnp:class>object.item.videoItem.movie</upnp:class>"
            + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://10.0.0.2/film.mp4</res></item>"
            + "<item id=\"1$4\" parentID=\"1\"><dc:title>Clip</dc:title><upnp:class>object.item</upnp:class>"
            + "<res protocolInfo=\"http-get:*:video/avi:*\">http://10.0.0.2/clip.avi</res></item>"
            + "<item id=\"1$5\" parentID=\"1\"><dc:title>Notes</dc:title><upnp:class>object.item.textItem</upnp:class>"
            + "<res protocolInfo=\"http-get:*:text/plain:*\">http://10.0.0.2/notes.txt</res></item>"
            + "</DIDL-Lite>";

    @Test
    public void didlContainersAndItemsBecomeNodesOfTheirKindWithTheirUrls() throws Exception {
        List<Node> nodes = NodeFactory.getNodesFromDIDL(DIDL);

        // the text item is of no kind the program shows, the plain item is a video by its resource
        assertEquals(5, nodes.size());
        // Each cast also checks the node's kind; a wrong kind fails with ClassCastException.
        Folder folder = (Folder) nodes.get(0);
        assertEquals("Albums", folder.getName());
        assertEquals(3, folder.getNumberOfChildren());
        assertEquals("http://10.0.0.2/folder.jpg", folder.getImageUrl());

        Audio audio = (Audio) nodes.get(1);
        assertEquals("1$1", audio.getId());
        assertEquals("1", audio.getParentId());
        assertEquals("Band", audio.getArtist());
        assertEquals("First", audio.getAlbum());
        assertEquals("7", audio.getTrack());
        // The year comes from dc:date, with 2001-05-04 giving "2001".
        assertEquals("2001", audio.getYear());
        assertEquals(4000, audio.getResources().get(0).getSize());
        // A res without a size attribute reads as -1, and its other attributes, such as duration,
        // are kept as named properties.
        assertEquals(-1, audio.getResources().get(1).getSize());
        assertEquals("0:03:20", audio.getResources().get(1).getProperty("duration"));
        // the server's order of the resources decides
        assertEquals("http://10.0.0.2/song.mp3", audio.getMusicURL(new String[] {"audio/x-flac", "audio/mpeg"}));
        assertEquals("http://10.0.0.2/song.flac", audio.getMusicURL(new String[] {"audio/x-flac"}));
        // When no resource has an accepted MIME type, the result is null rather than an exception.
        assertNull(audio.getMusicURL(new String[] {"audio/ogg"}));

        Photo photo = (Photo) nodes.get(2);
        // The first argument picks a resource by position in document order: 0 is the large image,
        // 1 the thumbnail, and 2 runs past both and gives null.
        assertEquals("http://10.0.0.2/cover.jpg", photo.getPhotoUrl(0, JPEG));
        assertEquals("http://10.0.0.2/cover-tn.jpg", photo.getPhotoUrl(1, JPEG));
        assertNull(photo.getPhotoUrl(2, JPEG));

        assertEquals("http://10.0.0.2/film.mp4", ((Video) nodes.get(3)).getVideoURL(new String[] {"video/mp4"}));
        // The plain object.item whose resource is video/avi is counted as a Video.
        assertTrue(nodes.get(4) instanceof Video);
        // An empty document yields an empty list rather than null or an exception.
        assertTrue(NodeFactory.getNodesFromDIDL("").isEmpty());
    }
}
