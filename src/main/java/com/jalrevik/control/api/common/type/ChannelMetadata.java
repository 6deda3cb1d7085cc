package com.jalrevik.control.api.common.type;

import java.io.Serializable;

/**
 * A channel (booster) of the cloud, and whether the user has it installed.
 */
public interface ChannelMetadata extends Serializable {

    String getBoosterId();

    String getBoosterName();

    String getDescription();

    String getImageUrl();

    boolean isSelected();
}
