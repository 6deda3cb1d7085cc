/*
 * Fetches the remote source places on a background thread through the inherited networkManager and
 * hands them to the fragment that started the task. doInBackground wraps either the
 * ShiftingResponse or any thrown exception in one AsyncTaskResult, so failures reach onPostExecute
 * instead of escaping the worker thread. onPostExecute then takes exactly one path: an error
 * toast, a cancellation warning, or delivery to the fragment through RemoteSourcePlacesCallback.
 * Each instance gets a numeric id from a class-wide counter so its log lines can be matched up.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.RemoteSourcePlacesCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.ShiftingResponse;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A task that will fetch the list of remote source places.
 */
public final class RemoteSourcePlacesTask extends JalrevikFragmentAsyncTask<Void, Void, ShiftingResponse> {

    /**
     * Used to get IDs for tasks for logging / debugging purposes.
     */
    private static AtomicLong ID = new AtomicLong();

    /**
     * The ID for this task.
     */
    private String id;

    /**
     * Constructor.
     * 
     * @param callingFragment
     *            the calling fragment.
     */
    public RemoteSourcePlacesTask(Fragment callingFragment) {
        super(callingFragment);
        // getAndIncrement returns the old value, so the first task built in the process gets id
        // "0" and the next "1". Because the counter is atomic, tasks created on different threads
        // never share an id.
        this.id = ID.getAndIncrement() + "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask#getId()
     */
    @Override
    public String getId() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected AsyncTaskResult<ShiftingResponse> doInBackground(Void... params) {
        if (params != null) {
            // Arrays.asList makes the varargs array printable; a plain execute() with no arguments
            // passes an empty array and logs "[]".
            Log.i("Jalrevik-Client", "RemoteSourcePlacesTask.doInBackground [" + getId() + "] - params: " + Arrays.asList(params));
        } else {
            Log.i("Jalrevik-Client", "RemoteSourcePlacesTask.doInBackground [" + getId() + "] - params: null");
        }

        long start = System.currentTimeMillis();
        AsyncTaskResult<ShiftingResponse> taskResult = null;

        try {
            // Any exception from this call, checked or runtime, is caught below and stored in the
            // result rather than rethrown, so it is handled later in onPostExecute.
            ShiftingResponse shiftingResponse = networkManager.getRemoteSourcePlaces();
            taskResult = new AsyncTaskResult<ShiftingResponse>(shiftingResponse);
        } catch (Exception e) {
            taskResult = new AsyncTaskResult<ShiftingResponse>(e);
        } finally {
            if (!isCancelled()) {
                // Elapsed milliseconds are divided by 1000f to give fractional seconds, e.g. 2350
                // ms logs as 2.35. The timing line is skipped once the task has been cancelled.
                Log.i("Jalrevik-Client", "RemoteSourcePlacesTask.doInBackground [" + getId() + "] - total time (secs): "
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
    protected void onPostExecute(AsyncTaskResult<ShiftingResponse> taskResult) {

        // The superclass hook runs before any of the branches below.
        super.onPostExecute(taskResult);

        Log.i("Jalrevik-Client", "RemoteSourcePlacesTask.onPostExecute [" + getId() + "]" + " - taskResult.getException(): " + taskResult.getException() + ", taskResult.getResult(): "
                + (taskResult.getResult() != null ? DebugUtils.shiftingResponseAsString(taskResult.getResult()) : "null"));

        // If there was an error when fetching the remote source places, log it
        // and show a Toast error message.
        if (taskResult.getException() != null) {

            // The exception check comes first, so a failed fetch is reported as an error even if
            // the task was also cancelled.
            Log.e("Jalrevik-Client", "RemoteSourcePlacesTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the remote source places task", taskResult.getException());
            FragmentActivity callingActivity = getFragmentActivity();
            ToastUtils.showToastShort(4, callingActivity, callingActivity.getString(R.string.selector_remote_sources_error_fetching_text));

        }
        // If the task was cancelled, log it.
        else if (isCancelled()) {

            Log.w("Jalrevik-Client", "RemoteSourcePlacesTask.onPostExecute [" + getId() + "] - is cancelled");

        }
        // Else update the remote source places on the calling fragment.
        else {

            // The fragment is looked up only on success; when it is null the result is logged and
            // dropped without any callback.
            Fragment callingFragment = getFragment();

            if (callingFragment == null) {
                Log.w("Jalrevik-Client", "RemoteSourcePlacesTask.onPostExecute [" + getId() + "] - calling fragment is null");
            } else {
                if (callingFragment instanceof RemoteSourcePlacesCallback) {
                    // Update the remote source places in the calling fragment.
                    RemoteSourcePlacesCallback callback = (RemoteSourcePlacesCallback) callingFragment;
                    // The ShiftingResponse goes to the fragment exactly as networkManager returned
                    // it.
                    callback.updateRemoteSourcePlaces(taskResult.getResult());
                } else {
                    // Any fragment that starts this task must implement
                    // RemoteSourcePlacesCallback; otherwise this throws on the thread running
                    // onPostExecute, which for AsyncTask is the main thread.
                    throw new ClassCastException(callingFragment + " is not an instance of RemoteSourcePlacesCallback");
                }
            }

        }
    }

}
