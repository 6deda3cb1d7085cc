/*
 * Holds the channels of a ChannelsResponse as an array of ChannelMetadata.
 */
package com.jalrevik.control.api.common.type;

import java.io.Serializable;

public interface Channels extends Serializable {

    ChannelMetadata[] getChannelMetaData();
}
