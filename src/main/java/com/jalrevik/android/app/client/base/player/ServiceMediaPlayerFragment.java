/*
 * Shows a player whose playback state lives in the media player manager: every time the fragment
 * starts, it reads the manager's current item and setting-up state and brings the display and
 * controls in line with them. The controls sit inside the fragment's own layout, and progress is
 * always shown on the action bar. Subclasses also get a default image decoded in onCreate and a
 * helper that turns an image URL into a local file path for embedded media sources.
 */
package com.jalrevik.android.app.client.base.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.HttpException;

import java.io.File;

public abstract class ServiceMediaPlayerFragment extends MediaPlayerFragment {
            
    // state vars
    protected Bitmap                            defaultImage;
        
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
                
        // load the default image
        defaultImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.large_jalrevik);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View root = inflater.inflate(R.layout.fragment_media_generic_player, null);
       
        
        // The stub adds space for the action bar; a ViewStub can only be inflated once, which
        // holds since each onCreateView inflates a new root.
        if (AndroidUtils.isAtLeastHoneycomb()) {
            // include extra offset for the action bar
            ((ViewStub) root.findViewById(R.id.stub_action_bar_offset)).inflate();
        }
        
        // add controls panel
        LinearLayout.LayoutParams controlsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout innerRoot = (LinearLayout) root.findViewById(R.id.media_player_root);
        // The controls are appended at the end of the inner root, below whatever the layout
        // already holds.
        innerRoot.addView(mediaUIControls, controlsLayoutParams);
        
        return root;        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // When the app is shut down, the item is neither shown nor prepared.
        if (PreferencesUtils.isAppShutdown(getActivity())) {

            Log.w("Jalrevik-Client", "ServiceMediaPlayerFragment.onStart [" + simpleClassName + "] - "
                    + "app is shutdown, exit...");
            
        } else {
            
            // set play item for display
            setCurrentPlayItem(currentPlayItem);
                        
            // A new item starts with controls disabled and progress showing until the first track
            // loads.
            if (isNewPlayItem) {
                
                // disable controls
                mediaUIControls.setEnabled(false);
                
                // make sure the progress is showing until the first track loads
                showProgress();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();        
        
        if (PreferencesUtils.isAppShutdown(getActivity())) {

            Log.w("Jalrevik-Client", "ServiceMediaPlayerFragment.onStart [" + simpleClassName + "] - "
                    + "app is shutdown, exit...");
            
        } else {
            
            try {
                // The manager's item replaces the fragment's when they differ, so if the arguments
                // named one item but the service is now playing another, the display follows the
                // service. The manager must already be set, and its item must not be null, for the
                // equals call.
                PlayItem serviceCurrentPlayItem = mediaPlayerManager.getCurrentPlayItem();
                if (!serviceCurrentPlayItem.equals(currentPlayItem)) {
                    setCurrentPlayItem(serviceCurrentPlayItem);
                }            
                
                // Runs on every start, so returning to the screen disables controls and shows
                // progress while setup is in progress, and otherwise enables controls and hides
                // progress.
                if (mediaPlayerManager.isSettingUp()) {
                    
                    // disable controls while the player is setting up
                    mediaUIControls.setEnabled(false);
                    
                    showProgress();
                    
                } else {
                    
                    mediaUIControls.setEnabled(true);
                    
                    hideProgress();
                }
    
            } catch (JalrevikMediaPlayerException e) {
                
                Log.e("Jalrevik-Client", "ServiceMediaPlayerFragment.onStart [" + simpleClassName + "] - "
                        + "an error occurred getting the current play item / checking if playing back", e);
            }
        }
    }
        
    /** Child Only Methods **/
    
    /** Get Methods **/
    
    protected String generateMediaFileFromMediaUrl(String imgUrl) {

        // Returns null when the URL or the current item is null; otherwise it starts from the
        // given URL.
        String localMediaUrl = null;

        if (imgUrl != null && currentPlayItem != null) {

            localMediaUrl = imgUrl;

            // embedded devices get a local file, falling back to the original url
            if (DeviceUtils.isDeviceEmbedded(currentPlayItem.getMediaSource())) {
                File imgFile = null;
                
                try {
                    imgFile = MediaUtils.generateMediaFileFromMediaUrl(getActivity(), imgUrl);

                } catch (HttpException e) {

                    Log.w("Jalrevik-Client", "ServiceMediaPlayerFragment.generateMediaFileFromMediaUrl [" + simpleClassName + "] - "
                            + "an error occurred generating the media file from url, imgUrl: " + imgUrl, e);
                }

                if (imgFile != null) {

                    localMediaUrl = imgFile.getAbsolutePath();
                }
            }
        }

        return localMediaUrl;
    }
    
    /**
     * Unlike the overlay player, there is no version check here; the progress indicator always
     * goes to the action bar helper.
     */
    protected void showProgress() {
        actionBarHelper.showProgress();
    }
   
    protected void hideProgress() {
        actionBarHelper.hideProgress();
    }
}
