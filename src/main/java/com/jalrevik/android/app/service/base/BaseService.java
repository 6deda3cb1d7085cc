package com.jalrevik.android.app.service.base;

import android.app.Service;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Base service for all Jalrevik app services: {@link #onCreate()} sets up the CoreManager before the subclasses'
 * onCreate bodies run.
 */
public abstract class BaseService extends Service {

	protected CoreManager coreManager;

	/**
	 * Sets up the CoreManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Assumes the application object is a CoreManager, as the activities do.
		coreManager = (CoreManager) getApplication();
		Log.d("Jalrevik-Service", "BaseService.onCreate [" + getClass().getSimpleName() + "]");
	}
}
