/*
 * Stops the audio media player service by one of two routes, chosen from the type of the single
 * parameter: the bridge's own stopService, or an Intent stopped through a Context. Through
 * ThreadedTask, the listener gets null on success and an Exception on failure.
 */
package com.jalrevik.android.app.media.task;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.service.MediaPlayerClientBridge;
import com.jalrevik.android.app.task.ThreadedTask;

public final class StopMediaServiceThreadedTask extends ThreadedTask
{
	/*
	 * CONSTRUCTORS
	 */

	public StopMediaServiceThreadedTask( TaskListener listener )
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
			Object obj = params[ 0 ];
			// A parameter of any other type takes neither branch, and the task still logs its time
			// and returns null.
			if ( obj instanceof MediaPlayerClientBridge )
			{
			    ( ( MediaPlayerClientBridge ) obj ).stopService();
			}
			else if ( obj instanceof Context )
			{
				Intent serviceIntent = new Intent();
				serviceIntent.setAction( "com.jalrevik.android.JALREVIK_AUDIO_MEDIA_PLAYER" );
				// setPackage limits the Intent to services in the Context's own package.
				serviceIntent.setPackage( ( ( Context ) obj ).getPackageName() );
				try
				{
					( ( Context ) obj ).stopService( serviceIntent );
				}
				catch ( Exception ex )
                {
		            // The wrapped failure reaches the outer catch, so the listener receives the
		            // MediaPlayerException, not the raw cause.
		            throw new MediaPlayerException( "An error occurred stopping the media player service", ex );
                }
			}

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "StopMediaServiceThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		return result;
	}
}
