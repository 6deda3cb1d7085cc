/*
 * Turns network manager and network client events into toasts and navigation on one activity.
 * Connectivity callbacks do nothing, and master discovery and loss only log and toast. Client
 * start, stop and restart events send the user home or exit the app. Every call to handleHome or
 * handleExit is posted through runOnUiThread, as is the lifecycle-error toast, while the other
 * toasts are shown directly on the thread that delivers the callback. Only onNetworkManagerStarted
 * reads back from the network manager, to learn whether the client is restarting.
 */
package com.jalrevik.android.app.client.base;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerListener;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerStateException;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityManager;
import com.jalrevik.android.app.common.net.JalrevikNetworkListener;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ExceptionUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

public class NetworkManagerListenerImpl implements JalrevikNetworkManagerListener
{
	/**
	 * Context for every toast and string lookup, and the target of handleHome and handleExit.
	 */
	private JalrevikAppFragmentActivity activity;
	private JalrevikConnectivityManager connectivityManager;
	/**
	 * Queried only in onNetworkManagerStarted, for the network client state.
	 */
	private JalrevikNetworkManager networkManager;
	
	public NetworkManagerListenerImpl(JalrevikAppFragmentActivity activity,
			JalrevikConnectivityManager connectivityManager,
			JalrevikNetworkManager networkManager) 
	{
		this.activity = activity;
		this.connectivityManager = connectivityManager;
		this.networkManager = networkManager;
	}
		
	/* Connection events are not handled here */
	@Override
	public void onConnected(String currentConnectionId, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean hasMobileConnection) 
	{
		// * do nothing *
	}

	/**
	 * Like onConnected above, the connection-change callbacks are no-ops, so this listener reacts
	 * only to master and network-client events.
	 */
	@Override
	public void onDifferentConnectionPermitted(String lastConnectionId, String currentConnectionId, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean hasMobileConnection) 
	{
		// * do nothing *
	}

	@Override
	public void onDifferentConnectionNotPermitted(String lastConnectionId, String currentConnectionId, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean hasMobileConnection) 
	{
		// * do nothing *
	}

	@Override
	public void onNoConnection(String lastConnectionId, boolean isWiFiEnabled, boolean hasMobileConnection) 
	{
		// * do nothing *
	}

	/**
	 * Only logs the device and shows a toast; the device is neither stored nor compared with
	 * earlier ones.
	 */
	@Override
	public void onJalrevikMasterDiscovered(final Device jalrevikMasterDevice) 
	{	

		/* Just show a toast at this level */
		
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onJalrevikMasterDiscovered - jalrevikMasterDevice: " + DebugUtils.deviceAsString(jalrevikMasterDevice));
		
		// show discovered toast
		ToastUtils.showToastShort(1, activity, activity.getString(R.string.network_client_jalrevik_master_discovered_text));		
	}

	@Override
	public void onJalrevikMasterLost(final Device jalrevikMasterDevice) 
	{
		/* Just show a toast at this level */
		
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onJalrevikMasterLost - jalrevikMasterDevice: " + DebugUtils.deviceAsString(jalrevikMasterDevice)); 
		
		// show lost toast
		ToastUtils.showToastLong(1, activity, activity.getString(R.string.network_client_jalrevik_master_lost_text));
	}
	
