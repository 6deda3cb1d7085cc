package com.jalrevik.android.app.common.player;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheCallback;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheTask;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Base class for interfacing with the native MediaPlayer.
 */
public abstract class NativeMediaPlayerWrapper extends BaseMediaPlayerImpl implements FillRemoteCacheCallback, AudioManager.OnAudioFocusChangeListener {
	
	private static final String TAG = "Jalrevik-Common";
	
	/*
	 * Task prefetching the remote stream.
	 */
	protected FillRemoteCacheTask fillRemoteCacheTask;
	
	protected MediaPlayer mediaPlayer;
	protected int bufferPercentage = -1;
	protected int duration = -1;
	protected boolean isSettingUp;
	protected boolean isPrepared;
	
	/**
	 * Create a new NativeMediaPlayerWrapper to use with the specified context and
	 * listener.
	 * 
	 * @param context
	 * @param mediaControlsListener
	 */
	protected NativeMediaPlayerWrapper(final Context context, final MediaPlayerCallbackListener mediaControlsListener){
		super(context, mediaControlsListener);
		
		// Focus is requested once per instance here and abandoned in finish(); changes arrive in
		// onAudioFocusChange.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// Register the broadcast receiver to listen for music changes
		registerAudioBecomingNoisyReceiver();
		
		// isReady is set only after audio focus and the noisy receiver are in place.
		isReady = true;
	}

	/**
	 * @see com.jalrevik.android.app.common.player.BaseMediaPlayerImpl
	 */
	@Override
	public synchronized void finish() {
		super.finish();
		
		Log.i(TAG, "NativeMediaPlayerWrapper.finish ["+simpleClassName+"]");
		// Check a task was actually set up
		if(fillRemoteCacheTask != null && !fillRemoteCacheTask.isFinished()){
			Log.w(TAG, "NativeMediaPlayerWrapper.finish ["+simpleClassName+"] - cancelling fill remote cache task [id="+fillRemoteCacheTask.getId()+"]");
			// cancel(true) interrupts the background read; a cancelled task never calls
			// onStopReadingBytes.
			fillRemoteCacheTask.cancel(true);
			fillRemoteCacheTask = null;
		}
		// Release the media player, the noisy receiver and the audio focus
		releaseMediaPlayer();
		// The helper catches and logs the error from unregistering twice, so finish() can run
		// again without throwing.
		unregisterAudioBecomingNoisyReceiver();
		audioManager.abandonAudioFocus(this);
	}
	
	public synchronized void setupPlayItem(final PlayItem playItem, final boolean isAutoStart) {
		// Set before anything else so a resumePlayBack arriving meanwhile does not start a second
		// setup; handleFinishSetup clears it.
		isSettingUp = true;
		
		this.playItem = playItem;
		this.isAutoStart = isAutoStart;
		// Get the most suitible uri
		playItemUri = getPlayItemUri(playItem);
		Log.i(TAG, "NativeMediaPlayerWrapper.startPlayItem ["+simpleClassName+"] - Best matching Uri for play item: " + playItemUri);
		
		if (playItemUri == null){
			Log.w(TAG, "NativeMediaPlayerWrapper.startPlayItem ["+simpleClassName+"] - play item is null, returning");
			// With no URI no setup will ever finish, so the flag must be cleared here or
			// resumePlayBack would ignore every later call.
			isSettingUp = false;
		} else {
			// Recycle the media player when auto starting, otherwise release it
			if (isAutoStart) {
				// Runs with isSettingUp and isAutoStart both true, so handleFinishSetup will go on
				// to start playback.
				recycleMediaPlayer();
			} else {
				releaseMediaPlayer();
				// No setup runs when not auto starting, so clear the flag or resumePlayBack
				// would ignore every later call.
				isSettingUp = false;
			}
		}
	}
	
	/**
	 * Always throws; moving between items is done by the service.
	 */
	public synchronized void previousPlayItem() {
		// All handled by the service
		throw new UnsupportedOperationException("Unsupported - handled by the service");
	}
	
