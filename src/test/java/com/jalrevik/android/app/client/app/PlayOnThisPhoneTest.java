/*
 * Drives the app from first start to playback on the phone's own player: it accepts the terms,
 * picks Robolectric as source and player from the home list, then walks the browser into music,
 * photos and videos. Each step taps a row or control, then waits through the harness's runUntil,
 * given a label and a limit, for the screen or playback state that step should lead to. Every
 * helper reads the one shared harness, which is built fresh before the test and closed after it.
 */
package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the launcher: the phone's own media (its MediaStore, as the embedded source) played on this phone. Music
 * plays in the player service with its controls and goes on through the play list; photos and videos play in the
 * player screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class PlayOnThisPhoneTest {

    /**
     * Built anew in setUp and closed in tearDown; every step and helper goes through it.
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
     * True only when the top activity is of the given class and the texts of its window's view
     * tree contain the text; a null top fails isInstance, so no texts are read from a missing
     * screen.
     */
    private boolean shows(Class<? extends Activity> screen, String text) {
        Activity top = phone.top();
        return screen.isInstance(top) && PhoneHarness.texts(top.getWindow().getDecorView()).contains(text);
    }

    /** Taps the row, then waits for the screen that shows the text. */
    private void tap(String row, Class<? extends Activity> screen, String text) {
        phone.clickRow(row);
        // The label, e.g. "MediaBrowserActivity with Photos", names the screen class and the text
        // that the wait expects.
        phone.runUntil(screen.getSimpleName() + " with " + text, () -> shows(screen, text), 20000);
    }

    private void waitPlaying(String file) {
        // String.valueOf turns a null, with nothing playing, into "null", which matches no file,
        // so the wait goes on instead of throwing; endsWith lets callers give the path's tail,
        // such as Music/Morning.wav.
        phone.runUntil("playing " + file, () -> String.valueOf(phone.media.playing()).endsWith(file), 10000);
    }

    private void back(int times, String text) {
        for (int i = 0; i < times; i++) {
            phone.pressBack();
        }
        // Each back leaves one level: from the player reached by Music, All music and a track,
        // three presses pass the All music list and the Music list and land on the browser's top,
        // which shows Photos.
        phone.runUntil("browser with " + text, () -> shows(MediaBrowserActivity.class, text), 10000);
    }

    /** The item the player service holds as the current one of the play list. */
    private String currentItem() {
        try {
            return phone.app.getMediaPlayerManager().getCurrentPlayItem().getNode().getName();
        } catch (Exception e) {
            // Any exception in the lookup chain is rethrown unchecked with its cause, so callers
            // such as the runUntil condition for the next photo need no handling of their own.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void musicPlaysInTheServiceWithItsControlsThroughThePlayListThenPhotosAndVideosPlay() throws Exception {
        // the user chose the app's own movie player in its settings
        PreferencesUtils.setUseExternalMoviePlayer(phone.app, false);
        phone.launch();
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_accept_button);
        // Waiting for isStartupFinished as well as the home screen keeps the rows from being
        // tapped before the start is done.
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(), 60000);
        tap("Choose a source", SelectorTabsActivity.class, "Robolectric");
        // Picking Robolectric in the selector returns to the home list, which then shows it as the
        // source; the player is chosen the same way below.
        tap("Robolectric", HomeActivity.class, "source | Robolectric");
        tap("Choose a player", SelectorTabsActivity.class, "Robolectric");
        tap("Robolectric", HomeActivity.class, "player | Robolectric");
        tap("Choose content", MediaBrowserActivity.class, "Photos");

        tap("Music", MediaBrowserActivity.class, "All music");
        // Waiting for a track row, Noon, before tapping Morning makes sure the track list has
        // loaded.
        tap("All music", MediaBrowserActivity.class, "Noon");
        tap("Morning", MediaPlayerActivity.class, "Song | Morning | Artist | Ann | Album | First Light");
        waitPlaying("Music/Morning.wav");
        // The song plays in the player service, so the service must be up, not only the player
        // screen.
        assertTrue(phone.isRunning(JalrevikMediaPlayerService.class));
        // The play control toggles: this press pauses, leaving phone.media with nothing playing
        // and the manager not playing back; the next press resumes the same track.
        phone.click(R.id.media_player_controls_play);
        assertNull(phone.media.playing());
        assertFalse(phone.app.getMediaPlayerManager().isPlayingBack());
        phone.click(R.id.media_player_controls_play);
        waitPlaying("Music/Morning.wav");
        // Next goes from Morning to Night and the player screen follows; prev then returns to
        // Morning, whose end the test waits for next.
        phone.click(R.id.media_player_controls_next);
        waitPlaying("Music/Night.wav");
        assertTrue(shows(MediaPlayerActivity.class, "Song | Night"));
        phone.click(R.id.media_player_controls_prev);
        waitPlaying("Music/Morning.wav");
        // at its end (2 s) the track gives way to the next of the play list
        waitPlaying("Music/Night.wav");
        phone.runUntil("next song shown", () -> shows(MediaPlayerActivity.class, "Song | Night"), 5000);

        back(3, "Photos");
        tap("Photos", MediaBrowserActivity.class, "All photos");
        tap("All photos", MediaBrowserActivity.class, "Beach");
        // Photos are shown, not played: the wait checks that the player screen's image view holds
        // a drawable, and phone.media stays at null.
        phone.clickRow("Cat");
        // The instanceof check also fails on a missing view, so the cast only runs on a real
        // ImageView.
        phone.runUntil("photo shown", () -> phone.top() instanceof MediaPlayerActivity
                && phone.top().findViewById(R.id.media_image_player_view) instanceof ImageView
                && ((ImageView) phone.top().findViewById(R.id.media_image_player_view)).getDrawable() != null, 10000);
        assertEquals("Cat", currentItem());
        assertNull(phone.media.playing());
        // Next from Cat moves the play list's current item to Beach; the photo is read from the
        // manager, not from phone.media.
        phone.click(R.id.media_player_controls_next);
        phone.runUntil("next photo", () -> "Beach".equals(currentItem()), 10000);

        back(3, "Videos");
        tap("Videos", MediaBrowserActivity.class, "All videos");
        tap("All videos", MediaBrowserActivity.class, "Waves");
        // Videos, unlike photos, go through phone.media, so waitPlaying works again; next from
        // Clip plays Waves.
        phone.clickRow("Clip");
        waitPlaying("Movies/Clip.mp4");
        phone.click(R.id.media_player_controls_next);
        waitPlaying("Movies/Waves.mp4");
        // Leaves the app before tearDown closes the harness.
        phone.exitApp();
    }
}
