/*
 * Shows an audio track's playback screen on top of ServiceMediaPlayerFragment, supplying the
 * player proxy, the callback proxy and the MediaUIControls that the base type asks for through
 * overridden factory methods. User commands go through MediaPlayerProxy, which forwards them to
 * the inherited mediaPlayerManager, showing a progress indicator for setup, resume, pause and
 * seeks. Player events come back through MediaUIControlsProxy, which hides the indicator and
 * forwards them to mediaUIControls; on setup it also records the new currentPlayItem and redraws
 * the details from its Audio node. Volume calls in both proxies, and the previous, next and reset
 * events, throw UnsupportedOperationException.
 */
package com.jalrevik.android.app.client.app.player;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.player.ServiceMediaPlayerFragment;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Audio;

public final class AudioMediaPlayerFragment extends ServiceMediaPlayerFragment {

	public static final String TAG = "AudioMediaPlayerFragment";
	
	public static AudioMediaPlayerFragment newInstance(PlayItem currentPlayItem, boolean isNewPlayItem) {
		Log.i("Jalrevik-Client", "AudioMediaPlayerFragment.newInstance - currentPlayItem: " + currentPlayItem + 
				", isNewPlayItem: " + isNewPlayItem);
		AudioMediaPlayerFragment audioMediaPlayerFragment = new AudioMediaPlayerFragment();
		
		// The arguments go in a Bundle so the framework can restore them when it re-creates the
		// fragment. The play item must therefore be Serializable, and the key strings must match
		// wherever they are read back.
		Bundle args = new Bundle();
		args.putSerializable("playItem", currentPlayItem);
		args.putBoolean("isNewPlayItem", isNewPlayItem);
		audioMediaPlayerFragment.setArguments(args);
		return audioMediaPlayerFragment;
	}

	/**
	 * Get a media player proxy instance.
	 * 
	 * @return 
	 * 	a media player implementation.
	 */
	@Override
	protected MediaPlayerControlsListener getMediaPlayerProxy() {
		// Each call builds a fresh proxy, but every proxy forwards to the same inherited
		// mediaPlayerManager.
		return new MediaPlayerProxy();
	}

	/**
	 * Get a media ui controls proxy instance.
	 * 
	 * @return
	 * 	a media ui controls implementation.
	 */
	@Override
	protected MediaPlayerCallbackListener getMediaUIControlsProxy() {
		return new MediaUIControlsProxy();
	}

	/**
	 * Get a media ui controls instance.
	 * 
	 * @return
	 * 	a media ui controls implementation.
	 */
	@Override
	protected MediaUIControls getMediaUIControls() {
		// Builds the controls around whatever the inherited mediaPlayerProxy field holds at the
		// moment of the call, so this depends on that field being set first.
		return new MediaUIControls(getActivity(), mediaPlayerProxy, false, true, true, true);
	}

