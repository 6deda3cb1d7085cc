/*
 * Registers one unregistered master device through networkManager in the background and routes the
 * outcome on the main thread. doInBackground passes the device, username, password and place name,
 * and wraps the UserResponse or any exception in an AsyncTaskResult. onPostExecute splits failures
 * in two. A JalrevikNetworkServiceRequestException reaches the fragment's handleError with its
 * error code and message, while any other exception only produces a toast naming the place. A
 * cancelled task with no exception ends after a log line.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.RegisterUnregisteredJalrevikMasterCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceRequestException;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.UserResponse;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers an unregistered master device with the given credentials and place name. Both success
 * and request errors go to the fragment's RegisterUnregisteredJalrevikMasterCallback.
 */
public final class RegisterUnregisteredJalrevikMasterTask extends JalrevikFragmentAsyncTask<Void, Void, UserResponse>
{
    /**
     * Static counter shared by all instances; each task takes the next value as the id that tags
     * its log lines.
     */
    private static AtomicLong ID = new AtomicLong();

    private Device unregisteredJalrevikMasterDevice;
    private String username;
    private String password;
    /**
     * Sent with the registration and also inserted into the error toast text.
     */
    private String placeName;

    private String id;
    
    public RegisterUnregisteredJalrevikMasterTask(Fragment fragment, Device unregisteredJalrevikMasterDevice, String username, String password, String placeName)
    {
        super(fragment);
        this.unregisteredJalrevikMasterDevice = unregisteredJalrevikMasterDevice;
        this.username = username;
        this.password = password;
        this.placeName = placeName;
        // Atomic increment gives each task a distinct id, starting at "0", even when tasks are
        // built on different threads.
        this.id = "" + ID.getAndIncrement();
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    protected AsyncTaskResult<UserResponse> doInBackground(Void... params)
    {
        long startTime = System.currentTimeMillis();
        try
        {
            UserResponse userResponse = networkManager.registerUnregisteredJalrevikMasterDevice(
            		unregisteredJalrevikMasterDevice, username, password, placeName);
            return new AsyncTaskResult<UserResponse>(userResponse);
        }
        catch (Exception e)
        {
            // Any failure of the registration call is carried in the result, so onPostExecute
            // decides whether it becomes a toast or a handleError call.
            return new AsyncTaskResult<UserResponse>(e);
        }
        finally
        {
            // Only tasks that were not cancelled log their elapsed time.
            if (!isCancelled())
            {
                Log.i("Jalrevik-Client", "RegisterUnregisteredJalrevikMasterTask.doInBackground [" + getId() + "] - total time (secs): " + ((float) (System.currentTimeMillis() - startTime) / 1000f));
            }
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<UserResponse> taskResult)
    {
        super.onPostExecute(taskResult);

        Log.i("Jalrevik-Client", "RegisterUnregisteredJalrevikMasterTask.onPostExecute [" + getId() + "] - taskResult.getException(): "
                              + taskResult.getException() + ", taskResult.getResult(): " + 
                              (taskResult.getResult() != null ? DebugUtils.userResponseAsString(taskResult.getResult()) : "null"));

        // This stays null on success. It is left set only for
        // JalrevikNetworkServiceRequestException, which falls through to the callback.
        Exception exception = null;
        if (taskResult.getException() != null)
        {
            exception = taskResult.getException();
            // Only request exceptions from the network service go on to the fragment. Any other
            // exception stops here with a toast and never reaches the callback.
            if (!(exception instanceof JalrevikNetworkServiceRequestException))
            {
                FragmentActivity activity = getFragmentActivity();
                Log.e("Jalrevik-Client", "RegisterUnregisteredJalrevikMasterTask.onPostExecute [" + getId() + "] - an error occurred trying to register the unregistered Jalrevik master device", exception);
                // The "${1}" placeholder in the string resource is replaced with placeName, so the
                // toast names the place that failed to register.
                ToastUtils.showToastShort(4, activity, activity.getString(R.string.register_jalrevik_master_error_text).replace("${1}", placeName));
                return;
            }
        }
        else if (isCancelled())
        {
            Log.w("Jalrevik-Client", "RegisterUnregisteredJalrevikMasterTask.onPostExecute [" + getId() + "] - is cancelled");
            // Cancellation is only checked when there is no exception, so a cancelled task with a
            // request exception still reaches handleError.
            return;
        }
        
        // This point is reached on success or after a JalrevikNetworkServiceRequestException.
        Fragment fragment = getFragment();
        // A missing fragment drops both a successful UserResponse and a request error, with only a
        // warning.
        if (fragment == null)
        {
            Log.w("Jalrevik-Client", "RegisterUnregisteredJalrevikMasterTask.onPostExecute [" + getId() + "] - calling fragment is null");
            return;
        }

        if (fragment instanceof RegisterUnregisteredJalrevikMasterCallback)
        {
            if (exception != null)
            {
            	// The cast cannot fail: only a JalrevikNetworkServiceRequestException leaves
            	// exception non-null at this point.
            	JalrevikNetworkServiceRequestException reqEx = (JalrevikNetworkServiceRequestException) exception;
                ((RegisterUnregisteredJalrevikMasterCallback) fragment).handleError(reqEx.getErrorCode(), reqEx.getMessage());
            }
            else
            {
                ((RegisterUnregisteredJalrevikMasterCallback) fragment).handleRegistrationSuccessful(taskResult.getResult());
            }
        }
        else
        {
            // Thrown for a fragment that does not implement the callback interface, on success and
            // on request error alike.
            throw new ClassCastException(fragment + " is not an instance of RegisterUnregisteredJalrevikMasterCallback");
        }
    }
}
