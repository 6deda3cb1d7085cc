/*
 * Provides a base for dialog fragments that show a list with an empty-state text view, leaving
 * data, adapter and texts to subclasses. The subclass must call createCustomView before
 * onActivityCreated, normally from onCreateDialog, so the list and empty views exist.
 * onActivityCreated then caches application services, restores or builds listData, and attaches
 * the subclass adapter. Between onStart and onStop an observer shows the empty view whenever the
 * adapter holds no rows. The list data is saved across recreation as a serializable ArrayList.
 */
package com.jalrevik.android.app.client.ui.dialog.base;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListDialogFragment extends DialogFragment {	
	private View view;
	private ListView listView;
	/**
	 * Created in onActivityCreated but only registered while started, so empty-view updates stop
	 * when the fragment is not visible.
	 */
	private DataSetObserver dataSetObserver;
	/* custom content views */
	protected TextView emptyView;
	/* required */
	protected CoreManager coreManager;
	protected ImageCache imageCache;
	protected JalrevikNetworkManager networkManager;
	/**
	 * Must be an ArrayList holding serializable items, because onSaveInstanceState casts it and
	 * stores it as a Serializable.
	 */
	protected List<?> listData;
	protected ArrayAdapter listAdapter;
	/* asynctasks */
	protected JalrevikFragmentAsyncTask<?, ?, ?> currentTask;
	/* helpful info */
	protected String simpleClassName = getClass().getSimpleName();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/* cache application level required objects here for the UI */
		coreManager = (CoreManager) getActivity().getApplication();
		networkManager = coreManager.getNetworkManager();
		try {
			// A failure here is only logged, leaving imageCache null, since the list can still
			// work without images.
			imageCache = coreManager.getImageCache();
		} catch (Exception e) {
			Log.w("Jalrevik-Client", "BaseListDialogFragment.onStart [" + simpleClassName + "] - an error occurred getting the image cache [" + e.getMessage() + "]");	
		}
		/* get activity */
		FragmentActivity activity = getActivity();
		/* initialise instance state */
		boolean isStateInited = false;
		// Restoring is tried first; if the bundle lacks or breaks listData, the fresh init below
		// runs instead of aborting.
		if (savedInstanceState != null) {
			try {
				reInitFragmentState(savedInstanceState);
				isStateInited = true;
			} catch (Exception e) {
				Log.w("Jalrevik-Client", "BaseListDialogFragment.onActivityCreated [" + simpleClassName + "] - unable to re-init state", e);
			}
		} 
		/* if there is no saved instance or re-init failed plunder ahead and init the state again */
		if (!isStateInited) {
			try {
				// If fresh init fails there is no usable list data, so the whole host activity is
				// cancelled and finished, and the adapter is never set up.
				initFragmentState();
			} catch (Exception e) {
				Log.e("Jalrevik-Client", "BaseListDialogFragment.onStart [" + simpleClassName + "] - an error occurred trying to init the fragment state", e);
				/* too much damage to continue */
				ToastUtils.showToastShort(4, activity, getString(R.string.default_error_text));
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				return;
			}
		}
		/* init adapter */
		listAdapter = initListAdapter();
		dataSetObserver = new DataSetObserverImpl();
		// Assumes listView was found by createCustomView; without it this call has no view to
		// attach to.
		listView.setAdapter(listAdapter);
		/* set the empty view default text */
		if (emptyView != null) {
			// Starts with the fetching text; subclasses switch to their empty-list text once data
			// arrives.
			emptyView.setText(getFetchingListDefaultText());
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (listAdapter != null) {
			listAdapter.registerDataSetObserver(dataSetObserver);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (listAdapter != null) {
			listAdapter.unregisterDataSetObserver(dataSetObserver);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one reInitFragmentState checks and reads.
		outState.putSerializable("listData", (ArrayList<?>)listData);
	}
	
	/*
	 * inheritance 
	 */
	
	protected void initFragmentState() throws Exception {
		listData = initListData();
	}
	
	protected void reInitFragmentState(Bundle savedInstanceState) throws Exception {
		if (!savedInstanceState.containsKey("listData")) {
			// Thrown so onActivityCreated falls back to initFragmentState.
			throw new Exception("Saved state missing: listData");
		}
		/* get the saved restore list data */
		listData = (List<?>)savedInstanceState.getSerializable("listData");
		/* if for some reason it's null, re-initialise it */
		if (listData == null) {
			Log.w("Jalrevik-Client", "BaseListDialogFragment.reInitFragmentState [" + simpleClassName + "] - saved list data is null, re-initing list data");
			listData = initListData();
		} 
	}
	  
	protected abstract List<?> initListData();
	protected abstract ArrayAdapter initListAdapter();
	protected abstract String getFetchingListDefaultText();
	protected abstract String getEmptyListDefaultText();
	
	/*
	 * internal framework
	 */
	
	protected View createCustomView() {
		// Inflates only once, so repeated dialog creation reuses the same view and its list and
		// empty views.
		if (view == null) {
	        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_list, null);
	        listView = (ListView)view.findViewById(R.id.fragment_dialog_list);
	        emptyView = (TextView)view.findViewById(R.id.fragment_dialog_empty);
		}
        return view;
	}
	
	protected void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		// Only valid after createCustomView, since the listener is set on the inflated list.
		if (listView == null) {
			throw new IllegalStateException("List view is not yet created");
		}
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	/*
	 * observer 
	 */
	
	private class DataSetObserverImpl extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			// Any change that leaves zero rows shows the empty text; any row hides it, e.g. a
			// fetch returning 3 items hides it.
			if (listAdapter.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			// Same rule as onChanged, so an invalidated adapter with no rows also shows the empty
			// text.
			if (listAdapter.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
		
	}

}
