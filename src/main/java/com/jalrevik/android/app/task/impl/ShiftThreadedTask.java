/*
 * Performs a shift between a source domain and device and a target user and domain on a background
 * task. doInBackground casts six arguments in a fixed order (service manager, shift type, source
 * domain, source device, target user, target domain), calls shift, and returns null on success or
 * the caught exception on failure.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.User;
import com.jalrevik.android.rpc.upnp.Device;

public final class ShiftThreadedTask extends AbstractLookupThreadedTask {
    public static final int SHIFT_THREADED_TASK = 1;

    public ShiftThreadedTask(final ThreadedTask.TaskListener taskListener, final int resultCode) {
        super(taskListener, resultCode);
    }

    @Override
    protected Object doInBackground(final Object... args) {
        Object result = null;
        try {
            final long t1 = System.currentTimeMillis();
            final JalrevikServiceManager serviceManager = (JalrevikServiceManager) args[0];
            // A null shift type fails on unboxing; that NullPointerException, like any cast error,
            // is returned rather than thrown.
            final int shiftType = (Integer) args[1];
            final Domain sourceDomain = (Domain) args[2];
            final Device sourceDevice = (Device) args[3];
            final User targetUser = (User) args[4];
            final Domain targetDomain = (Domain) args[5];
            serviceManager.shift(shiftType, sourceDomain, sourceDevice, targetUser, targetDomain);
            Log.i("Jalrevik-App", "ShiftThreadedTask.doInBackground - Total time: " + (System.currentTimeMillis() - t1));
            // shift gives back nothing here, so null is the success signal.
            result = null;
        }
        catch (Exception e) {
            result = e;
        }
        return result;
    }

}
