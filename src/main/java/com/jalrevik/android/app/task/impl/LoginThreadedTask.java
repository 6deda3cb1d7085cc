/*
 * Logs in through the service manager off the UI thread, with positional parameters manager,
 * username and password. The listener receives the login result via ThreadedTask, and an Exception
 * from any step replaces it.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;

public final class LoginThreadedTask extends AbstractLookupThreadedTask
{
	public static final int LOGIN_THREADED_TASK = 1;
	
	/*
	 * CONSTRUCTORS
	 */

	public LoginThreadedTask( TaskListener listener, int id )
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
			String username = ( String ) params[ 1 ];
			String password = ( String ) params[ 2 ];
			
		    result = jalrevikService.login( username, password );
		    // getDomain runs only after a non-null login result, and its return value is
		    // discarded. A null login skips it and returns null, while an exception from getDomain
		    // replaces the login result.
		    if (result != null) {
		        jalrevikService.getDomain();
		    }

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "LoginThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		
		return result;
	}
}
