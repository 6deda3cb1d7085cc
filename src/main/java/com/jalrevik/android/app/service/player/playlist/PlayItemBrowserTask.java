/*
 * Runs one browse request off the main thread through the inherited networkManager and hands the
 * outcome to a PlayItemBrowserCallback. doInBackground wraps either the response or the exception
 * in an AsyncTaskResult. onPostExecute then routes an exception to onError and a response to
 * onBrowseResponse, unless the task was cancelled. Each instance serves a single request, whose
 * range is exposed so a caller can tell whether a running task already covers a wanted range.
 */
package com.jalrevik.android.app.service.player.playlist;

import android.content.Context;

import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.task.BaseAsyncTask;
import com.jalrevik.android.app.common.type.BrowseRequest;
import com.jalrevik.android.app.common.type.BrowseResponse;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class PlayItemBrowserTask extends BaseAsyncTask<Void, Void, AsyncTaskResult<BrowseResponse>> {

	/**
	 * Shared by every instance, so ids keep rising across all tasks in the process and can be told
	 * apart in the logs.
	 */
	private static AtomicLong ID = new AtomicLong();

	private String id;
	private BrowseRequest browseRequest;
	private PlayItemBrowserCallback playItemBrowserCallback;
	
	// -------------------------------------------------------------------------
	// public constructors
	// -------------------------------------------------------------------------
	public PlayItemBrowserTask(Context context, PlayItemBrowserCallback playItemBrowserCallback, BrowseRequest browseRequest) {
		super(context);
		
		this.playItemBrowserCallback = playItemBrowserCallback;
		
		this.browseRequest = browseRequest;
		
		// The first task created gets "0", the next "1", and so on.
		this.id = "" + ID.getAndIncrement();
		
	}
	// -------------------------------------------------------------------------
	// public methods
	// -------------------------------------------------------------------------
	public String getBrowseRequestObjectId() {
		return browseRequest.getObjectId();
	}

	public int getBrowseRequestStartPos() {
		return browseRequest.getStartPos();
	}
	
	public int getBrowseRequestFinishPos() {
		return browseRequest.getFinishPos();
	}
	
	public String getId() {
		return id;
	}
	// -------------------------------------------------------------------------
	// BaseAsyncTask methods
	// -------------------------------------------------------------------------
	@Override
	protected AsyncTaskResult<BrowseResponse> doInBackground(Void... browseRequest) {
		AsyncTaskResult<BrowseResponse> taskResult = null;

		long startTime = System.currentTimeMillis();
		try {
			
			BrowseResponse response = networkManager.browse(this.browseRequest);
			
			taskResult = new AsyncTaskResult<BrowseResponse>(response);
			
		} catch (Exception e) {
			
			// Any exception becomes the result, so doInBackground itself never throws and
			// onPostExecute always gets a non-null result object.
			taskResult = new AsyncTaskResult<BrowseResponse>(e);
			
		} finally {
			if (!isCancelled()) {
				// Elapsed time is printed in seconds, so a browse taking 2500 ms logs 2.5.
				Log.i("Jalrevik-PlayerService", "PlayItemBrowserTask.doInBackground [" + getId() + "] - total time (secs): " + ((System.currentTimeMillis()-startTime)/1000F));
			}
		}
		
		return taskResult;
		
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<BrowseResponse> taskResult) {
		super.onPostExecute(taskResult);
		
		Log.i("Jalrevik-PlayerService", "PlayItemBrowserTask.onPostExecute [" + getId()
				+ "] - taskResult.getException(): "+taskResult.getException()+", taskResult.getResult(): "+taskResult.getResult());

		// The error branch calls onError without checking cancellation; only the success branch
		// below skips its callback when cancelled.
		if (taskResult.getException() != null) {
			Exception e = taskResult.getException();

			Log.e("Jalrevik-PlayerService", "PlayItemBrowserTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the play item browser task", e);
			
			playItemBrowserCallback.onError(e);
			
		} else {

			if (isCancelled()) {
				Log.w("Jalrevik-PlayerService", "PlayItemBrowserTask.onPostExecute [" + getId() + "] - is cancelled");
			} else {
				
				// Delivered on the thread onPostExecute runs on, which the callback's synchronized
				// methods then serialize against fetches.
				playItemBrowserCallback.onBrowseResponse(taskResult.getResult());
			}
		}
	}
}
