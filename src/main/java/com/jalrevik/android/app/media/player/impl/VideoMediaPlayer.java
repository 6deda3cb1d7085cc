/*
 * Plays video items on its own surface: startPlayItem() drops any earlier player and runs a
 * background lookup for a matching resource URL. Once both that URL and the surface exist, it
 * builds an Android MediaPlayer that prepares asynchronously, and playback starts only when the
 * prepared callback and a first non-zero video size have both arrived, in either order. Transport
 * calls act on the current player and report to a play listener, while errors, completion and the
 * blocking buffering dialog go to a manager listener; most paths call both listeners without a
 * null check, so they must be set before playing. If the surface is destroyed while the activity
 * is paused, the player is rebuilt on the new surface and seeked back to the saved position. A
 * counter of play requests lets a thread waiting for the surface give up when a newer request or
 * the end of the session supersedes it, and non-idle call states pause playback.
 */
package com.jalrevik.android.app.media.player.impl;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.media.JalrevikMediaPlayerManagerListener;
import com.jalrevik.android.app.media.item.ItemHelper;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.media.task.GetMatchingMediaThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.util.List;

/**
 * Extends SurfaceView so the view itself supplies the display surface; its holder callback tracks
 * whether that surface exists, and that state decides when a player may be created.
 */
public final class VideoMediaPlayer extends SurfaceView implements JalrevikMediaPlayer {
	
	/**
	 * Used for system services, string resources, toasts, the pause broadcast and as the context
	 * for the player's data source.
	 */
	private Context context;
	/**
	 * Passed as the first argument to the matching-media lookup task started for each item.
	 */
	private JalrevikServiceManager jalrevikServiceManager;
	/**
	 * Source of items for previous() and next(); startPlayback() also samples its previous and
	 * next flags.
	 */
	private MediaItemStream mediaItemStream;
	/**
	 * This view's own holder, kept so each new player can be attached to it and its fixed size set
	 * to the video's size.
	 */
	private SurfaceHolder surfaceHolder;
	
	/*
	 * The currently playing item.
	 */
	private Item item;
	
	/*
	 * The played media URI.
	 */
	private Uri itemUri;
	
	/*
	 * Listener to play events.
	 */
	private JalrevikMediaPlayerListener mediaPlayerListener;
	
	/*
	 * Listener to media player manager events.
	 */
	private JalrevikMediaPlayerManagerListener mediaPlayerManagerListener;
	
	/*
	 * Android media player.
	 */ 
	private MediaPlayer mediaPlayer;
	
	/*
	 * Indicates the buffer percentage.
	 */
	private int bufferPercentage;
	
	/*
	 * Indicates the media duration (in milliseconds).
	 */
	private int duration;
	
	/*
	 * Guards the surface creation state.
	 */
	private Object mutex = new Object();
	
	/*
	 * Indicates whether the video size is known, 
	 * set in onVideoSizeChangedListener.onVideoSizeChanged().
	 */
	private boolean isVideoSizeKnown;
	
	/*
	 * The video width.
	 */
	private int videoWidth;

	/*
	 * The video height.
	 */
	private int videoHeight;
	
	/*
	 * Indicates whether the video is prepared, set in onPreparedListener.onPrepared().
	 */
	private boolean isPrepared;
	
	/*
	 * Indicates whether the surface has been created, if this is false
	 * then it's not possible to initiate playback.
	 */
	private boolean isSurfaceCreated;
	
	/*
	 * Reflects state of whether activity is paused, set in pausePlayback() and resumePlayback().
	 */
	private boolean rIsActivityPaused;
	
	/*
	 * Indicates whether the surface has been destroyed while in the paused state.
	 */
	private boolean rHasSurfaceBeenDestroyedWhilePaused;
	
	/*
	 * The current position.
	 */
	private int rCurrentPosition;
	
	/*
	 * Indicates whether there is a previous item.
	 */
	private boolean hasPrevious;
	
	/*
	 * Indicates whether there is a next item.
	 */
	private boolean hasNext;
	
	/*
	 * Listener to call state changes.
	 */
	private final PhoneStateMonitor phoneStateMonitor = new PhoneStateMonitor();
	
	/*
	 * Counts play requests, so a thread waiting for the surface can tell whether it is still current.
	 */
	private volatile int playRequestId;
	
