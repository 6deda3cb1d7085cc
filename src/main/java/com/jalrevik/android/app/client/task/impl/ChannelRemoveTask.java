/*
 * Removes one channel through the network manager on a background thread and tells the originating
 * fragment when it is done. A null result signals success, because doInBackground only builds an
 * AsyncTaskResult when removeChannel throws. onPostExecute treats null or an exception-free result
 * as success and calls ChannelRemoveCallback on the fragment; otherwise it shows an error toast.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.ChannelRemoveCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.ChannelMetadata;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class ChannelRemoveTask extends JalrevikFragmentAsyncTask<Void, Void, Void> {

	/**
	 * This counter is separate from the install task's, so remove task ids also start at 0 and can
	 * repeat ids used by install tasks.
	 */
	private static AtomicLong ID = new AtomicLong();

	private String id;

	private ChannelMetadata channelMetadata;

	public ChannelRemoveTask(Fragment fragment, ChannelMetadata channelMetadata) {

		super(fragment);

		this.channelMetadata = channelMetadata;

		this.id = "" + ID.getAndIncrement();

	}

	public String getId() {

		return id;

	}

	protected AsyncTaskResult<Void> doInBackground(Void... params) {

		// ---------------------------------------------------------------------
		//
		// U S E F U L   D E V E L O P M E N T   C O M M E N T
		//
		// ---------------------------------------------------------------------
		// - This method takes place on a background thread
		// ---------------------------------------------------------------------

		Log.i("Jalrevik-Client", "ChannelRemoveTask.doInBackground [" + getId() + "] - params: " + (params != null ? Arrays.asList(params) : "null"));

		// Left null on success; onPostExecute reads null as success, so any non-null value here
		// carries an exception.
		AsyncTaskResult<Void> taskResult = null;

		long startTime = System.currentTimeMillis();

		try {

			networkManager.removeChannel(channelMetadata);

		} catch (Exception e) {

			taskResult = new AsyncTaskResult<Void>(e);

		} finally {

			if (!isCancelled()) {

				// Elapsed time is logged in seconds, so 1200 ms logs as 1.2; the log is skipped
				// once the task is cancelled.
				Log.i("Jalrevik-Client", "ChannelRemoveTask.doInBackground [" + getId() + "] - total time (secs): " + ((System.currentTimeMillis() - startTime) / 1000.0f));

			}

		}

		return taskResult;

	}

	protected void onPostExecute(final AsyncTaskResult<Void> taskResult) {

		// ---------------------------------------------------------------------
		//
		// U S E F U L   D E V E L O P M E N T   C O M M E N T
		//
		// ---------------------------------------------------------------------
		// - This method does not necessarily take place on a background thread
		// ---------------------------------------------------------------------

		super.onPostExecute(taskResult);

		Log.i("Jalrevik-Client", "ChannelRemoveTask.onPostExecute [" + getId() + "] - taskResult: " + taskResult);

		if (taskResult == null ||
			taskResult.getException() == null) {

			// Cancellation may arrive after the result was queued on the task fragment, so it is
			// checked again before notifying.
			if (isCancelled()) {

				Log.w("Jalrevik-Client", "ChannelRemoveTask.onPostExecute [" + getId() + "] - is cancelled");

			} else {

				Fragment fragment = getFragment();

				if (fragment == null) {

					Log.w("Jalrevik-Client", "ChannelRemoveTask.onPostExecute [" + getId() + "] - calling fragment is null");

				} else {

					if (fragment instanceof ChannelRemoveCallback) {

						ChannelRemoveCallback channelRemoveCallback = (ChannelRemoveCallback)fragment;

						// No data is passed; the callback only learns that the removal finished
						// without an exception.
						channelRemoveCallback.handleChannelRemove();

					} else {

						throw new ClassCastException(fragment + " is not an instance of ChannelRemoveCallback");

					}

				}

			}

		} else {

			Log.e("Jalrevik-Client", "ChannelRemoveTask.onPostExecute [" + getId() + "] - an error occurred trying to execute the remove channel task", taskResult.getException());

			// The activity attached when the result is delivered resolves the error message and
			// hosts the toast.
			FragmentActivity activity = getFragmentActivity();
			ToastUtils.showToastShort(4, activity, activity.getString(R.string.selector_channel_error_removing_text));

		}

	}

}
