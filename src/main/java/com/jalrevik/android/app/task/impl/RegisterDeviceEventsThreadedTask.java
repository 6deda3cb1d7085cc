/*
 * Registers a UPnP device listener with the service manager on a background thread, taking the
 * manager and then the listener as parameters. ThreadedTask passes the TaskListener a null result
 * on success and the caught Exception on failure.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;

public final class RegisterDeviceEventsThreadedTask extends AbstractLookupThreadedTask
{
	public static final int REGISTER_DEVICE_EVENTS_THREADED_TASK = 1;
	
	/*
	 * CONSTRUCTORS
	 */
	
	public RegisterDeviceEventsThreadedTask( TaskListener listener, int id )
    {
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
			// This local variable hides the inherited TaskListener field named listener. Only the
			// UPnP listener is registered, and the task's own listener is left untouched.
			UPnPDeviceListener listener = ( UPnPDeviceListener ) params[ 1 ];
			jalrevikService.addUPnPDeviceListener( listener );

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "RegisterDeviceEventsThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		
		return result;
	}
}
