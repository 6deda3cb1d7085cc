/*
 * Fetches the capabilities of one media player device on a background thread and hands them to a
 * DeviceCapabilitiesCallback on the UI thread. doInBackground asks the inherited networkManager
 * for the capabilities by the device's UUID. It wraps either the value or the thrown exception in
 * an AsyncTaskResult, so onPostExecute always receives a non-null result. onPostExecute then picks
 * one outcome: an error goes to onError, a cancelled task only logs, and otherwise the
 * capabilities go to handleDeviceCapabilities. Both callback methods also receive the Device
 * passed to the constructor.
 */
package com.jalrevik.android.app.service.player.remote.task.impl;

import android.content.Context;

import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.task.BaseAsyncTask;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.task.impl.callback.DeviceCapabilitiesCallback;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.DeviceCapabilities;

import java.util.concurrent.atomic.AtomicLong;

/**
 * </p>
 * This task gets the media player device capabilities
 * </p>
 */
public final class DeviceCapabilitiesTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<DeviceCapabilities>> {

	/**
	 * This counter is shared only by instances of this class and is separate from the one in
	 * MediaAsyncTask, so ids such as "0" and "1" repeat across task types.
	 */
	private static AtomicLong ID = new AtomicLong();

	private DeviceCapabilitiesCallback deviceCapabilitiesCallback;

	/**
	 * This value is passed back unchanged to both callback methods, so the receiver knows which
	 * device the answer or the error belongs to.
	 */
	private Device mediaPlayer;

	private String id;

	public DeviceCapabilitiesTask(Context context, DeviceCapabilitiesCallback deviceCapabilitiesCallback, Device mediaPlayer) {
		super(context);
		this.deviceCapabilitiesCallback = deviceCapabilitiesCallback;
		this.mediaPlayer = mediaPlayer;
		this.id = ID.getAndIncrement() + "";
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	protected AsyncTaskResult<DeviceCapabilities> doInBackground(Void... params) {
		AsyncTaskResult<DeviceCapabilities> taskResult = null;
		
		long startTime = System.currentTimeMillis();
		try {
			// A null mediaPlayer throws NullPointerException inside the try, so it reaches the
			// callback as an error instead of escaping the task.
			DeviceCapabilities deviceCapabilities = networkManager.getDeviceCapabilities(mediaPlayer.getUUID());
			taskResult = new AsyncTaskResult<DeviceCapabilities>(deviceCapabilities);
		} catch (Exception e) {
			taskResult = new AsyncTaskResult<DeviceCapabilities>(e);
		} finally {
			if (!isCancelled()) {
				long endTime = System.currentTimeMillis();
				float time = (endTime - startTime) / 1000f;
				Log.i("Jalrevik-PlayerService", "DeviceCapabilitiesTask.doInBackground [" + getId() + "] - total time (secs): " + time);
			}
		}
		return taskResult;
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<DeviceCapabilities> taskResult) {
		super.onPostExecute(taskResult);
		
		Log.i("Jalrevik-PlayerService", "DeviceCapabilitiesTask.onPostExecute [" + getId() + "] - taskResult.getException(): " + taskResult.getException() + 
				", taskResult.getResult(): " + ((taskResult.getResult() != null) ? DebugUtils.deviceCapabilitiesAsString(taskResult.getResult()) : "null"));
		
		// The exception is checked before the cancel flag, so a task that both failed and was
		// cancelled still reports onError.
		if (taskResult.getException() != null) {
			Exception e = taskResult.getException();
			Log.e("Jalrevik-PlayerService", "DeviceCapabilitiesTask.onPostExecute [" + getId() +
					"] - an error occurred trying to execute the get device capabilities task", e);
			deviceCapabilitiesCallback.onError(e, mediaPlayer);
		} else if (isCancelled()) {
			Log.w("Jalrevik-PlayerService", "DeviceCapabilitiesTask.onPostExecute [" + getId() + "] - is cancelled");
		} else {
			deviceCapabilitiesCallback.handleDeviceCapabilities(taskResult.getResult(), mediaPlayer);
		}
	}
}
