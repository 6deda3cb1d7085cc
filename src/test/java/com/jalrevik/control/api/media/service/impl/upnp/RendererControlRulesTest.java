/*
 * Drives UPnPUtil against a DlnaMediaServerStandIn and a DlnaRendererStandIn, each on its own
 * 127.1.0.x address. setUpLan sets the SSDP and interface system properties and starts both
 * devices. It then starts the phone's driver and polls its tracker until both UDNs appear. After
 * that it builds one UPnPUtil over that tracker, feeds the renderer's AVTransport events into the
 * shared events queue, and browses the server once for the song's URL and DIDL-Lite. Each test
 * starts from the renderer playing that song and checks UPnPUtil's answers against the renderer's
 * own getters or the event queue.
 */
package com.jalrevik.control.api.media.service.impl.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrevik.control.api.common.type.APIResponse;
import com.jalrevik.control.api.common.type.ErrorCode;
import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.type.VolumeInfo;
import com.jalrevik.control.api.device.tracker.DeviceTrackerImpl;
import com.jalrevik.upnp.StandaloneUPnPDriver;
import com.jalrevik.upnp.client.AVTransport;
import com.jalrevik.upnp.client.ContentDirectory;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;
import com.jalrevik.upnp.util.NetworkUtil;

import java.net.DatagramSocket;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DlnaMediaServerStandIn;
import stubs.DlnaRendererStandIn;

/**
 * The rules the remote control rests on, as UPnPUtil applies them to a renderer on the LAN: resume only from
 * pause, seeks relative to the reported position and refused before the track has started, the volume step, the
 * check of the resource's type against what the renderer sinks, and the transport state read from its events. The
 * phone's driver runs as UPnPClientImpl starts it (SSDP on the loopback broadcast address, the phone at 127.1.0.1).
 */
public class RendererControlRulesTest {

    /**
     * The renderer's UDN, the key both UPnPUtil and the tracker use to reach it.
     */
    private static final String TV = DlnaRendererStandIn.UDN;
    /**
     * Every system property setUpLan sets, so tearDownLan can clear all of them and none leaks
     * into later test classes in the same JVM.
     */
    private static final String[] SETTINGS = { SsdpMessage.SSDP_ADDRESS_KEY, SsdpMessage.SSDP_PORT_KEY,
            NetworkUtil.DEFAULT_IF_ADDRESS, NetworkUtil.DEFAULT_IF_PORT_KEY, StandaloneUPnPDriver.MONITOR_NETWORK_KEY };

    private static DlnaMediaServerStandIn nas;
    private static DlnaRendererStandIn tv;
    private static StandaloneUPnPDriver phone;
    private static UPnPUtil util;
    /**
     * Shared by all tests and filled by the listener added in setUpLan; playTheSong empties it so
     * each test sees only events that follow its own setup.
     */
    private static final BlockingQueue<PlayerEvent> events = new LinkedBlockingQueue<PlayerEvent>();
    /** The first song of the NAS: its URL and its DIDL-Lite metadata (with its duration). */
    private static String songUrl;
    private static String songMetadata;

