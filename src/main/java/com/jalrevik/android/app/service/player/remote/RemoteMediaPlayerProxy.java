/*
 * Controls a remote media player over the network for a local UI controls listener, turning play,
 * pause, stop, seek and volume commands into background tasks and matching the player's
 * asynchronous state events against the commands issued. setupPlayItem registers an event listener
 * for the player's UUID with the network manager. For a new player it first queries whether the
 * player is playing; it then finishes setup by auto-starting playback or by notifying the UI.
 * Play, pause, stop and completion callbacks from the tasks go through the same listener as
 * network events. The field nextRelevantEvent, helped by ignoreNextStopEvent and
 * isWaitingForPauseEvent, decides which event may update the UI next.
 */
package com.jalrevik.android.app.service.player.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.player.AutoMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerEventListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.task.AsyncTaskResult;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.remote.task.MediaAsyncTask;
import com.jalrevik.android.app.service.player.remote.task.impl.FastForwardMediaTask;
import com.jalrevik.android.app.service.player.remote.task.impl.PauseMediaTask;
import com.jalrevik.android.app.service.player.remote.task.impl.PlayMediaTask;
import com.jalrevik.android.app.service.player.remote.task.impl.PlayingResponseTask;
import com.jalrevik.android.app.service.player.remote.task.impl.ResumeMediaTask;
import com.jalrevik.android.app.service.player.remote.task.impl.RewindMediaTask;
import com.jalrevik.android.app.service.player.remote.task.impl.StopMediaTask;
import com.jalrevik.android.app.service.player.remote.task.impl.VolumeMediaTask;
import com.jalrevik.android.app.service.player.remote.task.impl.callback.PlayingResponseCallback;
import com.jalrevik.control.api.common.type.PlayingResponse;

/**
 * All player state lives in plain fields shared by the public commands, the task callback and the
 * event listener. Only the listener's state handlers are synchronized, and they lock the listener
 * object, not the proxy.
 */
public final class RemoteMediaPlayerProxy {

	/**
	 * 
	 * Enumeration of possible player state events that can be expected, this allows the proxy to handle multiple async events correctly.
	 *
	 */
	public enum PLAYER_EVENT {
		/**
		 * After setup the value is NONE, so no playing, paused or stopped event is acted on until
		 * a command sets an expectation.
		 */
		NONE, ACTIVE_PLAYBACK, SUSPEND_PLAYBACK;
	}

	private Context context;
	
	/**
	 * The one kind of event the listener will act on next. Commands set it, and each handled event
	 * flips it between ACTIVE_PLAYBACK and SUSPEND_PLAYBACK.
	 */
	private PLAYER_EVENT nextRelevantEvent = PLAYER_EVENT.NONE;
	private PlayItem playItem;
	/**
	 * UUID of the player the current listener was registered for. setupPlayItem uses it to decide
	 * whether it can reuse the listener, and every task is sent to it. It is null until the first
	 * listener is added, and reset does not clear it.
	 */
	private String currentMediaPlayerUUID;
	private String resourceURI;
	private String metadata;
	private boolean isPlaying;
	/**
	 * Set by pausePlayBack so that a stop event arriving instead of a pause is handled as the
	 * pause. Cleared once a pause is handled.
	 */
	private boolean isWaitingForPauseEvent;
	/**
	 * Makes onStateStopped skip one stop event. Any stop event that is not acted on clears it, so
	 * at most one stop is skipped per setting.
	 */
	private boolean ignoreNextStopEvent;
	/**
	 * While true, resumePlayBack sends a full play task with resourceURI and metadata instead of a
	 * resume. Setup and a handled stop set it; the first handled playing event clears it.
	 */
	private boolean isFirstPlay;
	private boolean isAutoStart;
	/**
	 * Set by reset; while true, task errors are not passed to the UI.
	 */
	private boolean isFinishing;

	private MediaPlayerCallbackListener mediaUIControlsProxy;
	private MediaPlayerEventListener mediaPlayerEventListener;
	private JalrevikNetworkManager networkManager;
	private MediaPlayerTaskCallback mediaPlayerTaskCallback;
	private PlayingResponseCallback playingResponseCallback;
	/**
	 * Volume requests have their own task slot, so they can run while a control task is in flight.
	 */
	private VolumeMediaTask currentVolumeTask;
	/**
	 * Single slot for play, resume, pause, stop and seek tasks. Every command except stop refuses
	 * to start while this slot holds an unfinished task.
	 */
	private MediaAsyncTask<Void, Void, AsyncTaskResult<Void>> currentControlTask;

