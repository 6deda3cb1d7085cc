/*
 * Checks that SsdpMessageFactory turns the text of a datagram into the typed message for its kind
 * (alive, byebye, search, search response), keeping the sender's address and port apart from the
 * headers. It also checks that packets missing what their kind requires are refused with
 * SsdpInvalidMessageException. The last test builds messages from a DeviceAdvert, writes them out
 * and parses them back, taking the group address and port from system properties. tearDown clears
 * both properties after every test, so the setting does not reach other tests run in the same JVM.
 */
package com.jalrevik.upnp.driver.ssdp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrevik.upnp.driver.advert.DeviceAdvert;

import java.net.DatagramPacket;

import org.junit.After;
import org.junit.Test;

public class SsdpMessageTest {

    /**
     * Header lines end with CRLF and an empty line ends the headers, so every packet below ends
     * with CRLF twice.
     */
    private static final String CRLF = "\r\n";

    @After
    public void tearDown() {
        System.clearProperty(SsdpMessage.SSDP_ADDRESS_KEY);
        System.clearProperty(SsdpMessage.SSDP_PORT_KEY);
    }

    @Test
    public void parsesEachKindOfMessageWithTheSendersAddress() throws Exception {
        SsdpMessage alive = SsdpMessageFactory.parse("NOTIFY * HTTP/1.1" + CRLF + "HOST: 239.255.255.250:1900" + CRLF
                + "CACHE-CONTROL: max-age=1800" + CRLF + "LOCATION: http://192.168.1.9:80/desc.xml" + CRLF
                + "NT: upnp:rootdevice" + CRLF + "NTS: ssdp:alive" + CRLF + "SERVER: Linux/1 UPnP/1.0 X/1" + CRLF
                + "USN: uuid:abc::upnp:rootdevice" + CRLF + CRLF, "192.168.1.9", 1900);
        assertTrue(alive instanceof SsdpAlive);
        assertEquals("http://192.168.1.9:80/desc.xml", ((SsdpAlive) alive).get(SsdpAliveHeader.LOCATION));
        assertEquals("192.168.1.9", alive.getHost());

        // Lower-case header names are accepted too, and a byebye needs neither LOCATION nor
        // CACHE-CONTROL.
        SsdpMessage byebye = SsdpMessageFactory.parse("NOTIFY * HTTP/1.1" + CRLF + "nt: upnp:rootdevice" + CRLF
                + "nts: ssdp:byebye" + CRLF + "usn: uuid:abc::upnp:rootdevice" + CRLF + CRLF, "192.168.1.9", 1900);
        // parseUdn keeps the USN up to its "::", so uuid:abc::upnp:rootdevice gives uuid:abc.
        assertEquals("uuid:abc", DeviceAdvert.parseUdn(((SsdpByeBye) byebye).get(SsdpByeByeHeader.USN)));

        SsdpMessage discover = SsdpMessageFactory.parse("M-SEARCH * HTTP/1.1" + CRLF + "HOST: 239.255.255.250:1900"
                + CRLF + "MAN: \"ssdp:discover\"" + CRLF + "MX: 3" + CRLF + "ST: ssdp:all" + CRLF + CRLF,
                "192.168.1.7", 50000);
        assertEquals("ssdp:all", ((SsdpDiscover) discover).getSt());
        assertEquals(3, ((SsdpDiscover) discover).getMx());
        // The sender's port, 50000 here, is kept, because a reply to a search goes back to it (see
        // createDiscoverResponse in the last test).
        assertEquals(50000, discover.getPort());

        // A search response starts with a status line instead of a method, and its empty EXT value
        // is accepted.
        SsdpMessage response = SsdpMessageFactory.parse("HTTP/1.1 200 OK" + CRLF + "CACHE-CONTROL: max-age=100" + CRLF
                + "EXT:" + CRLF + "LOCATION: http://192.168.1.9:80/desc.xml" + CRLF + "ST: upnp:rootdevice" + CRLF
                + "USN: uuid:abc::upnp:rootdevice" + CRLF + CRLF, "192.168.1.9", 1900);
        assertEquals("upnp:rootdevice", ((SsdpDiscoverResponse) response).get(SsdpDiscoverResponseHeader.ST));
    }

