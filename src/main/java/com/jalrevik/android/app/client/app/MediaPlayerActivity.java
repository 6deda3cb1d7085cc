/*
 * Hosts media playback in one fragment container. On creation it registers with the core manager
 * as a media player client, reads the intent extras and shows a default placeholder fragment. In
 * onStart it takes the media player manager lock, attaches a listener and either starts the
 * manager or, if the manager is already running, picks up the play. The listener callbacks then
 * replace the placeholder with an audio, video, photo or remote control fragment, chosen from the
 * play item's media type and whether its player is embedded. The listener is removed in onStop,
 * and a complete exit set through handleExit shuts the core manager down in onDestroy.
 */
package com.jalrevik.android.app.client.app;

import java.io.Serializable;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.MediaPlayerFragmentCallback;
import com.jalrevik.android.app.client.app.player.AudioMediaPlayerFragment;
import com.jalrevik.android.app.client.app.player.ImageMediaPlayerFragment;
import com.jalrevik.android.app.client.app.player.RemoteControlFragment;
import com.jalrevik.android.app.client.app.player.VideoMediaPlayerFragment;
import com.jalrevik.android.app.client.base.BaseFragmentActivity;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerListener;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManager;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManagerException;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManagerListener;
import com.jalrevik.android.app.common.conf.Constants;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerListener;
import com.jalrevik.android.app.common.type.BrowseSnapshot;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.ExceptionUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Video;

/**
 * Handles creation of the appropriate media player fragment - audio, video, picture or remote control style - passing that fragment
 * the play item of the content to be played.
 *
 * @see com.jalrevik.android.app.client.app.player.AudioMediaPlayerFragment
 * @see com.jalrevik.android.app.client.app.player.VideoMediaPlayerFragment
 * @see com.jalrevik.android.app.client.app.player.ImageMediaPlayerFragment
 * @see com.jalrevik.android.app.client.app.player.RemoteControlFragment
 */
public final class MediaPlayerActivity extends BaseFragmentActivity {
		// ---------------------------------------------------
    // Fields
    // ---------------------------------------------------
		// properties
    private boolean isNotifyUserOnExit;
    /**
     * Set by handleExit and read in onDestroy; shutdown only asks the core manager to shut down
     * when this is true and the activity is finishing.
     */
    private boolean isCompleteExit;
		/**
		 * Read from the intent extras. When true, parsePlay asks the manager to start a new play
		 * from browseSnapshot. It is cleared after a successful initNewPlay, so later parsePlay
		 * calls fetch the current play item instead of starting the play again.
		 */
		private boolean isIntentNewPlay;
    /**
     * Set only on devices older than Honeycomb, when a new fragment is created: true for video and
     * false for audio, photo and remote control. When true, onConfigurationChanged forces portrait
     * back to landscape instead of rebuilding the fragment.
     */
    private boolean isLandscapeOnly;
    /**
     * Passed to the fragment factories. It is stored as true by setupMediaPlayerFragment and reset
     * to false by setNewPlayItem once a fragment has been created. A rebuild before that, such as
     * the pre-Honeycomb video orientation case, therefore still passes true.
     */
    private boolean isNewPlayItem;
    /**
     * Only used as the argument to initNewPlay. It comes from the core manager when available,
     * otherwise from the intent's serialized extra.
     */
    private BrowseSnapshot browseSnapshot;
		/**
		 * Both are set in onCreate. The listener is a single instance per activity, added in
		 * onStartMediaPlayerManager and removed in onStop.
		 */
		private JalrevikMediaPlayerManager mediaPlayerManager;
		private JalrevikMediaPlayerManagerListener mediaPlayerManagerListener;
		/**
		 * The last non-null item given to setupMediaPlayerFragment. It is kept so a configuration
		 * change can rebuild the fragment, and so prev/next can reset its position.
		 */
		private PlayItem currentPlayItem;
		
		// ---------------------------------------------------
    // Overrides
    // ---------------------------------------------------
		@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i("Jalrevik-Client", "MediaPlayerActivity.onCreate");
        // NOTE: this needs to be done before initState is called because the MediaPlayerActivity relies on
        // the CORE manager to have initialised the media player manager
        coreManager.registerMediaPlayerClient();
        mediaPlayerManager = coreManager.getMediaPlayerManager();
        mediaPlayerManagerListener = new MediaPlayerManagerListenerImpl();
        // The layout supplies the media_player_frag container, so it must be set before any
        // fragment transaction targets that id.
        setContentView(R.layout.activity_media_player);
        