	public RemoteMediaPlayerProxy(Context context, MediaPlayerCallbackListener mediaUIControlsProxy) {
		this.context = context;
		this.mediaUIControlsProxy = mediaUIControlsProxy;
		// The application context must be a CoreManager, or this cast throws ClassCastException.
		this.networkManager = ((CoreManager)context.getApplicationContext()).getNetworkManager();
		this.mediaPlayerTaskCallback = new MediaPlayerTaskCallback();
		this.playingResponseCallback = new PlayingResponseCallbackImpl();
	}
	
	/**
	 * Reuses the listener when the UUID matches, and then finishes setup at once from local flags.
	 * For a new player it swaps listeners and finishes later in PlayingResponseCallbackImpl. If
	 * removing or adding a listener fails, it reports the error, lets the UI set up the item, and
	 * returns without handleFinishSetup, so isFirstPlay and nextRelevantEvent keep their old
	 * values. NewApi lint is suppressed for executeOnExecutor, which only runs behind the
	 * Honeycomb check.
	 */
	@SuppressLint("NewApi")
	public void setupPlayItem(PlayItem playItem, String mediaPlayerUUID, String resourceURI, String metadata, boolean isAutoStart) {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.setupPlayItem - mediaPlayerUUID: " + mediaPlayerUUID + ", resourceURI: " + resourceURI + ", metadata: " + metadata + ", isAutoStart: " + isAutoStart);
		this.playItem = playItem;
		this.resourceURI = resourceURI;
		this.metadata = metadata;
		this.isAutoStart = isAutoStart;

		// same media player as before: re-use it and keep the existing event listener
		if (this.currentMediaPlayerUUID != null && this.currentMediaPlayerUUID.equals(mediaPlayerUUID) && this.mediaPlayerEventListener != null) {
			// if it is currently playing, the stop event caused by the new play item is ignored
			if (isPlayingBack()) {
				Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.setupPlayItem - re-using media player: currently playing, ignore next stop event");
				// Clearing isPlaying means isPlayingBack reports false until a playing event for
				// the new item is handled.
				this.isPlaying = false;
				this.ignoreNextStopEvent = true;
			} else {
				Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.setupPlayItem - re-using media player: not currently playing");
				this.ignoreNextStopEvent = false;
			}
			// No state query is needed here, since the local flags already say whether the player
			// is busy.
			handleFinishSetup();
		} else {
			// remove previous media player event listener if there is one
			if (this.mediaPlayerEventListener != null) {
				try {
					this.networkManager.removeMediaPlayerEventListener(this.mediaPlayerEventListener);
				} catch (JalrevikNetworkException e) {
					Log.e("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.setupPlayItem - an error occurred removing the media play event listener", e);
					this.mediaUIControlsProxy.onError(false, playItem, this.context.getString(R.string.remote_control_general_error_text), e);
					// allow media to attempt play
					this.mediaUIControlsProxy.onSetupPlayItem(playItem, isAutoStart);
					return;
				}
			}

			// add event listener for player state changes
			this.mediaPlayerEventListener = new MediaPlayerEventListenerImpl(mediaPlayerUUID);
			try {
				this.networkManager.addMediaPlayerEventListener(this.mediaPlayerEventListener);
			} catch (JalrevikNetworkException e) {
				Log.e("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.setupPlayItem - an error occurred adding the media play event listener", e);
				this.mediaUIControlsProxy.onError(false, playItem, this.context.getString(R.string.remote_control_general_error_text), e);
				// allow media to attempt play
				this.mediaUIControlsProxy.onSetupPlayItem(playItem, isAutoStart);
				return;
			}
			// The UUID is stored only after the add succeeds, so after a failed add the reuse
			// check still compares against the previous player.
			this.currentMediaPlayerUUID = mediaPlayerUUID;
			// query the player's initial state, setup finishes in the playing response callback
			PlayingResponseTask playingStateTask = new PlayingResponseTask(this.context, this.playingResponseCallback, this.currentMediaPlayerUUID);
			// On Honeycomb and later, plain execute() runs all AsyncTasks one at a time on a
			// single thread. THREAD_POOL_EXECUTOR lets this query run alongside other tasks. Every
			// task launch in this class uses the same guard.
			if (AndroidUtils.isAtLeastHoneycomb()) {
				playingStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				playingStateTask.execute();
			}
		}
	}

