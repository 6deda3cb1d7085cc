/*
 * Wraps an Android AsyncTask so that its completion, cancellation and progress callbacks reach the
 * UI thread of the activity attached at that moment, not the one present when the task began. The
 * constructor finds or adds an AsyncTaskFragment. The inner WrappedAsyncTask forwards each result
 * callback through that fragment's run method, which defers it while no activity is attached.
 * Subclasses supply doInBackground and getId and override the protected hooks.
 */
package com.jalrevik.android.app.client.task;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseFragmentAsyncTask<Params, Progress, Result> {

	private AsyncTaskFragment asyncTaskFragment;

	protected String simpleClassName = getClass().getSimpleName();

	private WrappedAsyncTask internalAsyncTask;

	private String tag;

	protected BaseFragmentAsyncTask(FragmentActivity fragmentActivity) {

		FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

		// Tasks reuse the fragment registered under this tag when the fragment manager already
		// holds one, so their deferred callbacks share one queue.
		asyncTaskFragment = (AsyncTaskFragment)fragmentManager.findFragmentByTag(AsyncTaskFragment.TAG);

		if (asyncTaskFragment == null) {

			asyncTaskFragment = AsyncTaskFragment.newInstance();

			FragmentTransaction trans = fragmentManager.beginTransaction();
		    trans.add(asyncTaskFragment, AsyncTaskFragment.TAG);
		    // Allows the commit after the activity's state has been saved, where a plain commit
		    // would throw; the add itself still happens asynchronously.
		    trans.commitAllowingStateLoss();

		}

		internalAsyncTask = new WrappedAsyncTask();

	}

	protected BaseFragmentAsyncTask(Fragment fragment) {

		this(fragment.getActivity());

		// Only the fragment's tag is kept, not the fragment, so getFragment can look up the
		// current instance after recreation; a fragment without a tag makes getFragment return
		// null.
		tag = fragment.getTag();

	}

	public FragmentActivity getFragmentActivity() {

		return asyncTaskFragment.getActivity();

	}

	public Fragment getFragment() {

		FragmentActivity activity;

		Fragment result = null;

		// Returns null when no tag was stored or the shared fragment is not currently attached to
		// an activity.
		if (tag != null &&
			(activity = getFragmentActivity()) != null) {

			FragmentManager fragmentManager = activity.getSupportFragmentManager();

			result = fragmentManager.findFragmentByTag(tag);

		}

		return result;

	}

	public abstract String getId();

	public final boolean cancel(boolean mayInterruptIfRunning) {

		return internalAsyncTask.cancel(mayInterruptIfRunning);

	}

	public final BaseFragmentAsyncTask<Params, Progress, Result> execute(Params... params) {

		internalAsyncTask.execute(params);

		return this;

	}

	public final BaseFragmentAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {

		internalAsyncTask.executeOnExecutor(executor, params);

		return this;

	}

	public final AsyncTaskResult<Result> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {

		return internalAsyncTask.get(timeout, unit);

	}

	public final AsyncTaskResult<Result> get() throws InterruptedException, ExecutionException {

		return internalAsyncTask.get();

	}

	public final AsyncTask.Status getStatus() {

		return internalAsyncTask.getStatus();

	}

	public final boolean isCancelled() {

		return internalAsyncTask.isCancelled();

	}

	public final boolean isFinished() {

		// A cancelled task counts as finished even while doInBackground may still be running.
		return internalAsyncTask.getStatus() == AsyncTask.Status.FINISHED ||
				internalAsyncTask.isCancelled();

	}

	protected void onCancelled(AsyncTaskResult<Result> taskResult) {

		Log.w("Jalrevik-Client", "BaseFragmentAsyncTask.onCancelled [" + simpleClassName + "|" + getId() + "] - taskResult: " + taskResult);

		// Chains to the no-argument form, so subclasses overriding only onCancelled() are still
		// notified.
		onCancelled();

	}

	protected void onCancelled() {

		Log.w("Jalrevik-Client", "BaseFragmentAsyncTask.onCancelled [" + simpleClassName + "|" + getId() + "]");

	}

	protected void onPreExecute() {
	}

	protected void onPostExecute(final AsyncTaskResult<Result> taskResult) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected abstract AsyncTaskResult<Result> doInBackground(Params... params);

	private class WrappedAsyncTask extends AsyncTask<Params, Progress, AsyncTaskResult<Result>> {

		protected AsyncTaskResult<Result> doInBackground(Params... params) {

			return BaseFragmentAsyncTask.this.doInBackground(params);

		}

		protected void onCancelled(final AsyncTaskResult<Result> taskResult) {

			// Posting through the fragment runs the hook on the UI thread, or holds it until an
			// activity attaches, so the hook sees an attached activity when it runs.
			asyncTaskFragment.run(new Runnable() {

				@Override
				public void run() {

					BaseFragmentAsyncTask.this.onCancelled(taskResult);

				}

			});

		}

		protected void onCancelled() {

			asyncTaskFragment.run(new Runnable() {

				@Override
				public void run() {

					BaseFragmentAsyncTask.this.onCancelled();

				}

			});

		}

		protected void onPostExecute(final AsyncTaskResult<Result> taskResult) {

			asyncTaskFragment.run(new Runnable() {

				@Override
				public void run() {

					BaseFragmentAsyncTask.this.onPostExecute(taskResult);

				}

			});

		}

		protected void onPreExecute() {

			// Called directly rather than through the fragment, so it runs synchronously on the
			// thread that calls execute, before doInBackground starts.
			BaseFragmentAsyncTask.this.onPreExecute();

		}

		protected void onProgressUpdate(final Progress... values) {

			asyncTaskFragment.run(new Runnable() {

				@Override
				public void run() {

					BaseFragmentAsyncTask.this.onProgressUpdate(values);

				}

			});

		}

	}

}
