/*
 * Android service that builds one binder object when it is created, gives it to every client that
 * binds, and shuts it down when the service is destroyed. If building the binder throws a network
 * manager exception, the error is logged, the field stays null, and onBind returns null to the
 * client.
 */
package com.jalrevik.android.app.remote;

import android.content.Intent;
import android.os.IBinder;

import com.jalrevik.android.app.client.net.JalrevikNetworkManagerException;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.remote.aidl.IRemoteJalrevikService;
import com.jalrevik.android.app.service.base.BaseService;

public class RemoteJalrevikService extends BaseService {
	
	private IRemoteJalrevikService.Stub binder;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("Jalrevik-RemoteService", "RemoteJalrevikService.onCreate");
		try {
			binder = new IRemoteJalrevikServiceImpl(coreManager);
		} catch (JalrevikNetworkManagerException e) {
			Log.e("Jalrevik-RemoteService", "An error occurred creating the binder", e);
		}
		Log.i("Jalrevik-RemoteService", "RemoteJalrevikService.onCreate - binder: " + binder);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("Jalrevik-RemoteService", "RemoteJalrevikService.onDestroy");
		// This check skips shutdown when creation failed in onCreate. The cast relies on binder
		// only ever being assigned an IRemoteJalrevikServiceImpl.
		if (binder != null) {
			((IRemoteJalrevikServiceImpl) binder).shutdown();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("Jalrevik-RemoteService", "RemoteJalrevikService.onBind - intent: " + intent);
		if (binder == null)
		{
			Log.w("Jalrevik-RemoteService", "RemoteJalrevikService.onBind - binder is null");
		}
		return binder;
	}
	
}
