/*
 * Implemented by BaseMediaPlayerImpl, whose media button listener calls isPlayingBack to choose
 * between pause and resume.
 */
package com.jalrevik.android.app.common.player;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;

/**
 * Controls the UI sends to a player. Every call may throw JalrevikMediaPlayerException, including
 * the query methods.
 */
public interface MediaPlayerControlsListener {

	/**
	 * BaseMediaPlayerImpl does not redeclare this one, so its concrete subclasses must supply it.
	 */
	public boolean isSettingUp() throws JalrevikMediaPlayerException;
	
	public void setupPlayItem(PlayItem playItem, boolean autoStart) throws JalrevikMediaPlayerException;
	
	public void resetPlayItem() throws JalrevikMediaPlayerException;
	
	public void volumeUp() throws JalrevikMediaPlayerException;
	
	public void volumeDown() throws JalrevikMediaPlayerException;
	
	public void pausePlayBack() throws JalrevikMediaPlayerException;
	
	public void resumePlayBack() throws JalrevikMediaPlayerException;
	
	/**
	 * The parameter is named amount here and seconds in BaseMediaPlayerImpl's declaration.
	 */
	public void ffPlayBack(int amount) throws JalrevikMediaPlayerException;
	
	public void rewPlayBack(int amount) throws JalrevikMediaPlayerException;

	public int getCurrentPosition() throws JalrevikMediaPlayerException;
	
	public int getDuration() throws JalrevikMediaPlayerException;
	
	public boolean isPlayingBack() throws JalrevikMediaPlayerException;
	
	public int getBufferPercentage() throws JalrevikMediaPlayerException;
	
	public void previousPlayItem() throws JalrevikMediaPlayerException;
	
	public void nextPlayItem() throws JalrevikMediaPlayerException;
	
}
