/*
 * Builds a player screen whose controls panel, and on devices before Honeycomb a details panel,
 * are laid over the whole activity window rather than inside the fragment's own view. After the
 * base class has restored the play item and the isNewPlayItem flag, onActivityCreated shows the
 * item and asks the player proxy to set it up. The isPanelsShowing flag tracks whether the overlay
 * is visible; showMediaPlayerPanel and hideMediaPlayerPanel keep it in step with the view and, on
 * Honeycomb and later, with the action bar. Subclasses supply the root layout and the player,
 * which onDestroy finishes.
 */
package com.jalrevik.android.app.client.base.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.base.BaseFragmentActivity;
import com.jalrevik.android.app.common.player.MediaPlayerControlsListener;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayer;

/**
 * Base for player fragments that drive a JalrevikMediaPlayer obtained from the subclass. The
 * controls panel is laid over the whole window, starts hidden, and is toggled by
 * MediaScreenOnClickListener.
 */
public abstract class ClientMediaPlayerFragment extends MediaPlayerFragment {

    // MediaUI vars
    protected View mediaPlayerGroupPanel;
    /**
     * Only created on devices before Honeycomb and null otherwise, so every use of it sits behind
     * the same version check.
     */
    protected ViewGroup mediaPlayerDetailsPanel;
    
    // state vars
    protected boolean isPanelsShowing;
    
    // mediaPlayer vars
    protected MediaPlayerControlsListener mediaPlayer;
    
    /**
     * Only delegates; the base onCreate fetches the proxies and mediaUIControls, which
     * onCreateView needs before it can place the controls.
     */
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // The root comes from the subclass layout and becomes the fragment's view; the player
        // panels are not part of it.
        View root = inflater.inflate(getMediaPlayerView(), null);
                
        // Inflated on its own because it is added to the activity window, not to the fragment
        // root.
        mediaPlayerGroupPanel = inflater.inflate(R.layout.media_player_group_panel, null);
     