	/*
	 * Resets the MediaPlayerProxy internal state.
	 * This will invoke a stop playback.
	 * Sends a finished play item update to any registered callbacks.
	 */
	public void reset(boolean isFinishing) {
		// isFinishing is stored before the stop task starts, so an error from that task is not
		// reported while finishing.
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.reset - isFinishing: " + isFinishing);
		this.isFinishing = isFinishing;
		// if we were playing a track, stop the track
		if (this.currentMediaPlayerUUID != null) {
			// The stop task runs in the background. The finished-item update below is sent
			// directly rather than waiting for its stop event.
			stopPlayBack();
		}
		this.mediaUIControlsProxy.onFinishPlayItem(this.playItem);
		if (this.mediaPlayerEventListener != null) {
			try {
				this.networkManager.removeMediaPlayerEventListener(this.mediaPlayerEventListener);
			} catch (JalrevikNetworkException e) {
				Log.e("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.reset - an error occurred removing the media play event listener", e);
				this.mediaUIControlsProxy.onError(false, playItem, this.context.getString(R.string.remote_control_general_error_text), e);
			} finally {
				// The field is cleared even if removal failed. The reuse check in setupPlayItem
				// needs a non-null listener, so the next setup registers a fresh one.
				this.mediaPlayerEventListener = null;
			}
		}
	}

	public boolean isPlayingBack() {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.isPlayingBack- isPlaying: " + this.isPlaying);
		// Only a handled playing event sets this flag. Handled pause or stop events clear it, and
		// so does a reuse setup while playing.
		return this.isPlaying;
	}

