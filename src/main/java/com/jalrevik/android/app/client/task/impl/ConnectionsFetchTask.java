/*
 * Fetches the current connections as a ShiftingResponse off the UI thread and delivers them to the
 * calling fragment through ConnectionsFetchCallback. Unlike the create and remove tasks,
 * doInBackground returns a non-null AsyncTaskResult on both paths, holding either the response or
 * the caught exception. That is why onPostExecute reads it without a null check. Failures become a
 * toast on the fragment's activity, cancellation is only logged, and every log line carries a
 * per-instance id from a class-wide counter.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.ConnectionsFetchCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.ShiftingResponse;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class ConnectionsFetchTask extends
		JalrevikFragmentAsyncTask<Void, Void, ShiftingResponse> {

	private String id;

	private static AtomicLong ID = new AtomicLong();

	public ConnectionsFetchTask(Fragment fragment) {

		super(fragment);

		// The first fetch task gets "0" and each later one the next number. The counter is
		// separate from those of the other task classes.
		id = ID.getAndIncrement() + "";
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	protected AsyncTaskResult<ShiftingResponse> doInBackground(
			Void... params) {

		Log.i(
				"Jalrevik-Client",
				"ConnectionsFetchTask.doInBackground [" + getId()
						+ "] - params: "
						+ (params != null ? Arrays.asList(params) : "null"));

		AsyncTaskResult<ShiftingResponse> taskResult = null;
		long startTime = System.currentTimeMillis();
		
		try {
			ShiftingResponse shiftingResponse = networkManager.getConnections();
			// Wrapped even when getConnections returns null, so the caller always receives a
			// result object.
			taskResult = new AsyncTaskResult<ShiftingResponse>(shiftingResponse);

		} catch (Exception e) {
			// Any exception, checked or runtime, is captured here rather than escaping the
			// background thread.
			taskResult = new AsyncTaskResult<ShiftingResponse>(e);

		} finally {
			if (!this.isCancelled())
				Log.i(
						"Jalrevik-Client",
						"ConnectionsFetchTask.doInBackground [" + getId()
								+ "] - total time (secs): "
								+ ((System.currentTimeMillis() - startTime) / 1000F));
		}

		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<ShiftingResponse> taskResult) {

		super.onPostExecute(taskResult);

		// The response is formatted through DebugUtils only when present; a null result logs as
		// "null".
		Log.i("Jalrevik-Client", "ConnectionsFetchTask.onPostExecute [" + getId()
				+ "] - taskResult.getException(): " + taskResult.getException()
				+ ", taskResult.getResult(): "
				+ (taskResult.getResult() != null ? DebugUtils.shiftingResponseAsString(taskResult.getResult()) : "null"));

		// An error takes priority over cancellation and success, so a failed fetch never reaches
		// the fragment callback.
		if (taskResult.getException() != null) {

			// Log the exception
			Log.e(
					"Jalrevik-Client",
					"ConnectionsFetchTask.onPostExecute ["
							+ getId()
							+ "] - an error occurred trying to execute the fetch connections task",
					taskResult.getException());

			FragmentActivity activity = getFragmentActivity();
			ToastUtils.showToastShort(
					4,
					activity,
					activity.getString(R.string.connections_error_fetching_text));

		} else if (isCancelled()) {

			Log.w("Jalrevik-Client", "ConnectionsFetchTask.onPostExecute ["
					+ getId() + "] - is cancelled");

		} else {

			// getFragment can return null. In that case the fetched data is dropped with only a
			// warning.
			Fragment fragment = getFragment();
			if (fragment == null) {
				Log.w(
						"Jalrevik-Client",
						"ConnectionsFetchTask.onPostExecute [" + getId()
								+ "] - calling fragment is null");
			} else {

				// The response is passed as-is, so the fragment must cope with a null
				// ShiftingResponse if getConnections returned one.
				if (fragment instanceof ConnectionsFetchCallback) {
					
                    ((ConnectionsFetchCallback) fragment).updateConnections(taskResult.getResult());
                    
				} else {
					
					throw new ClassCastException(fragment + " is not an instance of "
						+ ConnectionsFetchCallback.class.getSimpleName());					
					
				}
			}
		}
	}
}
