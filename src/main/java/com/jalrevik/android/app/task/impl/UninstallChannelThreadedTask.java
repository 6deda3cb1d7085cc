/*
 * Uninstalls a channel on a background task: doInBackground takes the service manager and the
 * Channel from args[0] and args[1], calls uninstallChannel and returns null on success. Any
 * exception, including a cast failure when the second argument is not a Channel, is returned as
 * the result.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.jalrevik.Channel;

public final class UninstallChannelThreadedTask extends AbstractLookupThreadedTask {
    public static final int UNINSTALL_CHANNEL_THREADED_TASK = 1;

    public UninstallChannelThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            final Channel channel = (Channel) args[1];
            serviceManager.uninstallChannel(channel);
            Log.i("Jalrevik-App", "UninstallChannelThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
            // Null marks success; any return value of uninstallChannel is not kept.
            result = null;
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
