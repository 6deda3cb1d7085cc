/*
 * Holds the play state shared by player fragments: the current PlayItem and an isNewPlayItem flag,
 * taken from the saved instance state if possible, otherwise from the arguments, and saved back
 * under the same "playItem" and "isNewPlayItem" keys. Subclasses supply the UI controls and two
 * proxies, fetched once in onCreate. The UI callback proxy is registered with the media player
 * manager from onStart until onStop, and the controls' progress messages run only between onResume
 * and onPause. setNewPlayItem asks the player proxy to set up a different item, and
 * setCurrentPlayItem updates both the subclass display and the controls.
 */
package com.jalrevik.android.app.client.base.player;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.MediaPlayerFragmentCallback;
import com.jalrevik.android.app.client.app.player.MediaUIControls;
import com.jalrevik.android.app.client.base.BaseFragment;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManager;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManagerStateException;
import com.jalrevik.android.app.common.player.MediaPlayerCallbackListener;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Implements the volume callbacks as empty methods, so volume keys do nothing unless a subclass
 * overrides them.
 */
public abstract class MediaPlayerFragment extends BaseFragment implements MediaPlayerFragmentCallback {

    // UI vars
    protected MediaUIControls mediaUIControls;
    
    // JalrevikMediaPlayerManager vars
    protected JalrevikMediaPlayerManager mediaPlayerManager;
                        
    // state vars
    protected PlayItem currentPlayItem;
    /**
     * True when the current item still has to be started; subclasses read it in their own
     * lifecycle methods and may clear it.
     */
    protected boolean  isNewPlayItem;
                
    // proxy vars
    protected MediaPlayerControlsListener mediaPlayerProxy;
    /**
     * mediaPlayerProxy receives setup calls, while mediaUIControlsProxy is registered with the
     * manager to receive player callbacks.
     */
    protected MediaPlayerCallbackListener mediaUIControlsProxy;
        
    /**
     * The proxies and controls are fetched here, before any view exists, so subclass onCreateView
     * can add mediaUIControls to its layout.
     */
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        
        // get the proxies, provided by children
        mediaPlayerProxy = getMediaPlayerProxy();
        mediaUIControlsProxy = getMediaUIControlsProxy();
        mediaUIControls = getMediaUIControls();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean isStateInited = false;
        FragmentActivity activity = getActivity(); 
        
        // Saved state wins over the arguments; if reInitFragmentState throws, for example because
        // a bundle lacks "isNewPlayItem", the warning is logged and the arguments are used
        // instead.
        if (savedInstanceState != null) {
            
            try {
                reInitFragmentState(savedInstanceState);
                isStateInited = true;

            } catch (Exception e) {

                Log.w("Jalrevik-Client", "MediaPlayerFragment.onActivityCreated [" + simpleClassName + "] - "
                        + "unable to re-init state", e);
            }
        }

        if (!isStateInited) {
            try {                
                // If even the arguments fail, the activity is finished with RESULT_CANCELED and
                // the manager is never fetched, so mediaPlayerManager stays null; return only
                // leaves this method, so subclass code after its super call still runs.
                initFragmentState();

            } catch (Exception e) {

                Log.e("Jalrevik-Client", "MediaPlayerFragment.onActivityCreated [" + simpleClassName + "] - "
                        + "an error occurred trying to init the fragment state", e);

                ToastUtils.showToastShort(4, activity, getString(R.string.default_error_text));
                
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return;
            }
        }
                
        // Fetched only after the state is in place; onStart and onStop check it for null.
        mediaPlayerManager = coreManager.getMediaPlayerManager();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Log.d("Jalrevik-Client", "MediaPlayerFragment.onStart [" + simpleClassName + "]");
                
