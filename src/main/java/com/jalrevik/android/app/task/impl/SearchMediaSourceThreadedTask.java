/*
 * Searches a media source device in the background: doInBackground reads the service manager,
 * device, search string, id and limit flag from args[0] to args[4], passes them to search and
 * returns its result. Exceptions are caught and returned as the result, so the receiver must tell
 * an Exception apart from search output.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.upnp.Device;

public final class SearchMediaSourceThreadedTask extends AbstractLookupThreadedTask {
    public static final int SEARCH_MEDIA_SOURCE_THREADED_TASK = 1;

    public SearchMediaSourceThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            final Device sourceDevice = (Device) args[1];
            final String searchString = (String) args[2];
            final String id = (String) args[3];
            // Unboxing here means a null fifth argument raises a NullPointerException, which the
            // catch returns as the result.
            final boolean limit = (Boolean) args[4];
            result = serviceManager.search(sourceDevice, searchString, id, limit);
            Log.i("Jalrevik-App", "SearchMediaSourceThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