	/**
	 * Registers the surface callback before anything can be played, so surface creation and
	 * destruction are always observed, and starts listening for call-state changes right away;
	 * startSession() registers the same monitor again and finishSession() removes it.
	 */
	public VideoMediaPlayer(Context context,
							JalrevikServiceManager jalrevikServiceManager,
							MediaItemStream mediaItemStream) {
		super(context);
		this.context = context;
		this.jalrevikServiceManager = jalrevikServiceManager;
		this.mediaItemStream = mediaItemStream;
		this.surfaceHolder = getHolder();
		this.surfaceHolder.addCallback(surfaceHolderListener);
		// Push-buffer surfaces are what MediaPlayer needs to draw video on older platform
		// versions; newer versions set this type automatically and ignore the call.
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Tie in with telephony service so we can pause the player when someone rings.
		final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);    
		telephonyManager.listen(this.phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@Override
	public void setMediaPlayerListener(JalrevikMediaPlayerListener listener) {
		Log.d("Jalrevik-App", "VideoMediaPlayer.setMediaPlayerListener - listener: " + listener);
		this.mediaPlayerListener = listener;
	}
	
	/**
	 * Most transport methods notify this listener without a null check, so a new listener must be
	 * set before they are called again.
	 */
	@Override
	public void resetMediaPlayerListener() {
		Log.d("Jalrevik-App", "VideoMediaPlayer.resetMediaPlayerListener");
		this.mediaPlayerListener = null;
	}
	
	@Override
	public void setMediaPlayerManagerListener(JalrevikMediaPlayerManagerListener listener) {
		Log.d("Jalrevik-App", "VideoMediaPlayer.setMediaPlayerManagerListener - listener: " + listener);
		this.mediaPlayerManagerListener = listener;
	}
	
	/**
	 * Only finishSession() and pausePhoneInUse() check the manager listener for null; every other
	 * path calls it directly.
	 */
	@Override
	public void resetMediaPlayerManagerListener() {
		Log.d("Jalrevik-App", "VideoMediaPlayer.resetMediaPlayerManagerListener");
		this.mediaPlayerManagerListener = null;
	}

	/**
	 * There is nothing to start here because a player is created per item in startPlayItem(); this
	 * method and stopService() only log.
	 */
	@Override
	public void startService() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.startService");
	}
		
