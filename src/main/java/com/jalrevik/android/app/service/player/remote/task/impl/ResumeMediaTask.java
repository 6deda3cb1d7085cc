/*
 * Sends a resume request to one remote player, then waits so the task lasts no less than MAX_DELAY
 * (5000 ms) before finishing. It follows the same flow as PauseMediaTask. A null result on success
 * leads to onResumePlayBack, and a wrapped exception leads to onError with the resume error
 * string. A cancelled task that did not fail only logs.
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
 * This task sends a play-back media message to a device
 * </p>
 */
public final class ResumeMediaTask extends MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> {

	private String mediaPlayerUUID;

	public ResumeMediaTask(Context context, MediaPlayerTaskCallback mediaPlayerTaskCallback, String mediaPlayerUUID) {
		super(context, mediaPlayerTaskCallback);
		this.mediaPlayerUUID = mediaPlayerUUID;
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(Void... params) {
		AsyncTaskResult<Void> taskResult = null;
		
		long startTime = System.currentTimeMillis();
		try {
			networkManager.resumeMedia(mediaPlayerUUID);
			
			// wait until at least MAX_DELAY millis have passed since the request started
			long delay = MAX_DELAY - (System.currentTimeMillis() - startTime);
			// Example: a request that took 300 ms leaves a 4700 ms sleep, while one that took 5000
			// ms or more leaves 0 and the sleep is skipped.
			delay = Math.max(0, delay);
			if (delay > 0) {
				try {
					Log.d("Jalrevik-PlayerService", "ResumeMediaTask.doInBackground [" + getId() + "] - sleeping for (secs): " +
							delay / 1000f);
					// Swallowing the interrupt keeps taskResult null, so an interrupted wait still
					// counts as success unless the task is cancelled.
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
				Log.i("Jalrevik-PlayerService", "ResumeMediaTask.doInBackground [" + getId() + "] - total time (secs): " +
						time);
			}
		}
		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> taskResult) {
		super.onPostExecute(taskResult);

		Log.i("Jalrevik-PlayerService", "ResumeMediaTask.onPostExecute [" + getId() + "] - taskResult: " + taskResult);

		// taskResult is null after a normal return, so the null check must come before reading the
		// exception.
		if ((taskResult != null) && (taskResult.getException() != null)) {
			Exception e = taskResult.getException();
			Log.e("Jalrevik-PlayerService", "ResumeMediaTask.onPostExecute [" + getId() +
					"] - an error occurred trying to execute the resume media task", e);
			mediaPlayerTaskCallback.onError(context.getString(R.string.remote_control_resume_error_text), e);
		} else if (isCancelled()) {
			Log.w("Jalrevik-PlayerService", "ResumeMediaTask.onPostExecute [" + getId() + "] - is cancelled");
		} else {
			// the play-back media sent message was successful
			mediaPlayerTaskCallback.onResumePlayBack();
		}
	}
}
