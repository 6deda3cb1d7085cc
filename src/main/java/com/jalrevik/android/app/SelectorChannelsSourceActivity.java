/*
 * Shows the channels offered by a source and lets a signed-in user install or uninstall each one
 * with a checkbox. When credentials are not yet validated, login and registration forms are shown
 * first. A ViewFlipper switches between the channel list, an info page and those forms. Login,
 * registration, fetching, installing and uninstalling each run as a ThreadedTask whose inner
 * listener class shows a progress dialog before the call, then dismisses it and updates
 * preferences, the list or an error dialog. Only one task is tracked at a time; a running task is
 * handed across configuration changes and reattached in onCreate, while the list and the selected
 * channel are saved in the instance state bundle.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalrevik.android.app.conf.I18N;
import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.FetchSourceChannelsThreadedTask;
import com.jalrevik.android.app.task.impl.InstallChannelThreadedTask;
import com.jalrevik.android.app.task.impl.LoginThreadedTask;
import com.jalrevik.android.app.task.impl.RegisterThreadedTask;
import com.jalrevik.android.app.task.impl.UninstallChannelThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.ChannelArrayAdapter;
import com.jalrevik.android.app.ui.impl.SourceChannelArrayAdapter;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.app.util.ValidationUtils;
import com.jalrevik.android.rpc.jalrevik.Channel;
import com.jalrevik.android.rpc.jalrevik.User;

import java.util.ArrayList;

public final class SelectorChannelsSourceActivity extends ListActivity {

	/**
	 * Ids for the managed dialogs passed to showDialog. The progress ids are shown by a task
	 * listener's onPreExecuteTask and removed in its onPostExecuteTask. The error dialogs whose
	 * text varies get their message reapplied in onPrepareDialog.
	 */
	private static final int FATAL_ERROR_DIALOG_ID = 1;
	private static final int INVALID_USER_INPUT_DIALOG_ID = 2;
	private static final int LOGIN_DIALOG_ID = 3;
	private static final int LOGIN_ERROR_DIALOG_ID = 4;
	private static final int REGISTER_DIALOG_ID = 5;
	private static final int REGISTER_CONFIRMATION_DIALOG_ID = 6;
	private static final int REGISTER_ERROR_DIALOG_ID = 7;
	private static final int FETCH_SOURCE_CHANNELS_DIALOG_ID = 8;
	private static final int FETCH_SOURCE_CHANNELS_ERROR_DIALOG_ID = 9;
	private static final int CHANNEL_CONFIGURATION_ERROR_DIALOG_ID = 10;
	private static final int INSTALL_CHANNEL_DIALOG_ID = 11;
	private static final int INSTALL_CHANNEL_ERROR_DIALOG_ID = 12;
	private static final int UNINSTALL_CHANNEL_DIALOG_ID = 13;
	private static final int UNINSTALL_CHANNEL_ERROR_DIALOG_ID = 14;

	/**
	 * Child positions in the ViewFlipper. Main and info come from the layout. Login and register
	 * exist only while credentials are not validated: initUI inserts them and
	 * removeLoginRegisterViews drops them, so indices 2 and 3 are invalid once the user is signed
	 * in.
	 */
	private static final int MAIN_VIEW_INDEX = 0;
	private static final int INFO_VIEW_INDEX = 1;
	private static final int LOGIN_VIEW_INDEX = 2;
	private static final int REGISTER_VIEW_INDEX = 3;

	/**
	 * Cleared after the first onStart or when state is restored. The automatic refresh therefore
	 * runs at most once per fresh instance, and a recreated activity keeps its saved list instead
	 * of refetching.
	 */
	private boolean isFirstStart = true;
	/**
	 * Backing data for the adapter; it is saved as a Serializable in onSaveInstanceState and read
	 * back by reInitState.
	 */
	private ArrayList<Channel> listData;
	private SourceChannelArrayAdapter listAdapter;
	private CoreManager coreManager;
	private JalrevikServiceManager jalrevikServiceManager;
	private ImageCache imageCache;
	/**
	 * Texts read by onCreateDialog and onPrepareDialog; each is set just before the matching
	 * showDialog call.
	 */
	private String userInputErrorDialogText;
	private String loginErrorMessage;
	private String registerErrorMessage;
	/**
	 * The single task in flight and its listener. Starting any new action overwrites both, and the
	 * listeners check the dialog flag through currentTaskListener.
	 */
	private ThreadedTaskListener currentTaskListener;
	private ThreadedTask currentThreadedTask;
	private ViewFlipper viewFlipper;
	/**
	 * Channel whose configuration, install or uninstall is pending. The task listeners flip its
	 * selected flag on completion, and onActivityResult installs it.
	 */
	private Channel currentChannel;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.selector_channels_source);

		// A task still running when the previous instance was destroyed for a configuration change
		// arrives here. A fresh listener of the matching type is attached so its result reaches
		// this instance.
		Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
		if (lastNonConfigurationInstance != null
				&& lastNonConfigurationInstance instanceof ThreadedTask) {
			currentThreadedTask = (ThreadedTask) lastNonConfigurationInstance;
			if (currentThreadedTask instanceof LoginThreadedTask) {
				currentTaskListener = new LoginTaskListener();
			} else if (currentThreadedTask instanceof RegisterThreadedTask) {
				currentTaskListener = new RegisterTaskListener();
			} else if (currentThreadedTask instanceof FetchSourceChannelsThreadedTask) {
				currentTaskListener = new FetchSourceChannelsTaskListener();
			} else if (currentThreadedTask instanceof InstallChannelThreadedTask) {
				currentTaskListener = new InstallChannelTaskListener();
			} else if (currentThreadedTask instanceof UninstallChannelThreadedTask) {
				currentTaskListener = new UninstallChannelTaskListener();
			}
			// The progress dialog was up before the change and is restored by the framework, so
			// the new listener is told to remove it on completion.
			currentTaskListener.setDialogVisible(true);
			currentThreadedTask.setListener(currentTaskListener);
		}

		// Saved state is tried first. If there is no bundle or it lacks the list, an empty list is
		// used instead. If that also fails, only the fatal dialog is shown and setup stops.
		boolean isStateInited = false;
		if (icicle != null) {
			try {
				reInitState(icicle);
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
				showDialog(FATAL_ERROR_DIALOG_ID);
				return;
			}
		}

		// The application object is the CoreManager. It supplies the service manager that every
		// task is executed with and the image cache used by the adapter.
		coreManager = (CoreManager) getApplication();
		jalrevikServiceManager = coreManager.getJalrevikServiceManager();
		imageCache = coreManager.getImageCache();

		// initListAdapter needs listData and imageCache set above. initUI sets viewFlipper, which
		// onResume, onKeyDown and the listeners read later.
		initListAdapter();
		initUI();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (isFirstStart) {
			// Refresh on first start if user is signed in
			if (PreferencesUtils.isCredentialsValidated(this)) {
				handleRefresh();
			}
			isFirstStart = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids here are matched in onMenuItemSelected; the refresh item, id 2, is also looked
		// up in onPrepareOptionsMenu.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.home_menu_item).setIcon(
				R.drawable.menu_home);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.refresh_menu_item).setIcon(
				R.drawable.menu_refresh);
		menu.add(Menu.NONE, 6, Menu.NONE, R.string.connections_menu_item)
				.setIcon(R.drawable.menu_connections);
		menu.add(Menu.NONE, 3, Menu.NONE, R.string.settings_menu_item)
				.setIcon(R.drawable.menu_preferences);
		menu.add(Menu.NONE, 7, Menu.NONE, R.string.about_menu_item).setIcon(
				R.drawable.menu_info);
		menu.add(Menu.NONE, 8, Menu.NONE, R.string.exit_menu_item).setIcon(
				R.drawable.menu_close);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case 1:
			handleHome();
			break;
		case 2:
			handleRefresh();
			break;
		case 6:
			handleConnections();
			break;
		case 3:
			handleSettings();
			break;
		case 7:
			handleAbout();
			break;
		case 8:
			handleExit();
			break;
		default:
			retVal = super.onMenuItemSelected(featureId, item);
			break;
		}
		return retVal;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Runs each time the menu opens: fetching channels needs a signed-in user, so Refresh
		// stays disabled until credentials are validated.
		MenuItem refreshMenuItem = menu.findItem(2);
		if (!PreferencesUtils.isCredentialsValidated(this)) {
			refreshMenuItem.setEnabled(false);
		} else {
			refreshMenuItem.setEnabled(true);
		}

		return true;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only an unfinished task is retained. Clearing its listener stops callbacks into this
		// dying instance until the next onCreate attaches a new one. A completed or absent task
		// yields null, so nothing is reattached.
		Object result = null;
		if (currentThreadedTask != null && !currentThreadedTask.isCompleted()) {
			currentThreadedTask.setListener(null);
			result = currentThreadedTask;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		// Back on the info page returns to the main list instead of leaving. Any other key, or
		// Back on another view, gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && viewFlipper.getDisplayedChild() == INFO_VIEW_INDEX) {
			viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each id is built once, and the framework keeps the dialog until removeDialog is called.
		// Texts that change between showings are therefore also set in onPrepareDialog.
		Dialog dialog;
		switch (id) {
		case FATAL_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.fatal_error_dialog_text),
					getString(R.string.ok_button), true);
			break;
		case INVALID_USER_INPUT_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this, userInputErrorDialogText,
					getString(R.string.ok_button), false);
			break;
		case LOGIN_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.login_dialog_text));
			break;
		case LOGIN_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this, loginErrorMessage,
					getString(R.string.ok_button), false);
			break;
		case REGISTER_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.register_dialog_text));
			break;
		case REGISTER_CONFIRMATION_DIALOG_ID:
			// Confirmation shown after a successful registration; its listener removes the forms
			// and refreshes when OK is pressed.
			dialog = DialogUtils.generateCustomAlertDialog(this, 2,
					new RegisterConfirmationDialogListener(),
					getString(R.string.register_confirmation_dialog_text),
					getString(R.string.ok_button));
			break;
		case REGISTER_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this, registerErrorMessage,
					getString(R.string.ok_button), false);
			break;
		case FETCH_SOURCE_CHANNELS_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.fetch_source_channels_dialog_text));
			break;
		case FETCH_SOURCE_CHANNELS_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.fetch_source_channels_error_dialog_text),
					getString(R.string.ok_button), false);
			break;
		case CHANNEL_CONFIGURATION_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.channel_configuration_error_dialog_text),
					getString(R.string.ok_button), false);
			break;
		case INSTALL_CHANNEL_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.install_channel_dialog_text));
			break;
		case INSTALL_CHANNEL_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.install_channel_error_dialog_text),
					getString(R.string.ok_button), false);
			break;
		case UNINSTALL_CHANNEL_DIALOG_ID:
			dialog = DialogUtils.generateProgressDialog(this,
					getString(R.string.default_info_dialog_title),
					getString(R.string.uninstall_channel_dialog_text));
			break;
		case UNINSTALL_CHANNEL_ERROR_DIALOG_ID:
			dialog = DialogUtils.generateAlertDialog(this,
					getString(R.string.uninstall_channel_error_dialog_text),
					getString(R.string.ok_button), false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// A cached alert dialog keeps the message it was built with, so the current text is
		// reapplied before every showing.
		case INVALID_USER_INPUT_DIALOG_ID:
			((AlertDialog) dialog).setMessage(userInputErrorDialogText);
			break;
		case LOGIN_DIALOG_ID:
		case REGISTER_DIALOG_ID:
		case FETCH_SOURCE_CHANNELS_DIALOG_ID:
		case INSTALL_CHANNEL_DIALOG_ID:
		case UNINSTALL_CHANNEL_DIALOG_ID:
			// Marks the progress dialog as shown, so the listener's onPostExecuteTask knows to
			// remove it.
			currentTaskListener.setDialogVisible(true);
			break;
		case LOGIN_ERROR_DIALOG_ID:
			((AlertDialog) dialog).setMessage(loginErrorMessage);
			break;
		case REGISTER_ERROR_DIALOG_ID:
			((AlertDialog) dialog).setMessage(registerErrorMessage);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 9 comes from handleLaunchConfig. Results from the settings, connections and
		// about screens (codes 1, 2 and 10) are ignored.
		if (requestCode == 9) {
			if (resultCode == RESULT_OK) {
				// Configuration finished; install the channel unless it is already marked
				// selected.
				if (!currentChannel.isSelected()) {
					handleInstallChannel(currentChannel);
				} else {
					Log.i("Jalrevik-App",
							"SelectorChannelsSourceActivity.onActivityResult - channel already installed - do nothing");
				}
			} else {
				Log.i("Jalrevik-App",
						"SelectorChannelsSourceActivity.onActivityResult - user cancelled channel configuration screen (didn't press Finish)");
				// Configuration was abandoned, so the rows are redrawn from the channel data.
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Remove login view, changes may have occured to login configuration
		boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);
		// If credentials became validated while the login or register form is showing, both forms
		// are dropped and the list is shown.
		if (isCredentialsValidated
				&& (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX || viewFlipper
						.getDisplayedChild() == REGISTER_VIEW_INDEX)) {
			removeLoginRegisterViews();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// indexOf gives -1 when currentChannel is null or not in the list, and reInitState treats
		// any out-of-range index as no current channel. For example, with three channels and the
		// second one current, 1 is saved.
		icicle.putSerializable("listData", listData);
		icicle.putInt("currentChannelIndex", listData.indexOf(currentChannel));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Both a row tap and ticking its checkbox lead to handleLaunchConfig, so tapping a row
		// never uninstalls.
		Channel selectedChannel = listAdapter.getItem(position);
		handleLaunchConfig(selectedChannel);
	}

	private void handleLaunchConfig(Channel channel) {
		Log.d("Jalrevik-App", "SelectorChannelsSourceActivity.handleLaunchConfig - channel: " + channel);

		// A channel with a configuration URL must be configured first. The configuration activity
		// opens with request code 9, and installation waits for a RESULT_OK in onActivityResult.
		String configURL = channel.getConfigurationUrl();

		if (configURL == null) {
			// Channel doesn't have config URL - always deploy
			Log.e("Jalrevik-App",
					"SelectorChannelsSourceActivity.handleLaunchConfig - channel has no configuration URL jumping to install, channel: " + channel);
			handleInstallChannel(channel);
		} else {
			Log.d("Jalrevik-App",
					"SelectorChannelsSourceActivity.handleLaunchConfig - channel: " + channel + ", configURL: " + configURL);
			// Kept so onActivityResult knows which channel the result is for; it survives
			// recreation through its saved index.
			currentChannel = channel;
			Intent intent = new Intent(this, ChannelConfigurationActivity.class);
			intent.putExtra("channelConfigURL", configURL);
			startActivityForResult(intent, 9);
		}
	}

	private void handleInstallChannel(Channel channel) {
		Log.d("Jalrevik-App", "SelectorChannelsSourceActivity.handleInstallChannel - channel: " + channel);

		// Set before the task starts, because InstallChannelTaskListener updates this channel's
		// selected flag when the task completes.
		currentChannel = channel;
		currentTaskListener = new InstallChannelTaskListener();
		// Replaces any earlier task reference. The listener shows the progress dialog when the
		// task begins and treats an Exception result as failure.
		currentThreadedTask = new InstallChannelThreadedTask(currentTaskListener, 1);
		currentThreadedTask.execute(jalrevikServiceManager, channel);
	}

	private void handleUninstallChannel(Channel channel) {
		Log.d("Jalrevik-App", "SelectorChannelsSourceActivity.handleUninstallChannel - channel: " + channel);

		// Same pattern as install; on failure the listener sets the selected flag back to true.
		currentChannel = channel;
		currentTaskListener = new UninstallChannelTaskListener();
		currentThreadedTask = new UninstallChannelThreadedTask(currentTaskListener, 1);
		currentThreadedTask.execute(jalrevikServiceManager, channel);
	}

	private void handleHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity rather than stacking a new
		// one; this screen then finishes with RESULT_CANCELED.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void handleConnections() {
		Intent intent = new Intent(this, ConnectionsActivity.class);
		startActivityForResult(intent, 2);
	}

	private void handleRefresh() {
		currentTaskListener = new FetchSourceChannelsTaskListener();
		currentThreadedTask = new FetchSourceChannelsThreadedTask(currentTaskListener, 1);
		currentThreadedTask.execute(jalrevikServiceManager);
	}

	private void handleSettings() {
		Intent intent = new Intent(this, PreferencesActivity.class);
		startActivityForResult(intent, 1);
	}

	private void handleAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivityForResult(intent, 10);
	}

	private void handleExit() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// The exitAppFlag extra goes to HomeActivity. Excluding it from recents keeps the closing
		// task out of the recent list.
		intent.putExtra("exitAppFlag", true);
		startActivity(intent);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void handleLoginRegister() {
		viewFlipper.setDisplayedChild(REGISTER_VIEW_INDEX);
	}

	private void handleLoginLogin() {
		// Read the input fields
		EditText loginUsernameEditText = (EditText) findViewById(R.id.login_username_editText);
		String username = loginUsernameEditText.getText().toString().trim();
		EditText loginPasswordEditText = (EditText) findViewById(R.id.login_password_editText);
		String password = loginPasswordEditText.getText().toString().trim();

		// Validators return null when the value passes and a message otherwise. The first message
		// found is shown in the input error dialog and nothing is sent.
		String validateResult = ValidationUtils.validateUsername(this, username);
		if (validateResult != null) {
			userInputErrorDialogText = validateResult;
			showDialog(INVALID_USER_INPUT_DIALOG_ID);
		} else {
			validateResult = ValidationUtils.validatePassword(this, username, password);
			if (validateResult != null) {
				userInputErrorDialogText = validateResult;
				showDialog(INVALID_USER_INPUT_DIALOG_ID);
			} else {
				// Credentials are stored before the server check, so the fields are prefilled next
				// time even if login fails. Validation status is only set by LoginTaskListener on
				// success.
				PreferencesUtils.setUserName(this, username);
				PreferencesUtils.setPassword(this, password);

				currentTaskListener = new LoginTaskListener();
				currentThreadedTask = new LoginThreadedTask(currentTaskListener, 1);
				currentThreadedTask.execute(jalrevikServiceManager, username, password);
			}
		}
	}

	/**
	 * Cancelling login leaves the screen entirely, since the list needs a signed-in user.
	 */
	private void handleLoginCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void handleRegisterRegister() {
		// Read the input fields
		EditText registerEmailAddressEditText = (EditText) findViewById(R.id.register_emailAddress_editText);
		String emailAddress = registerEmailAddressEditText.getText().toString().trim();
		EditText registerUsernameEditText = (EditText) findViewById(R.id.register_username_editText);
		String username = registerUsernameEditText.getText().toString().trim();
		EditText registerPasswordEditText = (EditText) findViewById(R.id.register_password_editText);
		String password = registerPasswordEditText.getText().toString().trim();
		EditText registerPasswordRepeatEditText = (EditText) findViewById(R.id.register_password_repeat_editText);
		String passwordRepeat = registerPasswordRepeatEditText.getText().toString().trim();
		CheckBox optIn = (CheckBox) findViewById(R.id.marketing_optin);
		Boolean marketingOptIn = new Boolean(optIn.isChecked());

		// Validate, using the first error encountered
		String validateResult = ValidationUtils.validateEmailAddress(this, emailAddress);
		if (validateResult != null) {
			userInputErrorDialogText = validateResult;
			showDialog(INVALID_USER_INPUT_DIALOG_ID);
		} else {
			validateResult = ValidationUtils.validateUsername(this, username);
			if (validateResult != null) {
				userInputErrorDialogText = validateResult;
				showDialog(INVALID_USER_INPUT_DIALOG_ID);
			} else {
				validateResult = ValidationUtils.validatePassword(this, username, password,
						passwordRepeat);
				if (validateResult != null) {
					userInputErrorDialogText = validateResult;
					showDialog(INVALID_USER_INPUT_DIALOG_ID);
				} else {
					// Stored before the request so the forms keep these values if registration
					// fails. Credentials are marked validated only by RegisterTaskListener.
					PreferencesUtils.setUserName(this, username);
					PreferencesUtils.setPassword(this, password);
					PreferencesUtils.setEmailAddress(this, emailAddress);

					currentTaskListener = new RegisterTaskListener();
					currentThreadedTask = new RegisterThreadedTask(currentTaskListener, 1);
					currentThreadedTask.execute(jalrevikServiceManager, username, password,
							emailAddress, marketingOptIn);
				}
			}
		}
	}

	private void handleRegisterCancel() {
		// Cancelling registration returns to the login form instead of leaving the screen.
		viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
	}

	private void removeLoginRegisterViews() {
		// Both forms are removed at LOGIN_VIEW_INDEX: after the login view at 2 goes, the register
		// view shifts from 3 to 2, so the second call removes it. The main view is shown first so
		// the displayed child is never a removed one. The guard makes a second call do nothing
		// once the forms are gone.
		if (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX
				|| viewFlipper.getDisplayedChild() == REGISTER_VIEW_INDEX) {
			// remove login/register views
			viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
			viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
			viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
		}
	}

	private void initState() throws Exception {
		// Fresh start: an empty list, filled later by FetchSourceChannelsTaskListener.
		listData = new ArrayList<Channel>();
	}

	@SuppressWarnings("unchecked")
	private void reInitState(Bundle icicle) throws Exception {
		// Throwing here makes onCreate fall back to initState.
		if (!icicle.containsKey("listData")) {
			throw new Exception("Saved state missing: listData");
		}

		listData = (ArrayList<Channel>) icicle.getSerializable("listData");
		int currentChannelIndex = icicle.getInt("currentChannelIndex", -1);
		// An index of -1 (the default) or one beyond the restored list leaves currentChannel null.
		if (currentChannelIndex >= 0 && currentChannelIndex < listData.size()) {
			currentChannel = listData.get(currentChannelIndex);
		}
		// A restored activity already has its list, so onStart must not refetch.
		isFirstStart = false;
	}

	private void initListAdapter() {
		listAdapter = new SourceChannelArrayAdapter(this, listData,
			new ChannelArrayAdapter.ChannelCheckBoxClickListener() {
	
			// Ticking a box goes through configuration and then install; unticking uninstalls at
			// once.
			public void handleChannelChangeState(Channel channel, boolean newState) {
				if (newState) {
					handleLaunchConfig(channel);
				} else {
					handleUninstallChannel(channel);
				}
			}
		}, imageCache);
		setListAdapter(listAdapter);
	}

	private void initUI() {
		viewFlipper = (ViewFlipper) findViewById(R.id.selector_channels_source_switcher);

		// Only add login/register views if not already logged in.
		boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);
		if (!isCredentialsValidated) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View loginView = inflater.inflate(R.layout.login, null);
			// Inserted at index 2 and made visible, so a signed-out user sees the login form
			// first; the register form follows at 3.
			viewFlipper.addView(loginView, LOGIN_VIEW_INDEX);
			viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);

			View registerView = inflater.inflate(R.layout.register, null);
			viewFlipper.addView(registerView, REGISTER_VIEW_INDEX);

			// Two anchors are built from string resources and substituted for the ${1} and ${2}
			// placeholders in the register text. LinkMovementMethod makes those links respond to
			// taps.
			String jalrevikURLHtml = "<a href=\""
				+ getString(R.string.jalrevik_url) + "\">"
				+ getString(R.string.jalrevik_url_desc) + "</a>";
			String jalrevikPrivacyURLHtml = "<a href=\""
				+ getString(R.string.jalrevik_privacy_url) + "\">"
				+ getString(R.string.jalrevik_privacy_url_desc) + "</a>";

			String text = getString(R.string.register_text1);
			text = text.replace("${1}", jalrevikURLHtml);
			text = text.replace("${2}", jalrevikPrivacyURLHtml);

			TextView registerTextView = (TextView) findViewById(R.id.register_text1);
			registerTextView.setText(Html.fromHtml(text));
			registerTextView.setMovementMethod(LinkMovementMethod.getInstance());

			// Fill credential data
			String username = PreferencesUtils.getUserName(this);
			if (username != null) {
				EditText loginUsernameEditText = (EditText) findViewById(R.id.login_username_editText);
				loginUsernameEditText.setText(username);
				EditText registerUsernameEditText = (EditText) findViewById(R.id.register_username_editText);
				registerUsernameEditText.setText(username);
			}
			// The saved password fills both register password fields, so the two entries match.
			String password = PreferencesUtils.getPassword(this);
			if (password != null) {
				EditText loginPasswordEditText = (EditText) findViewById(R.id.login_password_editText);
				loginPasswordEditText.setText(password);
				EditText registerPasswordEditText = (EditText) findViewById(R.id.register_password_editText);
				registerPasswordEditText.setText(password);
				EditText registerPasswordRepeatEditText = (EditText) findViewById(R.id.register_password_repeat_editText);
				registerPasswordRepeatEditText.setText(password);
			}
			String emailAddress = PreferencesUtils.getEmailAddress(this);
			if (emailAddress != null) {
				EditText emailPasswordEditText = (EditText) findViewById(R.id.register_emailAddress_editText);
				emailPasswordEditText.setText(emailAddress);
			}

			// Login views
			Button loginRegisterButton = (Button) findViewById(R.id.login_registerButton);
			loginRegisterButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					handleLoginRegister();
				}
			});
			Button loginLoginButton = (Button) findViewById(R.id.login_loginButton);
			loginLoginButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					handleLoginLogin();
				}
			});
			Button loginCancelButton = (Button) findViewById(R.id.login_cancelButton);
			loginCancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					handleLoginCancel();
				}
			});
			// Register views
			Button registerRegisterButton = (Button) findViewById(R.id.register_registerButton);
			registerRegisterButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					handleRegisterRegister();
				}
			});
			Button registerCancelButton = (Button) findViewById(R.id.register_cancelButton);
			registerCancelButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					handleRegisterCancel();
				}
			});
		}

		// Info view
		View view = findViewById(R.id.selector_channels_source_info);
		// Tapping the info area flips to the info page; onKeyDown flips back on Back.
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				viewFlipper.setDisplayedChild(INFO_VIEW_INDEX);
			}
		});
		WebView webView = (WebView) findViewById(R.id.selector_channels_source_webview);
		webView.setBackgroundColor(Color.BLACK);
		// The page address comes from I18N and is loaded on a black background.
		webView.loadUrl(I18N.get(I18N.Tokens.selector_channels_source_info_url));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs the login flow: a progress dialog while the task runs, then either an error dialog or a
	 * signed-in state with the channel list fetched.
	 */
	class LoginTaskListener extends ThreadedTaskListener {

		@Override
		public void onPreExecuteTask(Object... objects) {
			showDialog(LOGIN_DIALOG_ID);
		}

		@Override
		public void onPostExecuteTask(Object result) {
			// The dialog is removed only when currentTaskListener marks it visible.
			if (currentTaskListener.isDialogVisible()) {
				removeDialog(LOGIN_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred logging in", e);
				// Reset first so a message from an earlier failure is not reused. The cause's
				// message is preferred, with the generic text when there is no cause or it has no
				// message.
				loginErrorMessage = null;
				if (e.getCause() != null) {
					loginErrorMessage = e.getCause().getMessage();
				}
				if (loginErrorMessage == null) {
					loginErrorMessage = getString(R.string.login_error_dialog_text);
				}
				showDialog(LOGIN_ERROR_DIALOG_ID);
			} else {
				// Any non-Exception result is taken as the User. Null means no user came back and
				// is shown as a generic login failure.
				User user = (User) result;
				if (user != null) {
					PreferencesUtils.setUserName(SelectorChannelsSourceActivity.this, user
							.getUserName());
					PreferencesUtils.setFirstName(SelectorChannelsSourceActivity.this, user
							.getFirstName());
					PreferencesUtils.setLastName(SelectorChannelsSourceActivity.this, user
							.getLastName());
					// This flag hides the login views in initUI and onResume and enables Refresh
					// in the menu.
					PreferencesUtils.setCredentialsValidated(SelectorChannelsSourceActivity.this,
							true);
					// Remove login/register views
					removeLoginRegisterViews();
					// Fetch the source channels now that logged in
					handleRefresh();
				} else {
					loginErrorMessage = getString(R.string.login_error_dialog_text);
					showDialog(LOGIN_ERROR_DIALOG_ID);
				}
			}
		}
	}

	class RegisterTaskListener extends ThreadedTaskListener {

		@Override
		public void onPreExecuteTask(Object... objects) {
			showDialog(REGISTER_DIALOG_ID);
		}

		@Override
		public void onPostExecuteTask(Object result) {
			if (currentTaskListener.isDialogVisible()) {
				removeDialog(REGISTER_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			// Same error handling as login: the cause's message if present, otherwise the generic
			// registration text.
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred registering", e);
				registerErrorMessage = null;
				if (e.getCause() != null) {
					registerErrorMessage = e.getCause().getMessage();
				}
				if (registerErrorMessage == null) {
					registerErrorMessage = getString(R.string.register_error_dialog_text);
				}
				showDialog(REGISTER_ERROR_DIALOG_ID);
			} else {
				User user = (User) result;
				// Success marks the credentials validated but leaves the forms in place. The
				// confirmation dialog's OK removes them and refreshes.
				if (user != null) {
					PreferencesUtils.setCredentialsValidated(SelectorChannelsSourceActivity.this,
							true);
					// Display registered dialog
					showDialog(REGISTER_CONFIRMATION_DIALOG_ID);
				} else {
					registerErrorMessage = getString(R.string.register_error_dialog_text);
					showDialog(REGISTER_ERROR_DIALOG_ID);
				}
			}
		}
	}

	/**
	 * Handles only OK; both cancel callbacks throw UnsupportedOperationException.
	 */
	class RegisterConfirmationDialogListener implements CustomDialogListener {

		public void onOkButtonClick() {
			// Remove login and register views now that registered
			removeLoginRegisterViews();
			// Fetch the source channels now that registered
			handleRefresh();
		}

		public void onCancel() {
			throw new UnsupportedOperationException("Not supported");
		}

		public void onCancelButtonClick() {
			throw new UnsupportedOperationException("Not supported");
		}
	}

	class FetchSourceChannelsTaskListener extends ThreadedTaskListener {

		@Override
		public void onPreExecuteTask(Object... objects) {
			showDialog(FETCH_SOURCE_CHANNELS_DIALOG_ID);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onPostExecuteTask(Object result) {
			if (currentTaskListener.isDialogVisible()) {
				removeDialog(FETCH_SOURCE_CHANNELS_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred fetching the source channels", e);
				showDialog(FETCH_SOURCE_CHANNELS_ERROR_DIALOG_ID);
			} else {
				// The adapter's contents are replaced entirely. A null result leaves the list
				// empty rather than keeping the old channels.
				ArrayList<Channel> sourceChannels = (ArrayList<Channel>) result;
				listAdapter.clear();
				if (sourceChannels != null) {
					for (Channel sourceChannel : sourceChannels) {
						listAdapter.add(sourceChannel);
					}
				} else {
					Log.i("Jalrevik-App", "FetchSourceChannelsTaskListener.onPostExecuteTask - no source channels returned");
				}
			}
		}
	}

	class InstallChannelTaskListener extends ThreadedTaskListener {

		@Override
		public void onPreExecuteTask(Object... objects) {
			showDialog(INSTALL_CHANNEL_DIALOG_ID);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onPostExecuteTask(Object result) {
			if (currentTaskListener.isDialogVisible()) {
				removeDialog(INSTALL_CHANNEL_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred installing the channel", e);
				// A failed install clears the selected flag again and redraws, so the ticked box
				// reverts before the error dialog appears.
				currentChannel.setSelected(false);
				listAdapter.notifyDataSetChanged();

				showDialog(INSTALL_CHANNEL_ERROR_DIALOG_ID);
			} else {
				// Success keeps the channel selected and confirms with a short toast.
				currentChannel.setSelected(true);
				listAdapter.notifyDataSetChanged();
				Toast toast = Toast.makeText(SelectorChannelsSourceActivity.this,
						getString(R.string.channel_installed_toast_text), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	class UninstallChannelTaskListener extends ThreadedTaskListener {

		@Override
		public void onPreExecuteTask(Object... objects) {
			showDialog(UNINSTALL_CHANNEL_DIALOG_ID);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onPostExecuteTask(Object result) {
			if (currentTaskListener.isDialogVisible()) {
				removeDialog(UNINSTALL_CHANNEL_DIALOG_ID);
				currentTaskListener.setDialogVisible(false);
			}
			if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				Log.e("Jalrevik-App", "An error occurred uninstalling the channel", e);
				// Inverse of install: a failed uninstall leaves the channel selected, and a
				// successful one clears it.
				currentChannel.setSelected(true);
				listAdapter.notifyDataSetChanged();

				showDialog(UNINSTALL_CHANNEL_ERROR_DIALOG_ID);
			} else {
				currentChannel.setSelected(false);
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