	/**
	 * Parse the current play item track.
	 * 
	 * @see com.jalrevik.android.app.client.base.player.ServiceMediaPlayerFragment#parseCurrentPlayItem(com.jalrevik.android.app.common.type.PlayItem)
	 */
	@Override
	protected void parseCurrentPlayItem(PlayItem currentPlayItem) {
		Log.i("Jalrevik-Client", "AudioMediaPlayerFragment.parseCurrentPlayItem - currentPlayItem: " + currentPlayItem);
		
		View view = this.getView();
		
		// getView is null before the view is created and after it is destroyed. In that case the
		// method does nothing, and the next call must redraw every field.
		if (view != null) {
			// The cast assumes the play item's node is an Audio; any other node type throws
			// ClassCastException here.
			Audio audioNode = (Audio) currentPlayItem.getNode();
			
			// Thumbnail image node
			ImageView imageView = (ImageView) view.findViewById(R.id.media_player_details_thumbnail);
			String imageUrlStr = audioNode.getImageUrl();
			if (imageUrlStr != null) {
				// A local file path derived from the URL is used when one is returned; otherwise
				// the original URL is kept.
				String imageFileStr = generateMediaFileFromMediaUrl(imageUrlStr);
				if (imageFileStr != null) {
					imageUrlStr = imageFileStr;
				}
			}
			if (imageUrlStr != null) {
				// Loads only when the view's tag differs from the chosen path. A tag that already
				// equals it, for example on a repeated setup of the same track, suppresses a
				// second load.
				if (!imageUrlStr.equals(imageView.getTag())) {
					this.imageCache.displayImage(audioNode.getName(), defaultImage, imageView, 
							imageUrlStr, ImageCache.SIZE.SCALED);
				}
			} else {
				// No image: clear any queued load and show the default image
				this.imageCache.clearQueue(imageView);
				imageView.setImageBitmap(defaultImage);
			}
			
			// Media source
			TextView sourceLabelTextView = (TextView) view.findViewById(R.id.media_player_details_label1);
			// The five label/value rows are fixed: source, player, track, artist, album. Labels
			// are rewritten on every call, so a reused view never keeps stale text.
			sourceLabelTextView.setText(this.getString(R.string.media_play_item_media_source_text));
			TextView sourceTextView = (TextView) view.findViewById(R.id.media_player_details_value1);
			sourceTextView.setText(currentPlayItem.getMediaSource().getFriendlyName());
			// setSelected(true) is what lets a TextView run its marquee scrolling on long text, if
			// the layout enables it.
			sourceTextView.setSelected(true);
			
			// Media player
			TextView playerLabelTextView = (TextView) view.findViewById(R.id.media_player_details_label2);
			playerLabelTextView.setText(this.getString(R.string.media_play_item_media_player_text));
			TextView playerTextView = (TextView) view.findViewById(R.id.media_player_details_value2);
			playerTextView.setText(currentPlayItem.getMediaPlayer().getFriendlyName());
			playerTextView.setSelected(true);
			
			// Track
			TextView trackLabelTextView = (TextView) view.findViewById(R.id.media_player_details_label3);
			trackLabelTextView.setText(this.getString(R.string.media_play_item_song_text));
			TextView trackTextView = (TextView) view.findViewById(R.id.media_player_details_value3);
			trackTextView.setText(audioNode.getName());
			trackTextView.setSelected(true);
			
			// Artist
			TextView artistLabelTextView = (TextView) view.findViewById(R.id.media_player_details_label4);
			artistLabelTextView.setText(this.getString(R.string.media_play_item_artist_text));
			TextView artistTextView = (TextView) view.findViewById(R.id.media_player_details_value4);
			artistTextView.setText(audioNode.getArtist());
			artistTextView.setSelected(true);
			
			// Album
			TextView albumLabelTextView = (TextView) view.findViewById(R.id.media_player_details_label5);
			albumLabelTextView.setText(this.getString(R.string.media_play_item_album_text));
			TextView albumTextView = (TextView) view.findViewById(R.id.media_player_details_value5);
			albumTextView.setText(audioNode.getAlbum());
			albumTextView.setSelected(true);
		}
	}

