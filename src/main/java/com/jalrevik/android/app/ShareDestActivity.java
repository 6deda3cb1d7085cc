/*
 * Lets the user pick a UPnP media renderer as the target for one shared media item, then hands
 * that item to the remote control screen. The share details come from the launching intent or from
 * saved state. A background task fetches the local players into the list, and its listener then
 * registers a device-event handler that adds and removes renderers by UUID while the screen is
 * open. Clicking a row POSTs the media URI to the local HTTP server's encode path, builds an Item
 * from the decoded URL and MIME type, and puts it in the shared media item stream. A network
 * listener is attached between onResume and onPause, and it drives the connection dialogs and the
 * exits to the home screen.
 */
package com.jalrevik.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.conn.NetworkConnectionListener;
import com.jalrevik.android.app.core.conn.NetworkConnectionManager;
import com.jalrevik.android.app.core.service.JalrevikServiceException;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.task.impl.LocalMediaPlayersThreadedTask;
import com.jalrevik.android.app.task.impl.RegisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.task.impl.UnregisterDeviceEventsThreadedTask;
import com.jalrevik.android.app.ui.CustomDialogListener;
import com.jalrevik.android.app.ui.DialogUtils;
import com.jalrevik.android.app.ui.impl.DeviceArrayAdapter;
import com.jalrevik.android.app.ui.impl.MediaPlayerArrayAdapter;
import com.jalrevik.android.app.util.DLNAUtils;
import com.jalrevik.android.app.util.PreferencesUtils;
import com.jalrevik.android.rpc.upnp.Device;
import com.jalrevik.android.rpc.upnp.UPnPDeviceListener;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The activity keeps one current threaded task and its listener at a time, so a new task started
 * by refresh, register or unregister replaces the reference to the previous one.
 */
public final class ShareDestActivity extends ListActivity {

    // Local Codes
    private static final String AUDIO_UPNP_TYPE = "object.item.audioItem";
    /**
     * Like the audio class above, these UPnP classes are chosen in shareEncodedItem from the
     * prefix of the MIME type returned by the encode request.
     */
    private static final String VIDEO_UPNP_TYPE = "object.item.videoItem";
    private static final String IMAGE_UPNP_TYPE = "object.item.imageItem";

    /**
     * Property keys under which the shared album and artist are stored on the Item, as an empty
     * string when the extra was null.
     */
    private static final String ARTIST_PROPERTY = "upnp:artist";
    private static final String ALBUM_PROPERTY = "upnp:album";

    // MODEL - variables involved in generating the list of local players
    private boolean isRegistered;
    /**
     * Set in onDestroy. The share thread's UI callbacks check it and do nothing once the activity
     * is gone, so no dialog is touched on a destroyed activity.
     */
    private boolean destroyed;

    /**
     * Backing data for the list of renderers. It starts empty from initState or is restored from
     * the bundle, and it is saved again in onSaveInstanceState.
     */
    private ArrayList<Device> listData;
    /**
     * Filled by the fetch task listener and then kept up to date by the UPnP event handler. Both
     * modify it only on the UI thread.
     */
    private DeviceArrayAdapter listAdapter;

    // State variables
    private boolean isFirstStart = true;

    // Model
    private Map<String, String> serviceConfiguration;

    // Dialog state variables
    private boolean isWaitingForConnectionDialogShowing;
    /**
     * Each flag is set in onPrepareDialog when its dialog is shown and cleared in
     * dismissAllDialogs. This tells the connection listener which dialogs it must close before
     * showing the next one.
     */
    private boolean isConnectionEstablishedDialogShowing;
    private boolean isConnectionReestablishedDialogShowing;
    private boolean isDifferentConnectionEstablishedDialogShowing;
    private boolean isDifferentConnectionExitAppDialogShowing;

    // Designated dialog ID's
    private static final int FATAL_ERROR_DIALOG_ID = 1;
    /**
     * Keys for showDialog, onCreateDialog and onPrepareDialog. Each ID must stay unique, because
     * the activity caches one dialog per ID.
     */
    private static final int FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID = 7;
    private static final int FETCH_LOCAL_MEDIA_PLAYERS_ERROR_DIALOG_ID = 8;
    private static final int SHARE_MEDIA_DIALOG_ID = 9;
    private static final int SHARE_MEDIA_ERROR_DIALOG_ID = 10;
    private static final int WAITING_FOR_CONNECTION_DIALOG_ID = 2;
    private static final int CONNECTION_ESTABLISHED_DIALOG_ID = 3;
    private static final int CONNECTION_REESTABLISHED_DIALOG_ID = 4;
    private static final int DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID = 5;
    private static final int DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID = 6;

    // communication variables
    private String currentConnID;

    // Share-Destination variables
    private String shareMediaMimeType;
    /**
     * Sent as the "encode" form parameter to the local server. Title, album and artist below only
     * label the Item built after encoding.
     */
    private Uri shareMediaURI;
    private String shareMediaTitle;
    private String shareMediaAlbum;
    private String shareMediaArtist;

    // Code state
    private CoreManager coreManager;
    /**
     * Gives access to the service configuration, which holds the HTTP port, and it is passed to
     * every threaded task as their first argument.
     */
    private JalrevikServiceManager jalrevikServiceManager;
    /**
     * Set only after state init succeeds. It stays null on the fatal-error path, and onResume and
     * onPause check for that case.
     */
    private NetworkConnectionManager networkConnectionManager;

    // Listener handles/plumbing
    private UPnPDeviceEventHandler upnpDeviceEventHandler;

    /**
     * This object is also cast to CustomDialogListener when the connection dialogs are built, so
     * it receives their button presses.
     */
    private NetworkConnectionListener networkConnectionListener;

    /**
     * Handed to onRetainNonConfigurationInstance while it is still running, so a fetch or event
     * registration survives a rotation.
     */
    private ThreadedTask currentThreadedTask;

    /**
     * Kept separate from the task because a retained task needs a fresh listener bound to the new
     * activity instance.
     */
    private ThreadedTaskListener currentTaskListener;

