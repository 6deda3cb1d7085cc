/*
 * Starts playback of one Item on a destination device through the service manager on a background
 * thread, and ThreadedTask sends the result on to its listener. Parameters are positional:
 * manager, Device, Item.
 */
package com.jalrevik.android.app.media.task;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.cdir.Item;

public final class PlayItemThreadedTask extends ThreadedTask
{
	/*
	 * CONSTRUCTORS
	 */

	public PlayItemThreadedTask( TaskListener listener )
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
			// Assigned before the Item cast, so the listener gets the device on success, while a
			// failed cast or a failed playItem call still replaces it with the exception.
			result = destChannel;
			Item item = ( Item ) params[ 2 ];
			
		    jalrevikService.playItem( destChannel, item );

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "PlayItemThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		return result;
	}
}
