package com.jalrevik.android.app.media.player;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.media.JalrevikMediaPlayerManagerListener;

/**
 * Base media player class that all specific media player implementations should extend.
 * 
 *
 */
public abstract class BaseMediaPlayer implements
		JalrevikMediaPlayer {

	/**
	 * Context this instance exists in
	 */
	protected Context context;
	
	/**
	 * JalrevikMediaPlayerListener registered with this instance
	 */
	protected JalrevikMediaPlayerListener mediaPlayerListener;
	
	/**
	 * JalrevikMediaPlayerManagerListener registered with this instance
	 */
	protected JalrevikMediaPlayerManagerListener mediaPlayerManagerListener;
	
	/**
	 * Phone state monitor registered by this instance
	 */
	private final PhoneStateMonitor phoneStateMonitor = new PhoneStateMonitor();
	
	/**
	 * See {@link "http://developer.android.com/reference/android/telephony/PhoneStateListener.html"}
	 */
	protected class PhoneStateMonitor extends PhoneStateListener {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			
			super.onCallStateChanged(state, incomingNumber);
			
			// Only CALL_STATE_IDLE counts as the phone being free. Both ringing and off-hook pause
			// playback, so an incoming ring pauses before the call is answered.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				resumePhoneNotInUse();
			} else {
				pausePhoneInUse();
			}
		}
	}
	
    /**
     * Protected constructor, media player implementations will use this when being instantiated.
     * 
     * @param context application context required for sub classes.
     */
    protected BaseMediaPlayer(Context context) {
    	
    	this.context = context;
    	
    	// monitor the phone state for incoming / ended calls
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Registration happens in the constructor, so every instance reacts to call-state changes
    	// from the moment it is created, before any session starts.
    	telephonyManager.listen(this.phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
    	
    }
    
    /**
     * {@inheritDoc}
     */
	public void setMediaPlayerListener(
			JalrevikMediaPlayerListener mediaPlayerListener) {
		this.mediaPlayerListener = mediaPlayerListener;
	}

	/**
     * {@inheritDoc}
     */
	public void resetMediaPlayerListener() {
		this.mediaPlayerListener = null;
	}

	/**
	 * Called by the phone state monitor to indicate that the phone is not in use anymore
	 */
	protected void resumePhoneNotInUse() {
	}

	/**
	 * Called by the phone state monitor to indicate that the phone is in use
	 */
	protected void pausePhoneInUse() {
		Log.d("Jalrevik-App", "BaseMediaPlayer.pausePhoneInUse");
		try {
			// Delegates to the subclass. A MediaPlayerException is reported to the manager rather
			// than propagated, because the telephony callback has no caller to receive it.
			pause();
		} catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "ImageMediaPlayer.pausePhoneInUse - an error occurred calling this.pause()", e);
			try {							
				// A manager listener must be registered at this point. No item is passed with this
				// error.
				this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), null);		
			} catch (MediaPlayerException mpe) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
			}
		}
	}
	
    /**
     * {@inheritDoc}
     */
	public void setMediaPlayerManagerListener(
			JalrevikMediaPlayerManagerListener mediaPlayerManagerListener) {
		this.mediaPlayerManagerListener = mediaPlayerManagerListener;
	}

    /**
     * {@inheritDoc}
     */
	public void resetMediaPlayerManagerListener() {
		this.mediaPlayerManagerListener = null;
	}
	
    /**
     * {@inheritDoc}
     */
	public void startService() throws MediaPlayerException {
		Log.d("Jalrevik-App", "BaseMediaPlayer.startService");
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
	}

    /**
     * {@inheritDoc}
     */
	public void stopService() throws MediaPlayerException {
		Log.d("Jalrevik-App", "BaseMediaPlayer.stopService");
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
	}

    /**
     * {@inheritDoc}
     */
	public void volumeUp() throws MediaPlayerException {
		Log.d("Jalrevik-App", "BaseMediaPlayer.volumeUp");
	}

    /**
     * {@inheritDoc}
     */
	public void volumeDown() throws MediaPlayerException {
		Log.d("Jalrevik-App", "BaseMediaPlayer.volumeDown");
		
	}
	
}
