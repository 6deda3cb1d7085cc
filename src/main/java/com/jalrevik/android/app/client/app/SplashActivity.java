/*
 * Shows a splash screen with connection and network client status while the app connects, then
 * finishes with RESULT_OK once the network client is running. Two listener classes are handed to
 * the base class through getConnectivityListenerImpl and getNetworkManagerListenerImpl. Their
 * callbacks dismiss or show Wi-Fi and mobile network dialogs, update two status text views on the
 * UI thread and show toasts. startTimeMillis is set in onResume and read by finishSplashActivity,
 * so the screen stays up at least SPLASH_SCREEN_MIN_DELAY_MILLIS after the latest resume.
 * Lifecycle errors exit the app through the inherited handleExit.
 */
package com.jalrevik.android.app.client.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.JalrevikAppFragmentActivity;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerListener;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerStateException;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkListener;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ExceptionUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

/**
 * Show a splash screen while connecting to the network
 * 
 * Finish the activity after networkManager.isNetworkClientRunning returns true or the network client has started,
 * once the min splash screen delay has passed.
 */
public final class SplashActivity extends JalrevikAppFragmentActivity {

    /*
     * Store when onResume is called, so that the min splash screen delay can be applied before the activity is removed
     */
    private long startTimeMillis;
    
    /** The minimum amount of time that the splash screen should be shown */
    private static final long SPLASH_SCREEN_MIN_DELAY_MILLIS = 5000;
    
    /*
     * Activity lifecycle methods
     */
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i("Jalrevik-Client", "SplashActivity.onCreate");
        
        // The layout must be set before any status setter runs, because setSplashLifecycleStatus
        // and setSplashConnStatus look up their TextViews in this layout through findViewById.
        setContentView(R.layout.activity_splash);
        
        // finish() only schedules teardown and does not return from onCreate. setResult is not
        // called on this path, so the result is not the RESULT_OK that finishSplashActivity sets.
        if (coreManager.isStartupFinished()) {
        	/*
        	 * Finish, as the startup has already executed.
        	 */
        	Log.w("Jalrevik-Client", "SplashActivity.onCreate - startup has already finished, finishing");
        	finish();
        }
        
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	/*
    	 * Reset startTimeMillis to the current time
    	 */
    	startTimeMillis = System.currentTimeMillis();
    	// The minimum delay is measured from the most recent resume, not from creation. For
    	// example, pausing 3000 ms into the splash and resuming starts a fresh 5000 ms window.
    	Log.d("Jalrevik-Client", "SplashActivity.onResume - reset startTimeMillis: "+startTimeMillis);
    	
