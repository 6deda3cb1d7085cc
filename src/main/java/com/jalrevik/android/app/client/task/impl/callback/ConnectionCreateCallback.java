/*
 * Callback that receives HomeActivityCallback's media-device post-shift state enum once a
 * connection is created.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.android.app.client.app.callback.HomeActivityCallback;

public interface ConnectionCreateCallback {

	void handleConnectionCreated(HomeActivityCallback.MEDIA_DEVICE_POST_SHIFT_STATE postShiftPlayerState);

}
