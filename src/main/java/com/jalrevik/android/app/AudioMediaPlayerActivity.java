/*
 * Supplies the audio-specific pieces that ServiceMediaPlayerActivity asks its subclasses for: a
 * notification, a player bridge, a set of playback controls and the screen layout. The controls
 * are built around the inherited jalrevikMediaPlayer field, and initUI places the inherited
 * mediaUIControls view, so those fields must be set before these hooks run.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.activity.ServiceMediaPlayerActivity;
import com.jalrevik.android.app.media.control.MediaUIControls;
import com.jalrevik.android.app.media.service.MediaPlayerClientBridge;
import com.jalrevik.android.app.util.NotificationUtils;

public final class AudioMediaPlayerActivity extends ServiceMediaPlayerActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d("Jalrevik-App", "AudioMediaPlayerActivity.onCreate");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void addNotification() {
        // The notification is labelled with the target device's friendly name and is given this
        // activity's class.
        NotificationUtils.addNotification(this, targetDevice.getFriendlyName(), AudioMediaPlayerActivity.class);
    }

    @Override
    protected JalrevikMediaPlayer getJalrevikMediaPlayer() {
        // Each call returns a new bridge bound to the audio media player action string, not a
        // shared instance.
        return new MediaPlayerClientBridge(this, "com.jalrevik.android.JALREVIK_AUDIO_MEDIA_PLAYER");
    }

    @Override
    protected MediaUIControls getMediaUIControls() {
        // The control view wraps whatever the jalrevikMediaPlayer field holds at the moment of the
        // call.
        return new MediaUIControls(this, false, this, jalrevikMediaPlayer);
    }
    
    @Override
    protected void initUI() {
        setContentView(R.layout.media_player);
        
        // Add controls at the bottom
        LinearLayout.LayoutParams controlsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
											                                           LinearLayout.LayoutParams.WRAP_CONTENT);
        
        LinearLayout root = (LinearLayout) this.findViewById(R.id.media_player_root);
        // addView appends after the layout's existing children, so the controls end up last in the
        // root: full width, their own height.
        root.addView(mediaUIControls, controlsLayoutParams);
    	
        // Setup Logo to navigate to home
        View view = findViewById(R.id.media_player_logo);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(AudioMediaPlayerActivity.this, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity and removes the
                // activities above it, rather than stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                AudioMediaPlayerActivity.this.setResult(Activity.RESULT_CANCELED);
                // Finishing with RESULT_CANCELED removes this player screen, so Back from home
                // does not return to it.
                AudioMediaPlayerActivity.this.finish();
            }
        });
    	
    
    }
        
}
