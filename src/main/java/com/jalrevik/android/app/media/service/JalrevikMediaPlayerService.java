/*
 * A single Android Service owns two media player bridges, one wrapping a local audio player and
 * one wrapping a remote control player. Both are built in onCreate from the CoreManager
 * application's service manager and media item stream. Clients pick a bridge by Intent action:
 * onBind returns the matching bridge as the IBinder, and onStartCommand finishes the session of
 * the other bridge so that starting one mode ends the other. onDestroy clears each bridge's
 * listeners, finishes its session and drops it. The static isRunning flag is true from the end of
 * onCreate until onDestroy, and the other lifecycle callbacks only log and defer to Service.
 */
package com.jalrevik.android.app.media.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.media.MediaPlayerException;
import com.jalrevik.android.app.media.player.impl.AudioMediaPlayer;
import com.jalrevik.android.app.media.player.impl.RemoteControl;
import com.jalrevik.android.app.media.stream.MediaItemStream;

public final class JalrevikMediaPlayerService extends Service {

    //////////////////////////////////////////////////////////////////////////
    //  Constants
    //////////////////////////////////////////////////////////////////////////

    public static final String AUDIO_MEDIA_PLAYER_SERVICE_ACTION = "com.jalrevik.android.JALREVIK_AUDIO_MEDIA_PLAYER";
    /**
     * Both action strings are matched with exact equals in onStartCommand and onBind, and any
     * other action makes those methods throw IllegalArgumentException.
     */
    public static final String REMOTE_CONTROL_SERVICE_ACTION = "com.jalrevik.android.JALREVIK_DLNA_REMOTE_CONTROL";

    //////////////////////////////////////////////////////////////////////////
    //  Private Fields
    //////////////////////////////////////////////////////////////////////////

    private MediaPlayerServiceBridge audioMediaPlayerService;
    /**
     * Both bridges are created together in onCreate and set back to null only by the release
     * methods during onDestroy; a null bridge makes a request for its action throw
     * IllegalStateException.
     */
    private MediaPlayerServiceBridge remoteControlService;

    //////////////////////////////////////////////////////////////////////////
    //  Static Fields
    //////////////////////////////////////////////////////////////////////////

    public static boolean isRunning = false;

    //////////////////////////////////////////////////////////////////////////
    //  Service Overrides
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onCreate");
        super.onCreate();

        // Create the audio player and remote control bridges for this Service
        final CoreManager coreManager = (CoreManager) this.getApplication();
        // The cast above requires the app's Application class to be a CoreManager, and both
        // players share the one service manager and media item stream taken from it.
        final JalrevikServiceManager jalrevikServiceManager = coreManager.getJalrevikServiceManager();
        final MediaItemStream mediaItemStream = coreManager.getMediaItemStream();
        // Each bridge's constructor registers its relay listeners on the player it wraps, so the
        // player's events go through the bridge from here on.
        this.audioMediaPlayerService = new MediaPlayerServiceBridge(new AudioMediaPlayer(this, jalrevikServiceManager, mediaItemStream));
        this.remoteControlService = new MediaPlayerServiceBridge(new RemoteControl(this, jalrevikServiceManager, mediaItemStream));

