/*
 * Hosts a full-screen WebView that loads the channel page named in the launching intent and
 * exposes a WebPlayer to the page's JavaScript as "Player", bound to the target device from the
 * same extras. While the activity is in the foreground, a NetworkConnectionListenerImpl is
 * registered with the shared NetworkConnectionManager under its lock. Its callbacks record the
 * current connection id, dismiss whichever connection dialogs are flagged as showing, and show the
 * next one. The showing flags are set in onPrepareDialog and cleared in dismissAllDialogs, so the
 * two must stay paired. Dialog buttons and several callbacks leave by restarting HomeActivity with
 * an exit or reset extra and finishing.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.core.service.WebPlayer;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.rpc.upnp.Device;

public final class CustomChannelBrowserActivity extends Activity {

	// dialog ids
	private static final int FATAL_ERROR_DIALOG_ID = 0x01;
	private static final int WAITING_FOR_CONNECTION_DIALOG_ID = 0x02;
	private static final int CONNECTION_ESTABLISHED_DIALOG_ID = 0x03;
	private static final int CONNECTION_REESTABLISHED_DIALOG_ID = 0x04;
	private static final int DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 0x05;
	private static final int DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 0x06;
	private static final int BROWSE_MEDIA_SOURCE_DIALOG_ID = 0x07;
	private static final int BROWSE_MEDIA_SOURCE_ERROR_DIALOG_ID = 0x08;
	private static final int SEARCH_INPUT_DIALOG_ID = 0x09;
	private static final int SEARCH_INPUT_INVALID_CRITERIA_DIALOG_ID = 0x0A;
	private static final int SEARCH_NO_RESULTS_DIALOG_ID = 0x0B;
	private static final int SEARCH_MEDIA_SOURCE_DIALOG_ID = 0x0C;
	private static final int SEARCH_MEDIA_SOURCE_ERROR_DIALOG_ID = 0x0D;
	private static final int FETCHING_MEDIA_ITEMS_DIALOG_ID = 0x0E;
	private static final int NO_MEDIA_ITEMS_ERROR_DIALOG_ID = 0x0F;
	private static final int UNSUPPORTED_MEDIA_TYPE_ERROR_DIALOG_ID = 0x10;

	// device
	private Device sourceDevice;
	/**
	 * Must be read from the extras before onCreate builds the WebPlayer, which receives it; it
	 * stays null if the intent has no "targetDevice" extra.
	 */
	private Device targetDevice;
	
	// service manager
	private JalrevikServiceManager jalrevikServiceManager;
	
	// managers
	private NetworkConnectionManager networkConnectionManager;
	
	// connection id
	private String currentConnID;
	
	// listeners
	private NetworkConnectionListener networkConnectionListener;
	
	// flags
	private boolean isWaitingForConnectionDialogShowing;
	/**
	 * Each flag is set in onPrepareDialog when its dialog is shown and cleared in
	 * dismissAllDialogs, which dismisses only the flagged ids, because dismissDialog on an id that
	 * was never shown throws.
	 */
	private boolean isConnectionEstablishedDialogShowing;
	private boolean isConnectionReestablishedDialogShowing;
	private boolean isDifferentConnectionEstablishedDialogShowing;
	private boolean isDifferentConnectionExitAppDialogShowing;

	// current thread task
	private ThreadedTask currentThreadedTask;
	/**
	 * onPrepareDialog calls setDialogVisible on this for the browse and search progress dialogs,
	 * so it must be non-null before either of those ids is shown.
	 */
	private ThreadedTaskListener currentTaskListener;

        /**
         * Built in code rather than from a layout and set as the whole content view at the end of
         * onCreate.
         */
        private WebView web;
        
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d("Jalrevik-App", "CustomChannelBrowserActivity.onCreate");

		super.onCreate(savedInstanceState);

                web = new WebView(this);
                // Together with the wide viewport setting, the page is laid out at its own
                // viewport width and then zoomed out to fit the screen.
                web.getSettings().setLoadWithOverviewMode(true);
                web.getSettings().setUseWideViewPort(true);

		// enable javascript
		web.getSettings().setJavaScriptEnabled(true);

                // Fills the parent in both dimensions.
                web.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// get extras
		final Intent intent = getIntent();
		// The launching intent must carry extras; each key below is optional, and a missing key
		// leaves its field unchanged.
		final Bundle extras = intent.getExtras();


                if (extras.containsKey("channelURL")) {
                      String channelURL = extras.getString("channelURL");
                      web.loadUrl(channelURL);
                }

		// source device
		if (extras.containsKey("sourceDevice")) {
			// The parcelable is cast to Device, so whatever the caller stores under this key must
			// be a Device.
			sourceDevice = (Device) extras.getParcelable("sourceDevice");
		}

		// target device
		if (extras.containsKey("targetDevice")) {
			targetDevice = (Device) extras.getParcelable("targetDevice");
		}

		// current connection id
		if (extras.containsKey("currentConnID")) {
			currentConnID = extras.getString("currentConnID");
		}

		// get reference to main core manager and relevant sub-managers
		final CoreManager coreManager = (CoreManager) getApplication();

		jalrevikServiceManager = coreManager.getJalrevikServiceManager();

		networkConnectionManager = coreManager.getNetworkConnectionManager();

		// Created here because onCreateDialog casts it to CustomDialogListener and onResume
		// registers it, and both can run only after onCreate.
		networkConnectionListener = new NetworkConnectionListenerImpl();		
		 
                // Instantiate WebPlayer and export it to the JavaScript as 'Player'
                final WebPlayer player = new WebPlayer(this.jalrevikServiceManager, this.targetDevice);
                // Scripts in the loaded page reach the player through the global name "Player".
                web.addJavascriptInterface(player, "Player");

                setContentView(web);

	}

	@Override
	public void onStart() {
		Log.d("Jalrevik-App", "CustomChannelBrowserActivity.onStart");
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item ids 1, 3, 7 and 8 must match the cases in onMenuItemSelected; changing one side
		// alone leaves an item that does nothing.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.home_menu_item).setIcon(
				R.drawable.menu_home);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.settings_menu_item).setIcon(
				R.drawable.menu_preferences);
		menu.add(Menu.NONE, 7, Menu.NONE, R.string.about_menu_item).setIcon(
				R.drawable.menu_info);
		menu.add(Menu.NONE, 8, Menu.NONE, R.string.exit_menu_item).setIcon(
				R.drawable.menu_close);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		// Returns true for the four ids handled here; any other id is passed on to the superclass.
		boolean result = false;
		switch (item.getItemId()) {
		case 1:
			handleHome();
			result = true;
			break;
		case 3:
			handleSettings();
			result = true;
			break;
		case 7:
			handleAbout();
			result = true;
			break;
		case 8:
			handleExit();
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// check if current thread task should be retained
		ThreadedTask retainedThreadedTask = null;
		// Only an unfinished task is handed to the next instance, and its listener is detached
		// first so it stops calling back into this instance; otherwise null is returned.
		if (currentThreadedTask != null && !currentThreadedTask.isCompleted()) {
			currentThreadedTask.setListener(null);
			retainedThreadedTask = currentThreadedTask;
		} 
		return retainedThreadedTask;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Each id is built once and then cached, and later showings go through onPrepareDialog,
		// which is why the messages that contain the connection id are set again there.
		Dialog dialog;
		switch (id) {
		case FATAL_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.fatal_error_dialog_text), getString(R.string.ok_button), true);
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
					getString(R.string.connection_established_dialog_text)
							+ currentConnID, getString(R.string.ok_button));
			break;
		case CONNECTION_REESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this,
					2,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.connection_reestablished_dialog_text)
							+ currentConnID, getString(R.string.ok_button));
			break;
		case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
			dialog = DialogUtils.generateCustomAlertDialog(this,
					1,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.different_connection_established_dialog_text)
							+ currentConnID, getString(R.string.ok_button));
			break;
		case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
			// String.replace swaps every "${1}" in the text for the connection id; for example,
			// "lost ${1}" with id "abc" becomes "lost abc".
			dialog = DialogUtils.generateCustomAlertDialog(this,
					1,
					(CustomDialogListener) networkConnectionListener,
					getString(R.string.default_alert_dialog_title),
					getString(R.string.different_connection_exit_app_dialog_text)
							.replace("${1}", currentConnID),
					getString(R.string.ok_button),
					getString(R.string.jalrevik_settings_button));
			break;
		case BROWSE_MEDIA_SOURCE_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.browsing_source_dialog_text));
			break;
		case BROWSE_MEDIA_SOURCE_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.browsing_source_error_dialog_text),
					getString(R.string.ok_button), false);
			break;
		case SEARCH_INPUT_INVALID_CRITERIA_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.search_input_invalid_dialog_text),
					getString(R.string.ok_button), false);
			break;
		case SEARCH_NO_RESULTS_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.search_no_results_dialog_text),
					getString(R.string.ok_button), false);
			break;
		case SEARCH_MEDIA_SOURCE_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.searching_source_dialog_text));
			break;
		case SEARCH_MEDIA_SOURCE_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.searching_source_error_dialog_text),
					getString(R.string.ok_button), false);
			break;
		case FETCHING_MEDIA_ITEMS_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.media_player_launcher_launching_player_dialog_text));
			break;
		case NO_MEDIA_ITEMS_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.media_player_no_media_items_to_play_dialog_text),
					getString(R.string.ok_button), true);
			break;
		case UNSUPPORTED_MEDIA_TYPE_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.media_player_media_not_compatible_error_dialog_text),
					getString(R.string.ok_button), true);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// The cached dialog still holds the connection id from when it was built, so the message
		// is rebuilt with the current id before each showing, and the matching showing flag is
		// raised for dismissAllDialogs.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case WAITING_FOR_CONNECTION_DIALOG_ID:
			isWaitingForConnectionDialogShowing = true;
			break;
		case CONNECTION_ESTABLISHED_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.connection_established_dialog_text)
					+ currentConnID);
			isConnectionEstablishedDialogShowing = true;
			break;
		case CONNECTION_REESTABLISHED_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.connection_reestablished_dialog_text)
					+ currentConnID);
			isConnectionReestablishedDialogShowing = true;
			break;
		case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.different_connection_established_dialog_text)
					+ currentConnID);
			isDifferentConnectionEstablishedDialogShowing = true;
			break;
		case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
			((AlertDialog) dialog).setMessage(getString(R.string.different_connection_exit_app_dialog_text)
					.replace("${1}", currentConnID));
			isDifferentConnectionExitAppDialogShowing = true;
			break;
		case BROWSE_MEDIA_SOURCE_DIALOG_ID:
		case SEARCH_MEDIA_SOURCE_DIALOG_ID:
			// Lets the running task know that its progress dialog is on screen.
			currentTaskListener.setDialogVisible(true);
			break;
		}
	}

	@Override
	protected void onResume() {

		Log.d("Jalrevik-App", "MediaBrowserActivity.onResume");

		super.onResume();

		// The listener is registered only between onResume and onPause, so connection callbacks
		// reach this activity only while it is in the foreground; the finally block releases the
		// lock even if addListener throws.
		try {

			// getting network connection manager lock
			networkConnectionManager.lock();

			// registering network connection listener
			networkConnectionManager.addListener(networkConnectionListener);

		} finally {

			// releasing network connection manager lock
			networkConnectionManager.unlock();

		}

	}

	@Override
	protected void onPause() {

		Log.d("Jalrevik-App", "MediaBrowserActivity.onPause");

		super.onPause();

		// Pairs with the registration in onResume under the same lock, so the manager keeps no
		// listener for a paused activity.
		try {

			// getting network connection manager lock
			networkConnectionManager.lock();

			// removing network connection listener
			networkConnectionManager.removeListener(networkConnectionListener);

		} finally {

			// releasing network connection manager lock
			networkConnectionManager.unlock();

		}

	}

	@Override
	protected void onStop() {

		Log.d("Jalrevik-App", "MediaBrowserActivity.onStop");

		super.onStop();

	}

	@Override
	protected void onDestroy() {

		Log.d("Jalrevik-App", "MediaBrowserActivity.onDestroy");

		super.onDestroy();

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same keys that onCreate reads from the intent extras.
		outState.putParcelable("sourceDevice", sourceDevice);
		outState.putParcelable("targetDevice", targetDevice);
		outState.putString("currentConnID", currentConnID);
	}

	private void handleHome() {
		final Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front, finishing the
		// activities above it, and hands it the intent instead of creating a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void handleSettings() {
		final Intent intent = new Intent(this, PreferencesActivity.class);
		// Request code 1 is also used when a dialog's second button opens settings through
		// onCancelButtonClick.
		startActivityForResult(intent, 1);
	}

	private void handleAbout() {
		final Intent intent = new Intent(this, AboutActivity.class);
		startActivityForResult(intent, 10);
	}

	private void handleExit() {
		final Intent intent = new Intent(this, HomeActivity.class);
		// Same route as handleHome, but the screen is kept out of the recent-tasks list and
		// HomeActivity is given "exitAppFlag".
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("exitAppFlag", true);
		startActivity(intent);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onRestart() {
		Log.d("Jalrevik-App", "MediaBrowserActivity.onRestart");
		super.onRestart();
	}



	// network connection listener implementation
	class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener {

		/**
		 * dialogButtonState records which dialog is up, so the shared button callbacks below can
		 * choose between resetting, exiting or opening settings.
		 */
		private static final int STANDARD_BUTTON_STATE = 0;
		private static final int DIFFERENT_CONNECTION_EXIT_APP_STATE = 1;
		private static final int WAITING_FOR_CONNECTION_STATE = 2;

		private int dialogButtonState;

		@Override
		public void isFirstRegisteredListener() {
			// Reacts to being the first listener the manager has seen by sending HomeActivity a
			// reset request and closing this screen.
			Log.w("Jalrevik-App",
					"MediaBrowserActivity.NetworkConnectionListenerImpl.isFirstRegisteredListener - first registered listener, resetting");
			final Intent intent = new Intent(CustomChannelBrowserActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("resetAppFlag", true);
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

		@Override
		public void connectionEstablished(final boolean isfirstConnectedEvent,
				final String currentConnID) {
			// The parameter has the same name as the outer field, so the outer instance is named
			// explicitly.
			CustomChannelBrowserActivity.this.currentConnID = currentConnID;
			dialogButtonState = STANDARD_BUTTON_STATE;
			dismissAllDialogs();
			showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
		}

		@Override
		public void connectionReestablished(final boolean isReconnectedEvent,
				final String currentConnID) {
			CustomChannelBrowserActivity.this.currentConnID = currentConnID;
			dialogButtonState = STANDARD_BUTTON_STATE;
			dismissAllDialogs();
			showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
		}

		@Override
		public void connectionLost(final boolean isDisconnectEvent,
				final String disconnID) {
			// The connection id is left unchanged; only the button state and the dialog change.
			dialogButtonState = WAITING_FOR_CONNECTION_STATE;
			dismissAllDialogs();
			showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
		}

		@Override
		public void differentConnectionEstablished(
				final boolean isDifferentConnectionEvent,
				final String prevConnID, final String currentConnID) {
			CustomChannelBrowserActivity.this.currentConnID = currentConnID;
			// The roaming preference decides the outcome: when it is set, the user is told to exit
			// or open settings; otherwise only a notice is shown.
			final boolean isStopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(CustomChannelBrowserActivity.this);
			dismissAllDialogs();
			if (isStopJalrevikRoaming) {
				dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
				showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
			} else {
				dialogButtonState = STANDARD_BUTTON_STATE;
				showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
			}
		}

		@Override
		public void waitingForConnectionTimeout() {
			// A wait that times out closes the app through HomeActivity without showing a dialog.
			final Intent intent = new Intent(CustomChannelBrowserActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("exitAppFlag", true);
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

		@Override
		public void onOkButtonClick() {
			dismissAllDialogs();
			final Intent intent = new Intent(CustomChannelBrowserActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// OK on the exit-app or waiting dialog asks HomeActivity to exit; OK on any other
			// dialog asks it to reset.
			switch (dialogButtonState) {
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				intent.putExtra("exitAppFlag", true);
				break;
			case WAITING_FOR_CONNECTION_STATE:
				intent.putExtra("exitAppFlag", true);
				break;
			default:
				intent.putExtra("resetAppFlag", true);
				break;
			}
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

		@Override
		public void onCancelButtonClick() {
			dismissAllDialogs();
			// The second button opens settings only from the exit-app dialog; in every other state
			// it just closes the dialogs and the user stays here.
			switch (dialogButtonState) {
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				handleSettings();
				break;
			default:
				break;
			}
		}

		@Override
		public void onCancel() {
			dismissAllDialogs();
			final Intent intent = new Intent(CustomChannelBrowserActivity.this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Every state, including the default, leads to a reset when the dialog is cancelled.
			switch (dialogButtonState) {
			case DIFFERENT_CONNECTION_EXIT_APP_STATE:
				intent.putExtra("resetAppFlag", true);
				break;
			case WAITING_FOR_CONNECTION_STATE:
				intent.putExtra("resetAppFlag", true);
				break;
			default:
				intent.putExtra("resetAppFlag", true);
				break;
			}
			startActivity(intent);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

		/**
		 * Only flagged dialogs are touched, so calling this when no dialog is up does nothing.
		 */
		private void dismissAllDialogs() {
			if (isWaitingForConnectionDialogShowing) {
				// The waiting dialog is removed rather than dismissed, so the next showing builds
				// a new one through onCreateDialog.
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
