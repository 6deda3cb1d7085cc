/*
 * Runs two StandaloneUPnPDriver instances in one JVM over loopback. The host publishes a Renderer
 * whose AVTransport calls go to a Transport. The client discovers it, invokes GetTransportInfo,
 * subscribes to its events and sees it removed. setUp sets the shared system properties and starts
 * only the host. The test adds the device, waits, registers its listeners and only then starts the
 * client, so discovery is not missed. Transport.play fires the event through BaseDriver, and the
 * client's listener receives it after the subscription.
 */
package com.jalrevik.upnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jalrevik.upnp.client.UPnPDeviceListener;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.impl.UPnPServiceFactory;
import com.jalrevik.upnp.util.NetworkUtil;

import java.net.DatagramSocket;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPIcon;
import org.osgi.service.upnp.UPnPService;

/**
 * Two drivers on this machine, started as UPnPClientImpl starts one: SSDP on the loopback
 * broadcast address and a free port, HTTP on 127.1.0.1 (addresses with "127.0." are ignored) and
 * any free port. The first hosts a renderer, the second finds and uses it.
 */
public class StandaloneUPnPDriverTest {

    private static final String SERVICE_ID = "urn:upnp-org:serviceId:AVTransport";
    /**
     * Used as the device's UDN description, as the event filter's device id and in every lookup.
     */
    private static final String UDN = "uuid:5e1f0a2c-test-renderer";
    private static final String[] SETTINGS = { SsdpMessage.SSDP_ADDRESS_KEY, SsdpMessage.SSDP_PORT_KEY,
            NetworkUtil.DEFAULT_IF_ADDRESS, NetworkUtil.DEFAULT_IF_PORT_KEY, StandaloneUPnPDriver.MONITOR_NETWORK_KEY };

    private StandaloneUPnPDriver host;
    private StandaloneUPnPDriver client;

    @Before
    public void setUp() throws Exception {
        int port;
        // One free UDP port written to the shared property, so both drivers use the same SSDP
        // port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty(SsdpMessage.SSDP_ADDRESS_KEY, "127.255.255.255");
        System.setProperty(SsdpMessage.SSDP_PORT_KEY, Integer.toString(port));
        System.setProperty(NetworkUtil.DEFAULT_IF_ADDRESS, "127.1.0.1");
        System.setProperty(NetworkUtil.DEFAULT_IF_PORT_KEY, "0");
        System.setProperty(StandaloneUPnPDriver.MONITOR_NETWORK_KEY, "false");
        host = new StandaloneUPnPDriver();
        host.start();
        // Built but not started; the test starts it after its listeners are registered.
        client = new StandaloneUPnPDriver();
    }

    @After
    public void tearDown() throws Exception {
        client.stop();
        host.stop();
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    @Test
    public void findsInvokesSubscribesToAndLosesAHostedDevice() throws Exception {
        final BlockingQueue<String> found = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> lost = new LinkedBlockingQueue<String>();
        // Both listeners record the UDN from the device's descriptions, read with a null locale.
        client.getUPnPDeviceTracker().addDeviceListener(new UPnPDeviceListener() {
            public void deviceDiscovered(UPnPDevice device) {
                found.add((String) device.getDescriptions(null).get(UPnPDevice.UDN));
            }

            public void deviceLost(UPnPDevice device) {
                lost.add((String) device.getDescriptions(null).get(UPnPDevice.UDN));
            }
        });
        final BlockingQueue<Dictionary<?, ?>> events = new LinkedBlockingQueue<Dictionary<?, ?>>();
        // Only AVTransport events from this renderer reach the queue.
        client.getUPnPClientEventHandler().addUPnPEventListener((deviceId, serviceId, event) -> {
            if (UDN.equals(deviceId) && SERVICE_ID.equals(serviceId)) {
                events.add(event);
            }
        });

        Transport transport = new Transport();
        Renderer renderer = new Renderer(transport);
        host.addDevice(renderer);
        // the byebyes a new advert starts with (to clear stale caches) are out within 2 s
        Thread.sleep(2000);
        client.start();
        // poll returns null after 10 s without discovery, which fails the comparison.
        assertEquals(UDN, found.poll(10, TimeUnit.SECONDS));

        UPnPService avTransport = client.getUPnPDeviceTracker().getDeviceService(SERVICE_ID, UDN);
        assertNotNull(avTransport);
        // A lookup by type without ":1" returns the device advertised as MediaRenderer:1.
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", client.getUPnPDeviceTracker()
                .getDevices("urn:schemas-upnp-org:device:MediaRenderer").get(0).getDescriptions(null).get(UPnPDevice.TYPE));
        Hashtable<String, Object> args = new Hashtable<String, Object>();
        // Transport answers "STOPPED 7", which shows the InstanceID reached the implementation
        // unchanged.
        args.put("InstanceID", 7L);
        args.put("Token", new byte[] { 0x0a, (byte) 0xff });
        Dictionary<?, ?> info = avTransport.getAction("GetTransportInfo").invoke(args);
        assertEquals("STOPPED 7", info.get("CurrentTransportState"));
        // a bin.hex argument goes both ways as hex
        assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, (byte[]) info.get("EchoedToken"));

