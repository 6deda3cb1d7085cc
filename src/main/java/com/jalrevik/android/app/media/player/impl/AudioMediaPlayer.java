/*
 * Plays audio items from a media item stream through Android's MediaPlayer, on top of the base
 * class's call-state pausing. startPlayItem releases any earlier player, opens the manager's
 * buffering progress, checks the item's type and starts a threaded task that finds matching
 * resources. That task's listener takes the first resource URL, and initMediaPlayer prepares a new
 * player asynchronously. onPrepared then starts playback, and onCompletion either advances through
 * next() or reports that all items are finished. The callbacks share the mediaPlayer, item,
 * duration and bufferPercentage fields, and both listeners must be set before startPlayItem, since
 * most paths dereference them without a null check.
 */
package com.jalrevik.android.app.media.player.impl;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.item.ItemHelper;
import com.jalrevik.android.app.media.player.BaseMediaPlayer;
import com.jalrevik.android.app.media.stream.MediaItemStream;
import com.jalrevik.android.app.media.task.GetMatchingMediaThreadedTask;
import com.jalrevik.android.app.task.ThreadedTask;
import com.jalrevik.android.app.task.ThreadedTaskListener;
import com.jalrevik.android.app.util.NotificationUtils;
import com.jalrevik.android.rpc.upnp.cdir.Item;
import com.jalrevik.android.rpc.upnp.cdir.Res;

import java.util.List;

/**
 * Audio media player implementation of the media player abstract.
 * 
 *
 */
public final class AudioMediaPlayer extends BaseMediaPlayer {

	/**
	 * Android media player instance
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * Application context this instance exists in
	 */
	private Context context;
	
	/**
	 * The jalrevik service manager
	 */
	private JalrevikServiceManager jalrevikServiceManager;
	
	/**
	 * Media item stream instance to play items from
	 */
	private MediaItemStream mediaItemStream;
	
	/**
	 * Indicates if the item being buffered has a previous item to play in the stream
	 */
	private boolean hasPrevious;
	
	/**
	 * Indicates if the item being buffered has a next item to play in the stream
	 */
	private boolean hasNext;
	
	/**
	 * Jalrevik Upnp item currently being buffered
	 */
	private Item item;
	
	/**
	 * Jalrevik Upnp item's Uri
	 */
	private Uri itemUri;
	
	/**
	 * Audio duration in milliseconds
	 */
	private int duration;
	
	/**
	 * The MediaPlayer buffering percentage (ahead of current position)
	 */
	private int bufferPercentage;
	
    /**
     * Constructor for an Audio Media Player
     * 
     * @param context the current context
     * @param jalrevikServiceManager the jalrevik service manager
     * @param mediaItemStream the media item stream instance to calculate item relativity (hasPrevious / hasNext)
     */
    public AudioMediaPlayer(Context context, JalrevikServiceManager jalrevikServiceManager, MediaItemStream mediaItemStream) {
    	
    	// The base constructor registers the phone state monitor with TelephonyManager, so a call
    	// that is not idle reaches pause() on this player.
    	super(context);
    	
    	// This private field hides the base class's protected context field; both hold the same
    	// value after construction.
    	this.context = context;
    	this.jalrevikServiceManager = jalrevikServiceManager;
    	this.mediaItemStream = mediaItemStream;
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
    public void startSession(Object... sessionDataObjects) throws MediaPlayerException {
    	Log.d("Jalrevik-App", "AudioMediaPlayer.startSession");
		// There is no null check here, unlike finishSession, so the manager listener has to be set
		// before a session starts.
		mediaPlayerManagerListener.onStartSession();
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void finishSession() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.finishSession");
		// The player is released before the manager hears of the finish, so playback has stopped
		// by then; only this method tolerates a missing manager listener.
		releaseMediaPlayer();
		if (mediaPlayerManagerListener != null) {
			mediaPlayerManagerListener.onFinishSession();			
		}
	}

    /**
     * {@inheritDoc}
     */
	public boolean isPlaying() throws MediaPlayerException {
		// The player is null before the first matching resource is found and after every release,
		// so the null test must come first.
		boolean isPlaying = (mediaPlayer!=null && mediaPlayer.isPlaying());
		Log.d("Jalrevik-App", "AudioMediaPlayer.isPlaying - isPlaying: " + isPlaying);
    	return isPlaying;
	}
	
    /**
     * {@inheritDoc}
     */
	public Item getCurrentlyPlayingItem() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.getCurrentlyPlayingItem - item: " + item);
		return item;
	}

