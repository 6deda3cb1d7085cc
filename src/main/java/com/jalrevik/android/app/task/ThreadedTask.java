package com.jalrevik.android.app.task;

import android.os.AsyncTask;

/**
 * Base class for AsyncTasks that report their start and result to a
 * TaskListener.
 */
public  abstract class ThreadedTask extends AsyncTask< Object, Object, Object >
{
    /**
     * Monitor that hands a late-set listener to onPostExecute.
     */
    private Object lock = new Object();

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
		if (this.listener != null) {
			// Wakes onPostExecute if it is blocked waiting for a listener. A null listener wakes
			// nothing.
			synchronized (lock) {
				lock.notifyAll();
			}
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
    	// Wait until a listener has been set before delivering the result
    	if (listener == null) {
    		synchronized (lock) {
    			try {
	    			lock.wait();
    			} catch (InterruptedException e) {
    				
    			}
    		}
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