	/**
	 * Media player controls implementation.
	 * 
	 *
	 */
	private class MediaPlayerProxy implements MediaPlayerControlsListener {
		/**
		 * Fills in the track details before buffering starts, so the screen already shows the
		 * requested item while the progress indicator is up.
		 */
		@Override
		public void setupPlayItem(PlayItem playItem, boolean isAutoStart) throws JalrevikMediaPlayerException {
			Log.i("Jalrevik-Client", "AudioMediaPlayerFragment.MediaPlayerProxy.setupPlayItem - playItem: " + playItem + 
					", isAutoStart: " + isAutoStart);
			// Set the current track details into the view while media player buffers
			parseCurrentPlayItem(playItem);
			// In this class only the MediaUIControlsProxy callbacks call hideProgress, so the
			// indicator stays up until the player reports back.
			showProgress();
			mediaPlayerManager.setupPlayItem(playItem, isAutoStart);
		}
		@Override
		public void previousPlayItem() throws JalrevikMediaPlayerException {
			// Controls are disabled to block repeated presses while the track changes, and no
			// progress indicator is shown. This class never re-enables them, so that happens
			// outside it.
			mediaUIControls.setEnabled(false);
			mediaPlayerManager.previousPlayItem();
		}
		@Override
		public void nextPlayItem() throws JalrevikMediaPlayerException {
			mediaUIControls.setEnabled(false);
			mediaPlayerManager.nextPlayItem();
		}
		@Override
		public void resetPlayItem() throws JalrevikMediaPlayerException {
			// Reset is forwarded without showing progress or disabling the controls.
			mediaPlayerManager.resetPlayItem();
		}
		@Override
		public boolean isSettingUp() throws JalrevikMediaPlayerException {
			return mediaPlayerManager.isSettingUp(); 
		}
		@Override
		public boolean isPlayingBack() throws JalrevikMediaPlayerException {
			return mediaPlayerManager.isPlayingBack(); 
		}
		@Override
		public void resumePlayBack() throws JalrevikMediaPlayerException {
			// Resume, pause and both seeks show progress before forwarding; the matching on*
			// callbacks below hide it again.
			showProgress();
			mediaPlayerManager.resumePlayBack();
		}
		@Override
		public void pausePlayBack() throws JalrevikMediaPlayerException {
			showProgress();
			mediaPlayerManager.pausePlayBack();
		}
		@Override
		public void rewPlayBack(int seekMillis) throws JalrevikMediaPlayerException {
			showProgress();
			// seekMillis is passed through unchanged; this class does no range checks.
			mediaPlayerManager.rewPlayBack(seekMillis);
		}
		@Override
		public void ffPlayBack(int seekMillis) throws JalrevikMediaPlayerException {
			showProgress();
			mediaPlayerManager.ffPlayBack(seekMillis);
		}
		@Override
		public int getCurrentPosition() throws JalrevikMediaPlayerException {
			return mediaPlayerManager.getCurrentPosition();
		}
		@Override
		public int getDuration() throws JalrevikMediaPlayerException {
			return mediaPlayerManager.getDuration();
		}
		@Override
		public int getBufferPercentage() throws JalrevikMediaPlayerException {
			return mediaPlayerManager.getBufferPercentage();
		}
		@Override
		public void volumeUp() throws JalrevikMediaPlayerException {
			// Volume is not routed through this proxy, so any caller of either volume method gets
			// an UnsupportedOperationException at runtime.
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
		@Override
		public void volumeDown() throws JalrevikMediaPlayerException {
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
	}
	
	/**
	 * Handle media ui controls.
	 * 
	 * 
	 */
	private class MediaUIControlsProxy implements MediaPlayerCallbackListener {
		@Override
		public void onSetupPlayItem(PlayItem playItem, boolean isAutoStart) {
			Log.i("Jalrevik-Client", "AudioMediaPlayerFragment.MediaUIControlsProxy.onSetupPlayItem - playItem: " + playItem + 
					", isAutoStart: " + isAutoStart);
			hideProgress();
			
			// Update the current PlayItem track
			currentPlayItem = playItem;
			// The inherited currentPlayItem is replaced by the item the player reports, so the
			// view follows the player. This matters after nextPlayItem or previousPlayItem, which
			// redraw nothing themselves.
			parseCurrentPlayItem(currentPlayItem);
			
			// Update the media player controls
			mediaUIControls.onSetupPlayItem(currentPlayItem, isAutoStart);
		}
		@Override
		public void onFinishPlayItem(PlayItem playItem) {
			hideProgress();
			// Unlike setup, finishing leaves currentPlayItem and the details view unchanged.
			mediaUIControls.onFinishPlayItem(playItem);
		}
		@Override
		public void onPreviousPlayItem() {
			// The previous, next and reset events are not expected through this listener; any call
			// raises an exception to its caller.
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
			// Resume, pause and seek events only hide the progress indicator and forward to
			// mediaUIControls.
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
			// Volume events throw here too, just as they do in MediaPlayerProxy.
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
		@Override
		public void onVolumeDown() {
			throw new UnsupportedOperationException("Unsupported - handled by the activity");
		}
		@Override
		public void onError(boolean isFatal, PlayItem playItem, String message, Exception e) {
			Log.w("Jalrevik-Client", "AudioMediaPlayerFragment.MediaUIControlsProxy.onError - isFatal: " + isFatal + 
					", playItem: " + playItem + ", message: " + message + ", e: " + e);
			// isFatal is not checked in this class: fatal and non-fatal errors both hide progress,
			// forward to the controls and show a toast.
			hideProgress();
			mediaUIControls.onError(isFatal, playItem, message, e);
			// The toast text is the node name, a colon and the message; a node named "Song A" with
			// message "timeout" shows "Song A: timeout". It dereferences playItem, so a null
			// playItem throws here.
			ToastUtils.showToastShort(4, getActivity(), 
					playItem.getNode().getName() + ": " + message);
		}
	}
	
}
