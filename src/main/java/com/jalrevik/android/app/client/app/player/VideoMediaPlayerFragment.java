/*
 * Runs video playback on a screen built on a shared base fragment, which holds the fields used
 * here but not declared (mediaPlayer, mediaPlayerProxy, mediaUIControls, currentPlayItem,
 * isPanelsShowing and others). The fragment supplies the layout, a VideoMediaPlayer that draws
 * into the layout's SurfaceView, and two proxies. Control actions go out through MediaPlayerProxy,
 * which shows a progress indicator and calls the player or the manager. Player events and external
 * controls come back through MediaUIControlsProxy, which hides the progress indicator and updates
 * the controls, panels, toasts and notification. getMediaPlayer reads getView(), so it can only
 * work once onCreateView has returned the root.
 */
package com.jalrevik.android.app.client.app.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.player.ClientMediaPlayerFragment;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.external.ExternalMediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

public final class VideoMediaPlayerFragment extends ClientMediaPlayerFragment {
	public static final String TAG = "VideoMediaPlayerFragment";
	
	/**
	 * Returns a new instance of the fragment.
	 * 
	 * @param currentPlayItem the selected video play item
	 * @param isNewPlayItem true if the video play item has just been selected, false otherwise
	 * @return a new instance of the fragment
	 */
	public static VideoMediaPlayerFragment newInstance(
			PlayItem currentPlayItem,
			boolean isNewPlayItem) {
		Log.i("Jalrevik-Client", TAG + ".newInstance - currentPlayItem: " + currentPlayItem + ", isNewPlayItem: " +
				isNewPlayItem);
		
		// The arguments are stored under the keys "playItem" and "isNewPlayItem", so any code
		// reading them must use the same keys; putSerializable needs PlayItem to be Serializable.
		final VideoMediaPlayerFragment videoMediaPlayerFragment = new VideoMediaPlayerFragment();
		final Bundle args = new Bundle();
		args.putSerializable("playItem", currentPlayItem);
		args.putBoolean("isNewPlayItem", isNewPlayItem);
		
		videoMediaPlayerFragment.setArguments(args);
		
		return videoMediaPlayerFragment;
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		final View root = super.onCreateView(inflater, container, savedInstanceState);
		
		final View.OnClickListener mediaScreenOnClickListener = new MediaScreenOnClickListener();
		
		// The listener is set on the root view, so a tap anywhere on the player screen that no
		// child view consumes reaches it.
		root.setOnClickListener(mediaScreenOnClickListener);
		
		return root;
	}

	@Override
	public void onPause() {
		// Playback is cancelled after the base class pauses. The cast relies on mediaPlayer
		// holding the VideoMediaPlayer built by getMediaPlayer.
		super.onPause();
		
		((VideoMediaPlayer)mediaPlayer).cancelPlayBack();
	}
	
	@Override
	protected int getMediaPlayerView() {
		return R.layout.fragment_media_video_player;
	}

	@Override
	protected MediaPlayerControlsListener getMediaPlayer() {
		// getView() is null until onCreateView has returned, so this lookup needs the inflated
		// fragment_media_video_player layout to contain this SurfaceView.
		final SurfaceView surfaceView = (SurfaceView)getView().findViewById(R.id.media_video_player_surface_view);
		
		// The player gets mediaUIControlsProxy as its callback target, so that field must already
		// be set when this runs. Otherwise the player's events would have nowhere to go.
		final MediaPlayerControlsListener mediaPlayer = new VideoMediaPlayer(
				getActivity(),
				mediaUIControlsProxy,
				surfaceView.getHolder());
		
		return mediaPlayer;
	}

	@Override
	protected MediaPlayerControlsListener getMediaPlayerProxy() {
		return new MediaPlayerProxy();
	}

	@Override
	protected MediaPlayerCallbackListener getMediaUIControlsProxy() {
		return new MediaUIControlsProxy();
	}

	@Override
	protected MediaUIControls getMediaUIControls() {
		// The controls get mediaPlayerProxy rather than the player itself, so every button action
		// passes through the proxy's progress handling.
		return new MediaUIControls(getActivity(), mediaPlayerProxy, true, true, true, true);
	}
	
	/**
	 * Receives player and external events. Each playback callback first hides the progress
	 * indicator that MediaPlayerProxy showed for the request and then forwards to mediaUIControls.
	 * Previous, next, reset and volume callbacks throw UnsupportedOperationException, so no player
	 * may send them here.
	 */
	private class MediaUIControlsProxy implements MediaPlayerCallbackListener,
			ExternalMediaPlayerCallbackListener {
		@Override
		public void onSetupPlayItem(PlayItem playItem, boolean isAutoStart) {
			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onSetupPlayItem - playItem: " + playItem + ", isAutoStart: " +
					isAutoStart);
			
			hideProgress();
			
			// currentPlayItem is replaced before the UI is updated, so later hasPrevious and
			// hasNext checks in the external handlers see the newly set-up item.
			currentPlayItem = playItem;
			
			parseCurrentPlayItem(currentPlayItem);
			
			mediaUIControls.onSetupPlayItem(currentPlayItem, isAutoStart);
			
			notificationHandler.updateJalrevikMediaPlayerNotification(playItem);
		}
		
