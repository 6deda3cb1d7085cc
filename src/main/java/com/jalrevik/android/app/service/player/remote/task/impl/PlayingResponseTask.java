/*
 * Fetches the current playing response of one remote player on a background thread and passes it
 * to a PlayingResponseCallback. doInBackground always returns an AsyncTaskResult holding either
 * the response from the inherited networkManager or the thrown exception. This lets onPostExecute
 * dereference the result without a null check. onPostExecute reports an exception through onError,
 * only logs a cancelled task, and otherwise hands the response to handlePlayingResponse. Its log
 * lines carry the name PlayingStateTask, which is the text to search for in logs.
 */
package com.jalrevik.android.app.service.player.remote.task.impl;

import android.content.Context;

import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.task.BaseAsyncTask;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.task.impl.callback.PlayingResponseCallback;
import com.jalrevik.control.api.common.type.PlayingResponse;

import java.util.concurrent.atomic.AtomicLong;

/**
 * </p>
 * This task gets a PlayingResponse
 * </p>
 */
public final class PlayingResponseTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<PlayingResponse>> {

	/**
	 * This counter is private to this class: the first task gets id "0" and the next "1",
	 * independent of the counters in the other task classes.
	 */
	private static AtomicLong ID = new AtomicLong();

	private PlayingResponseCallback playingResponseCallback;

	private String mediaPlayerUUID;

	private String id;

	public PlayingResponseTask(Context context, PlayingResponseCallback playingResponseCallback, String mediaPlayerUUID) {
		super(context);
		this.playingResponseCallback = playingResponseCallback;
		this.mediaPlayerUUID = mediaPlayerUUID;
		this.id = ID.getAndIncrement() + "";
	}

	public String getId() {
		return id;
	}

	@Override
	protected AsyncTaskResult<PlayingResponse> doInBackground(Void... params) {
		AsyncTaskResult<PlayingResponse> taskResult = null;

		long startTime = System.currentTimeMillis();
		try {
			PlayingResponse playingState = networkManager.getPlayingResponse(mediaPlayerUUID);
			taskResult = new AsyncTaskResult<PlayingResponse>(playingState);
		} catch (Exception e) {
			taskResult = new AsyncTaskResult<PlayingResponse>(e);
		} finally {
			if (!isCancelled()) {
				long endTime = System.currentTimeMillis();
				float time = (endTime - startTime) / 1000f;
				Log.i("Jalrevik-PlayerService", "PlayingStateTask.doInBackground [" + getId() + "] - total time (secs): " + time);
			}
		}
		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<PlayingResponse> taskResult) {
		super.onPostExecute(taskResult);

		// The result can be null even without an exception if getPlayingResponse returned null, so
		// DebugUtils is only called on a non-null value.
		Log.i("Jalrevik-PlayerService", "PlayingStateTask.onPostExecute [" + getId() + "] - taskResult.getException(): " + taskResult.getException() + 
				", taskResult.getResult(): " + ((taskResult.getResult() != null) ? DebugUtils.playingResponseAsString(taskResult.getResult()) : "null"));

		// Error takes precedence over cancellation, so a failed request is always reported to the
		// callback.
		if (taskResult.getException() != null) {
			Exception e = taskResult.getException();
			Log.e("Jalrevik-PlayerService", "PlayingStateTask.onPostExecute [" + getId() +
					"] - an error occurred trying to execute the get playing response task", e);
			playingResponseCallback.onError(e);
		} else if (isCancelled()) {
			Log.w("Jalrevik-PlayerService", "PlayingStateTask.onPostExecute [" + getId() + "] - is cancelled");
		} else {
			playingResponseCallback.handlePlayingResponse(taskResult.getResult());
		}
	}
}
