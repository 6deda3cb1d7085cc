package com.jalrevik.control.api.common.type;

/**
 * Reply of the cloud's shifting calls: the account's shifts and places, and the refresh details.
 */
public interface ShiftingResponse extends APIResponse {

    String getCallbackURL();

    long getFrequency();

    Shifting getShifting();
}
