package com.jalrevik.android.app.common.player.buffer;

/**
 * Callback interface for the fill remote cache task.
 */
public interface FillRemoteCacheCallback {

	/**
	 * Called before the prefetch starts.
	 */
	public void onStartReadingBytes();
	
	/**
	 * Not called if the task was cancelled.
	 */
	public void onStopReadingBytes();
	
}
