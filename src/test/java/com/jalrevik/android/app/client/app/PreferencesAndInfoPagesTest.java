/*
 * Covers two paths from start. In the first, the info dialog is opened from the menu and from both
 * selector tabs, each time checking its title and the asset its web view loads, and the settings'
 * send-logs row is checked for producing a mail intent with a zip of the log. In the second, the
 * phone is set on mobile data only; the start waits at the splash's prompt, whose button opens the
 * settings, and the network client runs only after the mobile-network preference is tapped and the
 * settings are left. Both go through a harness built before and closed after each test. The
 * helpers find views, the prompt fragment and preference rows, and close each info page before the
 * next is opened.
 */
package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.PreferencesUtils;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * From the launcher, on the stand-ins: the menu's about page and a selector tab's info page in the info dialog
 * (pages of assets/i18n.properties), the settings screen's "send logs"; and the rule the network preferences rest on:
 * a change made in the settings is applied to the connection on leaving them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class PreferencesAndInfoPagesTest {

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

    @Test
    public void infoPagesShowTheirAssetsAndSettingsSendTheLogs() throws Exception {
        phone.launch();
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_accept_button);
        // Waiting for isStartupFinished as well keeps the menu from being used before the start is
        // done.
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(),
                60000);

        phone.selectMenu(R.id.menu_about);
        // The about page's title comes from the app's own string resource, so the check follows
        // any translation in use.
        assertInfoPage(phone.app.getString(R.string.about_jalrevik_header_text), "about.html");

        phone.clickRow(phone.app.getString(R.string.home_source_title));
        // The wait also needs the info button to be findable, since it is clicked right after.
        phone.runUntil("source selector", () -> phone.top() instanceof SelectorTabsActivity
                && phone.top().findViewById(R.id.selector_header_info) != null, 20000);
        phone.click(R.id.selector_header_info);
        assertInfoPage(phone.app.getString(R.string.selector_local_sources_header_text),
                "selector_local_sources_info.html");
        // the user taps the next tab, other homes' sources, before any sign-in (Robolectric's TabHost draws no tab
        // buttons: the tap's setCurrentTab instead)
        ((TabHost) phone.top().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        String remoteSources = phone.app.getString(R.string.selector_remote_sources_header_text);
        // The header title switching to the remote-sources text is the sign the second tab is in
        // front before its info button is used.
        phone.runUntil("remote sources tab", () -> remoteSources.equals(
                ((TextView) phone.top().findViewById(R.id.selector_header_title)).getText().toString()), 10000);
        phone.click(R.id.selector_header_info);
        // With no account signed in, the remote tab's info is its pre-login page.
        assertInfoPage(remoteSources, "selector_remote_sources_pre_login_info.html");
        phone.pressBack();
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);

        phone.selectMenu(R.id.menu_settings);
        phone.runUntil("settings", () -> phone.top() instanceof PreferencesActivity, 10000);
        tapPreference("sendLogs");
        // toOtherApps is the harness's list of intents sent out of the app; the wait ends once the
        // first one arrives.
        phone.runUntil("logs mailed", () -> !phone.toOtherApps.isEmpty(), 20000);
        Intent email = phone.toOtherApps.get(0);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The log zip's Uri is read as a file path and opened with ZipFile; try-with-resources
        // closes it even when the assertion fails.
        Uri zip = email.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile logs = new ZipFile(new File(zip.getPath()))) {
            // A size above zero rules out both an empty entry and one of unknown size, which
            // ZipEntry reports as -1.
            assertTrue(logs.stream().anyMatch(entry -> entry.getName().endsWith("jalrevik-app-log.txt.gzip")
                    && entry.getSize() > 0));
        }
        phone.pressBack();
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);
    }

    /** On mobile data alone the app waits for a connection it may use; allowing the mobile network starts it. */
    @Test
    public void allowingTheMobileNetworkInSettingsStartsTheAppOnIt() throws Exception {
        // Accepting the terms beforehand skips the terms screen, so the start runs straight into
        // the network check.
        PreferencesUtils.setTermsAndConditionsAccepted(phone.app, true);
        // the phone is on mobile data only
        phone.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // Robolectric's shadow reports a connected mobile network as the active one, which
        // together with wifi off makes mobile data the phone's only connection.
        shadowOf(phone.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        phone.launch();
        // Since && stops early, mobileNetworkPrompt casts the top to a FragmentActivity only once
        // the splash is in front.
        phone.runUntil("mobile network prompt", () -> phone.top() instanceof SplashActivity
                && mobileNetworkPrompt() != null, 30000);
        // While the prompt waits, the network client must not have started on the mobile network.
        assertFalse(phone.app.getNetworkManager().isNetworkClientRunning());
        // its button opens the settings
        ((AlertDialog) mobileNetworkPrompt().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.runUntil("settings", () -> phone.top() instanceof PreferencesActivity, 10000);
        // Tapping the row flips the preference; pressing back then leaves the settings, which is
        // when the change takes effect.
        tapPreference("isJalrevikUseMobileNetworkPermitted");
        phone.pressBack();

        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(),
                60000);
        // The client now runs on the mobile network that was refused before.
        assertTrue(phone.app.getNetworkManager().isNetworkClientRunning());
    }

    /**
     * Looks the prompt up by its fragment tag; findFragmentByTag returns null while it is not
     * shown, which the wait above relies on.
     */
    private DialogFragment mobileNetworkPrompt() {
        return (DialogFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager()
                .findFragmentByTag("JalrevikPermitUsingMobileNetworkDialog");
    }

    /** The info dialog in front: its title, and the page its web view loads is one of the app's assets. */
    private void assertInfoPage(String title, String asset) throws Exception {
        // getLatestDialog is the dialog most recently shown, the info dialog the caller just
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(PhoneHarness.texts(dialog.getWindow().getDecorView()).contains(title));
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
        try (InputStream in = phone.app.getAssets().open(asset)) {
            // read returns -1 at end of stream, so this proves the asset exists and is not empty.
            assertTrue(in.read() >= 0);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing and waiting until it is gone means the next getLatestDialog cannot still find
        // this one open.
        phone.runUntil("info page closed", () -> !dialog.isShowing(), 5000);
    }

    /**
     * Depth-first, parent before children, returning the first view of the type or null; for a
     * plain View the loop test fails at once, since it is checked on each pass.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the settings screen's row of the preference with that key, as a user does. */
    private void tapPreference(String key) {
        ListView rows = ((PreferenceActivity) phone.top()).getListView();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not Preferences, such as category headers, are skipped by the
            // instanceof test.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // The row view comes from the adapter itself and is passed to performItemClick
                // with its position and id, as a real tap on the list would.
                rows.performItemClick(adapter.getView(i, null, rows), i, adapter.getItemId(i));
                // The condition is already true, so the wait ends at its first check and never
                // times out.
                phone.runUntil("tap on " + key, () -> true, 1000);
                return;
            }
        }
        // Reached only when no row's key matches.
        throw new AssertionError("No preference " + key);
    }
}
