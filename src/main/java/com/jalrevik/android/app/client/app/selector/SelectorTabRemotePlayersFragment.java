/*
 * Shows remote players as one row per user and domain pair and reports a tapped row to the
 * activity. Each fetch empties the list and starts a RemoteTargetPlacesTask whose callback
 * flattens the response into rows and marks rows that are not alive as disabled by index. The
 * header and the empty and fetching texts are null, and both info URLs are empty strings.
 */
package com.jalrevik.android.app.client.app.selector;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevik.android.app.client.app.callback.SelectorActivityCallback;
import com.jalrevik.android.app.client.base.selector.SelectorRestrictedTabListFragment;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.RemoteTargetPlacesTask;
import com.jalrevik.android.app.client.task.impl.callback.RemoteTargetPlacesCallback;
import com.jalrevik.android.app.client.ui.list.user.UserDomainArrayAdapter;
import com.jalrevik.android.app.client.ui.list.user.UserDomainArrayAdapter.UserDomain;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Domain;
import com.jalrevik.control.api.common.type.Shifting;
import com.jalrevik.control.api.common.type.ShiftingResponse;
import com.jalrevik.control.api.common.type.TargetPlace;

import java.util.ArrayList;
import java.util.List;

public final class SelectorTabRemotePlayersFragment extends
		SelectorRestrictedTabListFragment implements
		RemoteTargetPlacesCallback {

	public static final String TAG = "JalrevikSelectorTabRemotePlayersFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Rows are only ever added in updateRemoteTargetPlaces, so every item is a UserDomain.
		UserDomain userDomain = (UserDomain) listAdapter.getItem(position);
		Log.i("Jalrevik-Client", "SelectorTabRemotePlayersFragment.onListItemClick - userDomain: " + userDomain);
		String username = userDomain.getUsername();
		Domain domain = userDomain.getDomain();
		SelectorActivityCallback callback = (SelectorActivityCallback) getActivity();
		// The selection is passed to the activity as a username and domain rather than as a row
		// object.
		callback.setRemoteMediaPlayerPlace(username, domain);
	}
	

	@Override
	protected String getHeaderText() {
		return null;
	}

	@Override
	protected String getPreLoginInfoURL() {
		return "";
	}

	@Override
	protected String getPostLoginInfoURL() {
		return "";
	}
	
	@Override
	protected String getEmptyListDefaultText() {
		return null;
	}

	@Override
	protected String getFetchingListDefaultText() {
		return null;
	}

	@Override
	protected ArrayAdapter initListAdapter() {
		ArrayAdapter<UserDomain> listAdapter = new UserDomainArrayAdapter(
				getActivity(), (List<UserDomain>) listData);
		return listAdapter;
	}

	@Override
	protected List<?> initListData() {
		return new ArrayList<UserDomain>();
	}

	@Override
	@SuppressLint("NewApi")
	protected JalrevikFragmentAsyncTask<?, ?, ?> fetchContent() {
		// The list is cleared before fetching so stale players are not shown while loading. The
		// clear also happens when the network client is not running, which leaves the list empty.
		listAdapter.clear();
		listAdapter.notifyDataSetChanged();
		RemoteTargetPlacesTask task = null;
		if (networkManager.isNetworkClientRunning()) {
			task = new RemoteTargetPlacesTask(this);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else {
			Log.w("Jalrevik-Client", "SelectorTabRemotePlayersFragment.fetchContent - unable to fetch remote target places as network manager/service is not running");
		}
		return task;
	}

	@Override
	public void updateRemoteTargetPlaces(ShiftingResponse result) {
		// Get the users
		List<UserDomain> users = new ArrayList<UserDomain>();
		Shifting shifting = result.getShifting();
		if (shifting != null) {
			// Each target place yields one row per domain, all sharing its username and thumbnail.
			// For example, places with 3 and 1 domains give 4 rows. A null shifting, place array
			// or domain array contributes no rows.
			TargetPlace[] targetPlaces = shifting.getRemoteTargetPlaces();
			if (targetPlaces != null) {
				for (TargetPlace targetPlace : targetPlaces) {
					String username = targetPlace.getUsername();
					String profileThumb = targetPlace.getProfileThumbPic();
					Domain[] domains = targetPlace.getDomains();
					if (domains != null) {
						for (Domain domain : domains) {
							UserDomain userDomain = new UserDomain(username, profileThumb, domain);
							Log.i("Jalrevik-Client", "SelectorTabRemotePlayersFragment.updateRemoteSourcePlaces - adding userDomain: " + userDomain);
							users.add(userDomain);
						}
					}
				}
			}
		}

		// Stick them into listAdapter
		listAdapter.clear();
		((UserDomainArrayAdapter) listAdapter).clearDisabledRowIndexes();
		// The old disabled marks are cleared first. index then follows each row's adapter
		// position, so a player that is not alive greys out the row it is actually shown in.
		int index = 0;
		for (UserDomain userDomain : users) {
			listAdapter.add(userDomain);
			if (!userDomain.isAlive()) {
				((UserDomainArrayAdapter) listAdapter).addDisabledRowIndex(index);
			}
			index++;
		}
		listAdapter.notifyDataSetChanged();
	}
}
