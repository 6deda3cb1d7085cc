/*
 * Declares callbacks at the manager level. They report background task progress, the session start
 * and end, volume changes and the stages of each item (preparing, started, finished, all
 * finished), as well as errors and short user messages.
 */
package com.jalrevik.android.app.media;

import com.jalrevik.android.rpc.upnp.cdir.Item;

public interface JalrevikMediaPlayerManagerListener {

	public void onFinishAsyncTask()  throws MediaPlayerException;

	public void onStartAsyncTask(String message)  throws MediaPlayerException;
	
	public void onFinishSession()  throws MediaPlayerException;

	public void onStartSession()  throws MediaPlayerException;
	
	/**
	 * Volume is reported as a long current value together with its minimum and maximum bounds.
	 */
	public void onVolumeChange(long currentVolume, long minVolume, long maxVolume) throws MediaPlayerException;
	
	public void onPreparingItem(Item item) throws MediaPlayerException;
	
	public void onStartPlayItem(Item item) throws MediaPlayerException;
	
	public void onFinishPlayItem(Item item) throws MediaPlayerException;
	
	public void onFinishPlayAllItems() throws MediaPlayerException;
	
	/**
	 * The activities call this with isStopped set to true and a null item when the media service
	 * fails to start or stop.
	 */
	public void onError(boolean isStopped, String errorMessage, Item item)  throws MediaPlayerException;
	
	public void onToast(String message) throws MediaPlayerException;
	
}
