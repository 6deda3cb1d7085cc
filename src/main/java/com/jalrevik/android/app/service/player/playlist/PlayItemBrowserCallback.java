/*
 * Receives the outcome of one browse task: either the response it returned or the exception it
 * raised.
 */
package com.jalrevik.android.app.service.player.playlist;

import com.jalrevik.android.app.common.type.BrowseResponse;

public interface PlayItemBrowserCallback {
    public void onBrowseResponse(BrowseResponse browseResponse);
    public void onError(Exception e);
}
