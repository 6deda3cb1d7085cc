/*
 * Declares a single callback with no arguments and no result that an implementer runs when
 * notified.
 */
package com.jalrevik.android.app.client.app.callback;

public interface ChannelConfigActivityCallback {

	void handleChannelConfigFinish();
	
}
