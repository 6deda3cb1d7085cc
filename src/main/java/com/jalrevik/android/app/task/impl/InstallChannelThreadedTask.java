/*
 * Installs a Channel through the service manager on a background thread, taking the manager and
 * then the Channel as parameters. The return value of installChannel is not kept, so the listener
 * learns of success only from a null result, and of failure from the Exception that replaces it.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;
import com.jalrevik.android.rpc.jalrevik.Channel;

public final class InstallChannelThreadedTask extends AbstractLookupThreadedTask
{
	public static final int INSTALL_CHANNEL_THREADED_TASK = 1;
	
	/*
	 * CONSTRUCTORS
	 */

	public InstallChannelThreadedTask( TaskListener listener, int id )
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
		    // A second parameter that is not a Channel fails this cast and is reported as a
		    // ClassCastException result.
		    Channel channelToInstall = ( Channel ) params[ 1 ];
		    jalrevikService.installChannel( channelToInstall );

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "InstallChannelThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		
		return result;
	}
}
