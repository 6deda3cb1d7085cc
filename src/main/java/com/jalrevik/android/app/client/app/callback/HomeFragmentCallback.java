/*
 * Declares a single refresh callback with no arguments and no result.
 */
package com.jalrevik.android.app.client.app.callback;

public interface HomeFragmentCallback {

	void refresh();
	
}
