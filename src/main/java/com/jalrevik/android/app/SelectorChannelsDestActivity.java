/*
 * Activity that lets a signed-in user choose destination channels: it fetches channels from the
 * service into a list, and ticking a row's checkbox opens that channel's configuration screen and
 * then installs it, while unticking uninstalls it. Until credentials are validated, login and
 * register pages are inserted into a ViewFlipper and shown in place of the list; a successful
 * login, or an accepted registration confirmation, removes them and triggers a fetch. All
 * background work goes through one ThreadedTask at a time, paired with an inner listener that
 * shows a progress dialog when the task starts and removes it when the task ends, then updates
 * preferences, the list or the current channel. That task/listener pair, the list data and the
 * channel being worked on survive a configuration change: the task is retained through
 * onRetainNonConfigurationInstance, and the rest is restored from the saved-state Bundle.
 */
package com.jalrevik.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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
import com.jalrevik.android.app.task.impl.FetchDestChannelsThreadedTask;
import com.jalrevik.android.app.task.impl.InstallChannelThreadedTask;
import com.jalrevik.android.app.task.impl.LoginThreadedTask;
import com.jalrevik.android.app.task.impl.RegisterThreadedTask;
import com.jalrevik.android.app.task.impl.UninstallChannelThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.ChannelArrayAdapter;
import com.jalrevik.android.app.ui.impl.DestChannelArrayAdapter;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.app.util.ValidationUtils;
import com.jalrevik.android.rpc.jalrevik.Channel;
import com.jalrevik.android.rpc.jalrevik.User;

import java.util.ArrayList;

/**
 * List screen backed by listData through a DestChannelArrayAdapter, with a ViewFlipper holding the
 * main, info and, before login, the login and register pages.
 */
public final class SelectorChannelsDestActivity extends ListActivity
{

