/*
 * Callback with a success path carrying a UserResponse and an error path carrying a code and
 * message.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.control.api.common.type.UserResponse;

public interface RegisterUnregisteredJalrevikMasterCallback {

	void handleRegistrationSuccessful(UserResponse userResponse);

	void handleError(int errorCode, String errorMessage);

}
