/*
 * Callback that receives a BrowseResponse to update browsed media items.
 */
package com.jalrevik.android.app.client.task.impl.callback;

import com.jalrevik.android.app.common.type.BrowseResponse;

public interface MediaBrowserCallback {

	void updateItems(BrowseResponse browseResponse);

}
