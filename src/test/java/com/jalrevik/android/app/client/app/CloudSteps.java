package com.jalrevik.android.app.client.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.PreferencesUtils;

import org.robolectric.shadows.ShadowDialog;

/**
 * The user's steps in the tests of the cloud jobs (account, connections, channels, events) through PhoneHarness: an
 * account signed in on this phone before, the start to the home screen, taps that wait for what the next screen
 * shows, the selector's tabs, typing into a field, a dialog's OK.
 */
final class CloudSteps {

    static final String USER = "ann";
    static final String PASSWORD = "secret";

    private CloudSteps() {
    }

    /**
     * Signs the user up at the cloud with the place and keeps her credentials on the phone, as her login there did,
     * with the terms accepted; returns the place's id.
     */
    static String signedIn(PhoneHarness phone, String placeName) {
        String placeId = phone.cloud.signUp(USER, PASSWORD, placeName);
        PreferencesUtils.setUserName(phone.app, USER);
        PreferencesUtils.setPassword(phone.app, PASSWORD);
        PreferencesUtils.setDomainId(phone.app, placeId);
        PreferencesUtils.setCredentialsValidated(phone.app, true);
        PreferencesUtils.setTermsAndConditionsAccepted(phone.app, true);
        return placeId;
    }

    /** Launches the app, accepts the terms when they are shown, and waits for the home screen. */
    static void start(PhoneHarness phone) {
        phone.launch();
        if (!PreferencesUtils.isTermsAndConditionsAccepted(phone.app)) {
            phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
            phone.click(R.id.terms_and_conditions_accept_button);
        }
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(), 60000);
    }

    static boolean shows(PhoneHarness phone, Class<? extends Activity> screen, String text) {
        Activity top = phone.top();
        return screen.isInstance(top) && PhoneHarness.texts(top.getWindow().getDecorView()).contains(text);
    }

    static void waitFor(PhoneHarness phone, Class<? extends Activity> screen, String text) {
        phone.runUntil(screen.getSimpleName() + " showing " + text, () -> shows(phone, screen, text), 30000);
    }

    /** Taps the row, then waits for the screen that shows the text. */
    static void tap(PhoneHarness phone, String row, Class<? extends Activity> screen, String text) {
        phone.clickRow(row);
        waitFor(phone, screen, text);
    }

    /** Taps the tab of the selector in front, then waits until it shows the text. */
    static void tab(PhoneHarness phone, int index, String text) {
        ((TabHost) phone.top().findViewById(android.R.id.tabhost)).setCurrentTab(index);
        waitFor(phone, SelectorTabsActivity.class, text);
    }

    /** Long-presses the row of the list in front that shows the text, which opens its context menu. */
    static void longPress(PhoneHarness phone, String text) {
        ListView list = (ListView) phone.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PhoneHarness.texts(list.getChildAt(i)).contains(text)) {
                list.showContextMenuForChild(list.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("No row \"" + text + "\" to long-press");
    }

    static void type(PhoneHarness phone, int fieldId, String text) {
        ((EditText) phone.top().findViewById(fieldId)).setText(text);
    }

    /** Taps OK on the dialog in front. */
    static void ok(PhoneHarness phone) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
