/*
 * Abstract base for players that connects hardware media buttons to the UI side and offers
 * wake-lock and Wi-Fi-lock helpers, leaving all playback to subclasses. The constructor adds a
 * button listener to the CoreManager's MediaButtonEventHandler and registers
 * MediaButtonEventReceiver with AudioManager. finish removes both and clears isReady, so it pairs
 * with construction. Button presses go to mediaUIControlsProxy cast to
 * ExternalMediaPlayerCallbackListener, and play/pause asks the subclass's isPlayingBack which way
 * to go.
 */
package com.jalrevik.android.app.common.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.player.button.MediaButtonEventHandler;
import com.jalrevik.android.app.common.player.button.MediaButtonEventListener;
import com.jalrevik.android.app.common.player.button.MediaButtonEventReceiver;
import com.jalrevik.android.app.common.player.external.ExternalMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayer;

public abstract class BaseMediaPlayerImpl extends BroadcastReceiver implements
		JalrevikMediaPlayer, MediaPlayerControlsListener {
	
	protected Context context;
	
	/**
	 * Must also implement ExternalMediaPlayerCallbackListener, because button presses cast it to
	 * that type.
	 */
	protected MediaPlayerCallbackListener mediaUIControlsProxy;
	
	/**
	 * The application object cast to CoreManager; construction throws ClassCastException if the
	 * Application is not one.
	 */
	protected CoreManager coreManager;
	
	protected AudioManager audioManager;
	
	/**
	 * Null whenever the lock is not held; the acquire and release helpers rely on that to hold at
	 * most one acquisition at a time.
	 */
	private PowerManager.WakeLock powerLock;
	
	/**
	 * Follows the same null-means-not-held rule as powerLock.
	 */
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Built once, so the same component is both registered and unregistered.
	 */
	private ComponentName mediaButtonEventReceiver;

	protected PlayItem playItem;
	
	protected Uri playItemUri;
	
	protected boolean isAutoStart;
	
	protected boolean isReady;
	
	/**
	 * Runtime subclass name, set before the constructor body runs; it is used in lock tags and log
	 * messages.
	 */
	protected String simpleClassName = this.getClass().getSimpleName();
	
	protected BaseMediaPlayerImpl(Context context, MediaPlayerCallbackListener mediaUIControlsProxy) {
		
		this.context = context;
		
		this.mediaUIControlsProxy = mediaUIControlsProxy;
		this.coreManager = (CoreManager) context.getApplicationContext();
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		this.registerMediaButtonEventsListener();
		
		// Must be built before the next line, which registers it.
		this.mediaButtonEventReceiver = new ComponentName(context.getPackageName(), MediaButtonEventReceiver.class.getName());
		this.registerMediaButtonEventsReceiver();
		
	}
	
	@Override
	public synchronized boolean isReady() {
		return this.isReady;
	}
	
	@Override
	public synchronized PlayItem getPlayItem() {
		return this.playItem;
	}
	
	/**
	 * Broadcasts delivered to this receiver are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/**
	 * Leaves the wake and Wi-Fi locks as they are; they stay held until releasePowerLock or
	 * releaseWiFiLock is called.
	 */
	@Override
	public synchronized void finish() {
		this.unregisterMediaButtonEventsListener();
		this.unregisterMediaButtonEventsReceiver();
		this.isReady = false;
	}

	@Override
	public abstract void setupPlayItem(PlayItem playItem, boolean autoStart) throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void resetPlayItem() throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void volumeUp() throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void volumeDown() throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void resumePlayBack() throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void ffPlayBack(int seconds) throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void rewPlayBack(int seconds) throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void pausePlayBack() throws JalrevikMediaPlayerException;
	
	@Override
	public abstract int getCurrentPosition() throws JalrevikMediaPlayerException;
	
	@Override
	public abstract int getDuration() throws JalrevikMediaPlayerException;

	@Override
	public abstract boolean isPlayingBack() throws JalrevikMediaPlayerException;

	@Override
	public abstract int getBufferPercentage() throws JalrevikMediaPlayerException;

	@Override
	public abstract void previousPlayItem() throws JalrevikMediaPlayerException;
	
	@Override
	public abstract void nextPlayItem() throws JalrevikMediaPlayerException;
	

	protected void acquirePowerLock() {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Only the first call creates and acquires the lock; later calls while it is held do
		// nothing, so one releasePowerLock balances any number of acquires. A partial wake lock
		// keeps the CPU running while the screen may turn off.
		if (powerLock == null) {
			powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Jalrevik-Common[" + simpleClassName + "]");
			powerLock.setReferenceCounted(true);
		    powerLock.acquire();
		}
	}
	
	protected void releasePowerLock() {
		// Does nothing if no lock is held; nulling the field lets the next acquire create a fresh
		// lock.
		if (powerLock != null) {
			powerLock.release();
			powerLock = null;
		}
	}
	
	protected void acquireWiFiLock() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Uses the same single-acquisition pattern; WIFI_MODE_FULL keeps the Wi-Fi radio active.
		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Jalrevik-Common[" + simpleClassName + "]");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}
	}
	
	protected void releaseWiFiLock() {
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	private void registerMediaButtonEventsListener() {
		// A new listener object is added on every construction.
		MediaButtonEventListener mediaButtonEventListener = new MediaButtonEventListenerImpl();
		MediaButtonEventHandler mbeh = this.coreManager.getMediaButtonEventHandler();
		mbeh.addMediaButtonEventListener(mediaButtonEventListener);
	}

	private void unregisterMediaButtonEventsListener() {
		MediaButtonEventHandler mbeh = this.coreManager.getMediaButtonEventHandler();
		mbeh.removeMediaButtonEventListener();
	}
	
	private void registerMediaButtonEventsReceiver() {
		audioManager.registerMediaButtonEventReceiver(this.mediaButtonEventReceiver);
	}
	
	private void unregisterMediaButtonEventsReceiver() {
		// Failures are logged rather than thrown, so finish still goes on to clear isReady.
		try { 
			audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonEventReceiver); 
		} catch (Exception e) {
			Log.w("Jalrevik-Common", "BaseMediaPlayerImpl.unregisterMediaButtonEventsReceiver [" + simpleClassName + "] - an error occurred unregistering the receiver: " + e.getMessage());
		}
	}
	
	/**
	 * Turns hardware button presses into external requests on the proxy; exceptions thrown here
	 * propagate to whoever invokes the listener.
	 */
	private class MediaButtonEventListenerImpl implements MediaButtonEventListener {

		@Override
		public void onPlayPauseButtonPressed() throws JalrevikMediaPlayerException {
			Log.i("Jalrevik-Common", "MediaButtonEventListenerImpl.onPlayPauseButtonPressed");
			
			// Asks the subclass whether it is playing: if so, the proxy is asked to pause, and
			// otherwise to resume.
			if (isPlayingBack()) {
				((ExternalMediaPlayerCallbackListener) mediaUIControlsProxy).onExternalPausePlayBack();
			} else {
				((ExternalMediaPlayerCallbackListener) mediaUIControlsProxy).onExternalResumePlayBack();
			}

		}

		/**
		 * Only forwards the request; this player changes nothing itself.
		 */
		@Override
		public void onPreviousButtonPressed() throws JalrevikMediaPlayerException {
			Log.i("Jalrevik-Common", "MediaButtonEventListenerImpl.onPreviousButtonPressed");
			
			((ExternalMediaPlayerCallbackListener) mediaUIControlsProxy).onExternalPreviousPlayItem();
		}

		@Override
		public void onNextButtonPressed() throws JalrevikMediaPlayerException {
			Log.i("Jalrevik-Common", "MediaButtonEventListenerImpl.onNextButtonPressed");
			
			((ExternalMediaPlayerCallbackListener) mediaUIControlsProxy).onExternalNextPlayItem();
		}
		
	}
		
}
