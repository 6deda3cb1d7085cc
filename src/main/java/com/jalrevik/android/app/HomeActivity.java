/*
 * Drives the app's home screen: a ViewSwitcher first shows a splash view while the background
 * service starts, then a three-row list where the user picks a source, picks a target, and opens
 * content. Each selector activity returns its choice through onActivityResult, which updates
 * sourceState and targetState. recalculateState then either sets the combined state directly or
 * starts a shift task whose listener applies postShiftState when it finishes. Network events
 * (listened to only while resumed), service events and UPnP device events arrive on other threads
 * and reach the UI through runOnUiThread. Each connection ID keeps its last source/player pair in
 * preferences, which is used to reselect devices automatically as they appear. Long-running work
 * runs as ThreadedTask objects; an unfinished one is handed to the next instance across
 * configuration changes and given a fresh listener.
 */
package com.jalrevik.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.jalrevik.android.app.conf.I18N;
import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.core.service.ServiceBinderCallback;
import com.jalrevik.android.app.core.service.JalrevikServiceException;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.service.JalrevikMediaPlayerService;
import com.jalrevik.android.app.media.task.StopMediaServiceThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.RegisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.task.impl.ShiftThreadedTask;
import com.jalrevik.android.app.task.impl.StartJalrevikServiceThreadedTask;
import com.jalrevik.android.app.task.impl.StopAllServicesThreadedTask;
import com.jalrevik.android.app.task.impl.UnregisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.HomeMainArrayAdapter;
import com.jalrevik.android.app.ui.impl.HomeMainListRow;
import com.jalrevik.android.app.util.DeviceUtils;
import com.jalrevik.android.app.util.NotificationUtils;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.app.util.ProfileUtils;
import com.jalrevik.android.app.util.SourcePlayerPair;
import com.jalrevik.android.client.JalrevikServiceEvent;
import com.jalrevik.android.client.JalrevikServiceListener;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.User;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The Jalrevik home Activity, showing a splash view while the service starts
 * and then the main view.
 */
public final class HomeActivity extends ListActivity {
    /**
     * The index of the main view when the ViewSwitcher's displayed child
     * is the main view.
     */
    private static final int MAIN_VIEW_INDEX = 1;

// Dialog ids
    //================================================
    private static final int FATAL_ERROR_DIALOG_ID = 1,
            WAITING_FOR_CONNECTION_DIALOG_ID = 2,
            CONNECTION_ESTABLISHED_DIALOG_ID = 3,
            CONNECTION_REESTABLISHED_DIALOG_ID = 4,
            DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 5,
            DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 6,
            START_SERVICE_ERROR_DIALOG_ID = 7,
            STOP_ALL_SERVICES_DIALOG_ID = 8,
            STOP_ALL_SERVICES_ERROR_DIALOG_ID = 9,
            ENABLE_WIFI_DIALOG_ID = 10,
            SHIFT_DIALOG_ID = 11,
            SHIFT_ERROR_DIALOG_ID = 12,
            APP_EXPIRED_DIALOG_ID = 13,
            EXTERNAL_STORAGE_MISSING_DIALOG_ID = 14,
            END_USER_AGREEMENT_DIALOG_ID = 15,
            WAITING_FOR_VIRTUALISED_DEVICE_DIALOG_ID = 16,
            SHARE_MEDIA_ERROR_DIALOG_ID = 17,
            WAITING_FOR_WIFI_CONNECTION_DIALOG_ID = 18;

// Saved instance state information
    //================================================
    /**
     * The possible source and target content types.
     */
    private static final int SOURCE_STATE_NOTHING_SELECTED = 0,
            SOURCE_STATE_LOCAL_SELECTED = 1,
            SOURCE_STATE_REMOTE_SELECTED = 2,
            TARGET_STATE_NOTHING_SELECTED = 0,
            TARGET_STATE_LOCAL_INDIRECT_SELECTED = 1,
            TARGET_STATE_LOCAL_SELECTED = 2,
            TARGET_STATE_REMOTE_SELECTED = 3;

    /**
     * The possible Jalrevik states based on the selected source and target content types.
     */
    private static final int STATE_SOURCE_OR_TARGET_NOT_SELECTED = 0,
            STATE_LOCAL_SOURCE_LOCAL_TARGET = 1,
            STATE_LOCAL_SOURCE_LOCAL_INDIRECT_TARGET = 2,
            STATE_LOCAL_SOURCE_REMOTE_TARGET = 3,
            STATE_REMOTE_SOURCE_LOCAL_TARGET = 4,
            STATE_REMOTE_SOURCE_LOCAL_INDIRECT_TARGET = 5,
            STATE_REMOTE_SOURCE_REMOTE_TARGET = 6;

    /**
     * state holds one of the STATE_* values, sourceState a SOURCE_STATE_* value and targetState a
     * TARGET_STATE_* value. The SOURCE_ and TARGET_ constants reuse the numbers 0 to 3, so a value
     * is only meaningful with its own field. postShiftState is the state to adopt once a shift
     * task succeeds; until then state stays at STATE_SOURCE_OR_TARGET_NOT_SELECTED.
     */
    private int state,
            sourceState,
            targetState,
            postShiftState;

    /**
     * sourceDomain is assigned only when a remote source is chosen, and targetDomain only when a
     * remote target is chosen. The shift methods need them and throw IllegalArgumentException when
     * they are null.
     */
    private Domain sourceDomain,
            targetDomain;
    
    /**
     * When a source is selected through the selector, sourceDevice is never null, because
     * onActivityResult throws before setting sourceState otherwise. targetDevice is set by local
     * target selection, by setTargetDevice and by updateSourcePlayerState; remote target selection
     * leaves it as it was.
     */
    private Device sourceDevice,
            targetDevice;

    /**
     * Only remote target selection sets targetUser; the local-to-remote and remote-to-remote
     * shifts need it.
     */
    private User targetUser;

// The UI elements
    //================================================
    private ViewSwitcher viewSwitcher;
    /**
     * Holds four row objects, but the adapter only ever shows three. Slot 2 of the adapter takes
     * either the direct content row or the indirect one, depending on state.
     */
    private HomeMainListRow[] allListRows;
    /**
     * These are aliases for allListRows[2] and allListRows[3]. refreshDynamicUI swaps them in and
     * out of adapter position 2 by identity.
     */
    private HomeMainListRow directlyPlayableContentRow,
            indirectlyPlayableContentRow;
    /**
     * Adapter positions are fixed: 0 is the source row, 1 the target row and 2 the content row.
     * onListItemClick, onActivityResult and refreshDynamicUI all index by these positions.
     */
    private HomeMainArrayAdapter listAdapter;

// The current connection information for the device
    //================================================
    private NetworkConnectionManager networkConnectionManager;
    /**
     * One object does two jobs: it receives connection events, and it is cast to
     * CustomDialogListener to handle the buttons of every connection dialog. It is added in
     * onResume and removed in onPause, so it only gets events while the activity is in the
     * foreground.
     */
    private NetworkConnectionListener networkConnectionListener;

    /**
     * The last source and player names and UUIDs, stored in preferences per connection ID. When a
     * device with a matching UUID is found, the selection is restored without user input.
     * connectionEstablished replaces it with the stored pair; updateSourcePlayerState loads the
     * stored pair only when this field is null.
     */
    private SourcePlayerPair currentSourcePlayerPair;
    /**
     * This ID is added to the text of the connection dialogs and used as the preferences key for
     * the source/player pair. onSaveInstanceState keeps it across recreation.
     */
    private String currentConnID;
    /**
     * onPrepareDialog sets each is…DialogShowing flag, and dismissAllDialogs or the dialog's own
     * listener clears it, so the code only dismisses dialogs that are known to be shown.
     * isRegisteredForDeviceEvents changes as soon as a register or unregister task starts, not
     * when it ends. isShifting is true from the start of a shift until its listener's
     * onPostExecuteTask.
     */
    private boolean isWaitingForConnectionDialogShowing,
            isConnectionEstablishedDialogShowing,
            isConnectionReestablishedDialogShowing,
            isDifferentConnectionEstablishedDialogShowing,
            isDifferentConnectionExitAppDialogShowing,
            isEnableWifiDialogShowing,
            isEndUserAgreementDialogShowing,
            isWaitingForWifiConnectionDialogShowing,
            isRegisteredForDeviceEvents,
            isExitApp,
            isShifting;

// The background threaded task
    //================================================
    private ThreadedTask currentThreadedTask;
    /**
     * This listener belongs to currentThreadedTask. The STOP_ALL_SERVICES and SHIFT progress
     * dialogs call setDialogVisible on it in onPrepareDialog, so it must be non-null whenever
     * those dialogs are shown.
     */
    private ThreadedTaskListener currentTaskListener;

// The jalrevik service listeners
    //================================================
    private JalrevikServiceListener jalrevikServiceListener;
    /**
     * Used only while the service manager is not yet bound. Its isBound callback adds
     * jalrevikServiceListener once binding finishes, and onDestroy removes it.
     */
    private ServiceBinderCallback serviceBinderCallback;

// The Jalrevik service and state
    //================================================
    private JalrevikServiceManager jalrevikServiceManager;

// The UPnP listener
    //================================================
    private UPnPDeviceEventHandler upnpDeviceEventHandler;

// Whether startup requires Wi-Fi (read from the application meta-data)
    //================================================
    private boolean isStartupWifiOnly = true;

// Re-used object for sync
    //================================================
    private Object mutex = new Object();

// Sharing state and the shared media details
    //================================================
    private boolean isSharing;
    /**
     * Filled by parseIntent from an ACTION_SEND intent and read once the service is running, when
     * they are passed to ShareDestActivity. parseIntent clears all of them at the start of each
     * call, so details from an earlier share never mix with a newer intent.
     */
    private String shareMediaMimeType,
            shareMediaTitle,
            shareMediaAlbum,
            shareMediaArtist;
    /**
     * A share is accepted only if both this URI and shareMediaMimeType are present.
     */
    private Uri shareMediaURI;

// The id of the target virtualised device
    //================================================
    private String targetVirtualisedDeviceId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters. The service listener is wired up first, then any retained task is
        // re-attached, then state is restored or parsed from the intent, and only after that are
        // the list adapter and view switcher built. Intent parsing therefore runs before
        // listAdapter exists, which is why parseIntent skips refreshDynamicUI when called from
        // here.
        Log.d("Jalrevik-App", "HomeActivity.onCreate");

