/*
 * Starts the Jalrevik service off the calling thread by calling startService on the manager in
 * args[0]. The task returns null when the call completes and the caught exception otherwise, so a
 * non-null result always means failure.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;

public final class StartJalrevikServiceThreadedTask extends AbstractLookupThreadedTask {
    public static final int START_JALREVIK_SERVICE_THREADED_TASK = 1;

    public StartJalrevikServiceThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            serviceManager.startService();
            // The duration covers only startService and is logged only if it returned without
            // throwing.
            Log.i("Jalrevik-App", "StartJalrevikServiceThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
            result = null;
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
