/*
 * Starts the media player service through the bridge passed as the only parameter, on a background
 * thread. The listener, reached through ThreadedTask.onPostExecute, gets null when startService
 * returns normally and the caught Exception when either the call or the cast fails.
 */
package com.jalrevik.android.app.media.task;

import android.util.Log;

import com.jalrevik.android.app.media.service.MediaPlayerClientBridge;
import com.jalrevik.android.app.task.ThreadedTask;

public final class StartMediaServiceThreadedTask extends ThreadedTask
{
	/*
	 * CONSTRUCTORS
	 */

	public StartMediaServiceThreadedTask( TaskListener listener )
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
			MediaPlayerClientBridge bridgeProxy = ( MediaPlayerClientBridge ) params[ 0 ];
		    // Nothing from startService is kept, so success is signalled only by a null result.
		    bridgeProxy.startService();

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "StartMediaServiceThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		return result;
	}
}
