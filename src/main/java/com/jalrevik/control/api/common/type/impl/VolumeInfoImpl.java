/*
 * An API response describing a renderer's volume: the current, minimum and maximum levels, the
 * step size, whether muting is possible and the mute state. The numeric fields and mute are boxed
 * and read null until set, while canMute is a primitive that reads false until set.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.VolumeInfo;

public class VolumeInfoImpl extends APIResponseImpl implements VolumeInfo {

    private static final long serialVersionUID = 1L;

    /**
     * No method relates these values, so a current volume outside the minimum and maximum is
     * stored as given.
     */
    private Integer currentVolume;
    private Integer minVolume;
    private Integer maxVolume;
    private Integer volumeStep;
    private boolean canMute;
    private Boolean mute;

    @Override
    public Integer getCurrentVolume() {
        return currentVolume;
    }

    @Override
    public void setCurrentVolume(Integer currentVolume) {
        this.currentVolume = currentVolume;
    }

    @Override
    public Integer getMinVolume() {
        return minVolume;
    }

    @Override
    public void setMinVolume(Integer minVolume) {
        this.minVolume = minVolume;
    }

    @Override
    public Integer getMaxVolume() {
        return maxVolume;
    }

    @Override
    public void setMaxVolume(Integer maxVolume) {
        this.maxVolume = maxVolume;
    }

    @Override
    public Integer getVolumeStep() {
        return volumeStep;
    }

    @Override
    public void setVolumeStep(Integer volumeStep) {
        this.volumeStep = volumeStep;
    }

    @Override
    public boolean isCanMute() {
        return canMute;
    }

    @Override
    public void setCanMute(boolean canMute) {
        this.canMute = canMute;
    }

    @Override
    public void setMute(Boolean mute) {
        this.mute = mute;
    }
}
