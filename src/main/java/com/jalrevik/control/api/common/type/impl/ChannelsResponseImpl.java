/*
 * A reply that carries channels, a callback URL, a configuration URL and a frequency on top of the
 * inherited errors.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Channels;
import com.jalrevik.control.api.common.type.ChannelsResponse;

public class ChannelsResponseImpl extends APIResponseImpl implements ChannelsResponse {

    private static final long serialVersionUID = 1L;

    private String callbackURL;
    /**
     * Null until set from outside this class, unlike the empty array inside ChannelsImpl, so
     * callers must check it before reading.
     */
    private Channels channels;
    private String configurationURL;
    private long frequency;

    @Override
    public String getCallbackURL() {
        return callbackURL;
    }

    @Override
    public Channels getChannels() {
        return channels;
    }

    @Override
    public String getConfigurationURL() {
        return configurationURL;
    }

    @Override
    public long getFrequency() {
        return frequency;
    }
}
