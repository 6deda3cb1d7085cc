package com.jalrevik.control.api.common.type;

/**
 * A player's volume range, step, level and mute state; -1 for a bound the player does not give.
 */
public interface VolumeInfo extends APIResponse {

    Integer getCurrentVolume();

    void setCurrentVolume(Integer currentVolume);

    Integer getMinVolume();

    void setMinVolume(Integer minVolume);

    Integer getMaxVolume();

    void setMaxVolume(Integer maxVolume);

    Integer getVolumeStep();

    void setVolumeStep(Integer volumeStep);

    boolean isCanMute();

    void setCanMute(boolean canMute);

    void setMute(Boolean mute);
}
