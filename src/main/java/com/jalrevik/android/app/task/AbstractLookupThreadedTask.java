/*
 * Adds to ThreadedTask a public, mutable int id supplied through each subclass's constructor.
 */
package com.jalrevik.android.app.task;

public abstract class AbstractLookupThreadedTask extends ThreadedTask
{
	public int id;
	
	public AbstractLookupThreadedTask( TaskListener listener, int id )
	{
		super( listener );
		
		this.id = id;
	}
}
