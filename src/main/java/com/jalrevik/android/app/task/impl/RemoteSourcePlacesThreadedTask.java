/*
 * Fetches the remote source places off the calling thread: doInBackground takes the service
 * manager from args[0], calls getRemoteSourcePlaces and returns its value. A failure anywhere,
 * including a missing or mistyped first argument, comes back as the caught exception, so the same
 * return value carries either the places or an Exception.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;

public final class RemoteSourcePlacesThreadedTask extends AbstractLookupThreadedTask {
    public static final int REMOTE_SOURCE_PLACES_THREADED_TASK = 1;

    public RemoteSourcePlacesThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            result = serviceManager.getRemoteSourcePlaces();
            // Elapsed milliseconds are logged only when the call returns normally.
            Log.i("Jalrevik-App", "RemoteSourcePlacesThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
