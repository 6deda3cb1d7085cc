/*
 * Callback whose single no-argument method signals a channel removal.
 */
package com.jalrevik.android.app.client.task.impl.callback;

public interface ChannelRemoveCallback {

	void handleChannelRemove();

}
