/*
 * Browses one container of a source device through the service manager on a background thread,
 * taking positional parameters manager, Device and object id string. ThreadedTask hands its
 * listener either the browse result or the Exception caught from a cast or the call.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.rpc.upnp.Device;

public final class BrowseMediaSourceThreadedTask extends AbstractLookupThreadedTask
{
	public static final int BROWSE_MEDIA_SOURCE_THREADED_TASK = 1;
	
	/*
	 * CONSTRUCTORS
	 */

	public BrowseMediaSourceThreadedTask( TaskListener listener, int id )
	{
		// The id goes into the public field inherited from AbstractLookupThreadedTask, where
		// callers can read it when the result arrives.
		super( listener, id );
	}

	/*
	 * (non-Javadoc)
	 * @see com.jalrevik.android.app.task.ThreadedTask#doInBackground(Object[])
	 */

	@Override
	protected Object doInBackground( Object... params )
	{
		Object result = null;
		try
		{
			// Initialise time of this method call
			long startTime = System.currentTimeMillis();
			JalrevikServiceManager jalrevikService = ( JalrevikServiceManager ) params[ 0 ];
			Device sourceChannel = ( Device ) params[ 1 ];
			String objectId = ( String ) params[ 2 ];
			
		    result = jalrevikService.browse( sourceChannel, objectId );

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "BrowseMediaSourceThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		
		return result;
	}
}
