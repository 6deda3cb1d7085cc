package com.jalrevik.android.app.service.player.remote.task;

import android.content.Context;

import com.jalrevik.android.app.common.task.BaseAsyncTask;
import com.jalrevik.android.app.service.player.remote.RemoteMediaPlayerProxy.MediaPlayerTaskCallback;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base for remote media commands; it holds the callback that reports each command's outcome.
 */
public abstract class MediaAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

	protected static final int MAX_DELAY = 5000;

	private static AtomicLong ID = new AtomicLong();

	protected MediaPlayerTaskCallback mediaPlayerTaskCallback;

	protected String id;

	protected MediaAsyncTask(Context context, MediaPlayerTaskCallback mediaPlayerTaskCallback) {
		super(context);
		this.mediaPlayerTaskCallback = mediaPlayerTaskCallback;
		// One static counter serves all subclasses, so ids start at "0" and never repeat within
		// the process.
		this.id = ID.getAndIncrement() + "";
	}

	public String getId() {
		return id;
	}

	/**
	 * A task cancelled by a player event still ends in onPostExecute, which reports its failure and
	 * otherwise only logs the cancel (AsyncTask calls onCancelled instead for a cancelled task).
	 */
	@Override
	protected void onCancelled(Result result) {
		onPostExecute(result);
	}
}