	public synchronized void nextPlayItem(){
		// All handled by the service
		throw new UnsupportedOperationException("Unsupported - handled by the service");
	}
	
	/**
	 * @see com.jalrevik.android.app.controls.PlayBackControlsListener
	 */
	public synchronized void resetPlayItem() {
		Log.i(TAG, "NativeMediaPlayerWrapper.resetPlayItem ["+simpleClassName+"]");
		if(isPrepared()){
			// Does nothing until the player is prepared.
			mediaPlayer.seekTo(0);
		}
	}
	
	/**
	 * @see com.jalrevik.android.app.common.player.MediaPlayerWrapper
	 */
	public synchronized boolean isSettingUp(){
		return isSettingUp;
	}
	
	/**
	 * @see com.jalrevik.android.app.common.player.MediaPlayerWrapper
	 */
	public synchronized boolean isPlayingBack(){
		// isPrepared() is checked first, so mediaPlayer is non-null when isPlaying() is called.
		boolean isPlaying = isPrepared() && mediaPlayer.isPlaying();
		Log.i(TAG, "NativeMediaPlayerWrapper.isPlayingBack ["+simpleClassName+"] - isPlaying: " + isPlaying);
		return isPlaying;
	}
	
	/**
	 * @see com.jalrevik.android.app.controls.PlayBackControlsListener
	 */
	public synchronized void resumePlayBack() {
		if (isPrepared()) {
			if(!mediaPlayer.isPlaying()){
				Log.i(TAG, "NativeMediaPlayerWrapper.resumePlayBack ["+simpleClassName+"] - is prepared but not playing, start media player...");
				mediaPlayer.start();
				mediaUIControlsProxy.onResumePlayBack();
			} else {
				Log.i(TAG, "NativeMediaPlayerWrapper.resumePlayBack ["+simpleClassName+"] - is prepared and playing, ignore");
			}
		} else if (!isSettingUp) {
			if (playItem != null && playItemUri != null) {
				Log.i(TAG, "NativeMediaPlayerWrapper.resumePlayBack ["+simpleClassName+"] - is not prepared and not setting up, start setup...");
				// Set before recycling so repeated resume calls during setup are ignored.
				isSettingUp = true;
				isAutoStart = true;
				recycleMediaPlayer();
			} else {
				Log.w(TAG, "NativeMediaPlayerWrapper.resumePlayBack ["+simpleClassName+"] - is not prepared and not setting up, but no play item or uri, returning");
			}
		} else {
			Log.i(TAG, "NativeMediaPlayerWrapper.resumePlayBack ["+simpleClassName+"] - is not prepared but is setting up, ignore");
		}
	}
	
	/**
	 * @see com.jalrevik.android.app.controls.PlayBackControlsListener
	 */
	public synchronized void pausePlayBack() {
		Log.i(TAG, "NativeMediaPlayerWrapper.pausePlayBack ["+simpleClassName+"]");
		if (isPrepared() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mediaUIControlsProxy.onPausePlayBack();
		}
	}
	
