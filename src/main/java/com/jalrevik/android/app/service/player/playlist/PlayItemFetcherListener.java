/*
 * Receives a fetcher's results: the first page with the folder's total item count, later pages
 * without it, an empty-page signal, or a browse error.
 */
package com.jalrevik.android.app.service.player.playlist;

import com.jalrevik.android.app.common.type.PlayItem;

import java.util.List;

public interface PlayItemFetcherListener {

    public void onFirstPlayItems(List<PlayItem> playItems, int startItemIndex, int finishItemIndex, int totalItemCount);
    
    public void onNextPlayItems(List<PlayItem> playItems, int startItemIndex, int finishItemIndex);

    public void onNoPlayItemsAvailable();
    
    public void onError(Exception e);
    
}
