/*
 * Media-player screen that drives a remote device through a MediaPlayerClientBridge. It builds on
 * ServiceMediaPlayerActivity, whose fields targetDevice, jalrevikMediaPlayer and mediaUIControls
 * this class reads, and overrides its hooks for the player, the controls, the notification and the
 * UI. The hardware volume keys are sent to the remote player. Volume callbacks from the player
 * show a percentage toast when the user preference allows it. Tapping the logo returns to
 * HomeActivity.
 */
package com.jalrevik.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.JalrevikMediaPlayer;
import com.jalrevik.android.app.media.activity.ServiceMediaPlayerActivity;
import com.jalrevik.android.app.media.control.MediaUIControls;
import com.jalrevik.android.app.media.service.MediaPlayerClientBridge;
import com.jalrevik.android.app.util.NotificationUtils;
import com.jalrevik.android.app.util.PreferencesUtils;

public final class RemoteControlActivity extends ServiceMediaPlayerActivity {

    /**
     * Holds the most recent volume toast, so the next change can cancel it before showing a new
     * one.
     */
    private Toast volumeToast;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Jalrevik-App", "RemoteControlActivity.onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addNotification() {
        // The notification is labelled with the target device's friendly name, so targetDevice
        // must already be set when this is called.
        NotificationUtils.addNotification(this, targetDevice.getFriendlyName(), RemoteControlActivity.class);
    }

    @Override
    protected JalrevikMediaPlayer getJalrevikMediaPlayer() {
        // Each call creates a new bridge, tied to this activity and to the remote-control action
        // string.
        return new MediaPlayerClientBridge(this, "com.jalrevik.android.JALREVIK_DLNA_REMOTE_CONTROL");
    }

    @Override
    protected MediaUIControls getMediaUIControls() {
        // The controls receive the current value of jalrevikMediaPlayer, so that field must be
        // assigned before this is called, or the controls get null.
        return new MediaUIControls(this, false, this, jalrevikMediaPlayer, false, true);
    }

    @Override
    protected void initUI() {
        setContentView(R.layout.media_player);
        
        // Add controls
        LinearLayout.LayoutParams controlsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout root = (LinearLayout) findViewById(R.id.media_player_root);
        // The controls are appended after the root's existing children, filling the width and
        // taking only the height they need.
        root.addView(mediaUIControls, controlsLayoutParams);

        // Add listeners to Logo
        View view;
        view = findViewById(R.id.media_player_logo);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemoteControlActivity.this, HomeActivity.class);
                // CLEAR_TOP removes any activities above an existing HomeActivity in the task.
                // SINGLE_TOP then passes the intent to that instance instead of creating a new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                
                // A caller that started this screen for a result sees it as cancelled, and finish
                // removes this screen.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed and sent to the remote player, so the device's own volume
        // is not changed. A MediaPlayerException is only logged, and the key still counts as
        // handled.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d("Jalrevik-App", "RemoteControlActivity.onKeyDown - KEYCODE_VOLUME_UP");
            try {
                jalrevikMediaPlayer.volumeUp();
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App", "An error occurred calling volumeUp", e);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.d("Jalrevik-App", "RemoteControlActivity.onKeyDown - KEYCODE_VOLUME_DOWN");
            try {
                jalrevikMediaPlayer.volumeDown();
            } catch (MediaPlayerException e) {
                Log.e("Jalrevik-App", "An error occurred calling volumeDown", e);
            }
        } else {
            // All other keys, such as back, get the base class's handling.
            return super.onKeyDown(keyCode, event);
        }
        
        return true;
    }
    
    @Override
    public void onVolumeChange(final long currentVolume, final long minVolume, final long maxVolume) throws MediaPlayerException {
        Log.d("Jalrevik-App", "RemoteControlActivity.onVolumeChange - currentVolume: " + currentVolume + ", minVolume: " + minVolume + ", maxVolume: " + maxVolume);
        
        if(PreferencesUtils.isShowRemotePlayerVolume(this)) {
            // Toast creation and cancellation are posted to the UI thread, which Toast requires.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result is truncated to an int, for example 35 of 50 gives 70. With
                    // maxVolume 0, a positive volume gives Infinity, which casts to
                    // Integer.MAX_VALUE and is clamped to 100. A volume of 0 gives NaN, which
                    // casts to 0.
                    int perc = (int) (((double)currentVolume / (double)maxVolume) * 100);
                    if(perc > 100) {
                        perc = 100;
                    } else if(perc < 0) {
                        perc = 0;
                    }
                    
                    // Cancelling the previous toast means rapid key presses replace the shown
                    // value instead of queueing toasts.
                    if(volumeToast != null)
                        volumeToast.cancel();
                    
                    // The label text is followed directly by the number and a percent sign, for
                    // example "…70%".
                    volumeToast = Toast.makeText(RemoteControlActivity.this, RemoteControlActivity.this.getString(R.string.media_player_remote_control_volume_text) + perc + "%", Toast.LENGTH_SHORT);
                    volumeToast.show();
                }
            });
        }
    }
}
