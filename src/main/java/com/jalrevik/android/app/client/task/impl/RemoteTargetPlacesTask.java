/*
 * Fetches the remote target places in the background through the inherited networkManager and
 * passes them to the calling fragment via RemoteTargetPlacesCallback. doInBackground folds the
 * ShiftingResponse or any exception into a single AsyncTaskResult. onPostExecute then logs an
 * error, logs a cancellation, or delivers the response, checked in that order. Failures are only
 * logged here; no message is shown to the user. A per-class atomic counter numbers each instance
 * for logging.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;

import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.RemoteTargetPlacesCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.ShiftingResponse;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A task that will fetch the list of remote target places.
 */
public final class RemoteTargetPlacesTask extends JalrevikFragmentAsyncTask<Void, Void, ShiftingResponse> {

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
    public RemoteTargetPlacesTask(Fragment callingFragment) {
        super(callingFragment);
        // This counter belongs to this class alone, so a target task and a source task can both
        // have id "0".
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
            // When the task is started with no arguments the array is empty and the log shows
            // "[]".
            Log.i("Jalrevik-Client", "RemoteTargetPlacesTask.doInBackground [" + getId() + "] - params: " + Arrays.asList(params));
        } else {
            Log.i("Jalrevik-Client", "RemoteTargetPlacesTask.doInBackground [" + getId() + "] - params: null");
        }

        long start = System.currentTimeMillis();
        AsyncTaskResult<ShiftingResponse> taskResult = null;

        try {
            // The exception handler below catches everything thrown here, so doInBackground itself
            // never throws and always returns a non-null result.
            ShiftingResponse shiftingResponse = networkManager.getRemoteTargetPlaces();
            taskResult = new AsyncTaskResult<ShiftingResponse>(shiftingResponse);
        } catch (Exception e) {
            taskResult = new AsyncTaskResult<ShiftingResponse>(e);
        } finally {
            if (!isCancelled()) {
                // For example, a start 800 ms earlier logs 0.8 seconds.
                Log.i("Jalrevik-Client", "RemoteTargetPlacesTask.doInBackground [" + getId() + "] - total time (secs): "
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

        // The base class runs first, before the outcome is examined.
        super.onPostExecute(taskResult);

        Log.i("Jalrevik-Client", "RemoteTargetPlacesTask.onPostExecute [" + getId() + "]" + " - taskResult.getException(): " + taskResult.getException() + ", taskResult.getResult(): "
                + (taskResult.getResult() != null ? DebugUtils.shiftingResponseAsString(taskResult.getResult()) : "null"));

        // If there was an error when fetching the remote target places, log it.
        if (taskResult.getException() != null) {

            // Unlike the source-places task, the error path stops at this log entry and does not
            // notify the fragment, so the fragment keeps whatever it showed before.
            Log.e("Jalrevik-Client", "RemoteTargetPlacesTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the remote target places task", taskResult.getException());

        }
        // If the task was cancelled, log it.
        else if (isCancelled()) {

            Log.w("Jalrevik-Client", "RemoteTargetPlacesTask.onPostExecute [" + getId() + "] - is cancelled");

        }
        // Else update the remote target places on the calling fragment.
        else {

            // A null fragment leads only to a warning; the fetched response is discarded.
            Fragment callingFragment = getFragment();

            if (callingFragment == null) {
                Log.w("Jalrevik-Client", "RemoteTargetPlacesTask.onPostExecute [" + getId() + "] - calling fragment is null");
            } else {
                if (callingFragment instanceof RemoteTargetPlacesCallback) {
                    // Update the remote target places in the calling fragment.
                    RemoteTargetPlacesCallback callback = (RemoteTargetPlacesCallback) callingFragment;
                    callback.updateRemoteTargetPlaces(taskResult.getResult());
                } else {
                    // The calling fragment must implement RemoteTargetPlacesCallback; otherwise
                    // this exception escapes onPostExecute on the main thread.
                    throw new ClassCastException(callingFragment + " is not an instance of RemoteTargetPlacesCallback");
                }
            }

        }
    }

}
