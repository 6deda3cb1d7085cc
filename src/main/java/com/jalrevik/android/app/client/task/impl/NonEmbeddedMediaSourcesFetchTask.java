/*
 * Fetches the set of non-embedded media source devices in the background and passes it to the
 * calling fragment. doInBackground calls networkManager with the useCacheOnly flag given to the
 * constructor and wraps the set, or the exception thrown while getting it, in an AsyncTaskResult.
 * On the main thread, onPostExecute checks in turn for an exception (toast), cancellation (log
 * only) and otherwise gives the set to the fragment's NonEmbeddedMediaSourcesFetchTaskCallback.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.NonEmbeddedMediaSourcesFetchTaskCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class NonEmbeddedMediaSourcesFetchTask extends JalrevikFragmentAsyncTask<Void, Void, Set<Device>>
{
    /**
     * Shared by all instances of this class; each new task takes the next number as its log id,
     * beginning with 0.
     */
    private static AtomicLong ID = new AtomicLong();

    /**
     * Forwarded as is to getNonEmbeddedMediaSources.
     */
    private boolean           useCacheOnly;

    private String            id;

    public NonEmbeddedMediaSourcesFetchTask(Fragment fragment, boolean useCacheOnly)
    {
        super(fragment);
        this.useCacheOnly = useCacheOnly;
        this.id = "" + ID.getAndIncrement();
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    protected AsyncTaskResult<Set<Device>> doInBackground(Void... params)
    {
    	// Logs whatever arguments execute received; they are of type Void, and the task reads its
    	// input only from useCacheOnly.
    	Log.i("Jalrevik-Client", "NonEmbeddedMediaSourcesFetchTask.doInBackground [" + getId() + "] - params: " + (params != null ? Arrays.asList(params) : "null"));
    	
    	long startTime = System.currentTimeMillis();
        try
        {
            Set<Device> mediaSources = networkManager.getNonEmbeddedMediaSources(useCacheOnly);
            return new AsyncTaskResult<Set<Device>>(mediaSources);
        }
        catch (Exception e)
        {
            // Wrapping instead of rethrowing keeps the failure for onPostExecute to report on the
            // main thread.
            return new AsyncTaskResult<Set<Device>>(e);
        }
        finally
        {
            // The elapsed time is logged only when the task was not cancelled.
            if (!isCancelled())
            {
                Log.i("Jalrevik-Client", "NonEmbeddedMediaSourcesFetchTask.doInBackground [" + getId() + "] - total time (secs): " + ((float) (System.currentTimeMillis() - startTime) / 1000f));
            }
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Set<Device>> taskResult)
    {
        super.onPostExecute(taskResult);

        Log.i("Jalrevik-Client", "NonEmbeddedMediaSourcesFetchTask.onPostExecute [" + getId() + "] - taskResult.getException(): "
                              + taskResult.getException() + ", taskResult.getResult(): " + 
                              (taskResult.getResult() != null ? DebugUtils.deviceCollectionAsString(taskResult.getResult()) : "null"));

        // Because this test comes first, an error result shows the toast even for a cancelled
        // task.
        if (taskResult.getException() != null)
        {
            Log.e("Jalrevik-Client", "NonEmbeddedMediaSourcesFetchTask.onPostExecute [" + getId() + "] - an error occurred trying to execute"
                                + " the fetch non embedded media sources task", taskResult.getException());

            FragmentActivity activity = getFragmentActivity();
            ToastUtils.showToastShort(4, activity, activity.getString(R.string.selector_local_sources_error_fetching_text));
        }
        else if (isCancelled())
        {
            Log.w("Jalrevik-Client", "NonEmbeddedMediaSourcesFetchTask.onPostExecute [" + getId() + "] - is cancelled");
        }
        else
        {
            Fragment fragment = getFragment();
            // With no fragment to receive it, the set is dropped after a warning.
            if (fragment == null)
            {
                Log.w("Jalrevik-Client", "NonEmbeddedMediaSourcesFetchTask.onPostExecute [" + getId() + "] - calling fragment is null");
                return;
            }

            // The fragment has to implement NonEmbeddedMediaSourcesFetchTaskCallback; otherwise a
            // ClassCastException is thrown on the main thread.
            if (fragment instanceof NonEmbeddedMediaSourcesFetchTaskCallback)
            {
                ((NonEmbeddedMediaSourcesFetchTaskCallback) fragment).updateNonEmbeddedMediaSources(taskResult.getResult());
            }
            else
            {
                throw new ClassCastException(fragment + " is not an instance of NonEmbeddedMediaSourcesFetchTaskCallback");
            }
        }
    }
}