	@Override
	public void stopService() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.stopService");
	}

	/**
	 * Registers the call-state monitor again, since finishSession() unregisters it, so call
	 * handling works in each new session.
	 */
	@Override
	public void startSession(Object ... params) throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.startSession");
		((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateMonitor, PhoneStateListener.LISTEN_CALL_STATE);
		mediaPlayerManagerListener.onStartSession();
	}
	
	/**
	 * Ends the session by invalidating pending play requests, releasing the player, unregistering
	 * the call-state monitor and, if a manager listener is set, telling it.
	 */
	@Override
	public void finishSession() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.finishSession");
		
		// Incrementing before the release makes any thread still waiting for the surface give up
		// and its posted initMediaPlayer() be skipped, so no player is created after the session
		// ends.
		this.playRequestId++;
		releaseMediaPlayer();
		((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
		
		if (this.mediaPlayerManagerListener != null) {
			this.mediaPlayerManagerListener.onFinishSession();
		}
	}
	
	/**
	 * Reports false when no player exists, so it can be asked at any time, including before the
	 * first item is prepared.
	 */
	@Override
	public boolean isPlaying() throws MediaPlayerException {
		boolean isPlaying = false;
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			isPlaying = true;
		}
		Log.d("Jalrevik-App", "VideoMediaPlayer.isPlaying - isPlaying: " + isPlaying);
		return isPlaying;
	}
	
	@Override
	public Item getCurrentlyPlayingItem() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.getCurrentlyPlayingItem - item: " + this.item);
		return this.item;
	}

	/**
	 * Returns 0 when no player exists; fastForward() and rewind() pass this value to the play
	 * listener right after seeking.
	 */
	@Override
	public int getCurrentPosition() throws MediaPlayerException {
		int currentPosition = 0;
		if (this.mediaPlayer != null) {
			currentPosition = this.mediaPlayer.getCurrentPosition();
		}
		return currentPosition;
	}
	
	/**
	 * Caches the first positive duration the player reports. A value that is not positive is
	 * stored but asked for again on the next call, e.g. 0 while nothing is known and then 125000
	 * from then on. releaseMediaPlayer() resets the cache to 0 for the next item.
	 */
	@Override
	public int getDuration() throws MediaPlayerException {
		 if (this.duration > 0) {
	    	 return this.duration;
	     } else {
	    	 this.duration = this.mediaPlayer != null ? this.mediaPlayer.getDuration() : 0;
	    	 return duration;
	     }
	}

	/**
	 * Holds the last percentage from the buffering callback, and 0 after a release.
	 */
	@Override
	public int getBufferPercentage() throws MediaPlayerException {
		return this.bufferPercentage;
	}

	
	/**
	 * This and hasNext() return values sampled in startPlayback() when playback last began, so
	 * both are false before the first item starts and do not follow later changes to the stream.
	 */
	@Override
	public boolean hasPrevious() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.hasPrevious - hasPrevious: " + this.hasPrevious);
		return this.hasPrevious;
	}
	
	@Override
	public boolean hasNext() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.hasNext - hasNext: " + this.hasNext);
		return this.hasNext;
	}

	/**
	 * Starts a new item asynchronously. It invalidates earlier requests, drops the current player
	 * and shows the buffering dialog; for video or untyped items it then launches the lookup whose
	 * result GetMatchingMediaTaskListener handles.
	 */
	@Override
	public void startPlayItem(Item item) throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.startPlayItem - item: " + item);
		
		this.item = item;
		// Incremented before anything is torn down so that a thread from an earlier request still
		// waiting for the surface sees the mismatch; e.g. a wait begun under id 3 stops once this
		// makes it 4.
		this.playRequestId++;
		
		// Releasing here also clears the prepared and video-size flags, so the readiness checks in
		// the prepared and size callbacks start fresh for this item.
		releaseMediaPlayer();
		
		this.mediaPlayerManagerListener.onStartAsyncTask(this.context.getString(R.string.media_player_buffering_dialog_text));
		
		this.mediaPlayerManagerListener.onPreparingItem(item);
		
		// A null type is treated as video; only a known type other than VIDEO is rejected.
		final Item.SimpleType simpleType = item.getSimpleType();
		if (simpleType == null) {
			// No simple type known, carry on and assume it's a video.
			Log.w("Jalrevik-App", "VideoMediaPlayer.startPlayItem - item has no simple type, assuming type is VIDEO, item: " + item);
		} else if (simpleType != Item.SimpleType.VIDEO) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.startPlayItem - item is not type VIDEO, item: " + item);
			
			final Toast toast = Toast.makeText(this.context, 
											   this.context.getString(R.string.media_player_media_not_compatible_toast_text), 
											   Toast.LENGTH_SHORT);
			toast.show();
			
			// The buffering dialog opened above is closed before completion is reported, and
			// onCompletion(null) then tells both listeners the item has finished without any
			// player having been created.
			this.mediaPlayerManagerListener.onFinishAsyncTask();
			this.onCompletionListener.onCompletion(null);
			return;
		}
		
		final ThreadedTask.TaskListener taskListener = new GetMatchingMediaTaskListener();
			
		final ThreadedTask task = new GetMatchingMediaThreadedTask(taskListener);
		
		// The task receives the service manager, the protocol info computed for this item and the
		// item itself; its result, either an exception or a list of matching resources, arrives in
		// GetMatchingMediaTaskListener.onPostExecuteTask().
		task.execute(this.jalrevikServiceManager, ItemHelper.calculatePlayerProtocolInfo(item), item);
	}
	
	/**
	 * Seeks back to the start without pausing or releasing; the play listener is notified even
	 * when there is no player.
	 */
	@Override
	public void resetItem() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.resetItem");
		
		if (this.mediaPlayer != null) {
			this.mediaPlayer.seekTo(0);
		}
		this.mediaPlayerListener.onResetItem();
	}
	
	/**
	 * Starts the player only when one exists and is not already playing, and notifies the listener
	 * only in that case; otherwise the call is just logged.
	 */
	@Override
	public void resume() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.resume");
		if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.start();
			this.mediaPlayerListener.onResume();
		} else {
			Log.d("Jalrevik-App", "VideoMediaPlayer.resume - not in a state to resume");
		}
	}
	
	/**
	 * Mirror of resume(): it pauses and notifies only when the player is currently playing.
	 */
	@Override
	public void pause() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.pause");
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
			this.mediaPlayerListener.onPause();
		} else {
			Log.d("Jalrevik-App", "VideoMediaPlayer.pause - not in a state to pause");
		}
	}
	
	/**
	 * Keeps the player: it pauses and rewinds to 0, so resume() can start it again from the
	 * beginning without preparing anew; nothing happens unless it is playing.
	 */
	@Override
	public void stop() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.stop");
		
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
			this.mediaPlayer.seekTo(0);
			this.mediaPlayerListener.onStop();
		} else {
			Log.d("Jalrevik-App", "VideoMediaPlayer.stop - not in a state to stop");
		}
	}
	
	/**
	 * Seeks relative to the current position, e.g. at 60000 ms with seekMillis 10000 the target is
	 * 70000 ms; the listener gets the position read back just after the seek call.
	 */
	@Override
	public void fastForward(int seekMillis) throws MediaPlayerException {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.seekTo(this.mediaPlayer.getCurrentPosition() + seekMillis);
			this.mediaPlayerListener.onFastForward(getCurrentPosition());
		} else {
			Log.d("Jalrevik-App", "VideoMediaPlayer.fastForward - not in a state to fastForward");
		}
	}
	
	/**
	 * Same as fastForward() with the offset subtracted, e.g. 60000 ms minus 10000 gives 50000 ms,
	 * and the target goes to seekTo() exactly as computed.
	 */
	@Override
	public void rewind(int seekMillis) throws MediaPlayerException {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.seekTo(this.mediaPlayer.getCurrentPosition() - seekMillis);
			this.mediaPlayerListener.onRewind(getCurrentPosition());
		} else {
			Log.d("Jalrevik-App", "VideoMediaPlayer.rewind - not in a state to rewind");
		}
	}
	
	/**
	 * Volume is not handled by this player; both volume methods throw an unchecked exception
	 * rather than MediaPlayerException.
	 */
	@Override
	public void volumeUp() throws MediaPlayerException {
		throw new UnsupportedOperationException("Not supported");
	}
	
	@Override
	public void volumeDown() throws MediaPlayerException {
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * Moves the stream back and starts that item through startPlayItem(); the listener gets
	 * onPrevious() even when there was no previous item and nothing changed.
	 */
	@Override
	public void previous() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.previous");
		if (this.mediaItemStream.hasPrevious()) {
			startPlayItem(this.mediaItemStream.getPrevious());
		} else {
			Log.w("Jalrevik-App", "VideoMediaPlayer.previous - previous() called but no previous item to play");
		}
		this.mediaPlayerListener.onPrevious();
	}
	
	/**
	 * Same as previous() in the forward direction, with onNext() always sent.
	 */
	@Override
	public void next() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayer.next");
		if (this.mediaItemStream.hasNext()) {
			startPlayItem(this.mediaItemStream.getNext());
		} else {
			Log.w("Jalrevik-App", "VideoMediaPlayer.next - next() called but no next item to play");
		}
		this.mediaPlayerListener.onNext();
	}
	
	/**
	 * Call when the activity gets paused.
	 */
	public void pausePlayback() {
		Log.d("Jalrevik-App", "VideoMediaPlayer.pausePlayback");
		
		try {
			// The flag is set before pausing so that a surfaceDestroyed() arriving after this call
			// marks the surface as destroyed while paused, which makes surfaceCreated() rebuild
			// the player later.
			this.rIsActivityPaused = true;
			if (isPlaying()) {
				pause();
			}
		}  catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.pausePlayback - an error occurred calling isPlaying() / pause()", e);
			
			try {
				this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), this.item);
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
			}
		}
	}
	
	/**
	 * Call when the activity resumes.
	 */
	public void resumePlayback() {
		Log.d("Jalrevik-App", "VideoMediaPlayer.resumePlayback");
		// Only clears the flag: playback stays paused until resume() is called, and a rebuild that
		// is already pending is still driven by surfaceCreated(), which checks a different flag.
		this.rIsActivityPaused = false;
	}
	
    /**
     * Stores the latest buffering percentage for getBufferPercentage().
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}
	};
	
    /**
     * A zero width or height is treated as a failed load; otherwise the first valid size, together
     * with the prepared flag, decides when playback can begin.
     */
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		
		@Override
    	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.d("Jalrevik-App", "VideoMediaPlayer.onVideoSizeChanged - width: " + width + ", height: " + height);
			
			// With a size such as 1280x0, the error is reported and the method returns; if
			// reporting the error itself fails, the item is not completed.
			if (width == 0 || height == 0) {
				Log.e("Jalrevik-App", "VideoMediaPlayer.onVideoSizeChanged - video has invalid size, width: " + width + ", height: " + height);
				
				try {
					mediaPlayerManagerListener.onError(false, context.getString(R.string.media_player_buffering_error_dialog_text), item);
				} catch (MediaPlayerException e) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", e);
					return;
				}
				
				// During a rebuild after the surface was destroyed while paused, the item is not
				// completed, so the listeners are not told it finished.
				if (!rHasSurfaceBeenDestroyedWhilePaused) {
					onCompletionListener.onCompletion(null);
				}
				return;
			}
			
			// The previous value is captured before the flag is set, so later size changes, e.g.
			// 640x360 followed by 1280x720, update the stored size but start nothing a second
			// time.
			final boolean wasVideoSizeKnown = isVideoSizeKnown;
			videoWidth = width;
			videoHeight = height;
			isVideoSizeKnown = true;
    		// This follows the same rule as onPrepared. The size was just recorded, so this starts
    		// only on the first size and only if the player is already prepared.
    		if (isPrepared && !wasVideoSizeKnown) {
			    // Video is ready, kick off playback.
    			if (rHasSurfaceBeenDestroyedWhilePaused) {
    				// During a rebuild the new player is only seeked back to the saved position
    				// and not started; onSeekComplete() then finishes the rebuild.
    				mediaPlayer.seekTo(rCurrentPosition);
    			} else {
    				startPlayback();
    			}
    		}
    	}
	};

	/**
	 * Whichever of this callback and the first valid size callback arrives second starts playback;
	 * here the size must already be known.
	 */
	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
        public void onPrepared(MediaPlayer mp) {
			Log.d("Jalrevik-App", "VideoMediaPlayer.onPrepared");
			
			isPrepared = true;
			if (isPrepared && isVideoSizeKnown) {
				// Video is ready, kick off playback.
				if (rHasSurfaceBeenDestroyedWhilePaused) {
					mediaPlayer.seekTo(rCurrentPosition);
				} else {
	    			startPlayback();
				}
    		}
        }
	};
	
	/**
	 * Seeks from fastForward(), rewind(), resetItem() and stop() also land here, but only a seek
	 * made while the rebuild flag is set completes the rebuild.
	 */
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if (rHasSurfaceBeenDestroyedWhilePaused) {
				Log.d("Jalrevik-App", "VideoMediaPlayer.onSeekComplete - mediaPlayer.getCurrentPosition(): " + mediaPlayer.getCurrentPosition());
				
				postHandleSurfaceRecreated();
			}
		}
	};
	
	/**
	 * Runs both at the real end of the media and, with a null player argument, from the error and
	 * no-match paths. It reports the finished item to the play listener and then the end of all
	 * items to the manager, and skips the second step if the first fails.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("Jalrevik-App", "VideoMediaPlayer.onCompletion");
			try {
				mediaPlayerListener.onFinishPlayItem(item);
			} catch (MediaPlayerException e) {
				Log.e("Jalrevik-App", "VideoMediaPlayer.OnCompletionListener.onCompletion - an error occurred calling listener.onFinishPlayItem()", e);
				
				try {
					mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
				} catch (MediaPlayerException ex) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
				}
				
				return;
			}
			try {
				mediaPlayerManagerListener.onFinishPlayAllItems();
			} catch (MediaPlayerException e) {
				Log.e("Jalrevik-App", "VideoMediaPlayer.OnCompletionListener.onCompletion - an error occurred calling manager.onFinishPlayAllItems()", e);
				
				try {
					mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
				} catch (MediaPlayerException ex) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
				}
			}
		}
	};
	
	/**
	 * Returning true tells MediaPlayer the error was handled, so its completion listener is not
	 * invoked for this error; only the manager is told, and the item stays current.
	 */
	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.OnErrorListener.onError - what: " + what + ", extra: " + extra);
			
			try {
				mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
			} catch (MediaPlayerException e) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", e);
			}
			return true;
		}
	};
	
	private SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("Jalrevik-App", "VideoMediaPlayer.surfaceHolderListener.surfaceDestroyed - rIsActivityPaused: " + rIsActivityPaused);
			// After we return from this we can't use the surface any more.
			isSurfaceCreated = false;
			// Only a destruction during an activity pause is remembered; one while the activity is
			// running just clears isSurfaceCreated, so no rebuild follows when a surface is
			// created again.
			if (rIsActivityPaused) {
				/*
				 * Surface destroyed whilst in paused state.
				 */
				rHasSurfaceBeenDestroyedWhilePaused = true;
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("Jalrevik-App", "VideoMediaPlayer.surfaceHolderListener.surfaceCreated" + 
									" - rHasSurfaceBeenDestroyedWhilePaused: " + rHasSurfaceBeenDestroyedWhilePaused);
			
			// Setting the flag and notifying under the mutex wakes a thread waiting in
			// GetMatchingMediaTaskListener at once instead of after its 100 ms timeout.
			synchronized (mutex) {
				isSurfaceCreated = true;
				Log.d("Jalrevik-App", "VideoMediaPlayer.surfaceHolderListener.surfaceCreated - notify that surface created");
				mutex.notifyAll();
			}
			
			// New surface created after being destroyed while paused (re-attach surface to player).
			if (rHasSurfaceBeenDestroyedWhilePaused) {
				// With a player, the rebuild starts here; without one there is nothing to
				// re-attach, so the flag is cleared to keep a later prepared or size callback from
				// seeking instead of starting.
				if (mediaPlayer != null) {
					handleSurfaceRecreated();
				} else {
	    			// No media player to re-attach.
					rHasSurfaceBeenDestroyedWhilePaused = false;
	    		}
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Nothing to do here.
		}
	};
	
	/**
	 * Release the media player.
	 */
	private void releaseMediaPlayer() {
		// Does nothing when no player exists, so it can be called before every new item.
		// rCurrentPosition and itemUri are left untouched, which the surface rebuild relies on
		// when it re-initialises.
		Log.d("Jalrevik-App", "VideoMediaPlayer.releaseMediaPlayer - mediaPlayer: " + this.mediaPlayer);
		// Release the player.
		if (this.mediaPlayer != null) {
			// The native player is stopped only when playing, then reset and released; nulling the
			// reference makes isPlaying(), getCurrentPosition() and the transport methods treat
			// the player as absent.
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.stop();
			}
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
			
			// Reset data.
			this.bufferPercentage = 0;
			// The per-item data is cleared only when a player existed, and that includes the
			// readiness flags that decide when the next player starts.
			this.duration = 0;
			this.videoWidth = 0;
			this.videoHeight = 0;
			this.isPrepared = false;
			this.isVideoSizeKnown = false;
		}
	}
	
	/**
	 * Inits the media player.
	 * 
	 * @param mediaUri 
	 *      The media URI.
	 */
    private void initMediaPlayer(final Uri mediaUri) {
    	Log.d("Jalrevik-App", "VideoMediaPlayer.initMediaPlayer - mediaUri: " + mediaUri);
    	
    	// Make sure any media item that is already playing is paused.
    	final Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		// Asks a music service that listens for this command broadcast to pause, so its audio does
		// not play over the video.
		this.context.sendBroadcast(intent);
    	
    	try {
			// Listeners are attached before the data source is set and preparation begins, so no
			// prepared or size callback can be missed.
			this.mediaPlayer = new MediaPlayer();
			
			// Configure media player listeners.
	        this.mediaPlayer.setOnVideoSizeChangedListener(this.onVideoSizeChangedListener);
	        this.mediaPlayer.setOnPreparedListener(this.onPreparedListener);
	        this.mediaPlayer.setOnSeekCompleteListener(this.onSeekCompleteListener);
	        this.mediaPlayer.setOnCompletionListener(this.onCompletionListener);
	        this.mediaPlayer.setOnErrorListener(this.onErrorListener);
	        this.mediaPlayer.setOnBufferingUpdateListener(this.onBufferingUpdateListener);
	        
	        // Attach the media player to the surface.
	        this.mediaPlayer.setDisplay(this.surfaceHolder);
	        
	        // Set the data source.
	    	this.mediaPlayer.setDataSource(this.context, mediaUri);
	    	
	    	// Start preparing the video, will fire the onPrepared() callback once ready.
	    	this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    	// Readiness arrives later through onPrepared() and onVideoSizeChanged(), which start
	    	// playback once both have fired.
	    	this.mediaPlayer.prepareAsync(); // prepare async to not block main thread
	    	this.mediaPlayer.setScreenOnWhilePlaying(true);
		} catch (Exception e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.initMediaPlayer - an error occurred initing the media player, mediaUri: " + mediaUri, e);
			
			try {
				this.mediaPlayerManagerListener.onError(false, this.context.getString(R.string.media_player_buffering_error_dialog_text), this.item);
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
				return;
			}
			
			// Any failure while building the player is reported as a buffering error and the item
			// is completed; if reporting the error fails, completion is skipped.
			this.onCompletionListener.onCompletion(null);
		}
    }
	
	/**
	 * Starts playback.
	 */
	private void startPlayback() {
		// Reached only once the player is prepared and the video size is known, so the fixed size
		// set below uses the real dimensions.
		Log.d("Jalrevik-App", "VideoMediaPlayer.startPlayback");
		
		/*
		 * Adjust the size of the surface to match the video.
		 */
		this.surfaceHolder.setFixedSize(this.videoWidth, this.videoHeight);
		
		// Start.
		this.mediaPlayer.start();
		
		// Determine whether there is a previous / next item.
		this.hasPrevious = this.mediaItemStream.hasPrevious();
		this.hasNext = this.mediaItemStream.hasNext();
		
		try {
			/* 
			 * Notify play listener before the call to manager.onFinishAsyncTask().
			 */
			this.mediaPlayerListener.onStartPlayItem(this.item, this.hasPrevious, this.hasNext);
		} catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling listener.onStartPlayItem()", e);
			
			try {
				this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), this.item);
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
			}
			// Each failure in this chain is reported to the manager and ends the method, so a
			// later notification is sent only if every earlier one succeeded.
			return;
		}
		
		// Now calling asynch task complete.
		try {
			this.mediaPlayerManagerListener.onFinishAsyncTask();
		} catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling manager.onFinishAsyncTask()", e);
			
			try {
				this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), this.item);
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
			}
			return;
		}
		
		// Notify play listener.
		try {
			// The manager hears about the start last, after the buffering dialog has been closed.
			this.mediaPlayerManagerListener.onStartPlayItem(this.item);
		} catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling manager.onStartPlayItem()", e);
			
			try {
				this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), this.item);
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
			}
		}
	}
	
	/**
	 * Handle the surface being recreated.
	 */
	private void handleSurfaceRecreated() {
		// Rebuilds the player for a new surface: it shows the buffering dialog, saves the
		// position, releases the player and re-initialises it from itemUri. The position must be
		// read before releaseMediaPlayer() nulls the player; e.g. a player at 42000 ms is replaced
		// by one that is seeked to 42000 ms once prepared and sized.
		Log.d("Jalrevik-App", "VideoMediaPlayer.handleSurfaceRecreated");
		
		try {
			this.mediaPlayerManagerListener.onStartAsyncTask(this.context.getString(R.string.media_player_buffering_dialog_text));
		} catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling manager.onStartAsyncTask()", e);

			try {
				this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), this.item);
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
			}
			return;
		}
		
		// Store current position.
		this.rCurrentPosition = this.mediaPlayer.getCurrentPosition();
		
		// Release.
		releaseMediaPlayer();
		
		// Re-init.
		initMediaPlayer(this.itemUri);
	}
	
	/**
	 * Performs operations after the surface has been recreated during the paused state
	 * and the player has seeked back to the stored position, removing the blocking UI.
	 */
	private void postHandleSurfaceRecreated() {
		// Clearing the flag makes later seeks and readiness callbacks behave normally again, and
		// the dialog opened in handleSurfaceRecreated() is closed.
		Log.d("Jalrevik-App", "VideoMediaPlayer.postHandleSurfaceRecreated - rCurrentPosition: " + this.rCurrentPosition);
		
		// Reset.
		this.rCurrentPosition = 0;
		this.rHasSurfaceBeenDestroyedWhilePaused = false;
		
		// Remove blocking UI.
		try {
			this.mediaPlayerManagerListener.onFinishAsyncTask();
		} catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling manager.onFinishAsyncTask()", e);
			
			try {
				this.mediaPlayerManagerListener.onError(true, this.context.getString(R.string.media_player_error_dialog_text), this.item);
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
			}
		}
	}
	
	/**
	 * An idle call state does not restart playback here; it stays paused until resume() is called.
	 */
	private void resumePhoneNotInUse() {
		// Nothing to do when the phone returns to idle.
	}

	/**
	 * Called for every non-idle call state; pause() acts only while playing, so repeated state
	 * changes during one call do nothing more.
	 */
	private void pausePhoneInUse() {
		Log.d("Jalrevik-App", "VideoMediaPlayer.pausePhoneInUse");
		
		try {
			pause();
		} catch (MediaPlayerException e) {
			Log.e("Jalrevik-App", "VideoMediaPlayer.pausePhoneInUse - an error occurred calling this.pause()", e);
			
			try {
				if (this.mediaPlayerManagerListener != null) {
					// The manager listener may have been reset in the meantime.
					this.mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), this.item);
				}
			} catch (MediaPlayerException ex) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
			}
		}
	}
	
	/**
	 * Maps each call state to one of two actions: idle does nothing, and any other state pauses.
	 */
	class PhoneStateMonitor extends PhoneStateListener {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			if (state == TelephonyManager.CALL_STATE_IDLE) {
		        /*
		         * idle state: ready / being in this state means phone is not using ringing / call
		         */
				resumePhoneNotInUse();
			} else {
				/*
				 * off-hook state: phone has been answered,
				 * ringing state: phone is ringing
				 */
				pausePhoneInUse();
			}
		}
		
	}
	
	/**
	 * Only logs the outcome of a play-session teardown task, an exception result as an error and
	 * anything else as a debug line.
	 */
	class DestroyPlaySessionTaskListener extends ThreadedTaskListener {

		@Override
		public void onPreExecuteTask(Object ... args) {
			// Nothing to do here.
		}

		@Override
		public void onPostExecuteTask(Object result) {
			if (result != null && result instanceof Exception) {
				Exception e = (Exception)result;
				Log.e("Jalrevik-App", "An error occurred destroying the play session", e);
			} else {
				Log.d("Jalrevik-App", "VideoMediaPlayer.DestroyPlaySessionTaskListener.onPostExecuteTask");
			}
		}
	}
	
	/**
	 * Turns the lookup result into playback: an exception is reported, an empty list completes the
	 * item after a toast, and otherwise the first resource URL is played once a surface exists.
	 */
	class GetMatchingMediaTaskListener extends ThreadedTaskListener {

		@Override
		public void onPreExecuteTask(Object ... args) {
			// Nothing to do here, the blocking dialog is already being shown.
		}

		@Override
		public void onPostExecuteTask(Object result) {
			if (result != null && result instanceof Exception) {
				Exception e = (Exception)result;
				Log.e("Jalrevik-App", "An error occurred getting the matching media", e);
				
				try {
					VideoMediaPlayer.this.mediaPlayerManagerListener.onError(true, VideoMediaPlayer.this.context.getString(R.string.media_player_error_getting_matching_media_dialog_text), item);
				} catch (MediaPlayerException ex) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
				}
			} else {
				@SuppressWarnings("unchecked")
				List<Res> matchingResList = (List<Res>)result;
				Log.d("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - retrieved matchingResList: " + matchingResList);
				
				if (matchingResList.size() == 0) {
					Log.e("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - no matching Res object so no media URI");
					
					final Toast toast = Toast.makeText(VideoMediaPlayer.this.context, 
													   VideoMediaPlayer.this.context.getString(R.string.media_player_media_not_compatible_toast_text), 
													   Toast.LENGTH_SHORT);
					toast.show();
					
					try {
						mediaPlayerManagerListener.onFinishAsyncTask();
					} catch (MediaPlayerException e) {
						Log.e("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()", e);
						
						try {
							mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
						} catch (MediaPlayerException ex) {
							Log.e("Jalrevik-App", "An error occurred calling manager.onError", ex);
						}
						return;
					}
					
					// Completing with no player tells the listeners the item is done, the same
					// path startPlayItem() uses for a non-video item.
					VideoMediaPlayer.this.onCompletionListener.onCompletion(null);
				} else {
					// Set the first matching URL as the item URL and initialise the media player.
					itemUri = Uri.parse(matchingResList.get(0).getUrl());
					Log.d("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - setting itemUri: " + itemUri);
					
					// Now kick-off the media buffering...
					synchronized (mutex) {
		    			if (!isSurfaceCreated) {
		    				// Media player started before surface is created so buffering must be delayed until the surface is created.
							final int requestId = playRequestId;
							// A separate thread does the waiting, so the current thread returns at
							// once.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									// Once the surface exists, initMediaPlayer() is posted to the
									// view's thread, and only for the request that started this wait.
									Log.d("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - waiting for surface creation...");
		    						// The loop ends when the surface exists or a newer request has
		    						// been made; the 100 ms timeout lets it notice an id change
		    						// even without a notify, e.g. within about 100 ms after
		    						// finishSession().
		    						while (!isSurfaceCreated && requestId == playRequestId) {
		    							synchronized (mutex) {
		        							try {
		        								mutex.wait(100L);
											} catch (InterruptedException e) {
												// Nothing to do here.
											}
		        						}
		    						}
		    						Log.d("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - waiting for surface creation...done");
		    						
		    						// Surface now available, can init media player.
		    						VideoMediaPlayer.this.post(new Runnable() {
		    							
		    							@Override
		    							public void run() {
		    								// Checked again on the view's thread because a newer
		    								// request may have started, or a player may already
		    								// exist, between the wait ending and this running; in
		    								// either case nothing is created.
		    								if (requestId == playRequestId && mediaPlayer == null) {
		    									initMediaPlayer(itemUri);
		    								}
		    							}
		    						});
								}
							}).start();
		    			} else {
		    				// Surface available, can init media player.
		    				initMediaPlayer(itemUri);
		    			}
		    		}
				}
			}
		}
	}
}
