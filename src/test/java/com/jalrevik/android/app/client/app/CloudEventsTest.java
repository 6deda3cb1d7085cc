/*
 * Signs the account in with a home place, adds a cottage place whose media server is shifted to
 * home, then walks the launcher through the source and player selectors and plays a track. It then
 * advances the harness until the database holds one play event and some device discovery events,
 * and again until the cloud has received both kinds of post and both queues are empty. The
 * recorded request strings are checked for the domain ids, the phone's media source UUID and the
 * track name. Finally the player and then the app are left through the menu.
 */
package com.jalrevik.android.app.client.app;

import static com.jalrevik.android.app.client.app.CloudSteps.signedIn;
import static com.jalrevik.android.app.client.app.CloudSteps.start;
import static com.jalrevik.android.app.client.app.CloudSteps.tap;
import static org.junit.Assert.assertTrue;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.DeviceUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the launcher, on the cloud stand-in: a source discovered (a connected one) and a track played on this
 * phone are queued in the database as events, then posted to the cloud by the event transmitter on its next pass
 * (it passes every two minutes) and taken off the queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class CloudEventsTest {

    /**
     * Built anew in setUp and closed in tearDown, so each test runs on its own harness.
     */
    private PhoneHarness phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /**
     * Keeps the cloud's recorded request strings that start with the path, in recorded order; the
     * assertions read them as "Key=Value," text.
     */
    private List<String> events(String path) {
        return phone.cloud.getEvents().stream().filter(event -> event.startsWith(path)).collect(Collectors.toList());
    }

    /** The play events (or else the device discovery events) queued in the database. */
    private int queued(boolean isPlay) {
        // The count calls can throw checked exceptions; rethrowing them unchecked lets this be
        // called inside the runUntil lambdas.
        try {
            return isPlay ? phone.app.getDBManager().getPlayEventsCount()
                    : phone.app.getDBManager().getDeviceDiscoveryEventsCount();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aDiscoveredSourceAndAPlayedTrackArePostedToTheCloudFromTheQueue() {
        String home = signedIn(phone, "Home");
        String cottage = phone.cloud.addPlace(CloudSteps.USER, "Cottage");
        phone.cloud.startShifting(phone.cloud.addMediaServer(cottage, "Cottage NAS"), home);
        start(phone);
        // Waiting for the cottage server's row is what gets it discovered, so it produces the
        // device discovery event; the source then picked is the phone's own media.
        tap(phone, "Choose a source", SelectorTabsActivity.class, "Cottage NAS");
        tap(phone, "Robolectric", HomeActivity.class, "source | ann's Robolectric");
        tap(phone, "Choose a player", SelectorTabsActivity.class, "Robolectric");
        tap(phone, "Robolectric", HomeActivity.class, "player | ann's Robolectric");
        tap(phone, "Choose content", MediaBrowserActivity.class, "Music");
        tap(phone, "Music", MediaBrowserActivity.class, "All music");
        tap(phone, "All music", MediaBrowserActivity.class, "Morning");
        phone.clickRow("Morning");
        // Exactly one play event because one track was played; discovery events are only required
        // to be more than zero.
        phone.runUntil("queued", () -> queued(true) == 1 && queued(false) > 0, 30000);

        // The 180 s limit covers one two-minute transmitter pass with margin; requiring empty
        // queues together with both posts means the events left the queue after being posted.
        phone.runUntil("posted", () -> !events("/ctl/Events/PostPlayEvent").isEmpty()
                && !events("/ctl/Events/PostDeviceEvent").isEmpty() && queued(true) + queued(false) == 0, 180000);
        String play = events("/ctl/Events/PostPlayEvent").get(0);
        // The trailing comma after each id makes the match stop at the end of the id, so a longer
        // id that begins with it would not pass.
        assertTrue(play, play.contains("ClientDomainId=" + home + ",")
                && play.contains("SourceDomainId=" + home + ",")
                && play.contains("MediaSourceUUID=" + DeviceUtils.generateDeviceSpecificAndroidMediaSourceUUID(phone.app))
                && play.contains("DestinationDomainId=Not Shifted: Android Media Source") && play.contains("Morning"));
        // Any matching discovery post is enough, since several devices can be discovered.
        assertTrue(events("/ctl/Events/PostDeviceEvent").stream()
                .anyMatch(event -> event.contains("FriendlyName=Cottage NAS,") && event.contains("ClientDomainId=" + home)));
        // exit the player, then the app
        phone.selectMenu(R.id.menu_exit);
        // The first exit only leaves the player for the browser; the second one exits the app.
        phone.runUntil("browser", () -> phone.top() instanceof MediaBrowserActivity, 10000);
        phone.selectMenu(R.id.menu_exit);
        phone.runUntil("exit", phone::isExited, 30000);
    }
}
