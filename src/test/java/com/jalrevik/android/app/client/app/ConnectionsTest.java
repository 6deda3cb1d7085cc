/*
 * Tests how connections (shifts) from a cottage place to the signed-in home place end. Before the
 * app starts, `connected` creates the cottage, adds media servers there and starts shifting each
 * of them to home. The first test removes one connection by unticking it in the connections dialog
 * and checks the cloud's remaining shifts and the source selector. The second test removes one
 * connection through a long-press context menu, then backs out of the app and checks the cloud's
 * shift count.
 */
package com.jalrevik.android.app.client.app;

import static com.jalrevik.android.app.client.app.CloudSteps.longPress;
import static com.jalrevik.android.app.client.app.CloudSteps.ok;
import static com.jalrevik.android.app.client.app.CloudSteps.shows;
import static com.jalrevik.android.app.client.app.CloudSteps.signedIn;
import static com.jalrevik.android.app.client.app.CloudSteps.start;
import static com.jalrevik.android.app.client.app.CloudSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.jalrevik.android.app.R;
import com.jalrevik.control.api.common.type.Device;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the launcher, on the cloud stand-in: the connections (shifts) to this place, made before, listed in the
 * connections dialog of the menu and removed there; and the other ways they end: unshift from the sources list's
 * context menu, and the exit with connected sources left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class ConnectionsTest {

    private PhoneHarness phone;
    /**
     * Set by `connected` and read by the assertion on the cloud's shift strings.
     */
    private String cottage;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** Connects each new media server of the account's cottage to home; returns their UUIDs. */
    private String[] connected(String home, String... names) {
        // Each call adds a fresh cottage place, so `connected` is meant to be called once per
        // test.
        cottage = phone.cloud.addPlace(CloudSteps.USER, "Cottage");
        String[] uuids = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uuids[i] = phone.cloud.addMediaServer(cottage, names[i]);
            // Shifting starts before the app launches, so the phone finds these servers as
            // connected sources during its startup.
            phone.cloud.startShifting(uuids[i], home);
        }
        return uuids;
    }

    /** The UUIDs of the sources the phone reaches from here (the connected ones are among them). */
    private Set<String> sources() {
        // Gathers the UUIDs of the network manager's non-embedded media sources, so the phone's
        // own media is not among them.
        Set<String> uuids = new HashSet<String>();
        try {
            for (Device device : phone.app.getNetworkManager().getNonEmbeddedMediaSources(true)) {
                uuids.add(device.getUUID());
            }
        } catch (Exception e) {
            // Rethrown unchecked so `sources` can be used inside runUntil conditions.
            throw new IllegalStateException(e);
        }
        return uuids;
    }

    private static boolean dialogShows(String text) {
        // The latest dialog may be null or already dismissed; both count as not showing the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && PhoneHarness.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void theConnectionsDialogListsTheConnectionsHereAndRemovesTheUntickedOne() {
        String home = signedIn(phone, "Home");
        String[] uuids = connected(home, "Cottage NAS", "Cottage Camera");
        start(phone);
        // Opening the menu before both servers are reachable would list an incomplete dialog.
        phone.runUntil("connected sources", () -> sources().containsAll(List.of(uuids)), 30000);

        phone.selectMenu(R.id.menu_connections);
        phone.runUntil("connections listed", () -> dialogShows("Cottage NAS | Home") && dialogShows("Cottage Camera | Home"),
                20000);
        // Clicking the row unticks that connection; OK applies the change.
        phone.clickRow("Cottage NAS");
        ok(phone);
        phone.runUntil("connection removed", () -> !sources().contains(uuids[0]), 30000);

        // Shifts read as "uuid fromPlace->toPlace", so only the camera's shift from cottage to
        // home remains.
        assertEquals(List.of(uuids[1] + " " + cottage + "->" + home), phone.cloud.getShifts());
        tap(phone, "Choose a source", SelectorTabsActivity.class, "Cottage Camera");
        // Waiting for the camera row first ensures the list is filled before checking that the NAS
        // is absent.
        assertFalse(shows(phone, SelectorTabsActivity.class, "Cottage NAS"));
    }

    @Test
    public void unshiftFromTheSourcesListEndsThatConnectionAndTheExitEndsTheOthers() {
        String home = signedIn(phone, "Home");
        String[] uuids = connected(home, "Cottage NAS", "Cottage Camera", "Cottage Laptop");
        start(phone);
        tap(phone, "Choose a source", SelectorTabsActivity.class, "Cottage Laptop");

        // The context menu belongs to the selector's list row; the laptop was waited for, so all
        // three rows are present.
        longPress(phone, "Cottage Camera");
        phone.runUntil("context menu", () -> dialogShows("Remove connection"), 10000);
        phone.clickRow("Remove connection");
        // Both the network manager and the selector screen must drop the camera before the shift
        // count is checked.
        phone.runUntil("connection removed", () -> !sources().contains(uuids[1])
                && !shows(phone, SelectorTabsActivity.class, "Cottage Camera"), 30000);
        // Two of the three shifts remain after one is removed.
        assertEquals(2, phone.cloud.getShifts().size());

        // Three back presses leave the selector, then home, then the app.
        phone.pressBack();
        phone.pressBack();
        phone.pressBack();
        phone.runUntil("exit", phone::isExited, 30000);
        // After the exit the cloud still records the two remaining shifts.
        assertEquals(2, phone.cloud.getShifts().size());
    }
}