        // Set only after both bridges exist, so a true value means they are ready until onDestroy
        // clears it.
        isRunning = true;
    }

    /**
     * Only logs and defers to Service; start requests are handled in onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onStart - intent: " + intent + ", startId: " + startId);
        super.onStart(intent, startId);
    }

    /**
     * Starting with one action ends the session of the opposite bridge, leaving the requested one
     * as the active mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onStartCommand - intent: " + intent + ", flags: " + flags + ", startId: " + startId);

        // A null Intent can arrive when Android restarts a sticky service, so it is logged rather
        // than treated as an error.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(AUDIO_MEDIA_PLAYER_SERVICE_ACTION)) {
                    if (this.audioMediaPlayerService != null) {
                        // disconnect any active remote control player
                        try {
                            // Errors from finishing the other session are swallowed so the start
                            // request still completes and returns START_STICKY.
                            this.remoteControlService.finishSession();
                        } catch (MediaPlayerException mpe) {
                            // ignore any exception whilst finishing the session
                        }
                    } else {
                        throw new IllegalStateException("Intent requested uninstantiated action: " + action);
                    }
                } else if (action.equals(REMOTE_CONTROL_SERVICE_ACTION)) {
                    if (this.remoteControlService != null) {
                        // disconnect any active audio player
                        try {
                            this.audioMediaPlayerService.finishSession();
                        } catch (MediaPlayerException mpe) {
                            // ignore any exception whilst finishing the session
                        }
                    } else {
                        throw new IllegalStateException("Intent requested uninstantiated action: " + action);
                    }
                } else {
                    throw new IllegalArgumentException("Intent has unsupported action: " + action);
                }
            } else {
                Log.w("Jalrevik-App", "JalrevikMediaPlayerService.onStartCommand - received an intent with a null action");
            }
        } else {
            Log.w("Jalrevik-App", "JalrevikMediaPlayerService.onStartCommand - received received a null intent");
        }

        // START_STICKY asks Android to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null Intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onDestroy");
        super.onDestroy();

        // Release the service
        if (this.audioMediaPlayerService != null) {
            // Once released, a field stays null, so a later onStartCommand or onBind for that
            // action on this instance throws IllegalStateException.
            this.releaseAudioMediaPlayerService();
        }

        if (this.remoteControlService != null) {
            this.releaseRemoteControlService();
        }

        // Cleared last, after both bridges are released.
        isRunning = false;
    }

    /**
     * Returns the bridge object itself, so a client in the same process casts the IBinder back to
     * use the JalrevikMediaPlayer methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onBind - intent: " + intent);

        // Binding requires an Intent whose action is one of the two constants; any other value,
        // including null, fails here.
        final String action = intent.getAction();

        if (action.equals(AUDIO_MEDIA_PLAYER_SERVICE_ACTION)) {
            if (this.audioMediaPlayerService != null) {
                return this.audioMediaPlayerService;
            } else {
                throw new IllegalStateException("Intent requested uninstantiated action: " + action);
            }
        } else if (action.equals(REMOTE_CONTROL_SERVICE_ACTION)) {
            if (this.remoteControlService != null) {
                return this.remoteControlService;
            } else {
                throw new IllegalStateException("Intent requested uninstantiated action: " + action);
            }
        } else {
            throw new IllegalArgumentException("Intent has unsupported action: " + action);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onRebind - intent: " + intent);
        super.onRebind(intent);
    }

    /**
     * Returns Service's default result, which does not ask for onRebind on later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onUnbind - intent: " + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onConfigurationChanged - newConfig: " + newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.d("Jalrevik-App", "JalrevikMediaPlayerService.onLowMemory");
        super.onLowMemory();
    }

    //////////////////////////////////////////////////////////////////////////
    //  Private Methods
    //////////////////////////////////////////////////////////////////////////

    private void releaseAudioMediaPlayerService() {
        // Listeners are reset before finishSession, so any callbacks the player sends through this
        // bridge while finishing are dropped by the relays instead of reaching a departing client.
        Log.i("Jalrevik-App", "JalrevikMediaPlayerService.releaseAudioMediaPlayerService");

        if (this.audioMediaPlayerService != null) {
            try {
                this.audioMediaPlayerService.resetMediaPlayerListener();
                this.audioMediaPlayerService.resetMediaPlayerManagerListener();
                this.audioMediaPlayerService.finishSession();
            } catch (MediaPlayerException mpe) {
                // ignore any exceptions while tidying up
            }

            // Nulled even when tidying up threw, because the exception is caught above.
            this.audioMediaPlayerService = null;
        }
    }

    /**
     * Same teardown order as the audio release: reset both listeners, finish the session, then
     * drop the bridge.
     */
    private void releaseRemoteControlService() {
        Log.i("Jalrevik-App", "JalrevikMediaPlayerService.releaseRemoteControlService");

        if (this.remoteControlService != null) {
            try {
                this.remoteControlService.resetMediaPlayerListener();
                this.remoteControlService.resetMediaPlayerManagerListener();
                this.remoteControlService.finishSession();
            } catch (MediaPlayerException mpe) {
                // ignore any exceptions while tidying up
            }

            this.remoteControlService = null;
        }
    }
}
