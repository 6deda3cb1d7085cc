/*
 * Adds progress display to BaseFragmentAsyncTask: the action bar progress indicator is shown
 * before the background work and hidden once the task completes or is cancelled. The network and
 * core managers are resolved here for subclasses to use in doInBackground.
 */
package com.jalrevik.android.app.client.task;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.client.base.ActionBarHelper;
import com.jalrevik.android.app.client.base.BaseFragmentActivity;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.task.AsyncTaskResult;

public abstract class JalrevikFragmentAsyncTask<Params, Progress, Result> extends BaseFragmentAsyncTask<Params, Progress, Result> {

    protected ActionBarHelper actionBarHelper;

    protected JalrevikNetworkManager networkManager;

    protected CoreManager coreManager;

	protected JalrevikFragmentAsyncTask(Fragment fragment) {

		super(fragment);

		// The casts assume the host activity is a BaseFragmentActivity and the application a
		// CoreManager; any other type throws ClassCastException here.
		BaseFragmentActivity fragmentActivity = (BaseFragmentActivity)fragment.getActivity();

		coreManager = (CoreManager)fragmentActivity.getApplication();

        networkManager = coreManager.getNetworkManager();

        // The helper is captured once from this activity and never looked up again, even when
        // later hooks run for a recreated activity.
        actionBarHelper = fragmentActivity.getActionBarHelper();

	}

	protected JalrevikFragmentAsyncTask(FragmentActivity fragmentActivity) {

		super(fragmentActivity);

		coreManager = (CoreManager)fragmentActivity.getApplication();

        networkManager = coreManager.getNetworkManager();

        actionBarHelper = ((BaseFragmentActivity)fragmentActivity).getActionBarHelper();

	}

    @Override
    protected void onPreExecute() {

        // Runs on the thread that called execute, since the base class invokes this hook directly.
        super.onPreExecute();

        actionBarHelper.showProgress();

    }

    @Override
    protected void onCancelled(AsyncTaskResult<Result> taskResult) {

    	super.onCancelled(taskResult);

    	actionBarHelper.hideProgress();

    }

    @Override
    protected void onCancelled() {

    	super.onCancelled();

    	actionBarHelper.hideProgress();

    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<Result> taskResult) {

    	super.onPostExecute(taskResult);

    	actionBarHelper.hideProgress();

    }

}
