package com.jalrevik.android.app.client.app.player;

import com.jalrevik.android.app.common.conf.Constants;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.NativeMediaPlayerWrapper;
import com.jalrevik.android.app.common.player.buffer.FillRemoteCacheTask;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Video;

import java.io.File;

public final class VideoMediaPlayer extends NativeMediaPlayerWrapper {
	
	// the log tag of the superclass, whose own constant is private
	private static final String TAG = "Jalrevik-Common";
	
	// 5 seconds
	private static final int MAX_READ_TIME_MILLIS = 5000;
	
	private SurfaceHolder surfaceHolder;
	private String[] supportedMimeTypes;
	private boolean isSurfaceCreated;
	private int videoWidth;
	private int videoHeight;
	private boolean isVideoSizeKnown;
	private boolean isInitialSeek;
	
	public VideoMediaPlayer(Context context, MediaPlayerCallbackListener mediaUIControlsProxy, SurfaceHolder surfaceHolder) {
		super(context, mediaUIControlsProxy);
		this.surfaceHolder = surfaceHolder;
		// The player is never created in the constructor; surfaceCreated starts it once the
		// surface is available.
		this.surfaceHolder.addCallback(surfaceHolderListener);
		// Older Android versions require push buffers for video surfaces; later versions ignore
		// this setting.
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		this.supportedMimeTypes = MediaUtils.getSupportedVideoMimeTypes();
		
		Log.i(TAG, "VideoMediaPlayer.constructor - isReady: " + isReady);
	}
	
	@Override
	protected int getDefaultSeekMillis() {
		// 1 minute
		return Constants.DEFAULT_VIDEO_SEEK_MILLIS;
	}

	public synchronized void cancelPlayBack() {
		Log.i(TAG, "VideoMediaPlayer.cancelPlayBack");
		
		if (isPlayingBack()) {
			pausePlayBack();
		}

		if (isPrepared()) {
			int currentPosition = mediaPlayer.getCurrentPosition();
			// Only a positive position is saved, so an unstarted item keeps any earlier saved
			// position for the resume seek.
			if (currentPosition > 0) {
				playItem.setCurrentPosition(currentPosition);
			}
		}
	}
	
	@Override
	public void onStopReadingBytes() {
		super.onStopReadingBytes();
		
		Log.i(TAG, "VideoMediaPlayer.onStopReadingBytes");

		// The player needs the surface for display; if the surface is not ready yet,
		// surfaceCreated triggers recycleMediaPlayer later.
		if (isSurfaceCreated) {
			initMediaPlayer();
		}
	}

	@Override
	protected synchronized boolean isPrepared() {
		// A player counts as prepared only once its video size is also known, since the surface
		// cannot be sized before that.
		return mediaPlayer != null && isPrepared && isVideoSizeKnown;
	}