        // initialise state and check for errors in the intent
        try {
        	initState();
        }
        catch (Exception e) {
        	// A missing extra ends the activity with RESULT_CANCELED. The early return skips the
        	// placeholder fragment and the action bar setup.
        	Log.e("Jalrevik-Client", "MediaPlayerActivity.onCreate - an error occurred trying to init the activity state", e);
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }
        
        // setup the initial media player fragment that will be used to get things going
        Fragment fragment = DefaultMediaPlayerFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.media_player_frag, fragment, "JalrevikDefaultMediaPlayerFragment");
        transaction.commit();
        
        // finally set up the action bar
        actionBarHelper.setup();
    }
        
    @Override
    public void onStart() {
    	super.onStart();
    	// When the app is marked as shut down in preferences, no listener is attached and the
    	// manager is neither locked nor started.
    	if(PreferencesUtils.isAppShutdown(this)) {
    		Log.w("Jalrevik-Client", "MediaPlayerActivity.onStart - app is shutdown, exit...");
    		return;
    	}
    	
    	// The lock covers listener registration, the state read and any start call. The finally
    	// block releases it even if onStartMediaPlayerManager throws.
    	try {
    		// hold the media player manager lock while starting up
    		mediaPlayerManager.lock();
    		onStartMediaPlayerManager();
    	} finally {
    		mediaPlayerManager.unlock();
    	} 	
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Pairs with the add in onStartMediaPlayerManager, so manager callbacks only reach this
    	// activity between onStart and onStop.
    	if(mediaPlayerManager != null && mediaPlayerManagerListener != null) {
    		mediaPlayerManager.removeJalrevikMediaPlayerManagerListener(mediaPlayerManagerListener);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.onDestroy");
    	// only shut down when the activity is really finishing
    	if (isFinishing()) {
    		shutdown(isCompleteExit);
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.onNewIntent - intent: " + intent + ", extras (keyset): " + (intent.getExtras() == null ? "null" : intent.getExtras().keySet()));
    	// Parses with isNewInstance false and starts no play here. The new isIntentNewPlay and
    	// browseSnapshot values take effect the next time parsePlay runs. A missing extra shows an
    	// error toast and finishes the activity.
    	try {
    		parseIntent(intent, false);
    	}
      catch (Exception e) {
      	Log.e("Jalrevik-Client", "MediaPlayerActivity.onNewIntent - an error occurred trying to init the activity state", e);
      	ToastUtils.showToastShort(4, this, getString(R.string.default_error_text));
      	setResult(RESULT_CANCELED);
      	finish();
      }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Volume keys are taken over only while a RemoteControlFragment fills the container.
    	// ACTION_UP calls volumeUp or volumeDown on it. ACTION_DOWN is returned as handled without
    	// any call, so the device volume does not change as well. With any other fragment, or any
    	// other key, the default dispatch runs, and embedded players then follow the stream set by
    	// setVolumeControlStream.
    	boolean isHandled = true;
    	int action = event.getAction();
      int keyCode = event.getKeyCode();
      switch (keyCode) {
      	case KeyEvent.KEYCODE_VOLUME_UP:
      		FragmentManager fragmentManager = getSupportFragmentManager();
    		  Fragment existingMediaPlayerFragment = fragmentManager.findFragmentById(R.id.media_player_frag);
    		  if(existingMediaPlayerFragment != null && existingMediaPlayerFragment instanceof RemoteControlFragment) {
    		  	if (action == KeyEvent.ACTION_UP) {
    		  		((MediaPlayerFragmentCallback)existingMediaPlayerFragment).volumeUp();
    		  	}
    		  }
    		  else {
    		  	isHandled = super.dispatchKeyEvent(event);
    		  }
          break;
        // Mirrors the volume-up case, calling volumeDown on the remote control fragment.
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          fragmentManager = getSupportFragmentManager();
          existingMediaPlayerFragment = fragmentManager.findFragmentById(R.id.media_player_frag);
          if(existingMediaPlayerFragment != null && existingMediaPlayerFragment instanceof RemoteControlFragment) {
            if (action == KeyEvent.ACTION_UP) {
        	  ((MediaPlayerFragmentCallback)existingMediaPlayerFragment).volumeDown();
            }
          }
          else {
      	isHandled = super.dispatchKeyEvent(event);
          }
          break;
        default:
      	  isHandled = super.dispatchKeyEvent(event);
          break;
      }
      
      return isHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
  		// Inflates player_menu into the given menu before the base class adds its own handling,
  		// and returns the base class result.
  		MenuInflater inflater = new MenuInflater(this);
      inflater.inflate(R.menu.player_menu, menu);
      return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.onConfigurationChanged - new orientation: " + AndroidUtils.debugOrientation(newConfig) + ", isLandscapeOnly: " + isLandscapeOnly);
    	// In landscape-only mode a change to portrait is undone by forcing landscape, and the
    	// existing fragment is kept. A change that is already landscape does nothing.
    	if(isLandscapeOnly) {
    		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    			Log.i("Jalrevik-Client", "MediaPlayerActivity.onConfigurationChanged - current play item requires landscape and new orientation is portrait, forcing to landscape");
    			AndroidUtils.setLandscapeOrientation(this);
    		}
    		else {
    			Log.i("Jalrevik-Client", "MediaPlayerActivity.onConfigurationChanged - current play item already in landscape, do nothing");
    		}
    	}
    	else {
    		// NOTE: for activity-level configuration changes update resources as appropriate
        // and invalidate the action bar helper object
      	Log.i("Jalrevik-Client", "MediaPlayerActivity.onConfigurationChanged - recreating for configuration change...");
        // Re-inflating the layout creates a new container. The old fragment is removed and
        // executePendingTransactions applies the removal at once, so findFragmentById in
        // setupMediaPlayerFragment returns null and a fresh fragment of the right type is built
        // for the new layout.
        setContentView(R.layout.activity_media_player);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingMediaPlayerFragment = fragmentManager.findFragmentById(R.id.media_player_frag);
        if(existingMediaPlayerFragment != null) {
          FragmentTransaction transaction = fragmentManager.beginTransaction();
          transaction.remove(existingMediaPlayerFragment);
          transaction.commitAllowingStateLoss();
          fragmentManager.executePendingTransactions();
        }
        // recreate the action bar for the new layout
        actionBarHelper.setup();
        // recreate the media player fragment for the new layout
        if(currentPlayItem == null) {
          FragmentTransaction transaction = fragmentManager.beginTransaction();
          transaction.replace(R.id.media_player_frag, DefaultMediaPlayerFragment.newInstance(), "JalrevikDefaultMediaPlayerFragment");
          transaction.commitAllowingStateLoss();
        }
        setupMediaPlayerFragment(currentPlayItem, isNewPlayItem);
    	}
    }
    
    // ---------------------------------------------------
    // Connectivity and network listeners
    // ---------------------------------------------------
    protected JalrevikConnectivityListener getConnectivityListenerImpl() {
    	// No connectivity listener is supplied from this hook. Connection changes are shown
    	// through the onConnected family of methods on MediaPlayerManagerListenerImpl.
    	return null;
    }

    protected JalrevikNetworkManagerListener getNetworkManagerListenerImpl() {
    	// No network manager listener is supplied from this hook either.
    	return null;
    }

    // ---------------------------------------------------
    // Overrides - callback
    // ---------------------------------------------------
    @Override
    public void handleExit(boolean isNotifyUserOnExit, boolean isCompleteExit) {
    	// The flags are stored before finish so that onDestroy, which runs later, can read
    	// isCompleteExit.
    	this.isNotifyUserOnExit = isNotifyUserOnExit;
    	this.isCompleteExit = isCompleteExit;
    	setResult(RESULT_CANCELED);
  		finish();
    }
    
    // ---------------------------------------------------
    // Public methods
    // ---------------------------------------------------
    public void hideActionBar() {
    	// Thin pass-throughs to actionBarHelper so callers holding this activity can hide, show or
    	// retitle the action bar.
    	actionBarHelper.hide();
    }
    
    public void showActionBar() {
    	actionBarHelper.show();
    }
    
    public void updateActionBar(String title) {
    	actionBarHelper.showText(title);
    }
    
    // ---------------------------------------------------
    // Private methods
    // ---------------------------------------------------
    private void initState() throws Exception {
    	Intent intent = getIntent();
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.initState - intent: " + intent + ", extras (keyset): " + (intent.getExtras() == null ? "null" : intent.getExtras().keySet()));
    	// Parses the launch intent as a new instance. Any exception propagates to onCreate, which
    	// finishes the activity.
    	parseIntent(intent, true);
    }
    
    private void parseIntent(Intent intent, boolean isNewInstance) throws Exception {
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.parseIntent - isNewInstance: " + isNewInstance + ", intent: " + intent + ", extras (keyset): " + (intent.getExtras() == null ? "null" : intent.getExtras().keySet()));
    	Bundle bundle = intent.getExtras();
    	// isIntentNewPlay and metaInfo are both required, and a missing key throws. metaInfo is
    	// only logged.
    	if (!bundle.containsKey("isIntentNewPlay")) {
    	  throw new Exception("Missing from intent: isIntentNewPlay");
    	}
    	isIntentNewPlay = bundle.getBoolean("isIntentNewPlay");
    	if (!bundle.containsKey("metaInfo")) {
    	  throw new Exception("Missing from intent: metaInfo");
    	}
    	String metaInfo = bundle.getString("metaInfo");
  		// For a new play the core manager's snapshot takes precedence, and the intent extra is
  		// needed only when that returns null. If both are absent, an exception is thrown. When the
  		// intent is not a new play, browseSnapshot keeps its previous value.
  		if (isIntentNewPlay) {
  			browseSnapshot = coreManager._getBrowseSnapshotAndReset();
  			if (browseSnapshot == null) {
  				if (!bundle.containsKey("browseSnapshot")) {
  			    throw new Exception("Missing from intent: browseSnapshot");
  			  }
  			  Serializable serializable = bundle.getSerializable("browseSnapshot");
  			  browseSnapshot = (BrowseSnapshot)serializable;
  			}
  		}
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.parseIntent - isIntentNewPlay: " + isIntentNewPlay + ", metaInfo: " + metaInfo + ", browseSnapshot: " + browseSnapshot);
    }
    
    private void onStartMediaPlayerManager() {
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.onStartMediaPlayerManager");
    	if(mediaPlayerManager == null || mediaPlayerManagerListener == null) {
    		Log.w("Jalrevik-Client", "MediaPlayerActivity.onStartMediaPlayerManager - aborting, mediaPlayerManager: " + mediaPlayerManager + ", mediaPlayerManagerListener: " + mediaPlayerManagerListener);
    		return;
    	}
      // begin listening for media player manager state
      mediaPlayerManager.addJalrevikMediaPlayerManagerListener(mediaPlayerManagerListener);
    	Constants.STATE mediaPlayerManagerState = mediaPlayerManager.getMediaPlayerManagerState();
    	// Only RUNNING calls parsePlay directly. NOT_RUNNING and STARTING wait for
    	// onMediaPlayerManagerStarted to call it. STOPPING only shows a toast, so no play is set
    	// up from here.
    	switch(mediaPlayerManagerState) {
    		case NOT_RUNNING:
    			Log.i("Jalrevik-Client", "MediaPlayerActivity.onStartMediaPlayerManager - media player manager is not running, starting or stopping - starting...");
        	ToastUtils.showToastShort(1, this, getString(R.string.media_player_manager_starting_text));
      		try {
      			mediaPlayerManager.startManager();
      		}
      		catch (JalrevikMediaPlayerManagerException e) {
      			// A start failure is only logged. The placeholder fragment stays and no error is
      			// shown to the user.
      			Log.e("Jalrevik-Client", "MediaPlayerActivity.onStartMediaPlayerManager - an error occurred starting the Jalrevik media player manager", e);
      		}
    			break;
    		case STARTING:
    			Log.i("Jalrevik-Client", "MediaPlayerActivity.onStartMediaPlayerManager - media player manager is already starting");
        	ToastUtils.showToastShort(1, this, getString(R.string.media_player_manager_starting_text));
    			break;
    		case RUNNING:
    			Log.i("Jalrevik-Client", "MediaPlayerActivity.onStartMediaPlayerManager - media player manager is already running");
    			// the media player may still be running from before the UI was destroyed,
          // so pick up the play again when we come back in
    			parsePlay();
    			break;
    		case STOPPING:
    			Log.w("Jalrevik-Client", "MediaPlayerActivity.onStartMediaPlayerManager - media player manager is stopping");
    			ToastUtils.showToastShort(1, this, getString(R.string.media_player_manager_stopping_text));
    			break;
    	}
    }
    
    private void parsePlay() {
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.parsePlay");
    	// For a new play the fragment is not created here; it follows when the listener receives
    	// onJalrevikMediaPlayerInitialised.
    	if(isIntentNewPlay) {
      	// For a new play the fragment is built later, from onJalrevikMediaPlayerInitialised. If
      	// initNewPlay throws, the flag stays true, so the next parsePlay call tries the new play
      	// again.
      	try {
      		// this will initialise the media player manager ready to go
          mediaPlayerManager.initNewPlay(browseSnapshot);
      	}
      	catch (JalrevikMediaPlayerException e) {
      		Log.e("Jalrevik-Client", "MediaPlayerActivity.parsePlay - an error occurred sending the media player the init new play instruction", e);
      		ExceptionUtils.handleJalrevikMediaPlayerException(this, e);
          return;
      	}
      	isIntentNewPlay = false;
      }
      else {
      	// This local shadows the field; setupMediaPlayerFragment stores it only when it is not
      	// null. With false for isNewPlayItem, a null item leaves the current fragment in place.
      	PlayItem currentPlayItem;
      	try {
    			currentPlayItem = mediaPlayerManager.getCurrentPlayItem();
      	}
      	catch (JalrevikMediaPlayerException e) {
      		Log.e("Jalrevik-Client", "MediaPlayerActivity.parsePlay - an error occurred getting the current play item from the media player", e);
      		ExceptionUtils.handleJalrevikMediaPlayerException(this, e);
      		return;
      	}
      	setupMediaPlayerFragment(currentPlayItem, false);
      }
    }
    
    private void setupMediaPlayerFragment(final PlayItem currentPlayItem, final boolean isNewPlayItem) {
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.setupMediaPlayerFragment - currentPlayItem: " + currentPlayItem + ", isNewPlayItem: " + isNewPlayItem);
    	// A null item leaves everything unchanged. Media types other than AUDIO, VIDEO and PHOTO,
    	// such as FOLDER, fall through the switch without action. Non-embedded items of any of the
    	// three types go to the remote control fragment.
    	if(currentPlayItem != null) {
    		// keep a reference around for now
    		this.currentPlayItem = currentPlayItem;
    		this.isNewPlayItem = isNewPlayItem;
    		final FragmentManager fragmentManager = getSupportFragmentManager();
  		  final Fragment existingMediaPlayerFragment = fragmentManager.findFragmentById(R.id.media_player_frag);
  		  
  		  // extract certain objects out
  		  final PlayItem.MEDIA_TYPE mediaType = currentPlayItem.getMediaType();
  		  final boolean isMediaPlayerEmbedded = currentPlayItem.isMediaPlayerEmbedded();
      	
    		// Example: an embedded AUDIO item arriving while a VideoMediaPlayerFragment is shown
    		// fails the instanceof test, so a new audio fragment replaces the video one. A second
    		// embedded AUDIO item is instead handed to the existing audio fragment through
    		// setNewPlayItem.
    		switch(mediaType) {
					case AUDIO:
						if(isMediaPlayerEmbedded) {
							if(existingMediaPlayerFragment != null && existingMediaPlayerFragment instanceof AudioMediaPlayerFragment) {
								// Fragment work is posted with runOnUiThread, so it reaches the UI
								// thread whatever thread calls this method. Reusing a fragment
								// leaves the action bar, the volume stream and isNewPlayItem
								// unchanged.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.i("Jalrevik-Client", "MediaPlayerActivity.setupMediaPlayerFragment - using existing audio media player");
										((MediaPlayerFragmentCallback)existingMediaPlayerFragment).setNewPlayItem(currentPlayItem);
									}
								});
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// don't forget to target the right stream...
										setVolumeControlStream(AudioManager.STREAM_MUSIC);
										// Audio and remote control pass true as the first
										// argument, while video and photo pass false.
										actionBarHelper.setupForPlayItem(true, currentPlayItem.getNode().getName());
										Log.i("Jalrevik-Client", "MediaPlayerActivity.setupMediaPlayerFragment - creating new audio media player...");
										AudioMediaPlayerFragment audioMediaPlayerFragment = AudioMediaPlayerFragment.newInstance(currentPlayItem, isNewPlayItem);
										FragmentTransaction transaction = fragmentManager.beginTransaction();
										transaction.replace(R.id.media_player_frag, audioMediaPlayerFragment, "AudioMediaPlayerFragment");
										// commitAllowingStateLoss lets the posted transaction
										// commit even after the activity state has been saved, but
										// the change is then not part of that saved state.
										transaction.commitAllowingStateLoss();
										if(!AndroidUtils.isAtLeastHoneycomb()) {
								  		isLandscapeOnly = false;
								  	}
										// Cleared only after a fragment has been created with the
										// flag, so a later rebuild from onConfigurationChanged
										// passes false.
										setNewPlayItem(false);
									}
								});
							}
						}
						else {
							setupRemoteControlFragment(currentPlayItem, isNewPlayItem);
						}
						break;
					case VIDEO:
						if(isMediaPlayerEmbedded) {
							if(existingMediaPlayerFragment != null && existingMediaPlayerFragment instanceof VideoMediaPlayerFragment) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.i("Jalrevik-Client", "MediaPlayerActivity.setupMediaPlayerFragment - using existing video media player");
										((MediaPlayerFragmentCallback)existingMediaPlayerFragment).setNewPlayItem(currentPlayItem);
									}
								});
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Trace on an older device held in portrait: isLandscape
										// is false, landscape is requested, and the method
										// returns. isLandscapeOnly is still false, so
										// onConfigurationChanged rebuilds and calls back here. The
										// device is now landscape, so the fragment is created and
										// isLandscapeOnly becomes true.
										if(!AndroidUtils.isAtLeastHoneycomb()) {
									  	final boolean isLandscape = AndroidUtils.isLandscapeOrientation(MediaPlayerActivity.this);
									  	AndroidUtils.setLandscapeOrientation(MediaPlayerActivity.this);
									  	if(isLandscape == false) {
									  		// the orientation change leads to a configuration change which
											  // sets the player up again, so cancel setup here
									  		return;
									  	}
									  }
										// don't forget to target the right stream...
							      setVolumeControlStream(AudioManager.STREAM_MUSIC);
							      actionBarHelper.setupForPlayItem(false, currentPlayItem.getNode().getName());
										Log.i("Jalrevik-Client", "MediaPlayerActivity.setupMediaPlayerFragment - creating new video media player...");
										VideoMediaPlayerFragment videoMediaPlayerFragment = VideoMediaPlayerFragment.newInstance(currentPlayItem, isNewPlayItem);
										FragmentTransaction transaction = fragmentManager.beginTransaction();
										transaction.replace(R.id.media_player_frag, videoMediaPlayerFragment, "VideoMediaPlayerFragment");
										transaction.commitAllowingStateLoss();
										if(!AndroidUtils.isAtLeastHoneycomb()) {
										  // From here on, a turn to portrait is forced back to
										  // landscape instead of rebuilding the video fragment.
										  isLandscapeOnly = true;
										}
										setNewPlayItem(false);
									}
								});
							}
						}
						else {
							setupRemoteControlFragment(currentPlayItem, isNewPlayItem);
						}
						break;
					case PHOTO:
						if(isMediaPlayerEmbedded) {
							if(existingMediaPlayerFragment != null && existingMediaPlayerFragment instanceof ImageMediaPlayerFragment) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.i("Jalrevik-Client", "MediaPlayerActivity.setupMediaPlayerFragment - using existing photo media player");
										((MediaPlayerFragmentCallback)existingMediaPlayerFragment).setNewPlayItem(currentPlayItem);
									}
								});
							}
							else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// don't forget to target the right stream...
							      setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
							      actionBarHelper.setupForPlayItem(false, currentPlayItem.getNode().getName());
							      Log.i("Jalrevik-Client", "MediaPlayerActivity.setupMediaPlayerFragment - creating new photo media player...");
										ImageMediaPlayerFragment imageMediaPlayerFragment = ImageMediaPlayerFragment.newInstance(currentPlayItem, isNewPlayItem);
										FragmentTransaction transaction = fragmentManager.beginTransaction();
										transaction.replace(R.id.media_player_frag, imageMediaPlayerFragment, "ImageMediaPlayerFragment");
										transaction.commitAllowingStateLoss();
										if(!AndroidUtils.isAtLeastHoneycomb()) {
								    	isLandscapeOnly = false;
								    }
										setNewPlayItem(false);
									}
								});
							}
						}
						else {
							setupRemoteControlFragment(currentPlayItem, isNewPlayItem);
						}
						break;
    		}
    	}
    }
    
    /**
     * Follows the same reuse-or-create pattern keyed on RemoteControlFragment. While this fragment
     * is shown, dispatchKeyEvent sends volume keys to it instead of the device.
     */
    private void setupRemoteControlFragment(final PlayItem currentPlayItem, final boolean isNewPlayItem) {
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.setupRemoteControlFragment - currentPlayItem: " + currentPlayItem + ", isNewPlayItem: " + isNewPlayItem);
    	final FragmentManager fragmentManager = getSupportFragmentManager();
		  final Fragment existingMediaPlayerFragment = fragmentManager.findFragmentById(R.id.media_player_frag);
		  // Reusing hands the item to the fragment already shown. The else branch replaces
		  // whatever fragment occupies the container.
		  if(existingMediaPlayerFragment != null && existingMediaPlayerFragment instanceof RemoteControlFragment) {
			  runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("Jalrevik-Client", "MediaPlayerActivity.setupRemoteControlFragment - using existing remote control");
						((MediaPlayerFragmentCallback)existingMediaPlayerFragment).setNewPlayItem(currentPlayItem);
					}
				});
		  }
		  else {
		  	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// no volume control stream as the AndroidMediaPlayer isn't going to be running
						setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
						actionBarHelper.setupForPlayItem(true, currentPlayItem.getNode().getName());
						Log.i("Jalrevik-Client", "MediaPlayerActivity.setupRemoteControlFragment - creating new remote control...");
						RemoteControlFragment remoteControlFragment = RemoteControlFragment.newInstance(currentPlayItem, isNewPlayItem);
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.replace(R.id.media_player_frag, remoteControlFragment, "RemoteControlFragment");
						transaction.commitAllowingStateLoss();
						if(!AndroidUtils.isAtLeastHoneycomb()) {
					  	isLandscapeOnly = false;
					  }
						setNewPlayItem(false);
					}
				});
		  }
    }
    
    private void shutdown(boolean isCompleteExit) {
    	Log.i("Jalrevik-Client", "MediaPlayerActivity.shutdown - isCompleteExit: " + isCompleteExit);
    	// Only a complete exit reaches the core manager. A plain finish leaves it running.
    	if(isCompleteExit) {
    		coreManager.shutdownFromJalrevikMediaPlayerActivity();
    	}
    }
    
    private void setNewPlayItem(boolean isNewPlayItem) {
    	// Called from the posted runnables after a fragment has been created, so it updates the
    	// field on the UI thread.
    	this.isNewPlayItem = isNewPlayItem;
    }
    
		// ---------------------------------------------------
    // Private classes
    // ---------------------------------------------------
		private class MediaPlayerManagerListenerImpl implements JalrevikMediaPlayerManagerListener {
			// ---------------------------------------------------
			// Interface methods
			// ---------------------------------------------------
			@Override
			public void onJalrevikMediaPlayerInitialising() {
				// Initialising only logs. The fragment is set up once the initialised callback
				// delivers the play item.
				Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onJalrevikMediaPlayerInitialising");	
			}

			@Override
			public void onJalrevikMediaPlayerInitialised(final PlayItem currentPlayItem) throws JalrevikMediaPlayerException {
				// Rejects FOLDER items and any node that is not an Audio, Photo or Video instance.
				// In that case it shows an error toast and throws to the manager. Otherwise it
				// requests the fragment with isNewPlayItem true.
				Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onJalrevikMediaPlayerInitialised - currentPlayItem: " + currentPlayItem);	
				// if the currentNode isn't of the correct type we throw an exception
				// NOTE: other exceptions may occur from this method itself
				if(currentPlayItem.getMediaType() == PlayItem.MEDIA_TYPE.FOLDER 
						|| !((currentPlayItem.getNode() instanceof Audio) 
						|| (currentPlayItem.getNode() instanceof Photo) 
						|| (currentPlayItem.getNode() instanceof Video))) {
					ToastUtils.showToastShort(4, MediaPlayerActivity.this, getString(R.string.media_player_playback_error_text));
					throw new JalrevikMediaPlayerException("Unable to handle play item of type Folder or unplayable class type, currentPlayItem: " + currentPlayItem);
				}
				ToastUtils.showToastShort(1, MediaPlayerActivity.this, getString(R.string.jalrevik_media_player_initialised_text));
				setupMediaPlayerFragment(currentPlayItem, true);
			}
			
			@Override
			public boolean onJalrevikMediaPlayerPreviousPlayItem(final PlayItem previousPlayItem) throws JalrevikMediaPlayerException {
				Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onJalrevikMediaPlayerPreviousPlayItem - previousPlayItem: " + previousPlayItem);
				// currentPlayItem here is the activity's field, the item being left. It is reset
				// before the incoming item is checked, so the reset happens even if the check then
				// throws.
				if(currentPlayItem != null) {
					// so that if we come back to the current track it always starts at zero
					currentPlayItem.setCurrentPosition(0);
				}
				// if the currentNode isn't of the correct type we throw an exception
				// NOTE: other exceptions may occur from this method itself
				if(previousPlayItem.getMediaType() == PlayItem.MEDIA_TYPE.FOLDER 
						|| !((previousPlayItem.getNode() instanceof Audio) 
						|| (previousPlayItem.getNode() instanceof Photo) 
						|| (previousPlayItem.getNode() instanceof Video))) {
					ToastUtils.showToastShort(4, MediaPlayerActivity.this, getString(R.string.media_player_playback_error_text));
					throw new JalrevikMediaPlayerException("Unable to handle play item of type Folder or unplayable class type, previousPlayItem: " + previousPlayItem);
				}
				setupMediaPlayerFragment(previousPlayItem, true);
				return true;
			}
			
			@Override
			public boolean onJalrevikMediaPlayerNextPlayItem(final PlayItem nextPlayItem) throws JalrevikMediaPlayerException {
				Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onJalrevikMediaPlayerNextPlayItem - nextPlayItem: " + nextPlayItem);
				// Same as the previous-item path: the outgoing item is reset to position 0, then
				// the next item is validated and set up with isNewPlayItem true.
				if(currentPlayItem != null) {
					// so that if we come back to the current track it always starts at zero
					currentPlayItem.setCurrentPosition(0);
				}
				// if the currentNode isn't of the correct type we throw an exception
				// NOTE: other exceptions may occur from this method itself
				if(nextPlayItem.getMediaType() == PlayItem.MEDIA_TYPE.FOLDER 
						|| !((nextPlayItem.getNode() instanceof Audio) 
						|| (nextPlayItem.getNode() instanceof Photo) 
						|| (nextPlayItem.getNode() instanceof Video))) {
					ToastUtils.showToastShort(4, MediaPlayerActivity.this, getString(R.string.media_player_playback_error_text));
					throw new JalrevikMediaPlayerException("Unable to handle play item of type Folder or unplayable class type, nextPlayItem: " + nextPlayItem);
				}
				setupMediaPlayerFragment(nextPlayItem, true);
				return true;
			}

			@Override
			public void onJalrevikMediaPlayerFinishing() {
				// Finishing and finished only notify the user. The current fragment and fields are
				// left as they are.
				Log.w("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onJalrevikMediaPlayerFinishing");
				ToastUtils.showToastShort(1, MediaPlayerActivity.this, getString(R.string.jalrevik_media_player_finishing_text));
			}

			@Override
			public void onJalrevikMediaPlayerFinished() {
				Log.w("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onJalrevikMediaPlayerFinished");
				ToastUtils.showToastShort(1, MediaPlayerActivity.this, getString(R.string.jalrevik_media_player_finished_text));
			}

			@Override
			public void onJalrevikMediaPlayerLifecycleError(Exception e,
					JalrevikMediaPlayerListener.LIFECYCLE_EVENT lifecycleEvent) {
				// Lifecycle errors are only logged. No toast or fragment change follows.
				Log.w("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onJalrevikMediaPlayerLifecycleError - e: " + e + ", lifecycleEvent: " + lifecycleEvent);
			}

			@Override
			public void onMediaPlayerManagerStarting() {
				Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onMediaPlayerManagerStarting");
				// Starting only shows a toast. The play is picked up once
				// onMediaPlayerManagerStarted arrives.
				ToastUtils.showToastShort(1, MediaPlayerActivity.this, getString(R.string.media_player_manager_starting_text));
			}

			@Override
			public void onMediaPlayerManagerStarted() {
				Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onMediaPlayerManagerStarted");
				ToastUtils.showToastShort(1, MediaPlayerActivity.this, getString(R.string.media_player_manager_started_text));
				// Completes the NOT_RUNNING and STARTING branches of onStartMediaPlayerManager by
				// starting or resuming the play now that the manager runs.
				parsePlay();
			}

			@Override
			public void onMediaPlayerManagerStopping() {
				Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onMediaPlayerManagerStopping");
				ToastUtils.showToastShort(1, MediaPlayerActivity.this, getString(R.string.media_player_manager_stopping_text));
			}

			@Override
			public void onMediaPlayerManagerStopped(boolean isShutdown) {
				// Both branches show the same text. isShutdown selects the log level and the toast
				// call's first argument, 1 when true and 3 when false.
				if(isShutdown) {
					Log.i("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onMediaPlayerManagerStopped - isShutdown: " + isShutdown);
					ToastUtils.showToastShort(1, MediaPlayerActivity.this, getString(R.string.network_manager_stopped_text));
				}
				else {
					Log.w("Jalrevik-Client", "MediaPlayerActivity.MediaPlayerManagerListenerImpl.onMediaPlayerManagerStopped - isShutdown: " + isShutdown);
					ToastUtils.showToastShort(3, MediaPlayerActivity.this, getString(R.string.network_manager_stopped_text));
				}
			}

			@Override
			public void onConnected(String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
				// Connectivity events only show a toast, with the connection ID appended to the
				// message.
				ToastUtils.showToastShort(2, MediaPlayerActivity.this, getString(R.string.media_player_connection_established_text) + currentConnID);
			}

			@Override
			public void onDifferentConnectionPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
				ToastUtils.showToastShort(2, MediaPlayerActivity.this, getString(R.string.media_player_different_connection_established_text) + currentConnID);
			}

			@Override
			public void onDifferentConnectionNotPermitted(String lastConnID, String currentConnID, AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, boolean isConnectionMobile) {
				// A connection that is not permitted shows the same text as a permitted one.
				ToastUtils.showToastShort(2, MediaPlayerActivity.this, getString(R.string.media_player_different_connection_established_text) + currentConnID);
			}

			@Override
			public void onNoConnection(String lastConnID, boolean isWiFiEnabled, boolean hasAvailableMobileConnection) {
				// A lost connection only shows a toast. Playback state and fragments are left
				// unchanged.
				ToastUtils.showToastShort(3, MediaPlayerActivity.this, getString(R.string.media_player_connection_lost_text));
			}
		}
}
