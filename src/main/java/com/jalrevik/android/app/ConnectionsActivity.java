/*
 * Shows the list of current shifts (connections) fetched in the background, lets the user remove
 * one through a checkbox callback, and reacts to network connection events with dialogs that lead
 * back to the home screen. onCreate reattaches a still-running task kept across a configuration
 * change, restores or creates the list data, takes the managers from the application, then builds
 * the adapter and the logo click handler. onStart starts the first fetch. onResume and onPause add
 * and remove the network listener under the manager's lock, so connection events arrive only while
 * the screen is in the foreground. The task listeners and the network listener share
 * currentThreadedTask, currentTaskListener, currentConnID and the dialog-showing flags.
 */
package com.jalrevik.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.CurrentShiftsThreadedTask;
import com.jalrevik.android.app.task.impl.UnshiftThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.ConnectionsArrayAdapter;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.rpc.jalrevik.Shift;

import java.util.ArrayList;

//TODO: create constants for menu ids
public final class ConnectionsActivity extends ListActivity
{

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog. Each must be
     * distinct, because the activity caches one managed dialog per id.
     */
    private static final int FATAL_ERROR_DIALOG_ID           = 1;
    private static final int WAITING_FOR_CONNECTION_DIALOG_ID = 2;
    private static final int CONNECTION_ESTABLISHED_DIALOG_ID = 3;
    private static final int CONNECTION_REESTABLISHED_DIALOG_ID = 4;
    private static final int DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 5;
    private static final int DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 6;
    private static final int GET_CURRENT_CONNECTIONS_DIALOG_ID = 7;
    private static final int GET_CURRENT_CONNECTIONS_ERROR_DIALOG_ID = 8;
    private static final int REMOVING_CONNECTION_DIALOG_ID = 9;
    private static final int REMOVING_CONNECTION_ERROR_DIALOG_ID = 10;

    /**
     * Null until onCreate gets past state setup. After a fatal init error it stays null, which is
     * why onResume and onPause check it.
     */
    private NetworkConnectionManager   networkConnectionManager      = null;

    private NetworkConnectionListener  networkConnectionListener     = null;

    /**
     * Backing list for the adapter. It is saved to and restored from the instance-state bundle
     * under "listData".
     */
    private ArrayList<Shift>           listData                      = null;

    private ConnectionsArrayAdapter    listAdapter                   = null;

    /**
     * Lets only the first onStart of a fresh instance trigger a fetch. reInitState clears it so a
     * restored instance keeps its saved list instead of fetching again.
     */
    private boolean                    isFirstStart                  = true;

    private JalrevikServiceManager       jalrevikServiceManager          = null;

    /**
     * The most recent refresh or removal task. It is replaced on every new request and handed to
     * the next instance by onRetainNonConfigurationInstance while still running.
     */
    private ThreadedTask               currentThreadedTask           = null;

    /**
     * Listener of the current task. Its dialog-visible flag tells onPostExecuteTask whether a
     * progress dialog must be removed.
     */
    private ThreadedTaskListener       currentTaskListener           = null;

    /**
     * Set in onPrepareDialog when the dialog is shown and cleared in dismissAllDialogs. These
     * flags make dismissAllDialogs touch only dialogs that were actually shown, since
     * dismissDialog on an id that was never shown throws.
     */
    private boolean                    isWaitingForConnectionDialogShowing = false;

    /**
     * Id of the latest connection reported by the network listener. It is appended to, or
     * substituted into, the connection dialog texts and is saved across recreation.
     */
    private String currentConnID = null;

    private boolean isConnectionEstablishedDialogShowing = false;

    private boolean isConnectionReestablishedDialogShowing = false;

    private boolean isDifferentConnectionEstablishedDialogShowing = false;