		@Override
		public void onFinishPlayItem(PlayItem playItem) {
			hideProgress();
			
			mediaUIControls.onFinishPlayItem(playItem);
		}

		@Override
		public void onPreviousPlayItem() {
			throw new UnsupportedOperationException("Unsupported - handled by the service");
		}
		
		@Override
		public void onNextPlayItem() {
			throw new UnsupportedOperationException("Unsupported - handled by the service");
		}
		
		@Override
		public void onResetPlayItem() {
			throw new UnsupportedOperationException("Unsupported - handled by the service");
		}
		
		@Override
		public void onResumePlayBack() {
			hideProgress();
			
			// Resuming hides the panels if they are showing; pausing from an external control does
			// the reverse.
			if (isPanelsShowing) {
				hideMediaPlayerPanel();
			}
			
			mediaUIControls.onResumePlayBack();
		}
		
		@Override
		public void onPausePlayBack() {
			hideProgress();
			
			mediaUIControls.onPausePlayBack();
		}
		
		@Override
		public void onRewPlayBack(int seekMillis) {
			hideProgress();
			
			mediaUIControls.onRewPlayBack(seekMillis);
		}
		
		@Override
		public void onFfPlayBack(int seekMillis) {
			hideProgress();
			
			mediaUIControls.onFfPlayBack(seekMillis);
		}
		
