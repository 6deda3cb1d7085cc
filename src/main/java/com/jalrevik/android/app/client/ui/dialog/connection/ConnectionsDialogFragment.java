/*
 * Shows the current connections as a checkable list and removes any the user unchecks when OK is
 * pressed. Each time the fragment starts, a fetch task runs if the network client is up, and its
 * result arrives in updateConnections, which refills the adapter with every entry checked. Row
 * clicks flip both the checkbox and the wrapper's checked flag, so the OK handler can read the
 * choice from listData. The remove task reports back through handleConnectionsRemoved with the
 * number of connections submitted. Cancel and back dismiss without removing anything.
 */
package com.jalrevik.android.app.client.ui.dialog.connection;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.ConnectionsFetchTask;
import com.jalrevik.android.app.client.task.impl.ConnectionsRemoveTask;
import com.jalrevik.android.app.client.task.impl.callback.ConnectionsFetchCallback;
import com.jalrevik.android.app.client.task.impl.callback.ConnectionsRemoveCallback;
import com.jalrevik.android.app.client.ui.dialog.base.BaseListDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.client.ui.list.connection.ConnectionArrayAdapter;
import com.jalrevik.android.app.client.ui.list.connection.ConnectionArrayAdapter.CurrentShiftWrapper;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.CurrentShift;
import com.jalrevik.control.api.common.type.ShiftingResponse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ConnectionsDialogFragment extends BaseListDialogFragment implements ConnectionsFetchCallback, ConnectionsRemoveCallback {

	public static ConnectionsDialogFragment newInstance() {
		ConnectionsDialogFragment dialogFragment = new ConnectionsDialogFragment();
		// Cancelable so back or outside touch runs onCancel, which only dismisses.
		dialogFragment.setCancelable(true);
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		/* listener */
		CustomDialogListener customDialogListener = new CustomDialogListener(){
			@SuppressLint("NewApi")
			@Override
			public void onOkButtonClick() {
				/* unchecked connections are the ones to remove */
				Set<CurrentShift> currentConnectionsToRemove = new LinkedHashSet<CurrentShift>();
				// Relies on listData holding CurrentShiftWrapper items, as initListData and
				// updateConnections supply.
				for (CurrentShiftWrapper currentShiftWrapper : (List<CurrentShiftWrapper>)listData) {
					if (!currentShiftWrapper.isChecked()) {
						CurrentShift currentShift = currentShiftWrapper.getCurrentShift();
						currentConnectionsToRemove.add(currentShift);
					}
				}
				if (currentConnectionsToRemove.size() > 0) {
					Log.i("Jalrevik-Client", "ConnectionsDialogFragment.onCreateDialog.CustomDialogListener.onOkButtonClick - connections to remove: " + DebugUtils.currentShiftCollectionAsString(currentConnectionsToRemove));	
					/* create and execute remove connections task */
					ConnectionsRemoveTask removeConnectionsTask = new ConnectionsRemoveTask(ConnectionsDialogFragment.this, currentConnectionsToRemove);
					// From Honeycomb on, the thread-pool executor is chosen explicitly so the task
					// runs in parallel rather than waiting on the serial default.
					if (AndroidUtils.isAtLeastHoneycomb()) {
						removeConnectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						removeConnectionsTask.execute();
					}
				} else {
					Log.i("Jalrevik-Client", "ConnectionsDialogFragment.onCreateDialog.CustomDialogListener.onOkButtonClick - no connections to remove");
				}
				// Dismisses whether or not a removal started; the task reports through this
				// fragment's callback.
				dismiss();
			}
			@Override
			public void onCancelButtonClick() {
				dismiss();
			}
			@Override
			public void onCancel() {
				dismiss();
			}
		};
		/* view */
		View view = createCustomView();
		setOnItemClickListener(new OnItemClickListenerImpl());
		/* create */
		return DialogBuilderUtils.generateCustomViewDialog(getActivity(), 0, customDialogListener, 
				getString(R.string.connections_header_text), view, getString(R.string.button_ok_label), getString(R.string.button_cancel_label), true); 
	}
	
    @Override
    public void onStart() {
    	super.onStart();
		// Runs after the base onStart has registered the observer, so the fetch result updates the
		// empty view.
		handleRefresh();
    }
    
	/*
	 * inheritance 
	 */
	    
	@Override
	protected String getEmptyListDefaultText() {
		return getString(R.string.connections_list_default_text);
	}
	
	@Override
	protected String getFetchingListDefaultText() {
		return getString(R.string.connections_list_fetching_text);
	}
	
	@Override
	protected List<?> initListData() {
		// Empty at first; rows only appear once the fetch callback fills the adapter.
		return new ArrayList<CurrentShiftWrapper>();
	}
	
	@Override
	protected ArrayAdapter initListAdapter() {
		listAdapter = new ConnectionArrayAdapter(getActivity(), (List<CurrentShiftWrapper>)listData);
		return listAdapter;
	}
		
    /*
     * internal use 
     */
    
	protected void handleRefresh() {
		// Stores null when no fetch was started because the network client was not running.
		currentTask = fetchContent();
	}
	
	@SuppressLint("NewApi")
	protected JalrevikFragmentAsyncTask<?, ?, ?> fetchContent() {
		ConnectionsFetchTask task = null;
		if (networkManager.isNetworkClientRunning()) {
			/* set the empty view default text */
			if (emptyView != null) {
				// Resets to the fetching text each refresh, replacing any empty-list text from an
				// earlier result.
				emptyView.setText(getFetchingListDefaultText());
			}
			/* execute */
			task = new ConnectionsFetchTask(this);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			// Shown only when a fetch was actually started.
			ToastUtils.showToastShort(1, getActivity(), getString(R.string.connections_fetching_text));
		} else {
			Log.w("Jalrevik-Client", "ConnectionsDialogFragment.fetchContent - unable to fetch local media players as network manager/service is not running");
		}
		return task;
	}
	
	/*
	 * fetch task callback
	 */
	
	@Override
	public void updateConnections(ShiftingResponse shiftingResponse) { 
		CurrentShift[] currentShifts = null;
		// A response without shifting data, or with no shifts, leaves the list empty after the
		// clear below.
		if (shiftingResponse.getShifting() != null) {
			currentShifts = shiftingResponse.getShifting().getCurrentShifts();
		}
		if (emptyView != null) {
			// Switches from the fetching text so an empty result reads as no connections rather
			// than still loading.
			emptyView.setText(getEmptyListDefaultText());
		}
		listAdapter.clear();
		if (currentShifts != null) {
			for (CurrentShift currentShift : currentShifts) {
				// Every fetched connection starts checked, so nothing is removed unless the user
				// unchecks it.
				listAdapter.add(new CurrentShiftWrapper(currentShift, true));
			}
		}
		// Triggers the base observer, which shows the empty view when no rows were added.
		listAdapter.notifyDataSetChanged();
	}
	
	/*
	 * remove connections callback  
	 */
	
	@Override
	public void handleConnectionsRemoved(int numConnectionsSubmitted) {
		// Exactly one uses the singular text; any other count, including zero, uses the plural
		// text.
		if (numConnectionsSubmitted == 1) {
			ToastUtils.showToastShort(2, getActivity(), getString(R.string.connections_removed_single_text));
		} else {
			ToastUtils.showToastShort(2, getActivity(), getString(R.string.connections_removed_multiple_text));
		}
	}
	
	/*
	 * internal 
	 */
	
	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			CurrentShiftWrapper connection = (CurrentShiftWrapper)listAdapter.getItem(position);
			// Assumes each row layout contains this checkbox.
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.connection_row_checkbox);
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				// Both the checkbox and the wrapper change together, since the OK handler reads
				// the wrapper and not the view.
				connection.setChecked(false);
			} else {
				checkBox.setChecked(true);
				connection.setChecked(true);
			}
		}	  
	}

}