    private boolean isDifferentConnectionExitAppDialogShowing = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("Jalrevik-App", "ConnectionsActivity.onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.connections);

        // Returns whatever the previous instance gave from onRetainNonConfigurationInstance, which
        // is only a task that had not completed. Its old listener was detached there, so a new
        // listener bound to this instance is attached. The listener is marked dialog-visible
        // because the managed progress dialog is restored with the activity.
        Object prevThreadedTask = getLastNonConfigurationInstance();
        if ((prevThreadedTask != null) && (prevThreadedTask instanceof ThreadedTask))
        {
            currentThreadedTask = (ThreadedTask) prevThreadedTask;
            if (currentThreadedTask instanceof CurrentShiftsThreadedTask)
            {
                currentTaskListener = new CurrentConnectionsTaskListener();
            }
            else if (currentThreadedTask instanceof UnshiftThreadedTask)
            {
                currentTaskListener = new RemovingConnectionTaskListener();
            }
            currentTaskListener.setDialogVisible(true);
            currentThreadedTask.setListener(currentTaskListener);
        }

        // Restoring from the bundle is tried first. Any failure there, including a missing
        // "listData" key, falls back to a fresh empty list. A failure in initState shows the fatal
        // dialog and returns before the managers, adapter and UI are set up.
        boolean reInitStateSuccess = false;

        if (savedInstanceState != null)
        {
            try
            {
                reInitState(savedInstanceState);
                reInitStateSuccess = true;
            }
            catch (Exception e)
            {
                Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }

        if (!reInitStateSuccess)
        {
            try
            {
                initState();
            }
            catch (Exception e)
            {
                Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);

                showDialog(FATAL_ERROR_DIALOG_ID);
                return;
            }
        }

        // The application object must be the CoreManager, which owns the shared service and
        // network connection managers.
        CoreManager coreManager = (CoreManager) getApplication();

        jalrevikServiceManager = coreManager.getJalrevikServiceManager();
        networkConnectionManager = coreManager.getNetworkConnectionManager();
        networkConnectionListener = new NetworkConnectionListenerImpl();

        // Must run after listData is set, because the adapter is built over that list.
        initListAdapter();
        initUI();

        // Register the list for context menu
        registerForContextMenu(getListView());

    }

