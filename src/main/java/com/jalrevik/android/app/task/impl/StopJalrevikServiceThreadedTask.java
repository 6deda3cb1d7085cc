/*
 * Stops the Jalrevik service and then checks that it really stopped. doInBackground calls
 * stopService on the manager in args[0], then asks isServiceRunning; a service still reported as
 * running is turned into a JalrevikServiceStartupException. Null is returned only when the stop
 * call succeeds and the status reads not running.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.core.service.JalrevikServiceStartupException;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;

public final class StopJalrevikServiceThreadedTask extends AbstractLookupThreadedTask {
    public static final int STOP_JALREVIK_SERVICE_THREADED_TASK = 1;

    public StopJalrevikServiceThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            serviceManager.stopService();
            Log.i("Jalrevik-App", "StopJalrevikServiceThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
            // The throw lands in the catch below, so a failed check is returned as the task result
            // like any other exception.
            if (serviceManager.isServiceRunning()) {
                throw new JalrevikServiceStartupException("Jalrevik service finished stopping but status is running");
            }
            else {
                result = null;
            }
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
