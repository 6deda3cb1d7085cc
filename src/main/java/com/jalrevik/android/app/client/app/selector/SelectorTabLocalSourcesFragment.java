/*
 * Lists the local media sources a user can pick from, with the embedded sources kept first and the
 * non-embedded sources after them. On the first refresh the embedded sources are read
 * synchronously from the network manager and counted into embeddedDevicesCount. Every refresh then
 * starts a background fetch whose callback keeps that many leading entries and replaces the rest.
 * Discovery and loss events change single rows on the UI thread and keep the count in step. A tap
 * selects a source through the activity callback; a long press on a shared source offers select or
 * unshift, and unshift runs a remove task whose completion triggers another refresh. Each list
 * change synchronizes on listAdapter.
 */
package com.jalrevik.android.app.client.app.selector;

import com.jalrevik.android.app.common.conf.Constants;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.base.selector.SelectorUnrestrictedTabListFragment;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.ConnectionsRemoveTask;
import com.jalrevik.android.app.client.task.impl.NonEmbeddedMediaSourcesFetchTask;
import com.jalrevik.android.app.client.task.impl.callback.ConnectionsRemoveCallback;
import com.jalrevik.android.app.client.task.impl.callback.NonEmbeddedMediaSourcesFetchTaskCallback;
import com.jalrevik.android.app.client.ui.list.device.MediaSourceArrayAdapter;
import com.jalrevik.android.app.common.net.MediaDeviceEventListener;
import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.impl.CurrentShiftImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SelectorTabLocalSourcesFragment extends
		SelectorUnrestrictedTabListFragment implements
		NonEmbeddedMediaSourcesFetchTaskCallback, ConnectionsRemoveCallback {

	public static final String TAG = "JalrevikSelectorTabLocalSourcesFragment";
	
	/**
	 * The most recent remove task, kept so that a second unshift request for a device whose
	 * removal is still running is ignored instead of starting another task.
	 */
	private ConnectionsRemoveTask removeConnectionsTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // Registering the list makes a long press build its menu through onCreateContextMenu.
            registerForContextMenu(getListView());
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // The menu info comes from the registered ListView, so its position indexes straight into
        // the adapter.
        Device mediaSource = (Device) listAdapter.getItem(position);
        // Note: we only show these options if the item is shared
        if (mediaSource.isShared()) {
            menu.add(0, Constants.SELECT_CONTEXT_MENU_ITEM,
                    0, R.string.menu_context_select_item);
            menu.add(0, Constants.UNSHIFT_CONTEXT_MENU_ITEM,
                    0, R.string.menu_context_unshift_item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // The list can shrink between opening the menu and picking an item, for example when a
        // loss event removes a row. With 3 rows the last valid position is 2, so a stale position
        // 3 is ignored but still reported as handled.
        if (position > listAdapter.getCount() - 1) {
            // The position is no longer in the list, so do nothing...
            handled = true;
        } else {
            Device mediaSource = (Device) listAdapter.getItem(position);
            switch (item.getItemId()) {
                case Constants.SELECT_CONTEXT_MENU_ITEM:
                    // The hosting activity must implement SelectorActivityCallback, or this cast
                    // throws ClassCastException.
                    SelectorActivityCallback callback = (SelectorActivityCallback) getActivity();
                    callback.setLocalMediaSource(mediaSource);
                    handled = true;
                    break;
                case Constants.UNSHIFT_CONTEXT_MENU_ITEM:
                    removeConnection(mediaSource);
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } 
        return handled;
    }

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		Device mediaSource = (Device) listAdapter.getItem(position);
		Log.i("Jalrevik-Client", "SelectorTabLocalSourcesFragment.onListItemClick - mediaSource: " + DebugUtils.deviceAsString(mediaSource));
		SelectorActivityCallback callback = (SelectorActivityCallback) getActivity();
		callback.setLocalMediaSource(mediaSource);
	}

	@Override
	public void handleRefresh() {
		// Embedded sources are loaded only on the first refresh. Later refreshes keep the existing
		// leading entries and only refetch the non-embedded ones.
		if (isFirstStart) {
			
			if (networkManager.isNetworkClientRunning()) {
				Set<Device> mediaSources = null;
				try {
					mediaSources = networkManager.getEmbeddedMediaSources();
				} catch (JalrevikNetworkException e) {
					Log.e("Jalrevik-Client", "SelectorTabLocalSourcesFragment.handleRefresh - an error occurred getting the embedded media sources", e);
					// On failure mediaSources stays null, so the block below leaves the list empty
					// with a count of zero.
					ToastUtils.showToastShort(4, getActivity(), getString(R.string.selector_local_sources_error_fetching_text));
				}
				// The list is rebuilt with embedded sources only, counting them so that positions
				// 0 to embeddedDevicesCount-1 hold exactly the embedded entries that
				// updateNonEmbeddedMediaSources preserves.
				synchronized (listAdapter) {
					listAdapter.clear();
					embeddedDevicesCount = 0;
					if (mediaSources != null) {
						for (Device mediaSource : mediaSources) {
							listAdapter.add(mediaSource);
							embeddedDevicesCount++;
						}
					}
					listAdapter.notifyDataSetChanged();
				}
			} else {
				Log.w("Jalrevik-Client", "SelectorTabLocalSourcesFragment.handleRefresh - unable to fetch embedded media sources as network manager/service is not running");
			}

			// This toast appears on the first refresh even when the network client is not running
			// and nothing was fetched.
			ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_local_sources_fetching_text));
			isFirstStart = false;
		}
		// Each refresh starts a new non-embedded fetch and stores it. The stored value is null
		// when the network client is not running.
		currentTask = fetchContent();
	}

	@Override
	protected String getHeaderText() {
		return getString(R.string.selector_local_sources_header_text);
	}

	@Override
	protected String getInfoURL() {
		I18NUtils i18nUtils = I18NUtils.getInstance(getActivity());
		return i18nUtils.getAssetUrl(I18NUtils.I18N_ASSET.selector_local_sources_info_url);
	}

	@Override
	protected String getEmptyListDefaultText() {
		return getString(R.string.selector_local_sources_list_default_text);
	}

	@Override
	protected String getFetchingListDefaultText() {
		return getString(R.string.selector_local_sources_list_fetching_text);
	}

	@Override
	protected ArrayAdapter initListAdapter() {
		// listData is handed to the adapter, and updateNonEmbeddedMediaSources later reads the
		// embedded prefix back from listData.
		ArrayAdapter<Device> listAdapter = new MediaSourceArrayAdapter(
				getActivity(), imageCache, (List<Device>) listData);
		return listAdapter;
	}

	@Override
	protected MediaDeviceEventListener getMediaDeviceEventListener() {
		return new MediaDeviceEventListenerImpl();
	}

	@Override
	@SuppressLint("NewApi")
	protected JalrevikFragmentAsyncTask<?, ?, ?> fetchContent() {
		NonEmbeddedMediaSourcesFetchTask task = null;
		if (networkManager.isNetworkClientRunning()) {
			task = new NonEmbeddedMediaSourcesFetchTask(this, false);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else {
			Log.w("Jalrevik-Client", "SelectorTabLocalSourcesFragment.fetchContent - unable to fetch non embedded media sources as network manager/service is not running");
		}		
		return task;
	}

	@Override
	@SuppressLint("NewApi")
	public void updateNonEmbeddedMediaSources(Set<Device> mediaSources) {
		synchronized (listAdapter) {
			// The embedded prefix is copied into a new list before clear, so it survives the
			// clear. For example, with 2 embedded rows, 3 old non-embedded rows and a new set of
			// 4, the list becomes 2 + 4 = 6 rows.
			List<Device> tmpDevices = new ArrayList<Device>();
			tmpDevices.addAll((Collection<? extends Device>) listData.subList(0, embeddedDevicesCount));
			tmpDevices.addAll(mediaSources);
			listAdapter.clear();
			if (AndroidUtils.isAtLeastHoneycomb()) {
				// ArrayAdapter.addAll exists only from Honeycomb on, so older versions add the
				// rows one at a time.
				listAdapter.addAll(tmpDevices);
			} else {
				for (Device mediaSource : tmpDevices) {
					listAdapter.add(mediaSource);
				}
			}
			listAdapter.notifyDataSetChanged();
		}
		ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_local_sources_refreshed_text));
	}

	@Override
	public void handleConnectionsRemoved(int numConnectionsSubmitted) {
		// Exactly one gives the singular message; any other count, zero included, gives the plural
		// message.
		if (numConnectionsSubmitted == 1) {
			ToastUtils.showToastShort(2, getActivity(), getString(R.string.connections_removed_single_text));
		} else {
			ToastUtils.showToastShort(2, getActivity(), getString(R.string.connections_removed_multiple_text));
		}
		// After removal the list is refreshed. Once the first refresh has passed, only the
		// non-embedded sources are fetched again.
		handleRefresh();
	}
	
    @SuppressLint("NewApi")
    private void removeConnection(Device mediaSource) {
    	Log.i("Jalrevik-Client", "SelectorTabLocalSourcesFragment.removeConnection - mediaSource: " + DebugUtils.deviceAsString(mediaSource));
    	// The connection to remove is identified only by the device UUID set on a new
    	// CurrentShift.
    	CurrentShift currentShift = new CurrentShiftImpl();
    	currentShift.setDeviceUUID(mediaSource.getUUID());
    	// A new task starts when there is none, when the last one has finished, or when the last
    	// one does not cover this device. Otherwise the request is only logged.
    	if (removeConnectionsTask == null || removeConnectionsTask.isFinished() || !removeConnectionsTask.contains(currentShift)) {
    	    Set<CurrentShift> currentConnectionsToRemove = new LinkedHashSet<CurrentShift>();
    	    currentConnectionsToRemove.add(currentShift);
    	    removeConnectionsTask = new ConnectionsRemoveTask(this, currentConnectionsToRemove);
    	    if (AndroidUtils.isAtLeastHoneycomb()) {
                removeConnectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                removeConnectionsTask.execute();
            }
    	} else {
    	    Log.w("Jalrevik-Client", "SelectorTabLocalSourcesFragment.removeConnection - already removing connection, mediaSource: " + DebugUtils.deviceAsString(mediaSource));
    	}
    }
	
	/**
	 * Handle media device discovery events
	 * 
	 */
	private class MediaDeviceEventListenerImpl implements
			MediaDeviceEventListener {

		/**
		 * Removing the device before adding it means a device already listed moves to the end
		 * instead of appearing twice. A discovered device always lands after the embedded prefix,
		 * so the count is unchanged.
		 */
		@Override
		public void onMediaSourceDiscovered(final Device device) {
			Log.i("Jalrevik-Client", "SelectorTabLocalSourcesFragment.MediaDeviceEventListenerImpl.onMediaSourceDiscovered - device: " + DebugUtils.deviceAsString(device));
			// Adapter changes are posted to the UI thread because list views must be changed
			// there.
			getActivity().runOnUiThread(
					new Runnable() {
						public void run() {
							synchronized (listAdapter) {
								listAdapter.remove(device);
								listAdapter.add(device);
								listAdapter.notifyDataSetChanged();
							}
						}
					});

		}

		@Override
		public void onMediaSourceLost(final Device device) {
			Log.i("Jalrevik-Client", "SelectorTabLocalSourcesFragment.MediaDeviceEventListenerImpl.onMediaSourceLost - device: " + DebugUtils.deviceAsString(device));
			getActivity().runOnUiThread(
					new Runnable() {
						public void run() {
							synchronized (listAdapter) {
								final int position = listAdapter.getPosition(device);
								// getPosition returns -1 for an absent device. If the lost device
								// sits inside the embedded prefix, the count shrinks so the
								// boundary stays correct: with a count of 3 and the device at
								// position 1, the count becomes 2.
								if (position >= 0 && position < embeddedDevicesCount) {
									embeddedDevicesCount--;
								}
								listAdapter.remove(device);
								listAdapter.notifyDataSetChanged();
							}
						}
					});

		}

		@Override
		public void onMediaPlayerDiscovered(Device device) {
			// Do nothing...
		}

		@Override
		public void onMediaPlayerLost(Device device) {
			// Do nothing...
		}
	}
}
