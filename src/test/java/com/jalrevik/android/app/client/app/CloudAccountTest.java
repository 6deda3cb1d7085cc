/*
 * Robolectric tests of the account paths reached from tab 1 of the source selector, with a fresh
 * PhoneHarness per test. The first test creates an account whose other place holds one media
 * server and logs in from a place named differently. It chooses that server as source and this
 * phone as player, then checks that the cloud recorded exactly one shift into the phone's place
 * before browsing content. The second test gets a refused login and checks the error dialog and
 * the unvalidated credentials. It then registers a new account and checks that the phone is signed
 * in and announced to the cloud. openPlacesTab is the shared entry path and dialogShows is the
 * polling condition for dialogs.
 */
package com.jalrevik.android.app.client.app;

import static com.jalrevik.android.app.client.app.CloudSteps.shows;
import static com.jalrevik.android.app.client.app.CloudSteps.start;
import static com.jalrevik.android.app.client.app.CloudSteps.tab;
import static com.jalrevik.android.app.client.app.CloudSteps.tap;
import static com.jalrevik.android.app.client.app.CloudSteps.type;
import static com.jalrevik.android.app.client.app.CloudSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HomeActivityCallback.MEDIA_DEVICE_SELECTOR_STATE;
import com.jalrevik.android.app.common.util.PreferencesUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the launcher, on the cloud stand-in: login on the selector's tab of other places, the places listed with
 * their sources, a source there chosen with this phone as the player connected here (a shift), its content browsed
 * through the connection; and the account's other paths: a refused login with the service's message, registering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class CloudAccountTest {

    private PhoneHarness phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** From home, the source selector's tab of the sources in other places, with its login panel. */
    private void openPlacesTab() {
        // Tab 1 shows the login panel because no credentials are stored yet.
        start(phone);
        tap(phone, "Choose a source", SelectorTabsActivity.class, "Sources on this network");
        tab(phone, 1, "Log in to reach your places.");
    }

    @Test
    public void loginListsThePlacesAndASourceThereChosenForThisPhoneIsConnectedHereAndBrowsed() {
        // signUp returns the place id and addMediaServer the server id, and both appear in the
        // expected shift entry.
        String cottage = phone.cloud.signUp("ann", "secret", "Cottage");
        String nas = phone.cloud.addMediaServer(cottage, "Cottage NAS");
        openPlacesTab();
        type(phone, R.id.login_username, "ann");
        type(phone, R.id.login_password, "secret");
        // Logging in as "Home" makes "Cottage" another place, so its server is remote to this
        // phone.
        type(phone, R.id.login_place_name, "Home");
        phone.click(R.id.login_login_button);
        // Each row reads "place | server | status".
        waitFor(phone, SelectorTabsActivity.class, "Cottage | Cottage NAS | Status: online");
        assertTrue(PreferencesUtils.isCredentialsValidated(phone.app));

        // Choosing the remote server returns to HomeActivity with it set as the source.
        tap(phone, "Cottage NAS", HomeActivity.class, "source | Cottage NAS");
        tap(phone, "Choose a player", SelectorTabsActivity.class, "Robolectric");
        phone.clickRow("Robolectric");
        // After the shift, the selector state must report a local source with a local player,
        // polled for up to 30 seconds.
        phone.runUntil("connected source and player", () -> phone.top() instanceof HomeActivity
                && ((HomeActivity) phone.top()).getSelectorState() == MEDIA_DEVICE_SELECTOR_STATE.LOCAL_SOURCE_LOCAL_PLAYER,
                30000);
        assertTrue(shows(phone, HomeActivity.class, "source | Cottage NAS"));
        // Exactly one shift, written as "server place->phone place": the server id, then its
        // original place id, then the domain id stored on the phone.
        assertEquals(List.of(nas + " " + cottage + "->" + PreferencesUtils.getDomainId(phone.app)), phone.cloud.getShifts());
        // Browsing goes through the new connection: "Harbour" and "Sea Shanty" come from the
        // cloud's server.
        tap(phone, "Choose content", MediaBrowserActivity.class, "Harbour");
        assertTrue(shows(phone, MediaBrowserActivity.class, "Sea Shanty"));
    }

    @Test
    public void aRefusedLoginShowsTheServiceMessageAndRegisteringSignsIn() {
        phone.cloud.signUp("ann", "secret", "Home");
        openPlacesTab();
        type(phone, R.id.login_username, "ann");
        // The wrong password must be refused with the app's cred_rest_error_1700 text, shown in a
        // dialog within 20 seconds.
        type(phone, R.id.login_password, "wrong1");
        type(phone, R.id.login_place_name, "Home");
        phone.click(R.id.login_login_button);
        String refused = phone.app.getString(R.string.cred_rest_error_1700);
        phone.runUntil("refusal shown", () -> dialogShows(refused), 20000);
        // A refused login must leave the stored credentials unvalidated.
        assertFalse(PreferencesUtils.isCredentialsValidated(phone.app));

        phone.click(R.id.login_register_button);
        type(phone, R.id.register_email_address, "bob@example.org");
        type(phone, R.id.register_username, "bob");
        type(phone, R.id.register_password, "hidden7");
        type(phone, R.id.register_password_repeat, "hidden7");
        type(phone, R.id.register_place_name, "Flat");
        phone.click(R.id.register_register_button);
        // The new account has no servers, so the tab shows its default empty text once
        // registration succeeds.
        waitFor(phone, SelectorTabsActivity.class, phone.app.getString(R.string.selector_remote_sources_list_default_text));
        assertTrue(PreferencesUtils.isCredentialsValidated(phone.app));
        assertEquals("bob", PreferencesUtils.getUserName(phone.app));
        // Registering must also send the cloud an Announce/Hello with the new user name and the
        // domain id stored on the phone.
        assertTrue(phone.cloud.getRequests().contains("/ctl/Announce/Hello bob " + PreferencesUtils.getDomainId(phone.app)));
    }

    /**
     * False while no dialog exists or while the latest one is hidden; otherwise it is true only if
     * some view text in that dialog contains the given text.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && PhoneHarness.texts(dialog.getWindow().getDecorView()).contains(text);
    }
}
