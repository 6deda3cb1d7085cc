package com.jalrevik.android.app.common.player;

import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;

/**
 * Notified when an automatically advanced play item finishes; implementations may throw
 * JalrevikMediaPlayerException.
 */
public interface AutoMediaPlayerCallbackListener {

	public void onFinishAutoNextPlayItem() throws JalrevikMediaPlayerException;
	
}