        // With null as the service list, the result still holds a subscription id for AVTransport.
        Map<String, String> sids = client.getUPnPClientEventHandler().subscribeToDeviceEvents(UDN, null);
        assertNotNull(sids.get(SERVICE_ID));
        // Events whose LastChange lacks "PLAYING" are skipped; each wait is capped at 10 s.
        transport.play();
        String lastChange = "";
        while (!lastChange.contains("PLAYING")) {
            Dictionary<?, ?> event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event with the change", event);
            lastChange = (String) event.get("LastChange");
        }

        // Removing the device must make the client report the same UDN lost within 10 s.
        host.removeDevice(renderer);
        assertEquals(UDN, lost.poll(10, TimeUnit.SECONDS));
    }

    /**
     * The service's implementation: GetTransportInfo answers the state and the InstanceID asked
     * for, and the Token given; play() changes the state and tells the subscribers.
     */
    public static class Transport {

        /**
         * Starts STOPPED; only play changes it.
         */
        private String state = "STOPPED";

        /**
         * Example: InstanceID 7 gives "STOPPED 7". Token must be present, because Hashtable
         * refuses null values.
         */
        public Dictionary<String, Object> getTransportInfo(Dictionary<String, Object> args) {
            Hashtable<String, Object> out = new Hashtable<String, Object>();
            out.put("CurrentTransportState", state + " " + args.get("InstanceID"));
            out.put("EchoedToken", args.get("Token"));
            return out;
        }

        void play() {
            state = "PLAYING";
            Hashtable<String, Object> change = new Hashtable<String, Object>();
            // An AVT Event for instance 0 carrying the new TransportState; the client's loop looks
            // for "PLAYING" in this text.
            change.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                    + "<TransportState val=\"" + state + "\"/></InstanceID></Event>");
            // Sent under the same UDN and SERVICE_ID the client's listener filters on.
            BaseDriver.fireUPnPEvent(UDN, SERVICE_ID, change, null);
        }
    }

    /**
     * A minimal UPnPDevice with one service and a fixed descriptions table.
     */
    private static class Renderer implements UPnPDevice {

        private final Hashtable<String, Object> descriptions = new Hashtable<String, Object>();
        private final UPnPService service;

        Renderer(Transport transport) {
            // The key is the inherited UPnPDevice.UDN constant, while the value is this test's
            // UDN, so the outer class must be named.
            descriptions.put(UDN, StandaloneUPnPDriverTest.UDN);
            descriptions.put(TYPE, "urn:schemas-upnp-org:device:MediaRenderer:1");
            descriptions.put(FRIENDLY_NAME, "Test renderer");
            descriptions.put(MANUFACTURER, "Test");
            descriptions.put(MODEL_NAME, "Test");
            // The service is described by AVTransport-test.xml next to this class, and transport
            // handles its actions.
            service = UPnPServiceFactory.createService(this, SERVICE_ID, "urn:schemas-upnp-org:service:AVTransport:1",
                    "1", StandaloneUPnPDriverTest.class.getResource("AVTransport-test.xml"), transport);
        }

        public UPnPService getService(String serviceId) {
            // Any other service id gives null.
            return SERVICE_ID.equals(serviceId) ? service : null;
        }

        public UPnPService[] getServices() {
            return new UPnPService[] { service };
        }

        public UPnPIcon[] getIcons(String locale) {
            return null;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Dictionary getDescriptions(String locale) {
            // The same live table is returned for every locale.
            return descriptions;
        }
    }
}
