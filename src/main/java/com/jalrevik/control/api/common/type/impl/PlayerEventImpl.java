/*
 * Carries one player event as mutable state: a player UUID, a service id and a state string, each
 * with a getter and setter, plus a map of raw values that can only be replaced. No method checks
 * or converts a value, so nulls pass through unchanged.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.PlayerEvent;

import java.util.HashMap;
import java.util.Map;

public class PlayerEventImpl implements PlayerEvent {

    private static final long serialVersionUID = 1L;

    private String playerUUID;
    private String serviceId;
    private String state;
    /**
     * Starts as an empty map, so a fresh event never holds null here; setRawEvents stores the
     * caller's map reference itself.
     */
    private Map<String, Object> rawEvents = new HashMap<String, Object>();

    @Override
    public String getPlayerUUID() {
        return playerUUID;
    }

    @Override
    public void setPlayerUUID(String playerUUID) {
        this.playerUUID = playerUUID;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void setRawEvents(Map<String, Object> rawEvents) {
        this.rawEvents = rawEvents;
    }

    @Override
    public String toString() {
        // Leaves out the raw events map, so a printed event shows only the three string fields.
        return "PlayerEventImpl [playerUUID=" + playerUUID + ", serviceId=" + serviceId + ", state=" + state + "]";
    }
}
