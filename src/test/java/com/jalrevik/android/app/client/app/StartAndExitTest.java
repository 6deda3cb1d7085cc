package com.jalrevik.android.app.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.core.SelfDestructMechanism;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.service.net.JalrevikNetworkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the launcher, on the stand-ins: the terms screen, the splash while the network service starts, the
 * home list, the exits; and the rules the start rests on (the splash's minimum delay, the start when the network
 * client already runs, the self-destruct's shutdown).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class StartAndExitTest {

    private PhoneHarness phone;

    @Before
    public void setUp() throws Exception {
        phone = new PhoneHarness(null);
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private void reachHome() {
        phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(), 60000);
    }

    @Test
    public void acceptLeadsToTheHomeListWithTheClientOnTheCloudAndBackTwiceShutsDown() throws Exception {
        // an account signed in on this phone before
        String placeId = phone.cloud.signUp("ann", "secret", "Home");
        PreferencesUtils.setUserName(phone.app, "ann");
        PreferencesUtils.setPassword(phone.app, "secret");
        PreferencesUtils.setDomainId(phone.app, placeId);
        PreferencesUtils.setCredentialsValidated(phone.app, true);

        phone.launch();
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_accept_button);
        reachHome();

        ListView rows = (ListView) phone.top().findViewById(android.R.id.list);
        assertEquals(3, rows.getAdapter().getCount());
        assertTrue(phone.isRunning(JalrevikNetworkService.class));
        assertEquals(Constants.STATE.RUNNING, phone.app.getNetworkManager().getNetworkClientState());
        phone.runUntil("hello to the cloud", () -> phone.cloud.getRequests().contains("/ctl/Announce/Hello ann " + placeId),
                20000);

        phone.pressBack();
        assertTrue(phone.top() instanceof HomeActivity);
        phone.pressBack();
        phone.runUntil("exit", phone::isExited, 30000);
        phone.runUntil("goodbye to the cloud",
                () -> phone.cloud.getRequests().contains("/ctl/Announce/Goodbye ann " + placeId), 10000);
    }

    @Test
    public void declineFinishesTheApp() {
        phone.launch();
        phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
        phone.click(R.id.terms_and_conditions_decline_button);
        phone.runUntil("no activity", () -> phone.top() == null, 10000);

        assertFalse(PreferencesUtils.isTermsAndConditionsAccepted(phone.app));
        assertFalse(phone.isRunning(JalrevikNetworkService.class));
        assertTrue(phone.hasLogged(phone.app.getString(R.string.terms_and_conditions_decline_text)));
    }

    @Test
    public void splashFinishesOnAClientAlreadyRunningAfterItsMinimumDelay() {
        PreferencesUtils.setTermsAndConditionsAccepted(phone.app, true);
        phone.launch();
        reachHome();
        // Android takes the home screen away in the background; the services keep running; the user comes back
        phone.reclaimTop();
        phone.launch();
        phone.runUntil("splash screen", () -> phone.top() instanceof SplashActivity, 10000);
        long shown = System.currentTimeMillis();
        reachHome();

        assertTrue(System.currentTimeMillis() - shown >= 4800);
        phone.selectMenu(R.id.menu_exit);
        phone.runUntil("exit", phone::isExited, 30000);
    }

    @Test
    public void selfDestructShutsTheServicesDown() {
        PreferencesUtils.setTermsAndConditionsAccepted(phone.app, true);
        phone.launch();
        reachHome();
        // CoreManager's own countdown (built at the app's start with the default of 30 minutes) built again as
        // CoreManager builds it, with the manifest's setting at one second, and started with CoreManager listening
        shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo(phone.app.getPackageName())
                .applicationInfo.metaData.putInt("selfDestructCountdownMillis", 1000);
        new SelfDestructMechanism(phone.app).start(phone.app);

        phone.runUntil("shut down", () -> PreferencesUtils.isAppShutdown(phone.app)
                && !phone.isRunning(JalrevikNetworkService.class), 20000);
    }
}
