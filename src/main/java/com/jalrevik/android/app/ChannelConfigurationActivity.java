/*
 * Shows a channel configuration page in a WebView, loaded from a URL taken from the launching
 * intent or from saved state, and lets the user finish with RESULT_OK or tap the logo to return to
 * HomeActivity. While the activity is in the foreground, an inner listener is registered with the
 * application's NetworkConnectionManager. That listener turns connection events into managed
 * dialogs, whose buttons send the user home with a reset or exit flag, or open
 * PreferencesActivity. The listener and the activity share the current connection ID and a set of
 * showing flags, which onPrepareDialog sets and dismissAllDialogs clears. A WebViewClient shows a
 * loading dialog for each page and an error dialog when a load fails.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.util.PreferencesUtils;

/**
 * Channel Configuration
 * 
 */
public final class ChannelConfigurationActivity extends Activity {
	
    /**
     * Managed dialog IDs passed to showDialog. onCreateDialog and onPrepareDialog both switch on
     * them, so each value must stay distinct.
     */
    private static final int FATAL_ERROR_DIALOG_ID = 1;
    private static final int WAITING_FOR_CONNECTION_DIALOG_ID = 2;
    private static final int CONNECTION_ESTABLISHED_DIALOG_ID = 3;
    private static final int CONNECTION_REESTABLISHED_DIALOG_ID = 4;
    private static final int DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 5;
    private static final int DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 6;
    private static final int LOADING_URL_DIALOG_ID = 7;
    private static final int LOADING_URL_ERROR_DIALOG_ID = 8;
    
    /**
     * URL loaded into the WebView. It comes from the intent extra channelConfigURL or from saved
     * state, and is written back in onSaveInstanceState.
     */
    private String configURL;
    
    // Network connection management
    private NetworkConnectionManager networkConnectionManager;
    /**
     * One listener instance serves both roles. It is also cast to CustomDialogListener for the
     * connection dialogs, so its button callbacks receive those dialogs' events.
     */
    private NetworkConnectionListener networkConnectionListener;
    /**
     * Last connection ID reported by the listener. It is appended to dialog messages and saved
     * across activity recreation.
     */
    private String currentConnID;
    /**
     * Set in onPrepareDialog when a dialog is shown and cleared in dismissAllDialogs, so dismissal
     * only targets dialogs that were actually shown. These flags are not saved with the instance
     * state.
     */
    private boolean isWaitingForConnectionDialogShowing;
    private boolean isConnectionEstablishedDialogShowing;
    private boolean isConnectionReestablishedDialogShowing;
    
    private boolean isDifferentConnectionEstablishedDialogShowing;
    private boolean isDifferentConnectionExitAppDialogShowing;
    