    /**
     * {@inheritDoc}
     */
	public int getCurrentPosition() throws MediaPlayerException {
		// Returns 0 whenever no player exists, for example after releaseMediaPlayer or while the
		// matching media task is still running.
		int pos = 0;
		if (this.mediaPlayer != null) {
			pos = this.mediaPlayer.getCurrentPosition();
		}
		return pos;
	}

    /**
     * {@inheritDoc}
     */
	public int getDuration() throws MediaPlayerException {
		// A positive duration is cached until releaseMediaPlayer resets it to 0. A result of 0 or
		// less is stored but not treated as cached, so the next call asks the player again.
		if (this.duration > 0) {
			return this.duration;
		} else {
			this.duration = (this.mediaPlayer!=null?this.mediaPlayer.getDuration():0);
			return this.duration;
		}
	}

    /**
     * {@inheritDoc}
     */
	public int getBufferPercentage() throws MediaPlayerException {
		// Holds the last percentage from onBufferingUpdateListener; it is 0 after a release and
		// before the first update.
		return this.bufferPercentage;
	}

    /**
     * {@inheritDoc}
     */
	public boolean hasPrevious() throws MediaPlayerException {
		// This is the snapshot taken in onPrepared, not the stream's live state, so it can differ
		// from mediaItemStream.hasPrevious() until the next item is prepared.
		Log.d("Jalrevik-App", "AudioMediaPlayer.hasPrevious - hasPrevious: " + hasPrevious);
    	return hasPrevious;
	}

    /**
     * {@inheritDoc}
     */
	public boolean hasNext() throws MediaPlayerException {
		// Same snapshot rule as hasPrevious: set only in onPrepared.
		Log.d("Jalrevik-App", "AudioMediaPlayer.hasNext - hasNext: " + hasNext);
    	return hasNext;
	}
	
    /**
     * {@inheritDoc}
     */
	public void startPlayItem(Item item) throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.startPlayItem - item: " + item);
		// The item is stored before it is validated, so the error and completion callbacks still
		// report it even when it is rejected below.
		this.item = item;
		
		// Stops and frees the previous item's player and clears its cached duration and buffer
		// values before the new item is looked up.
		releaseMediaPlayer();
		// This buffering progress is closed by onFinishAsyncTask in one of three places: the type
		// check below, the empty-match branch in GetMatchingMediaTaskListener, or onPrepared.
		this.mediaPlayerManagerListener.onStartAsyncTask(this.context.getString(R.string.media_player_buffering_dialog_text));
		this.mediaPlayerManagerListener.onPreparingItem(item);
		
		Item.SimpleType itemSimpleType = item.getSimpleType();
		
		// A null simple type is let through as audio; any other non-audio type is rejected.
		if (itemSimpleType == null) {
			Log.w("Jalrevik-App", "AudioMediaPlayer.startPlayItem - item has no simple type, assuming type is AUDIO, item: " + item);
		} else if (itemSimpleType != Item.SimpleType.AUDIO) {
			Log.e("Jalrevik-App", "AudioMediaPlayer.startPlayItem - item is not type AUDIO, item: " + item);
			Toast toast = Toast.makeText(this.context, this.context.getString(R.string.media_player_media_not_compatible_toast_text), Toast.LENGTH_SHORT);
			toast.show();
			this.mediaPlayerManagerListener.onFinishAsyncTask();
			// Passing null imitates a natural end of the item, so the stream moves on to its next
			// item or reports that all items are finished; onCompletion never reads its argument.
			this.onCompletionListener.onCompletion(null);
			return;
		}
		
