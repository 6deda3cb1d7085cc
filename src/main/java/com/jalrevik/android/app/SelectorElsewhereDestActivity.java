/*
 * Lets the user pick a destination by showing users as expandable groups with their domains as
 * children; tapping a domain returns that user and domain to the caller as an OK result. When
 * stored credentials are not yet validated, initUI inserts login and register pages into a
 * ViewFlipper, and a successful login or registration marks them validated, removes those pages
 * and starts a remote fetch whose result rebuilds the list. At most one background task is tracked
 * at a time through currentThreadedTask and currentTaskListener; a running task is handed across
 * configuration changes by onRetainNonConfigurationInstance and reattached to a new listener in
 * onCreate. Only the list data goes into the saved-state bundle, and a restore from it skips the
 * automatic refresh in onStart.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrevik.android.app.conf.I18N;
import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.LoginThreadedTask;
import com.jalrevik.android.app.task.impl.RegisterThreadedTask;
import com.jalrevik.android.app.task.impl.RemoteTargetPlacesThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.UserDomainExpandableListAdapter;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.app.util.ValidationUtils;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.User;

import java.util.ArrayList;

/**
 * Built on ExpandableListActivity, so getExpandableListView and setListAdapter come from the base
 * class and the layout set in onCreate has to hold the expandable list.
 */
