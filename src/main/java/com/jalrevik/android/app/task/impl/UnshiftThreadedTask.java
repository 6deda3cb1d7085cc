/*
 * Undoes a shift on a background task: doInBackground reads the service manager and the Shift from
 * args[0] and args[1], calls unshift, and returns the Shift itself on success. A failure replaces
 * that result with the caught exception.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.jalrevik.Shift;

public final class UnshiftThreadedTask extends AbstractLookupThreadedTask {
    public static final int UNSHIFT_THREADED_TASK = 1;

    public UnshiftThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            final Shift shift = (Shift) args[1];
            // Set before unshift so a successful call returns the shift that was undone; if
            // unshift throws, the catch overwrites it with the exception.
            result = shift;
            serviceManager.unshift(shift);
            Log.i("Jalrevik-App", "UnshiftThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
        }
        catch (Exception e) {
            result = e;
        }

        return result;
    }

}
