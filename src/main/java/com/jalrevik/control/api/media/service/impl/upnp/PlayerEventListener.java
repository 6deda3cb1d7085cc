package com.jalrevik.control.api.media.service.impl.upnp;

import com.jalrevik.control.api.common.type.PlayerEvent;

/**
 * Told of the events of the players subscribed to.
 */
public interface PlayerEventListener {

    void notifyPlayerEvent(PlayerEvent playerEvent);
}