    	// This covers a client that is already running when the screen becomes visible.
    	// startTimeMillis was reset just above, so totalTime is about 0 and finishSplashActivity
    	// waits roughly the full 5000 ms before finishing.
    	if (networkManager != null && (networkManager.isNetworkClientRunning())) {
    		// The network client is already running, finish
        	finishSplashActivity();
        }
    }
    
    /**
     * Back does not simply finish this screen. It goes to the inherited handleExit, the same exit
     * path taken on a network client lifecycle error.
     */
    @Override
    public void onBackPressed() {
    	// * Exit without warning *
    	handleExit(true, true);
    }
    
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		/*
		 * Inflate the menu; this adds items to the action bar if it is present.
		 */
		final MenuInflater inflater = new MenuInflater(this);
		// The menu holds only the items from exit_only_menu. Whether it is shown is left to the
		// base class's return value.
		inflater.inflate(R.menu.exit_only_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean result;
		switch (item.getItemId()) {
			// The home or up item is consumed with true and no action, so it does nothing on this
			// screen.
			case android.R.id.home:
				result = true;
				break;
			default:
			    // Invoke super
			    result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
    
	/*
	 * JalrevikAppFragmentActivity callbacks
	 */
	
	@Override
	protected void handleOnStartConnection(final String connID) {
    	// Both status lines are updated, and the connection ID is appended directly after the
    	// established text.
    	setSplashLifecycleStatus(getString(R.string.network_client_starting_text));
    	setSplashConnStatus(getString(R.string.splash_connection_established_text), connID);
    }
	
	@Override
	protected boolean handleOnStartNoConnection() {
    	// The lifecycle line is cleared, and the connection line shows the waiting text with no ID
    	// appended.
    	setSplashLifecycleStatus("");
    	setSplashConnStatus(getString(R.string.splash_waiting_for_connection_text), null);
    	return true;
    }
	
	/*
	 * BaseFragmentActivity callbacks
	 */
	
	@Override
	protected JalrevikConnectivityListener getConnectivityListenerImpl() {
	    // A new listener instance is created on each call. It only touches this activity's views,
	    // dialogs and toasts.
	    return new SplashConnectivityListenerImpl();
	}
	
	@Override
	protected JalrevikNetworkManagerListener getNetworkManagerListenerImpl() {
	    return new SplashNetworkManagerListenerImpl();
	}
	
	/*
	 * Private methods
	 */
    
    private void setSplashLifecycleStatus(final String status) {
        // runOnUiThread lets callers on any thread update the view. It runs at once on the UI
        // thread and otherwise posts the Runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView connStatusTextView = (TextView) SplashActivity.this.findViewById(R.id.splash_lifecycle_status);
                connStatusTextView.setText(status);
            }
        });
    }
    
    private void setSplashConnStatus(final String status, final String connID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No separator is inserted. With status "S" and connID "C" the text is "SC", and
                // with a null connID it is just "S".
                final String statusStr = status + (connID != null ? connID : "");
                final TextView connStatusTextView = (TextView) SplashActivity.this.findViewById(R.id.splash_conn_status);
                connStatusTextView.setText(statusStr);
            }
        });
    }
    
    /*
     * Finish after min splash screen delay time.
     * Log startTimeMillis and total time in the activity.
     */
    private void finishSplashActivity() {
    	// totalTime is the time elapsed since the last onResume reset startTimeMillis.
    	final long totalTime = System.currentTimeMillis() - startTimeMillis;
    	Log.d("Jalrevik-Client", "SplashActivity.finishSplashActivity - startTimeMillis: "+startTimeMillis+", totalTime: "+totalTime);
    	
		// Exactly 5000 ms takes the else branch as well. For example, totalTime 1200 sleeps 3800
		// ms, while totalTime 6000 finishes at once.
		if (totalTime < SPLASH_SCREEN_MIN_DELAY_MILLIS) {
			// The remaining wait runs on a new background thread, so the UI thread is never
			// blocked by the sleep. Each call to this method starts its own thread.
			new Thread(new Runnable() {
				@Override
				public void run(){
					Log.d("Jalrevik-Client", "SplashActivity.finishSplashActivity.run - totalTime: "+totalTime+" < min: "+SPLASH_SCREEN_MIN_DELAY_MILLIS+", waiting for millis: "+(SPLASH_SCREEN_MIN_DELAY_MILLIS - totalTime));
					try {
						// An interrupt only cuts the wait short. The code after the catch still
						// sets the result and finishes.
						Thread.sleep(SPLASH_SCREEN_MIN_DELAY_MILLIS - totalTime);
					}
					catch (InterruptedException e) {
						// Do nothing
					}
					// setResult and finish are called from the background thread, not posted to
					// the UI thread.
					SplashActivity.this.setResult(Activity.RESULT_OK);
					finish();
				}
			}).start();
		}
		else {
			Log.d("Jalrevik-Client", "SplashActivity.finishSplashActivity - totalTime: "+totalTime+" > min: "+SPLASH_SCREEN_MIN_DELAY_MILLIS+", finish now");
			setResult(Activity.RESULT_OK);
			finish();
		}
    }
    
    /*
     * Listeners
     */
    
    /**
     * Handle connectivity manager callbacks to update text views with current network status
     */
    private class SplashConnectivityListenerImpl implements JalrevikConnectivityListener {
        
        /*
         * Connection established events
         */
        
        @Override
        public void onConnectionEstablished(final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
            // Both prompt dialogs are dismissed because a connection now exists, and then the
            // connection status shows the new ID.
            DialogUtils.dismissEnableWiFiDialog(SplashActivity.this);
            DialogUtils.dismissPermitUsingMobileNetworkDialog(SplashActivity.this);
            
            setSplashConnStatus(getString(R.string.splash_connection_established_text), currentConnID);
        }

        /**
         * Reestablished and different-connection events change nothing on the splash screen.
         */
        @Override
        public void onConnectionReestablished(final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
            // Do nothing
        }
        
        @Override
        public void onDifferentConnectionEstablishedPermitted(final String lastConnID, final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
            // Do nothing
        }
        
        @Override
        public void onDifferentConnectionEstablishedNotPermitted(final String lastConnID, final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
            // Do nothing
        }
        
        /*
         * Connection lost events
         */
        
        @Override
        public void onConnectionLost(final String lastConnID, final boolean isWiFiEnabled, final boolean hasAvailableMobileConnection) {
            // Both dialogs are dismissed first, so at most one of them is showing after this
            // callback.
            DialogUtils.dismissEnableWiFiDialog(SplashActivity.this);
            DialogUtils.dismissPermitUsingMobileNetworkDialog(SplashActivity.this);
            
            // With Wi-Fi off, only the enable Wi-Fi dialog is shown. With Wi-Fi on and mobile
            // available, the permit-mobile dialog is shown. With Wi-Fi on and no mobile, the
            // status returns to waiting. Only that last case changes the connection text.
            if (!isWiFiEnabled) {
                DialogUtils.showEnableWiFiDialog(SplashActivity.this);
            }
            else {
                // WiFi - no connection
                if (hasAvailableMobileConnection) {
                    DialogUtils.showPermitUsingMobileNetworkDialog(SplashActivity.this);
                }
                else {
                    // No mobile connection either
                    setSplashConnStatus(getString(R.string.splash_waiting_for_connection_text), null);
                }
            }
        }
        
        @Override
        public void onMobileConnectionAvailable(final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType) {
            // Unlike onConnectionLost, this method shows the permit-mobile dialog without first
            // dismissing either dialog.
            DialogUtils.showPermitUsingMobileNetworkDialog(SplashActivity.this);
        }
        
    }
    
    /**
     * Handle network manager callbacks to update text views with current network client status
     */
    private class SplashNetworkManagerListenerImpl implements JalrevikNetworkManagerListener {
        
        /*
         * Connection established events
         */
        
        @Override
        public void onConnected(final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
            // Do nothing
        }
        
        @Override
        public void onDifferentConnectionPermitted(final String lastConnID, final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
            // Do nothing
        }
        
        @Override
        public void onDifferentConnectionNotPermitted(final String lastConnID, final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
            // Do nothing
        }
        
        /*
         * Connection lost events
         */
        
        @Override
        public void onNoConnection(final String lastConnID, final boolean isWiFiEnabled, final boolean hasAvailableMobileConnection) {
            // Ignored - handled in onConnectionLost
        }
        
        /*
         * Jalrevik master discovery events
         */
        
        @Override
        public void onJalrevikMasterDiscovered(final Device jalrevikMasterDevice) {
            // Master discovery and loss are only logged and toasted, and neither changes the
            // status text views. Most toasts in this listener pass 1 as the ID, while lifecycle
            // errors pass 4.
            Log.i("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onJalrevikMasterDiscovered - jalrevikMasterDevice: "+DebugUtils.deviceAsString(jalrevikMasterDevice));
            ToastUtils.showToastShort(
                1, // ID
                SplashActivity.this,
                getString(R.string.network_client_jalrevik_master_discovered_text));
        }
        
        @Override
        public void onJalrevikMasterLost(final Device jalrevikMasterDevice) {
            Log.i("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onJalrevikMasterLost - jalrevikMasterDevice: "+DebugUtils.deviceAsString(jalrevikMasterDevice));
            ToastUtils.showToastLong(
                1, // ID
                SplashActivity.this,
                getString(R.string.network_client_jalrevik_master_lost_text));
        }
        
        @Override
        public void onUnregisteredJalrevikMasterDiscovered(final Device unregisteredJalrevikMasterDevice) {
            // Unregistered masters are only logged as warnings, with no toast or status change.
            Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onUnregisteredJalrevikMasterDiscovered - * do nothing * - unregisteredJalrevikMasterDevice: "+DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
            // Do nothing
        }
        
        @Override
        public void onUnregisteredJalrevikMasterLost(final Device unregisteredJalrevikMasterDevice) {
            Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onUnregisteredJalrevikMasterLost - * do nothing * - unregisteredJalrevikMasterDevice: "+DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice));
            // Do nothing
        }
        
        /*
         * Network client lifecycle events
         */
        
        @Override
        public void onNetworkClientStarting(final boolean isRestart, final boolean isRenew) {
            Log.i("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkClientStarting - isRestart: "+isRestart+", isRenew: "+isRenew);
            // The lifecycle line and a toast both show the starting text. The connection line is
            // left as it is.
            setSplashLifecycleStatus(getString(R.string.network_client_starting_text));
            ToastUtils.showToastShort(
                1, // ID
                SplashActivity.this,
                getString(R.string.network_client_starting_text));
        }
        
        @Override
        public void onNetworkClientStarted(final boolean isRestart, final boolean isRenew, final Device jalrevikMasterDevice) {
            Log.i("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkClientStarted - isRestart: "+isRestart+", isRenew: "+isRenew+", jalrevikMasterDevice: "+(jalrevikMasterDevice != null ? DebugUtils.deviceAsString(jalrevikMasterDevice) : "null"));
            // A non-null master device is treated as master mode and its friendly name is appended
            // to the toast. A null device is treated as standalone.
            if (jalrevikMasterDevice != null) {
                // Started in master mode
                ToastUtils.showToastLong(
                    1, // ID
                    SplashActivity.this,
                    getString(R.string.network_client_started_master_text)+jalrevikMasterDevice.getFriendlyName());
            }
            else {
                // Started in standalone mode
                ToastUtils.showToastLong(
                    1, // ID
                    SplashActivity.this,
                    getString(R.string.network_client_started_standalone_text));
            }
            
            // The activity finishes in either mode, but never sooner than the minimum delay after
            // the last resume.
            finishSplashActivity();
        }
        
        @Override
        public void onNetworkClientStopping(final boolean isRestart, final boolean isRenew, final boolean isConnected) {
            Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkClientStopping - isRestart: "+isRestart+", isRenew: "+isRenew+", isConnected: "+isConnected);
            // Restart or renew takes precedence over the connected flag. For example, isRestart
            // false, isRenew false and isConnected true shows no toast and only logs a warning.
            if (isRestart || isRenew) {
                // Show restarting rather than stopping
                ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_client_restarting_text));
            }
            else if (!isConnected) {
                ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_client_stopping_text));
            }
            else {
                // Not running but there is a connection
                Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkClientStopping - not running but there is a connection");
            }
        }
        
        @Override
        public void onNetworkClientStopped(final boolean isRestart, final boolean isRenew, final boolean isConnected) {
            Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkClientStopped - isRestart: "+isRestart+", isRenew: "+isRenew+", isConnected: "+isConnected);
            // This uses the same three-way decision as onNetworkClientStopping. A plain stop
            // without a connection still shows the stopping text.
            if (isRestart || isRenew) {
                // Show restarting rather than stopping
                ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_client_restarting_text));
            }
            else if (!isConnected) {
                ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_client_stopping_text));
            }
            else {
                // Not running but there is a connection
                Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkClientStopped - not running but there is a connection, should already be exiting");
            }
        }
        
        @Override
        public void onNetworkClientLifecycleError(final Exception e, final JalrevikNetworkListener.LIFECYCLE_EVENT lifecycleEvent) {
            Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkClientLifecycleError - e: "+e+", lifecycleEvent: "+lifecycleEvent);
            // START and RESTART_START show the starting error, and STOP and RESTART_STOP show the
            // stopping error. Any other event shows no toast, and every case then exits through
            // handleExit.
            switch (lifecycleEvent) {
                case START:
                case RESTART_START:
                    ToastUtils.showToastShort(4, SplashActivity.this, getString(R.string.network_client_error_starting_text));
                    break;
                case STOP:
                case RESTART_STOP:
                    ToastUtils.showToastShort(4, SplashActivity.this, getString(R.string.network_client_error_stopping_text));
                    break;
                default:
                    break;
            }
            
            // * Exit immediately *
            handleExit(true, true);
        }

        @Override
        public void onNetworkManagerStarting() {
            Log.i("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkManagerStarting");
            ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_manager_starting_text));
        }
        
        @Override
        public void onNetworkManagerStarted() {
            Log.i("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkManagerStarted");
            
            // Get the network client state
            final Constants.STATE networkClientState;
            try {
                // getNetworkClientState can throw a state exception. In that case the error is
                // logged, handed to ExceptionUtils, and the method returns without showing any
                // toast.
                networkClientState = networkManager.getNetworkClientState();
            }
            catch (JalrevikNetworkManagerStateException e) {
                Log.e("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkManagerStarted - an error occurred getting the network client state from the network manager", e);
                ExceptionUtils.handleJalrevikNetworkException(SplashActivity.this, e);
                return;
            }
            
            // A toast is shown only for RESTART_STARTING. Any other state leaves the screen
            // unchanged.
            if (networkClientState == Constants.STATE.RESTART_STARTING) {
                // The network client is restarting, show network client start Toast
                ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_client_starting_text));
            }
        }

        @Override
        public void onNetworkManagerStopping() {
            Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkManagerStopping");
            ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_manager_stopping_text));
        }
        
        @Override
        public void onNetworkManagerStopped(final boolean isShutdown) {
            // Both branches log the same message and show the same stopped toast, so isShutdown
            // only appears in the log text.
            if (isShutdown) {
                // The network manager has been shutdown
                Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkManagerStopped - isShutdown: "+isShutdown);
                ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_manager_stopped_text));
            }
            else {
                Log.w("Jalrevik-Client", "SplashActivity.SplashNetworkManagerListenerImpl.onNetworkManagerStopped - isShutdown: "+isShutdown);
                ToastUtils.showToastShort(1, SplashActivity.this, getString(R.string.network_manager_stopped_text));
            }
        }
        
    }
    
}
