/*
 * Lets the user pick a remote domain and one of its active devices as a source, and returns both
 * to the caller in a result intent. A ViewFlipper holds the main list page and an info web page.
 * Login and register pages are inserted into it only while the stored credentials are not
 * validated, and are removed once login or registration succeeds. Network work runs through
 * ThreadedTask objects whose inner listener classes show and remove progress dialogs and act on
 * the results. An unfinished task survives a configuration change through
 * onRetainNonConfigurationInstance and is reattached in onCreate with a fresh listener. Domains
 * and their devices are kept in two parallel lists that are saved to the instance state bundle and
 * refilled in place before the list adapter is notified.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.LoginThreadedTask;
import com.jalrevik.android.app.task.impl.RegisterThreadedTask;
import com.jalrevik.android.app.task.impl.RemoteSourcePlacesThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.DomainDeviceExpandableListAdapter;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.app.util.ValidationUtils;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.User;
import com.jalrevik.android.rpc.upnp.Device;

import java.util.ArrayList;

/**
 * This activity allows the user to select a Jalrevik Domain and a Device within the domain to use
 * as the source. Domains are shown as groups and their active devices as children. Selecting a device
 * returns the selected Domain and Device to the calling activity.<br>
 * If the user's credentials have not been validated, login and register views are shown first.
 */
public final class SelectorElsewhereSourceActivity extends ExpandableListActivity {

    /**
     * Child positions inside the ViewFlipper. Indexes 2 and 3 exist only while credentials are
     * unvalidated, because initUI inserts those pages after the layout's own main and info
     * children.
     */
    private static final int MAIN_VIEW_INDEX = 0;
    private static final int INFO_VIEW_INDEX = 1;
    private static final int LOGIN_VIEW_INDEX = 2;
    private static final int REGISTER_VIEW_INDEX = 3;

    /**
     * Ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog; each id must be
     * distinct because the framework keeps one managed dialog per id.
     */
    private static final int FATAL_ERROR_DIALOG_ID = 1;
    private static final int INVALID_USER_INPUT_DIALOG_ID = 2;
    private static final int LOGIN_DIALOG_ID = 3;
    private static final int LOGIN_ERROR_DIALOG_ID = 4;
    private static final int REGISTER_DIALOG_ID = 5;
    private static final int REGISTER_CONFIRMATION_DIALOG_ID = 6;
    private static final int REGISTER_ERROR_DIALOG_ID = 7;
    private static final int FETCH_REMOTE_SOURCE_PLACES_DIALOG_ID = 8;
    private static final int FETCH_REMOTE_SOURCE_PLACES_ERROR_DIALOG_ID = 9;

    private CoreManager coreManager;
    /**
     * Listener of the most recently started task. Each listener's onPostExecuteTask reads the
     * dialog-visible flag from this field rather than from itself, so this field and
     * currentThreadedTask are always replaced together.
     */
    private ThreadedTaskListener currentTaskListener;
    private ThreadedTask currentThreadedTask;
    private JalrevikServiceManager jalrevikServiceManager;

    /**
     * Makes onStart run the domain fetch once for a fresh activity; reInitState clears it so a
     * restored instance keeps its saved lists instead of fetching again.
     */
    private boolean isFirstStart = true;

    private ViewFlipper viewFlipper;

    /**
     * Parallel lists: childListData.get(i) holds the devices of groupListData.get(i). A dead
     * domain still gets an empty child list so the indexes stay aligned.
     */
    private ArrayList<Domain> groupListData;
    private ArrayList<ArrayList<Device>> childListData;
    private DomainDeviceExpandableListAdapter expandableListAdapter;