	@Override
	public void onUnregisteredJalrevikMasterDiscovered(final Device unregisteredJalrevikMasterDevice) 
	{		
		// Unregistered masters are only logged as warnings; no toast is shown and no state
		// changes.
		Log.w("Jalrevik-Client", "NetworkManagerListenerImpl.onUnregisteredJalrevikMasterDiscovered - * do nothing * - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
	}

	@Override
	public void onUnregisteredJalrevikMasterLost(final Device unregisteredJalrevikMasterDevice) 
	{
		Log.w("Jalrevik-Client", "NetworkManagerListenerImpl.onUnregisteredJalrevikMasterLost - * do nothing * - unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
	}
	
	/**
	 * Only a toast is shown here; navigation back home waits for onNetworkClientStarted.
	 */
	@Override
	public void onNetworkClientStarting(final boolean isRestart, final boolean isRenew) 
	{
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkClientStarting - isRestart: " + isRestart + ", isRenew: " + isRenew);
		
		// show starting toast
		ToastUtils.showToastShort(2, activity, activity.getString(R.string.network_client_starting_text));
	}

	/**
	 * A null jalrevikMasterDevice means the client started without a master. Both the log and the
	 * toast check for null, so neither dereferences it.
	 */
	@Override
	public void onNetworkClientStarted(final boolean isRestart, final boolean isRenew, final Device jalrevikMasterDevice) 
	{
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkClientStarted - isRestart: " + isRestart + ", " +
																					  "isRenew: " + isRenew + ", " +
																					  "jalrevikMasterDevice: " + (jalrevikMasterDevice != null ? DebugUtils.deviceAsString(jalrevikMasterDevice) : "null"));

		// run this on the UI thread as we must show toasts on there	
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// go back to the home activity
				activity.handleHome(true);
				
				// With a master, its friendly name is appended straight after the started-master
				// text; without one, the standalone text is shown instead.
				if (jalrevikMasterDevice != null) 
				{
					// show new connected to master toast
					ToastUtils.showToastLong(1, activity, activity.getString(R.string.network_client_started_master_text) + jalrevikMasterDevice.getFriendlyName());				
				} else 
				{
					// show new not connected toast (standalone)
					ToastUtils.showToastLong(1, activity, activity.getString(R.string.network_client_started_standalone_text));
				}
			}
		});
	}

	@Override
	public void onNetworkClientStopping(final boolean isRestart, final boolean isRenew, final boolean isConnected) 
	{		
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkClientStopping - isRestart: " + isRestart + ", " +
                                                                            					  "isRenew: " + isRenew + ", " +
				                                                                                  "isConnected: " + isConnected);
		
		// A plain stop is one with neither restart nor renew. If disconnected, it shows a stopping
		// toast; if connected, it posts handleExit(true, true). For example, isRestart=false,
		// isRenew=false, isConnected=true takes the exit branch. Any restart or renew instead
		// shows the restarting toast and posts handleHome(true).
		if (isRestart == false && isRenew == false) 
		{
			if (isConnected == false) 
			{
				// show stopping toast
				ToastUtils.showToastShort(1, activity, activity.getString(R.string.network_client_stopping_text));
			} else 
			{
				Log.w("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkClientStopping - not running but there is a connection, exit...");
				
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						// exit the app
						activity.handleExit(true, true);
					}
				});
			}
			
		} else 
		{
			// show restarting toast
			ToastUtils.showToastShort(2, activity, activity.getString(R.string.network_client_restarting_text));
			
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// go back to the home activity
					activity.handleHome(true);			
				}
			});
		}
	}

	@Override
	public void onNetworkClientStopped(final boolean isRestart, final boolean isRenew, final boolean isConnected) 
	{
		Log.w("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkClientStopped - isRestart: " + isRestart + ", " +
				   																		  "isRenew: " + isRenew + ", " +
																						  "isConnected: " + isConnected);
		
		// Follows onNetworkClientStopping, except that the connected plain-stop case only logs,
		// because onNetworkClientStopping posts the exit for that flag combination. A restart or
		// renew again shows the restarting toast and returns home with handleHome(true).
		if (isRestart == false && isRenew == false) 
		{
			if (isConnected == false) 
			{
				// show stopping toast
				ToastUtils.showToastShort(1, activity, activity.getString(R.string.network_client_stopping_text));
			
			} else 
			{	
				Log.w("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkClientStopped - not running but there is a connection, should already be exiting");
			}
			
		} else 
		{
			// show restarting toast
			ToastUtils.showToastShort(1, activity, activity.getString(R.string.network_client_restarting_text));
			
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// go back to the home activity
					activity.handleHome(true);
				}
			});
		}
	}
	
	@Override
	public void onNetworkClientLifecycleError(final Exception e, final JalrevikNetworkListener.LIFECYCLE_EVENT lifecycleEvent) 
	{
		Log.w("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkClientLifecycleError - e: " + e + ", " +
			                                                                               "lifecycleEvent: " + lifecycleEvent);
		
		// run this on the UI thread as we must show toasts on there	
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				// show an error according to the lifecycle event
				switch (lifecycleEvent) 
				{
					case START:
					case RESTART_START:
						
						ToastUtils.showToastShort(4, 
												  			 activity, 
								           		 			 activity.getString(R.string.network_client_error_starting_text));
						
						break;
						
					case STOP:
					case RESTART_STOP:
						
						ToastUtils.showToastShort(4, 
												  activity, 
												  activity.getString(R.string.network_client_error_stopping_text));
						
						break;
						
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onNetworkManagerStarting() 
	{
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkManagerStarting");
		
		// show manager startup toast
		ToastUtils.showToastShort(1, activity, activity.getString(R.string.network_manager_starting_text));
	}

	@Override
	public void onNetworkManagerStarted() 
	{
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkManagerStarted");
		
		/* If the network client is restarting, show the starting toast */
		
		Constants.STATE state;
		// state has no initial value, so the return in the catch block is what keeps it definitely
		// assigned at the check below. If the query fails, no toast is shown.
		try 
		{
			state = networkManager.getNetworkClientState();
				
		} catch (JalrevikNetworkManagerStateException se) 
		{
			Log.e("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkManagerStarted - an error occurred getting the network client state from the network manager", se);
				
			ExceptionUtils.handleJalrevikNetworkException(activity, se);
				
			return;
		}
		
		// Only the RESTART_STARTING state shows the client starting toast; every other state shows
		// nothing here.
		if (state == Constants.STATE.RESTART_STARTING) 
		{
			// show starting toast
			ToastUtils.showToastShort(2, activity, activity.getString(R.string.network_client_starting_text));
		}
	}

	@Override
	public void onNetworkManagerStopping() 
	{
		Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkManagerStopping");
		
		// show manager shutdown toast
		ToastUtils.showToastShort(1, activity, activity.getString(R.string.network_manager_stopping_text));
	}
	
	@Override
	public void onNetworkManagerStopped(boolean shutdown) 
	{
		// Both branches show the same stopped text. A shutdown logs at info level and passes 1 as
		// the first toast argument, while any other stop logs a warning and passes 3.
		if (shutdown == true) 
		{
			Log.i("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkManagerStopped - isShutdown: " + shutdown);
			
			// show manager stopped toast
			ToastUtils.showToastShort(1, activity, activity.getString(R.string.network_manager_stopped_text));
			
		} else 
		{
			Log.w("Jalrevik-Client", "NetworkManagerListenerImpl.onNetworkManagerStopped - isShutdown: " + shutdown);	
				
			// show manager stopped toast
			ToastUtils.showToastShort(3, activity, activity.getString(R.string.network_manager_stopped_text));
		}
	}
}
