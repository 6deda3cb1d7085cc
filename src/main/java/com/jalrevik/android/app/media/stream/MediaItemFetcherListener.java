/*
 * Callbacks from the fetcher: first item queued, browsing finished, or none.
 */
package com.jalrevik.android.app.media.stream;

public interface MediaItemFetcherListener {
	public void onFirstMediaItemAvailable();
	
	public void onAllMediaItemsAvailable();
	
	public void onNoMediaItemsAvailable();
}
