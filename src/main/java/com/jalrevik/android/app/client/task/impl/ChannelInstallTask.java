/*
 * Installs one channel on a background thread through the network manager and reports the response
 * to the originating fragment. doInBackground wraps either the ChannelsResponse or the thrown
 * exception in an AsyncTaskResult. onPostExecute, delivered via the retained task fragment, hides
 * progress. It then hands a successful result to the fragment if that fragment implements
 * ChannelInstallCallback, or shows an error toast on failure.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.ChannelInstallCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.ChannelsResponse;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class ChannelInstallTask extends JalrevikFragmentAsyncTask<Void, Void, ChannelsResponse> {

	/**
	 * Shared by all install tasks in the process; each new task takes the next value, so ids read
	 * 0, 1, 2 in creation order.
	 */
	private static AtomicLong ID = new AtomicLong();

	private String id;

	private ChannelMetadata channelMetadata;

	public ChannelInstallTask(Fragment fragment, ChannelMetadata channelMetadata) {

		super(fragment);

		this.channelMetadata = channelMetadata;

		this.id = "" + ID.getAndIncrement();

	}

	public String getId() {

		return id;

	}

	protected AsyncTaskResult<ChannelsResponse> doInBackground(Void... params) {

		// ---------------------------------------------------------------------
		//
		// U S E F U L   D E V E L O P M E N T   C O M M E N T
		//
		// ---------------------------------------------------------------------
		// - This method takes place on a background thread
		// ---------------------------------------------------------------------

		Log.i("Jalrevik-Client", "ChannelInstallTask.doInBackground [" + getId() + "] - params: " + (params != null ? Arrays.asList(params) : "null"));

		AsyncTaskResult<ChannelsResponse> taskResult;

		long startTime = System.currentTimeMillis();

		try {

			taskResult = new AsyncTaskResult<ChannelsResponse>(networkManager.installChannel(channelMetadata));

		} catch (Exception e) {

			// The exception is captured rather than thrown so it reaches onPostExecute on the UI
			// thread instead of ending the worker.
			taskResult = new AsyncTaskResult<ChannelsResponse>(e);

		} finally {

			if (!isCancelled()) {

				// Elapsed milliseconds are divided by 1000.0f, so 2500 ms logs as 2.5; the log is
				// skipped when the task was cancelled.
				Log.i("Jalrevik-Client", "ChannelInstallTask.doInBackground [" + getId() + "] - total time (secs): " + ((System.currentTimeMillis() - startTime) / 1000.0f));

			}

		}

		return taskResult;

	}

	protected void onPostExecute(final AsyncTaskResult<ChannelsResponse> taskResult) {

		// ---------------------------------------------------------------------
		//
		// U S E F U L   D E V E L O P M E N T   C O M M E N T
		//
		// ---------------------------------------------------------------------
		// - This method does not necessarily take place on a background thread
		// ---------------------------------------------------------------------

		super.onPostExecute(taskResult);

		Log.i("Jalrevik-Client", "ChannelInstallTask.onPostExecute [" + getId() + "] - taskResult.getException(): " + taskResult.getException() + ", taskResult.getResult(): " + (taskResult.getResult() != null ? taskResult.getResult() : "null"));

		if (taskResult == null ||
			taskResult.getException() == null) {

			// Cancellation can be requested after the result was queued on the task fragment for
			// delivery, so it is checked again here and the callback skipped.
			if (isCancelled()) {

				Log.w("Jalrevik-Client", "ChannelInstallTask.onPostExecute [" + getId() + "] - is cancelled");

			} else {

				// The fragment is looked up by tag at delivery time, so a recreated fragment
				// receives the result and a removed one yields null.
				Fragment fragment = getFragment();

				if (fragment == null) {

					Log.w("Jalrevik-Client", "ChannelInstallTask.onPostExecute [" + getId() + "] - calling fragment is null");

				} else {

					if (fragment instanceof ChannelInstallCallback) {

						ChannelInstallCallback channelInstallCallback = (ChannelInstallCallback)fragment;

						channelInstallCallback.handleChannelInstall(channelMetadata, taskResult.getResult());


					} else {

						// Throws on the UI thread rather than silently dropping the result when
						// the fragment lacks the callback interface.
						throw new ClassCastException(fragment + " is not an instance of ChannelInstallCallback");

					}

				}

			}

		} else {

			Log.e("Jalrevik-Client", "ChannelInstallTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the install channel task", taskResult.getException());

			// The activity attached when the result is delivered resolves the error string and
			// hosts the toast.
			FragmentActivity activity = getFragmentActivity();
			ToastUtils.showToastShort(4, activity, activity.getString(R.string.selector_channel_error_installing_text));

		}

	}

}
