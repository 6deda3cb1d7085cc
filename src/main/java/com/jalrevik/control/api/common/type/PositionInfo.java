package com.jalrevik.control.api.common.type;

/**
 * A player's position in its current track (from the AVTransport's GetPositionInfo).
 */
public interface PositionInfo extends APIResponse {

    /**
     * @return the position as H+:MM:SS[.F+] (RelTime), or NOT_IMPLEMENTED when the player cannot tell
     */
    String getRelativeTimePosition();
}