    /**
     * Order matters here. A retained task is reattached first, then the share state is taken from
     * the bundle or the intent, and only after that are the managers, the list adapter and the UI
     * set up. If state init fails, the method returns early and leaves every manager null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ACTIVITY
        // Constructs/state re-init/init
        super.onCreate(savedInstanceState);

        // Inflate page
        setContentView(R.layout.share_dest);

        // Check for prior threaded worker object and reattach a listener if running
        Object tmp = this.getLastNonConfigurationInstance();
        // A retained task exists only after a configuration change. Its listener was cleared in
        // onRetainNonConfigurationInstance, so a new listener of the matching type is attached
        // here.
        if ((tmp != null) && (tmp instanceof ThreadedTask)) {
            this.currentThreadedTask = (ThreadedTask) tmp;

            if (this.currentThreadedTask instanceof LocalMediaPlayersThreadedTask) {
                this.currentTaskListener = new LocalMediaPlayersTaskListener();
            } else if (this.currentThreadedTask instanceof RegisterDeviceEventsThreadedTask) {
                this.currentTaskListener = new RegisterDeviceEventsTaskListener();
            } else if (this.currentThreadedTask instanceof UnregisterDeviceEventsThreadedTask) {
                this.currentTaskListener = new UnregisterDeviceEventsTaskListener();
            }

            // The task's progress dialog is assumed to be showing again after the restart, so the
            // listener will remove it when the task completes.
            this.currentTaskListener.setDialogVisible(true);
            this.currentThreadedTask.setListener(this.currentTaskListener);
        }

        // First check for state from an interruptet activity
        boolean isStateInited = false;
        // A restored bundle takes precedence over the intent. If any saved key is missing,
        // reInitState throws and the code falls back to reading the original intent.
        if (savedInstanceState != null) {
            try {
                this.reInitState(savedInstanceState);
                isStateInited = true;
            } catch (Exception e) {
                Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }

        // If no state from an interruption then must be initial call for this task
        if (!isStateInited) {
            // initState throws when a required extra is missing, and a null extras bundle also
            // ends up here, so a share without full details shows the fatal error dialog.
            try {
                this.initState();
            } catch (Exception e) {
                Log.e("Jalrevik-App",
                        "An error occurred trying to init the activity state", e);
                showDialog(FATAL_ERROR_DIALOG_ID);
                // Cleared so that onStart does not start a fetch for an activity that could not
                // initialise.
                this.isFirstStart = false;
                return;
            }
        }

        // Init global vars
        this.coreManager = (CoreManager) this.getApplication();

        // Init network connection manager
        this.networkConnectionManager = this.coreManager.getNetworkConnectionManager();
        // Created now but added to the manager only in onResume, under its lock.
        this.networkConnectionListener = new NetworkConnectionListenerImpl();

        // get jalrevik service manager helper and service configuration
        this.jalrevikServiceManager = this.coreManager.getJalrevikServiceManager();
        // On failure serviceConfiguration stays null, and handleShare then reports a share error
        // instead of building a URL.
        try {
            this.serviceConfiguration = this.jalrevikServiceManager.getServiceConfiguration();
        } catch (JalrevikServiceException e) {
            Log.e("Jalrevik-App",
                    "An error occurred trying to get the service configuration", e);
        }

        // init UPnP listener handlers
        this.upnpDeviceEventHandler = new UPnPDeviceEventHandler();

        // UI
        // Init remaining client side model objects
        this.initListAdapter();

        // Init UI
        this.initUI();

        // A restored instance does not fetch again, so it registers its own event handler here
        // unless a retained fetch task will do so when it completes.
        if (isStateInited
                && !(this.currentThreadedTask instanceof LocalMediaPlayersThreadedTask)) {
            this.handleRegisterForEvents();
        }
    }

    /**
     * isFirstStart is true only for a fresh instance. reInitState and the fatal-error path clear
     * it, so rotations and returns from other screens do not fetch the list again.
     */
    @Override
    public void onStart() {
        // ACTIVITY/UI
        // Start/re-start
        super.onStart();

        // On first start only
        if (this.isFirstStart) {

            // Starts the fetch of local media players. When the fetch succeeds, its listener
            // registers for device events.
            this.handleRefresh();

            this.isFirstStart = false;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MENU
        // Menu creation
        super.onCreateOptionsMenu(menu);

        // The item IDs here must match the cases in onMenuItemSelected. IDs that the switch does
        // not handle would go to the superclass.
        menu.add(0, Menu.FIRST, 0, R.string.home_menu_item).setIcon(R.drawable.menu_home);
        menu.add(0, Menu.FIRST + 1, 0, R.string.refresh_menu_item).setIcon(R.drawable.menu_refresh);
        menu.add(0, Menu.FIRST + 2, 0, R.string.settings_menu_item).setIcon(
                R.drawable.menu_preferences);
        menu.add(0, Menu.FIRST + 6, 0, R.string.about_menu_item).setIcon(R.drawable.menu_info);
        menu.add(0, Menu.FIRST + 7, 0, R.string.exit_menu_item).setIcon(R.drawable.menu_close);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // MENU
        // On menu select
        boolean isFeatureProcessed = false;
        // Any ID not listed below leaves isFeatureProcessed false, so the superclass decides the
        // result.
        switch (item.getItemId()) {
        case (Menu.FIRST):
            this.handleHome();
            isFeatureProcessed = true;
            break;
        case (Menu.FIRST + 1):
            this.handleRefresh();
            isFeatureProcessed = true;
            break;
        case (Menu.FIRST + 2):
            this.handleSettings();
            isFeatureProcessed = true;
            break;
        case (Menu.FIRST + 6):
            this.handleAbout();
            isFeatureProcessed = true;
            break;
        case (Menu.FIRST + 7):
            this.handleExit();
            isFeatureProcessed = true;
            break;
        }
        if (!isFeatureProcessed) {
            isFeatureProcessed = super.onMenuItemSelected(featureId, item);
        }

        return isFeatureProcessed;
    }

    /**
     * A completed task is not retained. A null return therefore means the next instance starts
     * without a task, unless it triggers one itself.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // ACTIVITY
        // Needed to maintain progress and status thru configurational changes EG land/port flip
        Object tmp = null;

        // Only if running!
        if ((this.currentThreadedTask != null) && (!this.currentThreadedTask.isCompleted())) {
            // Detaches the listener so that a task finishing during the restart does not call into
            // the old activity. onCreate attaches a new listener.
            this.currentThreadedTask.setListener(null);
            tmp = this.currentThreadedTask;
        }

        return tmp;
    }

    /**
     * Runs once per ID until removeDialog is called. Later shows of the same ID reuse the cached
     * dialog, which is why onPrepareDialog refreshes the connection messages.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG
        // Create and track dialog with associated dialog
        Dialog dialog = null;

        switch (id) {
        case (FATAL_ERROR_DIALOG_ID):
            dialog = DialogUtils.generateAlertDialog(this,
                    this.getString(R.string.fatal_error_dialog_text),
                    this.getString(R.string.ok_button), true);
            break;
        case (WAITING_FOR_CONNECTION_DIALOG_ID):
            // The Exit button and cancellation are routed to the network connection listener,
            // which reads its button state to decide between exit and reset.
            dialog = DialogUtils.generateCustomProgressDialog(this,
                    (CustomDialogListener) this.networkConnectionListener,
                    this.getString(R.string.default_info_dialog_title),
                    this.getString(R.string.waiting_for_connection_dialog_text),
                    this.getString(R.string.exit_button));
            break;
        case (CONNECTION_ESTABLISHED_DIALOG_ID):
            // The message appends currentConnID, so the connection listener must set that field
            // before it calls showDialog.
            dialog = DialogUtils.generateCustomAlertDialog(this,
                    2,
                    (CustomDialogListener) this.networkConnectionListener,
                    this.getString(R.string.connection_established_dialog_text) + this.currentConnID,
                    this.getString(R.string.ok_button));
            break;
        case (CONNECTION_REESTABLISHED_DIALOG_ID):
            dialog = DialogUtils.generateCustomAlertDialog(
                    this,
                    2,
                    (CustomDialogListener) this.networkConnectionListener,
                    this.getString(R.string.connection_reestablished_dialog_text)
                            + this.currentConnID, this.getString(R.string.ok_button));
            break;
        case (DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID):
            dialog = DialogUtils.generateCustomAlertDialog(
                    this,
                    1,
                    (CustomDialogListener) this.networkConnectionListener,
                    this.getString(R.string.different_connection_established_dialog_text)
                            + this.currentConnID, this.getString(R.string.ok_button));
            break;
        case (DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID):
            // The "${1}" placeholder in the message is replaced with the current connection ID.
            // The second button leads to settings through onCancelButtonClick.
            dialog = DialogUtils.generateCustomAlertDialog(
                    this,
                    1,
                    (CustomDialogListener) this.networkConnectionListener,
                    this.getString(R.string.default_alert_dialog_title),
                    this.getString(R.string.different_connection_exit_app_dialog_text).replace(
                            "${1}", this.currentConnID), this.getString(R.string.ok_button),
                    this.getString(R.string.jalrevik_settings_button));
            break;
        // Shown by the fetch listener's onPreExecuteTask and removed in its onPostExecuteTask when
        // the listener is marked as showing it.
        case (FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID):
            dialog = DialogUtils.generateProgressDialog(this,
                    this.getString(R.string.default_info_dialog_title),
                    this.getString(R.string.fetch_local_media_players_dialog_text));
            break;
        case (FETCH_LOCAL_MEDIA_PLAYERS_ERROR_DIALOG_ID):
            dialog = DialogUtils.generateAlertDialog(this,
                    this.getString(R.string.fetch_local_media_players_error_dialog_text),
                    this.getString(R.string.ok_button), false);
            break;
        case (SHARE_MEDIA_DIALOG_ID):
            dialog = DialogUtils.generateProgressDialog(this,
                    this.getString(R.string.default_info_dialog_title),
                    this.getString(R.string.share_media_dialog_text));
            break;
        case (SHARE_MEDIA_ERROR_DIALOG_ID):
            dialog = DialogUtils.generateAlertDialog(this,
                    this.getString(R.string.share_media_error_dialog_text),
                    this.getString(R.string.ok_button), true);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every show, including reuse of a cached dialog. It refreshes text that depends on
     * currentConnID and records which dialogs are open.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // DIALOG
        // Prepare dialog with necessary updates when already created
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case (WAITING_FOR_CONNECTION_DIALOG_ID):
            // The waiting dialog has no text to refresh. It is closed with removeDialog, so each
            // show rebuilds it.
            this.isWaitingForConnectionDialogShowing = true;
            break;
        case (CONNECTION_ESTABLISHED_DIALOG_ID):
            ((AlertDialog) dialog).setMessage(this.getString(R.string.connection_established_dialog_text) + this.currentConnID);
            // The message is reset here because a cached dialog would otherwise keep the
            // connection ID from its first show.
            this.isConnectionEstablishedDialogShowing = true;
            break;
        case (CONNECTION_REESTABLISHED_DIALOG_ID):
            ((AlertDialog) dialog).setMessage(this.getString(R.string.connection_reestablished_dialog_text) + this.currentConnID);
            this.isConnectionReestablishedDialogShowing = true;
            break;
        case (DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID):
            ((AlertDialog) dialog).setMessage(this.getString(R.string.different_connection_established_dialog_text) + this.currentConnID);
            this.isDifferentConnectionEstablishedDialogShowing = true;
            break;
        case (DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID):
            ((AlertDialog) dialog).setMessage(this.getString(R.string.different_connection_exit_app_dialog_text).replace("${1}", this.currentConnID));
            this.isDifferentConnectionExitAppDialogShowing = true;
            break;
        case (FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID):
            // Marks the running fetch listener as owning the progress dialog, so it removes the
            // dialog when the fetch completes.
            if (this.currentTaskListener != null) {
                this.currentTaskListener.setDialogVisible(true);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * When registration succeeded, destruction starts an unregister task. A registration still in
     * progress is handled by its listener, which checks isFinishing when it completes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.destroyed = true;

        if (this.isRegistered) {
            this.handleUnregisterForEvents();
        }
    }

    @Override
    protected void onResume() {
        Log.d("Jalrevik-App", "ShareDestActivity.onResume");

        super.onResume();

        // The manager is null only when onCreate returned early on a fatal error, and then there
        // is no listener to add.
        if (this.networkConnectionManager == null) {
            return;
        }

        // Adding between lock and unlock keeps it atomic with the manager's own event delivery.
        // unlock runs in finally even if adding throws.
        try {
            this.networkConnectionManager.lock();
            this.networkConnectionManager.addListener(this.networkConnectionListener);
        } finally {
            this.networkConnectionManager.unlock();
        }
    }

    @Override
    protected void onPause() {
        Log.d("Jalrevik-App", "ShareDestActivity.onPause");

        super.onPause();

        if (this.networkConnectionManager == null) {
            return;
        }

        try {
            // Mirrors onResume, so connection events reach this activity only while it is in the
            // foreground.
            this.networkConnectionManager.lock();
            this.networkConnectionManager.removeListener(this.networkConnectionListener);
        } finally {
            this.networkConnectionManager.unlock();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A running share request reports to this instance only, so its dialog is not restored.
        this.removeDialog(SHARE_MEDIA_DIALOG_ID);
        super.onSaveInstanceState(outState);
        outState.putString("shareMediaMimeType", this.shareMediaMimeType);
        outState.putParcelable("shareMediaURI", this.shareMediaURI);
        outState.putString("shareMediaTitle", this.shareMediaTitle);
        outState.putString("shareMediaAlbum", this.shareMediaAlbum);
        outState.putString("shareMediaArtist", this.shareMediaArtist);

        // Saved with the share fields. reInitState requires all of these keys and throws if any is
        // missing, which makes onCreate read the intent instead.
        outState.putSerializable("listData", this.listData);
        // This value may be null if no connection event has arrived. reInitState reads it without
        // a presence check.
        outState.putString("currentConnID", this.currentConnID);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row position indexes the adapter, which holds the renderers from the fetch and from
        // later discovery events.
        Device targetDevice = this.listAdapter.getItem(position);
        this.handleShare(targetDevice);
    }

    private void handleHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing home activity instance and closes this
        // screen and any other screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(intent);

        // A canceled result tells any caller that no share took place.
        this.setResult(RESULT_CANCELED);
        finish();
    }

    private void handleRefresh() {
        // Starts a new fetch every time. The returned list replaces the adapter contents, and
        // device-event registration follows only if it is not already in place.
        this.currentTaskListener = new LocalMediaPlayersTaskListener();
        this.currentThreadedTask = new LocalMediaPlayersThreadedTask(this.currentTaskListener, 1);
        this.currentThreadedTask.execute(this.jalrevikServiceManager);

    }

    /*
     * Asks the local server to encode the shared media URI, then hands the resulting item
     * to the remote control screen for playback on the chosen renderer
     */
    private void handleShare(final Device targetDevice) {
        // The encode endpoint is reached through the device's own connection IP address and the
        // HTTP port from the service configuration.
        String ipAddress = this.networkConnectionManager.getConnectionIPAddress();
        String serverPort = this.serviceConfiguration != null
                ? this.serviceConfiguration.get("org.osgi.service.http.port") : null;

        // A missing configuration and a missing port key give the same error dialog, and no thread
        // is started.
        if (serverPort == null) {
            Log.e("Jalrevik-App",
                    "The server port in the service configuraiton is null");
            this.showDialog(SHARE_MEDIA_ERROR_DIALOG_ID);
            return;
        }

        final String encodePostURL = "http://" + ipAddress + ":" + serverPort + "/cdir/encode/";

        // The POST runs on a background thread. The progress dialog is removed on the UI thread
        // on both the success and the error path.
        this.showDialog(SHARE_MEDIA_DIALOG_ID);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Both values must be parsed from the response before the UI-thread step can build
                // the Item.
                String encodedURL = null;
                String mimeType = null;
                // A fresh client per share. Its connection manager is shut down in the finally
                // block, on both the success path and the error path.
                HttpClient httpClient = new DefaultHttpClient();

                try {
                    HttpPost postReq = new HttpPost(encodePostURL);

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("encode",
                            ShareDestActivity.this.shareMediaURI.toString()));

                    // Sends one form field, encode=<media URI>, URL-encoded as UTF-8.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

                    postReq.setEntity(entity);

                    Log.d("Jalrevik-App",
                            "ShareDestActivity.handleShare - before POST, encodePostURL: " + encodePostURL);
                    HttpResponse postRes = httpClient.execute(postReq);

                    HttpEntity resEntity = postRes.getEntity();
                    // A missing body, a non-200 status and an unparsable body all end in the catch
                    // block below, which shows the share error dialog.
                    if (resEntity == null) {
                        throw new Exception("Null response entity returned from encoding request");
                    }

                    String encodedRes = EntityUtils.toString(resEntity).trim();

                    Log.d("Jalrevik-App",
                            "ShareDestActivity.handleShare - after POST, encoded response: " + encodedRes);

                    // The body is read before the status check, so the text of a failed response
                    // goes into the exception message.
                    if (postRes.getStatusLine().getStatusCode() != 200) {
                        throw new Exception("Response returned != 200 OK, encoded response: " + encodedRes);
                    }

                    String[] encodedPairs = encodedRes.split("&");

                    try {
                        encodedURL = URLDecoder.decode(encodedPairs[0].split("=")[1]);
                    } catch (Exception e) {
                        throw new Exception("Unable to parse the encoded URL from the response: "
                                + encodedRes);
                    }

                    try {
                        mimeType = URLDecoder.decode(encodedPairs[1].split("=")[1]);
                    } catch (Exception e) {
                        throw new Exception("Unable to parse the mime type from the response: "
                                + encodedRes);
                    }

                    // Acts as a final guard before the values are handed to the UI thread.
                    if ((encodedURL == null) || (mimeType == null)) {
                        throw new Exception(
                                "Incomplete response: either the encoded URL or mime type is missing from the response: "
                                        + encodedRes);
                    }
                } catch (Exception e) {
                    Log.e("Jalrevik-App", "An error occurred making the encode request for shareMediaURI: "
                            + ShareDestActivity.this.shareMediaURI, e);
                    // Dialogs may be changed only on the UI thread, so the error display is posted
                    // there.
                    ShareDestActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The request can outlive the activity. After onDestroy, the result is
                            // dropped.
                            if (ShareDestActivity.this.destroyed) {
                                return;
                            }
                            ShareDestActivity.this.removeDialog(SHARE_MEDIA_DIALOG_ID);
                            ShareDestActivity.this.showDialog(SHARE_MEDIA_ERROR_DIALOG_ID);
                        }
                    });
                    // Returning here still runs the finally block, so the client is shut down
                    // before the thread ends.
                    return;
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                // Copied into final locals so that the Runnable below can capture them.
                final String shareURL = encodedURL;
                final String shareMimeType = mimeType;
                ShareDestActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (ShareDestActivity.this.destroyed) {
                            return;
                        }
                        // The progress dialog is closed before the remote control screen starts.
                        // onSaveInstanceState also removes it, because the result reaches only
                        // this instance.
                        ShareDestActivity.this.removeDialog(SHARE_MEDIA_DIALOG_ID);
                        ShareDestActivity.this.shareEncodedItem(targetDevice, shareURL,
                                shareMimeType);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread with the server's encoded URL and MIME type. It builds a single UPnP
     * item, replaces the contents of the shared media item stream with it, and opens the remote
     * control screen for the chosen renderer.
     */
    private void shareEncodedItem(final Device targetDevice, String encodedURL, String mimeType) {

        Log.d("Jalrevik-App",
                "ShareDestActivity.handleShare - encoded URL: " + encodedURL + ", mime type: "
                        + mimeType);

        // Create item
        Item item = new Item();
        // Null share fields become empty strings, so the Item always carries a title, an album and
        // an artist.
        item.setTitle(this.shareMediaTitle != null ? this.shareMediaTitle : "");
        item.setProperty(ALBUM_PROPERTY,
                this.shareMediaAlbum != null ? this.shareMediaAlbum : "");
        item.setProperty(ARTIST_PROPERTY,
                this.shareMediaArtist != null ? this.shareMediaArtist : "");
        // Fixed IDs, because the stream holds only this one item.
        item.setParentId("0");
        item.setId("1");

        // Only the audio/, video/ and image/ prefixes set a UPnP class. Any other MIME type leaves
        // the class unset.
        if (mimeType.startsWith("audio/")) {
            item.setUpnpClass(AUDIO_UPNP_TYPE);
        } else if (mimeType.startsWith("video/")) {
            item.setUpnpClass(VIDEO_UPNP_TYPE);
        } else if (mimeType.startsWith("image/")) {
            item.setUpnpClass(IMAGE_UPNP_TYPE);
        }

        // Add Res
        Res res = new Res();
        res.setUrl(encodedURL);
        // The DLNA protocol info is derived from the MIME type that the server returned, not from
        // the type in the original share intent.
        res.setProtocolInfo(DLNAUtils.getProtocolInfoString(mimeType));

        item.setRes(new Res[] { res });

        // Add item to stream
        MediaItemStream mediaItemStream = this.coreManager.getMediaItemStream();
        // Resetting first means the remote control screen sees only the item that was just shared.
        mediaItemStream.reset();
        mediaItemStream.add(item);

        // Create dummy source device name
        Device sourceDevice = new Device();
        // Fixed friendly name for the source device passed to the remote control screen.
        sourceDevice.setFriendlyName("HTC Desire HD");

        // Here launch we remote control intent for this item to be played on the player!
        Intent intent = new Intent(this, RemoteControlActivity.class);
        // NO_HISTORY keeps the remote control screen off the back stack. REORDER_TO_FRONT reuses
        // an existing instance, and the read-URI grant comes with the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Device is cast to Parcelable so that putExtra resolves to the Parcelable overload.
        intent.putExtra("sourceDevice", (Parcelable) sourceDevice);
        intent.putExtra("targetDevice", (Parcelable) targetDevice);
        intent.putExtra("isNewPlay", true);

        try {
            // If no activity can handle the intent, the user gets a short toast and stays on this
            // list.
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Jalrevik-App",
                    "ShareDestActivity.handleShare - unable to start activity", e);
            Toast.makeText(
                    this,
                    this.getString(R.string.media_player_no_compatible_media_player_for_intent_toast_text),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void handleRegisterForEvents() {
        // The event handler is passed to the task. The listener sets isRegistered only on success.
        this.currentTaskListener = new RegisterDeviceEventsTaskListener();
        this.currentThreadedTask = new RegisterDeviceEventsThreadedTask(this.currentTaskListener, 1);
        this.currentThreadedTask.execute(this.jalrevikServiceManager, this.upnpDeviceEventHandler);
    }

    private void handleUnregisterForEvents() {
        // Uses the same handler instance that was registered. The listener clears isRegistered
        // only if the task does not return an exception.
        this.currentTaskListener = new UnregisterDeviceEventsTaskListener();
        this.currentThreadedTask = new UnregisterDeviceEventsThreadedTask(this.currentTaskListener, 1);
        this.currentThreadedTask.execute(this.jalrevikServiceManager, this.upnpDeviceEventHandler);
    }

    private void handleSettings() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        // Menu.FIRST is reused here as the request code. This activity does not override
        // onActivityResult.
        this.startActivityForResult(intent, Menu.FIRST);
    }

    private void handleAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        this.startActivityForResult(intent, Menu.FIRST + 9);
    }

    private void handleExit() {
        // Unregisters before leaving so that the service does not keep calling a handler whose
        // activity is finishing.
        if (this.isRegistered) {
            this.handleUnregisterForEvents();
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Tells the home activity to close the app instead of just coming to the front.
        intent.putExtra("exitAppFlag", true);
        this.startActivity(intent);

        this.setResult(RESULT_CANCELED);
        finish();
    }

    private void initState() throws Exception {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();

        // containsKey checks presence only. A key that is present with a null value passes and
        // leaves the field null.
        if (!extras.containsKey("shareMediaMimeType")) {
            throw new Exception("Missing from intent: shareMediaMimeType");
        }
        this.shareMediaMimeType = extras.getString("shareMediaMimeType");

        if (!extras.containsKey("shareMediaURI")) {
            throw new Exception("Missing from intent: shareMediaURI");
        }
        // The URI is the one value the encode request cannot do without.
        this.shareMediaURI = (Uri) extras.getParcelable("shareMediaURI");

        if (!extras.containsKey("shareMediaTitle")) {
            throw new Exception("Missing from intent: shareMediaTitle");
        }
        this.shareMediaTitle = extras.getString("shareMediaTitle");

        if (!extras.containsKey("shareMediaAlbum")) {
            throw new Exception("Missing from intent: shareMediaAlbum");
        }
        this.shareMediaAlbum = extras.getString("shareMediaAlbum");

        if (!extras.containsKey("shareMediaArtist")) {
            throw new Exception("Missing from intent: shareMediaArtist");
        }
        this.shareMediaArtist = extras.getString("shareMediaArtist");

        // New list fetch for player list select
        this.listData = new ArrayList<Device>();
    }

    @SuppressWarnings("unchecked")
    private void reInitState(Bundle savedInstanceState) throws Exception {
        // Same keys and checks as initState, but read from the bundle written by
        // onSaveInstanceState. listData is required here as well.
        if (!savedInstanceState.containsKey("shareMediaMimeType")) {
            throw new Exception("Saved state missing: shareMediaMimeType");
        }
        this.shareMediaMimeType = savedInstanceState.getString("shareMediaMimeType");

        if (!savedInstanceState.containsKey("shareMediaURI")) {
            throw new Exception("Saved state missing: shareMediaURI");
        }
        this.shareMediaURI = (Uri) savedInstanceState.getParcelable("shareMediaURI");

        if (!savedInstanceState.containsKey("shareMediaTitle")) {
            throw new Exception("Saved state missing: shareMediaTitle");
        }
        this.shareMediaTitle = savedInstanceState.getString("shareMediaTitle");

        if (!savedInstanceState.containsKey("shareMediaAlbum")) {
            throw new Exception("Saved state missing: shareMediaAlbum");
        }
        this.shareMediaAlbum = savedInstanceState.getString("shareMediaAlbum");

        if (!savedInstanceState.containsKey("shareMediaArtist")) {
            throw new Exception("Saved state missing: shareMediaArtist");
        }
        this.shareMediaArtist = savedInstanceState.getString("shareMediaArtist");

        if (!savedInstanceState.containsKey("listData")) {
            throw new Exception("Saved state missing: listData");
        }
        // The cast is unchecked because the bundle stores the list only as a Serializable.
        this.listData = (ArrayList<Device>) savedInstanceState.getSerializable("listData");

        // A restored instance keeps its saved list and does not fetch on start. onCreate registers
        // for events instead, unless a retained fetch task will do so.
        this.isFirstStart = false;

        // No presence check, because the ID exists only after a connection event.
        this.currentConnID = savedInstanceState.getString("currentConnID");
    }

    private void initListAdapter() {
        // View list
        this.listAdapter = new MediaPlayerArrayAdapter(this, this.listData);
        this.setListAdapter(this.listAdapter);
    }

    private void initUI() {
        // Share destination
        View logo = findViewById(R.id.share_dest_logo);
        logo.setClickable(true);
        // The logo acts as a home button with the same flags and canceled result as handleHome.
        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareDestActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Receives connection events from the network manager and button presses from the connection
     * dialogs. dialogButtonState records which dialog is up, so OK, Cancel and dismissal can
     * choose between reset, exit and settings.
     */
    class NetworkConnectionListenerImpl implements NetworkConnectionListener, CustomDialogListener {

        private static final int STANDARD_BUTTON_STATE = 0;
        private static final int DIFFERENT_CONNECTION_EXIT_APP_STATE = 1;
        private static final int WAITING_FOR_CONNECTION_STATE = 2;

        /**
         * Set by every connection event before its dialog is shown, and read by the three button
         * callbacks.
         */
        private int dialogButtonState;

        @Override
        public void isFirstRegisteredListener() {
            // Being the first registered listener means no earlier screen set up the app, so this
            // screen sends the user home with a reset instead of going on.
            Log.w("Jalrevik-App", "ShareDestActivity.NetworkConnectionListenerImpl.isFirstRegisteredListener - first registered listener, resetting");

            Intent intent = new Intent(ShareDestActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("resetAppFlag", true);
            ShareDestActivity.this.startActivity(intent);

            ShareDestActivity.this.setResult(RESULT_CANCELED);
            ShareDestActivity.this.finish();
        }

        @Override
        public void connectionEstablished(boolean isPastEvent, String currentConnID) {
            // Stored before showDialog, because both onCreateDialog and onPrepareDialog build the
            // message from this field.
            ShareDestActivity.this.currentConnID = currentConnID;
            
            this.dialogButtonState = STANDARD_BUTTON_STATE;

            this.dismissAllDialogs();
            ShareDestActivity.this.showDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
        }

        @Override
        public void connectionReestablished(boolean isPastEvent, String currentConnID) {
            ShareDestActivity.this.currentConnID = currentConnID;
            
            this.dialogButtonState = STANDARD_BUTTON_STATE;

            this.dismissAllDialogs();
            ShareDestActivity.this.showDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
        }

        @Override
        public void connectionLost(boolean isPastEvent, String lastConnID) {
            // In this state the OK button exits the app, and the dialog's Exit button is also
            // wired to this listener.
            this.dialogButtonState = WAITING_FOR_CONNECTION_STATE;

            this.dismissAllDialogs();
            ShareDestActivity.this.showDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
        }

        @Override
        public void differentConnectionEstablished(boolean isPastEvent, String lastConnID,
                String currentConnID) {
            ShareDestActivity.this.currentConnID = currentConnID;
            
            // This user preference decides the dialog. If it is on, the user gets an exit dialog
            // with a settings button. If it is off, an information dialog is shown instead.
            boolean isStopJalrevikRoaming = PreferencesUtils.isStopJalrevikRoaming(ShareDestActivity.this);

            this.dismissAllDialogs();

            if (isStopJalrevikRoaming) {
                this.dialogButtonState = DIFFERENT_CONNECTION_EXIT_APP_STATE;
                ShareDestActivity.this.showDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
            } else {
                this.dialogButtonState = STANDARD_BUTTON_STATE;
                ShareDestActivity.this.showDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
            }
        }

        /**
         * The wait for a connection ran out, so the app exits through the home screen without
         * asking the user.
         */
        @Override
        public void waitingForConnectionTimeout() {
            Intent intent = new Intent(ShareDestActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("exitAppFlag", true);
            ShareDestActivity.this.startActivity(intent);

            ShareDestActivity.this.setResult(RESULT_CANCELED);
            ShareDestActivity.this.finish();
        }

        @Override
        public void onOkButtonClick() {
            this.dismissAllDialogs();
            
            Intent intent = new Intent(ShareDestActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A standard state leads to a reset of the home screen. The exit-app state and the
            // waiting state lead to an app exit.
            switch (this.dialogButtonState) {
            case (STANDARD_BUTTON_STATE):
                intent.putExtra("resetAppFlag", true);
                break;
            case (DIFFERENT_CONNECTION_EXIT_APP_STATE):
            case (WAITING_FOR_CONNECTION_STATE):
                intent.putExtra("exitAppFlag", true);
                break;
            default:
                break;
            }

            ShareDestActivity.this.startActivity(intent);

            ShareDestActivity.this.setResult(RESULT_CANCELED);
            ShareDestActivity.this.finish();
        }

        @Override
        public void onCancelButtonClick() {
            this.dismissAllDialogs();
            
            // Only the exit-app state does anything more, by opening settings. In all other states
            // the dialogs are just closed and the user stays on the list.
            switch (this.dialogButtonState) {
            case (STANDARD_BUTTON_STATE):
                break;
            case (DIFFERENT_CONNECTION_EXIT_APP_STATE):
                ShareDestActivity.this.handleSettings();
                break;
            case (WAITING_FOR_CONNECTION_STATE):
                break;
            default:
                break;
            }
        }

        @Override
        public void onCancel() {
            this.dismissAllDialogs();
            
            Intent intent = new Intent(ShareDestActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Every state resets the app here, including the exit-app and waiting states that exit
            // on OK.
            switch (this.dialogButtonState) {
            case (STANDARD_BUTTON_STATE):
                intent.putExtra("resetAppFlag", true);
                break;
            case (DIFFERENT_CONNECTION_EXIT_APP_STATE):
            case (WAITING_FOR_CONNECTION_STATE):
                intent.putExtra("resetAppFlag", true);
                break;
            default:
                break;
            }

            ShareDestActivity.this.startActivity(intent);

            ShareDestActivity.this.setResult(RESULT_CANCELED);
            ShareDestActivity.this.finish();
        }
        
        /**
         * Closes only the dialogs that onPrepareDialog marked as shown. Calling dismissDialog on
         * an ID that was never shown would throw.
         */
        private void dismissAllDialogs() {
            if (ShareDestActivity.this.isWaitingForConnectionDialogShowing) {
                // The waiting dialog is removed, not just dismissed, so it is built again the next
                // time it is shown.
                ShareDestActivity.this.removeDialog(WAITING_FOR_CONNECTION_DIALOG_ID);
                ShareDestActivity.this.isWaitingForConnectionDialogShowing = false;
            }
            if (ShareDestActivity.this.isConnectionEstablishedDialogShowing) {
                // The other dialogs are only dismissed and stay cached, and onPrepareDialog
                // refreshes their connection text when they are shown again.
                ShareDestActivity.this.dismissDialog(CONNECTION_ESTABLISHED_DIALOG_ID);
                ShareDestActivity.this.isConnectionEstablishedDialogShowing = false;
            }
            if (ShareDestActivity.this.isConnectionReestablishedDialogShowing) {
                ShareDestActivity.this.dismissDialog(CONNECTION_REESTABLISHED_DIALOG_ID);
                ShareDestActivity.this.isConnectionReestablishedDialogShowing = false;
            }
            if (ShareDestActivity.this.isDifferentConnectionEstablishedDialogShowing) {
                ShareDestActivity.this.dismissDialog(DIFFERENT_CONNECTION_ESTABLISHED_DIALOG_ID);
                ShareDestActivity.this.isDifferentConnectionEstablishedDialogShowing = false;
            }
            if (ShareDestActivity.this.isDifferentConnectionExitAppDialogShowing) {
                ShareDestActivity.this.dismissDialog(DIFFERENT_CONNECTION_EXIT_APP_DIALOG_ID);
                ShareDestActivity.this.isDifferentConnectionExitAppDialogShowing = false;
            }
        }
    }

    /**
     * Listener for the task that unregisters from device events
     */
    class UnregisterDeviceEventsTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... args) {
        }

        @Override
        public void onPostExecuteTask(Object result) {

            // A failed unregister leaves isRegistered true.
            if ((result != null) && (result instanceof Exception)) {
                Exception e = (Exception) result;

                Log.e("Jalrevik-App",
                        "An error occurred unregistering for device events", e);

                return;
            }

            // Cleared only on success, so handleExit and onDestroy unregister only while a
            // registration is recorded.
            ShareDestActivity.this.isRegistered = false;

            Log.d("Jalrevik-App",
                    "UnregisterDeviceEventsTaskListener.onPostExecuteTask - unregistered for device events");
        }

    }

    /**
     * Listener for the task that registers for device events
     */
    class RegisterDeviceEventsTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... args) {
        }

        @Override
        public void onPostExecuteTask(Object result) {
            // On failure isRegistered stays false, and the next successful fetch will try to
            // register again.
            if ((result != null) && (result instanceof Exception)) {
                Exception e = (Exception) result;

                Log.e("Jalrevik-App",
                        "An error occurred registering for device events", e);
                return;
            }

            // Set before the isFinishing check. onDestroy may already have run while the flag was
            // still false, and then it would not have unregistered.
            ShareDestActivity.this.isRegistered = true;

            Log.d("Jalrevik-App",
                    "RegisterDeviceEventsTaskListener.onPostExecuteTask - registered for device events");

            // The activity was left while registering, so the handler is unregistered now.
            if (ShareDestActivity.this.isFinishing()) {
                ShareDestActivity.this.handleUnregisterForEvents();
            }
        }

    }

    /**
     * Listener for the task that fetches the local media players
     */
    class LocalMediaPlayersTaskListener extends ThreadedTaskListener {

        @Override
        public void onPreExecuteTask(Object... args) {
            // Shown before the fetch starts. onPrepareDialog then marks the current listener as
            // the owner of this dialog.
            ShareDestActivity.this.showDialog(FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID);

        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecuteTask(Object result) {
            // The dialog is removed only if the listener owns it, for example after onCreate
            // reattached a retained task and set the flag.
            if (ShareDestActivity.this.currentTaskListener.isDialogVisible()) {
                ShareDestActivity.this
                        .removeDialog(FETCH_LOCAL_MEDIA_PLAYERS_DIALOG_ID);
                ShareDestActivity.this.currentTaskListener
                        .setDialogVisible(false);
            }

            // On error the existing list is left unchanged and no event registration is attempted.
            if ((result != null) && (result instanceof Exception)) {
                Exception e = (Exception) result;

                Log.e("Jalrevik-App",
                        "An error occurred getting the local media players", e);

                ShareDestActivity.this
                        .showDialog(FETCH_LOCAL_MEDIA_PLAYERS_ERROR_DIALOG_ID);
                return;
            }

            ArrayList<Device> devices = (ArrayList<Device>) result;

            // The fetched list replaces the adapter contents. A null result leaves the list empty.
            ShareDestActivity.this.listAdapter.clear();

            if (devices != null) {
                for (Device device : devices) {
                    ShareDestActivity.this.listAdapter.add(device);
                }
            } else {
                Log.i("Jalrevik-App",
                        "LocalMediaPlayersTaskListener.onPostExecuteTask - no devices returned");
            }

            // Registration comes after the fetch so that discovery events arrive on top of a
            // filled list. It is skipped when this activity is already registered.
            if (!ShareDestActivity.this.isRegistered) {
                ShareDestActivity.this.handleRegisterForEvents();
            }

        }

    }

    /**
     * UPnP Device listener handler
     */
    class UPnPDeviceEventHandler extends UPnPDeviceListener.Stub {

        @Override
        public void deviceDiscovered(final Device upnpDevice) throws RemoteException {
            // Only media renderers can play a shared item, so every other device type is only
            // logged.
            if (upnpDevice.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer")) {
                // The callback arrives through the service's binder stub, off the UI thread, so
                // changes to the adapter are posted to the UI thread.
                ShareDestActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        boolean isListed = false;

                        // Devices are compared by UUID, so a renderer that was announced again
                        // does not add a second row.
                        int deviceCount = ShareDestActivity.this.listAdapter.getCount();

                        for (int i = 0; i < deviceCount; i++) {
                            Device listDevice = ShareDestActivity.this.listAdapter.getItem(i);

                            if (listDevice.getUUID().equals(upnpDevice.getUUID())) {
                                isListed = true;
                                break;
                            }
                        }

                        if (!isListed) {
                            // New renderers are added at the end of the list, after the fetched
                            // ones.
                            ShareDestActivity.this.listAdapter.insert(upnpDevice, deviceCount);
                            Log.d("Jalrevik-App",
                                    "UPnPDeviceEventHandler.deviceDiscovered - adding new media renderer, device: "
                                            + upnpDevice);
                            ShareDestActivity.this.listAdapter.notifyDataSetChanged();
                        } else {
                            Log.d("Jalrevik-App",
                                    "UPnPDeviceEventHandler.deviceDiscovered - media renderer already in list - ignoring, device: "
                                            + upnpDevice);
                        }
                    }
                });
            } else {
                Log.d("Jalrevik-App",
                        "UPnPDeviceEventHandler.deviceDiscovered - not media renderer - ignoring, device: "
                                + upnpDevice);
            }
        }

        @Override
        public void deviceLost(final Device upnpDevice) throws RemoteException {
            if (upnpDevice.getDeviceType().startsWith("urn:schemas-upnp-org:device:MediaRenderer")) {
                ShareDestActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        boolean isListed = false;

                        // The lookup matches the UUID in the same way as in deviceDiscovered.
                        int deviceCount = ShareDestActivity.this.listAdapter.getCount();

                        for (int i = 0; i < deviceCount; i++) {
                            Device listDevice = ShareDestActivity.this.listAdapter.getItem(i);

                            if (listDevice.getUUID().equals(upnpDevice.getUUID())) {
                                // Only the first match is removed, and the loop stops at once
                                // because removing an entry changes the indexes.
                                ShareDestActivity.this.listAdapter.remove(listDevice);
                                Log.d("Jalrevik-App",
                                        "UPnPDeviceEventHandler.deviceLost - removed listed media renderer, device: "
                                                + upnpDevice);
                                ShareDestActivity.this.listAdapter.notifyDataSetChanged();
                                isListed = true;
                                break;
                            }
                        }

                        if (!isListed) {
                            Log.d("Jalrevik-App",
                                    "UPnPDeviceEventHandler.deviceLost - media renderer not in list - ignoring, device: "
                                            + upnpDevice);
                        }
                    }
                });
            } else {
                Log.d("Jalrevik-App",
                        "UPnPDeviceEventHandler.deviceLost - not media renderer - ignoring, device: "
                                + upnpDevice);
            }
        }

    }
}
