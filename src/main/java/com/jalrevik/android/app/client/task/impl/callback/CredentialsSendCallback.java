/*
 * Callback that separates login success and registration success, each with a UserResponse, from
 * an error code with message.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.UserResponse;

public interface CredentialsSendCallback {

	void handleLoginSuccessful(UserResponse userResponse);

	void handleRegistrationSuccessful(UserResponse userResponse);

	void handleError(int errorCode, String errorMessage);

}
