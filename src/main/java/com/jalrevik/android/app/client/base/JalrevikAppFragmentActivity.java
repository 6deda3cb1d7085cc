package com.jalrevik.android.app.client.base;

import android.content.Intent;
import android.os.Bundle;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerListener;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerStateException;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.client.ui.dialog.conn.ConnectivityDialogCallbackHandlerImplementor;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;
import com.jalrevik.android.app.client.ui.dialog.net.NetworkDialogCallbackHandlerImplementor;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityListener;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityManager;
import com.jalrevik.android.app.common.db.DBManager;
import com.jalrevik.android.app.common.db.DatabaseException;
import com.jalrevik.android.app.common.util.ExceptionUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Specialisation of {@link BaseFragmentActivity}
 * for Jalrevik client activities
 */
public abstract class JalrevikAppFragmentActivity
extends 
BaseFragmentActivity 
implements 
ConnectivityDialogCallbackHandlerImplementor,
NetworkDialogCallbackHandlerImplementor
{
	
	/*
	 * Instance Vars
	 */
	
	// the connectivity manager
	protected JalrevikConnectivityManager connectivityManager;
	
	// the connectivity manager listener
	protected JalrevikConnectivityListener connectivityListener;
	
	// network manager
	protected JalrevikNetworkManager networkManager;
	
	// network manager listener
	protected JalrevikNetworkManagerListener networkManagerListener;
	
	// db
	protected DBManager dbManager;
	
	// current Connection ID
	protected String currentConnID;
	
	// activity state store for keeping the activity state
	protected ActivityStateStore activityStateStore;
	
	/*
	 * BaseActivity Lifecycle Methods
	 */
	
	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onCreate ["+simpleClassName+"]");

        coreManager.registerMainActivityClient();
        
        // get connectivity manager
        connectivityManager = coreManager.getJalrevikConnectivityManager();
        
        // get the db manager
        try
        {
        	dbManager = coreManager.getDBManager();
        }
        catch(DatabaseException dbex)
        {
        	// bail
        	Log.e("Jalrevik-Client", "JalrevikAppFragmentActivity.onCreate ["+simpleClassName+"] - an error occurred trying to get a reference to the db manager", dbex);
        	// If the DB manager cannot be obtained, the activity is finished here and every field
        	// assigned below stays null. That is why onStop and the onStart helpers check the
        	// managers and listeners for null before using them.
        	ToastUtils.showToastShort(4, this, this.getString(R.string.default_error_text));
        	this.setResult(RESULT_CANCELED);  
        	this.finish();
        	return;
        }
        
        // setup the connectivity listener
        connectivityListener = this.getConnectivityListenerImpl();
        
        // network manager
        networkManager = coreManager.getNetworkManager();
        
        // network manager listener
        networkManagerListener = this.getNetworkManagerListenerImpl();

		// This stays false when there is no saved Bundle or when restoring it fails. In both cases
		// a fresh state is built below.
		boolean isStateInited = false;

        // handle instance state saved instance
        if(savedInstanceState != null)
        {
        	try
        	{
        		// Restoring needs both keys written by onSaveInstanceState. A missing key or a
        		// failed cast throws, and control falls through to initState. currentConnID may
        		// already have been restored by then; only the state store is rebuilt.
        		reInitState(savedInstanceState);
        		isStateInited = true;
        	}
        	catch(Exception ex)
        	{                        
        		Log.w("Jalrevik-Client", "JalrevikAppFragmentActivity.onCreate ["+simpleClassName+"] - unable to re-init state", ex);  
        	}
		}

        // firstime init everything if it failed to re-init
        if(!isStateInited)
		{
			try
			{
				// This is the only place a null activityStateStore gets replaced. If it fails, the
				// activity is finished, because onStartActivityState dereferences the store.
				initState();
			}
			catch(Exception ex)
			{                        
				Log.e("Jalrevik-Client", "JalrevikAppFragmentActivity.onCreate ["+simpleClassName+"] - an error occurred trying to init the activity state", ex);  
				ToastUtils.showToastShort(4, this, this.getString(R.string.default_error_text)); 
				this.setResult(RESULT_CANCELED);  
				this.finish();
				return;
			}
		}

    }
    
    /**
     * Called when the activity becomes visible to the user
     */
    @Override
	public void onStart()
	{
		super.onStart();

		Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStart ["+simpleClassName+"]");
		
		// common handling for various Activity State events
		if(PreferencesUtils.isAppShutdown(this))
		{
			// When the app is shut down, no listeners are added and no dialogs are shown. onStop's
			// removals then have nothing to remove.
			Log.w("Jalrevik-Client", "JalrevikAppFragmentActivity.onStart ["+simpleClassName+"] - app is shutdown, exit...");
		}
		
		else
		{

			// Both managers stay locked for the whole sequence of state, connectivity and
			// network-manager handling. They are unlocked in reverse order in the finally block,
			// even when a step returns early or throws.
			try
			{
				// lock connectivity manager
				connectivityManager.lock();
				
				// lock network manager
				networkManager.lock();
				
				/**
				  * Common handling for Activity State events
				  * 
				  * non-static as they may depend on events from the
				  * networkManager or connectivityManager events
				  * (i.e. the onstart*() methods)
				  */
				
				boolean isContinue = onStartActivityState();
				
				// The steps short-circuit. A false result from one step skips the later ones, so
				// the network-manager listener is not added after a jump to home.
				if(isContinue)
					isContinue = onStartConnectivity();
				
				if(isContinue)
					onStartNetworkManager();
				
			}
			finally
			{
				// unlock network manager
				networkManager.unlock();
				
				// unlock connectivity manager
				connectivityManager.unlock();
			}
			
			Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStart ["+simpleClassName+"] - finished");
		
		}
		
		
	}
    
    /**
     * Called when all user interfaces are rendered and available to the user
     *  (i.e user can interact)
     */
    @Override
	protected void onResume()
	{
		super.onResume();

		Log.d("Jalrevik-Client", "JalrevikAppFragmentActivity.onResume ["+simpleClassName+"]");


	}
    

	/**
     * Called when the system is about to start resuming another Activity. 
     * This method is called before the system is about to start resuming another 
     * Activity. This method is typically used to commit unsaved changes to persistent 
     * data, to stop animations and other things that may be consuming CPU, and so on.
     * 
     * It should do whatever it does very quickly, because the next Activity will not be 
     * resumed until it returns.
     */
    @Override
	protected void onPause()
	{
		super.onPause();

		Log.d("Jalrevik-Client", "JalrevikAppFragmentActivity.onPause ["+simpleClassName+"]");
		


	}
    
    /**
     * Called when the Activity is no longer visible to the user
     */
    @Override
	protected void onStop()
	{
		super.onStop();

		Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStop ["+simpleClassName+"]");
	
		
		// remove listeners
		if(this.connectivityManager != null && this.connectivityListener != null)
			this.connectivityManager.removeConnectivityManagerListener(this.connectivityListener);

		// remove listeners
		if(this.networkManager != null && this.networkManagerListener != null)
			this.networkManager.removeJalrevikNetworkManagerListener(this.networkManagerListener);
		

	}

    /**
     * The final call you receive before your Activity is destroyed
     */
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		
	}
    
    /*
     * Android Activity Lifecycle Methods
     */
    
    /** 
     * Called when an activity you launched exits, 
     * giving you the requestCode you started it with,
     *  the resultCode it returned, and 
     *  any additional data from it. The resultCode will be RESULT_CANCELED if the activity explicitly returned that, 
     *  didn't return any result, or crashed during its operation. 
     *  
     * You will receive this call immediately before onResume() when your activity is re-starting.
     */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        
		Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onActivityResult ["+simpleClassName+"] - requestCode: "+requestCode+", resultCode: "+resultCode+", data: "+data);

		// on Settings return
		if(requestCode == Constants.SETTINGS_ACTIVITY 
				&& resultCode == RESULT_OK)
		{
			Log.d("Jalrevik-Client", "JalrevikAppFragmentActivity.onActivityResult ["+simpleClassName+"] - return from settings activity");
		}

    }
    
	/**
	 * Called to save temporary state associated with the activity,
	 *  restored again in onCreate(Bundle).
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		/*
		 * Save instance state
		 */
		outState.putString("currentConnID", currentConnID);
		// The key names must match those read in reInitState. putString stores the key even for a
		// null ID, so a null currentConnID is restored as null rather than counted as missing.
		outState.putSerializable("commonStateStore", activityStateStore);
		
	}

	/*
	 * Event Handler methods...
	 */
	
	/**
	 * Handles Activity State on onStart
	 * @return false to stop
	 */
	protected boolean onStartActivityState()
	{

		Log.d("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartActivityState ["+simpleClassName+"] - activityStateStore: "+activityStateStore);
		
		try
		{
			/*
			 * Check relevant data in the CommonStateStore
			 */
			
			/** 
			 * --------------------------------------
			 * Go thru the common activity states....
			 * --------------------------------------
			 */
			
			// state required on resume...
			if(activityStateStore.isResetStateOnStart())
			{
				// A reset happens once per request: resetState, then refreshUI, then the flag is
				// cleared. If either call throws, the flag stays set and the reset is retried on
				// the next onStart.
				Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartActivityState ["+simpleClassName+"] - activityStateStore - reset state required");
				
				// reset all activity state
				resetState(); 
				
				// ensure UI is refreshed
				refreshUI();
				
				// reset flag
				activityStateStore.setResetStateOnStart(false);
			}

			
			/**
			 * AT END...
			 */
			
			return true;		
		}
		finally
		{
			
		}
	}
	
	/**
	 * Handles Connectivity on onStart
	 * @return false to stop
	 */
	protected boolean onStartConnectivity()
	{
		boolean result = true;
		
		if(this.connectivityManager != null && this.connectivityListener != null)
		{
			// add listener
			this.connectivityManager.addConnectivityManagerListener(this.connectivityListener);
			
			// ensure warnings are dismissed
	    	DialogUtils.dismissEnableWiFiDialog(this);
	    	// Every connectivity warning is dismissed before the state is checked again. Only the
	    	// dialogs that still apply are then shown below.
	    	DialogUtils.dismissPermitUsingMobileNetworkDialog(this);
	    	DialogUtils.dismissWaitingForConnectionDialog(this);
	    	DialogUtils.dismissPermitNetworkRoamingDialog(this);
	    	
			if(this.connectivityManager.hasConnection())
			{
				String latestConnID = connectivityManager.getConnectionID();
				
				Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartConnectivity ["+simpleClassName+"] - has usable connection, ID: "+latestConnID+", type: "+connectivityManager.getConnectionType());
			
				/*
				 * Test for it being different to the current connection ID
				 */
				try
				{
					// A null currentConnID means no connection was recorded yet, for example on
					// first start. In that case the new ID is only recorded and nothing jumps
					// home.
					if(currentConnID != null && !latestConnID.equals(currentConnID))
					{
						Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartConnectivity ["+simpleClassName+"] - usable connection, but it is different to the current connection, jump to home... [currentConnID: "+currentConnID+", latestConnID: "+latestConnID+"]");
						
						// connection change whilst in an activity
						ToastUtils.showToastShort(2, this, this.getString(R.string.connectivity_changed_in_background_text));
						
						// go to home
						this.handleHome(true);
						
						// stop processing
						return false;
					}
				}
				finally
				{
					// update the current conn ID
					currentConnID = latestConnID;
				}

				// This is reached only when the ID is unchanged or is being recorded for the first
				// time. The finally block has already stored it in currentConnID.
				this.handleOnStartConnection(this.connectivityManager.getConnectionID());
			}
			else
			{
				Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartConnectivity ["+simpleClassName+"] - no usable connection");
			
				// handle
				boolean isContinue = this.handleOnStartNoConnection();
				
				// A subclass can return false from handleOnStartNoConnection to suppress the
				// roaming, mobile-network and WiFi prompts.
				if(isContinue)
				{
					// test if we have a conn available but not enabled to connect as Jalrevik can't roam
		    		if(this.connectivityManager.hasAvailableConnectionRoamingNotPermitted() &&
		    				!PreferencesUtils.isJalrevikRoamingPermitted(this))
		    		{
						Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartConnectivity ["+simpleClassName+"] - no usable connection, but there is a connection but not permitted to roam to it");
		    			// The roaming prompt takes precedence over the mobile-network prompt, so
		    			// at most one of those two is shown. The WiFi check below is independent
		    			// and can add a second dialog.
		    			DialogUtils.showPermitNetworkRoamingDialog(this, this.connectivityManager.getUnderlyingConnectionID());
		    		}
		    		else if(this.connectivityManager.hasAvailableMobileConnection() && 
		    				!PreferencesUtils.isJalrevikUseMobileNetworkPermitted(this))
					{
						// a MOBILE connection is available, but Jalrevik is not permitted to use it
		    			Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartConnectivity ["+simpleClassName+"] - no usable connection, but there is a mobile connection but not permitted to use it");
						DialogUtils.showPermitUsingMobileNetworkDialog(this);
		    		}
		    		
		    		// test for WiFi being enabled
		    		if(!this.connectivityManager.isWiFiEnabled())
		    		{
		    			Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartConnectivity ["+simpleClassName+"] - no usable connection and wifi is not enabled");
		    			DialogUtils.showEnableWiFiDialog(this);
		    		}
				}
			}

		}
		else
		{
			Log.w("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartConnectivity ["+simpleClassName+"] - aborting, connectivityManager: "+this.connectivityManager+", connectivityListener: "+this.connectivityListener);
		}
		
		// This is always true, even after a jump to home. Only the early return for a changed
		// connection stops onStart from going on to the network manager.
		return result;
	}
	
	/**
	 * Handles NetworkManager on onStart
	 * @return false to stop
	 */
	protected boolean onStartNetworkManager()
	{
		if(this.networkManager != null && this.networkManagerListener != null)
		{
			// add listener
			this.networkManager.addJalrevikNetworkManagerListener(this.networkManagerListener);

			// The listener is added before the state is read, so a state change after this point
			// is still delivered to the listener.
			Constants.STATE resourceState = this.networkManager.getNetworkManagerState();
				
			switch(resourceState)
			{
				case NOT_RUNNING:
				{
					Log.w("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network manager is "+resourceState);
					
					// handle the network manager not running...
					this.handleOnStartNetworkManagerNotRunning();
					break;
				}
				
				case STOPPING:
				{
					// ok for now
					Log.w("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network manager is "+resourceState);
		
					ToastUtils.showToastShort(1, this, this.getString(R.string.network_manager_stopping_text));
					
					break;
				}
				
				case STARTING:
				{
					Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network manager is "+resourceState);   
					
					ToastUtils.showToastShort(1, this, this.getString(R.string.network_manager_starting_text));
					
					break;
				}
				
				case RUNNING:
				{
					// check the state of the network client
					// as it needs to be in a certain state for the activity to continue
					Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network manager is "+resourceState);
	
					try
					{
						Constants.STATE networkClientState = this.networkManager.getNetworkClientState();
						
						switch(networkClientState)
						{
							case NOT_RUNNING:
							{
								Log.w("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network client is "+networkClientState);
								
								// shutdown the app if the network client is not running
								handleExit(false, true);
								
								break;
							}
							
							case STOPPING:
							case RESTART_STOPPING:
							{
								// ok for now
								Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network client is "+networkClientState);
				
								ToastUtils.showToastShort(1, this, this.getString(R.string.network_client_stopping_text));
								
								break;
							}
							
							case RESTART_STARTING:
							{
								Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network client is "+networkClientState);   
								
								ToastUtils.showToastShort(2, this, this.getString(R.string.network_client_starting_text));
								
								break;
							}
							
							// These client states need no action on start; later changes arrive
							// through the network manager listener.
							case STARTING:
							case NOT_RUNNING_NO_CONNECTION:
							case RESTART_NOT_RUNNING:
							case RUNNING:
							{
								// ok for now
								Log.i("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - network client is "+networkClientState);   
								
								break;
							}
						}

					}
					catch(JalrevikNetworkManagerStateException nmsCEx)
					{
						// a serious issue has occured
						Log.e("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - an error occurred getting the network client state from the network manager", nmsCEx);

						// Failing to read the client state does not stop onStart. The method still
						// returns true.
						ExceptionUtils.handleJalrevikNetworkException(this, nmsCEx);
					}
					
					break;
				}
			}

			
		}
		else
		{
			Log.w("Jalrevik-Client", "JalrevikAppFragmentActivity.onStartNetworkManager ["+simpleClassName+"] - aborting, networkManager: "+this.networkManager+", networkManagerListener: "+this.networkManagerListener);
		}
		
		return true;
	}
	
	/*
	 * Handler methods
	 */
	
	/**
	 * Called on start when a usable connection is available
	 * @param currentConnID
	 */
	protected void handleOnStartConnection(String currentConnID)
	{
		// by default do nothing
	}
	
	/**
	 * Called on start when no usable connection is available
	 * @return false to stop further connectivity handling
	 */
	protected boolean handleOnStartNoConnection()
	{
		// by default: show waiting for connection dialog
		DialogUtils.showWaitingForConnectionDialog(this);
		
		// Returning true lets onStartConnectivity go on to show the roaming, mobile-network or
		// WiFi prompts on top of the waiting dialog.
		return true;
	}
	
	/**
	 * Called on start when the network manager is not running
	 */
	protected void handleOnStartNetworkManagerNotRunning()
	{
		Log.d("Jalrevik-Client", "JalrevikAppFragmentActivity.handleOnStartNetworkManagerNotRunning ["+simpleClassName+"]");
		
		// go to home
		this.handleHome(true);
	}
	
	
	/*
	 * Abstract implementation factory methods...
	 */
	
	/*
	 * JalrevikNetworkManagerListener-related callbacks...
	 */
	
	/**
	 * Returns a NetworkManagerListenerImpl instance
	 * @return
	 */
	protected JalrevikNetworkManagerListener getNetworkManagerListenerImpl()
	{
		// The fields are read when this is called, so onCreate calls it only after both managers
		// have been fetched. Overrides should not rely on these fields being set before then.
		return new NetworkManagerListenerImpl(this, this.connectivityManager, this.networkManager);
	}
	
	/*
	 * NetworkDialogCallbackHandlerImplementor Implementation
	 */
	
	/* (non-Javadoc)
	 * @see com.jalrevik.android.app.client.ui.dialog.net.NetworkDialogCallbackHandlerImplementor#getNetworkDialogCallbackHandler()
	 */
	@Override
	public DialogCallbackHandler getNetworkDialogCallbackHandler()
	{
		// A new handler is created on each call, wrapping the networkManager field as it is at
		// that moment.
		return new NetworkDialogCallbackHandlerImpl(this, networkManager);
	}
	
	/*
	 * JalrevikConnectivityListener-related callbacks...
	 */
	
	/**
	 * Returns an ActivityConnectivityListenerImpl instance
	 * @return
	 */
	protected JalrevikConnectivityListener getConnectivityListenerImpl()
	{
		return new ActivityConnectivityListenerImpl(this);
	}
	
	/*
	 * ConnectivityDialogCallbackHandlerImplementor Implementation
	 */
	
	/* (non-Javadoc)
	 * @see com.jalrevik.android.app.client.ui.dialog.conn.ConnectivityDialogCallbackHandlerImplementor#getConnectivityDialogCallbackHandler()
	 */
	@Override
	public DialogCallbackHandler getConnectivityDialogCallbackHandler()
	{
		return new ConnectivityDialogCallbackHandlerImpl(this);
	}
	
	/*
	 * ActivityStateStore-related methods
	 */
	
	/**
	 * Resets activity state
	 */
	protected void resetState()
	{
		// default to do nothing
	}
	
	/**
	 * Refresh UI
	 */
	protected void refreshUI()
	{
		// default to do nothing
	}
	
	/*
	 * Private methods
	 */
	
	/**
	 * Inits the state.
	 * Method called during onCreate(....)
	 * @throws Exception 
	 */
	private void initState() throws Exception
	{
		// init the activity state store
		activityStateStore = new ActivityStateStore();
			
	}
	
	/**
	 * Re-inits the state from a non-null Bundle object.
	 * Method called during onCreate(....)
	 * @param savedInstanceState - Bundle
	 * @throws Exception 
	 */
	private void reInitState(Bundle savedInstanceState) throws Exception
	{
		
		// getString
		if(savedInstanceState.containsKey("currentConnID"))
		{
			// The key may hold null if no connection had been seen before the state was saved.
			currentConnID = savedInstanceState.getString("currentConnID");
		}
		else
		{
			throw new Exception("Saved state missing: currentConnID");
		}
		
		// getSerializable
		if(savedInstanceState.containsKey("commonStateStore"))
		{
			// A store that was saved as null is restored as null without throwing.
			// onStartActivityState then dereferences it.
			activityStateStore = (ActivityStateStore) savedInstanceState.getSerializable("commonStateStore");
			
		}
		else
		{
			throw new Exception("Saved state missing: commonStateStore");
		}
		
	}
	
}
