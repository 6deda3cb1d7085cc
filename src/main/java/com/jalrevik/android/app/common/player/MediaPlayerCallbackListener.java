/*
 * Notifications a player sends back to the UI side after setup, reset, finish, volume, pause,
 * resume, seek and item changes.
 */
package com.jalrevik.android.app.common.player;

import com.jalrevik.android.app.common.type.PlayItem;

public interface MediaPlayerCallbackListener {
	
	public void onSetupPlayItem(PlayItem playItem, boolean isPlayAutomatically);
	public void onResetPlayItem();
	public void onFinishPlayItem(PlayItem playItem);
	/**
	 * Carries whether the play item should be refreshed automatically, along with the item, a
	 * message and the exception.
	 */
	public void onError(boolean isRefreshPlayItemAutomatically, PlayItem playItem, String error, Exception e);
	public void onVolumeUp();
	public void onVolumeDown();
	public void onPausePlayBack();
	public void onResumePlayBack();
	public void onFfPlayBack(int seconds);
	public void onRewPlayBack(int seconds);
	public void onPreviousPlayItem();
	public void onNextPlayItem();
	
}