	@Override
	protected synchronized Uri getPlayItemUri(PlayItem playItem) {
		// check if the play item is a video
		if (playItem.getMediaType() != PlayItem.MEDIA_TYPE.VIDEO) {
			Log.e(TAG, "VideoMediaPlayer.getPlayItemUri - media type of play item is not VIDEO, playItem: " + playItem);
			
			releaseMediaPlayer();
			handleFinishSetup(true);
			
			mediaUIControlsProxy.onError(
					false,
					playItem,
					context.getString(R.string.media_player_unsupported_media_error_text),
					new IllegalArgumentException("Play item is not of type VIDEO"));
			
			// Null means the error has already been reported and the player released;
			// initMediaPlayer returns early on a null uri.
			return null;
		}
		
		Uri playItemUri;

		// video object
		Video video = (Video)playItem.getNode();
		
		String matchingUrl = video.getVideoURL(supportedMimeTypes);
		
		// if no matching url, return error
		if (matchingUrl == null) {
			Log.w(TAG, "VideoMediaPlayer.getPlayItemUri - no res object matches supported mime types, returning null");
				
			releaseMediaPlayer();
			handleFinishSetup(true);
			
			mediaUIControlsProxy.onError(
					false,
					playItem,
					context.getString(R.string.media_player_unsupported_media_error_text),
					new IllegalArgumentException("No res object matches supported mime types"));
			
			return null;
		}
		
		boolean isEmbedded = DeviceUtils.isDeviceEmbedded(playItem.getMediaSource());
		playItemUri = null;
		
		// if the media source is embedded, generate the media file
		if (isEmbedded) {
			Log.i(TAG, "VideoMediaPlayer.getPlayItemUri - media source is embedded, generating media file from media URL: " + matchingUrl);
			
			// generate the media file from the matching url
			try {
				File mediaFile = MediaUtils.generateMediaFileFromMediaUrl(context, matchingUrl);
				playItemUri = Uri.fromFile(mediaFile);
			}
			catch (Exception iae) {
				Log.w(TAG,
					  "VideoMediaPlayer.getPlayItemUri - an error occurred generating the media file from URL: " +
							  matchingUrl + " [" + iae.getMessage() + "]");
				
				// since we couldn't generate the media file, attempt to play from the URL instead
				isEmbedded = false;
			}
		}
		
		// if the media source is not embedded, parse the matching URL to set the play item URI
		if (!isEmbedded) {
			// parse the URL to set the play item URI
			try {
				playItemUri = Uri.parse(matchingUrl);
			}
			catch (Exception iae) {
				Log.e(TAG, "VideoMediaPlayer.getPlayItemUri - unable to convert the matching URL to a Uri for the media player, matchingUrl: " + matchingUrl);
			
				releaseMediaPlayer();
				handleFinishSetup(true);
				
				mediaUIControlsProxy.onError(
						false,
						playItem,
						context.getString(R.string.media_player_unsupported_media_error_text),
						iae);
				
				return null;
			}
		}
		
		Log.i(TAG, "VideoMediaPlayer.getPlayItemUri - play item uri: " + playItemUri);
		
		return playItemUri;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected synchronized void recycleMediaPlayer() {
		Log.i(TAG, "VideoMediaPlayer.recycleMediaPlayer");
		
		// release the current media player resources
		releaseMediaPlayer();
		
		// check if the play item media source is shared
		if (playItem.getMediaSource().isShared()) {
			// if there's an outstanding fill remote cache task, cancel it and null it
			if (fillRemoteCacheTask != null && !fillRemoteCacheTask.isFinished()) {
				Log.w(TAG, "VideoMediaPlayer.recycleMediaPlayer - cancelling fill remote cache task [id=" + fillRemoteCacheTask.getId() + "]");
				// Only one cache task may run at a time, so an unfinished one is cancelled before
				// a new one replaces it.
				fillRemoteCacheTask.cancel(true);
				fillRemoteCacheTask = null;
			}
			
			try {
				// instantiate the fill remote cache task
				fillRemoteCacheTask = new FillRemoteCacheTask(
						context,
						this,
						MAX_READ_TIME_MILLIS,
						playItemUri);
				
				// if the android version is at least HONEYCOMB, use the parallel execution method
				if (AndroidUtils.isAtLeastHoneycomb()) {
					// Since Honeycomb, execute() runs tasks one at a time on a shared serial
					// executor, so the thread pool keeps this task from waiting behind others.
					fillRemoteCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				// otherwise, serially execute the task
				else {
					fillRemoteCacheTask.execute();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "VideoMediaPlayer.recycleMediaPlayer - starting the fill remote cache task, playItemUri: " + playItemUri, e);
			
				releaseMediaPlayer();
				handleFinishSetup(true);
				
				mediaUIControlsProxy.onError(
						false,
						playItem,
						context.getString(R.string.media_player_playback_error_text),
						e);
			}
		}
		// otherwise, initialize the media player directly if the surface holder has been created
		else if (isSurfaceCreated) {
			initMediaPlayer();
		}
	}

	@Override
	protected synchronized void initMediaPlayer() {
		super.initMediaPlayer();
		
		Log.i(TAG, "VideoMediaPlayer.initMediaPlayer - playItemUri: " + playItemUri);
		
		// check if the play item uri is set
		if (playItemUri == null) {
			Log.w(TAG, "VideoMediaPlayer.initMediaPlayer - no play item uri, returning");
			
			return;
		}
		
		try {
			// instantiate the media player
			mediaPlayer = new MediaPlayer();
			
			// set the listeners
			mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
			mediaPlayer.setOnPreparedListener(onPreparedListener);
			mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
			mediaPlayer.setOnCompletionListener(onCompletionListener);
			mediaPlayer.setOnErrorListener(onErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
			
			// set the display
			mediaPlayer.setDisplay(surfaceHolder);
			
			// set the data source for the media player
			mediaPlayer.setDataSource(context, playItemUri);
			
			// set the audio stream
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Keeps the screen on through the display set above while the video plays.
			mediaPlayer.setScreenOnWhilePlaying(true);
			
			// prepare the media player
			mediaPlayer.prepareAsync();
			
			// partial initialization is handled in the callbacks
		}
		catch (Exception e) {
			Log.e(TAG, "VideoMediaPlayer.initMediaPlayer - an error occurred initing the media player, playItemUri: " +
					playItemUri, e);
			
			releaseMediaPlayer();
			handleFinishSetup(true);
			
			mediaUIControlsProxy.onError(
					false,
					playItem,
					context.getString(R.string.media_player_playback_error_text),
					e);
		}
	}
	
	@Override
	protected synchronized void releaseMediaPlayer() {
		super.releaseMediaPlayer();
		
		Log.i(TAG, "VideoMediaPlayer.releaseMediaPlayer - mediaPlayer: " + mediaPlayer);
		
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (isSurfaceCreated) {
			// Releases the size set by handleFinishSetup, but only while the surface exists.
			surfaceHolder.setFixedSize(0, 0);
		}
		
		// The -1 values mark buffer percentage and duration as unknown until the next player
		// reports them.
		bufferPercentage = -1;
		
		duration = -1;
		videoWidth = 0;
		videoHeight= 0;
		
		isPrepared = false;
		isVideoSizeKnown = false;
		// Resets the setup state so that both callbacks must fire again for the next player.
		isInitialSeek = false;
	}
	
	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
            if (!isPrepared) {
            	// set is prepared to true
            	isPrepared = true;
            	
            	// Setup completes only when both onPrepared and onVideoSizeChanged have fired, so
            	// whichever callback arrives second starts the initial seek or finishes setup.
            	if (isPrepared()) {
            		// start an initial seek on the media player if a current position has been saved
            		int currentPosition = playItem.getCurrentPosition();
            		if (currentPosition > 0) {
            			// Marks this seek as the resume seek, so onSeekComplete finishes setup
            			// once instead of on every later user seek.
            			isInitialSeek = true;
            			mediaPlayer.seekTo(currentPosition);
            		}
            		// otherwise, finish the setup logic
            		else {
            			handleFinishSetup(false);
            		}
            	}
            	else {
            		Log.w(TAG, "VideoMediaPlayer.onPreparedListener.onPrepared - already prepared, ignoring");
            	}
            }
		}
	};
	
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Only the resume seek finishes setup; seeks made during playback pass through without
			// effect.
			if (isInitialSeek) {
				handleFinishSetup(false);
				isInitialSeek = false;
			}
		}
	};
	
	private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
	    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// only act if the video size hasn't already been set
			
			if (!isVideoSizeKnown) {
				// A zero width or height is treated as unsupported media, and the player is
				// released before the error is reported.
				if (width == 0 || height == 0) {
					Log.e(TAG, "VideoMediaPlayer.onVideoSizeChanged - video has invalid size, width: " + width + ", height: " + height);
					
					releaseMediaPlayer();
					handleFinishSetup(true);
					
					mediaUIControlsProxy.onError(
							false,
							playItem,
							context.getString(R.string.media_player_unsupported_media_error_text),
							new IllegalStateException("Video has invalid size, width: " + width + ", height: " + height));
					
					return;
				}
				
				// set the video size
				videoWidth = width;
				videoHeight = height;
				isVideoSizeKnown = true;
				
				// start an initial seek on the media player if a current position has been saved
				if (isPrepared()) {
					int currentPosition = playItem.getCurrentPosition();
					if (currentPosition > 0) {
						isInitialSeek = true;
						mediaPlayer.seekTo(currentPosition);
					}
					// otherwise, finish the setup logic
					else {
						handleFinishSetup(false);
					}
				}
			}
			else {
				Log.w(TAG, "VideoMediaPlayer.OnVideoSizeChangedListener.onVideoSizeChanged - already set video size, ignoring" +
						" - width: " + width + ", height: " + height);
			}
		}
	};
	
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mediaUIControlsProxy.onFinishPlayItem(playItem);
		}
	};
	
	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
	    public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "VideoMediaPlayer.OnErrorListener.onError - what: " + what + ", extra: " + extra);
			
			releaseMediaPlayer();
			handleFinishSetup(true);
			
			mediaUIControlsProxy.onError(
					false,
					playItem,
					context.getString(R.string.media_player_playback_error_text),
					new Exception("Media player reported error, what: " + what + ", extra: " + extra));
			
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion and finish the play item.
			return true;
	    }
	};
	
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
	    public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}
	};
	
	@Override
	protected synchronized void handleFinishSetup(boolean isError) {
		// MUST perform checks in this method, whether initialization was successful or not, since
		// the picture size may still have to be adjusted
		
		Log.i(TAG, "VideoMediaPlayer.handleFinishSetup - isError: " + isError);
		
		if (isSurfaceCreated){
			Log.i(TAG, "VideoMediaPlayer.handleFinishSetup - natural videoWidth: "
					+ videoWidth + ", videoHeight: " + videoHeight);
			
			if (AndroidUtils.isAtLeastHoneycomb()) {
				if (videoWidth == 0 || videoHeight == 0) {
					Log.w(TAG, "VideoMediaPlayer.handleFinishSetup - " +
							"either width or height is zero, natural videoWidth: "
							+ videoWidth + ", videoHeight: " + videoHeight);
				}
				else {
					Point screenDimens = AndroidUtils.getScreenSize(context);
					
					int screenWidth = screenDimens.x;
					int screenHeight = screenDimens.y;
					
					Log.i(TAG, "VideoMediaPlayer.handleFinishSetup - screenWidth: "
							+ screenWidth + ", screenHeight: " + screenHeight);
					
					// fit the video to the screen while keeping its aspect ratio
					float scaleX = (float)screenWidth / videoWidth;
					float scaleY = (float)screenHeight / videoHeight;
					float calcScale = Math.min(scaleX, scaleY);
					
					Log.i(TAG, "VideoMediaPlayer.handleFinishSetup" +
							" - scaleX: " + scaleX +
							", scaleY: " + scaleY +
							", calcScale: " + calcScale);
					
					// The natural size is overwritten with the scaled size, which stays in place
					// until releaseMediaPlayer resets it to zero.
					videoWidth = (int)(videoWidth * calcScale);
					videoHeight = (int)(videoHeight * calcScale);
					
					Log.i(TAG, "VideoMediaPlayer.handleFinishSetup - adjusted videoWidth: "
							+ videoWidth + ", videoHeight: " + videoHeight);
				}
			}
			
			// Below Honeycomb the natural size is used unscaled; after an error the size may be
			// 0x0.
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
		}
		
		// The superclass step runs after the surface has been sized, on both the success and error
		// paths.
		super.handleFinishSetup(isError);
	}
	
	private SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			isSurfaceCreated = true;
			
			// try to init the media player
			recycleMediaPlayer();
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Saves the playback position while the player still exists, before it is released.
			cancelPlayBack();
			
			// Cleared before releasing so releaseMediaPlayer does not resize a surface that is
			// going away.
			isSurfaceCreated = false;
			
			releaseMediaPlayer();
		}
	};
}
