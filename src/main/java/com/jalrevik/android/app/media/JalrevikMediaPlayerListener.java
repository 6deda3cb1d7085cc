/*
 * Declares callbacks for item-level playback events: reset, start, finish, resume, pause, stop,
 * next, previous and seeking. Each callback may throw MediaPlayerException back to whoever fires
 * the event.
 */
package com.jalrevik.android.app.media;

import com.jalrevik.android.rpc.upnp.cdir.Item;

public interface JalrevikMediaPlayerListener {
	
	public void onResetItem() throws MediaPlayerException;

	/**
	 * Besides the item, the start callback receives two flags named isPlayAll and updateList.
	 */
	public void onStartPlayItem(Item item, boolean isPlayAll, boolean updateList) throws MediaPlayerException;

	public void onFinishPlayItem(Item item) throws MediaPlayerException;

	public void onResume() throws MediaPlayerException;

	public void onPause() throws MediaPlayerException;

	public void onStop() throws MediaPlayerException;

	public void onNext()  throws MediaPlayerException;

	public void onPrevious()  throws MediaPlayerException;

	public void onFastForward(int milliseconds)  throws MediaPlayerException;

	public void onRewind(int milliseconds)  throws MediaPlayerException;
	
}
