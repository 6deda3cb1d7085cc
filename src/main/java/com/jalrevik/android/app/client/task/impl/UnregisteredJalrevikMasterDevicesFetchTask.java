package com.jalrevik.android.app.client.task.impl;

import android.content.Context;

import com.jalrevik.android.app.client.task.impl.callback.UnregisteredJalrevikMasterDevicesFetchCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.task.BaseAsyncTask;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A task that will fetch the set of unregistered Jalrevik master devices.
 */
public final class UnregisteredJalrevikMasterDevicesFetchTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<Set<Device>>> {

    /**
     * Used to get IDs for tasks for logging / debugging purposes.
     */
    private static AtomicLong ID = new AtomicLong();

    /**
     * The callback notified about the fetched devices.
     */
    private UnregisteredJalrevikMasterDevicesFetchCallback unregisteredJalrevikMasterDevicesFetchCallback;

    /**
     * The ID for this task.
     */
    private String id;

    /**
     * Constructor.
     * 
     * @param context
     *            the context.
     * @param unregisteredJalrevikMasterDevicesFetchCallback
     *            the callback.
     */
    public UnregisteredJalrevikMasterDevicesFetchTask(Context context, UnregisteredJalrevikMasterDevicesFetchCallback unregisteredJalrevikMasterDevicesFetchCallback) {
        super(context);
        // The callback is held directly rather than looked up through a fragment. It is invoked on
        // success without a null check, so it must be non-null whenever a fetch can succeed.
        this.unregisteredJalrevikMasterDevicesFetchCallback = unregisteredJalrevikMasterDevicesFetchCallback;
        // The counter is static, so IDs are unique only among tasks of this class within one
        // process. The first task gets "0" and the next "1".
        this.id = ID.getAndIncrement() + "";
    }

    /**
     * @return the ID for this task.
     */
    public String getId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected AsyncTaskResult<Set<Device>> doInBackground(Void... unused) {

        long start = System.currentTimeMillis();
        AsyncTaskResult<Set<Device>> taskResult = null;

        // Any exception from the fetch is stored in the result instead of being thrown, so
        // onPostExecute handles it on the UI thread. taskResult is never null on return.
        try {

            Set<Device> unregisteredJalrevikDevices = networkManager.getUnregisteredJalrevikMasterDevices();
            taskResult = new AsyncTaskResult<Set<Device>>(unregisteredJalrevikDevices);

        } catch (Exception e) {
            taskResult = new AsyncTaskResult<Set<Device>>(e);
        } finally {
            // Elapsed time is logged only when the task was not cancelled. For example, 750 ms
            // logs as 0.75.
            if (!isCancelled()) {
                Log.i("Jalrevik-Client", "UnregisteredJalrevikMasterDevicesFetchTask.doInBackground [" + getId() + "] - total time (secs): "
                        + ((System.currentTimeMillis() - start) / 1000f));
            }
        }

        return taskResult;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(AsyncTaskResult<Set<Device>> taskResult) {

        super.onPostExecute(taskResult);

        Log.i("Jalrevik-Client", "UnregisteredJalrevikMasterDevicesFetchTask.onPostExecute [" + getId() + "]" + " - taskResult.getException(): " + taskResult.getException()
                + ", taskResult.getResult(): " + (taskResult.getResult() != null ? DebugUtils.deviceCollectionAsString(taskResult.getResult()) : "null"));

        // If there was an error when executing an unregistered Jalrevik master
        // devices task, log it.
        if (taskResult.getException() != null) {

            // The exception is checked before cancellation, so a failure is logged as an error
            // even when the task was also cancelled. The callback is not told about the failure.
            Exception e = taskResult.getException();
            Log.e("Jalrevik-Client", "UnregisteredJalrevikMasterDevicesFetchTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the get unregistered Jalrevik master devices task", e);

        }
        // If the task was cancelled, log it.
        else if (isCancelled()) {

            Log.w("Jalrevik-Client", "UnregisteredJalrevikMasterDevicesFetchTask.onPostExecute [" + getId() + "] - is cancelled");

        }
        // Otherwise notify the callback class about the set of unregistered
        // Jalrevik devices.
        else {

            // The set is passed on as returned by the network manager and may be null or empty.
            unregisteredJalrevikMasterDevicesFetchCallback.handleUnregisteredJalrevikMasterDevices(taskResult.getResult());

        }

    }

}
