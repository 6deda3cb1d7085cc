/*
 * Runs a user sign-up on a background task: doInBackground unpacks a service manager and four
 * sign-up fields from its arguments, calls signupUser and hands back whatever it returns. Any
 * exception, including a bad cast or too few arguments, is returned as the result instead of being
 * thrown.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;

public final class RegisterThreadedTask extends AbstractLookupThreadedTask {
    public static final int REGISTER_THREADED_TASK = 1;

    public RegisterThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            final String username = (String) args[1];
            final String password = (String) args[2];
            final String email = (String) args[3];
            final Boolean subscribedToNewsletter = (Boolean) args[4];
            // The flag is passed as a boxed Boolean, so a null newsletter flag reaches signupUser
            // unchanged rather than failing here.
            result = serviceManager.signupUser(username, password, email, subscribedToNewsletter);
            Log.i("Jalrevik-App", "RegisterThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