    /**
     * Item ids 1, 2, 3, 7 and 8 must stay in step with the switch in onMenuItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 1, 0, R.string.home_menu_item).setIcon(R.drawable.menu_home);
        menu.add(0, 2, 0, R.string.refresh_menu_item).setIcon(R.drawable.menu_refresh);
        menu.add(0, 3, 0, R.string.settings_menu_item).setIcon(R.drawable.menu_preferences);
        menu.add(0, 7, 0, R.string.about_menu_item).setIcon(R.drawable.menu_info);
        menu.add(0, 8, 0, R.string.exit_menu_item).setIcon(R.drawable.menu_close);

        return true;
    }

    /**
     * Each known id runs its handler and reports the click as handled. Any other id is left to the
     * superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean handledMenuClick = true;

        switch (item.getItemId())
        {
            case 1:
            {
                handleHome();
                break;
            }
            case 2:
            {
                handleRefresh();
                break;
            }
            case 3:
            {
                handleSettings();
                break;
            }
            case 7:
            {
                handleAbout();
                break;
            }
            case 8:
            {
                handleExit();
                break;
            }
            default:
            {
                handledMenuClick = super.onMenuItemSelected(featureId, item);
                break;
            }
        }
        return handledMenuClick;
    }

    @Override
    public void onStart()
    {
        Log.d("Jalrevik-App", "ConnectionsActivity.onStart");

        super.onStart();

        // After a restore, or when returning from another screen, no fetch is made because
        // isFirstStart is already false.
        if (isFirstStart)
        {
            handleRefresh();

            isFirstStart = false;
        }

    }

    /**
     * Only a task still running is handed to the next instance. Its listener is cleared first, so
     * results arriving during the restart do not reach this destroyed instance's dialogs and
     * adapter.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        Object obj = null;

        if ((currentThreadedTask != null) && (!currentThreadedTask.isCompleted()))
        {
            currentThreadedTask.setListener(null);
            obj = currentThreadedTask;
        }

        return obj;
    }

    /**
     * Builds each managed dialog once per id. The connection texts built here with currentConnID
     * go stale when the dialog is reused, so onPrepareDialog sets the message again on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case FATAL_ERROR_DIALOG_ID:
            {
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fatal_error_dialog_text), getString(R.string.ok_button), true);
                break;
            }
            case WAITING_FOR_CONNECTION_DIALOG_ID:
            {
                dialog = DialogUtils.generateCustomProgressDialog(this, (CustomDialogListener) networkConnectionListener, getString(R.string.default_info_dialog_title), getString(R.string.waiting_for_connection_dialog_text), getString(R.string.exit_button));
                break;
            }
            case CONNECTION_ESTABLISHED_DIALOG_ID:
            {
                dialog = DialogUtils.generateCustomAlertDialog(this, 2, (CustomDialogListener) networkConnectionListener, getString(R.string.connection_established_dialog_text) + currentConnID, getString(R.string.ok_button));
                break;
            }
            case CONNECTION_REESTABLISHED_DIALOG_ID:
            {
                dialog = DialogUtils.generateCustomAlertDialog(this, 2, (CustomDialogListener) networkConnectionListener, getString(R.string.connection_reestablished_dialog_text) + currentConnID, getString(R.string.ok_button));
                break;
            }
            case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
            {
                dialog = DialogUtils.generateCustomAlertDialog(this, 1, (CustomDialogListener) networkConnectionListener, getString(R.string.different_connection_established_dialog_text) + currentConnID, getString(R.string.ok_button));
                break;
            }
            case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
            {
                // The text contains a "${1}" placeholder that is replaced with the connection id
                // rather than appended. The dialog gets a second button that the listener's
                // onCancelButtonClick turns into opening settings.
                dialog = DialogUtils.generateCustomAlertDialog(this, 1, (CustomDialogListener) networkConnectionListener, getString(R.string.default_alert_dialog_title),
                        getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID), getString(R.string.ok_button), getString(R.string.jalrevik_settings_button));
                break;
            }
            case GET_CURRENT_CONNECTIONS_DIALOG_ID:
            {
                dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.connections_getting_connections_dialog_text));
                break;
            }
            case GET_CURRENT_CONNECTIONS_ERROR_DIALOG_ID:
            {
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.connections_getting_connections_error_dialog_text), getString(R.string.ok_button), false);
                break;
            }
            case REMOVING_CONNECTION_DIALOG_ID:
            {
                dialog = DialogUtils.generateProgressDialog(this, getString(R.string.default_info_dialog_title), getString(R.string.connections_removing_connection_dialog_text));
                break;
            }
            case REMOVING_CONNECTION_ERROR_DIALOG_ID:
            {
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.connections_removing_connection_error_dialog_text), getString(R.string.ok_button), false);
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }

        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including reuse of a cached dialog. It refreshes message texts and
     * sets the showing flags that dismissAllDialogs relies on.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case WAITING_FOR_CONNECTION_DIALOG_ID:
            {
                isWaitingForConnectionDialogShowing = true;
                break;
            }
            case CONNECTION_ESTABLISHED_DIALOG_ID:
            {
                ((AlertDialog) dialog).setMessage(getString(R.string.connection_established_dialog_text) + currentConnID);
                isConnectionEstablishedDialogShowing = true;
                break;
            }
            case CONNECTION_REESTABLISHED_DIALOG_ID:
            {
                ((AlertDialog) dialog).setMessage(getString(R.string.connection_reestablished_dialog_text) + currentConnID);
                isConnectionReestablishedDialogShowing = true;
                break;
            }
            case DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID:
            {
                ((AlertDialog) dialog).setMessage(getString(R.string.different_connection_established_dialog_text) + currentConnID);
                isDifferentConnectionEstablishedDialogShowing = true;
                break;
            }
            case DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID:
            {
                ((AlertDialog) dialog).setMessage(getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", currentConnID));
                isDifferentConnectionExitAppDialogShowing = true;
                break;
            }
            // Both progress dialogs mark the current task listener dialog-visible, so its
            // onPostExecuteTask knows to remove the dialog.
            case GET_CURRENT_CONNECTIONS_DIALOG_ID:
            case REMOVING_CONNECTION_DIALOG_ID:
            {
                if (currentTaskListener != null)
                {
                    currentTaskListener.setDialogVisible(true);
                }
                break;
            }
        }

    }

    /**
     * The listener is added while the manager's lock is held, and the finally block releases the
     * lock even if adding fails.
     */
    @Override
    protected void onResume()
    {
        Log.d("Jalrevik-App", "ConnectionsActivity.onResume");

        super.onResume();

        if (networkConnectionManager == null)
        {
            return;
        }
        try
        {
            networkConnectionManager.lock();
            networkConnectionManager.addListener(networkConnectionListener);
        }
        finally
        {
            networkConnectionManager.unlock();
        }
    }

    /**
     * Removing the listener here pairs with adding it in onResume, so a paused screen gets no
     * connection callbacks and shows no dialogs.
     */
    @Override
    protected void onPause()
    {
        Log.d("Jalrevik-App", "ConnectionsActivity.onPause");

        super.onPause();

        if (networkConnectionManager == null)
        {
            return;
        }
        try
        {
            networkConnectionManager.lock();
            networkConnectionManager.removeListener(networkConnectionListener);
        }
        finally
        {
            networkConnectionManager.unlock();
        }
    }

