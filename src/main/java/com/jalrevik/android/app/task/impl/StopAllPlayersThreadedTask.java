/*
 * Stops every player through the service manager in args[0] on a background task, returning null
 * on success or the caught exception. Unlike the other tasks here it extends ThreadedTask directly
 * and its constructor takes only a listener, with no result code.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;

public final class StopAllPlayersThreadedTask extends ThreadedTask {

    public StopAllPlayersThreadedTask(final ThreadedTask.TaskListener taskListener) {
        super(taskListener);
    }

    @Override
    protected Object doInBackground(Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            serviceManager.stopAllPlayers();
            Log.i("Jalrevik-App", "StopAllPlayersThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
            result = null;
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
