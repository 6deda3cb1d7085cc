/*
 * Runs the service manager's media-matching lookup off the UI thread and returns its value to
 * ThreadedTask.onPostExecute, which passes it to the listener or holds it until a listener is set.
 * Any exception, including a failed cast of the positional parameters, becomes the result instead,
 * so listeners must check whether they received an Exception.
 */
package com.jalrevik.android.app.media.task;

import android.util.Log;

import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.rpc.upnp.cdir.Item;

public final class GetMatchingMediaThreadedTask extends ThreadedTask
{
	/*
	 * CONSTRUCTORS
	 */

	public GetMatchingMediaThreadedTask( TaskListener listener )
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
			// Expected parameter order: service manager, destination protocol info string, then
			// the Item.
			JalrevikServiceManager jalrevikService = ( JalrevikServiceManager ) params[ 0 ];
			String destPlayerProtocolInfo = ( String ) params[ 1 ];
			Item item = ( Item ) params[ 2 ];
			
		    result = jalrevikService.getMatchingMedia( destPlayerProtocolInfo, item );

			// Log the time taken to complete the method call
			Log.i( "Jalrevik-App", "GetMatchingMediaThreadedTask.doInBackground - Total time: " + ( System.currentTimeMillis() - startTime ) );
		}
		catch ( Exception ex )
		{
			result = ex;
		}
		return result;
	}
}
