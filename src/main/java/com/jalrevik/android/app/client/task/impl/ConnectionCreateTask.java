/*
 * Creates one connection on a background thread, then reports the outcome on the UI thread. The
 * inherited networkManager does the network call. A normal return leaves the result null, and
 * onPostExecute reads that null as success. On success it hands the stored postShiftState back to
 * the host activity, which must implement ConnectionCreateCallback. A failure is wrapped in an
 * AsyncTaskResult and shown as a toast. Each instance takes a sequential id from a class-wide
 * counter and tags every log line with it.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HomeActivityCallback;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.ConnectionCreateCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class ConnectionCreateTask extends
		JalrevikFragmentAsyncTask<Void, Void, Void> {

	private String id;
	private String sourceDomainId;
	private String mediaSourceUUID;
	private String userName;
	private String targetDomainId;

	/**
	 * Not used during the network call; it is passed back unchanged to handleConnectionCreated
	 * once creation succeeds.
	 */
	private HomeActivityCallback.MEDIA_DEVICE_POST_SHIFT_STATE postShiftState;

	/**
	 * Static and atomic, so every task of this class gets a distinct id even if built on different
	 * threads. Other task classes keep their own counters, so ids can repeat across classes.
	 */
	private static AtomicLong ID = new AtomicLong();

	public ConnectionCreateTask(FragmentActivity fragmentActivity,
			String sourceDomainId, String mediaSourceUUID, String userName,
			String targetDomainId,
			HomeActivityCallback.MEDIA_DEVICE_POST_SHIFT_STATE postShiftState) {
		
		super(fragmentActivity);

		this.sourceDomainId = sourceDomainId;
		this.mediaSourceUUID = mediaSourceUUID;
		this.userName = userName;
		this.targetDomainId = targetDomainId;
		this.postShiftState = postShiftState;

		// getAndIncrement returns the value before incrementing, so the first task of this class
		// gets "0", the next "1", and so on.
		id = ID.getAndIncrement() + "";
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(Void... params) {

		Log.i(
				"Jalrevik-Client",
				"ConnectionCreateTask.doInBackground [" + getId()
						+ "] - params: "
						+ (params != null ? Arrays.asList(params) : "null"));

		// Stays null when createConnection returns normally, because this task has no payload.
		// onPostExecute depends on that null to mean success.
		AsyncTaskResult<Void> taskResult = null;
		long startTime = System.currentTimeMillis();
		
		try {
			networkManager.createConnection(sourceDomainId, mediaSourceUUID,
					userName, targetDomainId);

		} catch (Exception e) {
			taskResult = new AsyncTaskResult<Void>(e);

		} finally {
			// The finally block logs the elapsed time whether or not an exception was thrown,
			// converted to seconds (1500 ms logs as 1.5). Nothing is logged once the task is
			// cancelled.
			if (!this.isCancelled())
				Log.i(
						"Jalrevik-Client",
						"ConnectionCreateTask.doInBackground [" + getId()
								+ "] - total time (secs): "
								+ ((System.currentTimeMillis() - startTime) / 1000F));
		}

		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> taskResult) {

		super.onPostExecute(taskResult);

		Log.i("Jalrevik-Client", "ConnectionCreateTask.onPostExecute [" + getId()
				+ "] - taskResult: " + taskResult);

		// The null check is required because success produces a null result, not an empty
		// AsyncTaskResult.
		if (taskResult != null && taskResult.getException() != null) {

			Log.e(
					"Jalrevik-Client",
					"ConnectionCreateTask.onPostExecute ["
							+ getId()
							+ "] - an error occurred trying to execute the create connection task",
					taskResult.getException());

			FragmentActivity activity = getFragmentActivity();
			ToastUtils.showToastShort(
					4,
					activity,
					activity.getString(R.string.home_connection_error_creating_text));

		} else if (isCancelled()) {

			// Checked only after the error branch, so a task that failed and was also cancelled
			// still shows the error toast.
			Log.w("Jalrevik-Client", "ConnectionCreateTask.onPostExecute ["
					+ getId() + "] - is cancelled");

		} else {

			FragmentActivity fragmentActivity = getFragmentActivity();
			if (fragmentActivity == null) {
				Log.w(
						"Jalrevik-Client",
						"ConnectionCreateTask.onPostExecute ["
								+ getId()
								+ "] - calling fragment activity is null");
			} else {

				// The host activity must implement ConnectionCreateCallback. Otherwise a
				// ClassCastException is thrown on the UI thread instead of being silently ignored.
				if (fragmentActivity instanceof ConnectionCreateCallback) {
					((ConnectionCreateCallback) fragmentActivity)
							.handleConnectionCreated(postShiftState);
				} else {
					throw new ClassCastException(fragmentActivity
							+ " is not an instance of "
							+ ConnectionCreateCallback.class.getSimpleName());

				}
			}
		}

	}

}
