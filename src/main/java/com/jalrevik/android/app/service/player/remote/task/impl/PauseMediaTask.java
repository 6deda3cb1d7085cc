/*
 * Sends a pause request to one remote player, then holds the background thread so the whole task
 * lasts no less than MAX_DELAY (5000 ms) before onPostExecute reports to the
 * MediaPlayerTaskCallback. A normal return yields a null result, which is read as success and
 * calls onPausePlayBack. A thrown exception is wrapped and reported with the pause error string.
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
 * This task sends a pause media message to a media player device
 * </p>
 */
public final class PauseMediaTask extends MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> {

	private String mediaPlayerUUID;

	public PauseMediaTask(Context context, MediaPlayerTaskCallback mediaPlayerTaskCallback, String mediaPlayerUUID) {
		super(context, mediaPlayerTaskCallback);
		this.mediaPlayerUUID = mediaPlayerUUID;
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(Void... params) {
		AsyncTaskResult<Void> taskResult = null;
		
		long startTime = System.currentTimeMillis();
		try {
			networkManager.pauseMedia(mediaPlayerUUID);
			
			// wait until at least MAX_DELAY millis have passed since the request started
			long delay = MAX_DELAY - (System.currentTimeMillis() - startTime);
			// Example: if pauseMedia took 1200 ms, delay is 5000 - 1200 = 3800 and the thread
			// sleeps 3.8 s. If it took 6000 ms, delay is -1000, clamped to 0, and no sleep
			// happens.
			delay = Math.max(0, delay);
			if (delay > 0) {
				try {
					Log.d("Jalrevik-PlayerService", "PauseMediaTask.doInBackground [" + getId() + "] - sleeping for (secs): " +
							delay / 1000f);
					// An interrupt, for example from cancel(true), ends the wait early but is
					// swallowed. taskResult then stays null, so the task is not treated as failed.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		} catch (Exception e) {
			taskResult = new AsyncTaskResult<Void>(e);
		} finally {
			if (!isCancelled()) {
				long endTime = System.currentTimeMillis();
				float time = (endTime - startTime) / 1000f;
				Log.i("Jalrevik-PlayerService", "PauseMediaTask.doInBackground [" + getId() + "] - total time (secs): " +
						time);
			}
		}
		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> taskResult) {
		super.onPostExecute(taskResult);

		Log.i("Jalrevik-PlayerService", "PauseMediaTask.onPostExecute [" + getId() + "] - taskResult: " + taskResult);

		// Null means success here, so only a wrapped exception takes the error branch. A cancelled
		// task that did not fail only logs.
		if ((taskResult != null) && (taskResult.getException() != null)) {
			Exception e = taskResult.getException();
			Log.e("Jalrevik-PlayerService", "PauseMediaTask.onPostExecute [" + getId() +
					"] - an error occurred trying to execute the pause media task", e);
			mediaPlayerTaskCallback.onError(context.getString(R.string.remote_control_pause_error_text), e);
		} else if (isCancelled()) {
			Log.w("Jalrevik-PlayerService", "PauseMediaTask.onPostExecute [" + getId() + "] - is cancelled");
		} else {
			// the pause media sent message was successful
			mediaPlayerTaskCallback.onPausePlayBack();
		}
	}
}
