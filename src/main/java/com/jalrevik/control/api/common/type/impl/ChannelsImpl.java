/*
 * A holder for the metadata of channels.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.ChannelMetadata;
import com.jalrevik.control.api.common.type.Channels;

public class ChannelsImpl implements Channels {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty array rather than null, so callers can loop over it without a check; the
     * getter returns this array itself.
     */
    private ChannelMetadata[] channelMetaData = new ChannelMetadata[0];

    @Override
    public ChannelMetadata[] getChannelMetaData() {
        return channelMetaData;
    }
}