	@SuppressLint("NewApi")
	public void stopPlayBack() {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.stopPlayBack");
		// interrupt other control task is running
		if (this.currentControlTask != null && !this.currentControlTask.isCancelled()) {
			this.currentControlTask.cancel(true);
			this.currentControlTask = null;
		}
		// execute task
		Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.stopPlayBack - executing task...");
		this.currentControlTask = new StopMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID);
		if (AndroidUtils.isAtLeastHoneycomb()) {
			this.currentControlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			this.currentControlTask.execute();
		}
		// Expecting SUSPEND_PLAYBACK lets the following stop, or a pause, be acted on by the
		// listener.
		this.nextRelevantEvent = PLAYER_EVENT.SUSPEND_PLAYBACK;
	}

	@SuppressLint("NewApi")
	public void resumePlayBack() {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.resumePlayBack - isFirstPlay: " + isFirstPlay);
		// The first resume after setup or after a finished item sends PlayMediaTask to load the
		// item. Later ones send ResumeMediaTask. In both branches the request is dropped with a
		// warning, not queued, while another control task is unfinished.
		if (this.isFirstPlay) {
			// execute play task
			if (this.currentControlTask == null || (this.currentControlTask != null && this.currentControlTask.isFinished())) {
				Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.resumePlayBack - play media task execute...");
				this.currentControlTask = new PlayMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID, this.resourceURI, this.metadata);
				if (AndroidUtils.isAtLeastHoneycomb()) {
					this.currentControlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					this.currentControlTask.execute();
				}
				// Only a playing event will be acted on now; a stray pause or stop arriving first
				// is ignored.
				this.nextRelevantEvent = PLAYER_EVENT.ACTIVE_PLAYBACK;
			} else {
				Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.resumePlayBack - play media task, task already running abort");
			}
		} else {
			if (this.currentControlTask == null || (this.currentControlTask != null && this.currentControlTask.isFinished())) {
				Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.resumePlayBack - resume media task execute...");
				this.currentControlTask = new ResumeMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID);
				if (AndroidUtils.isAtLeastHoneycomb()) {
					this.currentControlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					this.currentControlTask.execute();
				}
				this.nextRelevantEvent = PLAYER_EVENT.ACTIVE_PLAYBACK;
			} else {
				Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.resumePlayBack - resume media task, task already running abort");
			}
		}
	}

	@SuppressLint("NewApi")
	public void pausePlayBack() {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.pausePlayBack");
		// execute pause
		if (this.currentControlTask == null || (this.currentControlTask != null && this.currentControlTask.isFinished())) {
			Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.pausePlayBack - pause media task execute...");
			this.currentControlTask = new PauseMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				this.currentControlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				this.currentControlTask.execute();
			}
			this.nextRelevantEvent = PLAYER_EVENT.SUSPEND_PLAYBACK;
			// Lets onStateStopped treat a stop as this pause, for players that report a stop
			// instead.
			this.isWaitingForPauseEvent = true;
		} else {
			Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.pausePlayBack - pause media task, task already running abort");
		}
	}
	
	@SuppressLint("NewApi")
	public void rewPlayBack(int seekMillis) {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.rewPlayBack - seekMillis: " + seekMillis);
		// execute rewind
		if (this.currentControlTask == null || (this.currentControlTask != null && this.currentControlTask.isFinished())) {
			Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.rewPlayBack - rewind media task execute...");
			this.currentControlTask = new RewindMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID, seekMillis);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				this.currentControlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				this.currentControlTask.execute();
			}
		} else {
			Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.rewPlayBack - rewind media task, task already running abort");
		}
	}

	@SuppressLint("NewApi")
	public void ffPlayBack(int seekMillis) {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.ffPlayBack - seekMillis: " + seekMillis);
		// execute fast forward
		if (this.currentControlTask == null || (this.currentControlTask != null && this.currentControlTask.isFinished())) {
			Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.ffPlayBack - fast forward media task execute...");
			this.currentControlTask = new FastForwardMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID, seekMillis);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				this.currentControlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				this.currentControlTask.execute();
			}
		} else {
			Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.ffPlayBack - fast forward media task, task already running abort");
		}
	}
	
	@SuppressLint("NewApi")
	public void volumeUp() {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.volumeUp");
		// execute volume increase
		if (this.currentVolumeTask == null || (this.currentVolumeTask != null && this.currentVolumeTask.isFinished())) {
			Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.volumeUp - increase media volume task execute...");
			this.currentVolumeTask = new VolumeMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID, true);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				this.currentVolumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				this.currentVolumeTask.execute();
			}
		} else {
			Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.volumeUp - increase media volume task, task already running abort");
		}
	}

	@SuppressLint("NewApi")
	public void volumeDown() {
		Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.volumeDown");
		// execute volume decrease
		if (this.currentVolumeTask == null || (this.currentVolumeTask != null && this.currentVolumeTask.isFinished())) {
			Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.volumeDown - decrease media volume task execute...");
			this.currentVolumeTask = new VolumeMediaTask(this.context, this.mediaPlayerTaskCallback, this.currentMediaPlayerUUID, false);
			if (AndroidUtils.isAtLeastHoneycomb()) {
				this.currentVolumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				this.currentVolumeTask.execute();
			}
		} else {
			Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.volumeDown - decrease media volume task, task already running abort");
		}
	}
	
	/**
	 * Called once per setup. It resets nextRelevantEvent to NONE, so events left over from the
	 * previous item are ignored until resumePlayBack sets ACTIVE_PLAYBACK. With auto-start, the UI
	 * gets onSetupPlayItem later, from onStatePlaying, and not here. The play event is registered
	 * on both paths.
	 */
	private void handleFinishSetup() {
		Log.d("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.handleFinishSetup");
		// set to be used once to handle auto playing after ui has set itself up
		this.isFirstPlay = true;
		// reset the next relevant player event in the event of mixed behaviour
		this.nextRelevantEvent = PLAYER_EVENT.NONE;
		// if play item is set to autostart then resume playback automatically
		if (this.isAutoStart) {
			resumePlayBack();
		} else {
			// notify client we have setup the new play item
			this.mediaUIControlsProxy.onSetupPlayItem(this.playItem, this.isAutoStart);
		}
		((CoreManager)this.context.getApplicationContext()).getJalrevikEventManager().registerPlayEvent(this.playItem);
	}
	
	/**
	 * Receives state events for one player UUID, both from the network manager and from
	 * MediaPlayerTaskCallback. It reads and writes the proxy's fields directly.
	 */
	private class MediaPlayerEventListenerImpl implements MediaPlayerEventListener {

		private String mediaPlayerUUID;

		private MediaPlayerEventListenerImpl(String mediaPlayerUUID) {
			this.mediaPlayerUUID = mediaPlayerUUID;
		}

		@Override
		public String getMediaPlayerUUID() {
			return this.mediaPlayerUUID;
		}

		/**
		 * Example with auto-start: resumePlayBack sends a play task and sets ACTIVE_PLAYBACK. The
		 * playing event then sends onSetupPlayItem once, because isFirstPlay and isAutoStart are
		 * both true. It clears both flags and flips the expectation to SUSPEND_PLAYBACK before
		 * onResumePlayBack.
		 */
		@Override
		public synchronized void onStatePlaying() {
			// interrupt other control task is running
			if (currentControlTask != null && !currentControlTask.isCancelled()) {
				currentControlTask.cancel(true);
				currentControlTask = null;
			}
			// only handle if expecting this player event
			if (nextRelevantEvent == PLAYER_EVENT.ACTIVE_PLAYBACK) {
				Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStatePlaying");
				if (isFirstPlay && isAutoStart) {
					// update ui to be in playing mode
					mediaUIControlsProxy.onSetupPlayItem(playItem, isAutoStart);
				}
				isFirstPlay = false;
				isAutoStart = false;
				isPlaying = true;
				// next relevant event is suspended playback
				nextRelevantEvent = PLAYER_EVENT.SUSPEND_PLAYBACK;
				// update ui controls
				mediaUIControlsProxy.onResumePlayBack();
			} else {
				Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStatePlaying - ignoring, not expecting active playing event");
			}
		}

		/**
		 * Acts on SUSPEND_PLAYBACK. That value is set by pause and stop commands and by a handled
		 * playing event, so a pause started on the player itself also reaches the UI.
		 */
		@Override
		public synchronized void onStatePaused() {
			// interrupt other control task is running
			if (currentControlTask != null && !currentControlTask.isCancelled()) {
				currentControlTask.cancel(true);
				currentControlTask = null;
			}
			// only handle if expecting this player event
			if (nextRelevantEvent == PLAYER_EVENT.SUSPEND_PLAYBACK) {
				Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStatePaused");
				isPlaying = false;
				isWaitingForPauseEvent = false;
				// next relevant event is active playback
				nextRelevantEvent = PLAYER_EVENT.ACTIVE_PLAYBACK;
				// update ui controls
				mediaUIControlsProxy.onPausePlayBack();
			} else {
				Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStatePaused - ignoring, not expecting suspend playing event");
			}
		}

		/**
		 * Has three outcomes. It skips an unexpected or flagged stop and clears the flag. It
		 * treats the stop as a pause if one was requested. Otherwise it treats the item as
		 * finished. Example: pausePlayBack sets SUSPEND_PLAYBACK and isWaitingForPauseEvent, then
		 * the player stops. onStatePaused handles it and sets ACTIVE_PLAYBACK, and finally clears
		 * the waiting flag.
		 */
		@Override
		public synchronized void onStateStopped() {
			// interrupt other control task is running
			if (currentControlTask != null && !currentControlTask.isCancelled()) {
				currentControlTask.cancel(true);
				currentControlTask = null;
			}
			// only handle if expecting this player event and don't ignore
			if (nextRelevantEvent == PLAYER_EVENT.SUSPEND_PLAYBACK && !ignoreNextStopEvent) {
				// a stop while waiting for a pause is treated as a pause,
				// the player may not support pausing
				if (isWaitingForPauseEvent) {
					Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStateStopped - received a stop event when expecting a paused event (pause not supported ?), treating as a pause event...");
					try {
						// Java monitors are reentrant, so calling the synchronized onStatePaused
						// while holding this lock does not block. It finds currentControlTask
						// already null.
						onStatePaused();
					} finally {
						isWaitingForPauseEvent = false;
					}
				} else {
					Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStateStopped");
					// isFirstPlay is set so that the next resumePlayBack loads the item again with
					// a full play task.
					isFirstPlay = true;
					isPlaying = false;
					// next relevant event is active playback
					nextRelevantEvent = PLAYER_EVENT.ACTIVE_PLAYBACK;
					// update ui controls
					mediaUIControlsProxy.onFinishPlayItem(playItem);
					// trigger play next for audio
					if (playItem.getMediaType() == PlayItem.MEDIA_TYPE.AUDIO) {
						try {
							// When an audio item has a next entry, mediaUIControlsProxy must be an
							// AutoMediaPlayerCallbackListener, or this cast throws
							// ClassCastException.
							if (playItem.hasNext()) {
								((AutoMediaPlayerCallbackListener)mediaUIControlsProxy).onFinishAutoNextPlayItem();
							}
						} catch (JalrevikMediaPlayerException e) {
							// only logged, the user is not notified
							Log.e("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStateStopped - an error occurred trying to auto start the next play item", e);
						}
					}
				}
			} else {
				Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerEventListenerImpl.onStateStopped - ignoring, not expecting or suspend playing event not relevant");
				// Clearing here means a skipped stop uses up the ignore flag.
				ignoreNextStopEvent = false;
			}
		}

		/**
		 * Transitioning and no-media events neither change state nor cancel the control task.
		 */
		@Override
		public void onStateTransitioning() {
			// ignore
		}

		@Override
		public void onStateNoMedia() {
			// ignore
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("[mediaPlayerUUID=").append(mediaPlayerUUID).append("]");
			return builder.toString();
		}

	}

	/**
	 * Receives the answer to the state query that setupPlayItem starts for a new player. If the
	 * player is already playing, one stop is expected once the new item is played, so that stop is
	 * marked to be skipped. Setup then finishes.
	 */
	public class PlayingResponseCallbackImpl implements PlayingResponseCallback {

		@Override
		public void handlePlayingResponse(PlayingResponse playingResponse) {
			boolean isPlaying = playingResponse.isPlaying();
			if (isPlaying) {
				Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.PlayingResponseCallbackImpl.handlePlayingResponse - media player is playing, ignore next stop event");
				ignoreNextStopEvent = true;
			} else {
				Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.PlayingResponseCallbackImpl.handlePlayingResponse - media player is not playing");
				ignoreNextStopEvent = false;
			}
			handleFinishSetup();
		}

		@Override
		public void onError(Exception e) {
			// Failure does not block setup. ignoreNextStopEvent is cleared only after
			// handleFinishSetup, so it keeps its previous value while setup, including an
			// auto-start resumePlayBack, runs.
			Log.e("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.PlayingResponseCallbackImpl.onError - an error occurred trying to get the playing response for media player: " + DebugUtils.deviceAsString(playItem.getMediaPlayer()), e);
			// allow play item to handle setup of playing
			handleFinishSetup();
			ignoreNextStopEvent = false;
		}

	}
	
	/**
	 * Bridges task results to the proxy. Play, pause and stop completions go into the event
	 * listener as if the player had reported them, so the same nextRelevantEvent filter applies to
	 * task results and network events alike.
	 */
	public class MediaPlayerTaskCallback {
		
		public void onResumePlayBack() {
			Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onResumePlayBack");
			// update event listener for state change
			if (mediaPlayerEventListener != null) {
				mediaPlayerEventListener.onStatePlaying();
			}
		}
		
		public void onPausePlayBack() {
			Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onPausePlayBack");
			if (mediaPlayerEventListener != null) {
				mediaPlayerEventListener.onStatePaused();
			}
		}
		
		public void onStopPlayBack() {
			Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onStopPlayBack");
			if (mediaPlayerEventListener != null) {
				mediaPlayerEventListener.onStateStopped();
			}
		}
		
		// TODO set time elapsed
		public void onRewPlayBack() {
			Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onRewPlayBack");
			// The UI receives 0 as the time value.
			mediaUIControlsProxy.onRewPlayBack(0);
		}
		
		// TODO set time elapsed
		public void onFfPlayBack() {
			Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onFfPlayBack");
			mediaUIControlsProxy.onFfPlayBack(0);
		}
		
		/**
		 * Volume completions are only logged; the UI gets no volume update.
		 */
		public void onVolumeUp() {
			Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onVolumeUp");
		}
		
		public void onVolumeDown() {
			Log.i("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onVolumeDown");
		}
		
		/**
		 * Errors are silenced while finishing. Otherwise the UI first sets up the current item
		 * again with the stored isAutoStart flag and then shows the error.
		 */
		public void onError(String message, Exception e) {
			Log.w("Jalrevik-PlayerService", "RemoteMediaPlayerProxy.MediaPlayerTaskCallback.onError - msg: " + message + ", e: " + e);
			if (!isFinishing) {
				// allow ui controls to setup paused state
				mediaUIControlsProxy.onSetupPlayItem(playItem, isAutoStart);
				// update ui controls
				mediaUIControlsProxy.onError(false, playItem, message, e);
			}
		}
		
	}
	
}