    /**
     * Message texts read by onCreateDialog and onPrepareDialog, so each must be assigned before
     * the matching showDialog call.
     */
    private String userInputErrorDialogText;
    private String loginErrorMessage;
    private String registerErrorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selector_elsewhere_source);

        // An unfinished task handed over by the previous instance is reattached here, with a new
        // listener chosen by the task's concrete type.
        Object existingTask = getLastNonConfigurationInstance();
        if (existingTask != null && existingTask instanceof ThreadedTask){
            currentThreadedTask = (ThreadedTask)existingTask;
            if (currentThreadedTask instanceof LoginThreadedTask) {
                currentTaskListener = new LoginTaskListener();
            } else if (currentThreadedTask instanceof RegisterThreadedTask) {
                currentTaskListener = new RegisterTaskListener();
            } else if (currentThreadedTask instanceof RemoteSourcePlacesThreadedTask) {
                currentTaskListener = new RemoteSourcePlacesTaskListener();
            }
            // The flag is set so that onPostExecuteTask removes the progress dialog that was
            // showing when the task was retained.
            currentTaskListener.setDialogVisible(true);
            currentThreadedTask.setListener(currentTaskListener);
        }

        // Restoring from the bundle can fail on a missing key; the failure is only logged and the
        // code falls back to empty lists below.
        boolean isStateInited = false;
        if (savedInstanceState != null) {
            try{
                reInitState(savedInstanceState);
                isStateInited = true;
            } catch(Exception e) {
                Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }

        if (isStateInited == false) {
            try{
                initState();
            } catch(Exception e) {
                // bad - this error is unrecoverable so let's raise a crash dialog and die
                Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
                // Returning here skips adapter and UI setup, leaving only the fatal error dialog.
                showDialog(FATAL_ERROR_DIALOG_ID);
                return;
            }
        }

        // The service manager comes from the application object and is passed as the first
        // parameter to every task this activity starts.
        coreManager = (CoreManager)getApplication();
        jalrevikServiceManager = coreManager.getJalrevikServiceManager();

        // The adapter is built from the lists initialised above, so state setup must come first.
        initListAdapter();
        initUI();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The fetch runs only on the first start and only with validated credentials; otherwise
        // the login page shows, and a fetch follows a successful login or a confirmed
        // registration.
        if (isFirstStart) {
            if (PreferencesUtils.isCredentialsValidated(this)) {
                handleRefresh();
            }
            isFirstStart = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item ids 1, 2, 6, 3, 7 and 8 are matched in onMenuItemSelected, and id 2 is looked
        // up again in onPrepareOptionsMenu.
        menu.add(0, 1, 0, R.string.home_menu_item).setIcon(R.drawable.menu_home);
        menu.add(0, 2, 0, R.string.refresh_menu_item).setIcon(R.drawable.menu_refresh);
        menu.add(0, 6, 0, R.string.connections_menu_item).setIcon(R.drawable.menu_connections);
        menu.add(0, 3, 0, R.string.settings_menu_item).setIcon(R.drawable.menu_preferences);
        menu.add(0, 7, 0, R.string.about_menu_item).setIcon(R.drawable.menu_info);
        menu.add(0, 8, 0, R.string.exit_menu_item).setIcon(R.drawable.menu_close);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        boolean rval = false;

        switch (item.getItemId()) {
        case 1:
            handleHome();
            rval = true;
            break;
        case 2:
            handleRefresh();
            rval = true;
            break;
        case 3:
            handleSettings();
            rval = true;
            break;
        case 6:
            handleConnections();
            rval = true;
            break;
        case 7:
            handleAbout();
            rval = true;
            break;
        case 8:
            handleExit();
            rval = true;
            break;
        default:
            // Unknown ids go to the framework, which decides the return value.
            rval = super.onMenuItemSelected(featureId, item);
        }

        return rval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Refresh is enabled only after credentials are validated, so the remote fetch cannot be
        // started from the menu before a login.
        MenuItem refreshMenuItem = menu.findItem(2); // XXX get from a const instead of magic number

        if (PreferencesUtils.isCredentialsValidated(this) == false) {
            refreshMenuItem.setEnabled(false);
        } else {
            refreshMenuItem.setEnabled(true);
        }

        return true;
    }

    @Override
    public Object onRetainNonConfigurationInstance(){
        // Only an unfinished task is handed over. Its listener is cleared so the task no longer
        // calls back into this instance, and onCreate of the next instance attaches a new one.
        Object retainState = null;
        if (currentThreadedTask != null && currentThreadedTask.isCompleted() == false) {
            currentThreadedTask.setListener(null);
            retainState = currentThreadedTask;
        }
        return retainState;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rval = false;

        // Back on the info page returns to the main list at index 0 instead of leaving the
        // activity; Back on any other page follows the default behaviour.
        if ( keyCode==KeyEvent.KEYCODE_BACK && viewFlipper.getDisplayedChild()==INFO_VIEW_INDEX ) {
            viewFlipper.setDisplayedChild(0);
            rval = true;
        } else {
            rval = super.onKeyDown(keyCode, event);
        }

        return rval;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id until removeDialog is called. Alerts whose text comes
        // from a field get their current message again in onPrepareDialog.
        Dialog dialog = null;

        switch (id) {
        case FATAL_ERROR_DIALOG_ID:
            dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fatal_error_dialog_text), getString(R.string.ok_button), true);
            break;
        case INVALID_USER_INPUT_DIALOG_ID:
            dialog = DialogUtils.generateAlertDialog(this, userInputErrorDialogText, getString(R.string.ok_button), false);
            break;
        case LOGIN_DIALOG_ID:
            dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.login_dialog_text));
            break;
        case LOGIN_ERROR_DIALOG_ID:
            dialog = DialogUtils.generateAlertDialog(this, loginErrorMessage, getString(R.string.ok_button), false);
            break;
        case REGISTER_DIALOG_ID:
            dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.register_dialog_text));
            break;
        case REGISTER_CONFIRMATION_DIALOG_ID:
            // Registration success uses a custom dialog whose OK callback removes the login and
            // register pages and starts the domain fetch.
            dialog = DialogUtils.generateCustomAlertDialog(this, 2, new RegisterConfirmationDialogListener(), getString(R.string.register_confirmation_dialog_text), getString(R.string.ok_button));
            break;
        case REGISTER_ERROR_DIALOG_ID:
            dialog = DialogUtils.generateAlertDialog(this, registerErrorMessage, getString(R.string.ok_button), false);
            break;
        case FETCH_REMOTE_SOURCE_PLACES_DIALOG_ID:
            dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.fetch_remote_source_places_dialog_text));
            break;
        case FETCH_REMOTE_SOURCE_PLACES_ERROR_DIALOG_ID:
            dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fetch_remote_source_places_error_dialog_text), getString(R.string.ok_button), false);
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
        // A cached alert would keep the text it was first built with, so the message is set again
        // on every show. Progress dialogs set the current listener's visible flag so its
        // onPostExecuteTask knows to remove them.
        switch (id) {
        case INVALID_USER_INPUT_DIALOG_ID:
            ((AlertDialog)dialog).setMessage(userInputErrorDialogText);
            break;
        case LOGIN_DIALOG_ID:
        case REGISTER_DIALOG_ID:
        case FETCH_REMOTE_SOURCE_PLACES_DIALOG_ID:
            currentTaskListener.setDialogVisible(true);
            break;
        case LOGIN_ERROR_DIALOG_ID:
            ((AlertDialog)dialog).setMessage(loginErrorMessage);
            break;
        case REGISTER_ERROR_DIALOG_ID:
            ((AlertDialog)dialog).setMessage(registerErrorMessage);
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //If user has provided valid credentials then remove LOGIN/REGISTER views
        boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);
        // Credentials may have been validated while another activity was in front; in that case
        // the login and register pages are dropped when this activity resumes.
        if ( isCredentialsValidated ) {
            if ( viewFlipper.getDisplayedChild()==LOGIN_VIEW_INDEX || viewFlipper.getDisplayedChild()==REGISTER_VIEW_INDEX ) {
                removeLoginRegisterViews();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both lists are stored as Serializable under the same keys that reInitState requires.
        outState.putSerializable("groupListData", (ArrayList<Domain>)groupListData);
        outState.putSerializable("childListData", (ArrayList<ArrayList<Device>>)childListData);
    }

    private void handleHome() {
        // CLEAR_TOP together with SINGLE_TOP brings an existing HomeActivity to the front instead
        // of stacking a new one, and the caller receives a cancelled result.
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void handleConnections() {

        Intent i = new Intent(this, ConnectionsActivity.class);
        // Connections, settings and about are started with request codes 2, 1 and 10.
        startActivityForResult(i, 2);
    }

    private void handleRefresh() {

        // A new listener and task replace the current ones. The listener shows the fetch progress
        // dialog in onPreExecuteTask and fills the list in onPostExecuteTask.
        currentTaskListener = new RemoteSourcePlacesTaskListener();
        currentThreadedTask = new RemoteSourcePlacesThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager);
    }

    private void handleSettings() {
        Intent i = new Intent(this, PreferencesActivity.class);
        startActivityForResult(i, 1);
    }

    private void handleAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivityForResult(i, 10);
    }

    private void handleExit() {
        Intent i = new Intent(this, HomeActivity.class);
        // The Home intent carries exitAppFlag set to true, and EXCLUDE_FROM_RECENTS keeps the
        // resulting task out of the recent apps list.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.putExtra("exitAppFlag", true);
        startActivity(i);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void handleLoginRegister() {
        // Only switches pages; the register page's cancel button switches back to the login page.
        viewFlipper.setDisplayedChild(REGISTER_VIEW_INDEX);
    }

    /**
     * Both fields are trimmed. The username is checked first and then the password; the first
     * non-null message is shown and no login is attempted.
     */
    private void handleLoginLogin() {
        // Get and validate username
        EditText loginUsernameEditText = (EditText)findViewById(R.id.login_username_editText);
        String username = loginUsernameEditText.getText().toString().trim();

        // Get and validate password
        EditText loginPasswordEditText = (EditText)findViewById(R.id.login_password_editText);
        String password = loginPasswordEditText.getText().toString().trim();

        // XXX maybe call the variable errorMessage
        String validateResult = ValidationUtils.validateUsername(this, username);

        if ( validateResult != null ) {
            userInputErrorDialogText = validateResult;
            showDialog(INVALID_USER_INPUT_DIALOG_ID);
        }
        else {
            validateResult = ValidationUtils.validatePassword(this, username, password);
            if ( validateResult != null ) {

                userInputErrorDialogText = validateResult;
                showDialog(INVALID_USER_INPUT_DIALOG_ID);

            } else {

                // Credentials are saved before the login task runs, so they remain stored even if
                // the login fails; the validated flag is set only by LoginTaskListener on success.
                PreferencesUtils.setUserName(this, username);
                PreferencesUtils.setPassword(this, password);

                currentTaskListener = new LoginTaskListener();
                currentThreadedTask = new LoginThreadedTask(currentTaskListener, 1);
                // Task parameters are, in order, the service manager, the username and the
                // password.
                currentThreadedTask.execute(jalrevikServiceManager, username, password);
            }
        }
    }

    private void handleLoginCancel() {
        // XXX what if we're reloading this activity?
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Email, username and password with its repeat are checked in that order, and the first
     * failing check's message is shown.
     */
    private void handleRegisterRegister() {
        // Get and validate email address
        EditText registerEmailAddressEditText = (EditText)findViewById(R.id.register_emailAddress_editText);
        String emailAddress = registerEmailAddressEditText.getText().toString().trim();

        // Get and validate username
        EditText registerUsernameEditText = (EditText)findViewById(R.id.register_username_editText);
        String username = registerUsernameEditText.getText().toString().trim();

        // Get and validate password
        EditText registerPasswordEditText = (EditText)findViewById(R.id.register_password_editText);
        String password = registerPasswordEditText.getText().toString().trim();

        // Get and validate password repeat
        EditText registerPasswordRepeatEditText = (EditText)findViewById(R.id.register_password_repeat_editText);
        String passwordRepeat = registerPasswordRepeatEditText.getText().toString().trim();

        // Get marketingOptIn
        CheckBox optIn = (CheckBox)findViewById(R.id.marketing_optin);
        // The opt-in is boxed as a Boolean object because it travels in the task's parameter list
        // together with the strings.
        Boolean marketingOptIn = new Boolean(optIn.isChecked());
        String validateResult = ValidationUtils.validateEmailAddress(this, emailAddress);

        if ( validateResult != null ) {
            userInputErrorDialogText = validateResult;
            showDialog(INVALID_USER_INPUT_DIALOG_ID);
        }
        else {
            validateResult = ValidationUtils.validateUsername(this, username);
            if ( validateResult != null ) {

                userInputErrorDialogText = validateResult;
                showDialog(INVALID_USER_INPUT_DIALOG_ID);
            }
            else {
                validateResult = ValidationUtils.validatePassword(this, username, password, passwordRepeat);
                if ( validateResult != null ) {

                    userInputErrorDialogText = validateResult;
                    showDialog(INVALID_USER_INPUT_DIALOG_ID);

                } else {

                    // Username, password and email are stored before the task runs; the validated
                    // flag is set only when registration returns a user.
                    PreferencesUtils.setUserName(this, username);
                    PreferencesUtils.setPassword(this, password);
                    PreferencesUtils.setEmailAddress(this, emailAddress);

                    currentTaskListener = new RegisterTaskListener();
                    currentThreadedTask = new RegisterThreadedTask(currentTaskListener, 1);
                    // Parameter order is the service manager, username, password, email address
                    // and opt-in flag.
                    currentThreadedTask.execute(jalrevikServiceManager, username, password, emailAddress, marketingOptIn);
                }
            }
        }
    }

    private void handleRegisterCancel() {
        // XXX what if we have reloaded this activity?
        viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
    }

    /**
     * Returning true consumes the click so a dead domain cannot expand; returning false for a live
     * domain lets the list toggle the group.
     */
    private boolean handleListGroupClick(int groupPosition) {
        //If domain is not alive return true (to disable UI)
        boolean rval = false;

        Domain domain = groupListData.get(groupPosition);

        if ( domain.isAlive() == false ) {
            rval = true;
        }

        return rval;
    }

    /**
     * The group and child positions index the parallel lists, so the device is the child at
     * childPosition within the chosen domain's list.
     */
    private boolean handleListChildClick(int groupPosition, int childPosition) {
        boolean rval = false;

        Domain sourceDomain = groupListData.get(groupPosition);

        Device sourceDevice = childListData.get(groupPosition).get(childPosition);

        // XXX pick up from a string resource (resource?)
        Intent resultIntent = new Intent();
        // The result carries source type 2 plus the domain and device as Parcelable extras.
        resultIntent.putExtra("selectedSourceType", 2);
        resultIntent.putExtra("sourceDomain", (Parcelable)sourceDomain);
        resultIntent.putExtra("sourceDevice", (Parcelable)sourceDevice);

        Activity parentActivity = getParent();
        // When this activity is embedded in a parent activity, the result is set on the parent
        // instead.
        if (parentActivity != null) {
            parentActivity.setResult(Activity.RESULT_OK, resultIntent);
        } else {
            setResult(Activity.RESULT_OK, resultIntent);
        }

        finish();
        // Returning true marks the child click as handled.
        rval = true;
        return rval;
    }

    private void removeLoginRegisterViews() {
        // The displayed page is used to tell whether the login and register pages are present;
        // called while another page is showing, nothing is removed.
        if ( viewFlipper.getDisplayedChild()==LOGIN_VIEW_INDEX || viewFlipper.getDisplayedChild()==REGISTER_VIEW_INDEX ) {
            // The main page is shown before the removals so the displayed child index still refers
            // to an existing page afterwards.
            viewFlipper.setDisplayedChild(0);
            // removing the login view shifts the register view down to the same index
            viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
            viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
        }
    }

    // XXX maybe we should reinit if we have a null savedInstanceState
    // XXX instead of using the isFirstStart flag
    private void initState() throws Exception {
        // A fresh start begins with empty lists, which are filled by the first fetch.
        groupListData = new ArrayList<Domain>();
        childListData = new ArrayList<ArrayList<Device>>();
    }

    private void reInitState(Bundle savedInstanceState) throws Exception {

        // Both keys are required. A missing key throws, and onCreate then falls back to initState
        // with empty lists.
        if (savedInstanceState.containsKey("groupListData") == false) {
            throw new Exception("Saved state missing: groupListData");
        }
        groupListData = (ArrayList<Domain>)savedInstanceState.getSerializable("groupListData");

        if (savedInstanceState.containsKey("childListData") == false) {
            throw new Exception("Saved state missing: childListData");
        }

        childListData = (ArrayList<ArrayList<Device>>)savedInstanceState.getSerializable("childListData");
        // The restored lists are shown as they are, and onStart does not fetch again.
        isFirstStart = false;
    }

    private void initListAdapter() {
        // The adapter receives the two parallel lists together with one row layout for domains and
        // one for devices.
        expandableListAdapter = new DomainDeviceExpandableListAdapter(this,
                groupListData,
                R.layout.exp_domain_group_row,
                childListData,
                R.layout.exp_device_child_row);

        setListAdapter(expandableListAdapter);
    }

    /**
     * Rebuilds both lists in place from a fetched domain list. For example, domain A alive with
     * devices d1 and d2, followed by a dead domain B, gives groups [A, B], children [[d1, d2],
     * []], and group position 1 marked disabled.
     */
    private void buildListData(ArrayList<Domain> domains) {
        // clear data
        groupListData.clear();
        childListData.clear();
        // Disabled group marks from the previous fetch are cleared so positions are computed only
        // from the new domain order.
        expandableListAdapter.clearDisabledGroups();

        Domain[] domainArray = domains.toArray(new Domain[domains.size()]);

        for (int i=0; i<domainArray.length; i++) {
            groupListData.add(domainArray[i]);
            // XXX change method signature to accept Domain[] instead of ArrayList???
            if ( domainArray[i].isAlive() ) {
                Device[] devices = domainArray[i].getActiveDevices();
                ArrayList<Device> childItemsList = new ArrayList<Device>();
                for ( int j=0; j<devices.length; j++) {
                    childItemsList.add(devices[j]);
                }
                childListData.add(childItemsList);
            }
            else { //Domain not alive
                childListData.add(new ArrayList<Device>()); //Empty list of child items for group
                // Index i in the domain array equals the group's position in groupListData,
                // because every domain is appended exactly once in order.
                expandableListAdapter.addDisabledGroupPostion(i);
            }
        }

        // The adapter is told about the change only after both lists are complete.
        expandableListAdapter.notifyDataSetChanged();
    }

    private void initUI() {
        viewFlipper = (ViewFlipper)findViewById(R.id.selector_elsewhere_source_switcher);

        //If user has not provided valid credentials then add the login and register views
        boolean isCredentialsValidated = PreferencesUtils.isCredentialsValidated(this);
        // The login page is inserted at index 2 and shown, and the register page is inserted at 3.
        // The layout must already hold the main and info pages for these indexes to be valid.
        if ( isCredentialsValidated == false ) {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View loginView = layoutInflater.inflate(R.layout.login, null);
            viewFlipper.addView(loginView, LOGIN_VIEW_INDEX);
            viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);

            View registerView = layoutInflater.inflate(R.layout.register, null);
            viewFlipper.addView(registerView, REGISTER_VIEW_INDEX);

            // Compose text1
            // XXX make the colour of the links obvious
            // XXX how to handle change in region?
            String link1 = "<a href=\"" + getString(R.string.jalrevik_url) + "\">" + getString(R.string.jalrevik_url_desc) + "</a>";
            String link2 = "<a href=\"" + getString(R.string.jalrevik_privacy_url) + "\">" + getString(R.string.jalrevik_privacy_url_desc) + "</a>";
            String text1 = getString(R.string.register_text1);
            text1 = text1.replace("${1}", link1).replace("${2}", link2);
            TextView registerTextView = (TextView)findViewById(R.id.register_text1);
            registerTextView.setText(Html.fromHtml(text1));
            registerTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // Username
            String uName = PreferencesUtils.getUserName(this);
            if (uName != null ) {
                EditText loginUsernameEditText = (EditText)findViewById(R.id.login_username_editText);
                loginUsernameEditText.setText(uName);

                EditText registerUsernameEditText = (EditText)findViewById(R.id.register_username_editText);
                registerUsernameEditText.setText(uName);
            }

            // Password
            String pword = PreferencesUtils.getPassword(this);
            if ( pword != null) {
                EditText loginPasswordEditText = (EditText)findViewById(R.id.login_password_editText);
                loginPasswordEditText.setText(pword);

                EditText registerPasswordEditText = (EditText)findViewById(R.id.register_password_editText);
                registerPasswordEditText.setText(pword);

                EditText registerPasswordRepeatEditText = (EditText)findViewById(R.id.register_password_repeat_editText);
                registerPasswordRepeatEditText.setText(pword);
            }

            // Email Address
            String eAddress = PreferencesUtils.getEmailAddress(this);
            if ( eAddress != null) {
                EditText emailPasswordEditText = (EditText)findViewById(R.id.register_emailAddress_editText);
                emailPasswordEditText.setText(eAddress);
            }

            // These buttons exist only inside the inflated login and register pages, so they are
            // wired only in this branch.
            Button loginRegisterButton  = (Button)findViewById(R.id.login_registerButton);
            loginRegisterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleLoginRegister();
                }
            } );

            Button loginLoginButton  = (Button)findViewById(R.id.login_loginButton);
            loginLoginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleLoginLogin();
                }
            } );

            Button loginCancelButton  = (Button)findViewById(R.id.login_cancelButton);
            loginCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleLoginCancel();
                }
            } );

            Button registerRegisterButton  = (Button)findViewById(R.id.register_registerButton);
            registerRegisterButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleRegisterRegister();
                }
            } );

            Button registerCancelButton  = (Button)findViewById(R.id.register_cancelButton);
            registerCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleRegisterCancel();
                }
            } );
        }

        // The list click handlers are set whether or not the login pages were added.
        ExpandableListView expandableListView = getExpandableListView();
        expandableListView.setOnGroupClickListener(
                new ExpandableListView.OnGroupClickListener() {
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                        return handleListGroupClick(groupPosition);
                    }
                }
        );
        expandableListView.setOnChildClickListener(
                new ExpandableListView.OnChildClickListener() {
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                        return handleListChildClick(groupPosition, childPosition);
                    }
                }
        );

        // Tapping the info view shows page 1, and onKeyDown maps Back on that page to the main
        // list.
        View infoSwitchView = findViewById(R.id.selector_elsewhere_source_info);
        infoSwitchView.setClickable(true);
        infoSwitchView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        viewFlipper.setDisplayedChild(1);
                    }
                }
        );

        WebView webView = (WebView)findViewById(R.id.selector_elsewhere_source_webview);
        webView.setBackgroundColor(Color.BLACK);
        // The info page URL is resolved through I18N and loaded into the web view.
        String url = I18N.get(I18N.Tokens.selector_elsewhere_source_info_url);
        webView.loadUrl(url);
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
     * Handles the domain fetch. A result is either an Exception, a list of domains or null.
     */
    class RemoteSourcePlacesTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... params) {
            showDialog(FETCH_REMOTE_SOURCE_PLACES_DIALOG_ID);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecuteTask(Object result) {
            // The progress dialog is removed only if onPrepareDialog or onCreate marked it
            // visible, and the flag is cleared so it is not removed twice.
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(FETCH_REMOTE_SOURCE_PLACES_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            // On error the current lists are left unchanged and only an error dialog is shown.
            if (result != null && result instanceof Exception) {
                Exception e = (Exception)result;
                Log.e("Jalrevik-App", "An error occurred getting the remote source places", e);
                showDialog(FETCH_REMOTE_SOURCE_PLACES_ERROR_DIALOG_ID);
            } else {
                ArrayList<Domain> domains = (ArrayList<Domain>)result;
                if (domains != null) {
                    buildListData(domains);
                } else {
                    // blank the domain and devices list so no sources may be selected
                    groupListData.clear();
                    childListData.clear();
                    // Disabled child and group marks are cleared together with the emptied lists
                    // so no stale positions remain.
                    expandableListAdapter.clearDisabledChildren();
                    expandableListAdapter.clearDisabledGroups();
                    expandableListAdapter.notifyDataSetChanged();
                    Log.i("Jalrevik-App", "RemoteSourcePlacesTaskListener.onPostExecuteTask - no domains returned");
                }
            }
        }
    }

    /**
     * Receives the registration confirmation: OK removes the login and register pages and then
     * starts the domain fetch.
     */
    class RegisterConfirmationDialogListener implements CustomDialogListener {
        public void onOkButtonClick() {
            // Remove login and register panels
            removeLoginRegisterViews();
            // Now fetch domains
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
     * Handles registration. On error the message is the exception cause's message, or a default
     * string when there is no cause or it has no message. A returned user marks the credentials
     * validated and shows the confirmation dialog, whose OK removes the pages.
     */
    class RegisterTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... params) {
            showDialog(REGISTER_DIALOG_ID);
        }

        @Override
        public void onPostExecuteTask(Object result) {
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(REGISTER_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            if (result != null && result instanceof Exception ) {
                Exception e = (Exception)result;
                Log.e("Jalrevik-App", "An error occurred registering", e);

                // The message is reset first so text from an earlier failure cannot carry over.
                registerErrorMessage = null;

                if (e.getCause() != null ) {
                    registerErrorMessage = e.getCause().getMessage();
                }

                if (registerErrorMessage == null ) {
                    registerErrorMessage = getString(R.string.register_error_dialog_text);
                }

                showDialog(REGISTER_ERROR_DIALOG_ID);
            } else {

                User user = (User)result;
                if (user != null) {

                    PreferencesUtils.setCredentialsValidated(SelectorElsewhereSourceActivity.this, true);

                    showDialog(REGISTER_CONFIRMATION_DIALOG_ID);

                } else {

                    // A null user without an exception is treated as a failed registration with
                    // the default message.
                    registerErrorMessage = getString(R.string.register_error_dialog_text);
                    showDialog(REGISTER_ERROR_DIALOG_ID);
                }
            }
        }
    }

    /**
     * Handles login. Errors take their message the same way as in registration. On success the
     * name fields from the returned user are stored, the credentials are marked validated, the
     * login and register pages are removed, and the domain fetch starts.
     */
    class LoginTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... params) {
            showDialog(LOGIN_DIALOG_ID);
        }

        @Override
        public void onPostExecuteTask(Object result) {
            if (currentTaskListener.isDialogVisible()) {
                removeDialog(LOGIN_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            if (result != null && result instanceof Exception) {
                Exception e = (Exception)result;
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
                //store current credentials in prefs
                User user = (User)result;
                if (user != null) {

                    PreferencesUtils.setUserName(SelectorElsewhereSourceActivity.this, user.getUserName());
                    PreferencesUtils.setFirstName(SelectorElsewhereSourceActivity.this, user.getFirstName());
                    PreferencesUtils.setLastName(SelectorElsewhereSourceActivity.this, user.getLastName());
                    PreferencesUtils.setCredentialsValidated(SelectorElsewhereSourceActivity.this, true);

                    // Remove login and register panels
                    removeLoginRegisterViews();
                    // Now fetch domains
                    handleRefresh();
                } else {
                    // A null user without an exception is treated as a failed login with the
                    // default message.
                    loginErrorMessage = getString(R.string.login_error_dialog_text);
                    showDialog(LOGIN_ERROR_DIALOG_ID);
                }
            }
        }
    }
}
