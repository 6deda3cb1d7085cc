package com.jalrevik.control.api.common.type;

/**
 * Reply of the cloud's channel calls: the channels, their configuration page and the refresh details.
 */
public interface ChannelsResponse extends APIResponse {

    String getCallbackURL();

    Channels getChannels();

    String getConfigurationURL();

    long getFrequency();
}