    @BeforeClass
    public static void setUpLan() throws Exception {
        // Port 0 makes the OS pick a free UDP port, and closing the socket at once leaves that
        // port for SSDP.
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty(SsdpMessage.SSDP_PORT_KEY, Integer.toString(free.getLocalPort()));
        }
        System.setProperty(SsdpMessage.SSDP_ADDRESS_KEY, "127.255.255.255");
        // Phone .1, server .2 and renderer .3 each get a distinct loopback address, so the three
        // parties are told apart.
        System.setProperty(NetworkUtil.DEFAULT_IF_ADDRESS, "127.1.0.1");
        // Port 0 lets the phone's HTTP side take any free port.
        System.setProperty(NetworkUtil.DEFAULT_IF_PORT_KEY, "0");
        System.setProperty(StandaloneUPnPDriver.MONITOR_NETWORK_KEY, "false");
        nas = new DlnaMediaServerStandIn("127.1.0.2");
        nas.start();
        tv = new DlnaRendererStandIn("127.1.0.3");
        tv.start();
        // the byebyes a new advert starts with (to clear stale caches) are out before its first alive, at 3 s
        Thread.sleep(3500);
        phone = new StandaloneUPnPDriver();
        phone.start();
        // A 20 s deadline, polled every 100 ms; the assertion fails once it passes while either
        // device is still unknown to the tracker.
        long end = System.currentTimeMillis() + 20000;
        while (phone.getUPnPDeviceTracker().getDevice(TV) == null
                || phone.getUPnPDeviceTracker().getDevice(DlnaMediaServerStandIn.UDN) == null) {
            assertTrue("the renderer and the server are found", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // UPnPUtil looks devices up through DeviceTrackerImpl, so it is pointed at what the
        // phone's driver discovered.
        DeviceTrackerImpl tracker = new DeviceTrackerImpl();
        tracker.setUPnPDeviceTracker(phone.getUPnPDeviceTracker());
        util = new UPnPUtil(tracker, phone.getUPnPClientEventHandler(), phone.getLogService());
        util.addPlayerEventListener(events::add);
        // One subscription for the whole class, to the renderer's AVTransport only; the event test
        // relies on it.
        util.subscribeToPlayerEvents(TV, new String[] { "urn:upnp-org:serviceId:AVTransport" });

        // BrowseMetadata on "music/1" with a count of 1 returns that one object's DIDL-Lite in
        // "Result"; the index and count go as Long values.
        Hashtable<String, Object> args = new Hashtable<String, Object>();
        args.put("ObjectID", "music/1");
        args.put("BrowseFlag", "BrowseMetadata");
        args.put("Filter", "*");
        args.put("StartingIndex", 0L);
        args.put("RequestedCount", 1L);
        args.put("SortCriteria", "");
        Dictionary<String, Object> result = new ContentDirectory(phone.getUPnPDeviceTracker()
                .getDevice(DlnaMediaServerStandIn.UDN).getService("urn:upnp-org:serviceId:ContentDirectory")).browse(args);
        songMetadata = (String) result.get("Result");
        // Takes the text of the first res element up to the next '<'. A song res such as
        // ...silence.wav yields that URL, which later tests rewrite.
        Matcher res = Pattern.compile("<res [^>]*>([^<]+)</res>").matcher(songMetadata);
        assertTrue(res.find());
        songUrl = res.group(1);
    }

    @AfterClass
    public static void tearDownLan() throws Exception {
        // The finally block clears the properties even when a stop throws.
        try {
            phone.stop();
            tv.stop();
            nas.stop();
        } finally {
            for (String setting : SETTINGS) {
                System.clearProperty(setting);
            }
        }
    }

    /**
     * Every test starts with the renderer PLAYING at songUrl; the events of this play are then
     * dropped.
     */
    @Before
    public void playTheSong() throws Exception {
        assertNoError(util.play(TV, songUrl, songMetadata));
        assertEquals("PLAYING", tv.getTransportState());
        assertEquals(songUrl, tv.getURI());
        events.clear();
    }

    private static void assertNoError(APIResponse response) {
        // On failure the message shows the response's error list.
        assertFalse(String.valueOf(response.getErrors()), response.hasError());
    }

    private static void assertError(ErrorCode expected, APIResponse response) {
        assertTrue(response.hasError());
        // Only the first error's code is compared, as the numeric code the enum maps to.
        assertEquals(expected.getErrorCode(), response.getErrors().get(0).getCode());
    }

    @Test
    public void resumeIsOnlyForAPausedPlayerAndSeeksMoveFromThePositionItReports() throws Exception {
        // Resuming a player that is already PLAYING is refused and leaves it playing.
        assertError(ErrorCode.MEDIA_SERVICE_RESUME_STATE_ERROR, util.resume(TV));
        assertEquals("PLAYING", tv.getTransportState());

        // 1.2 s of play, so the renderer reports at least one whole second before the seek.
        Thread.sleep(1200);
        assertTrue(util.isPlaying(TV).isPlaying());
        long before = tv.getPositionMillis();
        assertNoError(util.forward(TV, 15L));
        // the renderer's position whole seconds (as reported) plus 15
        long after = tv.getPositionMillis();
        // Example: before = 1234 ms is reported as 1 s, so the target is 16 s, and after must
        // satisfy 16000 <= after < 17234.
        assertTrue(before + " -> " + after, after >= 15000 + before / 1000 * 1000 && after < before + 16000);
        assertNoError(util.rewind(TV, 10L));
        // Rewinding 10 s from after must land within 1.1 s of after - 10000, which allows for the
        // reported position being cut to whole seconds.
        assertTrue(String.valueOf(tv.getPositionMillis()), Math.abs(tv.getPositionMillis() - (after - 10000)) < 1100);

        // Pause then resume is the one order in which resume is accepted.
        assertNoError(util.pause(TV));
        assertEquals("PAUSED_PLAYBACK", tv.getTransportState());
        assertNoError(util.resume(TV));
        assertEquals("PLAYING", tv.getTransportState());
    }

    @Test
    public void seeksAreRefusedUntilTheTrackHasStarted() {
        // Once stopped, both seek directions answer INVALID_PLAYER_STATE, and the position staying
        // at 0 shows the refused seeks moved nothing.
        assertNoError(util.stop(TV));
        assertError(ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE, util.forward(TV, 15L));
        assertError(ErrorCode.MEDIA_SERVICE_INVALID_PLAYER_STATE, util.rewind(TV, 15L));
        assertEquals(0, tv.getPositionMillis());
        assertFalse(util.isPlaying(TV).isPlaying());
    }

    @Test
    public void theVolumeStepsByATwentiethOfTheRendererRange() {
        // With a renderer range of 0 to 100, the expected step is 100 / 20 = 5.
        VolumeInfo volume = util.getVolumeInfo(TV);
        assertNoError(volume);
        assertEquals(0, volume.getMinVolume().intValue());
        assertEquals(100, volume.getMaxVolume().intValue());
        assertEquals(5, volume.getVolumeStep().intValue());
        assertTrue(volume.isCanMute());
        // Raises the volume by one step from the renderer's own value, then restores the original,
        // since the renderer is shared by later tests.
        assertNoError(util.setVolume(TV, tv.getVolume() + 5));
        // The expected value unboxes the first reading and adds 5, so the second reading must show
        // exactly one step more.
        assertEquals(volume.getCurrentVolume() + 5, util.getVolumeInfo(TV).getCurrentVolume().intValue());
        assertNoError(util.setVolume(TV, volume.getCurrentVolume()));
    }

    @Test
    public void aTitleWithAHexadecimalCharacterReferencePlays() {
        // A title holding a hexadecimal character reference must not make play fail.
        assertNoError(util.play(TV, songUrl, songMetadata.replaceFirst("<dc:title>", "<dc:title>Caf&#xE9; ")));
    }

    @Test
    public void aTitleWithAnAmpersandAndLaterASemicolonReachesTheRendererWhole() throws Exception {
        // The '&' is not followed by a reference name, yet a ';' comes later; the title must not
        // lose the text between them as if it were an entity.
        assertNoError(util.play(TV, songUrl, songMetadata.replaceFirst("<dc:title>", "<dc:title>Tom & Jerry; ")));
        Hashtable<String, Object> args = new Hashtable<String, Object>();
        args.put("InstanceID", 0L);
        // Reads TrackMetaData of instance 0 straight from the renderer's AVTransport, not through
        // UPnPUtil.
        String metadata = (String) new AVTransport(phone.getUPnPDeviceTracker().getDevice(TV)
                .getService("urn:upnp-org:serviceId:AVTransport")).getPositionInfo(args).get("TrackMetaData");
        assertTrue(metadata, metadata.contains("Jerry; "));
    }

    @Test
    public void aResourceUrlReachesTheRendererAsItsServerEscapedIt() {
        // a file named "AC+DC #1%.wav"
        String url = songUrl.replace("silence.wav", "AC+DC%20%231%25.wav");
        // The metadata's res is rewritten to the same URL so the two agree; the response is not
        // checked, only that the renderer got the URL byte for byte.
        util.play(TV, url, songMetadata.replace(songUrl, url));
        assertEquals(url, tv.getURI());
    }

    @Test
    public void aResourceOfATypeTheRendererDoesNotSinkIsNotSentToIt() {
        // Both the URL and the metadata's mime type change to flac; the test expects the renderer
        // not to accept that type.
        String flac = songUrl.replace(".wav", ".flac");
        APIResponse response = util.play(TV, flac, songMetadata.replace("audio/wav", "audio/flac"));

        assertError(ErrorCode.MEDIA_SERVICE_PLAYER_UNSUPPORTED_MIMETYPE_ERROR, response);
        // The renderer still holds the URI from playTheSong, so nothing was sent to it.
        assertEquals(songUrl, tv.getURI());
    }

    @Test
    public void theRendererTransportStateReachesThePlayerEventListeners() throws Exception {
        assertNoError(util.pause(TV));
        PlayerEvent event;
        // Waits up to 10 s for each event and skips those from other devices or other states until
        // a PAUSED_PLAYBACK from TV arrives; a null poll fails.
        do {
            event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event of the pause", event);
        } while (!TV.equals(event.getPlayerUUID()) || !"PAUSED_PLAYBACK".equals(event.getState()));
        assertEquals("urn:upnp-org:serviceId:AVTransport", event.getServiceId());
    }
}
