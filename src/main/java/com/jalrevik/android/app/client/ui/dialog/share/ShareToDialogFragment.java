/*
 * Lets the user pick a media player to share one Node to, then routes the node to the in-app
 * player activity or to an external app. The list starts with embedded players read synchronously.
 * It then gains non-embedded players from a background fetch task, and from discovery events while
 * the fragment is started. onStart registers the discovery listener and calls handleRefresh;
 * onStop unregisters it, and onDestroy cancels an unfinished fetch. A list click reads the node
 * from the arguments, routes it through handleShareNode and dismisses the dialog. The adapter,
 * empty view, current task and network manager come from BaseListDialogFragment.
 */
package com.jalrevik.android.app.client.ui.dialog.share;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.MediaPlayerActivity;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.NonEmbeddedMediaPlayersFetchTask;
import com.jalrevik.android.app.client.task.impl.callback.NonEmbeddedMediaPlayersFetchTaskCallback;
import com.jalrevik.android.app.client.ui.dialog.base.BaseListDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.client.ui.list.device.MediaPlayerArrayAdapter;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.type.BrowseSnapshot;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ConfigUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Video;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ShareToDialogFragment extends BaseListDialogFragment implements
        NonEmbeddedMediaPlayersFetchTaskCallback {

    /* *********************************
     * FIELDS
     ***********************************/

    private MediaDeviceEventListener mediaDeviceEventListener;

    /* *********************************
     * CONSTRUCTION
     ***********************************/

    public ShareToDialogFragment() {
        super();

        // Created once per fragment, so onStart and onStop pass the same listener instance to the
        // network manager.
        mediaDeviceEventListener = new MediaDeviceEventListenerImpl();
    }

    /* *********************************
     * STATIC FACTORY METHODS
     ***********************************/

    public static ShareToDialogFragment newInstance(Node shareNode) {
        ShareToDialogFragment dialogFragment = new ShareToDialogFragment();

        Bundle args = new Bundle();
        // The node is kept in the arguments as a Serializable and read back on each list click, so
        // it is still there after the fragment is recreated.
        args.putSerializable("shareNode", shareNode);
        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(true);

        return dialogFragment;
    }

    /* *********************************
     * FRAGMENT LIFECYCLE METHODS
     ***********************************/

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        /*
         * Dialog button callbacks; OK and cancel simply dismiss the dialog
         */
        CustomDialogListener customDialogListener = new CustomDialogListener() {
            @Override
            public void onOkButtonClick() {
                dismiss();
            }

            // Cancel-button clicks do nothing; OK and cancel both dismiss, and a player is chosen
            // by tapping a list row, not a button.
            @Override
            public void onCancelButtonClick() {

            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };

        /*
         * Generate the 'custom view' for the dialog
         */
        View view = createCustomView();

        // configure callbacks for handling item click events
        setOnItemClickListener(new OnItemClickListenerImpl());

        // The custom view holding the player list becomes the dialog body, under the local players
        // header and with a cancel label.
        Dialog dialog = DialogBuilderUtils.generateCustomViewDialog(getActivity(),
                0, customDialogListener,
                getString(R.string.selector_local_players_header_text), view,
                getString(R.string.button_cancel_label), true);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Discovery events are only subscribed to while the network client runs. Either way
        // handleRefresh is still called below; when the client is down it just logs a warning.
        if (networkManager.isNetworkClientRunning()) {
            /*
             * Register the device discovery event listener to be notified when
             * local devices are created/destroyed
             */
            try {
                // A failure to register is only logged; the list still fills from the refresh but
                // will not follow later discovery events.
                networkManager.addMediaDeviceEventListener(mediaDeviceEventListener);
            } catch (JalrevikNetworkException e) {
                Log.e("Jalrevik-Client",
                        "ShareToDialogFragment.onStart - an error occurred adding the media device event listener",
                        e);
            }
        } else {
            Log.w("Jalrevik-Client",
                    "ShareToDialogFragment.onStart - unable to add media device listener as network manager/service is not running");
        }

        // populate 'fetching' message, fetch local players list
        handleRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart, so discovery callbacks stop arriving while the fragment is stopped; if
        // the client stopped in between, removal is skipped and only a warning is logged.
        if (networkManager.isNetworkClientRunning()) {
            try {
                networkManager.removeMediaDeviceEventListener(mediaDeviceEventListener);
            } catch (JalrevikNetworkException e) {
                Log.e("Jalrevik-Client",
                        "ShareToDialogFragment.onStop - an error occurred removing the media device event listener",
                        e);
            }
        } else {
            Log.w("Jalrevik-Client",
                    "ShareToDialogFragment.onStop - unable to remove media device listener as network manager/service is not running");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fetch task is cancelled only here, not in onStop, so a fetch started in onStart may
        // still complete while the fragment is stopped.
        if (currentTask != null && !currentTask.isFinished()) {
            Log.i("Jalrevik-Client",
                    "ShareToDialogFragment.onDestroy - cancelling current task");
            currentTask.cancel(true);
        }
    }

    /* *********************************
     * ABSTRACT METHOD IMPLEMENTATIONS
     ***********************************/

    @Override
    protected String getEmptyListDefaultText() {
        // Put into the empty view by updateNonEmbeddedMediaPlayers once a fetch completes.
        return getString(R.string.selector_local_players_list_default_text);
    }

    @Override
    protected String getFetchingListDefaultText() {
        // Put into the empty view by fetchContent while a background fetch is running.
        return getString(R.string.selector_local_players_list_fetching_text);
    }

    @Override
    protected List<?> initListData() {
        return new ArrayList<Device>();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ArrayAdapter initListAdapter() {
        // The unchecked cast holds only while initListData returns a list of Device.
        ArrayAdapter<Device> listAdapter = new MediaPlayerArrayAdapter(getActivity(), imageCache,
                (List<Device>) listData);

        return listAdapter;
    }

    /**
     * Rebuilds the list in two stages. Embedded players are read synchronously and replace the
     * whole list. Then any unfinished fetch is cancelled and a new one started, and its results
     * are appended by updateNonEmbeddedMediaPlayers. Clearing first keeps a refresh from stacking
     * onto the previous list, and cancelling first keeps only one fetch from here in flight. When
     * the network client is not running, the list and task are left untouched.
     */
    protected void handleRefresh() {
        if (networkManager.isNetworkClientRunning()) {
            /*
             * First of all, fetch and display the embedded media players
             */
            Set<Device> mediaPlayers = null;

            try {
                mediaPlayers = networkManager.getEmbeddedMediaPlayers();
            } catch (JalrevikNetworkException e) {
                Log.e("Jalrevik-Client",
                        "ShareToDialogFragment.handleRefresh - an error occurred getting the embedded media players",
                        e);
                // On failure the user sees a toast and mediaPlayers stays null; the list is still
                // cleared and the non-embedded fetch below still runs.
                ToastUtils.showToastShort(4, getActivity(),
                        getString(R.string.selector_local_players_error_fetching_text));
            }

            listAdapter.clear();
            if (mediaPlayers != null) {
                for (Device device : mediaPlayers) {
                    listAdapter.add(device);
                }
            }
            listAdapter.notifyDataSetChanged();

            /*
             * Fetch non-embedded media players, which may take time; an
             * AsyncTask is used here
             */
            if (currentTask != null && !currentTask.isFinished()) {
                currentTask.cancel(true);
            }
            // fetchContent returns null if the client stopped in the meantime, which leaves
            // currentTask null.
            currentTask = fetchContent();
        } else {
            Log.w("Jalrevik-Client",
                    "ShareToDialogFragment.handleRefresh - unable to fetch embedded media players as network manager/service is not running");
        }
    }

    /**
     * Starts a NonEmbeddedMediaPlayersFetchTask with this fragment as its callback and returns it.
     * When the network client is not running, it starts nothing and returns null. The empty view
     * shows the fetching text until the callback swaps in the empty-list text.
     */
    @SuppressLint("NewApi")
    protected JalrevikFragmentAsyncTask<?, ?, ?> fetchContent() {
        NonEmbeddedMediaPlayersFetchTask task = null;

        if (networkManager.isNetworkClientRunning()) {
            if (emptyView != null) {
                emptyView.setText(getFetchingListDefaultText());
            }

            task = new NonEmbeddedMediaPlayersFetchTask(this, false);
            // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a shared serial
            // executor. The thread pool executor keeps this fetch from waiting behind other tasks;
            // NewApi is suppressed for this version-guarded call.
            if (AndroidUtils.isAtLeastHoneycomb()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                task.execute();
            }

            ToastUtils.showToastShort(1, getActivity(),
                    getString(R.string.selector_local_players_fetching_text));
        } else {
            Log.w("Jalrevik-Client",
                    "ShareToDialogFragment.fetchContent - unable to fetch local media players as network manager/service is not running");
        }

        return task;
    }

    /* *********************************
     * FETCH TASK CALLBACK METHODS
     ***********************************/

    @Override
    public void updateNonEmbeddedMediaPlayers(Set<Device> mediaPlayers) {
        // Appends to what handleRefresh already put in the list rather than replacing it, so
        // embedded players stay listed.
        if (emptyView != null) {
            // set default empty list text now the task is complete
            emptyView.setText(getEmptyListDefaultText());
        }

        // mediaPlayers is iterated without a null check, so the task must deliver a set, even an
        // empty one.
        for (Device device : mediaPlayers) {
            listAdapter.add(device);
        }
        listAdapter.notifyDataSetChanged();
    }

    /* *********************************
     * MEDIA DEVICE EVENT LISTENER IMPLEMENTATION CLASS
     ***********************************/

    private class MediaDeviceEventListenerImpl implements MediaDeviceEventListener {

        /**
         * Only player events change this list; media source events are ignored.
         */
        @Override
        public void onMediaSourceDiscovered(Device mediaSource) {
            // N/A
        }

        @Override
        public void onMediaPlayerDiscovered(final Device mediaPlayer) {
            Log.i("Jalrevik-Client",
                    "ShareToDialogFragment.MediaDeviceEventListenerImpl.onMediaPlayerDiscovered"
                            + " - device: " + DebugUtils.deviceAsString(mediaPlayer));

            // Posted to the UI thread because an adapter and its ListView may only be changed
            // there, while discovery callbacks need not arrive on it.
            ShareToDialogFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    listAdapter.add(mediaPlayer);
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onMediaSourceLost(Device mediaSource) {
            // N/A
        }

        @Override
        public void onMediaPlayerLost(final Device mediaPlayer) {
            Log.i("Jalrevik-Client",
                    "ShareToDialogFragment.MediaDeviceEventListenerImpl.onMediaPlayerLost"
                            + " - device: " + DebugUtils.deviceAsString(mediaPlayer));

            // The lost player is removed on the UI thread for the same reason as in
            // onMediaPlayerDiscovered.
            ShareToDialogFragment.this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    listAdapter.remove(mediaPlayer);
                    listAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    /* *********************************
     * CALLBACK IMPLEMENTATION DEFINITIONS
     ***********************************/

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

        /**
         * Turns the tapped row into a Device, shares the node from the arguments with it, then
         * dismisses. The dialog closes even when routing only ends in an error toast.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Device mediaPlayer = (Device) listAdapter.getItem(position);

            Log.i("Jalrevik-Client",
                    "ShareToDialogFragment.OnItemClickListenerImpl.onItemClick"
                            + " - mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer));

            Bundle args = ShareToDialogFragment.this.getArguments();
            // shareNode is null when the arguments are missing, and handleShareNode dereferences
            // it at once in its log line, so the fragment must come from newInstance.
            Node shareNode = args != null ? (Node) args.getSerializable("shareNode") : null;
            handleShareNode(mediaPlayer, shareNode);

            ShareToDialogFragment.this.dismiss();
        }

        /**
         * Routing rules. For an embedded player, a video goes to an external app when the
         * preference is set; otherwise the item goes to the Jalrevik player if compatible, else to
         * an external app. For a non-embedded player, the item always goes to the Jalrevik player as
         * a remote control.
         */
        private void handleShareNode(Device mediaPlayer, Node shareNode) {
            Log.i("Jalrevik-Client",
                    "ShareToDialogFragment.OnItemClickListenerImpl.handlePlayItem"
                            + " - mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer)
                            + ", shareNode.getName(): " + shareNode.getName()
                            + ", shareNode.type: " + DebugUtils.getNodeType(shareNode));

            // Every routing path below uses this one source device built from the activity, both
            // in the snapshot and for the external intent.
            Device mediaSource = DeviceUtils
                    .generateAndroidShareToMediaSourceDevice(ShareToDialogFragment.this
                            .getActivity());

            /*
             * Create and send a snapshot of the current browser instance to
             * this Android device
             */
            List<Node> items = new ArrayList<Node>();
            // A one-item list, so each snapshot below carries just the shared node.
            items.add(shareNode);

            /*
             * OK, let's get playing, if possible
             */
            if (DeviceUtils.isDeviceEmbedded(mediaPlayer)) {
                /*
                 * If the media player is embedded AND the user has chosen to
                 * use a separate application to handle video, send the video to
                 * the configured movie/video handling application
                 */
                if (shareNode instanceof Video
                        && PreferencesUtils
                                .isUseExternalMoviePlayer(ShareToDialogFragment.this.getActivity())) {
                    // Example: a Video with the external-player preference on goes to
                    // sendToExternalMediaPlayer before compatibility is checked, even if the
                    // in-app player could play it.
                    Log.i("Jalrevik-Client",
                            "ShareToDialogFragment.OnItemClickListenerImpl.handlePlayItem - attempt to send video item to external movie player...");

                    sendToExternalMediaPlayer(mediaSource, shareNode);
                }
                /*
                 * If the item is playable by the Jalrevik media player then use
                 * that
                 */
                else if (MediaUtils.verifyJalrevikMediaPlayerCompatibility(shareNode)) {
                    Log.i("Jalrevik-Client",
                            "ShareToDialogFragment.OnItemClickListenerImpl.handlePlayItem - compatible with Jalrevik media player, send to Jalrevik media player...");

                    BrowseSnapshot browseSnapshot = new BrowseSnapshot(mediaSource, mediaPlayer,
                            shareNode.getParentId(), items, 0, 1, 1, 0);
                    sendToJalrevikMediaPlayer(browseSnapshot);
                }
                /*
                 * Otherwise, if the item is NOT playable by the Jalrevik media
                 * player then attempt to use an external application by getting
                 * an intent for the item
                 */
                else {
                    Log.i("Jalrevik-Client",
                            "ShareToDialogFragment.OnItemClickListenerImpl.handlePlayItem - incompatible with Jalrevik media player, attempt to send to external media player...");

                    // The item reaches an external app here only if the external-players config
                    // allows it; otherwise the user sees the unsupported-media toast.
                    sendToExternalMediaPlayer(mediaSource, shareNode);
                }
            } else {
                Log.i("Jalrevik-Client",
                        "ShareToDialogFragment.OnItemClickListenerImpl.handlePlayItem - send to Jalrevik remote control...");

                // Builds the same snapshot as the compatible embedded branch; only the log line
                // differs.
                BrowseSnapshot browseSnapshot = new BrowseSnapshot(mediaSource, mediaPlayer,
                        shareNode.getParentId(), items, 0, 1, 1, 0);
                sendToJalrevikMediaPlayer(browseSnapshot);
            }
        }

        private void sendToJalrevikMediaPlayer(BrowseSnapshot browseSnapshot) {
            Log.i("Jalrevik-Client",
                    "ShareToDialogFragment.OnItemClickListenerImpl.sendToJalrevikMediaPlayer - browseSnapshot: "
                            + browseSnapshot);

            Intent intent = new Intent(ShareToDialogFragment.this.getActivity(),
                    MediaPlayerActivity.class);
            // These extra keys must match the ones MediaPlayerActivity reads.
            intent.putExtra("browseSnapshot", browseSnapshot);
            intent.putExtra("isIntentNewPlay", true);
            intent.putExtra("metaInfo", "ShareToDialogFragment");
            // CLEAR_TOP with SINGLE_TOP reuses an existing MediaPlayerActivity in the task:
            // activities above it are cleared and this intent is delivered to it, rather than a
            // new instance being created. EXCLUDE_FROM_RECENTS keeps the activity out of the
            // recents list.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            ShareToDialogFragment.this.startActivity(intent);
        }

        /**
         * Three outcomes share the same unsupported-media toast: no intent for the item, external
         * players disabled in config, or no installed app accepting the intent. Only the last one
         * is discovered by trying startActivity.
         */
        private void sendToExternalMediaPlayer(Device mediaSource, Node item) {
            Intent intent = MediaUtils
                    .generateMediaPlayerIntent(ShareToDialogFragment.this.getActivity(),
                            mediaSource, item);

            // A null intent means MediaUtils produced nothing for this item, so no activity is
            // started.
            if (intent == null) {
                /*
                 * Activity can't handle this item
                 */
                Log.w("Jalrevik-Client",
                        "ShareToDialogFragment.OnItemClickListenerImpl.sendToExternalMediaPlayer"
                                + " - not activity found that can handle the item: " + item.getName());

                ToastUtils.showToastShort(2, ShareToDialogFragment.this
                        .getActivity(), ShareToDialogFragment.this
                        .getString(R.string.media_browser_unsupported_media_error_text));
            } else {
                /*
                 * Before starting the intent, verify that the user has enabled
                 * the use of external media players
                 */
                boolean isUseExternalMediaPlayersEnabled = ConfigUtils
                        .isUseExternalMediaPlayersEnabled(ShareToDialogFragment.this.getActivity(),
                                true);

                if (isUseExternalMediaPlayersEnabled) {
                    /*
                     * Starting an implicit intent throws ActivityNotFoundException
                     * when no app on the system responds to the action
                     */
                    try {
                        Log.i("Jalrevik-Client",
                                "ShareToDialogFragment.OnItemClickListenerImpl.sendToExternalMediaPlayer - sending intent: "
                                        + intent);
                        ShareToDialogFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("Jalrevik-Client",
                                "ShareToDialogFragment.OnItemClickListenerImpl.sendToExternalMediaPlayer"
                                        + " - an error occurred starting the activity with the intent for"
                                        + " the item: " + item.getName() + " [" + e.getMessage()
                                        + "]");

                        ToastUtils.showToastShort(2, ShareToDialogFragment.this
                                .getActivity(),
                                ShareToDialogFragment.this
                                        .getString(R.string.media_browser_unsupported_media_error_text));
                    }
                } else {
                    Log.w("Jalrevik-Client",
                            "ShareToDialogFragment.OnItemClickListenerImpl.sendToExternalMediaPlayer"
                                    + " - using an external media player is disabled, isUseExternalMediaPlayersEnabled: "
                                    + isUseExternalMediaPlayersEnabled);

                    ToastUtils.showToastShort(2, ShareToDialogFragment.this
                            .getActivity(), ShareToDialogFragment.this
                            .getString(R.string.media_browser_unsupported_media_error_text));
                }
            }
        }

    }

}
