/*
 * Signs the account in on the phone and claims a master for it at the cloud before any launch;
 * `reachHome` then launches the app, accepts the terms and waits for the finished startup. With
 * the master started first, the phone finds it during that wait, registers a device listener with
 * it, and sends device choice, browsing and playback to it, confirmed by the master's transport
 * state, URI and volume. One test stops the speaker and then the whole master and expects the home
 * screen's waiting text and then a new hello from the phone to the cloud. A master set to another
 * platform gets no requests from the phone.
 */
package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.util.PreferencesUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.JalrevikMasterStandIn;

/**
 * From the launcher: a master claimed for the account, found on the LAN during the start's wait, takes the
 * devices, browse and playback over its REST API and calls the phone back (/callback/player, /callback/device); when
 * it leaves, the phone goes back to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class MasterModeTest {

    /** In the phone's subnet, where the driver answers searches. */
    static final String MASTER_ADDRESS = "127.1.0.20";
    /**
     * Given to the master so that it talks to the same cloud the phone uses.
     */
    static final String CLOUD_URL = "http://" + PhoneHarness.CLOUD_ADDRESS + ":" + PhoneHarness.CLOUD_PORT;

    private PhoneHarness phone;
    private JalrevikMasterStandIn master;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
        // Only created here; each test starts it itself, after setting it up.
        master = new JalrevikMasterStandIn(MASTER_ADDRESS, CLOUD_URL);
        // the account is signed in on this phone, and its master was claimed for it before
        String placeId = phone.cloud.signUp("ann", "secret", "Home");
        PreferencesUtils.setUserName(phone.app, "ann");
        PreferencesUtils.setPassword(phone.app, "secret");
        PreferencesUtils.setDomainId(phone.app, placeId);
        PreferencesUtils.setCredentialsValidated(phone.app, true);
        // The claim needs the account that signUp just created.
        master.claim("ann", "secret");
    }

    @After
    public void tearDown() throws Exception {
        try {
            // The master stops in finally, so its address is freed even when closing the phone
            // throws.
            phone.close();
        } finally {
            master.stop();
        }
    }

    private void choose(int rowTitleId, String device) {
        phone.clickRow(phone.app.getString(rowTitleId));
        waitForText(device, 20000);
        phone.clickRow(device);
        // The selector shows its list before the master's devices arrive, so waiting for the
        // device's text comes first.
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);
    }

    private void waitForText(String text, long timeoutMillis) {
        phone.runUntil("\"" + text + "\" on the screen",
                () -> phone.top() != null && PhoneHarness.texts(phone.top().getWindow().getDecorView()).contains(text),
                timeoutMillis);
    }

    /** Waits until the player's play/pause button shows the icon. */
    private void waitForButton(int iconId) {
        phone.runUntil("button icon " + iconId, () -> {
            ImageButton button = (ImageButton) phone.top().findViewById(R.id.media_player_controls_play);
            // The button is absent on screens other than the player; the icon is compared by its
            // source resource id.
            return button != null && shadowOf(button.getDrawable()).getCreatedFromResId() == iconId;
        }, 20000);
    }

    private void reachHome() {
        phone.launch();
        // setUp sets no terms preference, so the terms screen is always shown here.
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_accept_button);
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(),
                60000);
    }

    @Test
    public void masterTakesDevicesBrowseAndPlaybackAndCallsThePhoneBack() throws Exception {
        // Started before the launch, so the start's search finds the master.
        master.start();
        reachHome();
        // The listener request, made with the account's user name, shows the phone took the master
        // as its server.
        phone.runUntil("listening to the master",
                () -> master.getRequests().contains("/ctl/Media/AddDeviceListener ann"), 20000);
        // Every dialog shown since launch is checked, not only the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // its admin device says it is registered: no claim is offered
            assertFalse(PhoneHarness.texts(dialog.getWindow().getDecorView())
                    .contains(JalrevikMasterStandIn.FRIENDLY_NAME));
        }

        choose(R.string.home_source_title, JalrevikMasterStandIn.LIBRARY_NAME);
        choose(R.string.home_player_title, JalrevikMasterStandIn.SPEAKER_NAME);
        phone.clickRow(phone.app.getString(R.string.home_content_title));
        waitForText("Music", 20000);
        phone.clickRow("Music");
        waitForText("Stair Song", 20000);
        phone.clickRow("Stair Song");
        phone.runUntil("playing on the speaker", () -> "PLAYING".equals(master.getTransportState()), 20000);
        // The speaker was sent the track's file from the master's library.
        assertTrue(master.getURI().endsWith("/media/track2.wav"));
        waitForText("Stair Song", 20000);

        // the player shows it plays once the master has called back; its button then pauses, and resumes
        waitForButton(android.R.drawable.ic_media_pause);
        phone.click(R.id.media_player_controls_play);
        phone.runUntil("paused", () -> "PAUSED_PLAYBACK".equals(master.getTransportState()), 20000);
        waitForButton(android.R.drawable.ic_media_play);
        phone.click(R.id.media_player_controls_play);
        phone.runUntil("playing again", () -> "PLAYING".equals(master.getTransportState()), 20000);
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up key gives the level the master must then report.
        phone.runUntil("volume up a step", () -> master.getVolume() == 45, 20000);
        // exit the player (it stops), then the app
        phone.selectMenu(R.id.menu_exit);
        phone.runUntil("browser", () -> phone.top() instanceof MediaBrowserActivity, 10000);
        phone.selectMenu(R.id.menu_exit);
        phone.runUntil("exit", phone::isExited, 30000);
    }

    @Test
    public void devicesOfTheMasterComeAndGoOnTheHomeScreenAndTheCloudServesWhenTheMasterLeaves() throws Exception {
        master.start();
        reachHome();
        choose(R.string.home_player_title, JalrevikMasterStandIn.SPEAKER_NAME);
        String waiting = phone.app.getString(R.string.home_waiting_for_device_text)
                + JalrevikMasterStandIn.SPEAKER_NAME;

        // Switching the speaker off makes the home row show the waiting text with its name.
        master.switchSpeaker(false);
        waitForText(waiting, 20000);
        master.switchSpeaker(true);
        phone.runUntil("speaker back", () -> {
            String screen = PhoneHarness.texts(phone.top().getWindow().getDecorView());
            return screen.contains(JalrevikMasterStandIn.SPEAKER_NAME) && !screen.contains(waiting);
        }, 20000);

        // The cloud's hellos are counted before the master stops, so only a new hello counts
        // below.
        int hellos = count(phone.cloud.getRequests(), "/ctl/Announce/Hello ann");
        master.stop();
        // A hello the phone sends to the cloud itself raises the count, which shows the phone went
        // back to the cloud.
        phone.runUntil("hello from the phone itself",
                () -> count(phone.cloud.getRequests(), "/ctl/Announce/Hello ann") > hellos, 30000);
        assertEquals(Constants.STATE.RUNNING,
                phone.app.getNetworkManager().getNetworkClientState());
    }

    @Test
    public void masterOfAnotherPlatformThanTheAppsIsLeftAside() throws Exception {
        // a production master; this is a dev build, which takes staging masters only
        master.setPlatform("PROD");
        master.start();
        reachHome();

        // The phone must reach the cloud without the master, and the master must not have been
        // asked anything.
        phone.runUntil("hello to the cloud", () -> count(phone.cloud.getRequests(), "/ctl/Announce/Hello ann") > 0,
                20000);
        // a master would have relayed it
        assertTrue(master.getRequests().isEmpty());
    }

    /**
     * Counts requests starting with the prefix; an empty list gives 0.
     */
    private static int count(List<String> requests, String prefix) {
        int count = 0;
        for (String request : requests) {
            count += request.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }
}
