/*
 * Removes a UPnP device listener from the service manager on a background task. doInBackground
 * reads the manager and the listener from args[0] and args[1], calls removeUPnPDeviceListener, and
 * returns null on success or the caught exception on failure.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;

public final class UnregisterDeviceEventsThreadedTask extends AbstractLookupThreadedTask {
    public static final int UNREGISTER_DEVICE_EVENTS_THREADED_TASK = 1;

    public UnregisterDeviceEventsThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            // A second argument of another type fails the cast; the ClassCastException is returned
            // and removeUPnPDeviceListener is never called.
            final UPnPDeviceListener deviceListener = (UPnPDeviceListener) args[1];
            serviceManager.removeUPnPDeviceListener(deviceListener);
            Log.i("Jalrevik-App", "UnregisterDeviceEventsThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
            result = null;
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
