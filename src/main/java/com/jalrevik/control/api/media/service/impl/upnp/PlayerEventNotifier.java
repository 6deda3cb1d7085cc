/*
 * Delivers one player event to one listener as a Runnable, so the delivery can run away from the
 * caller's thread; run calls the listener once and logs any exception it throws instead of passing
 * it on.
 */
package com.jalrevik.control.api.media.service.impl.upnp;

import com.jalrevik.control.api.common.type.PlayerEvent;
import com.jalrevik.control.api.common.util.LogUtil;

/**
 * Tells one listener of one player event, on an executor's thread.
 */
public class PlayerEventNotifier implements Runnable {

    private PlayerEventListener listener;
    private PlayerEvent playerEvent;

    /**
     * Neither argument is checked here: a null listener only shows up in run, as an exception that
     * is caught and logged.
     */
    public PlayerEventNotifier(PlayerEventListener listener, PlayerEvent playerEvent) {
        this.listener = listener;
        this.playerEvent = playerEvent;
    }

    @Override
    public void run() {
        try {
            listener.notifyPlayerEvent(playerEvent);
        } catch (Exception e) {
            LogUtil.logError(null, "Error notifying listener of player event " + playerEvent, e);
        }
    }
}
