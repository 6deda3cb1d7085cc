/*
 * Shows the user's channels in a selectable list and installs or removes the channel that is
 * clicked. A refresh starts a UserChannelsTask, and its result comes back through
 * updateUserChannels, which rebuilds the adapter. A click starts a ChannelInstallTask or a
 * ChannelRemoveTask. Both are held in the single channelTask field, so only one of them runs at a
 * time, and their callbacks show a toast and refresh the list. When an install answer carries a
 * configuration URL, ChannelConfigActivity is started for a result instead, and onActivityResult
 * refreshes the list once it returns.
 */
package com.jalrevik.android.app.client.app.selector;

import com.jalrevik.android.app.common.conf.Constants;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.ChannelConfigActivity;
import com.jalrevik.android.app.client.base.selector.SelectorRestrictedTabListFragment;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.ChannelInstallTask;
import com.jalrevik.android.app.client.task.impl.ChannelRemoveTask;
import com.jalrevik.android.app.client.task.impl.UserChannelsTask;
import com.jalrevik.android.app.client.task.impl.callback.ChannelInstallCallback;
import com.jalrevik.android.app.client.task.impl.callback.ChannelRemoveCallback;
import com.jalrevik.android.app.client.task.impl.callback.UserChannelsCallback;
import com.jalrevik.android.app.client.ui.list.channel.ChannelArrayAdapter;
import com.jalrevik.android.app.client.ui.list.channel.ChannelArrayAdapter.ChannelWrapper;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.HttpUtils;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.Channels;
import com.jalrevik.control.api.common.type.ChannelsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <code>SelectorTabChannelSourcesFragment</code> lists the user's channels and installs or removes a channel when it is clicked.
 * 
 */