    /**
     * Child positions inside the ViewFlipper. Main and info come from the layout; login and
     * register are inserted at 2 and 3 by initUI only while credentials are not validated, so
     * indexes 2 and 3 exist only in that state.
     */
    private static final int MAIN_VIEW_INDEX = 0;
    private static final int INFO_VIEW_INDEX = 1;
    private static final int LOGIN_VIEW_INDEX = 2;
    private static final int REGISTER_VIEW_INDEX = 3;
    /**
     * Ids for managed dialogs passed to showDialog and built in onCreateDialog; each progress id
     * has a matching error id used by the same task listener.
     */
    private static final int FATAL_ERROR_DIALOG_ID = 1;
    private static final int INVALID_USER_INPUT_DIALOG_ID = 2;
    private static final int LOGIN_DIALOG_ID = 3;
    private static final int LOGIN_ERROR_DIALOG_ID = 4;
    private static final int REGISTER_DIALOG_ID = 5;
    private static final int REGISTER_CONFIRMATION_DIALOG_ID = 6;
    private static final int REGISTER_ERROR_DIALOG_ID = 7;
    private static final int FETCH_DEST_CHANNELS_DIALOG_ID = 8;
    private static final int FETCH_DEST_CHANNELS_ERROR_DIALOG_ID = 9;
    private static final int CHANNEL_CONFIGURATION_ERROR_DIALOG_ID = 10;
    private static final int INSTALL_CHANNEL_DIALOG_ID = 11;
    private static final int INSTALL_CHANNEL_ERROR_DIALOG_ID = 12;
    private static final int UNINSTALL_CHANNEL_DIALOG_ID = 13;
    private static final int UNINSTALL_CHANNEL_ERROR_DIALOG_ID = 14;
    /**
     * Application object cast to CoreManager, source of the service manager and the image cache.
     */
    private CoreManager coreManager;
    private ImageCache imageCache;
    /**
     * Channels shown in the list; written to the saved-state Bundle so a recreated activity can
     * redisplay them without fetching again.
     */
    private ArrayList<Channel> listData;
    private DestChannelArrayAdapter listAdapter;
    private JalrevikServiceManager jalrevikServiceManager;
    private ViewFlipper viewFlipper;
    /**
     * The single background task being tracked. Each handle* method that starts work replaces this
     * and currentTaskListener together, so listeners read the flag of whichever listener is
     * current.
     */
    private ThreadedTask currentThreadedTask;
    private ThreadedTaskListener currentTaskListener;
    /**
     * Channel being configured, installed or uninstalled; result callbacks flip its selected flag,
     * so it must be set before the task or configuration screen starts.
     */
    private Channel currentChannel;
    /**
     * Message texts are kept in fields because a managed dialog is created once and then reused,
     * so onPrepareDialog must copy the latest text into it each time it is shown.
     */
    private String userInputErrorDialogText;
    private String loginErrorMessage;
    private String registerErrorMessage;
    /**
     * Cleared after the first onStart and by reInitState, so the automatic fetch happens at most
     * once per fresh instance.
     */
    private boolean isFirstStart = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The content view must be set before initUI looks up the flipper, buttons and edit texts
        // by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector_channels_dest);
        /*
         * If we have a threaded task restore it to currently executing
         * And re-attach it to the activity via the listener
         */
        final Object existingTask = getLastNonConfigurationInstance();
        // A task still running when the previous instance was torn down comes back here. Its old
        // listener was detached in onRetainNonConfigurationInstance, so a new listener of the
        // matching kind is created for this instance, picked by the task's class.
        if (existingTask != null && existingTask instanceof ThreadedTask) {
            this.currentThreadedTask = (ThreadedTask) existingTask;
            if (this.currentThreadedTask instanceof LoginThreadedTask) {
                this.currentTaskListener = new LoginTaskListener();
            } else if (this.currentThreadedTask instanceof RegisterThreadedTask) {
                this.currentTaskListener = new RegisterTaskListener();
            } else if (this.currentThreadedTask instanceof FetchDestChannelsThreadedTask) {
                this.currentTaskListener = new FetchDestChannelsTaskListener();
            } else if (this.currentThreadedTask instanceof InstallChannelThreadedTask) {
                this.currentTaskListener = new InstallChannelTaskListener();
            } else if (this.currentThreadedTask instanceof UninstallChannelThreadedTask) {
                this.currentTaskListener = new UninstallChannelTaskListener();
            }
            // The progress dialog from before the change is a managed dialog that the activity
            // shows again, so the flag is set to let onPostExecuteTask remove it when the task
            // finishes.
            this.currentTaskListener.setDialogVisible(true);
            this.currentThreadedTask.setListener(currentTaskListener);
        }
        /*
         * Load the saved activity state
         */
        boolean isStateInited = false;
        // A failed restore is only logged; isStateInited stays false and the state is rebuilt
        // empty below.
        if (savedInstanceState != null) {
            try {
                reInitState(savedInstanceState);
                isStateInited = true;
            } catch (final Exception e) {
                Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }

        /*
         * If we failed to load the saved activity state init the activity anew
         */
        if (!isStateInited) {
            // Without list data the screen cannot work, so a failure here shows the fatal dialog
            // and returns before the adapter and UI are set up.
            try {
                initState();
            } catch (final Exception e) {
                Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
                showDialog(FATAL_ERROR_DIALOG_ID);
                return;
            }
        }
        /*
         * Initialise the Service Manager and the image cache
         */
        this.coreManager = (CoreManager) getApplication();
        this.jalrevikServiceManager = coreManager.getJalrevikServiceManager();
        this.imageCache = coreManager.getImageCache();
        /*
         * Initialise the ArrayAdapter that will provide the view for
         * each ArrayList item displayed on the ListView
         */
        initListAdapter();
        /*
         * Initialise the user interface
         */
        initUI();
    }

