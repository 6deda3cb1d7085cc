/*
 * Asks one remote player to play a given resource URI with its metadata string, then holds the
 * background thread so the task lasts no less than MAX_DELAY (5000 ms). The three strings from the
 * constructor go to networkManager.playMedia unchanged. A normal return yields a null result and,
 * unless the task was cancelled, calls onResumePlayBack, the same callback ResumeMediaTask uses. A
 * thrown exception is wrapped and reported through onError with the play error string.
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
 * This task sends a play media message to a remote media player
 * </p>
 */
public final class PlayMediaTask extends MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> {

	private String mediaPlayerUUID;
	private String resourceURI;
	private String metadata;

	public PlayMediaTask(Context context, MediaPlayerTaskCallback mediaPlayerTaskCallback, String mediaPlayerUUID, String resourceURI, String metadata) {
		super(context, mediaPlayerTaskCallback);
		this.mediaPlayerUUID = mediaPlayerUUID;
		this.resourceURI = resourceURI;
		this.metadata = metadata;
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(Void... params) {
		AsyncTaskResult<Void> taskResult = null;

		long startTime = System.currentTimeMillis();
		try {
			networkManager.playMedia(mediaPlayerUUID, resourceURI, metadata);

			// wait until at least MAX_DELAY millis have passed since the request started
			long delay = MAX_DELAY - (System.currentTimeMillis() - startTime);
			// Clamping makes a slow request skip the wait. For example, 800 ms elapsed gives a
			// 4200 ms sleep, while 7000 ms elapsed gives -2000, which is clamped to 0.
			delay = Math.max(0, delay);
			if (delay > 0) {
				try {
					Log.d("Jalrevik-PlayerService", "PlayMediaTask.doInBackground [" + getId() + "] - sleeping for (secs): " +
							delay / 1000f);
					// An interrupt cuts the sleep short without marking the task as failed,
					// because the InterruptedException is caught here and never reaches the outer
					// catch.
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
				Log.i("Jalrevik-PlayerService", "PlayMediaTask.doInBackground [" + getId() + "] - total time (secs): " +
						time);
			}
		}
		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> taskResult) {
		super.onPostExecute(taskResult);

		Log.i("Jalrevik-PlayerService", "PlayMediaTask.onPostExecute [" + getId() + "] - taskResult: " + taskResult);

		// The exception is checked before the cancel flag, so a failed task always reports the
		// play error even if it was also cancelled.
		if ((taskResult != null) && (taskResult.getException() != null)) {
			Exception e = taskResult.getException();
			Log.e("Jalrevik-PlayerService", "PlayMediaTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the play media task",
					e);
			mediaPlayerTaskCallback.onError(context.getString(R.string.remote_control_play_error_text), e);
		} else if (isCancelled()) {
			Log.w("Jalrevik-PlayerService", "PlayMediaTask.onPostExecute [" + getId() + "] - is cancelled");
		} else {
			// the play media sent message was successful
			mediaPlayerTaskCallback.onResumePlayBack();
		}
	}
}
