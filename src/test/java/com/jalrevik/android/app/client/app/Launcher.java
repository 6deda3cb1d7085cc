package com.jalrevik.android.app.client.app;

import com.jalrevik.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command, {@code mvn -B test -Dtest=Launcher}: runs the app in its host, Robolectric, as a phone
 * starts it from the launcher, on the stand-ins of stubs/ (started first). On the terms screen it taps the terms
 * link, then accept; it prints what each screen shows, the toasts and the app's log until the home screen rests,
 * then exits with back pressed twice. Its name keeps it out of the normal test run (surefire takes *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MountedStorage.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        PhoneHarness phone = new PhoneHarness(System.out);
        try {
            phone.launch();
            phone.runUntil("terms screen", () -> phone.top() instanceof TermsAndConditionsActivity, 30000);
            phone.click(R.id.terms_and_conditions_text);
            phone.click(R.id.terms_and_conditions_accept_button);
            phone.runUntil("home screen", () -> phone.top() instanceof HomeActivity && phone.app.isStartupFinished(),
                    60000);
            phone.rest(3000);
            phone.pressBack();
            phone.pressBack();
            phone.runUntil("exit", phone::isExited, 30000);
            System.out.println("exited");
        } finally {
            phone.close();
        }
    }
}
