/*
 * A reply that tells whether a player is currently playing.
 */
package com.jalrevik.control.api.common.type;

public interface PlayingResponse extends APIResponse {

    boolean isPlaying();

    void setPlaying(boolean playing);
}