    @Override
    protected void onStop()
    {
        Log.d("Jalrevik-App", "ConnectionsActivity.onStop");

        super.onStop();

    }

    /**
     * Stores the list and connection id that reInitState reads back. "listData" is required there,
     * while "currentConnID" may be absent or null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("listData", listData);
        outState.putString("currentConnID", currentConnID);
    }

    @Override
    protected void onRestart()
    {
        Log.d("Jalrevik-App", "ConnectionsActivity.onRestart");

        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("Jalrevik-App", "ConnectionsActivity.onDestroy");

        super.onDestroy();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front and closes the
     * activities above it. This screen then finishes with RESULT_CANCELED.
     */
    private void handleHome()
    {
        Intent home = new Intent(ConnectionsActivity.this, HomeActivity.class);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(home);

        setResult(RESULT_CANCELED);
        finish();
        return;
    }

    /**
     * A new listener and task replace the current ones each time, so a running retained task loses
     * its place as the current task. The service manager is the task's input.
     */
    private void handleRefresh()
    {
        currentTaskListener = new CurrentConnectionsTaskListener();
        currentThreadedTask = new CurrentShiftsThreadedTask(currentTaskListener, 1);
        currentThreadedTask.execute(jalrevikServiceManager);
        return;
    }

    /**
     * Opens the preferences screen. It is also reached from the network dialog's second button
     * when roaming is to be stopped.
     */
    private void handleSettings()
    {
        Intent preferences = new Intent(ConnectionsActivity.this, PreferencesActivity.class);
        startActivityForResult(preferences, 1);
        return;
    }

    private void handleAbout()
    {
        Intent about = new Intent(ConnectionsActivity.this, AboutActivity.class);
        startActivityForResult(about, 10);
        return;
    }

    /**
     * Like handleHome, but the "exitAppFlag" extra asks HomeActivity to close the app, and the
     * activity is kept out of the recent-apps list.
     */
    private void handleExit()
    {
        Intent home = new Intent(ConnectionsActivity.this, HomeActivity.class);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        home.putExtra("exitAppFlag", true);
        startActivity(home);

        setResult(RESULT_CANCELED);
        finish();
        return;
    }

    private void initState() throws Exception
    {
        listData = new ArrayList<Shift>();
    }

    /**
     * Throws when "listData" is missing so onCreate can fall back to initState. A missing
     * "currentConnID" simply leaves the field null.
     */
    private void reInitState(Bundle savedInstanceState) throws Exception
    {
        if (!savedInstanceState.containsKey("listData"))
        {
            throw new Exception("Saved state missing: listData");
        }

        // Unchecked cast, relying on onSaveInstanceState having stored an ArrayList of Shift under
        // this key.
        listData = (ArrayList<Shift>) savedInstanceState.getSerializable("listData");

        isFirstStart = false;

        currentConnID = savedInstanceState.getString("currentConnID");
    }

    /**
     * When a row's checkbox asks to remove a shift, a new UnshiftThreadedTask is started with the
     * service manager and that shift. Its listener removes the row only after the task reports
     * success.
     */
    private void initListAdapter()
    {
        listAdapter = new ConnectionsArrayAdapter(this, listData, new ConnectionsArrayAdapter.ConnectionCheckBoxClickListener() {
            @Override
            public void handleRemoveConnection(Shift shift)
            {
                Log.d("Jalrevik-App", "ConnectionsActivity.ConnectionCheckBoxClickListener.handleRemoveConnection - shift: " + shift);
                currentTaskListener = new RemovingConnectionTaskListener();
                currentThreadedTask = new UnshiftThreadedTask(currentTaskListener, 1);
                currentThreadedTask.execute(jalrevikServiceManager, shift);
                return;
            }
        });
        setListAdapter(listAdapter);
        return;
    }

