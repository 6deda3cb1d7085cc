/*
 * Receives system media button broadcasts and turns each released key into a call on the
 * application's media button handler. Play/pause and headset-hook keys both map to the play/pause
 * notification, while previous and next keys map to their own notifications. Any other key code is
 * only logged as a warning. An exception raised while dispatching is logged so it does not escape
 * the receiver.
 */
package com.jalrevik.android.app.common.player.button;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.util.log.Log;

public final class MediaButtonEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // handle the key event
            if (event.getAction() == KeyEvent.ACTION_UP) {
                int keyCode = event.getKeyCode();

                try {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // The application context must be the CoreManager application class;
                            // otherwise this cast throws, and the catch below logs it.
                            CoreManager coreManager = (CoreManager) context.getApplicationContext();
                            MediaButtonEventHandler mediaButtonEventHandler = coreManager.getMediaButtonEventHandler();
                            mediaButtonEventHandler.notifyPlayPauseButtonPressed();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            // The variables declared in the first case are in scope here but not
                            // assigned on this path, so each case has to fetch them again.
                            coreManager = (CoreManager) context.getApplicationContext();
                            mediaButtonEventHandler = coreManager.getMediaButtonEventHandler();
                            mediaButtonEventHandler.notifyPreviousButtonPressed();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            coreManager = (CoreManager) context.getApplicationContext();
                            mediaButtonEventHandler = coreManager.getMediaButtonEventHandler();
                            mediaButtonEventHandler.notifyNextButtonPressed();
                            break;
                        default:
                            Log.w("Jalrevik-Common", "MediaButtonEventReceiver.onReceive - unhandled media button event, keyCode: " + keyCode);
                            break;
                    }
                } catch (Exception e) {
                    Log.e("Jalrevik-Common", "MediaButtonEventReceiver.onReceive - an error occurred handling the media button event", e);
                }
            }
        }
    }
}