        // pre-Honeycomb devices have no action bar, so show a details panel with the logo instead
        if (!AndroidUtils.isAtLeastHoneycomb()) {
            
            // Holds the details panel, which stands in for the action bar on older devices.
            ViewGroup mediaPlayerDetailsPanelPlaceHolder = (ViewGroup) mediaPlayerGroupPanel.findViewById(R.id.media_player_details_panel_placeholder);
            
            mediaPlayerDetailsPanel = (ViewGroup) inflater.inflate(R.layout.media_player_details_panel, null);
                      
            View logo = mediaPlayerDetailsPanel.findViewById(R.id.media_player_details_logo);
            // The logo acts as the home control; handleHome needs the hosting activity to be a
            // BaseFragmentActivity, or the cast fails.
            logo.setClickable(true);
            logo.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    ((BaseFragmentActivity) getActivity()).handleHome(false);
                }
            });
            
            mediaPlayerDetailsPanelPlaceHolder.addView(mediaPlayerDetailsPanel, 
                                                                  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                                                   LinearLayout.LayoutParams.WRAP_CONTENT));            
        }
        
        ViewGroup mediaPlayerControlsPanelPlaceHolder = (ViewGroup) mediaPlayerGroupPanel.findViewById(R.id.media_player_controls_panel_placeholder);       
        
        // A view can have only one parent, so mediaUIControls must not already be attached
        // elsewhere when this runs.
        mediaPlayerControlsPanelPlaceHolder.addView(mediaUIControls, 
                                                              new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                                               LinearLayout.LayoutParams.WRAP_CONTENT));
                
        // add panels to entire screen
        getActivity().getWindow().addContentView(mediaPlayerGroupPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
                                                                                           LinearLayout.LayoutParams.WRAP_CONTENT));
        // The overlay starts hidden with the flag false, so the first tap through
        // MediaScreenOnClickListener shows it.
        mediaPlayerGroupPanel.setVisibility(View.INVISIBLE);   
        isPanelsShowing = false;
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
                                
        // When the app is shut down, no player is fetched and no setup runs; mediaPlayer stays
        // null, which the check in onDestroy covers.
        if (PreferencesUtils.isAppShutdown(getActivity())) {

            Log.w("Jalrevik-Client", "ClientMediaPlayerFragment.onStart [" + simpleClassName + "] - "
                    + "app is shutdown, exit...");
            
        } else {
        
            // get the media player
            mediaPlayer = getMediaPlayer();
            
            // set play item for display
            setCurrentPlayItem(currentPlayItem);
            
            // A new item starts with controls disabled and the progress indicator showing until
            // the first track loads.
            if (isNewPlayItem) {
                
                mediaUIControls.setEnabled(false);
                
                // make sure the progress is showing until the first track loads
                showProgress();
            }
            
            // init player flow
            try {
                // Passes the flag through so setup can tell a new item from one already in
                // progress.
                mediaPlayerProxy.setupPlayItem(currentPlayItem, isNewPlayItem);                
    
            } catch (JalrevikMediaPlayerException e) {
                
                Log.e("Jalrevik-Client", "ClientMediaPlayerFragment.onStart [" + simpleClassName + "] - "
                        + "an error occurred trying to start the play item: " + currentPlayItem, e);
                
                // A setup failure is only reported with a short toast; the fragment stays open,
                // and controls disabled above stay disabled.
                ToastUtils.showToastShort(4, getActivity(),
                        getString(R.string.media_player_controls_error_text));
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
                
        Log.i("Jalrevik-Client", "ClientMediaPlayerFragment.onResume [" + simpleClassName + "] - "
                + "isNewPlayItem: " + isNewPlayItem);
        
        // A new item keeps the overlay hidden on its first resume and clears the flag, so later
        // resumes, and any state saved afterwards, treat it as not new. For example, opening with
        // isNewPlayItem true leaves the panel hidden; after a pause and resume the flag is false
        // and the panel is shown.
        if (!isNewPlayItem) {
            showMediaPlayerPanel();
        } else {
            
            // reset flag
            isNewPlayItem = false;
        }
    }     
    
    @Override
    public void onDestroy() {
        // getMediaPlayer must return a JalrevikMediaPlayer for this cast to succeed.
        super.onDestroy();
        
        if (mediaPlayer != null) {
            ((JalrevikMediaPlayer) mediaPlayer).finish();
        }
    }
    
    @Override
    protected void parseCurrentPlayItem(PlayItem currentPlayItem) {
        // The current item and its node must not be null here; setCurrentPlayItem calls this with
        // whatever item it is given.
        String name = currentPlayItem.getNode().getName();
        
        if (!AndroidUtils.isAtLeastHoneycomb()) {
            
            TextView mediaNameTextView = ((TextView) mediaPlayerDetailsPanel.findViewById(R.id.media_player_details_name));
            mediaNameTextView.setVisibility(View.VISIBLE);
            mediaNameTextView.setText(name == null ? "" : name);
            // Selecting the view is what lets a TextView with marquee ellipsizing scroll a long
            // name.
            mediaNameTextView.setSelected(true);
            
        } else {
            actionBarHelper.showText(name);
        }
    }
    
    /**
     * The flag must change together with visibility, since the click listener reads it to decide
     * whether to show or hide.
     */
    protected void showMediaPlayerPanel() {
        
        if (AndroidUtils.isAtLeastHoneycomb()) {
            actionBarHelper.show();
        }
        mediaPlayerGroupPanel.setVisibility(View.VISIBLE);
        
        isPanelsShowing = true;
    }
    
    protected void hideMediaPlayerPanel() {

        if (AndroidUtils.isAtLeastHoneycomb()) {
            actionBarHelper.hide();
        }        
        mediaPlayerGroupPanel.setVisibility(View.INVISIBLE);
    
        isPanelsShowing = false;
    }
    
    /**
     * Progress goes to the action bar where there is one, otherwise to the details panel built in
     * onCreateView.
     */
    protected void showProgress() {
        if (AndroidUtils.isAtLeastHoneycomb()) {
            // show progress on action bar
            actionBarHelper.showProgress();
        } else {           
            // show progress bar on details panel
            ((ProgressBar) mediaPlayerDetailsPanel.findViewById(R.id.media_player_details_progress)).setVisibility(View.VISIBLE);
        }
    }
    
    protected void hideProgress() {
        if (AndroidUtils.isAtLeastHoneycomb()) {
            actionBarHelper.hideProgress();
        } else {
            ((ProgressBar) mediaPlayerDetailsPanel.findViewById(R.id.media_player_details_progress)).setVisibility(View.GONE);            
        }
    }
   
    /** Inner Classes **/
    
    /** Click Listeners **/
    
    public class MediaScreenOnClickListener implements View.OnClickListener {

        /**
         * Each click flips the overlay according to isPanelsShowing.
         */
        @Override
        public void onClick(View v) {
                                
            if (isPanelsShowing) {
                hideMediaPlayerPanel();
            } else {
                showMediaPlayerPanel();               
            }
        }  
    }
    
    /** Abstract Methods **/
    
    protected abstract MediaPlayerControlsListener getMediaPlayer();
    /**
     * Returns the layout resource inflated as the fragment root in onCreateView.
     */
    protected abstract int getMediaPlayerView();
}