        // Parent init
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.home);

        // Apply the default preference values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // The install method is worked out once and saved as an enum ordinal, so later launches
        // reuse the first value. Example: on first run the stored value equals UNSET, so
        // Version.getInstallMethod() is called and its ordinal is saved; after that the saved
        // ordinal is read back.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int fetchedInstallSpot = sp.getInt("com.jalrevik.installtype", Version.InstallMethod.UNSET.ordinal());
        if (fetchedInstallSpot == Version.InstallMethod.UNSET.ordinal()) {
            SharedPreferences.Editor editor = sp.edit();
            fetchedInstallSpot = Version.getInstallMethod().ordinal();
            editor.putInt("com.jalrevik.installtype", fetchedInstallSpot);
            editor.commit();
        }
        // The int is turned back into an enum by index, so the saved number depends on the order
        // of InstallMethod's constants. An index outside values() would throw
        // ArrayIndexOutOfBoundsException.
        Version.setInstallMethod(Version.InstallMethod.values()[fetchedInstallSpot]);

        // The cast needs the application object to be a CoreManager; it supplies both the service
        // manager and the network connection manager.
        CoreManager coreManager = (CoreManager) getApplication();
        jalrevikServiceManager = coreManager.getJalrevikServiceManager();

        // Add the service listener now, or once the service is bound
        serviceBinderCallback = new HomeServiceListener();
        jalrevikServiceListener = new JalrevikServiceListenerImpl();

        // A service listener can only be added to a bound manager. When the manager is not bound
        // yet, HomeServiceListener.isBound adds it later; when it is already bound, it is added
        // now.
        if (!jalrevikServiceManager.isBound()) {
            Log.d("Jalrevik-App", "** HomeActivity.onCreate - not bound, using binder listener to add service listener");
            jalrevikServiceManager.addServiceBinderListener (serviceBinderCallback);
        } else {
            Log.d("Jalrevik-App", "** HomeActivity.onCreate - already bound, using adding service listener now");
            try {
                jalrevikServiceManager.addJalrevikServiceListener(jalrevikServiceListener);
            } catch (JalrevikServiceException e) {
                Log.e("Jalrevik-App", "Unable to add service listener: " + e.getMessage(), e);
            }
        }

        // Get the task and associate the appropriate background task listener
        Object existingTask = getLastNonConfigurationInstance();

        // getLastNonConfigurationInstance returns what onRetainNonConfigurationInstance gave the
        // previous instance: an unfinished task whose listener was set to null. A new listener of
        // the matching type is built here so the task's callbacks reach this instance.
        if (existingTask != null && existingTask instanceof ThreadedTask) {
            currentThreadedTask = (ThreadedTask) existingTask;

            if (currentThreadedTask instanceof StartJalrevikServiceThreadedTask) {
                currentTaskListener = new StartJalrevikServiceTaskListener();
            } else if (currentThreadedTask instanceof StopAllServicesThreadedTask) {
                currentTaskListener = new StopAllServicesTaskListener();
            } else if (currentThreadedTask instanceof StopMediaServiceThreadedTask) {
                currentTaskListener = new StopMediaServiceTaskListener();
            } else if (currentThreadedTask instanceof ShiftThreadedTask) {
                currentTaskListener = new ShiftTaskListener();
            }  else if (currentThreadedTask instanceof UnregisterDeviceEventsThreadedTask) {
                currentTaskListener = new UnregisterDeviceEventsTaskListener();
            } else if (currentThreadedTask instanceof RegisterDeviceEventsThreadedTask) {
                currentTaskListener = new RegisterDeviceEventsTaskListener();
            }

            if (currentTaskListener == null) {
                Log.e("Jalrevik-App", "HomeActivity.onCreate - currentTaskListener is null, but " +
                        "currentThreadedTask is not: " + currentThreadedTask);
            }

            // The progress dialog may have been showing before recreation, so the new listener is
            // marked as having a visible dialog before it is attached to the still-running task.
            currentTaskListener.setDialogVisible(true);
            currentThreadedTask.setListener(currentTaskListener);
        }

        // Initialise the state
        boolean isStateInited = false;

        // Saved state takes priority over the intent. If a required key is missing, reInitState
        // throws, the warning is logged and the code falls back to initState, which reads the
        // launch intent.
        if (savedInstanceState != null) {
            try {
                reInitState(savedInstanceState);
                isStateInited = true;
            } catch (Exception e) {
                Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }

        // An exception from intent parsing shows the fatal dialog, but onCreate carries on so the
        // adapter, views and listeners are still created.
        if (!isStateInited) {
            try {
                initState();
            } catch (Exception e) {
                Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
                // The list adapter and the UI are still created below, so the activity stays
                // usable behind the fatal dialog.
                showDialog(FATAL_ERROR_DIALOG_ID);
            }
        }

        // The network listener is created here but not registered until onResume. The UPnP handler
        // is registered only when handleRegisterForEvents runs.
        networkConnectionManager = coreManager.getNetworkConnectionManager();
        networkConnectionListener = new NetworkConnectionListenerImpl();
        upnpDeviceEventHandler = new UPnPDeviceEventHandler();

        // Create all the UI elements (don't do this in _onStart because
        // we don't want to duplicate these calls on a rotation change)
        initListAdapter();
        // initUI runs after initListAdapter. If the service is already running, initUI moves
        // straight to the main view without showing the splash screen.
        initUI();

        registerForContextMenu(getListView());

        // isStartupWifiOnly keeps its default of true unless the manifest meta-data supplies the
        // key. If metaData is null, the NullPointerException is caught and the default stays. If
        // the bundle exists but lacks the key, Bundle.getBoolean returns false.
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo (
                    getPackageName(), PackageManager.GET_META_DATA);

            isStartupWifiOnly = appInfo.metaData.getBoolean("isStartupWifiOnly");

            // When startup does not require Wi-Fi, the two network preferences are overwritten on
            // every launch, replacing any value the user set.
            if (!isStartupWifiOnly) {
                PreferencesUtils.setStopJalrevikRoaming(this, false);
                PreferencesUtils.setMobileNetworkEnabled(this, true);
            }
        } catch (Exception e) {
            Log.w("Jalrevik-App", "An error occurred trying to determine the meta data param isStartupWifiOnly", e);
        }

        Log.i("Jalrevik-App", "HomeActivity.onCreate - isStartupWifiOnly: " + isStartupWifiOnly);
        Log.i("Jalrevik-App", "HomeActivity.onCreate - device profile: " + ProfileUtils.getProfileString(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Startup has three gates, checked in order: the end user agreement must be accepted, then
        // external storage must be mounted, and only then does _onStart run. If storage is
        // missing, _onStart is skipped for this start. If the agreement is accepted later,
        // FirstUseDialog calls _onStart itself.
        Log.d("Jalrevik-App", "HomeActivity.onStart");

        super.onStart();

        if (!PreferencesUtils.isEndUserAgreementAccepted(this)) {
            showDialog(END_USER_AGREEMENT_DIALOG_ID);
        } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showDialog(EXTERNAL_STORAGE_MISSING_DIALOG_ID);
        } else {
            _onStart();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu depends on which view the switcher shows. The splash view gets only Exit (id
        // 8). The main view gets Settings (3), About (7) and Exit (8), plus Connections (6) once
        // credentials are validated. These ids must match the switch in onMenuItemSelected.
        super.onCreateOptionsMenu(menu);

        if (viewSwitcher.getDisplayedChild() == MAIN_VIEW_INDEX) {
            if (PreferencesUtils.isCredentialsValidated(this)) {
                menu.add(Menu.NONE, 6, Menu.NONE, R.string.connections_menu_item).
                        setIcon(R.drawable.menu_connections);
            }

            menu.add(Menu.NONE, 3, Menu.NONE, R.string.settings_menu_item).
                    setIcon(R.drawable.menu_preferences);
            menu.add(Menu.NONE, 7, Menu.NONE, R.string.about_menu_item).
                    setIcon(R.drawable.menu_info);

            menu.add(Menu.NONE, 8, Menu.NONE, R.string.exit_menu_item).
                    setIcon(R.drawable.menu_close);
        } else {
            menu.add(Menu.NONE, 8, Menu.NONE, R.string.exit_menu_item).
                    setIcon(R.drawable.menu_close);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Any other id goes to the superclass, and its return value is passed back as the handled
        // flag.
        boolean handled = true;

        switch (item.getItemId()) {
            case 6 ->
                    handleConnections();
            case 3 ->
                    handleSettings();
            case 7 ->
                    handleAbout();
            case 8 ->
                    handleExit();
            default ->
                    handled = super.onMenuItemSelected(featureId, item);
        }

        return handled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only an unfinished task is handed on. Its listener is set to null first so it no longer
        // calls back into this instance while the activity is being recreated. A completed task,
        // or none, returns null, and onCreate then starts with no task.
        ThreadedTask task = null;

        if (currentThreadedTask != null  && !currentThreadedTask.isCompleted()) {
            currentThreadedTask.setListener(null);
            task = currentThreadedTask;
        }

        return task;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Each dialog is built once per id and cached by the Activity. The connection dialogs'
        // text includes currentConnID at build time, so onPrepareDialog sets the message again
        // before every show. Every connection dialog shares networkConnectionListener, whose
        // dialogButtonState decides what its buttons do.
        Dialog dialog;
        
        switch (id) {
            case FATAL_ERROR_DIALOG_ID ->
                    dialog = DialogUtils.generateAlertDialog(
                            this,
                            getString(R.string.fatal_error_dialog_text),
                            getString(R.string.ok_button),
                            true);
            case WAITING_FOR_CONNECTION_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomProgressDialog(
                            this,
                            (CustomDialogListener) networkConnectionListener,
                            getString(R.string.default_info_dialog_title),
                            getString(R.string.waiting_for_connection_dialog_text),
                            getString(R.string.exit_button));
            case CONNECTION_ESTABLISHED_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomAlertDialog(
                            this,
                            2,
                            (CustomDialogListener) networkConnectionListener,
                            getString(R.string.connection_established_dialog_text) + currentConnID,
                            getString(R.string.ok_button));
            case CONNECTION_REESTABLISHED_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomAlertDialog(
                            this,
                            2,
                            (CustomDialogListener) networkConnectionListener,
                            getString(R.string.connection_reestablished_dialog_text) + currentConnID,
                            getString(R.string.ok_button));
            case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomAlertDialog(
                            this,
                            1,
                            (CustomDialogListener) networkConnectionListener,
                            getString(R.string.different_connection_established_dialog_text) + currentConnID,
                            getString(R.string.ok_button));
            case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomAlertDialog(
                            this,
                            1,
                            (CustomDialogListener) networkConnectionListener,
                            getString(R.string.default_alert_dialog_title),
                            getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID),
                            getString(R.string.ok_button),
                            getString(R.string.jalrevik_settings_button));
            case START_SERVICE_ERROR_DIALOG_ID ->
                    dialog = DialogUtils.generateAlertDialog(
                            this,
                            getString(R.string.splash_service_start_failed_dialog_text),
                            getString(R.string.ok_button),
                            true);
            case STOP_ALL_SERVICES_DIALOG_ID ->
                    dialog = DialogUtils.generateProgressDialog(
                            this,
                            getString(R.string.default_info_dialog_title),
                            getString(R.string.splash_stopping_service_dialog_text));
            case STOP_ALL_SERVICES_ERROR_DIALOG_ID ->
                    dialog = DialogUtils.generateAlertDialog(
                            this,
                            getString(R.string.splash_service_stop_failed_dialog_text),
                            getString(R.string.ok_button),
                            true);
            case ENABLE_WIFI_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomAlertDialog(
                            this,
                            1,
                            new EnableWifiDialogListener(),
                            getString(R.string.default_alert_dialog_title),
                            getString(R.string.enable_wifi_dialog_text),
                            getString(R.string.wifi_settings_button),
                            getString(R.string.exit_button));
            case SHIFT_DIALOG_ID ->
                    dialog = DialogUtils.generateProgressDialog (
                            this,
                            getString(R.string.default_info_dialog_title),
                            getString(R.string.home_main_shifting_dialog_text));
            case SHIFT_ERROR_DIALOG_ID ->
                    dialog = DialogUtils.generateAlertDialog(
                            this,
                            getString(R.string.home_main_shifting_error_dialog_text),
                            getString(R.string.ok_button),
                            true);
            case APP_EXPIRED_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomAlertDialog(
                            this,
                            1,
                            new AppExpiredDialogListener(),
                            getString(R.string.app_expired_dialog_text),
                            getString(R.string.ok_button));
            case EXTERNAL_STORAGE_MISSING_DIALOG_ID ->
                    dialog = DialogUtils.generateAlertDialog(
                            this,
                            getString(R.string.external_storage_missing_dialog_text),
                            getString(R.string.ok_button),
                            true);
            case END_USER_AGREEMENT_DIALOG_ID ->
                    dialog = new FirstUseDialog(this);
            case WAITING_FOR_VIRTUALISED_DEVICE_DIALOG_ID ->
                    dialog = DialogUtils.generateCustomProgressDialog(
                            this,
                            new WaitForVirtualisedDeviceDialogListener(),
                            getString(R.string.default_info_dialog_title),
                            getString(R.string.home_main_shifting_waiting_device_dialog_text),
                            getString(R.string.cancel_button));
            case SHARE_MEDIA_ERROR_DIALOG_ID ->
                    dialog = DialogUtils.generateAlertDialog(
                            this,
                            getString(R.string.home_main_share_media_error_dialog_text),
                            getString(R.string.ok_button),
                            false);
            case WAITING_FOR_WIFI_CONNECTION_DIALOG_ID ->
                    dialog = DialogUtils.generateAlertDialog(
                            this,
                            getString(R.string.waiting_wifi_dialog_text),
                            getString(R.string.ok_button),
                            false);
            default ->
                    dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a cached dialog. It sets the flags dismissAllDialogs checks
        // and refreshes any text that includes the current connection ID.
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case WAITING_FOR_CONNECTION_DIALOG_ID ->
                    isWaitingForConnectionDialogShowing = true;
            case CONNECTION_ESTABLISHED_DIALOG_ID -> {
                ((AlertDialog) dialog).setMessage(getString(R.string.connection_established_dialog_text) + currentConnID);
                isConnectionEstablishedDialogShowing = true;
            }
            case CONNECTION_REESTABLISHED_DIALOG_ID -> {
                ((AlertDialog) dialog).setMessage(getString(R.string.connection_reestablished_dialog_text) + currentConnID);
                isConnectionReestablishedDialogShowing = true;
            }
            case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID -> {
                ((AlertDialog) dialog).setMessage(getString(R.string.different_connection_established_dialog_text) + currentConnID);
                isDifferentConnectionEstablishedDialogShowing = true;
            }
            case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID -> {
                ((AlertDialog) dialog).setMessage(getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID));
                isDifferentConnectionExitAppDialogShowing = true;
            }
            // Both progress dialogs tell currentTaskListener they are showing; this needs the
            // field to hold the listener of the task that opened the dialog.
            case STOP_ALL_SERVICES_DIALOG_ID, SHIFT_DIALOG_ID ->
                    currentTaskListener.setDialogVisible(true);
            case ENABLE_WIFI_DIALOG_ID ->
                    isEnableWifiDialogShowing = true;
            case END_USER_AGREEMENT_DIALOG_ID ->
                    isEndUserAgreementDialogShowing = true;
            case WAITING_FOR_WIFI_CONNECTION_DIALOG_ID ->
                    isWaitingForWifiConnectionDialogShowing = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only three request codes are handled here: 2 for connections, 4 for the source selector
        // and 5 for the target selector. The other codes used by this activity (1, 3, 6, 8, 10,
        // 11) fall through with no effect.
        Log.d("Jalrevik-App", "HomeActivity.onActivityResult - requestCode: " + requestCode +
                ", resultCode: " + resultCode + ", data: " + data);

        if (requestCode == 2) {
            // Connections activity
            if (resultCode == RESULT_OK) {
                // resetState only clears the fields; the list changes on the next refreshDynamicUI
                // call.
                resetState();
            }
        } else if (requestCode == 4){
            // Source selector activity
            if (resultCode == RESULT_OK) {
                Log.d("Jalrevik-App", "HomeActivity.onActivityResult - handling select source, current sourceState: " + sourceState);

                // An absent or unknown type reads as 0 and reaches the default branch, which
                // throws IllegalArgumentException. Nothing in this method catches it.
                int type = data.getIntExtra("selectedSourceType", 0);

                switch (type) {
                    case 1 -> {
                        // A local source clears nothing else, so sourceDomain keeps any value from
                        // an earlier remote choice. recalculateState does not read sourceDomain
                        // when the source is local.
                        sourceDevice = (Device) data.getParcelableExtra("sourceDevice");
                        if (sourceDevice == null) {
                            Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selecting a local source returned a null source device");
                            throw new IllegalArgumentException("Selecting a local source returned a null source device");
                        }
                        sourceState = SOURCE_STATE_LOCAL_SELECTED;
                        Log.i("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                "selected local source [sourceState=" + sourceState + "], sourceDevice: " + sourceDevice);
                    }
                    case 2 -> {
                        sourceDomain = (Domain) data.getParcelableExtra("sourceDomain");
                        if (sourceDomain == null) {
                            Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selecting a remote source returned a null source domain");
                            throw new IllegalArgumentException("Selecting a remote source returned a null source domain");
                        }
                        sourceDevice = (Device) data.getParcelableExtra("sourceDevice");
                        if (sourceDevice == null) {
                            Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selecting a remote source returned a null source device");
                            throw new IllegalArgumentException("Selecting a remote source returned a null source device");
                        }
                        sourceState = SOURCE_STATE_REMOTE_SELECTED;
                        Log.i("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                "selected remote source [sourceState=" + sourceState + "], sourceDomain: " + sourceDomain +
                                ", sourceDevice: " + sourceDevice);
                    }
                    default -> {
                        Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                "response doesn't contain a SELECTED_SOURCE_TYPE");
                        throw new IllegalArgumentException("Response doesn't contain SELECTED_SOURCE_TYPE");
                    }
                }

                // Row 0 shows the new device name. The pair is rebuilt only when a target is also
                // known, and it is saved to preferences only when the content row is clicked.
                if (sourceDevice != null) {
                    listAdapter.getItem(0).setLastDeviceName(sourceDevice.getFriendlyName());
                    
                    if (targetDevice != null) {
                        currentSourcePlayerPair = new SourcePlayerPair(
                                sourceDevice.getFriendlyName(),
                                sourceDevice.getUUID(),
                                targetDevice.getFriendlyName(),
                                targetDevice.getUUID());
                    }
                }
                
                // For a shift combination, recalculateState starts the shift and leaves state at
                // not-selected. This refresh therefore shows the pre-shift rows, and
                // ShiftTaskListener refreshes again with postShiftState.
                recalculateState();
                refreshDynamicUI();
            }
        } else if (requestCode == 5){
            // Target selector activity
            if (resultCode == RESULT_OK) {
                Log.d("Jalrevik-App", "HomeActivity.onActivityResult - handling select target, current sourceDevice: " + sourceDevice);

                // The type is read the same way as for the source: 1 means a local target, 2 a
                // remote one, and anything else throws.
                int type = data.getIntExtra("selectedTargetType", 0);

                switch (type) {
                    case 1 -> {
                        targetDevice = (Device) data.getParcelableExtra("targetDevice");
                        if (targetDevice == null) {
                            Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selecting a local target returned a null target device");
                            throw new IllegalArgumentException("Selecting a local target returned a null target device");
                        }
                        // If the isIndirectDevice extra is missing it defaults to false, so the
                        // target counts as a direct local one.
                        if (data.getBooleanExtra("isIndirectDevice", false)) {
                            targetState = TARGET_STATE_LOCAL_INDIRECT_SELECTED;
                            Log.i("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selected local indirect target [targetState=" + targetState + "]");
                        } else {
                            targetState = TARGET_STATE_LOCAL_SELECTED;
                            Log.i("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selected local direct target [targetState=" + targetState + "], targetDevice: " +
                                    targetDevice);
                        }
                    }
                    // A remote choice sets targetUser and targetDomain but leaves targetDevice as
                    // it was. The name and pair updates below use whatever targetDevice already
                    // holds.
                    case 2 -> {
                        targetUser = (User) data.getParcelableExtra("targetUser");
                        if (targetUser == null) {
                            Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selecting a remote target returned a null target user");
                            throw new IllegalArgumentException("Selecting a remote target returned a null target user");
                        }
                        targetDomain = (Domain) data.getParcelableExtra("targetDomain");
                        if (targetDomain == null) {
                            Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                    "selecting a remote target returned a null target domain");
                            throw new IllegalArgumentException("Selecting a remote target returned a null target domain");
                        }
                        targetState = TARGET_STATE_REMOTE_SELECTED;
                        Log.i("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                "selected remote target [targetState=" + targetState + "], targetDevice: " + targetDevice);
                    }
                    default -> {
                        Log.e("Jalrevik-App", "HomeActivity.onActivityResult - " +
                                "response doesn't contain a SELECTED_TARGET_TYPE");
                        throw new IllegalArgumentException("Response doesn't contain SELECTED_TARGET_TYPE");
                    }
                }

                if (targetDevice != null) {
                    listAdapter.getItem(1).setLastDeviceName(targetDevice.getFriendlyName());
                    
                    if (sourceDevice != null) {
                        currentSourcePlayerPair = new SourcePlayerPair(
                                sourceDevice.getFriendlyName(),
                                sourceDevice.getUUID(),
                                targetDevice.getFriendlyName(),
                                targetDevice.getUUID());
                    }
                }

                // Example: with sourceState LOCAL (1), choosing a remote target gives targetState
                // REMOTE (3). recalculateState then sets postShiftState to
                // STATE_LOCAL_SOURCE_REMOTE_TARGET (3) and starts a local-to-remote shift.
                recalculateState();
                refreshDynamicUI();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // isNew is false here, so a resetAppFlag extra clears the current selections and refreshes
        // the list at once; the adapter already exists by this point.
        super.onNewIntent(intent);

        Log.d("Jalrevik-App", "HomeActivity.onNewIntent - intent: " + intent +
                ", extras (keyset): " + (intent.getExtras() != null ? intent.getExtras().keySet() : "null"));

        try {
            parseIntent(intent, false);
        } catch (Exception e) {
            Log.e("Jalrevik-App", "An error occurred trying to parse the new intent", e);
            showDialog(FATAL_ERROR_DIALOG_ID);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows 0 and 1 open the same selector tab activity. The activitySelectorType extra uses
        // the same number as the request code, so the result returns to the matching branch of
        // onActivityResult.
        super.onListItemClick(l, v, position, id);

        Intent intent;
        
        switch (position) {
            case 0 -> {
                // Source row
                intent = new Intent(this, SelectorTabActivity.class);
                intent.putExtra("activitySelectorType", 4);
                startActivityForResult(intent, 4);
            }
            case 1 -> {
                // Target row
                intent = new Intent(this, SelectorTabActivity.class);
                intent.putExtra("activitySelectorType", 5);
                startActivityForResult(intent, 5);
            }
            case 2 -> {
                // Content row
                PreferencesUtils.addSourcePlayerPair(this, currentConnID, currentSourcePlayerPair);
                
                // A direct local target opens a browser; an indirect local target or any remote
                // target opens an instructions screen instead. If state is
                // STATE_SOURCE_OR_TARGET_NOT_SELECTED, for example while a shift is running,
                // nothing opens, although the pair has already been saved.
                switch (state) {
                    case STATE_LOCAL_SOURCE_LOCAL_TARGET, STATE_REMOTE_SOURCE_LOCAL_TARGET -> {
                        // A source with its own UI gets the channel browser, started without a
                        // request code. Otherwise the media browser is started with request code
                        // 6.
                        if (sourceDevice.hasCustomUI()) {
                            intent = new Intent(this, CustomChannelBrowserActivity.class);
                            intent.putExtra("sourceDevice", (Parcelable)sourceDevice);
                            intent.putExtra("targetDevice", (Parcelable)targetDevice);
                            intent.putExtra("channelURL", sourceDevice.getCustomUIURL());
                            startActivity(intent);
                        } else {
                            intent = new Intent(this, MediaBrowserActivity.class);
                            intent.putExtra("sourceDevice", (Parcelable)sourceDevice);
                            intent.putExtra("targetDevice", (Parcelable)targetDevice);
                            startActivityForResult(intent, 6);
                        }
                    }
                    case STATE_LOCAL_SOURCE_LOCAL_INDIRECT_TARGET,
                            STATE_LOCAL_SOURCE_REMOTE_TARGET,
                            STATE_REMOTE_SOURCE_LOCAL_INDIRECT_TARGET,
                            STATE_REMOTE_SOURCE_REMOTE_TARGET -> {
                        intent = new Intent(this, PlayIndirectDeviceInsActivity.class);
                        startActivityForResult(intent, 8);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // The listener is added while the manager's lock is held; every other read or change of
        // the manager's listener or connection in this class uses the same lock/unlock pair.
        Log.d("Jalrevik-App", "HomeActivity.onResume");

        super.onResume();

        try {
            networkConnectionManager.lock();
            networkConnectionManager.addListener(networkConnectionListener);
        } finally {
            networkConnectionManager.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Removing the listener here means connection dialogs are never shown while the activity
        // is in the background.
        Log.d("Jalrevik-App", "HomeActivity.onPause");

        super.onPause();

        try {
            networkConnectionManager.lock();
            networkConnectionManager.removeListener(networkConnectionListener);
        } finally {
            networkConnectionManager.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        // Device events are dropped each time the activity stops. _onStart, or the SERVICE_STARTED
        // handler, registers again when it returns.
        Log.d("Jalrevik-App", "HomeActivity.onStop");

        super.onStop();

        if (isRegisteredForDeviceEvents) {
            Log.d("Jalrevik-App", "HomeActivity.onStop - Calling unregister for device events...");
            handleUnregisterForEvents();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The CoreManager is closed only when an exit was requested, so a rotation or other
        // recreation keeps it open. The service listeners are removed on every destroy so the new
        // instance can add its own.
        Log.d("Jalrevik-App", "HomeActivity.onDestroy");

        super.onDestroy();

        if (isExitApp) {
            Log.d("Jalrevik-App", "HomeActivity.onDestroy - isExitApp: " + isExitApp);

            CoreManager coreManager = (CoreManager) getApplication();

            if (coreManager != null) {
                coreManager.close();
            }
        }

        if (jalrevikServiceManager != null) {
            jalrevikServiceManager.removeServiceBinderListener(serviceBinderCallback);
        }

        try {
            if (jalrevikServiceManager != null) {
                jalrevikServiceManager.removeJalrevikServiceListener(jalrevikServiceListener);
            }
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App", "Unable to remove service listener: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Selections and the combined state are saved under the keys reInitState reads.
        // currentSourcePlayerPair, the share fields and the dialog flags are not saved.
        super.onSaveInstanceState(outState);
        
        outState.putInt("homeActivityState", state);
        outState.putInt("homeActivitySourceState", sourceState);
        outState.putInt("homeActivityTargetState", targetState);
        
        outState.putParcelable("sourceDomain", sourceDomain);
        outState.putParcelable("sourceDevice", sourceDevice);

        outState.putParcelable("targetUser", targetUser);
        outState.putParcelable("targetDomain", targetDomain);
        outState.putParcelable("targetDevice", targetDevice);
        
        outState.putInt("postShiftState", postShiftState);
        outState.putString("currentConnID", currentConnID);
    }

    /**
     * The main startup check, run from onStart or after the agreement is accepted. An unfinished
     * task means startup is already under way, so at most the device-event registration is
     * restored during a shift. With no task, a stopped service leads to a network check, and a
     * running service leads to restoring the device pair and any pending share.
     */
    private void _onStart() {
        if (currentThreadedTask != null && !currentThreadedTask.isCompleted()) {
            Log.d("Jalrevik-App", "HomeActivity._onStart - Current threaded task: " + 
                    currentThreadedTask + " isCompleted: " + currentThreadedTask.isCompleted());

            // Re-register for device events
            if (currentThreadedTask instanceof ShiftThreadedTask && !isRegisteredForDeviceEvents) {
                Log.d("Jalrevik-App", "HomeActivity._onStart - Calling register for device events...");
                handleRegisterForEvents();
            }
        } else {
            Log.d("Jalrevik-App", "HomeActivity._onStart - No current threaded task...");

            if (!jalrevikServiceManager.isServiceRunning()) {
                Log.d("Jalrevik-App", "HomeActivity._onStart - service not running");

                // With a connection the service starts at once. Otherwise the splash shows why it
                // is waiting. Example: no connection, Wi-Fi off and isStartupWifiOnly true shows
                // the enable-Wi-Fi dialog; with isStartupWifiOnly false the same case goes on to
                // the mobile-connection check.
                if (networkConnectionManager.hasConnection()) {
                    Log.d("Jalrevik-App", "HomeActivity._onStart - has network connection");

                    setSplashConnStatus(
                            getString(R.string.splash_connection_established_text),
                            networkConnectionManager.getConnectionID());
                    startJalrevikService();
                } else if (!networkConnectionManager.isWiFiEnabled() && isStartupWifiOnly) {
                    Log.d("Jalrevik-App", "HomeActivity._onStart - no connection, wi-fi not enabled");
                    setSplashConnStatus(getString(R.string.splash_wifi_disabled_text), null);
                    showDialog(ENABLE_WIFI_DIALOG_ID);
                }
                else if (networkConnectionManager.hasUnusableMobileConnection()) {
                    Log.d("Jalrevik-App", "HomeActivity._onStart - has a mobile connection, but needs a wi-fi connection");
                    setSplashConnStatus(getString(R.string.splash_waiting_for_wifi_connection_text), null);
                    showDialog(WAITING_FOR_WIFI_CONNECTION_DIALOG_ID);
                } else {
                    Log.d("Jalrevik-App", "HomeActivity._onStart - no connection at all, wi-fi enabled - waiting for connection...");
                    setSplashConnStatus(getString(R.string.splash_waiting_for_connection_text), null);
                }
            } else {
                if (!isRegisteredForDeviceEvents) {
                    // Register for device events if not already registered
                    Log.d("Jalrevik-App", "HomeActivity._onStart - Calling register for device events...");
                    handleRegisterForEvents();
                }

                updateSourcePlayerState();

                // A pending share opens ShareDestActivity only once the service is running.
                // isSharing is cleared afterwards so later starts do not open it again. The
                // SERVICE_STARTED handler has the same block, and whichever runs first uses the
                // share.
                if (isSharing) {
                    Log.d("Jalrevik-App", "HomeActivity._onStart - launching ShareDestActivity...");
                    Intent i = new Intent(HomeActivity.this, ShareDestActivity.class);
                    i.putExtra("shareMediaMimeType", shareMediaMimeType);
                    i.putExtra("shareMediaURI", shareMediaURI);
                    i.putExtra("shareMediaTitle", shareMediaTitle);
                    i.putExtra("shareMediaAlbum", shareMediaAlbum);
                    i.putExtra("shareMediaArtist", shareMediaArtist);
                    startActivityForResult(i, 11);
                    isSharing = false;
                }
            }
        }

        // Runs on every path so the rows always match the current selections, even when nothing
        // else changed.
        refreshDynamicUI();
    }

    private void handleConnections() {
        Log.d("Jalrevik-App", "HomeActivity.handleConnections");
        Intent i = new Intent(this, ConnectionsActivity.class);
        // Request code 2 is the only menu result handled in onActivityResult; a successful return
        // clears the selections.
        startActivityForResult(i, 2);
    }

    private void handleSettings() {
        Intent i = new Intent(this, PreferencesActivity.class);
        // Request code 1 is not handled in onActivityResult; preference changes are read from
        // PreferencesUtils when needed.
        startActivityForResult(i, 1);
    }

    private void handleAbout() {
        Intent i = new Intent(this, AboutActivity.class);
        startActivityForResult(i, 10);
    }

    private void handleExit() {
        // Exiting from the menu goes through the same stop-all path as the other exit routes, and
        // the activity finishes only if stopping succeeds.
        shutdown();
    }

    /**
     * The task is stored in the shared fields so that onRetainNonConfigurationInstance can hand it
     * on if the activity is recreated while the service starts.
     */
    private void startJalrevikService() {
        currentTaskListener = new StartJalrevikServiceTaskListener();
        currentThreadedTask = new StartJalrevikServiceThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager);
    }

    /**
     * Replaces any current task reference with the stop-all task. On success its listener finishes
     * the activity; on failure it shows the stop error dialog. The notification is removed first,
     * before the task runs.
     */
    public void shutdown() {
        NotificationUtils.removeNotification(this);
        currentTaskListener = new StopAllServicesTaskListener();
        currentThreadedTask = new StopAllServicesThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager);
    }

    /**
     * Only runs when there is no usable saved state, so the launch intent is parsed once per fresh
     * creation.
     */
    private void initState() throws Exception {
        Intent intent = getIntent();
        Log.d("Jalrevik-App", "HomeActivity.initState - intent: " + intent +
                ", extras (keyset): " + (intent.getExtras() != null ? intent.getExtras().keySet() : "null"));
        parseIntent(intent, true);
    }
    
    /**
     * Handles three kinds of intent data: an exit flag, a reset flag and an ACTION_SEND share. The
     * exit and reset flags are removed from the intent after reading, so parsing the same intent
     * again does not repeat them. isExitApp changes only when the extra is present, so once set to
     * true it stays true for this instance.
     */
    private void parseIntent(Intent intent, boolean isNew) throws Exception {
        Log.d("Jalrevik-App", "HomeActivity.parseIntent - intent: " + intent +
                    ", extras (keyset): " + (intent.getExtras() != null ? intent.getExtras().keySet() : "null, isNew: " + isNew));

        // Reset the isSharing and associated share variables
        isSharing = false;
        shareMediaMimeType = null;
        shareMediaURI = null;
        shareMediaTitle = null;
        shareMediaAlbum = null;
        shareMediaArtist = null;

        // Check to see if we are also going to exit the app
        if (intent.hasExtra("exitAppFlag")) {
            isExitApp = intent.getBooleanExtra("exitAppFlag", false);
            intent.removeExtra("exitAppFlag");
        }

        // Perform the exit
        if (isExitApp) {
            shutdown();
        } else { 
            // Check to see if we are resetting the source and target selections
            boolean isResetApp = false;
            if (intent.hasExtra("resetAppFlag")) {
                isResetApp = intent.getBooleanExtra("resetAppFlag", false);
                intent.removeExtra("resetAppFlag");
            }

            if (isResetApp) {
                NotificationUtils.removeNotification(this);

                // On first creation there is nothing to reset yet and listAdapter does not exist,
                // so resetState and refreshDynamicUI run only for intents that arrive later.
                if (!isNew) {
                    resetState();
                    refreshDynamicUI();
                }

                // The media service is stopped only when its static running flag says it is
                // running; the stop runs as a background task.
                if (JalrevikMediaPlayerService.isRunning) {
                    Log.d("Jalrevik-App", "HomeActivity.parseIntent - media service is running, stopping it");
                    stopMediaService();
                }
            }

            // A share needs both a MIME type and an EXTRA_STREAM URI; if either is missing the
            // share error dialog is shown and isSharing stays false.
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // Get the MIME type of the data being shared
                shareMediaMimeType = intent.getType();

                // Get the media URI
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    shareMediaURI = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                }

                if (shareMediaMimeType != null && shareMediaURI != null) {
                    // Look up some metadata info (if available)
                    String scheme = shareMediaURI.getScheme();

                    if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        ContentResolver cr = getContentResolver();

                        Cursor c = cr.query(shareMediaURI, null, null, null, null);

                        if (c != null && c.moveToFirst()) {
                            // Only the first row is read. The title falls back to DISPLAY_NAME
                            // when there is no audio TITLE column, and artist or album stay null
                            // when their columns are absent. Example: a plain document provider
                            // usually has DISPLAY_NAME but no audio columns, so only the title is
                            // filled.
                            int index = c.getColumnIndex(MediaStore.Audio.Media.TITLE);

                            if (index == -1) {
                                index = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                            }

                            if (index != -1) {
                                shareMediaTitle = c.getString(index);
                            }

                            index = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);

                            if (index != -1) {
                                shareMediaArtist = c.getString(index);
                            }

                            index = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);

                            if (index != -1) {
                                shareMediaAlbum = c.getString(index);
                            }
                        }

                        // The cursor is closed on every path where query returned one, including
                        // an empty result where moveToFirst is false.
                        if (c != null) {
                            c.close();
                        }
                    } else {
                        Log.w("Jalrevik-App", "HomeActivity.parseIntent - unable to retrieve any metadata for share media");
                    }

                    Log.d("Jalrevik-App", "HomeActivity.parseIntent - SEND intent, shareMediaMimeType: " +
                            shareMediaMimeType + ", shareMediaURI: " + shareMediaURI + ", shareMediaTitle: " + shareMediaTitle +
                            ", shareMediaArtist: " + shareMediaArtist + ", shareMediaAlbum: " + shareMediaAlbum);

                    isSharing = true;
                } else {
                    Log.e("Jalrevik-App", "HomeActivity.parseIntent - unable to share media, " +
                            "shareMediaMimeType: " + shareMediaMimeType + ", shareMediaURI: " + shareMediaURI);
                    showDialog(SHARE_MEDIA_ERROR_DIALOG_ID);
                }
            }
        }
    }

    /**
     * The three int states are required and throw when missing. Each throw leaves the fields
     * assigned so far in place. The parcelables may be absent and become null. postShiftState
     * reads as 0 when absent.
     */
    private void reInitState(Bundle savedInstanceState) throws Exception {
        Log.d("Jalrevik-App", "HomeActivity.reInitState - savedInstanceState: " + savedInstanceState);

        // Use the new saved instance state
        if (!savedInstanceState.containsKey("homeActivityState")) {
            throw new Exception("Saved state missing: homeActivityState");
        }
        state = savedInstanceState.getInt("homeActivityState");
        
        if (!savedInstanceState.containsKey("homeActivitySourceState")) {
            throw new Exception("Saved state missing: homeActivitySourceState");
        }
        sourceState = savedInstanceState.getInt("homeActivitySourceState");
        
        if (!savedInstanceState.containsKey("homeActivityTargetState")) {
            throw new Exception("Saved state missing: homeActivityTargetState");
        }
        targetState = savedInstanceState.getInt("homeActivityTargetState");
        
        sourceDomain = (Domain) savedInstanceState.getParcelable("sourceDomain");
        sourceDevice = (Device) savedInstanceState.getParcelable("sourceDevice");

        targetUser = (User) savedInstanceState.getParcelable("targetUser");
        targetDomain = (Domain) savedInstanceState.getParcelable("targetDomain");
        targetDevice = (Device) savedInstanceState.getParcelable("targetDevice");
        
        postShiftState = savedInstanceState.getInt("postShiftState");
        currentConnID = savedInstanceState.getString("currentConnID");
    }

    /**
     * Only the first three rows go into the adapter. Row 3 uses a different constructor with a
     * text line and an info icon, and is swapped into position 2 by refreshDynamicUI when the
     * target cannot play content directly.
     */
    private void initListAdapter() {
        allListRows = new HomeMainListRow[4];
        
        allListRows[0] = new HomeMainListRow(
                R.drawable.icon_fig1,
                getString(R.string.home_main_source_title),
                getString(R.string.home_main_source_desc),
                R.drawable.home_source_on,
                R.drawable.home_source_off,
                R.drawable.icon_next);

        allListRows[1] = new HomeMainListRow(
                R.drawable.icon_fig2,
                getString(R.string.home_main_dest_title),
                getString(R.string.home_main_dest_desc),
                R.drawable.home_player_on,
                R.drawable.home_player_off,
                R.drawable.icon_next);

        allListRows[2] = new HomeMainListRow(
                R.drawable.icon_fig3,
                getString(R.string.home_main_content_title),
                getString(R.string.home_main_content_desc),
                R.drawable.home_select_content_on,
                R.drawable.home_select_content_off,
                R.drawable.icon_blank_xsmall, true);

        allListRows[3] = new HomeMainListRow(
                R.drawable.icon_fig3,
                getString(R.string.home_main_content_title),
                getString(R.string.home_main_content_desc),
                getString(R.string.home_main_content_text1),
                R.drawable.icon_info);

        directlyPlayableContentRow = allListRows[2];
        indirectlyPlayableContentRow = allListRows[3];

        List<HomeMainListRow> listRows = new ArrayList<>();
        listRows.add(allListRows[0]);
        listRows.add(allListRows[1]);
        listRows.add(directlyPlayableContentRow);

        // The adapter is built from the list, not the array, so later swaps of position 2 change
        // only the adapter's contents.
        listAdapter = new HomeMainArrayAdapter(this, listRows);
        setListAdapter(listAdapter);
    }

    /**
     * Child 0 of the switcher is the splash view and child 1 the main view (MAIN_VIEW_INDEX). A
     * single showNext moves from splash to main.
     */
    private void initUI() {
        // Show the main view straight away if the service is already running
        viewSwitcher = (ViewSwitcher) findViewById(R.id.home_switcher);

        if (jalrevikServiceManager.isServiceRunning()) {
            viewSwitcher.showNext();
        }
    }

    /**
     * A null connID leaves the connection ID text as it was, so a status change without an ID
     * keeps the last ID shown.
     */
    private void setSplashConnStatus(String status, String connID) {
        TextView connStatusTextView;

        connStatusTextView = (TextView) findViewById(R.id.main_splash_conn_status);
        connStatusTextView.setText(status);

        if (connID != null) {
            TextView connIDTextView = (TextView) findViewById(R.id.main_splash_conn_id);
            connIDTextView.setText(connID);
        }
    }

    /**
     * state is first reset to not-selected. Only a local source with a local target sets it
     * directly. Every other complete combination starts a shift and waits for the shift listener.
     * Example: sourceState REMOTE (2) and targetState LOCAL (2) set postShiftState to
     * STATE_REMOTE_SOURCE_LOCAL_TARGET (4) and call shiftRemoteSourceToLocalTarget. Each call with
     * a shift combination starts a new shift task.
     */
    private void recalculateState() {
        state = STATE_SOURCE_OR_TARGET_NOT_SELECTED;
        
        switch (sourceState) {
            case SOURCE_STATE_LOCAL_SELECTED -> {
                switch (targetState) {
                    case TARGET_STATE_LOCAL_INDIRECT_SELECTED -> {
                        state = STATE_LOCAL_SOURCE_LOCAL_INDIRECT_TARGET;
                        Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                "source local + target local indirect (no shift) [state=" + state + "]");
                    }
                    case TARGET_STATE_LOCAL_SELECTED -> {
                        state = STATE_LOCAL_SOURCE_LOCAL_TARGET;
                        Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                "source local + target local direct (no shift) [state=" + state + "]");
                    }
                    case TARGET_STATE_REMOTE_SELECTED -> {
                        // The local-to-remote shift needs targetUser and targetDomain; the shift
                        // method throws if either is null.
                        postShiftState = STATE_LOCAL_SOURCE_REMOTE_TARGET;
                        Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                "source local + target remote (shift local -> remote) [postShiftState=" + postShiftState + "]");
                        shiftLocalSourceToRemoteTarget(sourceDevice, targetUser, targetDomain, postShiftState);
                    }
                    default ->
                            Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                    "source local + no target selected [default state=" + state + "]");
                }
            }
            case SOURCE_STATE_REMOTE_SELECTED -> {
                switch (targetState) {
                    case TARGET_STATE_LOCAL_INDIRECT_SELECTED -> {
                        postShiftState = STATE_REMOTE_SOURCE_LOCAL_INDIRECT_TARGET;
                        Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                "source remote + target local indirect (shift remote -> local) [postShiftState=" + postShiftState + "]");
                        // A local indirect target uses the same remote-to-local shift as a direct
                        // one and differs only in postShiftState. That value later picks the
                        // indirect content row and skips the virtualised-device wait.
                        shiftRemoteSourceToLocalTarget(sourceDomain, sourceDevice, postShiftState);
                    }
                    case TARGET_STATE_LOCAL_SELECTED -> {
                        postShiftState = STATE_REMOTE_SOURCE_LOCAL_TARGET;
                        Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                "source remote + target local direct (shift remote -> local) [postShiftState=" + postShiftState + "]");
                        shiftRemoteSourceToLocalTarget(sourceDomain, sourceDevice, postShiftState);
                    }
                    case TARGET_STATE_REMOTE_SELECTED -> {
                        postShiftState = STATE_REMOTE_SOURCE_REMOTE_TARGET;
                        Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                "source remote + target remote (shift remote -> remote) [postShiftState=" + postShiftState + "]");
                        // Both domains, the source device and the target user are passed on; the
                        // shift method checks each before starting the task.
                        shiftRemoteSourceToRemoteTarget(sourceDomain, sourceDevice, targetUser, targetDomain, postShiftState);
                    }
                    default ->
                            Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                                    "source remote + no target selected [default state=" + state + "]");
                }
            }
            default ->
                    Log.i("Jalrevik-App", "HomeActivity.recalculateState - " +
                            "no source selected [default state=" + state + "]");
        }
    }

    /**
     * Clears the selections and the combined state but leaves postShiftState,
     * currentSourcePlayerPair and the rows' last-device names unchanged.
     */
    private void resetState() {
        sourceDomain = null;
        sourceDevice = null;
        targetUser = null;
        targetDomain = null;
        targetDevice = null;
        state = STATE_SOURCE_OR_TARGET_NOT_SELECTED;
        sourceState = SOURCE_STATE_NOTHING_SELECTED;
        targetState = TARGET_STATE_NOTHING_SELECTED;
    }

    /**
     * Does nothing without a network connection. With one, it loads the saved pair for the current
     * connection if none is held and shows its names on rows 0 and 1. If the service is running,
     * it also compares the selected devices with a lookup of the locally known UPnP devices,
     * covering discovery or loss events missed while unregistered.
     */
    private void updateSourcePlayerState() {
        if (networkConnectionManager.hasConnection()) {
            currentConnID = networkConnectionManager.getConnectionID();

            // Restore the last source and player pair for this connection if none is set
            if (currentSourcePlayerPair == null) {
                currentSourcePlayerPair = PreferencesUtils.getSourcePlayerPair(this, currentConnID);
            }

            Log.d("Jalrevik-App", "HomeActivity.updateSourcePlayerState - currentSourcePlayerPair: " + currentSourcePlayerPair);

            if (currentSourcePlayerPair != null) {
                listAdapter.getItem(0).setLastDeviceName(currentSourcePlayerPair.getSourceName());
                listAdapter.getItem(1).setLastDeviceName(currentSourcePlayerPair.getPlayerName());

                // Set if the service is running, otherwise it will be set through the registration listeners
                if (jalrevikServiceManager.isServiceRunning()) {
                    Device device = null;

                    try {
                        device = jalrevikServiceManager.getLocalUPnPDevice(currentSourcePlayerPair.getSourceUUID());
                    } catch (JalrevikServiceException e) {
                        Log.e("Jalrevik-App", "HomeActivity.updateSourcePlayerState - unable to lookup device: " +
                                currentSourcePlayerPair.getSourceUUID(), e);
                    }

                    // Example: the saved source UUID is now among the local devices but
                    // sourceDevice is null, so it is selected. If sourceDevice is set but the
                    // lookup returns null, the selection is cleared instead.
                    if (sourceDevice == null && device != null) {
                        Log.d("Jalrevik-App", "HomeActivity.updateSourcePlayerState - " +
                                        "manually setting source device due to missed registration event, source device: " +
                                        device);

                        setSourceDevice(device);
                    } else if (sourceDevice != null && device == null) {
                        Log.d("Jalrevik-App", "HomeActivity.updateSourcePlayerState - " +
                                "manually resetting source device due to missed unregistration event");

                        resetSourceDevice();
                    }

                    try {
                        // The built-in player is not a UPnP device, so its saved UUID maps to a
                        // device built by DeviceUtils instead of a lookup.
                        if (currentSourcePlayerPair.getPlayerUUID().equals("android_media_player_uuid")) {
                            device = DeviceUtils.generateAndroidMediaPlayerDevice(this);
                        } else {
                            device = jalrevikServiceManager.getLocalUPnPDevice(currentSourcePlayerPair.getPlayerUUID());
                        }
                    } catch (JalrevikServiceException e) {
                        Log.e("Jalrevik-App", "HomeActivity.updateSourcePlayerState - unable to lookup device: " +
                                currentSourcePlayerPair.getPlayerUUID(), e);
                    }

                    // The player is compared the same way as the source, and setTargetDevice
                    // always marks the target as a local direct one.
                    if (targetDevice == null && device != null) {
                        Log.d("Jalrevik-App", "HomeActivity.updateSourcePlayerState - " +
                                        "manually setting player device due to missed registration event, player device: " +
                                        device);

                        setTargetDevice(device);
                    } else if (targetDevice != null && device == null) {
                        Log.d("Jalrevik-App", "HomeActivity.updateSourcePlayerState - " +
                                "manually resetting source device due to missed unregistration event");

                        resetTargetDevice();
                    }
                }
            }
        }
    }

    /**
     * Checks each argument before starting the shift task. Each null throws
     * IllegalArgumentException, which recalculateState passes on to its caller.
     */
    private void shiftRemoteSourceToRemoteTarget(Domain sourceDomain, Device sourceDevice,
            User targetUser, Domain targetDomain, int postShiftState) {
        Log.d("Jalrevik-App", "HomeActivity.shiftRemoteSourceToRemoteTarget");

        if (sourceDomain == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftRemoteSourceToRemoteTarget - " +
                    "attempted to shift with a null source domain");
            throw new IllegalArgumentException("Attempted to shift with a null source domain");
        }

        if (sourceDevice == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftRemoteSourceToRemoteTarget - " +
                    "attempted to shift with a null source device");
            throw new IllegalArgumentException("Attempted to shift with a null source device");
        }

        if (targetUser == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftRemoteSourceToRemoteTarget - " +
                    "attempted to shift with a null target user");
            throw new IllegalArgumentException("Attempted to shift with a null target user");
        }

        if (targetDomain == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftRemoteSourceToRemoteTarget - " +
                    "attempted to shift with a null target domain");
            throw new IllegalArgumentException("Attempted to shift with a null target domain");
        }

        // Shift type 1: remote to remote
        doShift (1, sourceDomain, sourceDevice, targetUser, targetDomain, postShiftState);
    }

    /**
     * If the remote source's UUID already shows up as a local UPnP device, no shift runs and state
     * becomes postShiftState at once. A lookup error is only logged, and the shift goes ahead.
     */
    private void shiftRemoteSourceToLocalTarget(Domain sourceDomain, Device sourceDevice, int postShiftState) {
        Log.d("Jalrevik-App", "HomeActivity.shiftRemoteSourceToLocalTarget");

        if (sourceDomain == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftRemoteSourceToLocalTarget - " +
                    "attempted to shift with a null source domain");
            throw new IllegalArgumentException("Attempted to shift with a null source domain");
        }

        if (sourceDevice == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftRemoteSourceToLocalTarget - " +
                    "attempted to shift with a null source device");
            throw new IllegalArgumentException("Attempted to shift with a null source device");
        }

        // Check to see if the remote source is already in the local domain
        try {
            if (jalrevikServiceManager.getLocalUPnPDevice(sourceDevice.getUUID()) != null) {
                Log.i("Jalrevik-App", "HomeActivity.shiftRemoteSourceToLocalTarget - " +
                        "ignoring shift request, remote source device [" + sourceDevice + "] already shifted to local domain");

                state = postShiftState;
                refreshDynamicUI();
                return;
            }
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App", "An error occurred looking up the local UPnP device," +
                    " uuid: " + sourceDevice.getUUID(), e);
        }

        // Saving the UUID lets deviceDiscovered close the waiting-for-device dialog once a media
        // server with this UUID appears locally.
        targetVirtualisedDeviceId = sourceDevice.getUUID();
        Log.d("Jalrevik-App", "HomeActivity.shiftRemoteSourceToLocalTarget - virtualised device UUID: " + 
                targetVirtualisedDeviceId);

        // Shift type 2: remote to local
        doShift (2, sourceDomain, sourceDevice, null, null, postShiftState);
    }

    private void shiftLocalSourceToRemoteTarget(Device sourceDevice, User targetUser, Domain targetDomain, int postShiftState) {
        Log.d("Jalrevik-App", "HomeActivity.shiftLocalSourceToRemoteTarget");

        if (sourceDevice == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftLocalSourceToRemoteTarget - " +
                    "attempted to shift with a null source device");
            throw new IllegalArgumentException("Attempted to shift with a null source device");
        }

        if (targetUser == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftLocalSourceToRemoteTarget - " +
                    "attempted to shift with a null target user");
            throw new IllegalArgumentException("Attempted to shift with a null target user");
        }

        if (targetDomain == null) {
            Log.e("Jalrevik-App", "HomeActivity.shiftLocalSourceToRemoteTarget - " +
                    "attempted to shift with a null target domain");
            throw new IllegalArgumentException("Attempted to shift with a null target domain");
        }

        // Shift type 3: local to remote
        doShift(3, null, sourceDevice, targetUser, targetDomain, postShiftState);
    }

    /**
     * Stores postShiftState in the field, since the parameter hides it, so ShiftTaskListener can
     * apply it on success. The task becomes currentThreadedTask, which lets it be handed on across
     * recreation and lets _onStart see that a shift is in progress.
     */
    private void doShift(int shiftType, Domain sourceDomain, Device sourceDevice, User targetUser, Domain targetDomain, int postShiftState) {
        this.postShiftState = postShiftState;

        currentTaskListener = new ShiftTaskListener();
        currentThreadedTask = new ShiftThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager, shiftType, sourceDomain, sourceDevice, targetUser, targetDomain);
    }

    /**
     * The listener and task here are local variables with the same names as the fields, so
     * currentThreadedTask is unchanged and this stop task is never handed on to a recreated
     * activity. The activity itself is the task's single argument.
     */
    private void stopMediaService() {
        Log.d("Jalrevik-App", "HomeActivity.stopMediaService");

        // Create the stop listener and stop task instances
        ThreadedTaskListener currentTaskListener = new StopMediaServiceTaskListener();
        ThreadedTask currentThreadedTask = new StopMediaServiceThreadedTask(currentTaskListener);

        currentThreadedTask.execute(this);
    }

    /**
     * Enables rows from the selections. With no source, rows 1 and 2 are disabled. With a source,
     * row 1 is enabled. Row 2 is enabled only when both a source and a target are selected.
     * Example: a source but no target gives row 1 enabled and row 2 disabled, because the target
     * switch adds index 2 back.
     */
    private void refreshDynamicUI() {
        switch (sourceState) {
            case SOURCE_STATE_LOCAL_SELECTED,
                    SOURCE_STATE_REMOTE_SELECTED -> {
                listAdapter.getItem(0).setDevice(sourceDevice);
                listAdapter.removeDisabledRowIndex(1);
            }
            default -> {
                listAdapter.getItem(0).resetDevice();
                listAdapter.addDisabledRowIndex(1);
                listAdapter.addDisabledRowIndex(2);
            }
        }
        
        // An enabled target row re-enables row 2 only if a source exists. This keeps row 2
        // disabled when a target survives a source loss.
        switch (targetState) {
            case TARGET_STATE_LOCAL_INDIRECT_SELECTED,
                    TARGET_STATE_LOCAL_SELECTED,
                    TARGET_STATE_REMOTE_SELECTED -> {
                listAdapter.getItem(1).setDevice(targetDevice);
                
                if (sourceState != SOURCE_STATE_NOTHING_SELECTED) {
                    listAdapter.removeDisabledRowIndex(2);
                }
            }
            default -> {
                listAdapter.getItem(1).resetDevice();
                listAdapter.addDisabledRowIndex(2);
            }
        }

        // The content row at position 2 is removed and the right one appended. With exactly three
        // rows, the appended row lands at position 2 again. Indirect and remote targets get the
        // instructions row; every other state, including a pending shift, gets the direct content
        // row.
        switch (state) {
            case STATE_LOCAL_SOURCE_LOCAL_INDIRECT_TARGET,
                    STATE_LOCAL_SOURCE_REMOTE_TARGET,
                    STATE_REMOTE_SOURCE_LOCAL_INDIRECT_TARGET,
                    STATE_REMOTE_SOURCE_REMOTE_TARGET -> {
                listAdapter.remove(listAdapter.getItem(2));
                listAdapter.add(indirectlyPlayableContentRow);
            }
            default -> {
                listAdapter.remove(listAdapter.getItem(2));
                listAdapter.add(directlyPlayableContentRow);
            }
        }
        
        // Refresh the entire list
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The flag is set as soon as the register task starts, so a second call before the task
     * finishes does not start another one.
     */
    private void handleRegisterForEvents() {
        if (!isRegisteredForDeviceEvents) {
            Log.d("Jalrevik-App", "HomeActivity.handleRegisterForEvents");
            ThreadedTaskListener taskListener = new RegisterDeviceEventsTaskListener();
            ThreadedTask task = new RegisterDeviceEventsThreadedTask(taskListener, 1);
            task.execute(jalrevikServiceManager, upnpDeviceEventHandler);

            isRegisteredForDeviceEvents = true;
        }
    }
    
    /**
     * The same handler object is passed when unregistering, so it must be the one that was
     * registered.
     */
    private void handleUnregisterForEvents() {
        if (isRegisteredForDeviceEvents) {
            Log.d("Jalrevik-App", "HomeActivity.handleUnregisterForEvents");
            ThreadedTaskListener taskListener = new UnregisterDeviceEventsTaskListener();
            ThreadedTask task = new UnregisterDeviceEventsThreadedTask(taskListener, 1);
            task.execute(jalrevikServiceManager, upnpDeviceEventHandler);

            isRegisteredForDeviceEvents = false;
        }
    }
    
    /**
     * A source found by UPnP discovery or lookup always counts as local. If the saved player is
     * the built-in player, it is selected as well. currentSourcePlayerPair must be non-null; both
     * callers check this first. Example: source found with player "android_media_player_uuid"
     * gives local + local, so state becomes STATE_LOCAL_SOURCE_LOCAL_TARGET with no shift.
     */
    private void setSourceDevice(Device device) {
        sourceDevice = device;
        sourceState = SOURCE_STATE_LOCAL_SELECTED;

        // Check to see if we can update the target device
        if (currentSourcePlayerPair.getPlayerUUID().equals("android_media_player_uuid")) {
            targetDevice = DeviceUtils.generateAndroidMediaPlayerDevice(this);
            targetState = TARGET_STATE_LOCAL_SELECTED;
        }

        recalculateState();
    }
    
    /**
     * Clearing the source makes recalculateState return state to not-selected; refreshDynamicUI is
     * left to the caller.
     */
    private void resetSourceDevice() {
        sourceDevice = null;
        sourceState = SOURCE_STATE_NOTHING_SELECTED;

        recalculateState();
    }
    
    /**
     * The target always counts as local direct, even if the user picked it as indirect earlier.
     * Example: if sourceState is remote, this starts a remote-to-local shift through
     * recalculateState.
     */
    private void setTargetDevice(Device device) {
        targetDevice = device;
        targetState = TARGET_STATE_LOCAL_SELECTED;

        recalculateState();
    }

    /**
     * After this, recalculateState always ends with state not-selected, since no target state is
     * set.
     */
    private void resetTargetDevice() {
        targetDevice = null;
        targetState = TARGET_STATE_NOTHING_SELECTED;

        recalculateState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        // Only logs; the start-up work runs in onStart.
        Log.d("Jalrevik-App", "HomeActivity.onRestart");
        super.onRestart();
    }

    /**
     * Handles network connection changes and the buttons of the connection dialogs.
     */
    class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener {
        /**
         * dialogButtonState records which dialog was last shown and decides what its OK, cancel
         * and dismiss actions do. It is set before each showDialog call for a connection dialog.
         */
        private static final int STANDARD_BUTTON_STATE = 0,
                DIFFERENT_CONNECTION_EXIT_APP_STATE = 1,
                WAITING_FOR_CONNECTION_STATE = 2;

        /**
         * STANDARD_BUTTON_STATE (0) is the default, so the plain acknowledgement behaviour applies
         * until another state is set.
         */
        private int dialogButtonState;

        /**
         * {@inheritDoc}
         */
        public void isFirstRegisteredListener() {
            // The selections are cleared unless the agreement dialog is open, because nothing has
            // started yet in that case. The list refresh is posted with runOnUiThread; if this
            // callback is already on the UI thread, it runs at once.
            Log.d("Jalrevik-App", "HomeActivity.NetworkConnectionListenerImpl.isFirstRegisteredListener");
            
            // First reset the selections
            // End user agreement dialog is showing on top, don't reset
            if (!isEndUserAgreementDialogShowing) {
                resetState();

                // Refresh the UI
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshDynamicUI();
                    }
                });
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public void connectionEstablished(boolean isPastEvent, String currentConnID) {
            // A new connection always replaces the pair with the one saved for this connection ID,
            // or null when none is saved. The last-device names shown on rows 0 and 1 change to
            // match.
            Log.d("Jalrevik-App", "HomeActivity.NetworkConnectionListenerImpl.connectionEstablished" +
                    " - isPastEvent: " + isPastEvent + ", currentConnID: " + currentConnID);
            
            // First retrieve the current connection ID
            HomeActivity.this.currentConnID = currentConnID;
            currentSourcePlayerPair = PreferencesUtils.getSourcePlayerPair(HomeActivity.this, currentConnID);

            Log.d("Jalrevik-App", "HomeActivity.NetworkConnectionListenerImpl.connectionEstablished" +
                    " - currentSourcePlayerPair: " + currentSourcePlayerPair);

            runOnUiThread(new Runnable() {
                public void run() {
                    if (currentSourcePlayerPair != null) {
                        listAdapter.getItem(0).setLastDeviceName(currentSourcePlayerPair.getSourceName());
                        listAdapter.getItem(1).setLastDeviceName(currentSourcePlayerPair.getPlayerName());
                    } else {
                        listAdapter.getItem(0).setLastDeviceName(null);
                        listAdapter.getItem(1).setLastDeviceName(null);
                    }
                    
                    // Refresh the adapter
                    refreshDynamicUI();
                }
            });
            
            // Check if the end user agreement dialog is showing, if so, don't start the service yet
            if (!isEndUserAgreementDialogShowing) {
                // If the service is stopped, a new connection starts it from the splash view and
                // first removes any enable-Wi-Fi dialog. If it is already running, the user only
                // gets an acknowledgement dialog, and its OK clears the selections.
                if (!jalrevikServiceManager.isServiceRunning()) { // If service doesn't look like it 
                    // is running, attempt to start it, otherwise provide a message
                    // about the new connection
                    if (isEnableWifiDialogShowing) {
                        // Remove the "turn on wifi" dialog
                        removeDialog(ENABLE_WIFI_DIALOG_ID);
                        isEnableWifiDialogShowing = false;
                    }
                    setSplashConnStatus(
                            getString(R.string.splash_connection_established_text),
                            currentConnID);
                    
                    startJalrevikService();
                } else {
                    dialogButtonState = STANDARD_BUTTON_STATE;
                    dismissAllDialogs();
                    showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void connectionReestablished(boolean isPastEvent, String currentConnID) {
            // Unlike connectionEstablished, the saved pair is not reloaded, since the connection
            // ID is the same one as before.
            Log.d("Jalrevik-App", "HomeActivity.NetworkConnectionListenerImpl.connectionReestablished" +
                    " - isPastEvent: " + isPastEvent + ", currentConnID: " + currentConnID);
            
            HomeActivity.this.currentConnID = currentConnID;
            
            // Check if the end user agreement dialog is showing, if so, don't start the service yet
            if (!isEndUserAgreementDialogShowing) {
                if (!jalrevikServiceManager.isServiceRunning()) { // If service doesn't look like it 
                    // is running, attempt to start it, otherwise provide a 
                    // message about the re-established connection
                    if (isEnableWifiDialogShowing) {
                        // Remove the "turn on wifi" dialog
                        removeDialog(ENABLE_WIFI_DIALOG_ID);
                        isEnableWifiDialogShowing = false;
                    }
                    setSplashConnStatus(
                            getString(R.string.splash_connection_reestablished_text),
                            currentConnID);
                    
                    startJalrevikService();
                } else {
                    // Show an info alert dialog
                    dialogButtonState = STANDARD_BUTTON_STATE;
                    dismissAllDialogs();
                    showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void connectionLost(boolean isPastEvent, String lastConnID) {
            // With the service running, losing the connection shows a progress dialog whose button
            // exits the app. With the service stopped, only the splash status text changes.
            Log.d("Jalrevik-App", "HomeActivity.NetworkConnectionListenerImpl.connectionLost" +
                    " - isPastEvent: " + isPastEvent + ", lastConnID: " + lastConnID);
            
            // Check if the end user agreement dialog is showing, if so, 
            // don't do anything since the user hasn't accepted it yet.
            if (!isEndUserAgreementDialogShowing) {
                if (!jalrevikServiceManager.isServiceRunning()) {
                    setSplashConnStatus(
                            getString(R.string.splash_waiting_for_connection_text), null);
                } else {
                    // Pop up a "please wait" progress dialog. From this dialog, 
                    // the user can either proceed to exit the application or
                    // wait for a connection to try to join.
                    dialogButtonState = WAITING_FOR_CONNECTION_STATE;
                    dismissAllDialogs();
                    showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void differentConnectionEstablished(boolean isPastEvent, String lastConnID, String currentConnID) {
            // Loads the pair for the new connection like connectionEstablished. While the service
            // is running, the stop-roaming preference decides the dialog: with it set, OK exits
            // the app and the second button opens settings; without it, a plain acknowledgement is
            // shown.
            Log.d("Jalrevik-App", "HomeActivity.NetworkConnectionListenerImpl.differentConnectionEstablished" +
                    " - isPastEvent: " + isPastEvent + ", lastConnID: " + lastConnID + ", currentConnID: " + currentConnID);
            
            HomeActivity.this.currentConnID = currentConnID;
            currentSourcePlayerPair = PreferencesUtils.getSourcePlayerPair(HomeActivity.this, currentConnID);

            Log.d("Jalrevik-App", "HomeActivity.NetworkConnectionListenerImpl.differentConnectionEstablished" +
                    " - currentSourcePlayerPair: " + currentSourcePlayerPair);

            runOnUiThread(new Runnable() {
                public void run() {
                    if (currentSourcePlayerPair != null) {
                        listAdapter.getItem(0).setLastDeviceName(currentSourcePlayerPair.getSourceName());
                        listAdapter.getItem(1).setLastDeviceName(currentSourcePlayerPair.getPlayerName());
                    } else {
                        listAdapter.getItem(0).setLastDeviceName(null);
                        listAdapter.getItem(1).setLastDeviceName(null);
                    }
                    
                    // Refresh the adapter
                    refreshDynamicUI();
                }
            });

            // Check if the end user agreement dialog is showing, if so, don't start the service yet
            if (!isEndUserAgreementDialogShowing) {
                if (!jalrevikServiceManager.isServiceRunning()) {
                    if (isEnableWifiDialogShowing) {
                        // Remove the "turn on wifi" dialog
                        removeDialog(ENABLE_WIFI_DIALOG_ID);
                        isEnableWifiDialogShowing = false;
                    }

                    setSplashConnStatus(
                            getString(R.string.splash_different_connection_established_text),
                            currentConnID);

                    startJalrevikService();
                } else {
                    // Check to see if we allow multiple connections
                    boolean isStopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(HomeActivity.this);
    
                    dismissAllDialogs();
    
                    if (isStopJalrevikRoaming) {
                        // Prompt the user to choose to stay or exit
                        dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
                        showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
                    } else {
                        // Show simple alert dialog (acknowledge)
                        dialogButtonState = STANDARD_BUTTON_STATE;
                        showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void waitingForConnectionTimeout() {
            // The user has waited too long, so just shutdown the app
            shutdown();
        }

        /**
         * {@inheritDoc}
         */
        public void onOkButtonClick() {
            // Every connection dialog is closed first. The exit and waiting states both shut the
            // app down; the acknowledgement dialogs clear the selections, since devices from the
            // previous network may not be reachable.
            dismissAllDialogs();

            switch (dialogButtonState) {
                case DIFFERENT_CONNECTION_EXIT_APP_STATE ->
                    // Just shutdown the application
                    shutdown();
                case WAITING_FOR_CONNECTION_STATE ->
                    // Just shutdown the application
                    shutdown();
                default -> {
                    // Reset the selections and refresh the UI
                    resetState();
                    refreshDynamicUI();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void onCancelButtonClick() {
            // The second button exists only on the exit-app dialog, where it opens settings; in
            // any other state it only closes the dialogs.
            dismissAllDialogs();
            
            switch (dialogButtonState) {
                case DIFFERENT_CONNECTION_EXIT_APP_STATE ->
                    handleSettings();
                default -> {}
            }
        }
        
        /**
         * {@inheritDoc}
         */
        public void onCancel() {
            // Dismissing the exit or waiting dialog changes nothing else; dismissing an
            // acknowledgement dialog clears the selections, the same as its OK.
            dismissAllDialogs();

            switch (dialogButtonState) {
                case DIFFERENT_CONNECTION_EXIT_APP_STATE, WAITING_FOR_CONNECTION_STATE -> {}
                default -> {
                    resetState();
                    refreshDynamicUI();
                }
            }
        }
        
        /**
         * The waiting dialog is removed so it is built again next time, while the others are only
         * dismissed and kept for reuse, with their text refreshed in onPrepareDialog. The
         * enable-Wi-Fi and agreement dialogs are not touched here.
         */
        private void dismissAllDialogs() {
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
            if (isWaitingForWifiConnectionDialogShowing) {
                dismissDialog(WAITING_FOR_WIFI_CONNECTION_DIALOG_ID);
                isWaitingForWifiConnectionDialogShowing = false;
            }
        }
    }

    /**
     * The end user agreement dialog. It can't be cancelled and is only
     * dismissed through its buttons.
     */
    class FirstUseDialog extends AlertDialog implements DialogInterface.OnClickListener {
        /**
         * Builds its own layout: an image above a clickable text line. Its two buttons either
         * accept the agreement and carry on startup, or decline and exit.
         */
        HomeActivity context;
        ImageView iView;

        public FirstUseDialog(HomeActivity c) {
            super(c);
            context = c;
            LinearLayout layout = new LinearLayout(context);
            int color = Color.parseColor("#201d5d");
            layout.setBackgroundColor(color);
            layout.setOrientation(LinearLayout.VERTICAL);
            iView = new ImageView(context);
            iView.setBackgroundColor(color);
            iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The image has weight 1 and the text weight 0, so the image takes the spare height
            // and the text keeps its own size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            iView.setLayoutParams(params);
            iView.setImageResource(R.drawable.terms_of_service);
            TextView textView = new TextView(context);
            textView.setPadding(40, 0, 40, 40);
            textView.setText(R.string.first_use_review);
            textView.setLinkTextColor(0xFF00ff00);
            // The whole text view is clickable, not just a link inside it; a tap opens the terms
            // in a browser.
            textView.setOnClickListener(new TermsClickListener());
            textView.setTextColor(0xFFFFFFFF);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.0f
            );
            textView.setLayoutParams(textParams);
            layout.addView(iView);
            layout.addView(textView);
            // The dialog cannot be cancelled, so the back key does not close it and one of the two
            // buttons must be pressed.
            setCancelable(false);
            setView(layout);

            // The accept label goes on the negative button and the close label on the positive
            // one; onClick relies on exactly this mapping.
            setButton(DialogInterface.BUTTON_NEGATIVE, c.getText(R.string.first_use_accept), this);
            setButton(DialogInterface.BUTTON_POSITIVE, c.getText(R.string.first_use_close), this);
        }

        /**
         * dismiss() is overridden to do nothing until this flag is set, so any dismiss before a
         * button click has no effect. Both button branches set it just before calling dismiss.
         */
        boolean doDismiss = false;

        /**
         * Both branches clear the showing flag, so connection events stop being held back. Decline
         * shows a toast and shuts down; accept saves the choice and calls _onStart, which onStart
         * skipped while the agreement was open.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Close (decline)
                doDismiss = true;
                dismiss();
                isEndUserAgreementDialogShowing = false;
                Toast toast = Toast.makeText(HomeActivity.this, getString(R.string.end_user_agreement_decline_toast_text), Toast.LENGTH_LONG);
                toast.show();
                shutdown();
            } else {
                // Accept
                doDismiss = true;
                dismiss();
                isEndUserAgreementDialogShowing = false;
                PreferencesUtils.setEndUserAgreementAccepted(HomeActivity.this, true);
                _onStart();
            }
        }

        @Override
        public void dismiss() {
            if (doDismiss) {
                super.dismiss();
            }
        }

        /**
         * The URL comes from the I18N table, so it can vary with localisation. It is opened with a
         * VIEW intent, without a request code.
         */
        class TermsClickListener implements View.OnClickListener {
            public void onClick(View view) {
                // Open the terms in a browser
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(I18N.get(I18N.Tokens.terms_url)));
                startActivity(viewIntent);
            }
        }
    }

    /**
     * OK opens the system Wi-Fi settings with request code 3, which onActivityResult ignores; the
     * service then starts from connectionEstablished when Wi-Fi connects. Cancel, or dismissing,
     * finishes the activity without the stop-all shutdown.
     */
    class EnableWifiDialogListener implements CustomDialogListener {
        public void onOkButtonClick() {
            removeDialog(ENABLE_WIFI_DIALOG_ID);
            Intent launchAnotherActivityIntent = new Intent("android.settings.WIFI_SETTINGS");
            startActivityForResult(launchAnotherActivityIntent, 3);
        }

        public void onCancelButtonClick() {
            removeDialog(ENABLE_WIFI_DIALOG_ID);
            finish();
        }

        public void onCancel() {
            removeDialog(ENABLE_WIFI_DIALOG_ID);
            finish();
        }
    }

    /**
     * Pressing the button clears the awaited UUID, so a later discovery of that device no longer
     * tries to remove the dialog. Dismissing it by other means leaves the UUID set.
     */
    class WaitForVirtualisedDeviceDialogListener implements CustomDialogListener {
        public void onOkButtonClick() {
            removeDialog(WAITING_FOR_VIRTUALISED_DEVICE_DIALOG_ID);
            targetVirtualisedDeviceId = null;
        }

        public void onCancelButtonClick() {
            // Nothing to do
        }

        public void onCancel() {
            // Nothing to do
        }
    }

    /**
     * Only OK is supported; it shuts the app down. The cancel callbacks throw
     * UnsupportedOperationException.
     */
    class AppExpiredDialogListener implements CustomDialogListener {
        public void onOkButtonClick() {
            removeDialog(APP_EXPIRED_DIALOG_ID);
            shutdown();
        }

        public void onCancelButtonClick() {
            throw new UnsupportedOperationException("Not supported");
        }

        public void onCancel() {
            throw new UnsupportedOperationException("Not supported");
        }
    }

    /**
     * A binder stub, so its callbacks run on a binder thread, not the UI thread. Devices are told
     * apart by UPnP device type prefix: media servers can become the source or the awaited
     * virtualised device, and media renderers can become the target.
     */
    class UPnPDeviceEventHandler extends UPnPDeviceListener.Stub {
        //
        // UPnPDeviceListener implementation
        //================================================

        /**
         * {@inheritDoc}
         */
        public void deviceDiscovered(Device device) throws RemoteException {
            // A server counts as the source only if its UUID matches the saved pair's source UUID;
            // other servers are ignored unless they are the awaited virtualised device.
            if (device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaServer")) {
                Log.d("Jalrevik-App", "HomeActivity.UPnPDeviceEventHandler.deviceDiscovered" +
                        " - new media server discovered, device: " + device);

                // Check for setting the source device
                if (currentSourcePlayerPair != null && device.getUUID().equals(currentSourcePlayerPair.getSourceUUID())) {
                    // This runs on the binder thread, so the selection change and the UI refresh
                    // are both posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setSourceDevice(device);
                            refreshDynamicUI();
                        }
                    });
                }

                // Check for setting the target virtualised device ID
                if (targetVirtualisedDeviceId != null && device.getUUID().equals(targetVirtualisedDeviceId)) {
                    Log.d("Jalrevik-App", "HomeActivity.UPnPDeviceEventHandler.deviceDiscovered" +
                            " - target media server discovered, device: " + device);

                    // A separate thread is started so that waiting on the mutex never blocks the
                    // binder thread. Example: if the shift is still running, the thread waits
                    // until ShiftTaskListener calls notifyAll; if the shift has already finished,
                    // it goes straight on to remove the dialog.
                    new Thread(new Runnable() {
                        public void run() {
                            // Wait for a shift to finish before removing the dialog
                            synchronized(mutex) {
                                // The thread waits only while isShifting is true. isShifting is
                                // cleared, and waiters are woken, in both branches of
                                // ShiftTaskListener.onPostExecuteTask.
                                if (isShifting) {
                                    try {
                                        mutex.wait();
                                    } catch (InterruptedException ie) {}
                                }
                            }
                            
                            // Remove the dialog
                            removeDialog(WAITING_FOR_VIRTUALISED_DEVICE_DIALOG_ID);
                            targetVirtualisedDeviceId = null;
                        }
                    }).start();
                }
            } else if (device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer")) {
                Log.d("Jalrevik-App", "HomeActivity.UPnPDeviceEventHandler.deviceDiscovered" +
                        " - new media renderer discovered, device: " + device);

                // Check for setting the target device
                if (currentSourcePlayerPair != null && device.getUUID().equals(currentSourcePlayerPair.getPlayerUUID())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setTargetDevice(device);
                            refreshDynamicUI();
                        }
                    });
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void deviceLost(Device device) throws RemoteException {
            // A lost device is compared with the current selection, not the saved pair, so only a
            // device that is actually selected is cleared. resetSourceDevice runs on this binder
            // thread; only the refresh is posted to the UI thread.
            if (device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaServer")) {
                Log.d("Jalrevik-App", "HomeActivity.UPnPDeviceEventHandler.deviceLost" +
                        " - media server lost, device: " + device);

                // Check for resetting the source device
                if (sourceDevice != null && device.getUUID().equals(sourceDevice.getUUID())) {
                    resetSourceDevice();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshDynamicUI();
                        }
                    });
                }
            } else if (device.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer")) {
                // The renderer case mirrors the server case: a match clears the target, after
                // which state is not-selected and the content row is disabled.
                Log.d("Jalrevik-App", "HomeActivity.UPnPDeviceEventHandler.deviceLost" +
                        " - media renderer lost, device: " + device);

                // Check for resetting the target device
                if (targetDevice != null && device.getUUID().equals(targetDevice.getUUID())) {
                    resetTargetDevice();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshDynamicUI();
                        }
                    });
                }
            }
        }
    }

    /**
     * Only logs the result. Neither the stop nor a failure changes selections or dialogs.
     */
    class StopMediaServiceTaskListener extends ThreadedTaskListener {
        //
        // ThreadedTaskListener Overrides
        //================================================

        @Override
        public void onPreExecuteTask(Object... params) {
            // do nothing
        }

        @Override
        public void onPostExecuteTask(Object result) {
            // Task results use one convention across these listeners: an Exception object means
            // failure, and anything else, including null, means success.
            if (result != null && result instanceof Exception) {
                Exception ex = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred stopping the Jalrevik media service", ex);
            } else {
                Log.i("Jalrevik-App", "HomeActivity.StopMediaServiceTaskListener.onPostExecuteTask" +
                        " - media service stopped");
            }
        }
    }

    /**
     * The service reports its lifecycle as numbered states; going by the log text, 1 is starting,
     * 2 started, 3 stopping, 4 stopped and 5 progress. Every view change is posted through
     * runOnUiThread.
     */
    class JalrevikServiceListenerImpl extends JalrevikServiceListener.Stub {
        //
        // JalrevikServiceListener methods
        //================================================

        /**
         * {@inheritDoc}
         */
        public void serviceEventOccurred(JalrevikServiceEvent evt) {
            // This local state is the service event's state and hides the activity's state field
            // inside this method.
            int state = evt.getState();

            switch (state) {
                case 1 -> {
                    Log.d("Jalrevik-App", "HomeActivity.JalrevikServiceListenerImpl.serviceEventOccurred - SERVICE_STARTING");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // reset progress bar
                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_splash_progress_bar);
                            progressBar.setProgress(0);
                        }
                    });
                }
                case 2 -> {
                    Log.d("Jalrevik-App", "HomeActivity.JalrevikServiceListenerImpl.serviceEventOccurred" +
                            " - SERVICE_STARTED");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // update progress bar
                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_splash_progress_bar);
                            // Once the service has started, the bar is set to 100 whatever the
                            // last progress event reported.
                            progressBar.setProgress(100);

                            // Allow the user to see the progress at 100% for 1.5 seconds
                            if (viewSwitcher.getDisplayedChild() != MAIN_VIEW_INDEX) {
                                // The switch is posted with a delay, so the splash screen shows
                                // 100% for 1500 ms before the main view is shown.
                                viewSwitcher.postDelayed(new Runnable() {
                                    public void run() {
                                        Log.d("Jalrevik-App", "HomeActivity.JalrevikServiceListenerImpl." +
                                                "serviceEventOccurred - SERVICE_STARTED, sleep...finish");

                                        // The child index is checked again when the delayed
                                        // runnable fires, because ViewSwitcher.showNext wraps from
                                        // the last child back to the first. A second call once the
                                        // main view is showing would return to the splash.
                                        if (viewSwitcher.getDisplayedChild() != MAIN_VIEW_INDEX) {
                                            viewSwitcher.showNext();
                                        }
                                    }
                                }, 1500);
                            }

                            // Register for device events if not already registered
                            if (!isRegisteredForDeviceEvents) {
                                // This runs on the UI thread, so the register flag check and the
                                // task start cannot overlap with onStop's unregister call.
                                Log.d("Jalrevik-App", "StartJalrevikServiceTaskListener.onPostExecuteTask - Calling register for device events...");
                                handleRegisterForEvents();
                            }

                            // Restore the remote source/local target state
                            updateSourcePlayerState();
                            refreshDynamicUI();

                            // Shares the isSharing flag with _onStart, so whichever of the two
                            // runs first while the service is up opens ShareDestActivity once.
                            if (isSharing) {
                                Log.d("Jalrevik-App", "HomeActivity.JalrevikServiceListenerImpl." +
                                        "serviceEventOccurred - SERVICE_STARTED, launching ShareDestActivity...");
                                Intent i = new Intent(HomeActivity.this, ShareDestActivity.class);
                                i.putExtra("shareMediaMimeType", shareMediaMimeType);
                                i.putExtra("shareMediaURI", shareMediaURI);
                                i.putExtra("shareMediaTitle", shareMediaTitle);
                                i.putExtra("shareMediaAlbum", shareMediaAlbum);
                                i.putExtra("shareMediaArtist", shareMediaArtist);
                                startActivityForResult(i, 11);
                                isSharing = false;
                            }
                        }
                    });
                }
                case 3 ->
                        Log.d("Jalrevik-App", "HomeActivity.JalrevikServiceListenerImpl.serviceEventOccurred - SERVICE_STOPPING");
                case 4 ->
                        Log.d("Jalrevik-App", "HomeActivity.JalrevikServiceListenerImpl.serviceEventOccurred - SERVICE_STOPPED");
                // The progress value is read from the event again inside the posted runnable; it
                // is the same event object.
                case 5 -> {
                    int progress = evt.getProgress();
                    Log.d("Jalrevik-App", "HomeActivity.JalrevikServiceListenerImpl.serviceEventOccurred" +
                            " - SERVICE_PROGRESS_UPDATE, progress: " + progress);

                    // Update progress bar on UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_splash_progress_bar);
                            progressBar.setProgress(evt.getProgress());
                        }
                    });
                }
            }
        }
    }

    /**
     * Brackets a shift: isShifting is set and a progress dialog shown before it runs, and the
     * dialog closes and isShifting clears afterwards. Only on success does the activity take
     * postShiftState.
     */
    class ShiftTaskListener extends ThreadedTaskListener {
        //
        // ShiftTaskListener Overrides
        //================================================

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecuteTask(Object... params) {
            // isShifting is set before the dialog opens so a device discovered during the shift
            // makes the discovery thread wait.
            isShifting = true;
            showDialog(SHIFT_DIALOG_ID);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecuteTask(Object result) {
            // The progress dialog is removed and currentTaskListener is told it is no longer
            // visible before the result is checked, so both success and failure leave no progress
            // dialog.
            removeDialog(SHIFT_DIALOG_ID);

            currentTaskListener.setDialogVisible(false);

            // On failure, state stays at not-selected as recalculateState left it. Example: a
            // failed remote-to-remote shift leaves the source and target rows filled but the
            // content row still showing the direct row.
            if (result != null && result instanceof Exception) {
                Exception ex = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred performing the shift", ex);

                // Just show an alert message, but leave the UI in the same state
                showDialog(SHIFT_ERROR_DIALOG_ID);

                synchronized(mutex) {
                    isShifting = false;
                    mutex.notifyAll();
                }
            } else {
                // Update the state and refresh the UI
                state = postShiftState;
                refreshDynamicUI();

                // Show a toast indicating success
                Toast toast = Toast.makeText(
                        HomeActivity.this, getString(R.string.home_main_shifting_success_toast), Toast.LENGTH_SHORT);
                toast.show();

                // Check to see if we are waiting for a virtualised device to appear
                switch (state) {
                    case STATE_REMOTE_SOURCE_LOCAL_TARGET ->
                        showDialog(WAITING_FOR_VIRTUALISED_DEVICE_DIALOG_ID);
                }

                // isShifting is cleared under the mutex so that a waiting discovery thread sees
                // the change and wakes up. The error branch above clears it the same way.
                synchronized(mutex) {
                    isShifting = false;
                    mutex.notifyAll();
                }
            }
        }
    }

    /**
     * On failure, a start-up error dialog is shown. On success, if the network dropped while the
     * service was starting, the waiting-for-connection dialog is shown; the switch to the main
     * view is driven by the SERVICE_STARTED event.
     */
    class StartJalrevikServiceTaskListener extends ThreadedTaskListener {
        //
        // StartJalrevikServiceTaskListener Overrides
        //================================================

        @Override
        public void onPreExecuteTask(Object... params) {
            // do nothing
        }

        @Override
        public void onPostExecuteTask(Object result) {
            if (result != null && result instanceof Exception) {
                Exception ex = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred starting the Jalrevik service", ex);

                showDialog(START_SERVICE_ERROR_DIALOG_ID);
            } else {
                // If there's no connection once the service has started,
                // show the waiting for connection dialog
                try {
                    // hasConnection is read while holding the same manager lock used when adding
                    // and removing the listener.
                    networkConnectionManager.lock();

                    if (!networkConnectionManager.hasConnection()) {
                        showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
                    }
                } finally {
                    networkConnectionManager.unlock();
                }
            }
        }
    }

    /**
     * Only logs; isRegisteredForDeviceEvents was already cleared when the task started.
     */
    class UnregisterDeviceEventsTaskListener extends ThreadedTaskListener {
        //
        // UnregisterDeviceEventsTaskListener Overrides
        //================================================

        @Override
        public void onPreExecuteTask(Object... params) {
            // do nothing
        }

        @Override
        public void onPostExecuteTask(Object result) {
            if (result != null && result instanceof Exception) {
                Exception ex = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred unregistering for device events", ex);
            } else {
                Log.d("Jalrevik-App", "HomeActivity.UnregisterDeviceEventsTaskListener.onPostExecuteTask" +
                        " - unregistered for device events");
            }
        }
    }

    /**
     * Only logs; a failure does not clear isRegisteredForDeviceEvents, which
     * handleRegisterForEvents set when the task started.
     */
    class RegisterDeviceEventsTaskListener extends ThreadedTaskListener {
        //
        // RegisterDeviceEventsTaskListener Overrides
        //================================================

        @Override
        public void onPreExecuteTask(Object... params) {
            // do nothing
        }

        @Override
        public void onPostExecuteTask(Object result) {
            if (result != null && result instanceof Exception) {
                Exception ex = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred registering for device events", ex);
            } else {
                Log.d("Jalrevik-App", "HomeActivity.RegisterDeviceEventsTaskListener.onPostExecuteTask" +
                        " - registered for device events");
            }
        }
    }

    /**
     * On success the activity finishes, and onDestroy then closes the CoreManager if an exit was
     * requested. On failure the stop error dialog is shown and the activity stays open.
     */
    class StopAllServicesTaskListener extends ThreadedTaskListener {
        //
        // StopAllServicesTaskListener Overrides
        //================================================

        @Override
        public void onPreExecuteTask(Object... params) {
            // do nothing
        }

        @Override
        public void onPostExecuteTask(Object result) {

            if (result != null && result instanceof Exception) {
                Exception ex = (Exception) result;
                Log.e("Jalrevik-App", "An error occurred stopping all services", ex);

                showDialog(STOP_ALL_SERVICES_ERROR_DIALOG_ID);
            } else {
                finish();
            }
        }
    }

    /**
     * Links binding to listener registration: when the manager reports it is bound, the service
     * listener is added. Unbinding needs no action here, since onDestroy removes the listener.
     */
    class HomeServiceListener implements ServiceBinderCallback {
        public void isBound() {
            Log.d("Jalrevik-App", "HomeServiceListener.isBound - jalrevikServiceListener: " + jalrevikServiceListener);
            try {
                jalrevikServiceManager.addJalrevikServiceListener(jalrevikServiceListener);
            } catch (JalrevikServiceException e) {
                Log.e("Jalrevik-App", "Unable to add service listener: " + e.getMessage(), e);
            }
        }

        public void isUnbound() {}
    }

}
