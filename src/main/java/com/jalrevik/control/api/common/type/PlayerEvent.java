package com.jalrevik.control.api.common.type;

import java.io.Serializable;
import java.util.Map;

/**
 * An event of a player's service: the transport state it reports (PLAYING, STOPPED, ...) and the raw evented
 * state variables.
 */
public interface PlayerEvent extends Serializable {

    String getPlayerUUID();

    void setPlayerUUID(String playerUUID);

    String getServiceId();

    void setServiceId(String serviceId);

    /**
     * @return the transport state, null when the event tells none
     */
    String getState();

    void setState(String state);

    void setRawEvents(Map<String, Object> rawEvents);
}
