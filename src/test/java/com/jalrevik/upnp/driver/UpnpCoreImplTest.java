/*
 * Feeds UpnpCoreImpl two ssdp:alive notifications by hand and runs its expiry check directly, with
 * a control point whose sendMessage drops every message. Both locations point at a loopback port
 * nothing listens on, yet the test expects both devices to be reported found. After 1.5 s the
 * device with max-age 1 has expired while the one with 600 has not. Running the core as a Runnable
 * on a thread and joining it makes the check finish before the assertions.
 */
package com.jalrevik.upnp.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrevik.upnp.driver.ssdp.AbstractSsdpControlPoint;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessageFactory;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UpnpCoreImplTest {

    @Test
    public void dropsADeviceWhoseMaxAgeHasPassedAndKeepsAFreshOne() throws Exception {
        UpnpCoreImpl core = new UpnpCoreImpl(new AbstractSsdpControlPoint() {
            public void sendMessage(SsdpMessage message) {
                // the searches of the expiry check go nowhere
            }
        }, false);
        final BlockingQueue<String> found = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> lost = new LinkedBlockingQueue<String>();
        core.addListener(new UpnpListener() {
            public void deviceFound(Device device) {
                found.add(device.getUrn());
            }

            public void deviceLost(Device device) {
                lost.add(device.getUrn());
            }
        });
        int closedPort;
        // Closing the socket leaves a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        core.onMessage(alive("uuid:old", 1, "http://127.1.0.1:" + closedPort + "/old.xml"));
        core.onMessage(alive("uuid:fresh", 600, "http://127.1.0.1:" + closedPort + "/fresh.xml"));
        // Both devices must be found; their order is not checked.
        assertNotNull(found.poll(5, TimeUnit.SECONDS));
        assertNotNull(found.poll(5, TimeUnit.SECONDS));

        // 1.5 s is past the old device's 1 s max-age and well within the fresh one's 600 s.
        Thread.sleep(1500);
        // the expiry check, as the core's timer runs it
        Thread check = new Thread(core);
        check.start();
        check.join();

        assertEquals("uuid:old", lost.poll(5, TimeUnit.SECONDS));
        assertFalse(core.isKnownDevice("uuid:old"));
        assertTrue(core.isKnownDevice("uuid:fresh"));
    }

    private static SsdpMessage alive(String udn, int maxAge, String location) throws Exception {
        // A CRLF-delimited NOTIFY ending in a blank line, with USN "udn::upnp:rootdevice". The
        // test expects getUrn to give the udn part, as lost returning "uuid:old" shows.
        return SsdpMessageFactory.parse("NOTIFY * HTTP/1.1\r\nCACHE-CONTROL: max-age=" + maxAge + "\r\nLOCATION: "
                + location + "\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\nUSN: " + udn + "::upnp:rootdevice\r\n\r\n",
                "127.1.0.1", 1900);
    }
}
