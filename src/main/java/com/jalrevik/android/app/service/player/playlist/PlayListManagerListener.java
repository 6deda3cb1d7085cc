/*
 * Callbacks PlayListManager uses to report the first playable item, an empty result, or a fetch
 * error.
 */
package com.jalrevik.android.app.service.player.playlist;

import com.jalrevik.android.app.common.type.PlayItem;

public interface PlayListManagerListener {
    void onFirstPlayItemAvailable(PlayItem playItem);

    void onNoPlayItemsAvailable();

    void onError(Exception e);
}