public final class SelectorElsewhereDestActivity
    extends ExpandableListActivity {

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
     * refreshes the message of the three error dialogs whose text changes between showings.
     */
    private static final int FATAL_ERROR_DIALOG_ID = 1;
    private static final int INVALID_USER_INPUT_DIALOG_ID = 2;
    private static final int LOGIN_DIALOG_ID = 3;
    private static final int LOGIN_ERROR_DIALOG_ID = 4;
    private static final int REGISTER_DIALOG_ID = 5;
    private static final int REGISTER_CONFIRMATION_DIALOG_ID = 6;
    private static final int REGISTER_ERROR_DIALOG_ID = 7;
    private static final int FETCH_REMOTE_TARGET_PLACES_DIALOG_ID = 8;
    private static final int FETCH_REMOTE_TARGET_PLACES_ERROR_DIALOG_ID = 9;

    /**
     * Child positions in the ViewFlipper. Main and info come from the layout; login and register
     * exist only while credentials are unvalidated, because initUI inserts them and
     * removeLoginRegisterViews takes them out again, after which positions 2 and 3 are gone.
     */
    private static final int MAIN_VIEW_INDEX = 0;
    private static final int INFO_VIEW_INDEX = 1;
    private static final int LOGIN_VIEW_INDEX = 2;
    private static final int REGISTER_VIEW_INDEX = 3;

    // Cached references
    private CoreManager coreManager;
    /**
     * Passed as the first argument to every task's execute call, so it has to be set before
     * handleRefresh or either login/register handler can run.
     */
    private JalrevikServiceManager jalrevikServiceManager;
    private ImageCache imageCache;

    // Views
    private ViewFlipper viewFlipper;
    /**
     * Holds the same list objects as groupListData and childListData, which is why buildListData
     * empties and refills those lists in place instead of assigning new ones.
     */
    private UserDomainExpandableListAdapter expandableListAdapter;

    // State
    private boolean isFirstStart = true; // Not part of the bundle
    /**
     * Parallel lists: entry i of childListData holds the domains of the user at entry i of
     * groupListData, so both must always have the same length for the adapter and
     * handleListChildClick to line up.
     */
    private ArrayList<User> groupListData;
    private ArrayList<ArrayList<Domain>> childListData;
    /**
     * Message texts read by onCreateDialog and onPrepareDialog; each has to be assigned before the
     * matching showDialog call or the dialog shows stale text.
     */
    private String userInputErrorDialogText;
    private String loginErrorMessage;
    private String registerErrorMessage;
    /**
     * The one task being tracked; each new login, register or refresh replaces both fields, and
     * every listener's onPostExecuteTask reads the dialog flag from currentTaskListener rather
     * than from itself.
     */
    private ThreadedTask currentThreadedTask;
    private ThreadedTaskListener currentTaskListener;

    /**
     * Order matters: the retained task is reattached first, then the list state is set up, then
     * the shared references are cached, and only then are the adapter and views built, since both
     * depend on the lists and the cached image cache.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selector_elsewhere_dest);

        // Check if we already had a task running
        Object o = getLastNonConfigurationInstance();
        // A non-null object here is the unfinished task handed over by
        // onRetainNonConfigurationInstance. Its progress dialog was shown through showDialog, so
        // the framework brings that managed dialog back, which is why the new listener starts with
        // its dialog flag set.
        if (o != null && o instanceof ThreadedTask) {
            currentThreadedTask = (ThreadedTask) o;
            if (currentThreadedTask instanceof LoginThreadedTask) {
                currentTaskListener = new LoginTaskListener();
            } else if (currentThreadedTask instanceof RegisterThreadedTask) {
                currentTaskListener = new RegisterTaskListener();
            } else if (currentThreadedTask instanceof RemoteTargetPlacesThreadedTask) {
                currentTaskListener = new RemoteTargetPlacesTaskListener();
            }
            currentTaskListener.setDialogVisible(true);
            currentThreadedTask.setListener(currentTaskListener);
        }

        // Init the state
        boolean isStateInited = false;
        // A bundle missing either list key makes reInitState throw; the warning is logged and the
        // code falls through to initState, so the activity starts with empty lists instead of
        // failing.
        if (savedInstanceState != null) {
            try {
                reInitState(savedInstanceState);
                isStateInited = true;
            } catch (Exception e) {
                Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }
        // If even fresh state cannot be set up, only the fatal dialog is shown and onCreate
        // returns before any references are cached or any view or adapter is built.
        if (!isStateInited) {
            try {
                initState();
            } catch (Exception e) {
                Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
                showDialog(FATAL_ERROR_DIALOG_ID);
                return;
            }
        }

        // Cache references
        coreManager = (CoreManager) getApplication();
        // The application object is cast to CoreManager just above; the service manager cached
        // here is used by every task, and the image cache must be set before initListAdapter hands
        // it to the adapter.
        jalrevikServiceManager = coreManager.getJalrevikServiceManager();
        imageCache = coreManager.getImageCache();

        // Init the UI
        initListAdapter();
        // Runs after initListAdapter so that the list the listeners are attached to already has
        // its adapter.
        initUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {

        // The automatic remote refresh happens at most once per instance and only with validated
        // credentials; otherwise the list stays empty until a login or registration succeeds, each
        // of which starts its own refresh.
        super.onStart();
        if (isFirstStart) {
            if (PreferencesUtils.isCredentialsValidated(this)) {
                // Remote refresh
                handleRefresh();
            }
            isFirstStart = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items are shown in the order they are added, not by id, so settings appears after
        // connections; every id used here must match a case in onMenuItemSelected.
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.home_menu_item).setIcon(R.drawable.menu_home);
        menu.add(0, 2, 0, R.string.refresh_menu_item).setIcon(R.drawable.menu_refresh);
        menu.add(0, 6, 0, R.string.connections_menu_item).setIcon(R.drawable.menu_connections);
        menu.add(0, 3, 0, R.string.settings_menu_item).setIcon(R.drawable.menu_preferences);
        menu.add(0, 7, 0, R.string.about_menu_item).setIcon(R.drawable.menu_info);
        menu.add(0, 8, 0, R.string.exit_menu_item).setIcon(R.drawable.menu_close);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Any id not matched below is passed to the base class, whose return value is then used.
        boolean ret = true;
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
            ret = super.onMenuItemSelected(featureId, item);
            break;
        }
        return ret;
    }

    /**
     * Called before each showing of the menu, so the refresh item follows the current credential
     * state, matching onStart, which also refreshes only with validated credentials.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Check the state of the refresh menu item
        MenuItem refreshMenuItem = menu.findItem(2);
        if (!PreferencesUtils.isCredentialsValidated(this)) {
            refreshMenuItem.setEnabled(false);
        } else {
            refreshMenuItem.setEnabled(true);
        }

        return true;
    }

    /**
     * Returns the task only while it is still running; its listener is cleared first so no
     * callback reaches this dying instance, and onCreate of the next instance reattaches a new
     * listener. A finished task is not handed over, so the new instance gets null.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {

        // Save the task if it has not completed
        ThreadedTask o = null;
        if (currentThreadedTask != null && !currentThreadedTask.isCompleted()) {
            // Clear the task listener so that we don't get calls while rotating
            currentThreadedTask.setListener(null);
            o = currentThreadedTask;
        }

        return o;
    }

    /**
     * Back on the info page returns to the main page instead of leaving; on any other page,
     * including login and register, the key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK && viewFlipper.getDisplayedChild() == INFO_VIEW_INDEX) {
            // We're on the info view, return to the main view
            viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * With managed dialogs this runs once per id, so the error texts read here are only what was
     * current at first creation; later text changes are applied in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog ret;
        switch (id) {
        case FATAL_ERROR_DIALOG_ID:
            ret = DialogUtils.generateAlertDialog(this,
                    getString(R.string.fatal_error_dialog_text),
                    getString(R.string.ok_button),
                    true);
            break;
        case INVALID_USER_INPUT_DIALOG_ID:
            ret = DialogUtils.generateAlertDialog(this,
                    userInputErrorDialogText,
                    getString(R.string.ok_button),
                    false);
            break;
        case LOGIN_DIALOG_ID:
            ret = DialogUtils.generateProgressDialog(this,
                    getString(R.string.default_info_dialog_title),
                    getString(R.string.login_dialog_text));
            break;
        case LOGIN_ERROR_DIALOG_ID:
            ret = DialogUtils.generateAlertDialog(this,
                    loginErrorMessage,
                    getString(R.string.ok_button),
                    false);
            break;
        case REGISTER_DIALOG_ID:
            ret = DialogUtils.generateProgressDialog(this,
                    getString(R.string.default_info_dialog_title),
                    getString(R.string.register_dialog_text));
            break;
        case REGISTER_CONFIRMATION_DIALOG_ID:
            ret = DialogUtils.generateCustomAlertDialog(this,
                    2,
                    new RegisterConfirmationDialogListener(),
                    getString(R.string.register_confirmation_dialog_text),
                    getString(R.string.ok_button));
            break;
        case REGISTER_ERROR_DIALOG_ID:
            ret = DialogUtils.generateAlertDialog(this,
                    registerErrorMessage,
                    getString(R.string.ok_button),
                    false);
            break;
        case FETCH_REMOTE_TARGET_PLACES_DIALOG_ID:
            ret = DialogUtils.generateProgressDialog(this,
                    getString(R.string.default_info_dialog_title),
                    getString(R.string.fetch_remote_target_places_dialog_text));
            break;
        case FETCH_REMOTE_TARGET_PLACES_ERROR_DIALOG_ID:
            ret = DialogUtils.generateAlertDialog(this,
                    getString(R.string.fetch_remote_target_places_error_dialog_text),
                    getString(R.string.ok_button),
                    false);
            break;
        default:
            ret = super.onCreateDialog(id);
            break;
        }
        return ret;
    }

    /**
     * Runs on every showDialog call, including for dialogs the framework restores, so it is where
     * changed error messages are pushed into the cached dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
        case INVALID_USER_INPUT_DIALOG_ID:
            ((AlertDialog) dialog).setMessage(userInputErrorDialogText);
            break;
        case LOGIN_ERROR_DIALOG_ID:
            ((AlertDialog) dialog).setMessage(loginErrorMessage);
            break;
        case REGISTER_ERROR_DIALOG_ID:
            ((AlertDialog) dialog).setMessage(registerErrorMessage);
            break;
        // Marks the progress dialog as showing on the current listener, so its onPostExecuteTask
        // knows to remove it, including after a restore where the dialog came back without
        // onPreExecuteTask running.
        case LOGIN_DIALOG_ID:
        case REGISTER_DIALOG_ID:
        case FETCH_REMOTE_TARGET_PLACES_DIALOG_ID:
            // Ensure that these state flags are accurate
            currentTaskListener.setDialogVisible(true);
            break;
        }
    }

    /**
     * Credentials may have been validated while another activity was in front; if a login or
     * register page is still showing, both pages are removed and the main page shown.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Ensure that we don't have the login/register views if credentials are validated
        boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);
        if (isCredentialsValidated && (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX
                || viewFlipper.getDisplayedChild() == REGISTER_VIEW_INDEX)) {
            removeLoginRegisterViews();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onStop() {

        super.onStop();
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
     * Only the two lists are stored, under the keys reInitState reads back; putSerializable needs
     * the User and Domain objects inside them to be serializable. Task state is carried separately
     * through onRetainNonConfigurationInstance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Store the state
        outState.putSerializable("groupListData", groupListData);
        outState.putSerializable("childListData", childListData);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front and drops the
     * activities above it; this activity reports RESULT_CANCELED because nothing was picked.
     */
    private void handleHome() {

        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Starts the connections screen with request code 2, leaving this activity on the stack
     * underneath.
     */
    private void handleConnections() {

        Intent i = new Intent(this, ConnectionsActivity.class);
        startActivityForResult(i, 2);
    }

    /**
     * Replaces whatever task was tracked before; the listener is created first because it is
     * passed into the task's constructor and is the one onPostExecuteTask checks for the dialog
     * flag.
     */
    private void handleRefresh() {

        // Execute the task
        currentTaskListener = new RemoteTargetPlacesTaskListener();
        currentThreadedTask = new RemoteTargetPlacesThreadedTask(currentTaskListener, 1);
        ((ThreadedTask) currentThreadedTask).execute(jalrevikServiceManager);
    }

    private void handleSettings() {

        Intent i = new Intent(this, PreferencesActivity.class);
        startActivityForResult(i, 1);
    }

    private void handleAbout() {

        Intent i = new Intent(this, AboutActivity.class);
        startActivityForResult(i, 10);
    }

    /**
     * Differs from handleHome only in the EXCLUDE_FROM_RECENTS flag and the exitAppFlag extra set
     * to true on the intent sent to HomeActivity.
     */
    private void handleExit() {

        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("exitAppFlag", true);
        startActivity(i);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Only reachable from a button on the login page, which exists only while credentials are
     * unvalidated.
     */
    private void handleLoginRegister() {

        viewFlipper.setDisplayedChild(REGISTER_VIEW_INDEX);
    }

    /**
     * Validates the trimmed username, then the password; the first failure stores its text and
     * shows the input error dialog, and nothing runs after it. Only valid input is saved to
     * preferences, and it is saved before the task starts, so initUI can prefill it on a later
     * start even if the server rejects the login.
     */
    private void handleLoginLogin() {

        // Get the username value
        EditText loginUsernameEditText = (EditText) findViewById(R.id.login_username_editText);
        String userName = loginUsernameEditText.getText().toString().trim();

        // Get the password value
        EditText loginPasswordEditText = (EditText) findViewById(R.id.login_password_editText);
        String password = loginPasswordEditText.getText().toString().trim();

        // Validate the username
        String errorText = ValidationUtils.validateUsername(this, userName);
        if (errorText != null) {
            userInputErrorDialogText = errorText;
            showDialog(INVALID_USER_INPUT_DIALOG_ID);
        } else {

            // Validate the password
            errorText = ValidationUtils.validatePassword(this, userName, password);
            if (errorText != null) {
                userInputErrorDialogText = errorText;
                showDialog(INVALID_USER_INPUT_DIALOG_ID);
            } else {

                // Save the username and password to preferences
                PreferencesUtils.setUserName(this, userName);
                PreferencesUtils.setPassword(this, password);

                // Execute the login task
                currentTaskListener = new LoginTaskListener();
                currentThreadedTask = new LoginThreadedTask(currentTaskListener, 1);
                ((ThreadedTask) currentThreadedTask).execute(jalrevikServiceManager, userName, password);
            }
        }
    }

    /**
     * Leaves the whole screen with RESULT_CANCELED rather than returning to the main page.
     */
    private void handleLoginCancel() {

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Checks email address, then username, then password together with its repeat, stopping at the
     * first error. All values are trimmed first; the opt-in checkbox state is passed to the
     * register task along with the saved username, password and email.
     */
    private void handleRegisterRegister() {

        // Get the emailAddress value
        EditText registerEmailAddressEditText = (EditText) findViewById(R.id.register_emailAddress_editText);
        String emailAddress = registerEmailAddressEditText.getText().toString().trim();

        // Get the username value
        EditText registerUsernameEditText = (EditText) findViewById(R.id.register_username_editText);
        String userName = registerUsernameEditText.getText().toString().trim();

        // Get the password value
        EditText registerPasswordEditText = (EditText) findViewById(R.id.register_password_editText);
        String password = registerPasswordEditText.getText().toString().trim();

        // Get the password repeat value
        EditText registerPasswordRepeatEditText = (EditText) findViewById(R.id.register_password_repeat_editText);
        String passwordRepeat = registerPasswordRepeatEditText.getText().toString().trim();

        // Get the optin marketing value
        CheckBox optIn = (CheckBox) findViewById(R.id.marketing_optin);
        Boolean marketingOptIn = new Boolean(optIn.isChecked());

        // Validate the email address
        String errorText = ValidationUtils.validateEmailAddress(this, emailAddress);
        if (errorText != null) {
            userInputErrorDialogText = errorText;
            showDialog(INVALID_USER_INPUT_DIALOG_ID);
        } else {

            // Validate the username
            errorText = ValidationUtils.validateUsername(this, userName);
            if (errorText != null) {
                userInputErrorDialogText = errorText;
                showDialog(INVALID_USER_INPUT_DIALOG_ID);
            } else {

                // Validate the password
                errorText = ValidationUtils.validatePassword(this, userName, password, passwordRepeat);
                if (errorText != null) {
                    userInputErrorDialogText = errorText;
                    showDialog(INVALID_USER_INPUT_DIALOG_ID);
                } else {

                    // Save the user information to preferences
                    PreferencesUtils.setUserName(this, userName);
                    PreferencesUtils.setPassword(this, password);
                    PreferencesUtils.setEmailAddress(this, emailAddress);

                    // Execute the register task
                    currentTaskListener = new RegisterTaskListener();
                    currentThreadedTask = new RegisterThreadedTask(currentTaskListener, 1);
                    ((ThreadedTask) currentThreadedTask).execute(jalrevikServiceManager,
                            userName,
                            password,
                            emailAddress,
                            marketingOptIn);
                }
            }
        }
    }

    /**
     * Goes back to the login page; the register fields keep what was typed.
     */
    private void handleRegisterCancel() {

        viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
    }

    /**
     * Returning false leaves the click unhandled, so ExpandableListView performs its default
     * expand or collapse of the group.
     */
    private boolean handleListGroupClick(int groupPosition) {

        return false;
    }

    /**
     * Both positions index the parallel lists directly; for example groupPosition 1 and
     * childPosition 0 give the second user and that user's first domain from childListData entry
     * 1.
     */
    private boolean handleListChildClick(int groupPosition, int childPosition) {

        // Get the selected user target
        User targetUser = groupListData.get(groupPosition);
        Domain targetDomain = childListData.get(groupPosition).get(childPosition);

        // Set the result details
        Intent resultIntent = new Intent();
        resultIntent.putExtra("selectedTargetType", 2);
        resultIntent.putExtra("targetUser", (Parcelable) targetUser);
        resultIntent.putExtra("targetDomain", (Parcelable) targetDomain);
        // When this activity runs embedded inside another, as in a tab host, the result is set on
        // the parent, since the parent is the one that finishes back to the caller.
        Activity parent = getParent();
        if (parent != null) {
            parent.setResult(Activity.RESULT_OK, resultIntent);
        } else {
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();

        // True marks the click as consumed so the list does no default handling of it.
        return true;
    }

    /**
     * Does nothing unless a login or register page is on screen. Switching to the main page first
     * keeps the removals from taking away the page being shown.
     */
    private void removeLoginRegisterViews() {

        if (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX
                || viewFlipper.getDisplayedChild() == REGISTER_VIEW_INDEX) {

            viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);

            // Remove the views
            viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
            // Removing at the login position twice is deliberate: the first call removes login,
            // the register page then shifts down into that position, and the second call removes
            // it.
            viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
        }
    }

    /**
     * Starts with empty lists; they are only filled by buildListData after a successful remote
     * fetch.
     */
    private void initState() throws Exception {

        groupListData = new ArrayList<User>();
        childListData = new ArrayList<ArrayList<Domain>>();
    }

    /**
     * Throws when either key is missing so onCreate falls back to initState. On success it clears
     * isFirstStart, so a restore after a configuration change does not trigger another remote
     * fetch in onStart.
     */
    @SuppressWarnings("unchecked")
    private void reInitState(Bundle b) throws Exception {

        if (!b.containsKey("groupListData")) {
            throw new Exception("Saved state missing: groupListData");
        }
        groupListData = (ArrayList<User>) b.getSerializable("groupListData");

        if (!b.containsKey("childListData")) {
            throw new Exception("Saved state missing: childListData");
        }
        childListData = (ArrayList<ArrayList<Domain>>) b.getSerializable("childListData");

        // We don't want to refresh on configuration change
        isFirstStart = false;
    }

    /**
     * The adapter reads the two lists by reference and uses imageCache, so both lists and the
     * cache must be set before this runs.
     */
    private void initListAdapter() {

        // Create the adapter
        expandableListAdapter = new UserDomainExpandableListAdapter(this,
                groupListData,
                R.layout.exp_user_group_row,
                childListData,
                R.layout.exp_domain_child_row,
                imageCache);
        setListAdapter(expandableListAdapter);
    }

    /**
     * Rebuilds the parallel lists from the fetched users; for two users holding three and zero
     * domains the result is two groups and child lists of sizes 3 and 0. The lists are emptied
     * first so repeated refreshes do not append duplicates.
     */
    private void buildListData(ArrayList<User> _users) {

        // Re-build the data lists
        groupListData.clear();
        childListData.clear();
        // The adapter's disabled-children set is cleared along with the data so it does not carry
        // over from the previous list.
        expandableListAdapter.clearDisabledChildren();

        // Build the group and child lists
        User[] usersArr = _users.toArray(new User[_users.size()]);
        for (int i = 0; i < usersArr.length; i++) {
            groupListData.add(usersArr[i]);

            // Get the user's domains
            Domain[] domains = usersArr[i].getDomains();
            ArrayList<Domain> childItemsList = new ArrayList<Domain>();
            for (int j = 0; j < domains.length; j++) {
                childItemsList.add(domains[j]);
            }
            childListData.add(childItemsList);
        }

        // Inform the adapter that the data set has changed
        expandableListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the flipper pages and wires all listeners. Login and register pages are inflated only
     * when credentials are unvalidated, and login is shown first, so such a user sees the login
     * form instead of the empty list.
     */
    private void initUI() {

        // Cache frequently accessed references
        viewFlipper = (ViewFlipper) findViewById(R.id.selector_elsewhere_dest_switcher);

        // Add the Login and Register views if the credentials are not validated
        boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);
        if (!isCredentialsValidated) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loginView = inflater.inflate(R.layout.login, null);
            // The inflated pages must be added to the flipper before the findViewById calls below,
            // since findViewById only searches views already attached to the content.
            viewFlipper.addView(loginView, LOGIN_VIEW_INDEX);
            viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
            View registerView = inflater.inflate(R.layout.register, null);
            viewFlipper.addView(registerView, REGISTER_VIEW_INDEX);

            // Set the register text views with the URLs
            String jalrevikURLHtml = "<a href=\"" + getString(R.string.jalrevik_url) + "\">"
                + getString(R.string.jalrevik_url_desc)
                + "</a>";
            String jalrevikPrivacyURLHtml = "<a href=\"" + getString(R.string.jalrevik_privacy_url) + "\">"
                + getString(R.string.jalrevik_privacy_url_desc)
                + "</a>";
            // Each placeholder in the register text is swapped for an HTML anchor built from the
            // URL and description strings; Html.fromHtml turns the anchors into links and
            // LinkMovementMethod makes them respond to taps.
            String text = getString(R.string.register_text1)
                .replace("${1}", jalrevikURLHtml)
                .replace("${2}", jalrevikPrivacyURLHtml);
            TextView registerTextView = (TextView) findViewById(R.id.register_text1);
            registerTextView.setText(Html.fromHtml(text));
            registerTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Set the register fields
            String username = PreferencesUtils.getUserName(this);
            // Prefills both forms from whatever earlier login or register attempts saved; each
            // field is left empty when its preference value is null.
            if (username != null) {

                // Set the username for the register and login fields
                EditText loginUsernameEditText = (EditText) findViewById(R.id.login_username_editText);
                loginUsernameEditText.setText(username);
                EditText registerUsernameEditText = (EditText) findViewById(R.id.register_username_editText);
                registerUsernameEditText.setText(username);
            }
            String password = PreferencesUtils.getPassword(this);
            if (password != null) {

                // Set the password for the register and login fields
                EditText loginPasswordEditText = (EditText) findViewById(R.id.login_password_editText);
                loginPasswordEditText.setText(password);
                EditText registerPasswordEditText = (EditText) findViewById(R.id.register_password_editText);
                registerPasswordEditText.setText(password);
                EditText registerPasswordRepeatEditText = (EditText) findViewById(R.id.register_password_repeat_editText);
                registerPasswordRepeatEditText.setText(password);
            }
            String emailAddress = PreferencesUtils.getEmailAddress(this);
            if (emailAddress != null) {

                // Set the email address for the register field
                EditText emailPasswordEditText = (EditText) findViewById(R.id.register_emailAddress_editText);
                emailPasswordEditText.setText(emailAddress);
            }

            // Wire up the event handlers
            Button loginRegisterButton = (Button) findViewById(R.id.login_registerButton);
            // These buttons live only on the login and register pages, so their listeners are
            // wired only inside this branch where those pages exist.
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

        // Set the list item click listeners
        ExpandableListView expandableListView = getExpandableListView();
        // Group and child clicks are routed to handleListGroupClick and handleListChildClick,
        // whose return values tell the list whether the click was handled.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView parent,
                    View v,
                    int groupPosition,
                    long id) {

                return handleListGroupClick(groupPosition);
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent,
                    View v,
                    int groupPosition,
                    int childPosition,
                    long id) {

                return handleListChildClick(groupPosition, childPosition);
            }
        });

        // Set the info button click listener
        View view = (View) findViewById(R.id.selector_elsewhere_dest_info);
        // Tapping this view switches the flipper to the info page; the back key in onKeyDown
        // returns from it to the main page.
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Display the info view (second)
                viewFlipper.setDisplayedChild(INFO_VIEW_INDEX);
            }
        });

        // Init the web view
        WebView webView = (WebView) findViewById(R.id.selector_elsewhere_dest_webview);
        // 0xFF shifted left by 24 bits gives 0xFF000000, fully opaque black in ARGB.
        webView.setBackgroundColor(0xFF<<24);
        webView.loadUrl(I18N.get(I18N.Tokens.selector_elsewhere_dest_info_url));
    }

    /**
     * Handles the remote fetch: shows a progress dialog at start and, at the end, removes it and
     * either shows the fetch error dialog or rebuilds the list from the returned users.
     */
    class RemoteTargetPlacesTaskListener
        extends ThreadedTaskListener {

        public void onPreExecuteTask(Object... params) {

            showDialog(FETCH_REMOTE_TARGET_PLACES_DIALOG_ID);
        }

        /**
         * The result is either an Exception, a list of users or null; only the exception case
         * shows an error dialog.
         */
        @SuppressWarnings("unchecked")
        public void onPostExecuteTask(Object result) {

            // Hide the dialog if it's visible
            if (currentTaskListener.isDialogVisible()) {
                // Removing instead of dismissing discards the managed dialog, so the next fetch
                // builds a fresh progress dialog.
                removeDialog(FETCH_REMOTE_TARGET_PLACES_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            if (result != null && (result instanceof Exception)) {
                Exception e = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred getting the remote target places", e);
                showDialog(FETCH_REMOTE_TARGET_PLACES_ERROR_DIALOG_ID);
            } else {
                ArrayList<User> users = (ArrayList<User>) result;
                if (users != null) {
                    buildListData(users);
                } else {
                    // A null result empties the list the same way buildListData would with no
                    // users, so old rows do not stay on screen.
                    groupListData.clear();
                    childListData.clear();
                    expandableListAdapter.clearDisabledChildren();
                    expandableListAdapter.notifyDataSetChanged();
                    Log.i("Jalrevik-App", "RemoteTargetPlacesTaskListener.onPostExecuteTask - no users returned");
                }
            }
        }
    }

    /**
     * Receives the buttons of the registration confirmation dialog.
     */
    class RegisterConfirmationDialogListener
        implements CustomDialogListener {

        /**
         * Removes the login and register pages only once the user accepts the confirmation, then
         * fetches the target list.
         */
        public void onOkButtonClick() {

            // Hide the register and login views
            removeLoginRegisterViews();

            // Trigger a refresh
            handleRefresh();
        }

        public void onCancelButtonClick() {

            throw new UnsupportedOperationException("Not supported");
        }

        public void onCancel() {

            throw new UnsupportedOperationException("Not supported");
        }
    }

    /**
     * Handles registration: shows a progress dialog at start and, at the end, either shows an
     * error or records the credentials as validated and shows the confirmation dialog.
     */
    class RegisterTaskListener
        extends ThreadedTaskListener {

        public void onPreExecuteTask(Object... params) {

            showDialog(REGISTER_DIALOG_ID);
        }

        public void onPostExecuteTask(Object result) {

            // Hide the dialog if it's visible
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(REGISTER_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            // The error text prefers the message of the exception's cause; for example an
            // exception with no cause, or a cause whose message is null, falls back to the default
            // register error string.
            if (result != null && (result instanceof Exception)) {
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
                // A null user without an exception is treated as a failure and shows the default
                // error text.
                if (user != null) {

                    // Set the flag in preferences that the credentials have been validated
                    PreferencesUtils.setCredentialsValidated(SelectorElsewhereDestActivity.this, true);

                    // Inform the user
                    showDialog(REGISTER_CONFIRMATION_DIALOG_ID);
                } else {
                    registerErrorMessage = getString(R.string.register_error_dialog_text);
                    showDialog(REGISTER_ERROR_DIALOG_ID);
                }
            }
        }
    }

    /**
     * Handles login: on success it stores the user's details and validated flag, removes the login
     * and register pages and starts a refresh directly, with no confirmation dialog in between.
     */
    class LoginTaskListener
        extends ThreadedTaskListener {

        public void onPreExecuteTask(Object... params) {

            showDialog(LOGIN_DIALOG_ID);
        }

        public void onPostExecuteTask(Object result) {

            // Hide the dialog if it's visible
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(LOGIN_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            // Builds the error text the same way as registration: cause message first, default
            // login error string when none is available.
            if (result != null && (result instanceof Exception)) {
                Exception e = (Exception) result;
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
                User user = (User) result;
                if (user != null) {

                    // Save the username, first name and last name to preferences
                    PreferencesUtils.setUserName(SelectorElsewhereDestActivity.this, user.getUserName());
                    // The username stored just above and these names come from the User the server
                    // returned, not from the typed input.
                    PreferencesUtils.setFirstName(SelectorElsewhereDestActivity.this, user.getFirstName());
                    PreferencesUtils.setLastName(SelectorElsewhereDestActivity.this, user.getLastName());

                    // Set the flag in preferences that the credentials have been validated
                    PreferencesUtils.setCredentialsValidated(SelectorElsewhereDestActivity.this, true);

                    // Remove the login and register views
                    removeLoginRegisterViews();

                    // Trigger a refresh
                    handleRefresh();
                } else {
                    loginErrorMessage = getString(R.string.login_error_dialog_text);
                    showDialog(LOGIN_ERROR_DIALOG_ID);
                }
            }
        }
    }
}
