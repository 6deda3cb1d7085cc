/*
 * Removes a set of connections, each a CurrentShift, on a background thread and reports how many
 * were removed. contains lets callers ask whether a given shift belongs to this removal. As in the
 * create task, a normal return yields a null result, which onPostExecute treats as success. On
 * success the fragment gets the count through ConnectionsRemoveCallback. If the fragment is gone,
 * the task falls back to a toast on the activity, choosing single or plural wording from the set
 * size.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.ConnectionsRemoveCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.CurrentShift;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class ConnectionsRemoveTask extends JalrevikFragmentAsyncTask<Void, Void, Void> {

    private String id;
    /**
     * Stored by reference, not copied. The removal call, contains and the reported size all read
     * whatever the set holds at that moment.
     */
    private Set<CurrentShift> connections;
    /**
     * Class-wide counter giving each remove task a distinct id: "0" for the first, then "1", and
     * so on.
     */
    private static AtomicLong ID = new AtomicLong();

    public ConnectionsRemoveTask(Fragment fragment, Set<CurrentShift> connections) {
        super(fragment);
        this.connections = connections;
        id = ID.getAndIncrement() + "";
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Delegates to Set.contains, so a match depends on CurrentShift's equals and hashCode rather
     * than identity.
     */
    public boolean contains(CurrentShift currentShift) {
        return connections.contains(currentShift);
    }

    @Override
    protected AsyncTaskResult<Void> doInBackground(
            Void... params) {

        Log.i(
                "Jalrevik-Client",
                "ConnectionsRemoveTask.doInBackground [" + getId()
                        + "] - params: "
                        + (params != null ? Arrays.asList(params) : "null"));

        // Remains null when removeConnections returns normally; only a caught exception fills it.
        AsyncTaskResult<Void> taskResult = null;
        long startTime = System.currentTimeMillis();
        
        try {
            networkManager.removeConnections(connections);

        } catch (Exception e) {
            taskResult = new AsyncTaskResult<Void>(e);

        } finally {
            // Elapsed time is logged in seconds whether the call succeeded or threw, unless the
            // task was cancelled.
            if (!this.isCancelled())
                Log.i(
                        "Jalrevik-Client",
                        "ConnectionsRemoveTask.doInBackground [" + getId()
                                + "] - total time (secs): "
                                + ((System.currentTimeMillis() - startTime) / 1000F));
        }

        return taskResult;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Void> taskResult) {

        super.onPostExecute(taskResult);

        Log.i("Jalrevik-Client", "ConnectionsRemoveTask.onPostExecute [" + getId()
                + "] - taskResult: " + taskResult);

        // The null check is needed because success returns a null result.
        if (taskResult != null && taskResult.getException() != null) {

            // Log the exception
            Log.e(
                    "Jalrevik-Client",
                    "ConnectionsRemoveTask.onPostExecute ["
                            + getId()
                            + "] - an error occurred trying to execute the remove connections task",
                    taskResult.getException());

            FragmentActivity activity = getFragmentActivity();
            ToastUtils.showToastShort(
                    4,
                    activity,
                    activity.getString(R.string.connections_error_removing_text));

        } else if (this.isCancelled()) {

            // Reached only without an exception, so a cancelled task that also failed still shows
            // the removal error toast.
            Log.w("Jalrevik-Client", "ConnectionsRemoveTask.onPostExecute ["
                    + getId() + "] - is cancelled");

        } else {

            Fragment fragment = getFragment();
            if (fragment == null) {
                Log.w(
                        "Jalrevik-Client",
                        "ConnectionsRemoveTask.onPostExecute [" + getId()
                                + "] - calling fragment is null");

                // attempt to use the FragmentActivity context
                FragmentActivity activity = getFragmentActivity();
                // A set of one picks the single message. Sizes of 0, 2 or more all pick the
                // multiple message; for example, three shifts show the plural text.
                if (connections.size() == 1) {
                    ToastUtils.showToastShort(
                            2,
                            activity,
                            activity.getString(R.string.connections_removed_single_text));
                } else {
                    ToastUtils.showToastShort(
                            2,
                            activity,
                            activity.getString(R.string.connections_removed_multiple_text));
                }

            } else {

                // The host fragment must implement ConnectionsRemoveCallback. It receives the
                // count, e.g. 3 for three shifts, not the shifts themselves.
                if (fragment instanceof ConnectionsRemoveCallback) {
                    
                    ((ConnectionsRemoveCallback) fragment).handleConnectionsRemoved(connections.size());
                    
                } else {
                    
                    throw new ClassCastException(fragment + " is not an instance of "
                            + ConnectionsRemoveCallback.class.getSimpleName());                 
                    
                }
            }
        }
    }
}
