/*
 * Hosts a three-tab picker for the source or destination of app navigation, and watches the
 * network connection while it is in the foreground. onCreate restores or reads the selector type,
 * fetches the connection manager from the application object and builds the tabs; onResume and
 * onPause register and remove a listener under the manager's lock. The inner listener reacts to
 * connection events by recording the connection ID, closing any open dialog and showing a new one,
 * and it also receives that dialog's button callbacks. A shared dialogButtonState, set by each
 * event, decides whether a button sends HomeActivity an exit flag or a reset flag, or opens the
 * preferences screen.
 */
package com.jalrevik.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.util.PreferencesUtils;

/*
 * Selects the source or destination for App navigation. Hosts three tabs:
 * - Here
 * - Elsewhere
 * - Channels
 */
public final class SelectorTabActivity extends TabActivity {
	
	/**
	 * Dialog IDs passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and
	 * dismissAllDialogs closes dialogs by the same values.
	 */
	private static final int FATAL_ERROR_DIALOG_ID = 1;
	private static final int WAITING_FOR_CONNECTION_DIALOG_ID = 2;
	private static final int CONNECTION_ESTABLISHED_DIALOG_ID = 3;
	private static final int CONNECTION_REESTABLISHED_DIALOG_ID = 4;
	private static final int DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 5;
	private static final int DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 6;
	
	/**
	 * Chooses the tab set in initUI: 4 builds source tabs, 5 builds destination tabs, and any
	 * other value builds none. It is read from the launch intent or restored from saved state.
	 */
	private int activitySelectorType;
	/**
	 * Latest connection ID reported by the listener; it is appended to or substituted into dialog
	 * messages and saved across recreation.
	 */
	private String currentConnID;
	private Resources res;
	/**
	 * Obtained from the application in onCreate; it stays null if state init fails there, which is
	 * why onResume and onPause check it before use.
	 */
	private NetworkConnectionManager networkConnectionManager;
	private NetworkConnectionListener networkConnectionListener;
	/**
	 * Each flag is set in onPrepareDialog when its dialog is shown and cleared in
	 * dismissAllDialogs, so that method dismisses only dialogs that are up; dismissDialog on an ID
	 * that was never shown throws IllegalArgumentException.
	 */
	private boolean isWaitingForConnectionDialogShowing;
	private boolean isConnectionEstablishedDialogShowing;
	private boolean isConnectionReestablishedDialogShowing;
	private boolean isDifferentConnectionEstablishedDialogShowing;
	private boolean isDifferentConnectionExitAppDialogShowing;
	/**
	 * Kept as a field so the tab-change listener can recolor the tab views after initUI returns.
	 */
	private TabWidget tabWidget;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("Jalrevik-App", "SelectorTabActivity.onCreate");
		super.onCreate(savedInstanceState);
            
        setContentView(R.layout.selector_tab);
        
		boolean isStateInited = false;
		
