/*
 * Lists the local media sources via the service manager given as the sole parameter, off the UI
 * thread. The listener, reached through ThreadedTask, receives the getLocalMediaSources result, or
 * the Exception if the cast or call throws.
 */
package com.jalrevik.android.app.task.impl;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.AbstractLookupThreadedTask;

public final class LocalMediaSourcesThreadedTask extends AbstractLookupThreadedTask
{
	public static final int LOCAL_MEDIA_SOURCES_THREADED_TASK = 1;
	
	/*
	 * CONSTRUCTORS
	 */

	public LocalMediaSourcesThreadedTask( TaskListener listener, int id )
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
			// An empty params array throws ArrayIndexOutOfBoundsException here, and the catch
			// turns it into the result.
			JalrevikServiceManager jalrevikService = ( JalrevikServiceManager ) params[ 0 ];
			result = jalrevikService.getLocalMediaSources();

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "LocalMediaSourcesThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		
		return result;
	}
}
