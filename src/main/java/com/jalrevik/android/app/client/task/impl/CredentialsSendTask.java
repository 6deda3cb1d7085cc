/*
 * Sends a username, password and place name either to log in or to register, depending on which
 * constructor built the task. doInBackground calls login or register and always returns a non-null
 * AsyncTaskResult holding the UserResponse or the exception. onPostExecute sorts the outcome into
 * four paths: a generic toast, the fragment's handleError, a login success or a registration
 * success. All callbacks go through CredentialsSendCallback on the calling fragment.
 */
package com.jalrevik.android.app.client.task.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.JalrevikFragmentAsyncTask;
import com.jalrevik.android.app.client.task.impl.callback.CredentialsSendCallback;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.client.rest.JalrevikRestRequestException;
import com.jalrevik.control.api.common.type.UserResponse;

import java.util.concurrent.atomic.AtomicLong;

public final class CredentialsSendTask extends
		JalrevikFragmentAsyncTask<Void, Void, UserResponse> {

	private String username;
	private String password;
	private String placeName;
	private String emailAddress;
	/**
	 * Used only when registering; the login-only constructor passes false.
	 */
	private boolean marketingOptIn;
	/**
	 * Decides both which network call is made and which toast or success callback follows. It
	 * stays false unless the four-argument constructor sets it.
	 */
	private boolean isLoginOnly;

	private String id;

	private static AtomicLong ID = new AtomicLong();

	public CredentialsSendTask(Fragment fragment, String username,
			String password, String placeName) {

		// Delegates with a null email and no marketing opt-in. isLoginOnly is set afterwards
		// because the full constructor never assigns it, which leaves it false for registration.
		this(fragment, username, password, placeName, null, false);
		this.isLoginOnly = true;
	}

	public CredentialsSendTask(Fragment fragment, String username,
			String password, String placeName, String emailAddress,
			boolean marketingOptIn) {
		
		super(fragment);

		this.username = username;
		this.password = password;
		this.placeName = placeName;
		this.emailAddress = emailAddress;
		this.marketingOptIn = marketingOptIn;

		// Same per-class counter pattern as the other tasks: "0" for the first instance, then
		// incrementing.
		id = ID.getAndIncrement() + "";
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	protected AsyncTaskResult<UserResponse> doInBackground(
			Void... params) {

		AsyncTaskResult<UserResponse> taskResult = null;
		long startTime = System.currentTimeMillis();
		
		try {
			UserResponse userResponse;
			// Register additionally sends the email address and opt-in flag; login sends only the
			// three shared fields.
			if (isLoginOnly) {
				userResponse = networkManager.login(username, password, placeName);
			} else {
				userResponse = networkManager.register(username, password, placeName, emailAddress, marketingOptIn);
			}

			taskResult = new AsyncTaskResult<UserResponse>(userResponse);

		} catch (Exception e) {
			taskResult = new AsyncTaskResult<UserResponse>(e);

		} finally {
			// The timing is logged after either network call, successful or not, but not once the
			// task is cancelled.
			if (!this.isCancelled())
				Log.i(
						"Jalrevik-Client",
						"CredentialsSendTask.doInBackground [" + getId()
								+ "] - total time (secs): "
								+ ((System.currentTimeMillis() - startTime) / 1000F));
		}

		return taskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<UserResponse> taskResult) {

		super.onPostExecute(taskResult);

	    Log.i("Jalrevik-Client", "CredentialsSendTask.onPostExecute [" + getId()
                + "] - taskResult.getException(): " + taskResult.getException()
                + ", taskResult.getResult(): "
                + (taskResult.getResult() != null ? DebugUtils.userResponseAsString(taskResult.getResult()) : "null"));
	    
		// Stays null on success and for cancellation. It is set only when the task failed, which
		// later selects handleError over the success callbacks.
		Exception exception = null;
		// There are two kinds of failure. Any exception other than JalrevikRestRequestException
		// shows a generic toast and stops here. A JalrevikRestRequestException falls through to the
		// fragment's handleError.
		if (taskResult.getException() != null) {
			exception = taskResult.getException();

			// If the exception is not of type JalrevikRestRequestException, then
			// render an unexpected error message
			if (!(exception instanceof JalrevikRestRequestException)) {
				
				FragmentActivity activity = getFragmentActivity();
				// The login and register toasts use different strings so the user sees which
				// action failed.
				if (isLoginOnly) {

					Log.e(
							"Jalrevik-Client",
							"CredentialsSendTask.onPostExecute ["
									+ getId()
									+ "] - an error occurred trying to execute the login request",
							exception);

					ToastUtils.showToastShort(
							4,
							activity,
							activity.getString(R.string.cred_error_login_text));

				} else {

					Log.e(
							"Jalrevik-Client",
							"CredentialsSendTask.onPostExecute ["
									+ getId()
									+ "] - an error occurred trying to execute the register request",
							exception);

					ToastUtils.showToastShort(
							4,
							activity,
							activity.getString(R.string.cred_error_register_text));
				}
				
				return;
			}
		
		} else if (isCancelled()) {

			// Checked only when there was no exception. A failed and cancelled task still takes an
			// error path.
			Log.w("Jalrevik-Client", "CredentialsSendTask.onPostExecute ["
					+ getId() + "] - is cancelled");
			return;
		}

		// Reached either on success or with a JalrevikRestRequestException.
		Fragment fragment = getFragment();
		// Without a fragment, neither a REST error nor a success is shown to the user; only this
		// warning is logged.
		if (fragment == null) {
			Log.w(
					"Jalrevik-Client",
					"CredentialsSendTask.onPostExecute [" + getId()
							+ "] - calling fragment is null");
		} else {

			if (fragment instanceof CredentialsSendCallback) {

				if (exception != null) {
					// Only a JalrevikRestRequestException gets here, because every other exception
					// returned above.
					JalrevikRestRequestException restReqEx = (JalrevikRestRequestException) exception;
					((CredentialsSendCallback) fragment).handleError(restReqEx.getErrorCode(), restReqEx.getMessage());

				} else {
				    
				    // On success the response is passed unchecked, so a null UserResponse from the
				    // network call reaches the fragment as null.
				    UserResponse userResponse = taskResult.getResult();
				    if (isLoginOnly) {
				        ((CredentialsSendCallback) fragment).handleLoginSuccessful(userResponse);
				    } else {
				        ((CredentialsSendCallback) fragment).handleRegistrationSuccessful(userResponse);
				    }
				}

			} else {
			    // Any fragment that starts this task must implement CredentialsSendCallback.
			    // Otherwise this throws on the UI thread.
			    throw new ClassCastException(fragment + " is not an instance of "
                    + CredentialsSendCallback.class.getSimpleName());
			}
		}
	}

}
