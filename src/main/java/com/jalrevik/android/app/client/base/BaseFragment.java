package com.jalrevik.android.app.client.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.android.app.common.core.NotificationHandler;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Base fragment for all Jalrevik app fragments. It caches the application level objects the UI needs:
 * {@link #onAttach(Activity)} sets the CoreManager, network manager, image cache and notification handler, and
 * {@link #onActivityCreated(Bundle)} the hosting {@link BaseFragmentActivity}'s ActionBarHelper (which the activity
 * only has once its onCreate is done), before the subclasses' bodies of these methods run.
 */
public abstract class BaseFragment extends Fragment
{
	protected String simpleClassName = this.getClass().getSimpleName();

	protected CoreManager coreManager;
	protected JalrevikNetworkManager networkManager;
	protected ImageCache imageCache;
	protected NotificationHandler notificationHandler;
	protected ActionBarHelper actionBarHelper;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Assumes the application object is a CoreManager, as BaseFragmentActivity does.
		coreManager = (CoreManager) activity.getApplication();
		networkManager = coreManager.getNetworkManager();
		notificationHandler = coreManager.getNotificationHandler();
		try
		{
			imageCache = coreManager.getImageCache();
		}
		catch (Exception e)
		{
			Log.w("Jalrevik-Client", "BaseFragment.onAttach [" + simpleClassName + "] - an error occurred getting the image cache [" + e.getMessage() + "]");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getActivity() instanceof BaseFragmentActivity)
		{
			actionBarHelper = ((BaseFragmentActivity) getActivity()).getActionBarHelper();
		}
	}
}