        // When the app is shut down, no callback listener is registered.
        if (PreferencesUtils.isAppShutdown(getActivity())) {

            Log.w("Jalrevik-Client", "MediaPlayerFragment.onStart [" + simpleClassName + "] - "
                    + "app is shutdown, exit...");
            
        } else {
        
            try {                
                if (mediaPlayerManager != null) {
                    // Paired with the removal in onStop, so the UI gets player callbacks only
                    // while the fragment is started.
                    mediaPlayerManager.addMediaPlayerCallbackListener(mediaUIControlsProxy);
                }

            } catch (JalrevikMediaPlayerManagerStateException e) {

                Log.e("Jalrevik-Client", "MediaPlayerFragment.onStart [" + simpleClassName + "] - "
                        + "an error occurred adding the media player callback listener", e);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Progress updates run only while the fragment is resumed; onPause stops them again.
        mediaUIControls.resumeProgressMessages();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        mediaUIControls.pauseProgressMessages();
    }
    
    @Override
    public void onStop() {
        super.onStop();  
        
        try {
            if (mediaPlayerManager != null) {
                // A failure here is only logged as a warning; the stop carries on.
                mediaPlayerManager.removeMediaPlayerCallbackListener(mediaUIControlsProxy);
            }

        } catch (JalrevikMediaPlayerManagerStateException e) {
            Log.w("Jalrevik-Client", "An error occurred removing the media player callback listener: " + e.getMessage());
        }     
    }
    
    @Override
    public void onDestroy() {        
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both keys are always written, which is what lets reInitFragmentState pass its checks on
        // restore; the item goes in as a Serializable.
        outState.putSerializable("playItem", currentPlayItem);
        outState.putBoolean("isNewPlayItem", isNewPlayItem);
    }
    
    @Override
    public void volumeUp() {
    }

    @Override
    public void volumeDown() {
    }
    
    @Override
    public void setNewPlayItem(PlayItem newPlayItem) {

        Log.i("Jalrevik-Client", "MediaPlayerFragment.setNewPlayItem [" + simpleClassName + "] - "
                + "newPlayItem: " + newPlayItem);
                
        // The new item must not be null; equality follows PlayItem.equals. This method only starts
        // setup and does not assign currentPlayItem.
        if (!newPlayItem.equals(currentPlayItem)) {
            
            Log.i("Jalrevik-Client", "MediaPlayerFragment.setNewPlayItem [" + simpleClassName + "] - "
                    + "newPlayItem != currentPlayItem");
            
            try {            
                mediaPlayerProxy.setupPlayItem(newPlayItem, true);
            
            } catch (JalrevikMediaPlayerException e) {

                Log.e("Jalrevik-Client", "MediaPlayerFragment.setNewPlayItem [" + simpleClassName + "] - "
                        + "an error occurred trying to start the new play item: " + newPlayItem, e);

                ToastUtils.showToastShort(4, getActivity(),
                        getString(R.string.media_player_controls_error_text));
            }
            
        } else {

            // do nothing
            Log.i("Jalrevik-Client", "MediaPlayerFragment.setNewPlayItem [" + simpleClassName + "] - "
                    + "newPlayItem == currentPlayItem, do nothing");
        }
    }
    
    protected void setCurrentPlayItem(PlayItem currentPlayItem) {
        
        Log.i("Jalrevik-Client", "MediaPlayerFragment.setCurrentPlayItem [" + simpleClassName + "] - "
                + "currentPlayItem: " + currentPlayItem);
        
        this.currentPlayItem = currentPlayItem;
        
        // The subclass display is updated first, then the controls.
        parseCurrentPlayItem(currentPlayItem);
        mediaUIControls.parseCurrentPlayItem(currentPlayItem);
    }
    
    /** Child Only Methods **/
    
    protected void initFragmentState() throws Exception {
        
        // Without arguments the fields keep their defaults: a null item and a false flag.
        Bundle args = getArguments();

        if (args != null) {
        
            currentPlayItem = (PlayItem) args.getSerializable("playItem");
            isNewPlayItem = args.getBoolean("isNewPlayItem");
        }
        
        Log.i("Jalrevik-Client", "MediaPlayerFragment.initFragmentState [" + simpleClassName + "] - "
                + "currentPlayItem: " + currentPlayItem + ", isNewPlayItem: " + isNewPlayItem);
    }
    
    protected void reInitFragmentState(Bundle savedInstanceState) throws Exception {
        
        // Each key is checked separately, so a bundle missing either one throws and sends
        // onActivityCreated back to the arguments.
        if (!savedInstanceState.containsKey("playItem")) {
            throw new Exception("Saved state missing: playItem");
        }
        currentPlayItem = (PlayItem) savedInstanceState.getSerializable("playItem");
                
        if (!savedInstanceState.containsKey("isNewPlayItem")) {
            throw new Exception("Saved state missing: isNewPlayItem");
        }
        isNewPlayItem = savedInstanceState.getBoolean("isNewPlayItem");
    }
    
    /** Abstract Methods **/
    
    protected abstract void parseCurrentPlayItem(PlayItem currentPlayItem); 
    
    /**
     * These three getters are called once each, in onCreate.
     */
    protected abstract MediaUIControls getMediaUIControls();
    protected abstract MediaPlayerCallbackListener getMediaUIControlsProxy();
    protected abstract MediaPlayerControlsListener getMediaPlayerProxy();
}
