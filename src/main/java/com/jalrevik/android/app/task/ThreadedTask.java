package com.jalrevik.android.app.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Base class for AsyncTasks that report their start and result to a
 * TaskListener.
 */
public  abstract class ThreadedTask extends AsyncTask< Object, Object, Object >
{
    /**
     * A result that arrived while no listener was set, kept for the next listener.
     */
    private Object pendingResult;
    private boolean hasPendingResult;

    /**
     * The task listener.
     */
    protected TaskListener listener;

    protected boolean isCompleted;
    
    /*
     * CONSTRUCTORS
     */

    public ThreadedTask( TaskListener listener )
    {
        this.listener = listener;
    }

    /*
     * PUBLIC METHODS
     */

	public void setListener( TaskListener listener )
	{
		this.listener = listener;
		if (this.listener != null && hasPendingResult) {
			hasPendingResult = false;
			// Delivered once the caller, an activity's onCreate, has finished setting up.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					onPostExecute(pendingResult);
				}
			});
		}
	}
	
	public boolean isCompleted() {
		return isCompleted;
	}
	
    @Override
    protected void onPreExecute()
    {
    	listener.onPreExecuteTask();
    }

    @Override
    protected void onPostExecute( Object result )
    {
    	// Without a listener the result is kept for the next one. Waiting here would block the
    	// UI thread, the only one that sets listeners.
    	if (listener == null) {
    		pendingResult = result;
    		hasPendingResult = true;
    		return;
    	}
    	listener.onPostExecuteTask( result );
    	// Set only after the listener has received the result.
    	isCompleted = true;
    }

    /*
     * INTERNAL CLASSES
     */

    /**
     * Notified when a task starts and when it completes.
     */
    public interface TaskListener
    {
        public void onPreExecuteTask(Object... result);

		public void onPostExecuteTask(Object result);
    }

}
