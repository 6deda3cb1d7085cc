/*
 * Runs Runnables on the UI thread of whichever activity currently hosts this headless, retained
 * fragment. While no activity is attached it queues them, and it flushes the queue in order once
 * one is. The attached flag and the queue are shared with the task classes' callbacks and guarded
 * by one lock.
 */
package com.jalrevik.android.app.client.task;

import android.os.Bundle;

import com.jalrevik.android.app.client.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public final class AsyncTaskFragment extends BaseFragment {

	public static final String TAG = "JalrevikAsyncTaskFragment";

	private Object mutex = new Object();

	private List<Runnable> callbacks;

    private boolean isActivityAttached;

    public static AsyncTaskFragment newInstance() {
        return new AsyncTaskFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callbacks = new ArrayList<Runnable>();

        // Retaining the instance keeps this object and its queue alive across activity recreation,
        // so queued work survives a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        synchronized (mutex) {

        	isActivityAttached = false;

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        synchronized (mutex) {

        	isActivityAttached = true;

        	// The count is fixed before the loop and the head is removed on each pass, so
        	// callbacks run in the order they were queued and the list ends empty.
        	for (int i = 0, totalCallbacks = callbacks.size(); i < totalCallbacks; i++) {

        		runNow(callbacks.remove(0));

        	}

        }
    }

    @Override
	public void onDestroy() {
    	super.onDestroy();
	}

    /**
     * Runs the task in either in the attached activity or later if no activity is
     * attached.
     *
     * @param runnable the task
     */
    public void run(Runnable runnable) {

    	if (isActivityAttached()) {

    		runNow(runnable);

    	} else {

    		runLater(runnable);

    	}
    }

    private boolean isActivityAttached() {

    	synchronized (mutex) {
    		return isActivityAttached;
    	}

    }

    private void runNow(Runnable runnable) {
    	getActivity().runOnUiThread(runnable);
    }

    private void runLater(Runnable runnable) {

    	synchronized (mutex) {
    		callbacks.add(runnable);
    	}

    }

}
