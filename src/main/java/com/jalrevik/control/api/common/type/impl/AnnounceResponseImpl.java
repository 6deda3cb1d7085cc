/*
 * A reply that holds a callback URL and a frequency besides the inherited errors; with getters
 * only, both keep their defaults, null and 0, within this class.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.AnnounceResponse;

public class AnnounceResponseImpl extends APIResponseImpl implements AnnounceResponse {

    private static final long serialVersionUID = 1L;

    private String callbackURL;
    private long frequency;

    @Override
    public String getCallbackURL() {
        return callbackURL;
    }

    @Override
    public long getFrequency() {
        return frequency;
    }
}
