/*
 * Sends a fast forward request with a seek offset in milliseconds to one remote player and reports
 * the outcome to the MediaPlayerTaskCallback. doInBackground returns null on success and an
 * AsyncTaskResult holding the exception on failure. Unlike the pause, play and resume tasks, it
 * finishes as soon as the request returns and does not wait out MAX_DELAY. Because MediaAsyncTask
 * routes onCancelled into onPostExecute, onPostExecute handles every ending.
 */
package com.jalrevik.android.app.service.player.remote.task.impl;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.RemoteMediaPlayerProxy.MediaPlayerTaskCallback;
import com.jalrevik.android.app.service.player.remote.task.MediaAsyncTask;

/**
 * </p>
 * This task sends a fast forward media message to a media player device
 * </p>
 */
public final class FastForwardMediaTask extends MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> {

	private String mediaPlayerUUID;
	private int seekMillis;

	public FastForwardMediaTask(Context context, MediaPlayerTaskCallback mediaPlayerTaskCallback, String mediaPlayerUUID, int seekMillis) {
		super(context, mediaPlayerTaskCallback);
		this.mediaPlayerUUID = mediaPlayerUUID;
		this.seekMillis = seekMillis;
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(Void... params) {
		// This stays null when ffMedia returns normally, and onPostExecute reads null as success.
		AsyncTaskResult<Void> taskResult = null;
		
		long startTime = System.currentTimeMillis();
		try {
			networkManager.ffMedia(mediaPlayerUUID, seekMillis);
		} catch (Exception e) {
			taskResult = new AsyncTaskResult<Void>(e);
		} finally {
			if (!isCancelled()) {
				long endTime = System.currentTimeMillis();
				float time = (endTime - startTime) / 1000f;
				Log.i("Jalrevik-PlayerService", "FastForwardMediaTask.doInBackground [" + getId() + "] - total time (secs): " +
						time);
			}
		}
		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> taskResult) {
		super.onPostExecute(taskResult);

		Log.i("Jalrevik-PlayerService", "FastForwardMediaTask.onPostExecute [" + getId() + "] - taskResult: " + taskResult);

		// The null check is needed because success yields no result object. An error wins over a
		// cancel, so a failed cancelled task still shows the fast forward error text.
		if ((taskResult != null) && (taskResult.getException() != null)) {
			Exception e = taskResult.getException();
			Log.e("Jalrevik-PlayerService", "FastForwardMediaTask.onPostExecute [" + getId() +
					"] - an error occurred trying to execute the fast forward media task", e);
			mediaPlayerTaskCallback.onError(context.getString(R.string.remote_control_fast_forward_error_text), e);
		} else if (isCancelled()) {
			Log.w("Jalrevik-PlayerService", "FastForwardMediaTask.onPostExecute [" + getId() + "] - is cancelled");
		} else {
			// the fast forward media sent message was successful
			mediaPlayerTaskCallback.onFfPlayBack();
		}
	}
}
