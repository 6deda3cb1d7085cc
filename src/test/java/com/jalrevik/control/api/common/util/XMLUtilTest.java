/*
 * Reads XML into API response types with XMLUtil.toObject, writes them back with toXML, and reads
 * the result again. Each read is checked for fields, nested lists and escaped text. A device
 * response is checked as read from a written reply and again after a round trip. A node response
 * is built in code with mixed node kinds, awkward characters and paging data, then compared after
 * one round trip.
 */
package com.jalrevik.control.api.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceResponse;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.NodeResponse;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Resource;
import com.jalrevik.control.api.common.type.TypeFactory;
import com.jalrevik.control.api.common.type.Video;
import com.jalrevik.control.api.common.type.impl.AudioImpl;
import com.jalrevik.control.api.common.type.impl.FolderImpl;
import com.jalrevik.control.api.common.type.impl.PhotoImpl;
import com.jalrevik.control.api.common.type.impl.ResourceImpl;
import com.jalrevik.control.api.common.type.impl.VideoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class XMLUtilTest {

    /** A reply as the cloud or a master sends it, laid out with white space between the elements. */
    private static final String DEVICE_RESPONSE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<DeviceResponse>\n"
            + "  <errors><Error><code>1301</code><description>Error getting devices</description>"
            + "<detail>one &lt;server&gt; &amp; more</detail></Error></errors>\n"
            + "  <devices>\n"
            + "    <Device><UUID>uuid:server-1</UUID><friendlyName>Music &amp; Films</friendlyName>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><shared>true</shared>"
            + "<sharedTo>alice</sharedTo><capabilityRating>100</capabilityRating>"
            + "<icons><Icon><URL>http://10.0.0.2/icon.png</URL><mimeType>image/png</mimeType><width>48</width>"
            + "<height>48</height><depth>24</depth><size>-1</size></Icon>"
            + "<Icon><URL>http://10.0.0.2/icon.jpg</URL><mimeType>image/jpeg</mimeType><width>120</width></Icon></icons>"
            + "<services><Service><type>urn:schemas-upnp-org:service:ContentDirectory:1</type>"
            + "<controlURL>http://10.0.0.2/cd/control</controlURL></Service></services>"
            + "<properties><entry key=\"location\"><String>REMOTE</String></entry></properties></Device>\n"
            + "    <Device><UUID>uuid:player-2</UUID><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + "<unknownElement>ignored</unknownElement></Device>\n"
            + "  </devices>\n"
            + "</DeviceResponse>";

    @Test
    public void deviceResponseWithDevicesIconsAndErrorsReadsAndRoundTrips() throws Exception {
        // Parses the laid-out reply; the white space between elements and the unknown element in
        // the second device must not stop the read.
        DeviceResponse read = XMLUtil.toObject(DEVICE_RESPONSE, DeviceResponse.class);
        assertDeviceResponse(read);
        // The same assertions must hold after the read object is written back out and that XML is
        // read again.
        assertDeviceResponse(XMLUtil.toObject(XMLUtil.toXML(read), DeviceResponse.class));
        // the root element names the type when a caller asks for a supertype
        assertTrue(XMLUtil.toObject(DEVICE_RESPONSE, APIResponse.class) instanceof DeviceResponse);
    }

    /**
     * Shared by both reads, so the first read and the round-tripped object are held to one set of
     * expectations.
     */
    private void assertDeviceResponse(DeviceResponse response) {
        assertTrue(response.hasError());
        assertEquals(1301, response.getErrors().get(0).getCode());
        assertEquals("Error getting devices", response.getErrors().get(0).getDescription());
        // Entities in the error detail are decoded, so &lt;server&gt; &amp; reads as "<server> &".
        assertTrue(response.getErrors().get(0).toString().contains("one <server> & more"));

        List<Device> devices = response.getDevices();
        assertEquals(2, devices.size());
        Device server = devices.get(0);
        assertEquals("uuid:server-1", server.getUUID());
        assertEquals("Music & Films", server.getFriendlyName());
        assertTrue(server.isShared());
        // The first device gives no channel flag and reads as not a channel.
        assertFalse(server.isChannel());
        assertEquals("alice", server.getSharedTo());
        // The rating is kept as the text "100", not as a number.
        assertEquals("100", server.getCapabilityRating());
        // Icons come back as an array; the second icon gives only its URL, MIME type and width.
        assertEquals(2, server.getIcons().length);
        assertEquals("http://10.0.0.2/icon.png", server.getIcons()[0].getURL());
        assertEquals("image/png", server.getIcons()[0].getMimeType());
        assertEquals(48, server.getIcons()[0].getHeight());
        assertEquals(120, server.getIcons()[1].getWidth());
        assertEquals("http://10.0.0.2/cd/control", server.getServices().get(0).getControlURL());
        // A properties entry maps its key attribute to the text of its String element.
        assertEquals("REMOTE", server.getProperty("location"));

        Device player = devices.get(1);
        assertTrue(player.getDeviceType().startsWith(Device.MEDIA_RENDERER));
        // Missing elements read as null for text and as an empty array, not null, for icons.
        assertNull(player.getFriendlyName());
        assertEquals(0, player.getIcons().length);
    }

    @Test
    public void nodeResponseOfMixedNodeKindsRoundTrips() throws Exception {
        FolderImpl folder = new FolderImpl();
        folder.setId("1");
        folder.setParentId("0");
        // The ampersand and angle brackets in this name, the & in the query string of a URL and
        // the CRLF in a name check that toXML escapes them and toObject restores them exactly.
        folder.setName("Rock & Roll <live>");
        folder.setNumberOfChildren(12);
        AudioImpl audio = new AudioImpl();
        audio.setId("1$2");
        audio.setName("Song");
        audio.setArtist("Band");
        audio.setResources(resources(resource("http://10.0.0.2/song.mp3?a=1&b=2", "http-get:*:audio/mpeg:*", 4000)));
        ((ResourceImpl) audio.getResources().get(0)).setProperty("duration", "0:03:20.000");
        PhotoImpl photo = new PhotoImpl();
        photo.setId("1$3");
        photo.setName("Line one\r\nline two");
        photo.setResources(resources(resource("http://10.0.0.2/cover.jpg", "http-get:*:image/jpeg:*", -1)));
        VideoImpl video = new VideoImpl();
        video.setId("1$4");
        // An empty resource list must come back empty rather than null.
        video.setResources(new ArrayList<Resource>());
        NodeResponse response = TypeFactory.getInstance(NodeResponse.class);
        response.setNodes(Arrays.<Node>asList(folder, audio, photo, video));
        // Of the four paging values, only the 57 read back as maxNumberOfItems is checked.
        response.setPagingResponse(APIUtil.getPagingResponse(20L, 4L, 57L, 30L));

        NodeResponse read = XMLUtil.toObject(XMLUtil.toXML(response), NodeResponse.class);

        assertFalse(read.hasError());
        assertEquals(57, read.getPagingResponse().getMaxNumberOfItems());
        List<Node> nodes = read.getNodes();
        // List.equals compares element by element with each node's equals, so the kinds and their
        // order must survive the round trip.
        assertEquals(Arrays.<Node>asList(folder, audio, photo, video), nodes);
        assertEquals(12, ((Folder) nodes.get(0)).getNumberOfChildren());
        assertEquals("Rock & Roll <live>", nodes.get(0).getName());
        Audio readAudio = (Audio) nodes.get(1);
        assertEquals("Band", readAudio.getArtist());
        assertEquals(4000, readAudio.getResources().get(0).getSize());
        assertEquals("0:03:20.000", readAudio.getResources().get(0).getProperty("duration"));
        assertEquals("http://10.0.0.2/song.mp3?a=1&b=2", readAudio.getMusicURL(new String[] {"audio/mpeg"}));
        assertEquals("Line one\r\nline two", ((Photo) nodes.get(2)).getName());
        assertTrue(((Video) nodes.get(3)).getResources().isEmpty());
    }

    private static Resource resource(String url, String protocolInfo, long size) {
        ResourceImpl resource = new ResourceImpl();
        resource.setUrl(url);
        resource.setProtocolInfo(protocolInfo);
        resource.setSize(size);
        return resource;
    }

    private static List<Resource> resources(Resource... resources) {
        // Copies into an ArrayList so the list can be modified, unlike the fixed-size view that
        // Arrays.asList returns.
        return new ArrayList<Resource>(Arrays.asList(resources));
    }
}
