/*
 * An API response pairing a shifting state with a callback URL and a frequency; it exposes only
 * getters, and the frequency reads 0 and the others null until the fields are assigned.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Shifting;
import com.jalrevik.control.api.common.type.ShiftingResponse;

public class ShiftingResponseImpl extends APIResponseImpl implements ShiftingResponse {

    private static final long serialVersionUID = 1L;

    private String callbackURL;
    private long frequency;
    private Shifting shifting;

    @Override
    public String getCallbackURL() {
        return callbackURL;
    }

    @Override
    public long getFrequency() {
        return frequency;
    }

    @Override
    public Shifting getShifting() {
        return shifting;
    }
}