    /**
     * Makes the logo act as a home button, with the same flags and result as handleHome.
     */
    private void initUI()
    {
        // branding clickable
        View brandingView = (View) findViewById(R.id.connections_logo);
        brandingView.setClickable(true);
        brandingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent home = new Intent(ConnectionsActivity.this, HomeActivity.class);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(home);

                setResult(RESULT_CANCELED);
                finish();
            }
        });

        return;
    }

    /**
     * Handles the shift-fetch task: it shows a progress dialog before the fetch and afterwards
     * either fills the list or shows an error dialog.
     */
    class CurrentConnectionsTaskListener extends ThreadedTaskListener
    {

        @Override
        public void onPreExecuteTask(Object... arg1)
        {
            showDialog(GET_CURRENT_CONNECTIONS_DIALOG_ID);
            return;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecuteTask(Object obj)
        {
            // removeDialog discards the cached progress dialog instead of only hiding it. The flag
            // is reset so a later prepare starts from a known state.
            if (currentTaskListener.isDialogVisible())
            {
                removeDialog(GET_CURRENT_CONNECTIONS_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            // Any non-Exception result is taken as the shift list. For example, a null result
            // clears the list and only logs, while an IOException logs and shows the error dialog,
            // leaving the list as it was.
            if ((obj == null) || (!(obj instanceof Exception)))
            {
                ArrayList<Shift> shifts = (ArrayList<Shift>)obj;

                // Clearing first makes each refresh replace the rows instead of adding to them.
                listAdapter.clear();
                
                if (shifts != null)
                {
                    for (Shift shift : shifts)
                    {
                        listAdapter.add(shift);
                    }
                }
                else
                {
                    Log.i("Jalrevik-App", "CurrentConnectionsTaskListener.onPostExecuteTask - no shifts returned");
                }

                return;
            }

            Exception e = (Exception) obj;
            
            Log.e("Jalrevik-App", "An error occurred getting the current connections", e);
            
            showDialog(GET_CURRENT_CONNECTIONS_ERROR_DIALOG_ID);
        }

    }

    /**
     * Handles the removal task. The result is either the removed Shift or an Exception.
     */
    class RemovingConnectionTaskListener extends ThreadedTaskListener
    {

        @Override
        public void onPreExecuteTask(Object... arg1)
        {
            showDialog(REMOVING_CONNECTION_DIALOG_ID);
            return;
        }

        @Override
        public void onPostExecuteTask(Object obj)
        {
            if (currentTaskListener.isDialogVisible())
            {
                removeDialog(REMOVING_CONNECTION_DIALOG_ID);
                currentTaskListener.setDialogVisible(false);
            }

            if ((obj == null) || (!(obj instanceof Exception)))
            {
                // On success the returned shift is removed from the adapter. RESULT_OK is set so
                // the calling activity can tell that a connection was removed.
                Shift removedShift = (Shift) obj;
                
                listAdapter.remove(removedShift);
                
                Toast toast = Toast.makeText(ConnectionsActivity.this, getString(R.string.connections_removing_connection_success_toast), Toast.LENGTH_SHORT);
                toast.show();

                setResult(RESULT_OK);
                return;
            }

            Exception e = (Exception) obj;

            Log.e("Jalrevik-App", "An error occurred removing the connection", e);
            
            // On failure the row stays in the list and only the error dialog is shown.
            showDialog(REMOVING_CONNECTION_ERROR_DIALOG_ID);
            return;
        }

    }

    /**
     * Receives network connection events and the button presses of the connection dialogs.
     * dialogButtonState records which kind of dialog was last shown, so the same OK and cancel
     * handlers can choose between exiting the app, resetting it, or opening settings.
     */
    class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener
    {

        private static final int STANDARD_BUTTON_STATE = 0;
        private static final int DIFFERENT_CONNECTION_EXIT_APP_STATE = 1;
        private static final int WAITING_FOR_CONNECTION_STATE = 2;
        /**
         * Holds one of the three state constants above. It starts at STANDARD_BUTTON_STATE.
         */
        private int dialogButtonState = 0;

        /**
         * Called when this screen's listener is the first one registered. The screen does not go
         * on; it sends HomeActivity a "resetAppFlag" and finishes.
         */
        @Override
        public void isFirstRegisteredListener()
        {
            Log.w("Jalrevik-App", "ConnectionsActivity.NetworkConnectionListenerImpl.isFirstRegisteredListener - first registered listener, resetting");
            // should not continue - reset
            Intent home = new Intent(ConnectionsActivity.this, HomeActivity.class);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            home.putExtra("resetAppFlag", true);
            
            startActivity(home);

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        /**
         * Stores the new id before showing the dialog, so onPrepareDialog builds the message with
         * it. Any connection dialog already up is closed first.
         */
        @Override
        public void connectionEstablished(boolean isPastEvent, String connID)
        {
            currentConnID = connID;
            dialogButtonState = STANDARD_BUTTON_STATE;
            // TODO: try to setMessage instead of dismissing and showing again
            dismissAllDialogs();
            showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
        }

        @Override
        public void connectionReestablished(boolean isPastEvent, String connID)
        {
            currentConnID = connID;
            dialogButtonState = STANDARD_BUTTON_STATE;
            // TODO: try to setMessage instead of dismissing and showing again
            dismissAllDialogs();
            showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
        }

        /**
         * Leaves currentConnID as it was and shows the waiting dialog, whose button exits the app
         * through onOkButtonClick.
         */
        @Override
        public void connectionLost(boolean isPastEvent, String connID)
        {
            dialogButtonState = WAITING_FOR_CONNECTION_STATE;

            dismissAllDialogs();

            showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
        }

        /**
         * The stop-roaming preference decides between a dialog that offers exiting the app or
         * opening settings, and a plain notice that the connection changed.
         */
        @Override
        public void differentConnectionEstablished(boolean isPastEvent, String oldConnectionID, String newConnectionID)
        {
            currentConnID = newConnectionID;

            boolean stopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(ConnectionsActivity.this);

            // TODO: try to setMessage instead of dismissing and showing again
            dismissAllDialogs();

            if (stopJalrevikRoaming)
            {
                dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
                showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
            }
            else
            {
                dialogButtonState = STANDARD_BUTTON_STATE;
                showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
            }
            return;
        }

        /**
         * Called when the wait for a connection runs out. The app is closed through HomeActivity
         * without asking the user.
         */
        @Override
        public void waitingForConnectionTimeout()
        {
            Intent home = new Intent(ConnectionsActivity.this, HomeActivity.class);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            home.putExtra("exitAppFlag", true);
            
            startActivity(home);

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        /**
         * For example, after connectionLost the state is WAITING_FOR_CONNECTION_STATE, so OK sends
         * "exitAppFlag". After connectionEstablished the state is STANDARD_BUTTON_STATE, so OK
         * sends "resetAppFlag".
         */
        @Override
        public void onOkButtonClick()
        {
            dismissAllDialogs();

            Intent home = new Intent(ConnectionsActivity.this, HomeActivity.class);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            switch (dialogButtonState)
            {
                case DIFFERENT_CONNECTION_EXIT_APP_STATE:
                case WAITING_FOR_CONNECTION_STATE:
                {
                    home.putExtra("exitAppFlag", true);
                    break;
                }
                default:
                {
                    home.putExtra("resetAppFlag", true);
                    break;
                }
            }

            startActivity(home);

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        /**
         * Only the stop-roaming exit dialog has a meaningful second button, which opens settings.
         * In all other states it just closes the dialogs and stays on this screen.
         */
        @Override
        public void onCancelButtonClick()
        {
            dismissAllDialogs();

            switch (dialogButtonState)
            {
                case DIFFERENT_CONNECTION_EXIT_APP_STATE:
                {
                    // open settings
                    handleSettings();
                    break;
                }
                case STANDARD_BUTTON_STATE:
                case WAITING_FOR_CONNECTION_STATE:
                default:
                {
                    break;
                }
            }
        }

        /**
         * Cancelling a connection dialog resets the app through HomeActivity, whatever the button
         * state is.
         */
        @Override
        public void onCancel()
        {
            dismissAllDialogs();

            Intent home = new Intent(ConnectionsActivity.this, HomeActivity.class);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            switch (dialogButtonState)
            {
                case STANDARD_BUTTON_STATE:
                case DIFFERENT_CONNECTION_EXIT_APP_STATE:
                case WAITING_FOR_CONNECTION_STATE:
                {
                    home.putExtra("resetAppFlag", true);
                    break;
                }
                default:
                {
                    home.putExtra("resetAppFlag", true);
                    break;
                }
            }

            startActivity(home);

            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        /**
         * The waiting dialog is removed so it is built again next time. The other dialogs are only
         * dismissed and keep their cached instance, whose message onPrepareDialog refreshes.
         */
        private void dismissAllDialogs()
        {
            if (isWaitingForConnectionDialogShowing)
            {
                removeDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
                isWaitingForConnectionDialogShowing = false;
            }
            if (isConnectionEstablishedDialogShowing)
            {
                dismissDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
                isConnectionEstablishedDialogShowing = false;
            }
            if (isConnectionReestablishedDialogShowing)
            {
                dismissDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
                isConnectionReestablishedDialogShowing = false;
            }
            if (isDifferentConnectionEstablishedDialogShowing)
            {
                dismissDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
                isDifferentConnectionEstablishedDialogShowing = false;
            }
            if (isDifferentConnectionExitAppDialogShowing)
            {
                dismissDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
                isDifferentConnectionExitAppDialogShowing = false;
            }
        }

    }

}
