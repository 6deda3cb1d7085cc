/*
 * Receives player state changes (playing, paused, stopped, transitioning, no media) and exposes a
 * player UUID.
 */
package com.jalrevik.android.app.common.player;

public interface MediaPlayerEventListener {

	public String getMediaPlayerUUID();
	
	public void onStatePlaying();
	
	public void onStatePaused();
	
	public void onStateStopped();
	
	public void onStateTransitioning();
	
	public void onStateNoMedia();
	
}