    /**
     * Fetches channels automatically only for a fresh instance whose user has already logged in; a
     * restored instance skips this because reInitState cleared isFirstStart and the saved list is
     * reused.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isFirstStart) {
            /*
             * Refresh the screen if the user has already logged in
             */
            if (PreferencesUtils.isCredentialsValidated(this)) {
                handleRefresh();
            }
            isFirstStart = false;
        }
    }

    /**
     * Item ids 1, 2, 6, 3, 7 and 8 are the values matched in onMenuItemSelected, and id 2 is the
     * one onPrepareOptionsMenu looks up to toggle refresh.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.home_menu_item).setIcon(R.drawable.menu_home);

        menu.add(0, 2, 0, R.string.refresh_menu_item).setIcon(R.drawable.menu_refresh);

        menu.add(0, 6, 0, R.string.connections_menu_item).setIcon(R.drawable.menu_connections);

        menu.add(0, 3, 0, R.string.settings_menu_item).setIcon(R.drawable.menu_preferences);

        menu.add(0, 7, 0, R.string.about_menu_item).setIcon(R.drawable.menu_info);

        menu.add(0, 8, 0, R.string.exit_menu_item).setIcon(R.drawable.menu_close);

        return (true);
    }

    /**
     * Returns true for the ids handled here; any other id goes to the superclass and its answer is
     * returned.
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        boolean rc = true;
        switch (item.getItemId()) {
            case 1:
                handleHome();
                break;

            case 2:
                handleRefresh();
                break;

            case 3:
                handleSettings();
                break;

            case 6:
                handleConnections();
                break;

            case 7:
                handleAbout();
                break;

            case 8:
                handleExit();
                break;

            default:
                rc = super.onMenuItemSelected(featureId, item);
                break;
        }
        return (rc);
    }

    /**
     * Runs each time the menu is about to be shown, so refresh becomes available as soon as login
     * succeeds, without recreating the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem refreshMenuItem = menu.findItem(2);
        /*
         * Disable refresh if user has not logged in
         */
        if (!PreferencesUtils.isCredentialsValidated(this)) {
            refreshMenuItem.setEnabled(false);
        } else {
            refreshMenuItem.setEnabled(true);
        }
        return true;
    }

    /**
     * Hands only an unfinished task to the next instance; its listener is detached first because
     * that listener belongs to this activity, and onCreate attaches a fresh one. A finished or
     * absent task yields null, so nothing is rebound.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        final ThreadedTask task;
        if (this.currentThreadedTask != null && !this.currentThreadedTask.isCompleted()) {
            this.currentThreadedTask.setListener(null);
            task = this.currentThreadedTask;
        } else {
            task = null;
        }
        return (task);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean rc = true;
        // Back on the info page returns to the main page and consumes the key; on any other page
        // Back behaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.viewFlipper.getDisplayedChild() == INFO_VIEW_INDEX) {
            this.viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
        } else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    /**
     * Called once per id until removeDialog discards the dialog; progress dialogs are removed
     * after every task so they are rebuilt each time, while alert dialogs may be reused and get
     * their text refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {

            case FATAL_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fatal_error_dialog_text), getString(R.string.ok_button), true);
                break;
                
            case INVALID_USER_INPUT_DIALOG_ID:
                // Built with whatever userInputErrorDialogText holds at first show; later shows
                // replace the message in onPrepareDialog.
                dialog = DialogUtils.generateAlertDialog(this, this.userInputErrorDialogText, getString(R.string.ok_button), false);
                break;
            
            case LOGIN_DIALOG_ID:
                dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.login_dialog_text));
                break;
                
            case LOGIN_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, this.loginErrorMessage, getString(R.string.ok_button), false);
                break;
                
            // OK on this dialog, handled by RegisterConfirmationDialogListener, is what removes
            // the login and register pages and fetches channels after a registration.
            case REGISTER_CONFIRMATION_DIALOG_ID:
                dialog = DialogUtils.generateCustomAlertDialog(this,
                        2,
                        new RegisterConfirmationDialogListener(), 
                        getString(R.string.register_confirmation_dialog_text),
                        getString(R.string.ok_button));
                break;
                
            case REGISTER_DIALOG_ID:
                dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.register_dialog_text));
                break;
                
            case REGISTER_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, this.registerErrorMessage, getString(R.string.ok_button), false);
                break;

            case FETCH_DEST_CHANNELS_DIALOG_ID:
                dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.fetch_dest_channels_dialog_text));
                break;

            case FETCH_DEST_CHANNELS_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fetch_dest_channels_error_dialog_text), getString(R.string.ok_button), false);
                break;
                
            case CHANNEL_CONFIGURATION_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.channel_configuration_error_dialog_text), getString(R.string.ok_button), false);
                break;
                
            case INSTALL_CHANNEL_DIALOG_ID:
                dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.install_channel_dialog_text));
                break;

            case INSTALL_CHANNEL_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.install_channel_error_dialog_text), getString(R.string.ok_button), false);
                break;
                
            case UNINSTALL_CHANNEL_DIALOG_ID:
                dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.uninstall_channel_dialog_text));
                break;

            case UNINSTALL_CHANNEL_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.uninstall_channel_error_dialog_text), getString(R.string.ok_button), false);
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before every show of a dialog, including reuse of a cached one.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // Any progress dialog being shown marks the current listener so its onPostExecuteTask
            // knows to remove the dialog.
            case FETCH_DEST_CHANNELS_DIALOG_ID:
            case LOGIN_DIALOG_ID:
            case INSTALL_CHANNEL_DIALOG_ID:
            case UNINSTALL_CHANNEL_DIALOG_ID:
            case REGISTER_DIALOG_ID:
                this.currentTaskListener.setDialogVisible(true);
                break;

            // Alert dialogs keep their first message when reused, so the latest text from the
            // matching field is set here.
            case INVALID_USER_INPUT_DIALOG_ID:
                ((AlertDialog) dialog).setMessage(this.userInputErrorDialogText);
                break;

            case LOGIN_ERROR_DIALOG_ID:
                ((AlertDialog) dialog).setMessage(this.loginErrorMessage);
                break;

            case REGISTER_ERROR_DIALOG_ID:
                ((AlertDialog) dialog).setMessage(this.registerErrorMessage);
                break;
        }
    }

    /**
     * Request code 9 is the one handleLaunchConfig uses for the configuration screen; results for
     * other request codes are not acted on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9) {
            // Installs only when configuration finished with RESULT_OK and the channel is not yet
            // selected; a channel already marked selected needs no install call.
            if (resultCode == RESULT_OK) {
                if (!currentChannel.isSelected()) {
                    handleInstallChannel(currentChannel);
                } else {
                    Log.i("Jalrevik-App", "SelectorChannelsDestActivity.onActivityResult - channel already installed - do nothing");
                }
            } else {
                // The channel's selected flag was never changed, so refreshing the adapter redraws
                // the row from unchanged data.
                Log.i("Jalrevik-App", "SelectorChannelsDestActivity.onActivityResult - user cancelled channel configuration screen (didn't press Finish)");
                /* Make sure the user doesn't see a check box in this case */
                this.listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Credentials can become validated while another screen is in front, so this check runs on
        // every resume.
        boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);

        /*
         * Hide the login register views once the user has logged in
         */
        if (isCredentialsValidated && (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX || viewFlipper.getDisplayedChild() == REGISTER_VIEW_INDEX)) {
            removeLoginRegisterViews();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * indexOf gives -1 when currentChannel is null or not in the list, which reInitState treats as
     * no current channel. Example: saving with currentChannel at position 3 of 5 channels stores
     * 3, and restoring picks listData.get(3) again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("listData", this.listData);
        outState.putInt("currentChannelIndex", this.listData.indexOf(this.currentChannel));
    }

    /**
     * Tapping a row starts the same configure-then-install path as ticking its checkbox.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final Channel selectedChannel = listAdapter.getItem(position);
        handleLaunchConfig(selectedChannel);
    }

    /**
     * A channel without a configuration URL is installed straight away; otherwise it is remembered
     * in currentChannel and ChannelConfigurationActivity opens with request code 9, and
     * onActivityResult installs it only if that screen returns RESULT_OK.
     */
    private void handleLaunchConfig(final Channel channel) {
        Log.d("Jalrevik-App", "SelectorChannelsDestActivity.handleLaunchConfig - channel: " + channel);
        String configURL = channel.getConfigurationUrl();
        if (configURL == null) {
            Log.e("Jalrevik-App", "SelectorChannelsDestActivity.handleLaunchConfig - channel has no configuration URL jumping to install, channel: " + channel);
            handleInstallChannel(channel);
        } else {
            Log.d("Jalrevik-App", "SelectorChannelsDestActivity.handleLaunchConfig - channel: " + channel + ", configURL: " + configURL);
            currentChannel = channel;
            final Intent intent = new Intent(this, ChannelConfigurationActivity.class);
            intent.putExtra("channelConfigURL", configURL);
            startActivityForResult(intent, 9);
        }
    }

    /**
     * Setting currentChannel first lets InstallChannelTaskListener mark it selected on success or
     * unselected on failure.
     */
    private void handleInstallChannel(final Channel channel) {
        Log.d("Jalrevik-App", "SelectorChannelsDestActivity.handleInstallChannel - channel: " + channel);
        currentChannel = channel;
        currentTaskListener = new InstallChannelTaskListener();
        currentThreadedTask = new InstallChannelThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager, channel);
    }

    /**
     * Mirror of handleInstallChannel: the listener restores the selected flag on failure and
     * clears it on success.
     */
    private void handleUninstallChannel(final Channel channel) {
        Log.d("Jalrevik-App", "SelectorChannelsDestActivity.handleUninstallChannel - channel: " + channel);
        currentChannel = channel;
        currentTaskListener = new UninstallChannelTaskListener();
        currentThreadedTask = new UninstallChannelThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager, channel);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity instead of stacking a new
     * one; this activity then finishes with result 0.
     */
    private void handleHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        setResult(0);
        finish();
    }

    /**
     * Started with request code 2; onActivityResult does nothing for it.
     */
    private void handleConnections() {
        final Intent intent = new Intent(this, ConnectionsActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Starts a fetch whose listener clears the adapter and refills it from the result; it needs
     * jalrevikServiceManager to be set, which onCreate does before onStart calls this.
     */
    private void handleRefresh() {
        currentTaskListener = new FetchDestChannelsTaskListener();
        currentThreadedTask = new FetchDestChannelsThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager);
    }

    /**
     * Started with request code 1, which onActivityResult ignores.
     */
    private void handleSettings() {
        final Intent intent = new Intent(this, PreferencesActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Started with request code 10, which onActivityResult ignores.
     */
    private void handleAbout() {
        final Intent intent = new Intent(this, AboutActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Returns to HomeActivity with an exitAppFlag extra for it to read, keeps that launch out of
     * recents, and finishes this activity with result 0.
     */
    private void handleExit() {
        final Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("exitAppFlag", true);
        startActivity(intent);
        setResult(0);
        finish();
    }

    /**
     * The register page sits at index 3, right after the login page.
     */
    private void handleLoginRegister() {
        viewFlipper.setDisplayedChild(REGISTER_VIEW_INDEX);
    }

    /**
     * Input is trimmed, then the username is checked before the password; the first non-null
     * message from ValidationUtils is shown and stops the login.
     */
    private void handleLoginLogin() {
        final EditText loginUsernameEditText = (EditText) findViewById(R.id.login_username_editText);
        final String username = loginUsernameEditText.getText().toString().trim();
        final EditText loginPasswordEditText = (EditText) findViewById(R.id.login_password_editText);
        final String password = loginPasswordEditText.getText().toString().trim();
        String validateResult = ValidationUtils.validateUsername(this, username);
        if (validateResult != null) {
            this.userInputErrorDialogText = validateResult;
            showDialog(SelectorChannelsDestActivity.INVALID_USER_INPUT_DIALOG_ID);
        } else {
            validateResult = ValidationUtils.validatePassword(this, username, password);
            if (validateResult != null) {
                this.userInputErrorDialogText = validateResult;
                showDialog(SelectorChannelsDestActivity.INVALID_USER_INPUT_DIALOG_ID);
            } else {
                // Username and password are stored before the login runs, so initUI can prefill
                // them on a later visit even if this login fails.
                PreferencesUtils.setUserName(this, username);
                PreferencesUtils.setPassword(this, password);
                currentTaskListener = new LoginTaskListener();
                currentThreadedTask = new LoginThreadedTask(currentTaskListener, 1);
                currentThreadedTask.execute(jalrevikServiceManager, username, password);
            }
        }
    }

    /**
     * Leaving from the login page closes the whole screen, since the list is unusable without
     * credentials.
     */
    private void handleLoginCancel() {
        setResult(0);
        finish();
    }

    /**
     * Checks run in the order email, username, then password with its repeat; only the first
     * failing check's message is shown.
     */
    private void handleRegisterRegister() {
        final EditText registerEmailAddressEditText = (EditText) findViewById(R.id.register_emailAddress_editText);
        final String emailAddress = registerEmailAddressEditText.getText().toString().trim();
        final EditText registerUsernameEditText = (EditText) findViewById(R.id.register_username_editText);
        final String username = registerUsernameEditText.getText().toString().trim();
        final EditText registerPasswordEditText = (EditText) findViewById(R.id.register_password_editText);
        final String password = registerPasswordEditText.getText().toString().trim();
        final EditText registerPasswordRepeatEditText = (EditText) findViewById(R.id.register_password_repeat_editText);
        final String passwordRepeat = registerPasswordRepeatEditText.getText().toString().trim();
        final CheckBox optIn = (CheckBox) findViewById(R.id.marketing_optin);
        // The opt-in flag is boxed so it can travel with the other task arguments as an Object.
        final Boolean marketingOptIn = new Boolean(optIn.isChecked());
        String validateResult = ValidationUtils.validateEmailAddress(this, emailAddress);
        if (validateResult != null) {
            this.userInputErrorDialogText = validateResult;
            showDialog(SelectorChannelsDestActivity.INVALID_USER_INPUT_DIALOG_ID);
        } else {
            validateResult = ValidationUtils.validateUsername(this, username);
            if (validateResult != null) {
                this.userInputErrorDialogText = validateResult;
                showDialog(SelectorChannelsDestActivity.INVALID_USER_INPUT_DIALOG_ID);
            } else {
                validateResult = ValidationUtils.validatePassword(this, username, password, passwordRepeat);
                if (validateResult != null) {
                    this.userInputErrorDialogText = validateResult;
                    showDialog(SelectorChannelsDestActivity.INVALID_USER_INPUT_DIALOG_ID);
                } else {
                    // Like login, the entered values are stored before the task runs so the forms
                    // can be prefilled later.
                    PreferencesUtils.setUserName(this, username);
                    PreferencesUtils.setPassword(this, password);
                    PreferencesUtils.setEmailAddress(this, emailAddress);
                    currentTaskListener = new RegisterTaskListener();
                    currentThreadedTask = new RegisterThreadedTask(currentTaskListener, 1);
                    currentThreadedTask.execute(jalrevikServiceManager, username, password, emailAddress, marketingOptIn);
                }
            }
        }
    }

    /**
     * Cancelling registration only flips back to the login page; nothing entered is stored.
     */
    private void handleRegisterCancel() {
        viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
    }

    /**
     * With children main, info, login, register, the first removal at index 2 drops login and
     * shifts register into index 2, so the second removal at the same index drops register,
     * leaving main and info. The main page is shown first so the flipper never displays a removed
     * page.
     */
    private void removeLoginRegisterViews() {
        if (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX || viewFlipper.getDisplayedChild() == REGISTER_VIEW_INDEX) {
            viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
            viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
            viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
        }
    }

    /**
     * Fresh instance starts with an empty list that a later fetch fills.
     */
    private void initState() throws Exception {
        this.listData = new ArrayList<>();
    }

    /**
     * Throws when the list is missing so onCreate falls back to initState. The channel index is
     * bounds-checked, so -1 or a stale index leaves currentChannel null. Clearing isFirstStart
     * stops onStart from fetching over the restored list.
     */
    private void reInitState(final Bundle savedInstanceState) throws Exception {
        if (!savedInstanceState.containsKey("listData")) {
            throw new Exception("Saved state missing: listData");
        }
        this.listData = (ArrayList<Channel>) savedInstanceState.getSerializable("listData");
        final int currentChannelIndex = savedInstanceState.getInt("currentChannelIndex", -1);
        if (currentChannelIndex >= 0 && currentChannelIndex < this.listData.size()) {
            this.currentChannel = this.listData.get(currentChannelIndex);
        }
        this.isFirstStart = false;
    }

    /**
     * Checkbox changes go through the same paths as row clicks: a tick leads to configuration and
     * install, an untick to uninstall, and the listeners later correct the channel's selected flag
     * from the result.
     */
    private void initListAdapter() {
        listAdapter = new DestChannelArrayAdapter(this, listData, new ChannelArrayAdapter.ChannelCheckBoxClickListener() {
            public void handleChannelChangeState(final Channel channel, final boolean isChecked) {
                if (isChecked) {
                    handleLaunchConfig(channel);
                } else {
                    handleUninstallChannel(channel);
                }
            }
        }, imageCache);
        setListAdapter(listAdapter);
    }

    /**
     * Must run after setContentView and after jalrevikServiceManager is set, since the buttons it
     * wires start tasks that use it.
     */
    private void initUI() {

        this.viewFlipper = (ViewFlipper) findViewById(R.id.selector_channels_dest_switcher);

        /*
         * Add the Login & Register views while the user has not logged in
         * and show the login view
         */
        boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);
        // Only a user without validated credentials gets the login page at index 2 and the
        // register page at 3, with login shown first; for a logged-in user the flipper keeps just
        // main and info.
        if (!isCredentialsValidated) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View loginView = inflater.inflate(R.layout.login, null);
            viewFlipper.addView(loginView, LOGIN_VIEW_INDEX);
            viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
            final View registerView = inflater.inflate(R.layout.register, null);
            viewFlipper.addView(registerView, REGISTER_VIEW_INDEX);
            // Two anchors are built from string resources and swapped into the ${1} and ${2}
            // placeholders of the register text; Html.fromHtml renders them and LinkMovementMethod
            // makes them clickable.
            final String jalrevikURLHtml = "<a href=\"" +  getString(R.string.jalrevik_url) + "\">" +  getString(R.string.jalrevik_url_desc) + "</a>";
            final String jalrevikPrivacyURLHtml = "<a href=\"" +  getString(R.string.jalrevik_privacy_url) + "\">" +  getString(R.string.jalrevik_privacy_url_desc) + "</a>";
            final String text = getString(R.string.register_text1).replace("${1}", jalrevikURLHtml).replace("${2}", jalrevikPrivacyURLHtml);
            final TextView registerTextView = (TextView) findViewById(R.id.register_text1);
            registerTextView.setText(Html.fromHtml(text));
            registerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Prefills both forms from stored preferences, which hold whatever the last login or
            // register attempt saved, so a failed attempt does not have to be retyped.
            final String username = PreferencesUtils.getUserName(this);
            if (username != null) {
                final EditText loginUsernameEditText = (EditText) findViewById(R.id.login_username_editText);
                loginUsernameEditText.setText(username);
                final EditText registerUsernameEditText = (EditText) findViewById(R.id.register_username_editText);
                registerUsernameEditText.setText(username);
            }
            final String password = PreferencesUtils.getPassword(this);
            if (password != null) {
                final EditText loginPasswordEditText = (EditText) findViewById(R.id.login_password_editText);
                loginPasswordEditText.setText(password);
                final EditText registerPasswordEditText = (EditText) findViewById(R.id.register_password_editText);
                registerPasswordEditText.setText(password);
                final EditText registerPasswordRepeatEditText = (EditText) findViewById(R.id.register_password_repeat_editText);
                registerPasswordRepeatEditText.setText(password);
            }
            final String emailAddress = PreferencesUtils.getEmailAddress(this);
            if (emailAddress != null) {
                final EditText emailPasswordEditText = (EditText) findViewById(R.id.register_emailAddress_editText);
                emailPasswordEditText.setText(emailAddress);
            }

            final Button loginRegisterButton = (Button) findViewById(R.id.login_registerButton);
            loginRegisterButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    handleLoginRegister();
                }
            });

            final Button loginLoginButton = (Button) findViewById(R.id.login_loginButton);
            loginLoginButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    handleLoginLogin();
                }
            });

            final Button loginCancelButton = (Button) findViewById(R.id.login_cancelButton);
            loginCancelButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    handleLoginCancel();
                }
            });

            final Button registerRegisterButton = (Button) findViewById(R.id.register_registerButton);
            registerRegisterButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    handleRegisterRegister();
                }
            });

            final Button registerCancelButton = (Button) findViewById(R.id.register_cancelButton);
            registerCancelButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    handleRegisterCancel();
                }
            });
        }
        // Tapping the info header flips to the info page; onKeyDown brings Back from there to the
        // main page.
        final View view = findViewById(R.id.selector_channels_dest_info);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                viewFlipper.setDisplayedChild(INFO_VIEW_INDEX);
            }
        });

        final WebView webView = (WebView) findViewById(R.id.selector_channels_dest_webview);
        // 0xFF000000 is opaque black in ARGB; the page loaded comes from an I18N token for this
        // screen.
        webView.setBackgroundColor(0xFF000000);
        webView.loadUrl(I18N.get(I18N.Tokens.selector_channels_dest_info_url));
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
     * TaskListener class to notify the activity of login thread
     * status i.e. execution completed/starting
     */
    class LoginTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... params) {
            showDialog(LOGIN_DIALOG_ID);
        }

        @Override
        public void onPostExecuteTask(final Object result) {
            // The flag is true only if a progress dialog was shown in this instance or carried
            // over by onCreate; clearing it after removal keeps a later check from removing again.
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(LOGIN_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }
            // The message prefers the cause's text and falls back to the default string. Example:
            // an exception whose cause says "Bad password" shows "Bad password"; one without a
            // cause, or whose cause has no message, shows login_error_dialog_text.
            if (result != null && result instanceof Exception) {
                final Exception e = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred logging in", e);
                loginErrorMessage = null;
                if (e.getCause() != null) {
                    loginErrorMessage = e.getCause().getMessage();
                }
                if (loginErrorMessage == null) {
                    loginErrorMessage = getString(R.string.login_error_dialog_text);
                }
                showDialog(LOGIN_ERROR_DIALOG_ID);
            } else {
                // A non-null User is the success case: names are stored, credentials are marked
                // validated, the login pages go and channels are fetched. A null result is treated
                // as a failed login.
                final User user = (User) result;
                if (user != null) {
                    PreferencesUtils.setUserName(SelectorChannelsDestActivity.this, user.getUserName());
                    PreferencesUtils.setFirstName(SelectorChannelsDestActivity.this, user.getFirstName());
                    PreferencesUtils.setLastName(SelectorChannelsDestActivity.this, user.getLastName());
                    PreferencesUtils.setCredentialsValidated(SelectorChannelsDestActivity.this, true);
                    removeLoginRegisterViews();
                    handleRefresh();
                } else {
                    loginErrorMessage = getString(R.string.login_error_dialog_text);
                    showDialog(LOGIN_ERROR_DIALOG_ID);
                }
            }
        }
    }

    /**
     * TaskListener class to notify the activity of register thread
     * status i.e. execution completed/starting
     */
    class RegisterTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... params) {
            showDialog(REGISTER_DIALOG_ID);
        }

        @Override
        public void onPostExecuteTask(final Object result) {
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(REGISTER_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }
            // Error text is chosen as in login: the cause's message if present, otherwise
            // register_error_dialog_text.
            if (result != null && result instanceof Exception) {
                final Exception e = (Exception) result;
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
                final User user = (User) result;
                if (user != null) {
                    // Credentials count as validated at once, but the pages are removed and
                    // channels fetched only when OK is pressed on the confirmation dialog.
                    PreferencesUtils.setCredentialsValidated(SelectorChannelsDestActivity.this, true);
                    showDialog(REGISTER_CONFIRMATION_DIALOG_ID);
                } else {
                    registerErrorMessage = getString(R.string.register_error_dialog_text);
                    showDialog(REGISTER_ERROR_DIALOG_ID);
                }
            }
        }
    }

    /** TaskListener class to notify the activity of fetch dest channels process */
    class FetchDestChannelsTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(final Object... params) {
            showDialog(FETCH_DEST_CHANNELS_DIALOG_ID);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecuteTask(final Object result) {
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(FETCH_DEST_CHANNELS_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }
            // On error the list keeps its previous content and only the error dialog appears.
            if (result != null && result instanceof Exception) {
                final Exception e = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred fetching the destination channels", e);
                showDialog(FETCH_DEST_CHANNELS_ERROR_DIALOG_ID);
            } else {
                // The adapter is always cleared first, so a null result leaves the list empty
                // instead of showing stale channels.
                final ArrayList<Channel> destChannels = (ArrayList<Channel>) result;
                listAdapter.clear();
                if (destChannels != null) {
                    for (Channel channel : destChannels) {
                        listAdapter.add(channel);
                    }
                } else {
                    Log.i("Jalrevik-App", "FetchDestChannelsTaskListener.onPostExecuteTask - no dest channels returned");
                }
            }
        }
    }

    /** TaskListener class to notify the activity of install channel process */
    class InstallChannelTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... params) {
            showDialog(INSTALL_CHANNEL_DIALOG_ID);
        }

        @Override
        public void onPostExecuteTask(final Object result) {
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(INSTALL_CHANNEL_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }
            if (result != null && result instanceof Exception) {
                final Exception e = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred installing the channel", e);
                // Install failed, so the channel is unselected and the list redrawn to drop the
                // tick before the error dialog shows.
                currentChannel.setSelected(false);
                listAdapter.notifyDataSetChanged();
                showDialog(INSTALL_CHANNEL_ERROR_DIALOG_ID);
            } else {
                // On success the channel is marked selected, which also makes a later
                // onActivityResult skip a repeat install for it.
                currentChannel.setSelected(true);
                listAdapter.notifyDataSetChanged();
                final Toast toast = Toast.makeText(SelectorChannelsDestActivity.this, getString(R.string.channel_installed_toast_text), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /** TaskListener class to notify the activity of uninstall channel process */
    class UninstallChannelTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... params) {
            showDialog(UNINSTALL_CHANNEL_DIALOG_ID);
        }

        @Override
        public void onPostExecuteTask(final Object result) {
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(UNINSTALL_CHANNEL_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }
            if (result != null && result instanceof Exception) {
                final Exception e = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred uninstalling the channel", e);
                currentChannel.setSelected(true);
                listAdapter.notifyDataSetChanged();
                showDialog(UNINSTALL_CHANNEL_ERROR_DIALOG_ID);
            } else {
                currentChannel.setSelected(false);
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the buttons of the registration confirmation dialog; only OK has work to do.
     */
    class RegisterConfirmationDialogListener implements CustomDialogListener {
        
        @Override
        public void onOkButtonClick() {
            // Removal comes before the fetch so the list page is showing when its progress dialog
            // appears.
            removeLoginRegisterViews();
            handleRefresh();
        }

        @Override
        public void onCancelButtonClick() {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public void onCancel() {
            throw new UnsupportedOperationException("Not supported");
        }
    }
}
