package com.jalrevik.android.app;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.activity.LocalMediaPlayerActivity;
import com.jalrevik.android.app.media.control.MediaUIControls;
import com.jalrevik.android.app.media.player.impl.VideoMediaPlayer;
import com.jalrevik.android.app.util.NotificationUtils;

/*
 * This Activity is used to play-out VIDEO Media Items in full screen.
 */
public final class VideoMediaPlayerActivity extends LocalMediaPlayerActivity {
	
	/**
	 * The first onResume follows onCreate, where the panels are in their initial state. Only later
	 * resumes re-show them.
	 */
	private boolean isFirstTime = true;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("Jalrevik-App", "VideoMediaPlayerActivity.onCreate");
		super.onCreate(savedInstanceState);
		
		// Run the window in full screen
		Window window = getWindow();
		// Full screen is requested on this activity's window after the superclass has finished its
		// own setup.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
	
	
	@Override
	protected void addNotification() {
		// The flag keeps one notification per activity instance even if this is called repeatedly.
		if (!isNotificationSet) {
			// Add a notification naming the target device
			NotificationUtils.addNotification(this, targetDevice.getFriendlyName(), VideoMediaPlayerActivity.class);
			isNotificationSet = true;
		}
	}
	
	
	/**
     * This method does the following:
     * 
     *   1. Instantiates the VideoMediaPlayer for the MediaItemStream
     * 
     * {@inheritDoc}
     */
	@Override
    protected JalrevikMediaPlayer getJalrevikMediaPlayer() {
    	return new VideoMediaPlayer(this, jalrevikServiceManager, mediaItemStream);
    }
	
	
	/**
     * This method does the following:
     * 
     *    1. Resumes the JalrevikMediaPlayer (VideoMediaPlayer Instance)
     *    
     * {@inheritDoc}
     */
	@Override
    protected void onResume() {
    	Log.d("Jalrevik-App", "VideoMediaPlayerActivity.onResume");
    	super.onResume();
    	
    	// The player may still be null on resume, so each call is guarded.
    	if (jalrevikMediaPlayer != null) {
        	((VideoMediaPlayer)jalrevikMediaPlayer).resumePlayback();
        }
    	// Skip the first resume; on later resumes simulate a click on the player
    	// so the panels are toggled back into view
    	if (!isFirstTime) {
    		// Forcing false first means the simulated click shows the panels rather than hiding
    		// them. The cast requires the player to be a View.
    		isPanelsShowing = false;
    		viewOnClickListener.onClick((View)jalrevikMediaPlayer);
     	} else {
     		isFirstTime = false;
     	}
    	
    }
	
	
	/**
     * This method does the following:
     * 
     *    1. Pauses the JalrevikMediaPlayer (VideoMediaPlayer Instance)
     *    
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
    	Log.d("Jalrevik-App", "VideoMediaPlayerActivity.onPause");
    	super.onPause();
    	
    	if (jalrevikMediaPlayer != null) {
        	((VideoMediaPlayer)jalrevikMediaPlayer).pausePlayback();
        }
    }
    
    
    @Override
    protected MediaUIControls getMediaUIControls() {
    	return new MediaUIControls(this, true,
    			this, jalrevikMediaPlayer);
    }
    
    
    /**
     * This method does the following:
     * 
     *    1. Finishes this activity
     *    
     * {@inheritDoc}
     */
	@Override
	public void onFinishPlayAllItems() throws MediaPlayerException {
		Log.d("Jalrevik-App", "VideoMediaPlayerActivity.onFinishPlayAllItems");
		// Closes the full-screen player once all items have played.
		finish();
	}
	
}
