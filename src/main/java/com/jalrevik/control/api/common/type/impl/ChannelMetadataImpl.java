/*
 * The data of one channel: a booster id and name, a description, an image URL and whether it is
 * selected. It has getters only, so within this class the strings stay null and selected stays
 * false.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.ChannelMetadata;

public class ChannelMetadataImpl implements ChannelMetadata {

    private static final long serialVersionUID = 1L;

    private String boosterId;
    private String boosterName;
    private String description;
    private String imageUrl;
    private boolean selected;

    @Override
    public String getBoosterId() {
        return boosterId;
    }

    @Override
    public String getBoosterName() {
        return boosterName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }
}