		@Override
		public void onVolumeUp() {
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
		
		@Override
		public void onVolumeDown() {
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
		
		@Override
		public void onError(
				boolean isFatal,
				PlayItem playItem,
				String statusMessage,
				Exception e) {
			Log.w("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onError - isFatal: " + isFatal + ", playItem: " +
					playItem + ", message: " + statusMessage + ", e: " + e);
				
			// Playback is cancelled on every error, whether fatal or not, before the controls are
			// told and the panels are shown.
			hideProgress();
	
			((VideoMediaPlayer)mediaPlayer).cancelPlayBack();
			
			mediaUIControls.onError(isFatal, playItem, statusMessage, e);
			
			if (!isPanelsShowing) {
				showMediaPlayerPanel();
			}
			
			// playItem is dereferenced here, so onError needs a non-null item with a node. For a
			// node named "Clip" and the message "Cannot play", the toast reads "Clip: Cannot
			// play".
			ToastUtils.showToastShort(4,
					getActivity(),
					playItem.getNode().getName() + ": " + statusMessage);
		}
		
		@Override
		public void onExternalResumePlayBack() {
			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalResumePlayBack");
			
			// The panels change only when the call succeeds. On an exception, the handler logs,
			// shows a toast and returns, so the panels stay as they were.
			try {
				mediaPlayerProxy.resumePlayBack();
			} catch (final JalrevikMediaPlayerException e) {
				Log.e("Jalrevik-Client", TAG +".MediaUIControlsProxy.onExternalResumePlayBack" +
						" - an error occurred trying to resume play back", e);
				
				ToastUtils.showToastShort(4,
						getActivity(),
						getString(R.string.media_player_controls_error_text));
				
				return;
			}
			
			if (isPanelsShowing) {
				hideMediaPlayerPanel();
			}
		}
		
		@Override
		public void onExternalPausePlayBack() {
			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalPausePlayBack");
			
			try {
				mediaPlayerProxy.pausePlayBack();
			} catch (final JalrevikMediaPlayerException e) {
				Log.e("Jalrevik-Client", TAG +".MediaUIControlsProxy.onExternalPausePlayBack" +
						" - an error occurred trying to pause play back", e);
				
				ToastUtils.showToastShort(4,
						getActivity(),
						getString(R.string.media_player_controls_error_text));
				
				return;
			}
			
			if (!isPanelsShowing) {
				showMediaPlayerPanel();
			}
		}
		
		@Override
		public void onExternalPreviousPlayItem() {
			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalPreviousPlayItem");
			
			// Progress messages are paused before the check, whether or not a previous item
			// exists.
			mediaUIControls.pauseProgressMessages();
	
			// currentPlayItem must already be set by onSetupPlayItem, or this dereference throws.
			if (currentPlayItem.hasPrevious()) {
				try {
					mediaPlayerProxy.previousPlayItem();
				} catch (final JalrevikMediaPlayerException e) {
					// These two calls undo the disabled controls and the visible progress that
					// previousPlayItem set up before the manager threw.
					hideProgress();
					mediaUIControls.setEnabled(true);
					
					Log.e("Jalrevik-Client", TAG +".MediaUIControlsProxy.onExternalPreviousPlayItem" +
							" - an error occurred trying to play the previous play item", e);
					
					ToastUtils.showToastShort(4,
							getActivity(),
							getString(R.string.media_player_controls_error_text));
				}
			}
		}
	
		@Override
		public void onExternalNextPlayItem() {
			Log.i("Jalrevik-Client", TAG + ".MediaUIControlsProxy.onExternalNextPlayItem");
			
			mediaUIControls.pauseProgressMessages();
	
			if (currentPlayItem.hasNext()) {
				try {
					mediaPlayerProxy.nextPlayItem();
				} catch (final JalrevikMediaPlayerException e) {
					// Same restore as the previous-item path: the controls are re-enabled and
					// progress is hidden after nextPlayItem fails.
					hideProgress();
					mediaUIControls.setEnabled(true);
					
					Log.e("Jalrevik-Client", TAG +".MediaUIControlsProxy.onExternalNextPlayItem" +
							" - an error occurred trying to play the next play item", e);
					
					ToastUtils.showToastShort(4,
							getActivity(),
							getString(R.string.media_player_controls_error_text));
				}
			}
		}
	}
	
	/**
	 * The controls' handle on playback. Action methods show progress before calling the player and
	 * rely on the matching MediaUIControlsProxy callback to hide it. Reset and the query methods
	 * pass straight through without showing progress.
	 */
	private class MediaPlayerProxy implements MediaPlayerControlsListener {
		@Override
		public void setupPlayItem(
				PlayItem playItem,
				boolean isAutoStart)
				throws JalrevikMediaPlayerException {
			Log.i("Jalrevik-Client", TAG + ".MediaPlayerProxy.setupPlayItem - playItem: " + playItem +
					", isAutoStart: " + isAutoStart);
			
			showProgress();
			
			parseCurrentPlayItem(playItem);
			
			// Setup goes to the local player first and then to the manager. If the player throws,
			// the manager is never called and the progress indicator stays visible.
			mediaPlayer.setupPlayItem(
					playItem,
					isAutoStart);
			
			mediaPlayerManager.setupPlayItem(
					playItem,
					isAutoStart);
		}
		
		/**
		 * Previous and next go only through the manager. Controls are disabled and progress shown
		 * before the call, so both stay that way if the call throws, until the caller restores them.
		 */
		@Override
		public void previousPlayItem() throws JalrevikMediaPlayerException {
			mediaUIControls.setEnabled(false);
			
			showProgress();
			
			mediaPlayerManager.previousPlayItem();
		}
		
		@Override
		public void nextPlayItem() throws JalrevikMediaPlayerException {
			mediaUIControls.setEnabled(false);
			
			showProgress();
			
			mediaPlayerManager.nextPlayItem();
		}
		
		@Override
		public void resetPlayItem() throws JalrevikMediaPlayerException {
			// The reset goes straight to the player with no progress indicator; no callback would
			// hide one, because onResetPlayItem throws.
			mediaPlayer.resetPlayItem();
		}
		
		@Override
		public boolean isSettingUp() throws JalrevikMediaPlayerException {
			return mediaPlayer.isSettingUp();
		}
		
		@Override
		public boolean isPlayingBack() throws JalrevikMediaPlayerException {
			return mediaPlayer.isPlayingBack();
		}
		
		@Override
		public void resumePlayBack() throws JalrevikMediaPlayerException {
			showProgress();
			
			mediaPlayer.resumePlayBack();
		}
		
		@Override
		public void pausePlayBack() throws JalrevikMediaPlayerException {
			showProgress();
			
			mediaPlayer.pausePlayBack();
		}
		
		@Override
		public void rewPlayBack(int seekMillis) throws JalrevikMediaPlayerException {
			showProgress();
			
			mediaPlayer.rewPlayBack(seekMillis);
		}
		
		@Override
		public void ffPlayBack(int seekMillis) throws JalrevikMediaPlayerException {
			showProgress();
			
			mediaPlayer.ffPlayBack(seekMillis);
		}
		
		@Override
		public int getCurrentPosition() throws JalrevikMediaPlayerException {
			return mediaPlayer.getCurrentPosition();
		}
		
		@Override
		public int getDuration() throws JalrevikMediaPlayerException {
			return mediaPlayer.getDuration();
		}
		
		@Override
		public int getBufferPercentage() throws JalrevikMediaPlayerException {
			return mediaPlayer.getBufferPercentage();
		}
	
		@Override
		public void volumeUp() throws JalrevikMediaPlayerException {
			// Volume is not routed through this proxy; any call throws
			// UnsupportedOperationException rather than a JalrevikMediaPlayerException.
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
	
		@Override
		public void volumeDown() throws JalrevikMediaPlayerException {
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
	}
}
