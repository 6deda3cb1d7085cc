/*
 * An API response holding the playback position as text, kept in whatever form the setter receives
 * it and null until set.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.PositionInfo;

public class PositionInfoImpl extends APIResponseImpl implements PositionInfo {

    private static final long serialVersionUID = 1L;

    private String relativeTimePosition;

    @Override
    public String getRelativeTimePosition() {
        return relativeTimePosition;
    }

    public void setRelativeTimePosition(String relativeTimePosition) {
        this.relativeTimePosition = relativeTimePosition;
    }
}
