package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DlnaPlayerStandIn;
import stubs.DlnaRendererStandIn;

/**
 * Another app shares a photo or a song of the phone's MediaStore with the app (ACTION_SEND to HomeActivity); after
 * the start the share dialog lists the players, and the chosen one plays it: this phone, or a LAN renderer that
 * streams it from the phone's HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class ShareToPlayerTest {

    /**
     * Built anew in setUp and closed in tearDown, so each test starts from a fresh harness.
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

    /** Another app (a gallery, a music app) shares the MediaStore row of that type with this app. */
    private void shareFromAnotherApp(String type, Uri row) {
        // setPackage keeps the share to this app only, so no chooser lists other apps.
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, row)
                .setPackage(phone.app.getPackageName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        phone.app.startActivity(send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void choosePlayerInTheShareDialog(String player) {
        // Each check first waits for the home screen, then tries the row; clickRow's
        // AssertionError while the dialog or its row is not there yet counts as false, so the wait
        // keeps checking.
        phone.runUntil("share dialog with " + player, () -> {
            if (!(phone.top() instanceof HomeActivity)) {
                return false;
            }
            try {
                phone.clickRow(player);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        }, 60000);
    }

    @Test
    public void aSharedPhotoPlaysOnThisPhoneAfterTheStart() throws Exception {
        // Image row 5 of the phone's MediaStore is the photo named Cat, as the later assertion
        // checks; no launch call is made, since the share itself starts the app.
        shareFromAnotherApp("image/png", Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5"));
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_accept_button);
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(), 60000);
        choosePlayerInTheShareDialog("Robolectric");

        phone.runUntil("photo shown", () -> phone.top() instanceof MediaPlayerActivity
                && phone.top().findViewById(R.id.media_image_player_view) instanceof ImageView
                && ((ImageView) phone.top().findViewById(R.id.media_image_player_view)).getDrawable() != null, 20000);
        // The manager's current item confirms the shared row is the one shown.
        assertEquals("Cat", phone.app.getMediaPlayerManager().getCurrentPlayItem().getNode().getName());
        phone.exitApp();
    }

    @Test
    public void aShareWhileTheAppRunsReachesTheHomeScreenThatIsThere() throws Exception {
        PreferencesUtils.setTermsAndConditionsAccepted(phone.app, true);
        phone.launch();
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(), 60000);
        // Kept to check, after the share, that the same instance comes back rather than a new home
        // screen.
        Activity home = phone.top();

        // The app goes to the background with its home screen still there, so the share reaches a
        // running app.
        phone.pressHome();
        shareFromAnotherApp("image/png", Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5"));
        choosePlayerInTheShareDialog("Robolectric");
        phone.runUntil("photo shown", () -> phone.top() instanceof MediaPlayerActivity
                && ((ImageView) phone.top().findViewById(R.id.media_image_player_view)).getDrawable() != null, 20000);
        assertEquals("Cat", phone.app.getMediaPlayerManager().getCurrentPlayItem().getNode().getName());
        phone.pressBack();
        assertSame("the home screen that was there", home, phone.top());
        // The harness's count of SplashActivity.onCreate being 1 shows the share did not pass
        // through the splash again.
        assertEquals("one splash screen, at the start", 1, PhoneHarness.count("SplashActivity.onCreate"));
        phone.exitApp();
    }

    @Test
    public void aSharedSongStreamsFromThePhoneToTheChosenRenderer() throws Exception {
        DlnaRendererStandIn tv = new DlnaRendererStandIn("127.1.0.3");
        tv.start();
        try {
            PreferencesUtils.setTermsAndConditionsAccepted(phone.app, true);
            // Audio row 2 is the song Noon.wav, which the URI check below expects.
            shareFromAnotherApp("audio/x-wav", Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "2"));
            choosePlayerInTheShareDialog(DlnaRendererStandIn.FRIENDLY_NAME);

            phone.runUntil("renderer playing", () -> "PLAYING".equals(tv.getTransportState()), 30000);
            // The URI must point to the phone's own HTTP server, any port, under /android/music/,
            // ending in Noon.wav, so the renderer streams the file from the phone.
            assertTrue(tv.getURI(), tv.getURI().matches("http://127\\.1\\.0\\.1:\\d+/android/music/.*/Noon\\.wav"));
            // Fetching that URI returns the whole file: 6044 bytes, the size of Noon.wav.
            assertEquals(6044, DlnaPlayerStandIn.fetch(tv.getURI(), null).body.length);
            phone.exitApp();
        } finally {
            tv.stop();
        }
    }
}
