/*
 * Declares the contract of a media player that plays Item objects. It covers registering and
 * clearing two listeners (item-level and manager-level events), starting and finishing a session
 * and a service, playback and navigation, and status queries. Every operation except the listener
 * methods may throw MediaPlayerException.
 */
package com.jalrevik.android.app.media;

import com.jalrevik.android.rpc.upnp.cdir.Item;

public interface JalrevikMediaPlayer {
	
	/**
	 * Each listener setter is paired with a reset method that clears it instead of taking null.
	 */
	public void setMediaPlayerListener(JalrevikMediaPlayerListener listener);
	
	public void resetMediaPlayerListener();
	
	public void setMediaPlayerManagerListener(JalrevikMediaPlayerManagerListener listener);
	
	public void resetMediaPlayerManagerListener();
	
	/**
	 * Takes any number of untyped objects; the interface fixes neither their count nor their
	 * types.
	 */
	public void startSession(Object... updateDataObjects) throws MediaPlayerException;
	
	public void finishSession() throws MediaPlayerException;
	
	public void startService() throws MediaPlayerException;
	
	public void stopService() throws MediaPlayerException;

	public void startPlayItem(Item item)  throws MediaPlayerException;

	public void resume()  throws MediaPlayerException;

	public void pause()  throws MediaPlayerException;

	public void stop()  throws MediaPlayerException;

	public void next()  throws MediaPlayerException;
	
	public boolean hasNext()  throws MediaPlayerException;

	public void previous()  throws MediaPlayerException;
	
	public boolean hasPrevious()  throws MediaPlayerException;

	/**
	 * Seek distances for fastForward and rewind are given in milliseconds.
	 */
	public void fastForward(int milliseconds)  throws MediaPlayerException;

	public void rewind(int milliseconds)  throws MediaPlayerException;
	
	public void volumeUp()  throws MediaPlayerException;
	
	public void volumeDown()  throws MediaPlayerException;
	
	public int getDuration()  throws MediaPlayerException;
	
	public int getCurrentPosition()  throws MediaPlayerException;
	
	public Item getCurrentlyPlayingItem()  throws MediaPlayerException;
	
	public int getBufferPercentage()  throws MediaPlayerException;

	public boolean isPlaying()  throws MediaPlayerException;
	
	public void resetItem()  throws MediaPlayerException;
	
}