		GetMatchingMediaTaskListener taskListener = new GetMatchingMediaTaskListener();
		ThreadedTask task = new GetMatchingMediaThreadedTask(taskListener);
		// The task gets the service manager, the protocol info derived from the item, and the item
		// itself; its result reaches GetMatchingMediaTaskListener.onPostExecuteTask as either a
		// list of Res or an Exception.
		task.execute(this.jalrevikServiceManager, ItemHelper.calculatePlayerProtocolInfo(item), item);

	}

    /**
     * {@inheritDoc}
     */
	public void resetItem() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.resetItem");
    	if (this.mediaPlayer != null) {
    		// Rewinds without changing the play or pause state. Unlike the other controls, it
    		// notifies the player listener even when no player exists.
    		this.mediaPlayer.seekTo(0);
    	}
    	this.mediaPlayerListener.onResetItem();
	}

    /**
     * {@inheritDoc}
     */
	public void resume() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.resume");
    	// The player listener hears onResume only when start() was actually called; otherwise the
    	// call only logs.
    	if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
    		this.mediaPlayer.start();
        	this.mediaPlayerListener.onResume();
    	} else {
    		Log.d("Jalrevik-App", "AudioMediaPlayer.resume - not in a state to resume");
    	}
	}

    /**
     * {@inheritDoc}
     */
	public void pause() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.pause");
		// Pauses only while playing, so a call-state change that arrives while paused or buffering
		// only logs. The base class's pausePhoneInUse relies on this method.
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
    		this.mediaPlayer.pause();
        	this.mediaPlayerListener.onPause();
    	} else {
    		Log.d("Jalrevik-App", "AudioMediaPlayer.pause - not in a state to pause");
    	}
	}

    /**
     * {@inheritDoc}
     */
	public void stop() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.stop");
		// Stop is done as a pause plus a seek to 0 rather than MediaPlayer.stop(), which keeps the
		// player prepared so that resume() can start it again.
		if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
    		this.mediaPlayer.pause();
    		this.mediaPlayer.seekTo(0);
        	this.mediaPlayerListener.onStop();
    	} else {
    		Log.d("Jalrevik-App", "AudioMediaPlayer.stop - not in a state to stop");
    	}
	}
	
    /**
     * {@inheritDoc}
     */
	public void fastForward(int milliseconds) throws MediaPlayerException {
		if (this.mediaPlayer != null) {
			// The target is not clamped: at 170000 ms, fast-forwarding 30000 asks for 200000 even
			// if the item is shorter. The listener receives the position read back after the seek.
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()+milliseconds);
			this.mediaPlayerListener.onFastForward(this.getCurrentPosition());
    	} else {
    		Log.d("Jalrevik-App", "AudioMediaPlayer.fastForward - not in a state to fastForward");
    	}
	}
	
    /**
     * {@inheritDoc}
     */
	public void rewind(int milliseconds) throws MediaPlayerException {
		if (this.mediaPlayer != null) {
			// Also unclamped: at 5000 ms, rewinding 10000 passes -5000 to seekTo.
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition()-milliseconds);
			this.mediaPlayerListener.onRewind(this.getCurrentPosition());
    	} else {
    		Log.d("Jalrevik-App", "AudioMediaPlayer.rewind - not in a state to rewind");
    	}
	}
	
    /**
     * {@inheritDoc}
     */
	public void previous() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.previous");
		// onPrevious fires below even when there is no previous item. When there is one, it fires
		// once startPlayItem returns, before the new item has buffered.
		if (this.mediaItemStream.hasPrevious()) {
    		startPlayItem(this.mediaItemStream.getPrevious());
    	} else {
    		Log.w("Jalrevik-App", "AudioMediaPlayer.previous - previous() called but no previous item to play");
    	}
    	this.mediaPlayerListener.onPrevious();
	}
	
    /**
     * {@inheritDoc}
     */
	public void next() throws MediaPlayerException {
		Log.d("Jalrevik-App", "AudioMediaPlayer.next");
    	// Also reached from onCompletion to move on automatically; as with previous(), onNext
    	// fires whether or not there was a next item.
    	if (this.mediaItemStream.hasNext()) {
    		startPlayItem(this.mediaItemStream.getNext());
    	} else {
    		Log.w("Jalrevik-App", "AudioMediaPlayer.next - next() called but no next item to play");
    	}
    	this.mediaPlayerListener.onNext();
	}

    /**
     * Releases the media player instance (if it exists)
     */
	private void releaseMediaPlayer() {
		Log.d("Jalrevik-App", "AudioMediaPlayer.releaseMediaPlayer - mediaPlayer: " + mediaPlayer);
		if (mediaPlayer != null) {

			// A playing player is stopped first, then reset and released; setting the field to
			// null makes every null check treat the player as gone.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			
			// Clears cached values so getDuration and getBufferPercentage do not report the
			// previous item's figures.
			this.bufferPercentage = 0;
			this.duration = 0;
		}
	}

    /**
     * Initialise the media player and prepare it asynchronously
     * 
     * @param mediaUri the media uri to initialise with
     */
	private void initMediaPlayer(Uri mediaUri) {
		Log.d("Jalrevik-App", "AudioMediaPlayer.initMediaPlayer - mediaUri: " + mediaUri);
		
		// tell any other apps listening for music playback to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        // Broadcasts a pause command so that other music players stop before this one starts;
        // nothing waits for a reply.
        i.putExtra("command", "pause");
        context.sendBroadcast(i);
        
		try {
			
			// The listeners, data source and stream type are all set before prepareAsync, so the
			// prepared and error callbacks cannot be missed.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(onPreparedListener);
			mediaPlayer.setOnCompletionListener(onCompletionListener);
			mediaPlayer.setOnErrorListener(onErrorListener);
			mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
			mediaPlayer.setDataSource(context, mediaUri);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
			// Returns at once; the outcome arrives later through onPreparedListener or
			// onErrorListener.
			mediaPlayer.prepareAsync();
	
		} catch(Exception e) {		
			
			Log.e("Jalrevik-App", "AudioMediaPlayer.initMediaPlayer - an error occurred initing the media player, mediaUri: " + mediaUri, e);
			try {							
				// This path passes false as the first argument, where the other error paths pass
				// true. If the report succeeds, completion is imitated so the stream moves on; if
				// the report itself throws, the method returns without advancing.
				this.mediaPlayerManagerListener.onError(false, this.context.getString(R.string.media_player_buffering_error_dialog_text), item);
			} catch (MediaPlayerException mpe) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
				return;
			}
			onCompletionListener.onCompletion(null);
		}
		
	}

    /**
     * MediaPlayer onPrepared listener
     */
	private OnPreparedListener onPreparedListener = new OnPreparedListener() {

		/**
		 * {@inheritDoc}
		 */
		public void onPrepared(MediaPlayer mp) {
			
			Log.d("Jalrevik-App", "AudioMediaPlayer.onPrepared");

			// Starts through the field rather than mp, then takes the hasPrevious and hasNext
			// snapshot that the public getters return.
			AudioMediaPlayer.this.mediaPlayer.start();
			AudioMediaPlayer.this.hasPrevious = mediaItemStream.hasPrevious();
			AudioMediaPlayer.this.hasNext = mediaItemStream.hasNext();
			
			try {
				// The steps run in this order: the player listener, closing the manager's
				// buffering progress, then the manager's onStartPlayItem. A failure at any step
				// reports an error and returns, so the later steps, including the notification
				// update, are skipped.
				mediaPlayerListener.onStartPlayItem(item, hasPrevious, hasNext);
			} catch (MediaPlayerException e) {
				Log.e("Jalrevik-App", "AudioMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling listener.onStartPlayItem()", e);
				try {							
					mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
				} catch (MediaPlayerException mpe) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
				}
				return;
			}

			try {
				mediaPlayerManagerListener.onFinishAsyncTask();
			} catch (MediaPlayerException e) {
				Log.e("Jalrevik-App", "AudioMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling manager.onFinishAsyncTask()", e);
				try {							
					mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
				} catch (MediaPlayerException mpe) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
				}
				return;
			}
			
			try {
				mediaPlayerManagerListener.onStartPlayItem(item);
			} catch (MediaPlayerException e) {
				Log.e("Jalrevik-App", "AudioMediaPlayer.OnPreparedListener.onPrepared - an error occurred calling manager.onStartPlayItem()", e);
				try {							
					mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
				} catch (MediaPlayerException mpe) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
				}
				return;
			}
			
			// The notification is updated only after every listener call above has succeeded.
			NotificationUtils.updateNotification(AudioMediaPlayer.this.context, item);
			
		}
	};
	
    /**
     * MediaPlayer onCompletion listener
     */
	private OnCompletionListener onCompletionListener = new OnCompletionListener() {

		/**
		 * {@inheritDoc}
		 */
		public void onCompletion(MediaPlayer mp) {
			
			Log.d("Jalrevik-App", "AudioMediaPlayer.onCompletion");
			
			try {
				// The player listener is told first; if it throws, the manager is not told and the
				// stream does not advance.
				mediaPlayerListener.onFinishPlayItem(item);
			} catch (MediaPlayerException e) {
				Log.e("Jalrevik-App", "AudioMediaPlayer.OnCompletionListener.onCompletion - an error occurred calling listener.onFinishPlayItem()", e);
				try {							
					mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
				} catch (MediaPlayerException mpe) {
					Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
				}
				return;
			}
			
			// Asks the stream directly instead of using the hasNext snapshot, since this may run
			// from the error paths before any onPrepared.
			if (mediaItemStream.hasNext()) {
				
				try {
					mediaPlayerManagerListener.onFinishPlayItem(item);
				} catch (MediaPlayerException e) {
					Log.e("Jalrevik-App", "AudioMediaPlayer.OnCompletionListener.onCompletion - an error occurred calling manager.onFinishPlayItem()", e);
					try {							
						mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
					} catch (MediaPlayerException mpe) {
						Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
					}
					return;
				}
				
				try {
					// next() calls startPlayItem, which releases the finished player and starts a
					// new matching media lookup.
					next();
				} catch (MediaPlayerException e) {
					Log.e("Jalrevik-App", "AudioMediaPlayer.OnCompletionListener.onCompletion - an error occurred calling this.next()", e);
					try {							
						mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
					} catch (MediaPlayerException mpe) {
						Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
					}
					return;
				}
				
			} else {
				
				try {
					// At the end of the stream, the manager is told all items are finished; the
					// player is not released here.
					mediaPlayerManagerListener.onFinishPlayAllItems();
				} catch (MediaPlayerException e) {
					Log.e("Jalrevik-App", "AudioMediaPlayer.OnCompletionListener.onCompletion - an error occurred calling manager.onFinishPlayAllItems()", e);
					try {							
						mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
					} catch (MediaPlayerException mpe) {
						Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
					}
					return;
				}
				
			}
				
		}
	};
	
    /**
     * MediaPlayer onError listener
     */
	private OnErrorListener onErrorListener = new OnErrorListener() {
		
		/**
		 * {@inheritDoc}
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
        	Log.e("Jalrevik-App", "AudioMediaPlayer.OnErrorListener.onError - what: " + what + ", extra: " + extra);
			try {							
				// Every MediaPlayer error code gets the same generic message; what and extra are
				// only logged.
				mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
			} catch (MediaPlayerException mpe) {
				Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
			}
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion after it.
			return true;
		}
	};
	
    /**
     * MediaPlayer onBufferingUpdate listener
     */
    private OnBufferingUpdateListener onBufferingUpdateListener = new OnBufferingUpdateListener() {
		
		/**
		 * {@inheritDoc}
		 */
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Stores the percentage MediaPlayer reports, from 0 to 100, for getBufferPercentage;
			// nothing else reacts to it.
			AudioMediaPlayer.this.bufferPercentage = percent;
		}
	};
	
    /**
     * Listener for {@link GetMatchingMediaThreadedTask}
     * 
     *
     */
	class GetMatchingMediaTaskListener extends ThreadedTaskListener {
		
		/**
		 * {@inheritDoc}
		 */
    	public void onPreExecuteTask(Object... params) {
    	}
    	
    	/**
		 * {@inheritDoc}
		 */
    	@SuppressWarnings("unchecked")
		public void onPostExecuteTask(Object result) {
    		
    		// On an exception, the error is reported, but the buffering progress is not closed and
    		// the stream does not advance.
    		if (result != null && result instanceof Exception) {
    				
    			Exception exception = (Exception) result;
    			Log.e("Jalrevik-App", "An error occurred getting the matching media", exception);

    			try {							
    				mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_getting_matching_media_dialog_text), item);
    			} catch (MediaPlayerException mpe) {
    				Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
    			}

    		} else {
    			
    			// Any result that is not an Exception is treated as the matching resource list.
    			List<Res> matchingResList = (List<Res>) result;
    			Log.d("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - retrieved matchingResList: " + matchingResList);

    			// An empty list means no resource matched the player's protocol info. The user
    			// sees a toast, buffering is closed, and the stream moves on to the next item.
    			if (matchingResList.size() == 0) {
    				
    				Log.e("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - no matching Res object so no media URI");
    				Toast toast = Toast.makeText(context, context.getString(R.string.media_player_media_not_compatible_toast_text), Toast.LENGTH_SHORT);
    				toast.show();

    				try {
						mediaPlayerManagerListener.onFinishAsyncTask();
					} catch (MediaPlayerException e) {
						Log.e("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - an error occurred calling manager.onFinishAsyncTask()", e);
						try {							
							mediaPlayerManagerListener.onError(true, context.getString(R.string.media_player_error_dialog_text), item);
						} catch (MediaPlayerException mpe) {
							Log.e("Jalrevik-App", "An error occurred calling manager.onError", mpe);
						}
						return;
					}

    				// Calling onCompletion with null works because the completion listener never
    				// reads its MediaPlayer argument.
    				onCompletionListener.onCompletion(null);
    				
    			} else {
    			
	    			// Only the first matching resource is used; the list's order comes from the
	    			// task.
	    			Res res = matchingResList.get(0);
	    			// The parsed URI is also kept in itemUri, though only initMediaPlayer reads
	    			// it.
	    			itemUri = Uri.parse(res.getUrl());
	    			Log.d("Jalrevik-App", "GetMatchingMediaTaskListener.onPostExecuteTask - setting itemUri: " + itemUri);

	    			initMediaPlayer(itemUri);
	    			
    			}
	    			
    		}
    	}
	};
	
    /**
     * Listener for the destroy play session task
     * 
     *
     */
	class DestroyPlaySessionTaskListener extends ThreadedTaskListener {
		
		/**
		 * {@inheritDoc}
		 */
    	public void onPreExecuteTask(Object... params) {
    	}

    	/**
		 * {@inheritDoc}
		 */
    	public void onPostExecuteTask(Object result) {
    		
    		// The result is only logged; no player state changes either way.
    		if (result != null && result instanceof Exception) {
    			
    			Exception exception = (Exception) result;
    			Log.e("Jalrevik-App", "An error occurred destroying the play session", exception);
    			
    		} else {
    			Log.d("Jalrevik-App", "AudioMediaPlayer.DestroyPlaySessionTaskListener.onPostExecuteTask");
    		}
    		
    	}
	};
	
}
