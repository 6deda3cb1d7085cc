/*
 * Shows remote media sources as one row per domain and active device and reports a tapped row to
 * the activity. Each fetch empties the list, switches the empty view to fetching text, and starts
 * a RemoteSourcePlacesTask. Its callback flattens the response into rows, restores the default
 * empty text and marks rows that are not alive as disabled. Header, empty text and info URLs come
 * from string resources and I18NUtils assets.
 */
package com.jalrevik.android.app.client.app.selector;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.base.selector.SelectorRestrictedTabListFragment;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.RemoteSourcePlacesTask;
import com.jalrevik.android.app.client.task.impl.callback.RemoteSourcePlacesCallback;
import com.jalrevik.android.app.client.ui.list.domain.DomainDeviceArrayAdapter;
import com.jalrevik.android.app.client.ui.list.domain.DomainDeviceArrayAdapter.DomainDevice;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Domain;
import com.jalrevik.control.api.common.type.Shifting;
import com.jalrevik.control.api.common.type.ShiftingResponse;

import java.util.ArrayList;
import java.util.List;

public final class SelectorTabRemoteSourcesFragment extends
		SelectorRestrictedTabListFragment implements
		RemoteSourcePlacesCallback {
    
    public static final String TAG = "JalrevikSelectorTabRemoteSourcesFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows are only ever added in updateRemoteSourcePlaces, so every item is a DomainDevice.
        DomainDevice domainDevice = (DomainDevice) listAdapter.getItem(position);
        Log.i("Jalrevik-Client", "SelectorTabRemoteSourcesFragment.onListItemClick - domainDevice: " + domainDevice);
        Domain domain = domainDevice.getDomain();
        Device mediaSource = domainDevice.getDevice();
        SelectorActivityCallback callback = (SelectorActivityCallback) getActivity();
        // For a domain row without active devices, mediaSource is null and is passed on as null.
        callback.setRemoteMediaSource(domain, mediaSource);
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.selector_remote_sources_header_text);
    }

	@Override
	protected String getPreLoginInfoURL() {
		I18NUtils i18nUtils = I18NUtils.getInstance(getActivity());
		return i18nUtils.getAssetUrl(I18NUtils.I18N_ASSET.selector_remote_sources_pre_login_info_url);
	}
    
	@Override
	protected String getPostLoginInfoURL() {
		I18NUtils i18nUtils = I18NUtils.getInstance(getActivity());
    	return i18nUtils.getAssetUrl(I18NUtils.I18N_ASSET.selector_remote_sources_post_login_info_url);
	}
	
	@Override
	protected String getEmptyListDefaultText() {
		return getString(R.string.selector_remote_sources_list_default_text);
	}
	
	@Override
	protected String getFetchingListDefaultText() {
		return getString(R.string.selector_remote_sources_list_fetching_text);
	}

	@Override
	protected ArrayAdapter initListAdapter() {
        return new DomainDeviceArrayAdapter(getActivity(), (List<DomainDevice>) listData);
	}
	
    @Override
    protected List<?> initListData() {
        return new ArrayList<DomainDevice>();
    }

	@Override
	@SuppressLint("NewApi")
	protected JalrevikFragmentAsyncTask<?, ?, ?> fetchContent() {
	    // The default empty text is set first and replaced by the fetching text only when a task
	    // will actually start. When the network client is not running, the empty view shows the
	    // default text rather than a fetching message that never clears.
	    if (emptyView != null) {
	        // Make sure we show the correct text
	        emptyView.setText(getEmptyListDefaultText());
	    }
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
	    RemoteSourcePlacesTask task = null;
		if (networkManager.isNetworkClientRunning()) {
	        if (emptyView != null) {
	            emptyView.setText(getFetchingListDefaultText());
	        }
	        task = new RemoteSourcePlacesTask(this);
	        if (AndroidUtils.isAtLeastHoneycomb()) {
	            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        } else {
	            task.execute();
	        }
	        // isFirstStart is only read here, so this toast repeats on every fetch for as long as
	        // the flag stays set.
	        if (isFirstStart) {
	            ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_remote_sources_fetching_text));
			}	    
		} else {
			Log.w("Jalrevik-Client", "SelectorTabRemoteSourcesFragment.fetchContent - unable to fetch remote source places as network manager/service is not running");
	    }
	    return task;
	}

    @Override
    public void updateRemoteSourcePlaces(ShiftingResponse result) {
        List<DomainDevice> domainDevices = new ArrayList<DomainDevice>();
        Shifting shifting = result.getShifting();
        if (shifting != null) {
            Domain[] domains = shifting.getRemoteSourcePlaces();
            if (domains != null) {
                for (Domain sourcePlace : domains) {
                    List<Device> devices = sourcePlace.getActiveDevices();
                    // A domain with active devices gives one row per device, and one without gets
                    // a single row with a null device, so every domain is listed. For example,
                    // domain A with 2 devices and domain B with none give 3 rows: A with d1, A
                    // with d2, and B with null.
                    if (devices.size() > 0) {
                        for (Device device : devices) {
                            DomainDevice domainDevice = new DomainDevice(sourcePlace, device);
                            Log.i("Jalrevik-Client", "SelectorTabRemoteSourcesFragment.updateRemoteSourcePlaces - adding domainDevice: " + domainDevice);
                            domainDevices.add(domainDevice);
                        }
                    } else {
                        DomainDevice domainDevice = new DomainDevice(sourcePlace, null);
                        Log.i("Jalrevik-Client", "SelectorTabRemoteSourcesFragment.updateRemoteSourcePlaces - adding default domainDevice: " + domainDevice);
                        domainDevices.add(domainDevice);
                    }
                }
            }
        }
        // The fetching text set in fetchContent is swapped back, so an empty result shows the
        // default text.
        if (emptyView != null) {
            // Make sure we show the correct text
            emptyView.setText(getEmptyListDefaultText());
        }
        
        // Stick them into listAdapter
        listAdapter.clear();
        ((DomainDeviceArrayAdapter) listAdapter).clearDisabledRowIndexes();
        // The old disabled marks are cleared just above. index then follows each row's adapter
        // position, so a source that is not alive greys out the row it is actually shown in.
        int index = 0;
        for (DomainDevice domainDevice : domainDevices) {
            listAdapter.add(domainDevice);
            if (!domainDevice.isAlive()) {
                ((DomainDeviceArrayAdapter) listAdapter).addDisabledRowIndex(index);
            }
            index++;
        }
        listAdapter.notifyDataSetChanged();
        // This confirmation toast appears after every update, even when no rows were added.
        ToastUtils.showToastShort(1, getActivity(), getString(R.string.selector_remote_sources_refreshed_text));
    }
}
