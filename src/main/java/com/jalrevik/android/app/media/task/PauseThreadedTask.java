/*
 * Asks the service manager to pause a destination device on a background thread and reports the
 * outcome through ThreadedTask's listener delivery. The result is the Device itself on success, or
 * the caught Exception on failure.
 */
package com.jalrevik.android.app.media.task;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.upnp.Device;

public final class PauseThreadedTask extends ThreadedTask
{
	/*
	 * CONSTRUCTORS
	 */

	public PauseThreadedTask( TaskListener listener )
	{
		super( listener );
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
			Device destChannel = ( Device ) params[ 1 ];
			// Set before the call so that a successful pause returns the device, while a failure
			// overwrites it with the exception.
			result = destChannel;
			
		    jalrevikService.pause( destChannel );

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "PauseThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		return result;
	}
}
