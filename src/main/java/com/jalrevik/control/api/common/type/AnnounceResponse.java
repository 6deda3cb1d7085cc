package com.jalrevik.control.api.common.type;

/**
 * Reply of the cloud's Announce calls (hello, refresh, goodbye): where and how often to refresh.
 */
public interface AnnounceResponse extends APIResponse {

    String getCallbackURL();

    /**
     * @return the refresh period in seconds
     */
    long getFrequency();
}
