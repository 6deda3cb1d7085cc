/*
 * Runs a subclass's runAction on its own thread and records whether it completed and any exception
 * it threw.
 */
package com.jalrevik.android.remote.upnp;

public abstract class UPnPActionThread
	extends Thread
{
	boolean ok = false;
	Exception ex = null;
	
	@Override
	public void run()
	{
		try
		{
			runAction();
			ok = true;
		}
		catch(Exception e)
		{
			ex = e;
			ok = false;
		}
	}
	
	/**
	 * Meaningful only once the thread has ended, for example after join; until then it reads
	 * false.
	 */
	public boolean getStatus()
	{
		return ok;
	}
	
	public Exception getException()
	{
		return ex;
	}
	
	public abstract void runAction()
		throws Exception;
}