public final class SelectorTabChannelSourcesFragment
        extends SelectorRestrictedTabListFragment
        implements UserChannelsCallback, ChannelInstallCallback, ChannelRemoveCallback {

    /**
     * Constants.
     */
    public static final String TAG = "JalrevikSelectorTabChannelSourcesFragment";

    /**
     * Components.
     */
    private JalrevikFragmentAsyncTask<Void, Void, ?> channelTask;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The wrapper's checked flag decides the action: a checked entry is removed and an unchecked
     * one is installed. Either action is ignored while an earlier install or remove task has not
     * finished.
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // In this class the adapter is filled only with ChannelWrapper objects, so the cast
        // matches what updateUserChannels puts in.
        final ChannelWrapper currentChannelWrapper = (ChannelWrapper) listAdapter.getItem(position);
        Log.i("Jalrevik-Client", "SelectorTabChannelSourcesFragment.onListItemClick " + "- currentChannelWrapper: " + currentChannelWrapper);
        if (currentChannelWrapper.isChecked()) {
            handleUninstallChannel(currentChannelWrapper.getChannelMetadata());
        } else {
            handleInstallChannel(currentChannelWrapper.getChannelMetadata());
        }
    }

    /**
     * Both outcomes of the configuration screen end in a refresh, so the list shows the channel
     * state after configuration whether it succeeded or not. Other request codes get no handling
     * beyond the superclass call.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handle the channel configuration intent result - success or failure
        switch (requestCode) {
            case Constants.CHANNEL_CONFIG_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // channel configuration was successful
                    Log.i("Jalrevik-Client", "SelectorTabChannelSourcesFragment.onActivityResult " + "- returned from channel config with OK");
                    handleRefresh();
                } else {
                    // configuration returned without an OK result
                    Log.w("Jalrevik-Client", "SelectorTabChannelSourcesFragment.onActivityResult " + "- return from channel config without result OK");
                    handleRefresh();
                }
                break;
        }
    }

    /**
     * Provide header text.
     */
    @Override
    protected String getHeaderText() {
        return getString(R.string.selector_channel_sources_header_text);
    }

    /**
     * Provide pre login info URL.
     */
    @Override
    protected String getPreLoginInfoURL() {
        // Info pages are localised asset URLs, and the pre-login and post-login variants differ
        // only in the asset key.
        return I18NUtils.getInstance(getActivity()).getAssetUrl(I18NUtils.I18N_ASSET.selector_channel_sources_pre_login_info_url);
    }

    /**
     * Provide post login info URL.
     */
    @Override
    protected String getPostLoginInfoURL() {
        return I18NUtils.getInstance(getActivity()).getAssetUrl(I18NUtils.I18N_ASSET.selector_channel_sources_post_login_info_url);
    }

    /**
     * Provide empty list default text.
     */
    @Override
    protected String getEmptyListDefaultText() {
        return getString(R.string.selector_channel_list_default_text);
    }

    /**
     * Provide fetching list default text.
     */
    @Override
    protected String getFetchingListDefaultText() {
        return getString(R.string.selector_channel_list_fetching_text);
    }

    /**
     * Provide list adapter.
     */
    @Override
    protected ArrayAdapter initListAdapter() {
        // The cast to List<ChannelWrapper> matches the element type of the list that initListData
        // creates.
        return new ChannelArrayAdapter(getActivity(), imageCache, (List<ChannelWrapper>) listData);
    }

    /**
     * Provide list data.
     */
    @Override
    protected List<?> initListData() {
        // A new list with no entries, which later fills through the adapter in updateUserChannels.
        return new ArrayList<ChannelWrapper>();
    }

    /**
     * Clears the list, then starts a UserChannelsTask when the network client is running, and the
     * channels arrive later in updateUserChannels. Returns null when the client is not running,
     * which leaves the list empty with the default empty text.
     */
    @SuppressLint("NewApi")
    @Override
    protected JalrevikFragmentAsyncTask<?, ?, ?> fetchContent() {

        // reset the empty list text to default and clear the existing contents
        if (emptyView != null) {
            emptyView.setText(getEmptyListDefaultText());
        }
        // Clearing first means a skipped or failed fetch shows an empty list rather than stale
        // channels.
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();

        // fetch the user channels
        UserChannelsTask userChannelsTask = null;
        if (networkManager.isNetworkClientRunning()) {

            // show the list fetching text
            if (emptyView != null) {
                emptyView.setText(getFetchingListDefaultText());
            }

            // fetch the user channels now
            userChannelsTask = new UserChannelsTask(this);

            // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a shared serial
            // executor, so the thread pool lets this fetch run alongside other tasks. Older
            // versions have only execute().
            if (AndroidUtils.isAtLeastHoneycomb()) {
                userChannelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                userChannelsTask.execute();
            }
            // The fetching toast appears only on the first start, not on later refreshes.
            if (isFirstStart) {
                ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_channel_sources_fetching_text));
            }
        } else {
            Log.w("Jalrevik-Client", "SelectorTabChannelSourcesFragment.fetchContent " + "- unable to fetch public channels as network manager/service is not running");
        }
        return userChannelsTask;
    }

    /**
     * Receives the install task's response. If there is no configuration URL, the channel counts
     * as installed and the list refreshes. Otherwise the callbackUrl query parameter is read from
     * that URL, and both values go to ChannelConfigActivity, whose result returns in
     * onActivityResult.
     */
    @Override
    public void handleChannelInstall(final ChannelMetadata channelMetadata, final ChannelsResponse channelsResponse) {

        // determine whether the returned channels have a configuration url
        String configurationURL = channelsResponse.getConfigurationURL();
        if (configurationURL == null) {
            // no configuration url was found, installation was therefore successful
            ToastUtils.showToastShort(2, getActivity(), getString(R.string.selector_channel_installing_finished_text));
            handleRefresh(); // refresh the channel list
        } else {
            // parse the configuration url for the call back url
            String callbackURL = null;
            try {
                // Any parse failure is logged and leaves callbackURL null, so it joins the
                // no-callback path below. For example, a query string callbackUrl=abc&mode=x gives
                // abc, and a URL without that parameter gives null.
                callbackURL = HttpUtils.getQueryParamsFromUri(configurationURL).get("callbackUrl");
            } catch (Exception ex) {
                Log.e("Jalrevik-Client", "SelectorTabChannelSourcesFragment.handleChannelInstall " + "- an error occurred parsing the configurationURL: " + configurationURL, ex);
            }
            // Without a callback URL the configuration screen is not opened; the install is
            // reported as failed and the list is refreshed to show the real state.
            if (callbackURL == null) {
                Log.e("Jalrevik-Client", "SelectorTabChannelSourcesFragment.handleChannelInstall " + "- a callback url could not be determined from the configurationURL: " + configurationURL);
                ToastUtils.showToastShort(2, getActivity(), getString(R.string.selector_channel_error_installing_text));
                handleRefresh(); // refresh the channel list
            } else {
                Log.i("Jalrevik-Client", "SelectorTabChannelSourcesFragment.handleChannelInstall " + "- configurationURL: " + configurationURL + ", callbackURL: " + callbackURL);

                // start the channel configuration activity
                final Intent startIntent = new Intent(getActivity(), ChannelConfigActivity.class);
                startIntent.putExtra("channelMetadata", channelMetadata);
                startIntent.putExtra("channelConfigurationURL", configurationURL);
                startIntent.putExtra("channelCallbackURL", callbackURL);

                // This request code is what onActivityResult switches on to recognise the return
                // from this screen.
                startActivityForResult(startIntent, Constants.CHANNEL_CONFIG_ACTIVITY);
            }
        }
    }

    /**
     * Runs when the remove task completes, and the refresh reloads the channels so the removed
     * entry shows its new state.
     */
    @Override
    public void handleChannelRemove() {
        ToastUtils.showToastShort(2, getActivity(), getString(R.string.selector_channel_removing_finished_text));
        handleRefresh(); // refresh the channel list
    }

    /**
     * Wraps each returned ChannelMetadata in a ChannelWrapper, keeping response order, and
     * replaces the adapter contents. A null channels object or a null metadata array gives an
     * empty list, so the adapter is cleared and the empty view shows its default text in place of
     * the fetching text.
     */
    @SuppressLint("NewApi")
    @Override
    public void updateUserChannels(final ChannelsResponse channelsResponse) {

        final List<ChannelWrapper> channelWrappers = new ArrayList<ChannelWrapper>();

        // get the channel data from the response
        final Channels channels = channelsResponse.getChannels();
        if (channels != null) {
            final ChannelMetadata[] channelMetadatas = channels.getChannelMetaData();
            if (channelMetadatas != null) {
                for (final ChannelMetadata currentChannelMetadata : channelMetadatas) {
                    // create the channel wrapper for the current metadata and add to the array
                    final ChannelWrapper currentChannelWrapper = new ChannelWrapper(currentChannelMetadata);
                    Log.i("Jalrevik-Client", "SelectorTabChannelSourcesFragment.updateUserChannels" + " - adding channelWrapper: " + currentChannelWrapper);
                    channelWrappers.add(currentChannelWrapper);
                }
            }
        }

        // clear and (re)populate the list fragment
        synchronized (listAdapter) {
            // clear the contents of the existing adapter
            if (emptyView != null) {
                emptyView.setText(getEmptyListDefaultText());
            }
            // Clearing, refilling and notifying all happen under the adapter lock, so another
            // block synchronized on it cannot see a half-built list.
            listAdapter.clear();

            // add channel wrappers to the adapter
            if (AndroidUtils.isAtLeastHoneycomb()) {
                // ArrayAdapter.addAll exists only from Honeycomb on; earlier versions add one item
                // at a time with the same result.
                listAdapter.addAll(channelWrappers);
            } else {
                for (final ChannelWrapper currentWrapper : channelWrappers) {
                    listAdapter.add(currentWrapper);
                }
            }

            // notify the adapter of the new content
            listAdapter.notifyDataSetChanged();

        }

        // The refreshed toast is shown even when the response held no channels.
        ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_channel_sources_refreshed_text));
    }

    /**
     * 
     * Install a channel.
     * 
     * @param channelMetadata <code>ChannelMetadata</code>
     */
    @SuppressLint("NewApi")
    private void handleInstallChannel(final ChannelMetadata channelMetadata) {

        // install the channel unless a channel task is still running
        Log.i("Jalrevik-Client", "SelectorTabChannelSourcesFragment.handleInstallChannel - channelMetadata: " + DebugUtils.channelMetadataAsString(channelMetadata));
        // A new task starts only when none has been created yet or the last one reports finished.
        // Install and remove share this field, so a running install blocks a remove and the other
        // way round until it completes.
        if (channelTask != null && (channelTask == null || !channelTask.isFinished())) {
            Log.w("Jalrevik-Client", "SelectorTabChannelSourcesFragment.handleInstallChannel - channel task already running, abort");
        } else {
            // The ${1} slot in the string resource is filled with the channel's booster name.
            ToastUtils.showToastShort(2, getActivity(),
                    getString(R.string.selector_channel_installing_start_text).replace("${1}", channelMetadata.getBoosterName()));
            // Storing the task in channelTask is what lets the check above see it while it runs.
            channelTask = new ChannelInstallTask(this, channelMetadata);
            if (AndroidUtils.isAtLeastHoneycomb()) {
                channelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                channelTask.execute();
            }
        }
    }

    /**
     * 
     * Uninstall a channel.
     * 
     * @param channelMetadata <code>ChannelMetadata</code>
     */
    @SuppressLint("NewApi")
    private void handleUninstallChannel(final ChannelMetadata channelMetadata) {

        // uninstall the channel unless a channel task is still running
        Log.i("Jalrevik-Client", "SelectorTabChannelSourcesFragment.handleUninstallChannel - channelMetadata: " + DebugUtils.channelMetadataAsString(channelMetadata));
        // This is the same guard as for installing, on the same shared field.
        if (channelTask != null && (channelTask == null || !channelTask.isFinished())) {
            Log.w("Jalrevik-Client", "SelectorTabChannelSourcesFragment.handleUninstallChannel - channel task already running, abort");
        } else {
            ToastUtils.showToastShort(2, getActivity(),
                    getString(R.string.selector_channel_removing_start_text).replace("${1}", channelMetadata.getBoosterName()));
            channelTask = new ChannelRemoveTask(this, channelMetadata);
            if (AndroidUtils.isAtLeastHoneycomb()) {
                channelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                channelTask.execute();
            }
        }
    }
}