		// Saved state takes priority over the intent; if it lacks the selector type, reInitState
		// throws and the code falls back to the launching intent.
		if (savedInstanceState != null) {
            try {
            	reInitState(savedInstanceState);
            	isStateInited = true;
            } catch (Exception e) {
            	Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }
		
		if (!isStateInited) {
			try {
				initState();
			} catch (Exception e) {
				Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
				// Without a valid selector type no tab set can be chosen, so only the fatal error
				// dialog is shown; returning here leaves networkConnectionManager null and skips
				// initUI.
				showDialog(FATAL_ERROR_DIALOG_ID);
				return;	
			}
		}
        
    	// The application object is cast to CoreManager, which supplies the shared connection
    	// manager.
    	CoreManager coreManager = (CoreManager)getApplication();
    	networkConnectionManager = coreManager.getNetworkConnectionManager();
    	// One listener instance serves both connection events and dialog button callbacks, which
    	// is why onCreateDialog can cast it to CustomDialogListener.
    	networkConnectionListener = new NetworkConnectionListenerImpl();
        
        initUI();
    }
	
	
	@Override
	public void onStart() {
		Log.d("Jalrevik-App", "SelectorTabActivity.onStart");
		super.onStart();
	}

	
	/**
     * Creates the custom dialogs used by this activity.
     * 
     * {@inheritDoc}
     */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Runs once per ID until removeDialog discards the cached instance; the messages built
		// here are refreshed on each later showing by onPrepareDialog.
		switch (id) {
		
		case FATAL_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.fatal_error_dialog_text),
					getString(R.string.ok_button),
					true);
			break;
		case WAITING_FOR_CONNECTION_DIALOG_ID:
			dialog = DialogUtils.generateCustomProgressDialog(this,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.default_info_dialog_title),
					getString(R.string.waiting_for_connection_dialog_text),
					getString(R.string.exit_button));
			break;
		case CONNECTION_ESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this,
					2,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.connection_established_dialog_text) + currentConnID,
					getString(R.string.ok_button));
			break;
		case CONNECTION_REESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this,
					2,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.connection_reestablished_dialog_text) + currentConnID,
					getString(R.string.ok_button));
			break;
		case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this,
					1,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.different_connection_established_dialog_text) + currentConnID,
					getString(R.string.ok_button));
			break;
		// Only this dialog gets a title and a second, settings button; in
		// DIFFERENT_CONNECTION_EXIT_APP_STATE the listener's onCancelButtonClick opens
		// preferences.
		case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this,
					1,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.default_alert_dialog_title),
					getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID),
					getString(R.string.ok_button),
					getString(R.string.jalrevik_settings_button));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Runs on every showDialog, so the current connection ID reaches dialogs that were created
		// earlier with an older ID; each case also marks its dialog as showing for
		// dismissAllDialogs.
		switch (id) {
		
		case WAITING_FOR_CONNECTION_DIALOG_ID:
			// Here just to show we're watching the dialog - no prepare changes need to be made for
			// the progress dialog
			isWaitingForConnectionDialogShowing = true;
			break;
		case CONNECTION_ESTABLISHED_DIALOG_ID:
			// Set the message based on the current connection ID
			((AlertDialog)dialog).setMessage(getString(R.string.connection_established_dialog_text) + currentConnID);
			// Here just to show we're watching the dialog
			isConnectionEstablishedDialogShowing = true;
			break;
		case CONNECTION_REESTABLISHED_DIALOG_ID:
			// Set the message based on the current connection ID
			((AlertDialog)dialog).setMessage(getString(R.string.connection_reestablished_dialog_text) + currentConnID);
			// Here just to show we're watching the dialog
			isConnectionReestablishedDialogShowing = true;
			break;
		case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
			// Set the message based on the current connection ID
			((AlertDialog)dialog).setMessage(getString(R.string.different_connection_established_dialog_text) + currentConnID);
			// Here just to show we're watching the dialog
			isDifferentConnectionEstablishedDialogShowing = true;
			break;
		case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
			// Set the message based on the current connection ID
			((AlertDialog)dialog).setMessage(getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID));
			// Here just to show we're watching the dialog
			isDifferentConnectionExitAppDialogShowing = true;
			break;
		default:
			// Not interested in modifying any other Dialogs 
			break;
		}
	}
	
	
	/**
     * This method does the following:
     * 
     *   1. Registers the NetworkConnectionListenerImpl
     */
	@Override
    protected void onResume() {
    	Log.d("Jalrevik-App", "SelectorTabActivity.onResume");
    	super.onResume();
    	
    	// Null when onCreate failed to init state; the activity then only shows the fatal error
    	// dialog and registers nothing.
    	if (networkConnectionManager == null) {
    		return;
    	}
    	
    	/** Register listeners **/
    	try {
    		// Registration happens under the manager's lock, and unlock sits in finally so it runs
    		// even if addListener throws.
    		networkConnectionManager.lock();
    		networkConnectionManager.addListener(networkConnectionListener);
    	} finally {
			networkConnectionManager.unlock();
		}
    }
	
	
    /**
     * This method does the following:
     * 
     *   1. Removes the NetworkConnectionListenerImpl
     */
    @Override
    protected void onPause() {
    	Log.d("Jalrevik-App", "SelectorTabActivity.onPause");    	
    	super.onPause();
    	
    	if (networkConnectionManager == null) {
    		return;
    	}
    	
    	/** Unregister listeners **/
    	try {
    		// Removing the listener here pairs with onResume, so connection events and their
    		// dialogs reach this activity only while it is in the foreground.
    		networkConnectionManager.lock();
    		networkConnectionManager.removeListener(networkConnectionListener);
    	} finally {
			networkConnectionManager.unlock();
		}
    }

    
	@Override
	protected void onStop() {
		Log.d("Jalrevik-App", "SelectorTabActivity.onStop");
		super.onStop();
	}
	
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Both keys are read back by reInitState; currentConnID may be null, which putString
    	// accepts.
    	outState.putInt("activitySelectorType", this.activitySelectorType);
    	outState.putString("currentConnID", this.currentConnID);
    }
    
    
    private void handleSettings() {
    	Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
		// Request code 1 identifies the preferences screen when its result comes back.
		startActivityForResult(preferencesIntent, 1);
    }
    
    
    private void initState() throws Exception
    {
    	// Fetch the selector type passed in the launching intent
    	Intent intent = getIntent();
		// getExtras returns null when the intent carries no extras; the containsKey call then
		// throws, and onCreate catches that and shows the fatal error dialog.
		Bundle bundle = intent.getExtras();
		
		if (!bundle.containsKey("activitySelectorType")) {
			throw new Exception("Missing from intent: activitySelectorType");
		}
		
		// The value is not checked against 4 or 5 here; initUI decides what each value builds.
		activitySelectorType = bundle.getInt("activitySelectorType");
    }
    
    
    private void reInitState(Bundle savedInstanceState) throws Exception
    {
    	// Fetch the information saved previously
    	if (!savedInstanceState.containsKey("activitySelectorType")) {
    		throw new Exception("Saved state missing: activitySelectorType");
    	}
    	this.activitySelectorType = savedInstanceState.getInt("activitySelectorType");
    	// currentConnID is optional in saved state and is null when absent.
    	this.currentConnID = savedInstanceState.getString("currentConnID");
    }
    
    
	private void initUI() {
	    
	    TabHost tabHost = getTabHost();
	    res = getResources();
	    
	    // 4 and 5 are the only selector-type values this activity acts on; they are used as they
	    // stand.
	    switch (activitySelectorType) {
	    
	    case 4:
	    	this.initSourceTabs(tabHost, res);
	    	break;
	    case 5:
	    	this.initDestTabs(tabHost, res);
	    	break;
	    default:
	    	break;
	    
	    }
	    
	    // The code below addresses tab views 0, 1 and 2, matching the order hereTab, elsewhereTab,
	    // channelsTab in which both init methods add their tabs.
	    tabWidget = tabHost.getTabWidget();
	    tabWidget.setStripEnabled(false);
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			// Exactly one tab gets the on background and the other two the off background;
			// switching to elsewhereTab, for example, sets index 1 on and indexes 0 and 2 off.
			// These IDs must match the ones given to newTabSpec.
			public void onTabChanged(String tabId) {
				
				if (tabId.equals("hereTab")) {
					tabWidget.getChildTabViewAt(0).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_on));
					tabWidget.getChildTabViewAt(1).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
					tabWidget.getChildTabViewAt(2).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
				} else if (tabId.equals("elsewhereTab")) {
					tabWidget.getChildTabViewAt(0).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
					tabWidget.getChildTabViewAt(1).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_on));
					tabWidget.getChildTabViewAt(2).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
				} else if (tabId.equals("channelsTab")) {
					tabWidget.getChildTabViewAt(0).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
					tabWidget.getChildTabViewAt(1).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
					tabWidget.getChildTabViewAt(2).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_on));
				}
			}
		});
	    
	    // The first addTab already makes tab 0 current, so this call does not fire the change
	    // listener; the backgrounds are therefore set by hand below.
	    tabHost.setCurrentTab(0);
	    tabWidget.getChildTabViewAt(0).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_on));
		tabWidget.getChildTabViewAt(1).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
		tabWidget.getChildTabViewAt(2).setBackgroundDrawable(res.getDrawable(R.drawable.tab_background_off));
	    
	    View selectorTabLogo = findViewById(R.id.selector_tab_logo);
	    // Tapping the logo goes home: CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity
	    // and closes the activities above it, and RESULT_CANCELED tells any caller that nothing
	    // was selected.
	    selectorTabLogo.setClickable(true);
		selectorTabLogo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Navigate to the Home Activity
				Intent homeActivityIntent = new Intent(SelectorTabActivity.this, HomeActivity.class);
	        	homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	startActivity(homeActivityIntent);
	        	setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	
	private void initSourceTabs(TabHost tabHost, Resources res) {
		TabHost.TabSpec tabSpec;
	    
	    // Here tab
	    tabSpec = tabHost.newTabSpec("hereTab");
	    // Each tab's content is a separate activity launched by the TabHost; the source and
	    // destination sets share tab IDs and order but use different texts and activity classes.
	    tabSpec.setIndicator(getString(R.string.selector_tab_here_source_text),
	    		res.getDrawable(R.drawable.tab_here));
	    tabSpec.setContent(new Intent().setClass(this, SelectorHereSourceActivity.class));
	    tabHost.addTab(tabSpec);
	    
	    // Elsewhere tab
	    tabSpec = tabHost.newTabSpec("elsewhereTab");
	    tabSpec.setIndicator(getString(R.string.selector_tab_elsewhere_source_text),
	    		res.getDrawable(R.drawable.tab_elsewhere));
	    tabSpec.setContent(new Intent().setClass(this, SelectorElsewhereSourceActivity.class));
	    tabHost.addTab(tabSpec);
	    
	    // Channels tab
	    tabSpec = tabHost.newTabSpec("channelsTab");
	    tabSpec.setIndicator(getString(R.string.selector_tab_channels_source_text),
	    		res.getDrawable(R.drawable.tab_channels));
	    tabSpec.setContent(new Intent().setClass(this, SelectorChannelsSourceActivity.class));
	    tabHost.addTab(tabSpec);
	}
	
	
	private void initDestTabs(TabHost tabHost, Resources res) {
		TabHost.TabSpec tabSpec;
	    
	    // Here tab
	    tabSpec = tabHost.newTabSpec("hereTab");
	    tabSpec.setIndicator(getString(R.string.selector_tab_here_dest_text),
	    		res.getDrawable(R.drawable.tab_here));
	    tabSpec.setContent(new Intent().setClass(this, SelectorHereDestActivity.class));
	    tabHost.addTab(tabSpec);
	    
	    // Elsewhere tab
	    tabSpec = tabHost.newTabSpec("elsewhereTab");
	    tabSpec.setIndicator(getString(R.string.selector_tab_elsewhere_dest_text),
	    		res.getDrawable(R.drawable.tab_elsewhere));
	    tabSpec.setContent(new Intent().setClass(this, SelectorElsewhereDestActivity.class));
	    tabHost.addTab(tabSpec);
	    
	    // Channels tab
	    tabSpec = tabHost.newTabSpec("channelsTab");
	    // The destination channels tab uses the tab_plugins icon, unlike the tab_channels icon of
	    // the source set.
	    tabSpec.setIndicator(getString(R.string.selector_tab_channels_dest_text),
	    		res.getDrawable(R.drawable.tab_plugins));
	    tabSpec.setContent(new Intent().setClass(this, SelectorChannelsDestActivity.class));
	    tabHost.addTab(tabSpec);
	}
	
	
	@Override
	protected void onRestart() {
		Log.d("Jalrevik-App", "SelectorTabActivity.onRestart");
		super.onRestart();
	}


	@Override
	protected void onDestroy() {
		Log.d("Jalrevik-App", "SelectorTabActivity.onDestroy");
		super.onDestroy();
	}
	
	
	/**
	 * Receives connection events from the manager and button events from the custom dialogs, and
	 * links the two through dialogButtonState, which each event sets before its dialog appears.
	 */
	class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener {
		
		private static final int STANDARD_BUTTON_STATE = 0;
		private static final int DIFFERENT_CONNECTION_EXIT_APP_STATE = 1;
		private static final int WAITING_FOR_CONNECTION_STATE = 2;
		
		/**
		 * Button meaning left by the last event: the standard state (OK resets the app), the
		 * waiting state (OK exits) and the exit-app state (OK exits, the settings button opens
		 * preferences). It starts at 0, the standard state.
		 */
		private int dialogButtonState;
		
		/**
		 * When the manager reports this as its first registered listener, HomeActivity gets a
		 * reset request and this screen closes without a result.
		 */
		public void isFirstRegisteredListener() {
			Log.w("Jalrevik-App", "SelectorTabActivity.NetworkConnectionListenerImpl.isFirstRegisteredListener - first registered listener, resetting");
				// Reset the app
				Intent homeActivityIntent = new Intent(SelectorTabActivity.this, HomeActivity.class);
				homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				homeActivityIntent.putExtra("resetAppFlag", true);
				startActivity(homeActivityIntent);
				setResult(RESULT_CANCELED);
				finish();
			}
		
		/**
		 * {@inheritDoc}
		 */
		public void connectionEstablished(boolean isPastEvent, String currentConnID) {
			
			// Store the current connection id
			SelectorTabActivity.this.currentConnID = currentConnID;
			// The ID is stored before showDialog because onPrepareDialog reads it to build the
			// message, and the button state is set first so the click handlers see it; dismissing
			// first keeps at most one tracked dialog on screen.
			dialogButtonState = STANDARD_BUTTON_STATE;
			
			// Make sure all the progress dialogs are dismissed
			dismissAllDialogs();
			showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void connectionReestablished(boolean isPastEvent, String currentConnID) {
			
			// Store the current connection id
			SelectorTabActivity.this.currentConnID = currentConnID;
			dialogButtonState = STANDARD_BUTTON_STATE;
			
			// Make sure all the progress dialogs are dismissed
			dismissAllDialogs();
			showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void connectionLost(boolean isPastEvent, String lastConnID) {
			
			// After a connection loss the state is the waiting state, so a later OK press adds
			// exitAppFlag instead of resetAppFlag.
			dialogButtonState = WAITING_FOR_CONNECTION_STATE;
			
			// Make sure all the progress dialogs are dismissed
			dismissAllDialogs();
			// Display a dialog that has a button to exit the app
			showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void differentConnectionEstablished(boolean isPastEvent, String lastConnID, String currentConnID) {
			
			// If we find ourselves connected to a different network then store the new connection id
			SelectorTabActivity.this.currentConnID = currentConnID;
			// The user preference chooses the dialog: when it is set, the exit-app dialog with its
			// settings button is shown; otherwise the plain notice with a standard OK.
			boolean isStopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(SelectorTabActivity.this);
			
			// Make sure all the progress dialogs are dismissed
			dismissAllDialogs();
			if (isStopJalrevikRoaming) {
				dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
				showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
			} else {
				dialogButtonState = STANDARD_BUTTON_STATE;
				showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void waitingForConnectionTimeout() {
			// Exit the app, waiting for the connection has timed out
			Intent homeActivityIntent = new Intent(SelectorTabActivity.this, HomeActivity.class);
			// Unlike the event paths above, a timeout shows no dialog and goes straight to
			// HomeActivity with the exit flag.
			homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			homeActivityIntent.putExtra("exitAppFlag", true);
			startActivity(homeActivityIntent);
			setResult(RESULT_CANCELED);
			finish();
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void onOkButtonClick() {
			// Try to invoke the next intended activity
			dismissAllDialogs();
			
			// Every OK press closes this screen and returns to HomeActivity, and only the flag
			// depends on state; after a reconnection, for example, the standard state adds
			// resetAppFlag.
			Intent homeActivityIntent = new Intent(SelectorTabActivity.this, HomeActivity.class);
			homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Take the appropriate action when the button is clicked
			switch (dialogButtonState) {
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				homeActivityIntent.putExtra("exitAppFlag", true);
				break;
			case WAITING_FOR_CONNECTION_STATE:
				homeActivityIntent.putExtra("exitAppFlag", true);
				break;
			default:
				homeActivityIntent.putExtra("resetAppFlag", true);
				break;
			}
			
			startActivity(homeActivityIntent);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void onCancelButtonClick() {
			// Make sure all the progress dialogs are dismissed
			dismissAllDialogs();
			
			// Only the exit-app state gives this button an action, opening preferences; in the
			// other states the dialogs close and the screen stays.
			switch (dialogButtonState) {
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				// Display the preferences activity
				handleSettings();
				break;
			default:
				break;
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void onCancel() {
			// Make sure all the progress dialogs are dismissed
			dismissAllDialogs();
			
			// Try to invoke the next intended activity
			Intent homeActivityIntent = new Intent(SelectorTabActivity.this, HomeActivity.class);
			homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Take the appropriate action when the back button is clicked
			switch (dialogButtonState) {
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				homeActivityIntent.putExtra("resetAppFlag", true);
				break;
			case WAITING_FOR_CONNECTION_STATE:
				homeActivityIntent.putExtra("resetAppFlag", true);
				break;
			default:
				homeActivityIntent.putExtra("resetAppFlag", true);
				break;
			}
			
			startActivity(homeActivityIntent);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		private void dismissAllDialogs() {
			// The waiting dialog is removed instead of dismissed, which discards its cached
			// instance so onCreateDialog builds it again next time; the other dialogs keep their
			// cached instances, which onPrepareDialog updates.
			if (isWaitingForConnectionDialogShowing) {
				removeDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
				isWaitingForConnectionDialogShowing = false;
			}
			if (isConnectionEstablishedDialogShowing) {
				dismissDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
				isConnectionEstablishedDialogShowing = false;
			}
			if (isConnectionReestablishedDialogShowing) {
				dismissDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
				isConnectionReestablishedDialogShowing = false;
			}
			if (isDifferentConnectionEstablishedDialogShowing) {
				dismissDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
				isDifferentConnectionEstablishedDialogShowing = false;
			}
			if (isDifferentConnectionExitAppDialogShowing) {
				dismissDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
				isDifferentConnectionExitAppDialogShowing = false;
			}
		}
		
	}
}
