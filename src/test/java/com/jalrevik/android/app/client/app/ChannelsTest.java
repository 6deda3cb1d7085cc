/*
 * A Robolectric test with a fresh PhoneHarness per test, closed afterwards. It signs in to a
 * place, opens the source selector and installs one channel from tab 2 with a row click. It
 * installs another through its configuration web page, whose URL must carry the place id and a
 * callbackUrl, and waits until the cloud marks that channel configured. It then removes the first
 * channel and checks that only the configured one remains and that its source leaves tab 0.
 */
package com.jalrevik.android.app.client.app;

import static com.jalrevik.android.app.client.app.CloudSteps.signedIn;
import static com.jalrevik.android.app.client.app.CloudSteps.start;
import static com.jalrevik.android.app.client.app.CloudSteps.tab;
import static com.jalrevik.android.app.client.app.CloudSteps.tap;
import static com.jalrevik.android.app.client.app.CloudSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.jalrevik.android.app.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the launcher, on the cloud stand-in: the channels of the source selector's tab installed (one with its
 * configuration page, whose finish calls the channel's callback), their sources reached from here, and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class ChannelsTest {

    private PhoneHarness phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void channelsInstallOneThroughItsConfigurationPageBecomeSourcesAndRemove() {
        // The returned place id is reused below in the configuration URL and in the cloud's
        // channel list.
        String home = signedIn(phone, "Home");
        start(phone);
        tap(phone, "Choose a source", SelectorTabsActivity.class, "Sources on this network");
        // Each row of tab 2 reads "name | description | install state".
        tab(phone, 2, "Radio Stand-in | Music streams for testing | Not installed");

        // This channel installs straight from the row, with no configuration page.
        phone.clickRow("Radio Stand-in");
        waitFor(phone, SelectorTabsActivity.class, "Radio Stand-in | Music streams for testing | Installed");
        tap(phone, "Photo Stand-in", ChannelConfigActivity.class, "Configure Photo Stand-in");
        String page = shadowOf((WebView) phone.top().findViewById(R.id.channel_config_webview)).getLastLoadedUrl();
        // The page path names the place and the channel id "channel-2", and a callbackUrl query
        // parameter must follow.
        assertTrue(page, page.contains("/channels/" + home + "/channel-2/configure?callbackUrl="));
        // Finishing the page triggers the callback; the cloud side is polled for up to 10 seconds
        // until it lists the channel as configured.
        phone.click(R.id.channel_config_button);
        waitFor(phone, SelectorTabsActivity.class, "Photo Stand-in | Photo albums for testing | Installed");
        phone.runUntil("configured", () -> phone.cloud.getChannels(home).contains("channel-2 (configured)"), 10000);

        // Tab 0 lists installed sources; waiting for the radio channel there confirms both
        // installs took effect.
        tab(phone, 0, "Photo Stand-in");
        waitFor(phone, SelectorTabsActivity.class, "Radio Stand-in");
        tab(phone, 2, "Radio Stand-in | Music streams for testing | Installed");
        // Clicking an installed row uninstalls it.
        phone.clickRow("Radio Stand-in");
        waitFor(phone, SelectorTabsActivity.class, "Radio Stand-in | Music streams for testing | Not installed");
        assertEquals(List.of("channel-2 (configured)"), phone.cloud.getChannels(home));
        tab(phone, 0, "Photo Stand-in");
        // The source list can refresh later than the cloud change, so this polls for up to 30
        // seconds until the radio source is gone.
        phone.runUntil("radio source gone",
                () -> !PhoneHarness.texts(phone.top().getWindow().getDecorView()).contains("Radio Stand-in"), 30000);
    }
}
