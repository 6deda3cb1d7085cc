package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.JalrevikMasterStandIn;

/**
 * From the launcher: a master not claimed yet, found on the LAN, is offered for the account; the user logs in
 * (or is logged in), names its place, and the master, claimed through its Admin service, becomes the phone's master.
 * A claim the account service refuses shows its error; a master declined is not offered again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class ClaimUnregisteredMasterTest {

    private PhoneHarness phone;
    private JalrevikMasterStandIn master;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
        master = new JalrevikMasterStandIn(MasterModeTest.MASTER_ADDRESS, MasterModeTest.CLOUD_URL);
    }

    @After
    public void tearDown() throws Exception {
        try {
            phone.close();
        } finally {
            master.stop();
        }
    }

    private void reachHome() {
        phone.launch();
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_accept_button);
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(),
                60000);
    }

    /** Waits for the dialog in front that holds the view. */
    private AlertDialog dialogWith(int viewId) {
        phone.runUntil("dialog with " + phone.app.getResources().getResourceEntryName(viewId), () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null;
        }, 30000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        phone.rest(300);
    }

    private static void type(Dialog dialog, int viewId, String text) {
        ((EditText) dialog.findViewById(viewId)).setText(text);
    }

    @Test
    public void masterJoiningTheLanIsClaimedAfterLoggingInAndBecomesThePhonesMaster() throws Exception {
        phone.cloud.signUp("ann", "secret", "Home");
        reachHome();
        master.start();

        AlertDialog claim = dialogWith(android.R.id.message);
        assertTrue(PhoneHarness.texts(claim.getWindow().getDecorView()).contains(JalrevikMasterStandIn.FRIENDLY_NAME));
        tap(claim, DialogInterface.BUTTON_POSITIVE);
        AlertDialog login = dialogWith(R.id.login_username);
        type(login, R.id.login_username, "ann");
        type(login, R.id.login_password, "secret");
        type(login, R.id.login_place_name, "Home");
        tap(login, DialogInterface.BUTTON_POSITIVE);
        AlertDialog place = dialogWith(R.id.register_jalrevik_master_place_name_val);
        type(place, R.id.register_jalrevik_master_place_name_val, "Hall");
        tap(place, DialogInterface.BUTTON_POSITIVE);

        phone.runUntil("master claimed", () -> "ann".equals(master.getOwner()), 30000);
        assertTrue(phone.cloud.getRequests().contains("/ctl/User/Login ann null"));
        // claimed, it is the master the phone now works through
        phone.runUntil("phone on the master", () -> master.getRequests().contains("/ctl/Media/AddDeviceListener ann"),
                30000);
    }

    @Test
    public void refusedClaimShowsTheAccountErrorAndACancelledMasterIsNotOfferedAgain() throws Exception {
        // logged in on this phone before; the password has changed since on another one
        String placeId = phone.cloud.signUp("ann", "changed", "Home");
        PreferencesUtils.setUserName(phone.app, "ann");
        PreferencesUtils.setPassword(phone.app, "secret");
        PreferencesUtils.setDomainId(phone.app, placeId);
        PreferencesUtils.setCredentialsValidated(phone.app, true);
        master.start();
        reachHome();

        // logged in: straight to the place name
        tap(dialogWith(android.R.id.message), DialogInterface.BUTTON_POSITIVE);
        AlertDialog place = dialogWith(R.id.register_jalrevik_master_place_name_val);
        type(place, R.id.register_jalrevik_master_place_name_val, "Hall");
        tap(place, DialogInterface.BUTTON_POSITIVE);
        phone.runUntil("error dialog", () -> ShadowDialog.getLatestDialog() != place
                && PhoneHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(phone.app.getString(R.string.cred_rest_error_1700)), 30000);
        assertNull(master.getOwner());

        ShadowDialog.getLatestDialog().dismiss();
        tap(place, DialogInterface.BUTTON_NEGATIVE);
        // back on the home screen after another screen, the master is looked for again, but not offered
        phone.clickRow(phone.app.getString(R.string.home_source_title));
        phone.runUntil("selector", () -> phone.top() instanceof SelectorTabsActivity, 10000);
        phone.pressBack();
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity, 10000);
        phone.rest(3000);
        int offers = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            offers += PhoneHarness.texts(dialog.getWindow().getDecorView())
                    .contains(JalrevikMasterStandIn.ADMIN_UDN) ? 1 : 0;
        }
        assertEquals(1, offers);
        assertNull(master.getOwner());
    }
}