    @Test
    public void refusesInvalidPackets() {
        // Each packet breaks the rule named in its comment; the last, a plain HTTP GET, is none of
        // the four kinds.
        String[] invalid = {
                // alive without LOCATION
                "NOTIFY * HTTP/1.1" + CRLF + "NT: upnp:rootdevice" + CRLF + "NTS: ssdp:alive" + CRLF
                        + "USN: uuid:abc::upnp:rootdevice" + CRLF + CRLF,
                // NOTIFY that is neither alive nor byebye
                "NOTIFY * HTTP/1.1" + CRLF + "NT: upnp:rootdevice" + CRLF + "NTS: ssdp:update" + CRLF
                        + "USN: uuid:abc" + CRLF + CRLF,
                // search without a numeric MX
                "M-SEARCH * HTTP/1.1" + CRLF + "MAN: \"ssdp:discover\"" + CRLF + "MX: soon" + CRLF + "ST: ssdp:all"
                        + CRLF + CRLF,
                // search without MAN
                "M-SEARCH * HTTP/1.1" + CRLF + "MX: 1" + CRLF + "ST: ssdp:all" + CRLF + CRLF,
                // response without USN
                "HTTP/1.1 200 OK" + CRLF + "LOCATION: http://192.168.1.9/d.xml" + CRLF + "ST: upnp:rootdevice" + CRLF
                        + CRLF,
                "GET / HTTP/1.1" + CRLF + "Host: x" + CRLF + CRLF };
        for (String packet : invalid) {
            try {
                SsdpMessageFactory.parse(packet, "192.168.1.9", 1900);
                // Reached only when parse returns, so an accepted packet fails the test and the
                // message shows its text.
                fail("accepted: " + packet);
            } catch (SsdpInvalidMessageException expected) {
                // refused
            }
        }
    }

    @Test
    public void writesAdvertsAndSearchesToTheSsdpGroupSettingAndReadsThemBack() throws Exception {
        // toDatagramPacket addresses packets from these two properties, as the asserts on the
        // packet and on the HOST header show.
        System.setProperty(SsdpMessage.SSDP_ADDRESS_KEY, "127.255.255.255");
        System.setProperty(SsdpMessage.SSDP_PORT_KEY, "41900");
        DeviceAdvert advert = new DeviceAdvert("uuid:abc", "urn:schemas-upnp-org:device:MediaServer:1",
                new String[] { "urn:schemas-upnp-org:service:ContentDirectory:1" }, "http://127.1.0.1:9990/upnp/DD/1",
                1800, "Test/1 UPnP/1.0 Test/1");
        advert.createMessages();
        // One root device with one service gives four alive messages, as UPnP counts them (three
        // plus one per service type); the test relies on index 0 being the root-device one and
        // index 2 the device-type one.
        assertEquals(4, advert.getAliveMessages().length);

        DatagramPacket packet = SsdpMessageFactory.toDatagramPacket(advert.getAliveMessages()[0]);
        assertEquals("127.255.255.255", packet.getAddress().getHostAddress());
        assertEquals(41900, packet.getPort());
        // Only the first getLength bytes of the buffer are the payload, so the string is cut
        // there.
        SsdpAlive alive = (SsdpAlive) SsdpMessageFactory.parse(
                new String(packet.getData(), 0, packet.getLength(), "UTF-8"), "127.1.0.1", 1);
        assertEquals("127.255.255.255:41900", alive.get(SsdpAliveHeader.HOST));
        assertEquals("uuid:abc::upnp:rootdevice", alive.get(SsdpAliveHeader.USN));
        // parseCacheControl takes the max-age number, so max-age=1800 gives back the 1800 passed
        // to the advert.
        assertEquals(1800, SsdpMessageFactory.parseCacheControl(alive.get(SsdpAliveHeader.CACHE_CONTROL)));
        assertEquals("http://127.1.0.1:9990/upnp/DD/1", alive.get(SsdpAliveHeader.LOCATION));

        // toDatagramPacketDataString gives the packet text without building a packet, which is
        // enough to parse it back.
        SsdpByeBye byebye = (SsdpByeBye) SsdpMessageFactory.parse(
                SsdpMessageFactory.toDatagramPacketDataString(advert.getByeByeMessages()[2]), "127.1.0.1", 1);
        assertEquals("uuid:abc::urn:schemas-upnp-org:device:MediaServer:1", byebye.get(SsdpByeByeHeader.USN));

        SsdpDiscover search = (SsdpDiscover) SsdpMessageFactory.parse(
                SsdpMessageFactory.toDatagramPacketDataString(new SsdpDiscover("upnp:rootdevice", 1)), "127.1.0.2", 5000);
        assertEquals("upnp:rootdevice", search.getSt());
        assertEquals(1, search.getMx());

        SsdpDiscoverResponse response = advert.createDiscoverResponse(search, "Test/1 UPnP/1.0 Test/1");
        assertEquals("127.1.0.2", response.getHost());
        assertEquals(5000, response.getPort());
        SsdpDiscoverResponse read = (SsdpDiscoverResponse) SsdpMessageFactory.parse(
                SsdpMessageFactory.toDatagramPacketDataString(response), "127.1.0.1", 1);
        assertEquals("uuid:abc::upnp:rootdevice", read.get(SsdpDiscoverResponseHeader.USN));
        // A search for a type this advert does not announce gets no reply, which shows as null.
        assertNull(advert.createDiscoverResponse(new SsdpDiscover("urn:schemas-upnp-org:device:MediaRenderer:1", 1),
                "Test/1 UPnP/1.0 Test/1"));
    }
}
