/*
 * Starts a media server and a renderer on their own addresses before each launch, accepts the
 * terms and waits for a finished startup on the home screen. The helpers drive the home rows
 * (source, player, content in that order) through the selector and the media browser and wait on
 * screen text, the play button's icon or the renderer's reported state. Tests cover the selectors'
 * row order and the home rows they enable, paged browsing, remote control of the renderer, the
 * next track at a track's end, a server that leaves and returns, restoring the last devices on
 * relaunch, and a play error. tearDown shuts the app down fully before stopping the servers.
 */
package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jalrevik.android.app.R;
import com.jalrevik.control.api.common.type.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.DlnaMediaServerStandIn;
import stubs.DlnaRendererStandIn;

/**
 * From the launcher, with a media server (the NAS) and a renderer (the TV) on the LAN: picking a
 * source (the phone's own media or the NAS) and a player (this phone, the TV or an unlisted DLNA player), browsing
 * the NAS in pages, and remote-controlling the TV; and the rules they rest on (a chosen device that leaves the
 * network and comes back, the end of a track on the TV, a TV that cannot read the item).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class LanDevicesTest {

    /**
     * The names the tests look for in the selector and home rows are the devices' own friendly
     * names.
     */
    private static final String NAS = DlnaMediaServerStandIn.FRIENDLY_NAME;
    private static final String TV = DlnaRendererStandIn.FRIENDLY_NAME;

    private PhoneHarness phone;
    private final DlnaMediaServerStandIn nas = new DlnaMediaServerStandIn("127.1.0.2");
    private final DlnaRendererStandIn tv = new DlnaRendererStandIn("127.1.0.3");

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
        // The servers run before launch, so the phone can find them during its startup search.
        nas.start();
        tv.start();
        phone.launch();
        // No preferences are set here, so the terms screen always comes first.
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_accept_button);
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(),
                60000);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // the app's own full shutdown (its idle self-destruct), so that no manager of this run is left for the next
            phone.app.onSelfDestruct();
            // Runs after onSelfDestruct, so the harness closes an app that has already shut down.
            phone.close();
        } finally {
            // In finally, so the servers stop even if the app's shutdown or close throws, leaving
            // the addresses free for the next test.
            tv.stop();
            nas.stop();
        }
    }

    private String text(int id) {
        return phone.app.getString(id);
    }

    private boolean shows(Class<? extends Activity> screen, String text) {
        Activity top = phone.top();
        // The screen must be of the given class and its whole view tree must contain the text; the
        // text alone could match a screen that is still closing.
        return screen.isInstance(top) && PhoneHarness.texts(top.getWindow().getDecorView()).contains(text);
    }

    private ListView list() {
        return (ListView) phone.top().findViewById(android.R.id.list);
    }

    /** The texts of the row of the list on the screen in front. */
    private String row(int position) {
        ListView list = list();
        // Asking the adapter for a view with no view to reuse builds the row fresh, so rows off
        // screen can be read too, such as row 100 of the archive.
        return PhoneHarness.texts(list.getAdapter().getView(position, null, list));
    }

    /** Opens the selector of the home row, waits until it lists the device, and taps it. */
    private void choose(int homeRow, String device) {
        phone.clickRow(text(homeRow));
        // The selector may open before discovery has listed the device, so tapping waits for its
        // row.
        phone.runUntil("selector listing " + device, () -> shows(SelectorTabsActivity.class, device), 30000);
        phone.clickRow(device);
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);
    }

    /** From home, with the NAS and the TV chosen: opens the content and the folder. */
    private void browse(String folder, String item) {
        phone.clickRow(text(R.string.home_content_title));
        // The browser may show before the server's root listing arrives; waiting for the folder
        // name covers that.
        phone.runUntil("browser", () -> shows(MediaBrowserActivity.class, folder), 20000);
        phone.clickRow(folder);
        phone.runUntil("folder " + folder, () -> shows(MediaBrowserActivity.class, item), 20000);
    }

    private void play(String item) {
        phone.clickRow(item);
        // The remote control must show both the item and the TV's name, so it has bound to the
        // renderer before the test goes on.
        phone.runUntil("remote control of " + item, () -> shows(MediaPlayerActivity.class, item)
                && shows(MediaPlayerActivity.class, TV), 30000);
    }

    /** Waits until the play button shows the icon (play: it would play, the TV is paused; pause: it plays). */
    private void waitForButton(int icon) {
        phone.runUntil("the play button showing " + icon, () -> {
            Drawable drawable = ((ImageButton) phone.top().findViewById(R.id.media_player_controls_play)).getDrawable();
            // The drawable can be null while the button is being set up; the icon is compared by
            // the resource id it was built from.
            return drawable != null && shadowOf(drawable).getCreatedFromResId() == icon;
        }, 15000);
    }

    private void waitForTv(String state) {
        phone.runUntil("TV " + state, () -> tv.getTransportState().equals(state), 15000);
    }

    @Test
    public void theSourcesAreThePhoneItselfAndTheLanServerAndHomeShowsTheOneChosen() throws Exception {
        // The embedded media source is the phone itself; its name is expected as the selector's
        // first row.
        Device phoneItself = phone.app.getNetworkManager().getEmbeddedMediaSources().iterator().next();
        // Home rows are source (0), player (1) and content (2); the player row stays disabled
        // until a source is chosen.
        assertFalse(list().getAdapter().isEnabled(1));

        phone.clickRow(text(R.string.home_source_title));
        phone.runUntil("both sources", () -> shows(SelectorTabsActivity.class, NAS), 30000);
        assertEquals(phoneItself.getFriendlyName(), row(0));
        assertEquals(NAS, row(1));
        phone.clickRow(NAS);
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);
        assertTrue(row(0).contains(NAS));
        // Choosing a source enables the player row.
        assertTrue(list().getAdapter().isEnabled(1));

        // Choosing the phone again replaces the NAS on the home row.
        choose(R.string.home_source_title, phoneItself.getFriendlyName());
        assertTrue(row(0).contains(phoneItself.getFriendlyName()));
        assertFalse(row(0).contains(NAS));
    }

    @Test
    public void thePlayersAreThisPhoneTheLanRendererAndLastTheUnlistedOneWhichLeadsToItsHelp() throws Exception {
        choose(R.string.home_source_title, NAS);
        phone.clickRow(text(R.string.home_player_title));
        // The unlisted player is the selector's last row and has no device of its own.
        String unlisted = text(R.string.selector_local_players_indirect_device_text);
        phone.runUntil("players", () -> shows(SelectorTabsActivity.class, TV), 30000);
        assertEquals(phone.app.getNetworkManager().getEmbeddedMediaPlayers().iterator().next().getFriendlyName(),
                row(0));
        assertEquals(TV, row(1));
        assertEquals(unlisted, row(2));
        phone.clickRow(TV);
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);
        assertTrue(row(1).contains(TV));
        // A player chosen enables the content row.
        assertTrue(list().getAdapter().isEnabled(2));

        choose(R.string.home_player_title, unlisted);
        assertTrue(row(1).contains(unlisted));
        // With the unlisted player the content row still shows its normal text.
        assertTrue(row(2).contains(text(R.string.home_content_text)));
        phone.clickRow(text(R.string.home_content_title));
        // Tapping content then opens the unlisted player's help dialog instead of the browser, and
        // home stays in front.
        assertTrue(PhoneHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(text(R.string.selector_local_players_indirect_header_text)));
        assertTrue(phone.top() instanceof HomeActivity);
    }

    @Test
    public void theBrowserShowsTheServerFoldersWithThumbnailsAndFetchesLaterPagesOnScrolling() {
        choose(R.string.home_source_title, NAS);
        choose(R.string.home_player_title, TV);
        browse("Photos", "Forest");
        // The thumbnails are fetched from the server as the photo rows show, one request per item.
        phone.runUntil("thumbnails", () -> nas.getRequests().contains("GET /media/beach_tn.jpg")
                && nas.getRequests().contains("GET /media/forest_tn.jpg"), 10000);
        phone.pressBack();
        // Folder rows end with their child count in brackets, as in the archive's 130.
        phone.runUntil("the root again", () -> shows(MediaBrowserActivity.class, "Radio archive [130]"), 20000);
        assertEquals("Music [3]", row(0));

        phone.clickRow("Radio archive");
        phone.runUntil("first page", () -> shows(MediaBrowserActivity.class, "Recording 100"), 20000);
        // The list is sized for the whole archive at once: the first page fills rows 0 to 99, and
        // row 100 holds the loading placeholder.
        assertEquals(DlnaMediaServerStandIn.ARCHIVE_SIZE, list().getCount());
        assertEquals("Recording 001", row(0));
        assertTrue(row(100).contains(text(R.string.media_browser_loading_item_text)));
        // Moving the selection to the last row makes the browser fetch the rest; after that row
        // 129 reads Recording 130 and row 100 Recording 101.
        list().setSelection(DlnaMediaServerStandIn.ARCHIVE_SIZE - 1);
        phone.runUntil("last page", () -> row(DlnaMediaServerStandIn.ARCHIVE_SIZE - 1).equals("Recording 130"),
                20000);
        assertEquals("Recording 101", row(100));
    }

    @Test
    public void theRemoteControlPlaysPausesResumesSeeksAndSetsTheVolumeOfTheRendererAndStopsItOnExit() {
        choose(R.string.home_source_title, NAS);
        choose(R.string.home_player_title, TV);
        browse("Music", "Morning Song");
        play("Morning Song");
        waitForTv("PLAYING");
        // The TV was sent the item's own resource, a file on the NAS.
        assertTrue(tv.getURI().endsWith("/media/silence.wav"));
        assertTrue(shows(MediaPlayerActivity.class, "The Stand-ins"));

        // The pause icon means the phone sees the TV as playing; pressing it pauses, and the icon
        // turns to play.
        waitForButton(android.R.drawable.ic_media_pause);
        phone.click(R.id.media_player_controls_play);
        waitForTv("PAUSED_PLAYBACK");
        waitForButton(android.R.drawable.ic_media_play);
        phone.click(R.id.media_player_controls_play);
        waitForTv("PLAYING");
        waitForButton(android.R.drawable.ic_media_pause);
        // a seek needs a track under way (the position the TV reports past 00:00:00)
        phone.runUntil("a second in", () -> tv.getPositionMillis() > 1500, 10000);
        // Taken once the track is under way, so the forward seek has a known starting point.
        long position = tv.getPositionMillis();
        phone.click(R.id.media_player_controls_ffwd);
        // A forward press moves 15 s; the check allows 1 s of slack for timing.
        phone.runUntil("15 s on", () -> tv.getPositionMillis() >= position + 14000, 5000);
        // the remote control takes one seek at a time
        phone.runUntil("the seek done", () -> phone.hasLogged("MediaPlayerTaskCallback.onFfPlayBack"), 5000);
        long forwarded = tv.getPositionMillis();
        phone.click(R.id.media_player_controls_rew);
        // The backward press must bring the position more than 10 s below where the forward seek
        // left it.
        phone.runUntil("15 s back", () -> tv.getPositionMillis() < forwarded - 10000, 5000);

        int volume = tv.getVolume();
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // Each volume-up key raises the TV's volume by 5, and the callback's log line confirms the
        // phone handled it.
        phone.runUntil("louder", () -> tv.getVolume() == volume + 5
                && phone.hasLogged("MediaPlayerTaskCallback.onVolumeUp"), 10000);
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        phone.runUntil("back to the volume", () -> tv.getVolume() == volume, 10000);

        phone.selectMenu(R.id.menu_exit);
        // Exiting the remote control stops the TV before the browser comes back.
        waitForTv("STOPPED");
        phone.runUntil("browser", () -> phone.top() instanceof MediaBrowserActivity, 10000);
    }

    @Test
    public void whenTheRendererReachesTheEndOfAnAudioTrackTheNextOneOfTheFolderPlaysOnIt() {
        choose(R.string.home_source_title, NAS);
        choose(R.string.home_player_title, TV);
        browse("Music", "Interlude");
        play("Interlude");
        waitForTv("PLAYING");
        // the interlude is 4 s long
        phone.runUntil("the next song", () -> shows(MediaPlayerActivity.class, "Night Song")
                && tv.getTransportState().equals("PLAYING"), 30000);
        // The position past 500 ms shows the next song really plays rather than only being loaded.
        phone.runUntil("playing on", () -> tv.getPositionMillis() > 500, 10000);
    }

    @Test
    public void aChosenSourceThatLeavesTheNetworkIsWaitedForAndChosenAgainWhenItReturns() throws Exception {
        choose(R.string.home_source_title, NAS);
        nas.stop();
        // While waiting, the source row shows the waiting text followed by the device's name.
        String waiting = text(R.string.home_waiting_for_device_text) + NAS;
        phone.runUntil("waiting for the NAS", () -> row(0).contains(waiting), 20000);
        // While the chosen source is away, the player row is disabled again.
        assertFalse(list().getAdapter().isEnabled(1));

        nas.start();
        // The device keeps its place as the chosen source and the row switches back from waiting
        // to its name.
        phone.runUntil("the NAS back", () -> row(0).contains(NAS) && !row(0).contains(waiting), 30000);
        assertTrue(list().getAdapter().isEnabled(1));
    }

    @Test
    public void theSourceAndPlayerUsedAreChosenAgainWhenTheAppStartsAgainOnTheSameNetwork() {
        choose(R.string.home_source_title, NAS);
        choose(R.string.home_player_title, TV);
        phone.clickRow(text(R.string.home_content_title));
        phone.runUntil("browser", () -> shows(MediaBrowserActivity.class, "Music"), 20000);
        // Back leaves the browser for home, and two more back presses exit the app.
        phone.pressBack();
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);
        phone.pressBack();
        phone.pressBack();
        phone.runUntil("exit", phone::isExited, 30000);

        // The terms were accepted in setUp, so the relaunch goes straight to home.
        phone.launch();
        phone.runUntil("home screen with both", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished()
                && row(0).endsWith("| " + NAS) && row(1).endsWith("| " + TV), 60000);
        // Both devices restored from the last run make the content row usable at once.
        assertTrue(list().getAdapter().isEnabled(2));
    }

    @Test
    public void aRendererThatCannotReadTheItemLeavesTheRemoteControlWithAnError() throws Exception {
        choose(R.string.home_source_title, NAS);
        choose(R.string.home_player_title, TV);
        browse("Music", "Morning Song");
        // The NAS stops after browsing, so the listing is still on screen but the TV cannot fetch
        // the item.
        nas.stop();
        play("Morning Song");
        // The error is logged as the item's title followed by the play error text.
        phone.runUntil("error", () -> phone.hasLogged("Morning Song: " + text(R.string.remote_control_play_error_text)),
                20000);
        assertFalse(tv.getTransportState().equals("PLAYING"));
        // After the failure the play button stays enabled, so the user can try again.
        assertTrue(phone.top().findViewById(R.id.media_player_controls_play).isEnabled());
    }
}