	public synchronized void rewPlayBack(int seekMillis){
		// -1 asks for the subclass default. For example, with a default of 10000 at position
		// 25000, rewind seeks to 15000.
		if(seekMillis == -1){
			seekMillis = getDefaultSeekMillis();
		}
		Log.i(TAG, "NativeMediaPlayerWrapper.rewPlayBack ["+simpleClassName+"] - seekMillis: " + seekMillis);
		if (isPrepared()){
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - seekMillis);
			// The position is read back after the seek, so the UI gets the player's own value.
			mediaUIControlsProxy.onRewPlayBack(getCurrentPosition());
		}
	}
	
	public synchronized void ffPlayBack(int seekMillis){
		if(seekMillis == -1){
			seekMillis = getDefaultSeekMillis();
		}
		Log.i(TAG, "NativeMediaPlayerWrapper.ffPlayBack ["+simpleClassName+"] - seekMillis: " + seekMillis);
		if (isPrepared()){
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + seekMillis);
			mediaUIControlsProxy.onFfPlayBack(getCurrentPosition());
		}
	}
	
	public synchronized int getCurrentPosition(){
		// -1 means no position is known before the player is prepared.
		int currentPosition = -1;
		if (isPrepared()) {
			currentPosition = mediaPlayer.getCurrentPosition();
		}
		return currentPosition;
	}
	
	public synchronized int getDuration() {
		// Only a positive duration is cached. A value of -1 or 0 is queried again on the next
		// call, so asking before prepare does not stick.
		return duration > 0 ? duration : (duration = (isPrepared() ? mediaPlayer.getDuration() : -1));
	}
	
	public synchronized int getBufferPercentage(){
		// -1 until a value is set; nothing in this class updates it.
		return bufferPercentage;
	}
	
	public synchronized void volumeUp(){
		// Handled by the client
		throw new UnsupportedOperationException("Unsupported - handled by the client");
	}
	public synchronized void volumeDown(){
		// Handled by the client
		throw new UnsupportedOperationException("Unsupported - handled by the client");
	}
	
	@Override
	public void onStartReadingBytes() {
		Log.i(TAG, "NativeMediaPlayerWrapper.onStartReadingBytes ["+simpleClassName+"]");
		ToastUtils.showToastLong(2, context, context.getString(R.string.media_player_buffering_text));
	}

	@Override
	public void onStopReadingBytes() {
		Log.i(TAG, "NativeMediaPlayerWrapper.onStopReadingBytes ["+simpleClassName+"]");
	}
	
	/**
	 * @see com.jalrevik.android.app.common.player.BaseMediaPlayerImpl
	 */
	@Override
	public String toString(){
		// isPlayingBack() logs on every call, so toString() also writes a log line.
		return "[isReady()="+isReady()+",isPrepared()="+isPrepared()+",isPlayingBack()="+isPlayingBack()+",playItem="+playItem+",mediaPlayer="+mediaPlayer+"]";
	}
	
	/* ================================================ */
	/* ------------------- Abstract ------------------- */
	/* ================================================ */
	
	/**
	 * Gets the most suitable URI for the specified play item.
	 * @param playItem
	 * @return
	 */
	protected abstract Uri getPlayItemUri(final PlayItem playItem);
	
	/**
	 * Gets the default seek milliseconds, for when the callers seek millis was -1.
	 */
	protected abstract int getDefaultSeekMillis();
	
	/**
	 * Called with the lock held and isSettingUp already true, from setupPlayItem and
	 * resumePlayBack.
	 */
	protected abstract void recycleMediaPlayer();
	
	/* ================================================ */
	/* -------------------- Helper -------------------- */
	/* ================================================ */
	
	/**
	 * @return <code>true</code> if Android has prepared the media player for playback and it is not <code>null</code>, <code>false</code> otherwise
	 */
	protected boolean isPrepared(){
		// Not synchronized itself; the callers in this class already hold the lock.
		return mediaPlayer != null && isPrepared;
	}
	
	/**
	 * Acts only while a setup is in progress; any later call is a no-op until the next setup
	 * starts.
	 */
	protected synchronized void handleFinishSetup(final boolean isError){
		Log.i(TAG, "NativeMediaPlayerWrapper.handleFinishSetup ["+simpleClassName+"] - isSettingUp: " + isSettingUp + ", isError: " + isError);
		// If setting up, notify the media UI control proxy
		if (isSettingUp) {
			mediaUIControlsProxy.onSetupPlayItem(playItem, isAutoStart);
			// Check for and handle autostart
			if (isAutoStart){
				// Cleared before resuming so that a later setup does not auto start unless asked
				// again.
				isAutoStart = false;
				if(!isError){
					// isSettingUp is still true here. If the player is not prepared,
					// resumePlayBack ignores the call instead of starting another setup.
					resumePlayBack();
				}
			}
			// Note: set isSettingUp to false, as the resumePlayBack(...) method uses it to determine if it can attempt to start a setup...
			isSettingUp = false;
			
			// A play event is registered only for a setup that ended without error.
			if(!isError){
				// Register play attempt
				coreManager.getJalrevikEventManager().registerPlayEvent(playItem);
			}
		}
	}
	
	/**
	 * Asks the stock music player to pause.
	 */
	protected synchronized void initMediaPlayer() {
		
		Log.i(TAG, "NativeMediaPlayerWrapper.initMediaPlayer ["+simpleClassName+"]");
		
		// Sent as a broadcast to the stock music service; no reply is awaited.
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		context.sendBroadcast(intent);
	}
	
	// Does nothing here; subclasses override to release their player
	protected synchronized void releaseMediaPlayer(){}
	
	/* ================================================ */
	/* --------------- Audio focus events --------------- */
	/* ================================================ */
	
	@Override
	public void onAudioFocusChange(int focusChange){
		// Any other focus value is ignored.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// restore the volume
				if (mediaPlayer != null) {
					Log.i(TAG, "NativeMediaPlayerWrapper.onAudioFocusChange ["+simpleClassName+"] - AUDIOFOCUS_GAIN, reset volume...");
					// Full volume, undoing the 0.10 duck below.
					mediaPlayer.setVolume(1.0f, 1.0f);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.i(TAG, "NativeMediaPlayerWrapper.onAudioFocusChange ["+simpleClassName+"] - AUDIOFOCUS_LOSS, reset...");
				// Lost focus for an unbounded amount of time: stop playback and release media player if playing
				if(isPlayingBack()){
					pausePlayBack();
				}
				// Released even if nothing was playing, and the UI is told the item finished.
				releaseMediaPlayer();
				mediaUIControlsProxy.onFinishPlayItem(playItem);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time, but we have to stop
				// playback. We don't release the media player because playback
				// is likely to resume
				if(isPlayingBack()){
					Log.i(TAG, "NativeMediaPlayerWrapper.onAudioFocusChange ["+simpleClassName+"] - AUDIOFOCUS_LOSS_TRANSIENT, is playing so pause...");
					pausePlayBack();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing
				// at an attenuated level
				if(mediaPlayer != null){
					Log.i(TAG, "NativeMediaPlayerWrapper.onAudioFocusChange ["+simpleClassName+"] - AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, reduce volume...");
					// Ducked to a tenth of full volume on both channels.
					mediaPlayer.setVolume(0.10f, 0.10f);
				}
				break;
			}
	}
	
	/* ================================================ */
	/* ------------- Audio becoming noisy -------------- */
	/* ================================================ */
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first so the base class still sees every broadcast.
		super.onReceive(context, intent);
		
		final String action = intent.getAction();
		
		// This pauses only when playing, so no pause is sent to the UI when already paused.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action) && isPlayingBack()) {
			Log.i(TAG, "NativeMediaPlayerWrapper.onReceive ["+simpleClassName+"] - AUDIO_BECOMING_NOISY, is playing so pause...");
			pausePlayBack();
		}
	}
	
	/**
	 * Register the broadcast receiver to listen for music changes
	 */
	private void registerAudioBecomingNoisyReceiver(){
		// Register the broadcast receiver to listen for music changes
		IntentFilter noisyfilter = new IntentFilter();
		// Same action string as AudioManager.ACTION_AUDIO_BECOMING_NOISY, which onReceive matches.
		noisyfilter.addAction("android.media.AUDIO_BECOMING_NOISY");
		// The wrapper itself is the receiver and stays registered until finish().
		context.registerReceiver(this, noisyfilter);
	}
	
	/**
	 * Unregister the broadcast receiver from listening for music changes.
	 */
	private void unregisterAudioBecomingNoisyReceiver(){
		try{
			// This throws if the receiver is not registered; the error is caught so a repeat
			// finish() is harmless.
			context.unregisterReceiver(this);
		} catch (Exception e){
			Log.w(TAG, "NativeMediaPlayerWrapper.unregisterAudioBecomingNoisyReceiver ["+simpleClassName+"] - an error occurred unregistering the receiver: " + e.getMessage());
		}
	}
	
}
