/*
 * Tests the phone as a UPnP media server against DlnaPlayerStandIn on the LAN.
 * startAndFindThePhone launches the app, waits for the home screen with startup finished, then has
 * the player find the phone's ContentDirectory service. browse and search invoke that service's
 * actions. titles reduces a DIDL result to its titles joined by ';', and RES pulls a title with
 * its http res URL, which is then fetched whole or with a Range. Expected bytes are read straight
 * from the files under external storage, which the MountedStorage shadow reports as mounted.
 */
package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrevik.android.app.common.util.PreferencesUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.service.upnp.UPnPService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DlnaPlayerStandIn;

/**
 * Once the app has started, a DLNA player on the LAN finds the phone's MediaStore published as a media server,
 * browses and searches it, and streams its media from the app's HTTP server at /android, whole or in byte ranges,
 * and through the caching proxy /proxy/host:H/port:P/path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class PhoneAsMediaServerTest {

    private static final String DIRECTORY = "urn:upnp-org:serviceId:ContentDirectory";
    /**
     * The lazy match pairs each title with the first http res after it; the title must be word
     * characters only.
     */
    private static final Pattern RES = Pattern.compile("<dc:title>(\\w+)</dc:title>.*?<res [^>]*>(http://[^<]+)</res>");

    private PhoneHarness phone;
    private DlnaPlayerStandIn tv;
    private UPnPService directory;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
        // Created here but started only once the app has started.
        tv = new DlnaPlayerStandIn("127.1.0.6");
    }

    @After
    public void tearDown() throws Exception {
        try {
            // The player stops first; the finally closes the phone even if that fails.
            tv.stop();
        } finally {
            phone.close();
        }
    }

    private void startAndFindThePhone() throws Exception {
        // Set before launch; the wait below needs the home screen.
        PreferencesUtils.setTermsAndConditionsAccepted(phone.app, true);
        phone.launch();
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(), 60000);
        tv.start();
        directory = tv.findServer("Robolectric", DIRECTORY, 15000);
        assertNotNull("the phone's media server found on the LAN", directory);
    }

    private Dictionary<?, ?> browse(String id, String flag) throws Exception {
        // The first page of up to 10 entries.
        return browse(id, flag, 0L, 10L);
    }

    private Dictionary<?, ?> browse(String id, String flag, long start, long count) throws Exception {
        return DlnaPlayerStandIn.invoke(directory, "Browse", "ObjectID", id, "BrowseFlag", flag, "Filter", "*",
                "StartingIndex", start, "RequestedCount", count, "SortCriteria", "");
    }

    private Dictionary<?, ?> search(String id, String criteria, String sort) throws Exception {
        return DlnaPlayerStandIn.invoke(directory, "Search", "ContainerID", id, "SearchCriteria", criteria, "Filter", "*",
                "StartingIndex", 0L, "RequestedCount", 10L, "SortCriteria", sort);
    }

    private static String titles(Dictionary<?, ?> result) {
        // The first replace turns each run of text ending in a title into "title;", and the second
        // drops the last ';' with what follows. For example,
        // "<a><dc:title>A</dc:title><dc:title>B</dc:title></a>" becomes "A;B;</a>", then "A;B".
        return String.valueOf(result.get("Result")).replaceAll(".*?<dc:title>([^<]*)</dc:title>", "$1;")
                .replaceAll(";[^;]*$", "");
    }

    private byte[] file(String path) throws Exception {
        return Files.readAllBytes(new File(android.os.Environment.getExternalStorageDirectory(), path).toPath());
    }

    @Test
    public void aPlayerOnTheLanBrowsesSearchesAndStreamsThePhonesMedia() throws Exception {
        startAndFindThePhone();

        assertEquals("Music;Videos;Photos", titles(browse("0", "BrowseDirectChildren")));
        Dictionary<?, ?> found = search("0",
                "upnp:class derivedfrom \"object.item.audioItem\" and upnp:artist = \"Ann\"", "-dc:title");
        // Sorted by descending title, the first of the two matches is Noon.
        assertEquals(2, ((Number) found.get("TotalMatches")).intValue());
        Matcher noon = RES.matcher((String) found.get("Result"));
        assertTrue(noon.find());
        assertEquals("Noon", noon.group(1));
        // "and" inside a quoted value is a part of the value
        assertEquals("Night", titles(search("0",
                "upnp:class derivedfrom \"object.item.audioItem\" and upnp:artist = \"Bob and Co\"", "")));
        // The player has already found the server, so 1000 ms is enough to find its
        // ConnectionManager.
        assertTrue(String.valueOf(DlnaPlayerStandIn.invoke(tv.findServer("Robolectric",
                "urn:upnp-org:serviceId:ConnectionManager", 1000), "GetProtocolInfo").get("Source"))
                .contains("http-get:*:audio/x-wav:*"));

        byte[] song = file("Music/Noon.wav");
        // An inclusive range: 10-109 is 100 bytes, which copyOfRange(song, 10, 110) gives;
        // Content-Range carries the file's full length.
        DlnaPlayerStandIn.Answer part = DlnaPlayerStandIn.fetch(noon.group(2), "10-109");
        assertEquals(206, part.status);
        assertEquals("bytes 10-109/" + song.length, part.contentRange);
        assertArrayEquals(Arrays.copyOfRange(song, 10, 110), part.body);
        DlnaPlayerStandIn.Answer whole = DlnaPlayerStandIn.fetch(noon.group(2), null);
        assertEquals("audio/x-wav", whole.contentType);
        assertArrayEquals(song, whole.body);

        // the same song through the phone's caching proxy, from the phone's own server
        String proxied = noon.group(2).replaceFirst("http://127\\.1\\.0\\.1:(\\d+)/",
                "http://127.1.0.1:$1/proxy/host:127.1.0.1/port:$1/");
        assertArrayEquals(song, DlnaPlayerStandIn.fetch(proxied, null).body);
        // A second request through the proxy, this time for a range.
        DlnaPlayerStandIn.Answer cached = DlnaPlayerStandIn.fetch(proxied, "100-199");
        assertEquals(206, cached.status);
        assertArrayEquals(Arrays.copyOfRange(song, 100, 200), cached.body);
        phone.exitApp();
    }

    @Test
    public void rangeFormsErrorsAndTheSharingSettingsRuleWhatThePlayerGets() throws Exception {
        // the user shares no music (a setting of the app's preferences)
        PreferencesUtils.setSharingMusicPermitted(phone.app, false);
        startAndFindThePhone();

        assertEquals("Videos;Photos", titles(browse("0", "BrowseDirectChildren")));
        // the root in pages of one: each page holds one shared category, and the total counts the shared ones
        for (int page = 0; page < 2; page++) {
            Dictionary<?, ?> part = browse("0", "BrowseDirectChildren", page, 1L);
            assertEquals(page == 0 ? "Videos" : "Photos", titles(part));
            assertEquals(1, ((Number) part.get("NumberReturned")).intValue());
            assertEquals(2, ((Number) part.get("TotalMatches")).intValue());
        }
        assertEquals(0, ((Number) search("0", "upnp:class derivedfrom \"object.item.audioItem\"", "").get("TotalMatches"))
                .intValue());
        // BrowseMetadata on one item's id returns that item's own DIDL, from which RES takes the
        // URL.
        Dictionary<?, ?> photo = browse("0$$2$$1$$5", "BrowseMetadata");
        Matcher cat = RES.matcher((String) photo.get("Result"));
        assertTrue(cat.find());
        byte[] image = file("DCIM/Camera/Cat.png");
        // A suffix range: with a file length of 1000, "-50" gives "bytes 950-999/1000".
        DlnaPlayerStandIn.Answer last = DlnaPlayerStandIn.fetch(cat.group(2), "-50");
        assertEquals("bytes " + (image.length - 50) + "-" + (image.length - 1) + "/" + image.length, last.contentRange);
        assertArrayEquals(Arrays.copyOfRange(image, image.length - 50, image.length), last.body);
        // An open-ended range runs to the last byte.
        DlnaPlayerStandIn.Answer rest = DlnaPlayerStandIn.fetch(cat.group(2), "100-");
        assertArrayEquals(Arrays.copyOfRange(image, 100, image.length), rest.body);
        // a last byte past the end is cut to the last byte
        DlnaPlayerStandIn.Answer past = DlnaPlayerStandIn.fetch(cat.group(2), "100-" + image.length);
        assertEquals(206, past.status);
        assertEquals("bytes 100-" + (image.length - 1) + "/" + image.length, past.contentRange);
        // "5-5" is a single byte.
        assertArrayEquals(Arrays.copyOfRange(image, 5, 6), DlnaPlayerStandIn.fetch(cat.group(2), "5-5").body);
        // A malformed range is refused with 400, and a file name that does not exist gives 404.
        assertEquals(400, DlnaPlayerStandIn.fetch(cat.group(2), "x").status);
        assertEquals(404, DlnaPlayerStandIn.fetch(cat.group(2).replace("Cat.png", "Cow.png"), null).status);
        phone.exitApp();
    }
}
