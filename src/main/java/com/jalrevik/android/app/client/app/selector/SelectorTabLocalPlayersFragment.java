package com.jalrevik.android.app.client.app.selector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.base.selector.SelectorUnrestrictedTabListFragment;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.NonEmbeddedMediaPlayersFetchTask;
import com.jalrevik.android.app.client.task.impl.callback.NonEmbeddedMediaPlayersFetchTaskCallback;
import com.jalrevik.android.app.client.ui.list.device.MediaPlayerArrayAdapter;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.custom.PriorityMediaPlayerUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * <code>SelectorTabLocalPlayersFragment</code> lists the embedded and non embedded media players, followed by the indirect media player.
 * 
 */
public final class SelectorTabLocalPlayersFragment
        extends SelectorUnrestrictedTabListFragment
        implements NonEmbeddedMediaPlayersFetchTaskCallback {

    /**
     * Constants.
     */
    public static final String TAG = "JalrevikSelectorTabLocalPlayersFragment";

    /**
     * Components.
     */
    private Device indirectDevice;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialise the indirect device object
        indirectDevice = DeviceUtils.generateIndirectMediaPlayerDevice(getActivity());
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final Device mediaPlayer = (Device) listAdapter.getItem(position);
        boolean isIndirectMediaPlayer = false;
        // The indirect flag is decided by position, not by identity. The full rebuilds in this
        // class append indirectDevice as the last entry.
        if (position == listAdapter.getCount() - 1) {
            isIndirectMediaPlayer = true;
        }
        Log.i("Jalrevik-Client", "SelectorTabLocalPlayersFragment.onListItemClick " + "- mediaPlayer: " + DebugUtils.deviceAsString(mediaPlayer) + ", isIndirectMediaPlayer: " + isIndirectMediaPlayer);

        // pass the selected media player on to the selector activity
        final SelectorActivityCallback selectorActivityCallback = (SelectorActivityCallback) getActivity();
        selectorActivityCallback.setLocalMediaPlayer(mediaPlayer, isIndirectMediaPlayer);
    }

    /** {@inheritDoc} */
    @Override
    public void handleRefresh() {

        // handle embedded media players
        if (isFirstStart) {

            // add currently discovered embedded media players
            if (networkManager.isNetworkClientRunning()) {

                // If the call throws, mediaPlayers stays null and the list holds only the indirect
                // player.
                Set<Device> mediaPlayers = null;
                try {
                    mediaPlayers = networkManager.getEmbeddedMediaPlayers();
                } catch (final JalrevikNetworkException ex) {
                    Log.e("Jalrevik-Client", "SelectorTabLocalPlayersFragment.handleRefresh " + "- an error occurred getting the embedded media players", ex);
                    ToastUtils.showToastShort(4, getActivity(), getString(R.string.selector_local_players_error_fetching_text));
                }

                // safely update the list
                synchronized (listAdapter) {
                    listAdapter.clear();
                    // This is the length of the embedded prefix that updateNonEmbeddedMediaPlayers
                    // keeps. It must be reset whenever the list is cleared here.
                    embeddedDevicesCount = 0; // used to store the number of embedded devices in the list
                    if (mediaPlayers != null) {
                        for (final Device currentMediaPlayer : mediaPlayers) {
                            listAdapter.add(currentMediaPlayer);
                            embeddedDevicesCount++;
                        }
                    }

                    // add the indirect playing player at the end
                    listAdapter.add(indirectDevice);
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Log.w("Jalrevik-Client", "SelectorTabLocalPlayersFragment.handleRefresh" + " - unable to fetch embedded media players as network manager/service is not running");
            }
            ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_local_players_fetching_text));
            // The flag is cleared even when the network client was not running, so embedded
            // players are not loaded on any later refresh.
            isFirstStart = false;
        }

        // always do a non embedded fetch
        currentTask = fetchContent();
    }

    /**
     * Provide header text.
     */
    @Override
    protected String getHeaderText() {
        return getString(R.string.selector_local_players_header_text);
    }

    /**
     * Provide info URL.
     */
    @Override
    protected String getInfoURL() {
        return I18NUtils.getInstance(getActivity()).getAssetUrl(I18NUtils.I18N_ASSET.selector_local_players_info_url);
    }

    /**
     * Provide empty list default text.
     */
    @Override
    protected String getEmptyListDefaultText() {
        return getString(R.string.selector_local_players_list_default_text);
    }

    /**
     * Provide fetching list default text.
     */
    @Override
    protected String getFetchingListDefaultText() {
        return getString(R.string.selector_local_players_list_fetching_text);
    }

    /**
     * Provide list adapter.
     */
    @Override
    protected ArrayAdapter initListAdapter() {
        return new MediaPlayerArrayAdapter(getActivity(), imageCache, (List<Device>) listData);
    }

    /**
     * Get media device event listener.
     */
    @Override
    protected MediaDeviceEventListener getMediaDeviceEventListener() {
        return new MediaDeviceEventListenerImpl();
    }

    @SuppressLint("NewApi")
    @Override
    protected JalrevikFragmentAsyncTask<?, ?, ?> fetchContent() {
        NonEmbeddedMediaPlayersFetchTask nonEmbeddedMediaPlayerFetchTask = null;
        if (networkManager.isNetworkClientRunning()) {
            nonEmbeddedMediaPlayerFetchTask = new NonEmbeddedMediaPlayersFetchTask(this, false);
            // THREAD_POOL_EXECUTOR runs this fetch alongside other AsyncTasks on Honeycomb and
            // later.
            if (AndroidUtils.isAtLeastHoneycomb()) {
                nonEmbeddedMediaPlayerFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                nonEmbeddedMediaPlayerFetchTask.execute();
            }
        } else {
            Log.w("Jalrevik-Client", "SelectorTabLocalPlayersFragment.fetchContent" + " - unable to fetch local media players as network manager/service is not running");
        }
        return nonEmbeddedMediaPlayerFetchTask;
    }

    @SuppressLint("NewApi")
    @Override
    public void updateNonEmbeddedMediaPlayers(final Set<Device> nonEmbeddedMediaPlayers) {

        // safely rebuild the list
        synchronized (listAdapter) {

            // A LinkedHashSet keeps insertion order and drops entries that are equal under
            // Device.equals. The order is embedded players, then the fetched ones, then
            // indirectDevice. A device already present keeps its first position. subList requires
            // embeddedDevicesCount to be no larger than the size of listData.
            final Set<Device> tmpDevices = new LinkedHashSet<Device>();

            // keep the embedded devices at the head
            // NOTE: list data not list adapter as we need to pull the embedded devices only
            tmpDevices.addAll((Collection<? extends Device>) listData.subList(0, embeddedDevicesCount));

            // check priority and re-order if necessary
            final Context context = getActivity();
            Set<Device> sortedNonEmbeddedMediaPlayers = nonEmbeddedMediaPlayers;
            // Players are reordered by priority only when matching is enabled; otherwise the
            // fetched set's own order is kept.
            if (PriorityMediaPlayerUtils.isMatchingMediaPlayerEnabled(context)) {
                sortedNonEmbeddedMediaPlayers = PriorityMediaPlayerUtils.sortMediaPlayers(context, nonEmbeddedMediaPlayers);
            }

            // add the newly discovered devices
            tmpDevices.addAll(sortedNonEmbeddedMediaPlayers);

            // add the indirect playing player at the end
            tmpDevices.add(indirectDevice);

            // clear the contents of the existing adapter
            listAdapter.clear();

            // add devices to the adapter
            if (AndroidUtils.isAtLeastHoneycomb()) {
                // ArrayAdapter.addAll exists only from API 11.
                listAdapter.addAll(tmpDevices);
            } else {
                for (final Device currentDevice : tmpDevices) {
                    listAdapter.add(currentDevice);
                }
            }

            // notify the adapter of the new content
            listAdapter.notifyDataSetChanged();
        }

        ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_local_players_refreshed_text));
    }

    /**
     * <code>MediaDeviceEventListenerImpl</code> handles the actions taken when media devices are discovered and lost.
     * 
     */
    private class MediaDeviceEventListenerImpl implements MediaDeviceEventListener {

        /**
         * Handle media source discovered.
         */
        @Override
        public void onMediaSourceDiscovered(final Device device) {
            // not in use, only media players added
        }

        /**
         * Handle media source lost.
         */
        @Override
        public void onMediaSourceLost(final Device device) {
            // not in use, only media players added
        }

        /**
         * Handle media player discovered.
         */
        @Override
        public void onMediaPlayerDiscovered(final Device device) {
            Log.i("Jalrevik-Client", "SelectorTabLocalPlayersFragment.MediaDeviceEventListenerImpl.onMediaPlayerDiscovered " + "- device: " + DebugUtils.deviceAsString(device));

            // add to the list on the UI thread
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // remove this media player if it already exists, then add it again
                    synchronized (listAdapter) {
                        // The player is removed first so that a rediscovered player is not listed
                        // twice. Removing a device that is not in the list changes nothing.
                        listAdapter.remove(device);

                        final Context context = getActivity();
                        // A priority player goes right after the embedded players. For example,
                        // with one embedded player A, [A, indirect] becomes [A, P, indirect]. When
                        // the list holds no more than the embedded players it is appended instead.
                        if (PriorityMediaPlayerUtils.isMatchingMediaPlayerEnabled(context) && PriorityMediaPlayerUtils.isMatchingMediaPlayer(context, device)) {

                            // a priority matching player goes in after the embedded players
                            if (listAdapter.getCount() <= embeddedDevicesCount) {
                                listAdapter.add(device);
                            } else {
                                listAdapter.insert(device, embeddedDevicesCount);
                            }
                        } else {
                            // other players go in before the last entry
                            if (listAdapter.getCount() == 0) {
                                listAdapter.add(device);
                            } else {
                                // Inserting at count - 1 keeps the current last entry last. For
                                // example, [A, B, indirect] becomes [A, B, new, indirect].
                                listAdapter.insert(device, listAdapter.getCount() - 1);
                            }
                        }

                        // notify the list adapter
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        /**
         * Handle media player lost.
         */
        @Override
        public void onMediaPlayerLost(final Device device) {
            Log.i("Jalrevik-Client", "SelectorTabLocalPlayersFragment.MediaDeviceEventListenerImpl.onMediaPlayerLost - device: " + DebugUtils.deviceAsString(device));

            // remove from the list on the UI thread
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The lock is on listAdapter, as in the other updates, so a removal does not
                    // interleave with a rebuild.
                    synchronized (listAdapter) {
                        final int position = listAdapter.getPosition(device);
                        if (position >= 0 && position < embeddedDevicesCount) {
                            embeddedDevicesCount--;
                        }
                        listAdapter.remove(device);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }
}