    /**
     * Called when the activity is first created.
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Jalrevik-App", "ChannelConfigurationActivity.onCreate");
        super.onCreate(savedInstanceState);
        
        // set the layout
        setContentView(R.layout.channel_configuration);
        
        // Init the state
        boolean isStateInited = false;
        // Saved state is tried before the intent. If it lacks the URL, reInitState throws, and the
        // code falls back to reading the intent.
        if(savedInstanceState != null) {
        	try {
        		reInitState(savedInstanceState);
        		isStateInited = true;
        	} catch(Exception e) {
        		Log.w("Jalrevik-App", "Unable to re-init state", e);
        	}
        }
        if(!isStateInited) {
        	try {
        		initState();
        	} catch(Exception e) {
        		Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
        		// Returning here leaves networkConnectionManager null, so onResume and onPause
        		// skip listener registration and the WebView is never set up.
        		showDialog(FATAL_ERROR_DIALOG_ID);
        		return;
        	}
        }

        // Get the core manager instance from the application
        CoreManager coreManager = ((CoreManager) getApplication());
        
        // Access support resources
        networkConnectionManager = coreManager.getNetworkConnectionManager();
        // Built here but registered only in onResume. The dialogs later cast this instance to
        // CustomDialogListener.
        networkConnectionListener = new NetworkConnectionListenerImpl();
        
        // Init UI
        initUI();
	}
	
    /**
     * Called when the activity becomes visible.
     */
	@Override
    public void onStart() {
        Log.d("Jalrevik-App", "ChannelConfigurationActivity.onStart");
        super.onStart();
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		// For managed dialogs this runs once per ID, and the cached instance is reused on later
		// showDialog calls. That reuse is why onPrepareDialog rewrites the messages.
		Dialog dialog = null;
        switch(id) {
        	case FATAL_ERROR_DIALOG_ID:
        		dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fatal_error_dialog_text),
        				getString(R.string.ok_button), true);
                break;
        	case WAITING_FOR_CONNECTION_DIALOG_ID:
        		dialog = DialogUtils.generateCustomProgressDialog(this, (CustomDialogListener)networkConnectionListener,
        				getString(R.string.default_info_dialog_title),
        				getString(R.string.waiting_for_connection_dialog_text), getString(R.string.exit_button));
        		break;
        	case CONNECTION_ESTABLISHED_DIALOG_ID:
        		dialog = DialogUtils.generateCustomAlertDialog(this, 2, (CustomDialogListener)networkConnectionListener,
        				getString(R.string.connection_established_dialog_text)+ currentConnID,
        				getString(R.string.ok_button));
        		break;
        	case CONNECTION_REESTABLISHED_DIALOG_ID:
        		dialog = DialogUtils.generateCustomAlertDialog(this, 2, (CustomDialogListener)networkConnectionListener,
        				getString(R.string.connection_reestablished_dialog_text)+ currentConnID,
        				getString(R.string.ok_button));
        		break;
        	case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
        		dialog = DialogUtils.generateCustomAlertDialog(this, 1,
        				(CustomDialogListener)networkConnectionListener,
        				getString(R.string.different_connection_established_dialog_text)+ currentConnID,
        				getString(R.string.ok_button));
        		break;
        	case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
        		dialog = DialogUtils.generateCustomAlertDialog(this, 1,
        				(CustomDialogListener)networkConnectionListener,
        				getString(R.string.default_alert_dialog_title),
        				getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID),
        				getString(R.string.ok_button),getString(R.string.jalrevik_settings_button));
        		break;
        	case LOADING_URL_DIALOG_ID:
        		dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), 
        				getString(R.string.channel_configuration_url_loading_dialog_text));
        		break;
        	case LOADING_URL_ERROR_DIALOG_ID:
        		dialog = DialogUtils.generateAlertDialog(this,
        				getString(R.string.channel_configuration_url_loading_error_dialog_text),
        				getString(R.string.ok_button), false);
        		break;
            default:
                // Unknown IDs fall through to the platform default, which returns null.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
	}
	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so each message is rebuilt from the current connection ID.
		// Without this, a cached dialog would keep the ID from its first showing.
		super.onPrepareDialog(id, dialog);
        switch(id) {
	    	case WAITING_FOR_CONNECTION_DIALOG_ID:
	    		// The waiting text carries no connection ID, so only the showing flag is set.
	    		isWaitingForConnectionDialogShowing = true;
	    		break;
	    	case CONNECTION_ESTABLISHED_DIALOG_ID:
	    		((AlertDialog)dialog).setMessage(getString(R.string.connection_established_dialog_text) + currentConnID);
	    		isConnectionEstablishedDialogShowing = true;
	    		break;
	    	case CONNECTION_REESTABLISHED_DIALOG_ID:
	    		((AlertDialog)dialog).setMessage(getString(R.string.connection_reestablished_dialog_text) +
	    				currentConnID);
	    		isConnectionReestablishedDialogShowing = true;
	    		break;
	    	case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
	    		((AlertDialog)dialog).setMessage(getString(
	    				R.string.different_connection_established_dialog_text) +
	    				currentConnID);
	    		isDifferentConnectionEstablishedDialogShowing = true;
	    		break;
	    	case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
	    		((AlertDialog)dialog).setMessage(getString(
	    				R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID));
	    		isDifferentConnectionExitAppDialogShowing = true;
	    		break;
        }
	}
	
    /**
     * Called when the activity comes to the foreground.
     */
    @Override
    protected void onResume() {
        Log.d("Jalrevik-App", "ChannelConfigurationActivity.onResume");
        super.onResume();
        // Null only when onCreate took the fatal error path before fetching the manager.
        if(networkConnectionManager == null) {
            return;
        }
        // The listener is added while the manager's lock is held, and the lock is released in
        // finally even if addListener throws. Paired with the removal in onPause, this means
        // events only arrive while the activity is in the foreground.
        try {
            networkConnectionManager.lock();
        	networkConnectionManager.addListener(networkConnectionListener);
        } finally {
            networkConnectionManager.unlock();
        }
    }

    /**
     * Called when the activity leaves the foreground; stops listening for connection events.
     */
    @Override
    protected void onPause()
    {
        Log.d("Jalrevik-App", "ChannelConfigurationActivity.onPause");
        super.onPause();
        if(networkConnectionManager == null) {
            return;
        }
        try {
            // Mirror of onResume: the listener is removed under the same lock, so no connection
            // dialog is shown while the activity is paused.
            networkConnectionManager.lock();
        	networkConnectionManager.removeListener(networkConnectionListener);
        } finally {
            networkConnectionManager.unlock();
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        Log.d("Jalrevik-App", "ChannelConfigurationActivity.onStop");
        super.onStop();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the URL and connection ID survive recreation. The dialog flags and the listener's
		// button state start fresh.
		outState.putString("channelConfigURL", configURL);
		outState.putString("currentConnID", currentConnID);
	}
	
	private void handleFinish() {
		// RESULT_OK is set only here. Every other path that finishes this activity sets
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
	
	private void handleSettings() {
		final Intent intent = new Intent(this, PreferencesActivity.class);
		// Request code 1. This activity stays open beneath the settings screen.
		startActivityForResult(intent, 1);
	}
    
    private void initState() throws Exception {
    	final Intent intent = getIntent();
    	// If the intent has no extras, extras is null and the check below throws. onCreate catches
    	// that like a missing key and shows the fatal error dialog.
    	final Bundle extras = intent.getExtras();
    	
    	// Config URL
    	if(!extras.containsKey("channelConfigURL")) {
    		throw new Exception("Missing from intent: channelConfigURL");
    	}
        configURL = extras.getString("channelConfigURL");
    }
    
    private void reInitState(Bundle savedInstanceState) throws Exception {
		// Config URL
    	if(!savedInstanceState.containsKey("channelConfigURL")) {
    		throw new Exception("Saved state missing: channelConfigURL");
    	}
    	configURL = savedInstanceState.getString("channelConfigURL");
    	// If the key is absent, getString returns null, so currentConnID stays null until the next
    	// connection event.
    	currentConnID = savedInstanceState.getString("currentConnID");
    }
    
    private void initUI() {
        // Setup the logo
        View logoView = (View) findViewById(R.id.channel_configuration_logo);
        logoView.setClickable(true);
        logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChannelConfigurationActivity.this, HomeActivity.class); 
				// CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity in the task,
				// closing the activities above it and delivering this intent to that instance. No
				// reset or exit extra is added here, unlike the listener's exits.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ChannelConfigurationActivity.this.startActivity(intent); 
		    	setResult(RESULT_CANCELED);
		    	finish();
		    }
		});
        
        // Setup the WebView
        final WebView webView = (WebView) findViewById(R.id.channel_configuration_webview);
        // Set before loadUrl so that the very first page load already triggers the loading dialog.
        webView.setWebViewClient(new CustomisedWebViewClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled on the lines above, so the loaded page can run scripts and open
        // windows without a user gesture.
        webView.loadUrl(configURL);
    	
        // Setup the button
        final Button finishButton = (Button) findViewById(R.id.channel_configuration_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFinish();
	        }
		});
    }

    /**
     * Turns connection events into dialogs and uses dialogButtonState to decide what the dialog
     * buttons do. Each event sets the state before showing its dialog, because the button
     * callbacks read it later. For example, after connectionLost the state is
     * WAITING_FOR_CONNECTION_STATE, so OK sends exitAppFlag home while onCancel sends
     * resetAppFlag.
     */
    class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener {
    	
    	private static final int STANDARD_BUTTON_STATE = 0;
    	private static final int DIFFERENT_CONNECTION_EXIT_APP_STATE = 1;
    	private static final int WAITING_FOR_CONNECTION_STATE = 2;
    	
    	/**
    	 * Starts at 0, which equals STANDARD_BUTTON_STATE, until an event sets it.
    	 */
    	private int dialogButtonState;
    	
		@Override
		public void isFirstRegisteredListener() {
			// Sends the user home with resetAppFlag and closes this activity without showing any
			// dialog.
			Log.w("Jalrevik-App", "ChannelConfigurationActivity.NetworkConnectionListenerImpl."+
					"isFirstRegisteredListener - first registered listener, resetting");

			// Take the user back to the home screen and reset the app 
			final Intent intent = new Intent(ChannelConfigurationActivity.this, HomeActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("resetAppFlag", true);
			ChannelConfigurationActivity.this.startActivity(intent); 
	    	setResult(RESULT_CANCELED);
	    	finish();
		}
		
		@Override
		public void connectionEstablished(boolean isPastEvent, String currentConnID) {
			// Stored on the outer activity before showDialog, because onCreateDialog and
			// onPrepareDialog read that field rather than this parameter.
			ChannelConfigurationActivity.this.currentConnID = currentConnID;
			dialogButtonState = STANDARD_BUTTON_STATE;
			
			// Dismiss any existing showing dialogs
			dismissAllDialogs();
			
			// Show the connection notification
			showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
		}
		
		@Override
		public void connectionReestablished(boolean isPastEvent, String currentConnID) {
			ChannelConfigurationActivity.this.currentConnID = currentConnID;
			dialogButtonState = STANDARD_BUTTON_STATE;
			
			// Dismiss any existing showing dialogs
			dismissAllDialogs();
			
			// Show the reconnected notification
			showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
		}
		
		@Override
		public void connectionLost(boolean isPastEvent, String lastConnID) {
			// currentConnID is left unchanged here because the waiting dialog does not display it.
			dialogButtonState = WAITING_FOR_CONNECTION_STATE;
			dismissAllDialogs();
			showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
		}

		@Override
		public void differentConnectionEstablished(boolean isPastEvent, String lastConnID, String currentConnID) {
			ChannelConfigurationActivity.this.currentConnID = currentConnID;
			// The roaming preference picks the dialog. If set, the exit-app variant with a
			// settings button is shown; otherwise the plain notice.
			boolean isStopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(ChannelConfigurationActivity.this);
			
			// Dismiss any existing showing dialogs
			dismissAllDialogs();
			
			// Show the notification for the different connection
    		if(isStopJalrevikRoaming) {
    			// In this state OK exits the app and the cancel button opens settings.
    			dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
    			showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
    		} else {
    			dialogButtonState = STANDARD_BUTTON_STATE;
    			showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
    		}
		}

		@Override
		public void waitingForConnectionTimeout() {
			// Take the user back to the home screen and exit 
			final Intent intent = new Intent(ChannelConfigurationActivity.this, HomeActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Timeout exits rather than resets, with no dialog shown first.
			intent.putExtra("exitAppFlag", true);
			ChannelConfigurationActivity.this.startActivity(intent);
	    	setResult(RESULT_CANCELED);
	    	finish();
		}

		@Override
		public void onOkButtonClick() {
	    	dismissAllDialogs();
	    	Intent intent = new Intent(ChannelConfigurationActivity.this, HomeActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// No default case, so any other state would send the intent with neither flag.
			switch(dialogButtonState) {
				case STANDARD_BUTTON_STATE:
					// Take the user back to the home screen and reset the app
					intent.putExtra("resetAppFlag", true);
					break;
				case WAITING_FOR_CONNECTION_STATE:
					// Take the user back to the home screen and exit
					intent.putExtra("exitAppFlag", true);
					break;
				case DIFFERENT_CONNECTION_EXIT_APP_STATE:
					// Take the user back to the home screen and exit
					intent.putExtra("exitAppFlag", true);
					break;
			}
			ChannelConfigurationActivity.this.startActivity(intent);
			// Both branches that mean exit (lost connection and stopped roaming) still report
			// RESULT_CANCELED to the caller, just like a reset.
			ChannelConfigurationActivity.this.setResult(RESULT_CANCELED);
			ChannelConfigurationActivity.this.finish();
		}

		@Override
		public void onCancelButtonClick() {
	    	dismissAllDialogs();
			// Only the exit-app state does anything. In other states the dialog is dismissed and
			// the activity stays open.
			switch(dialogButtonState) {
				case DIFFERENT_CONNECTION_EXIT_APP_STATE:
					// Take the user to this applications settings
					handleSettings();
					break;
		    }
		}

		@Override
		public void onCancel() {
	    	dismissAllDialogs();
			Intent intent = new Intent(ChannelConfigurationActivity.this, HomeActivity.class); 
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Every state adds resetAppFlag, so cancelling a dialog resets the app instead of
			// exiting, even after a lost connection.
			switch(dialogButtonState) {
				case STANDARD_BUTTON_STATE:
					// Take the user back to the home screen and reset the app
					intent.putExtra("resetAppFlag", true);
					break;
				case WAITING_FOR_CONNECTION_STATE:
					// Take the user back to the home screen and reset the app
					intent.putExtra("resetAppFlag", true);
					break;
				case DIFFERENT_CONNECTION_EXIT_APP_STATE:
					// Take the user back to the home screen and reset the app
					intent.putExtra("resetAppFlag", true);
					break;
			}
			ChannelConfigurationActivity.this.startActivity(intent);
			ChannelConfigurationActivity.this.setResult(RESULT_CANCELED);
			ChannelConfigurationActivity.this.finish();
		}
		
		/**
		 * The waiting dialog is removed so it is rebuilt next time, while the others are only
		 * dismissed and keep their cached instance for onPrepareDialog to refresh. Checking the
		 * flags first avoids calling dismissDialog for an ID never shown, which throws
		 * IllegalArgumentException.
		 */
		private void dismissAllDialogs() {
			if(isWaitingForConnectionDialogShowing) {
				removeDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
				isWaitingForConnectionDialogShowing = false;
			}
			if(isConnectionEstablishedDialogShowing) {
				dismissDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
				isConnectionEstablishedDialogShowing = false;
			}
			if(isConnectionReestablishedDialogShowing) {
				dismissDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
				isConnectionReestablishedDialogShowing = false;
			}
			if(isDifferentConnectionEstablishedDialogShowing) {
				dismissDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
				isDifferentConnectionEstablishedDialogShowing = false;
			}
			if(isDifferentConnectionExitAppDialogShowing) {
				dismissDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
				isDifferentConnectionExitAppDialogShowing = false;
			}
		}
    }
    
    /**
     * Keeps all navigation inside the WebView and mirrors page loading with dialogs.
     */
    class CustomisedWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("Jalrevik-App", "CustomisedWebViewClient.onPageStarted - url: "+ url);
			super.onPageStarted(view, url, favicon);
			// Shown for every page start, including links followed through
			// shouldOverrideUrlLoading.
			showDialog(LOADING_URL_DIALOG_ID);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("Jalrevik-App", "CustomisedWebViewClient.onPageFinished - url: "+ url);
			super.onPageFinished(view, url);
			// removeDialog discards the instance, so the next page start creates a fresh progress
			// dialog.
			removeDialog(LOADING_URL_DIALOG_ID);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w("Jalrevik-App", "CustomisedWebViewClient.onReceivedError - errorCode: "+ errorCode +
					", description: "+ description + ", failingUrl: "+ failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error dialog is a managed dialog, built once and reused for later failures.
			showDialog(LOADING_URL_ERROR_DIALOG_ID);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.w("Jalrevik-App", "CustomisedWebViewClient.onReceivedSslError - error: "+ error);
			// The superclass handling cancels the load, so a page with a certificate error is not
			// shown and the user sees the error dialog instead.
			super.onReceivedSslError(view, handler, error);
			showDialog(LOADING_URL_ERROR_DIALOG_ID);
		}
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("Jalrevik-App", "CustomisedWebViewClient.shouldOverrideUrlLoading - url: "+ url);
            // Loading the URL here and returning true keeps every followed link in this WebView
            // rather than handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
    
    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        Log.d("Jalrevik-App", "ChannelConfigurationActivity.onRestart");
        // Logging only; listener registration happens in onResume, which follows a restart.
        super.onRestart();
	}
	
	/**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        Log.d("Jalrevik-App", "ChannelConfigurationActivity.onDestroy");
        super.onDestroy();
	}
}
