/*
 * An API response carrying a device's sort capabilities as one unparsed string, null until its
 * setter is called.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.SortCapabilities;

public class SortCapabilitiesImpl extends APIResponseImpl implements SortCapabilities {

    private static final long serialVersionUID = 1L;

    private String sortCapabilities;

    @Override
    public void setSortCapabilities(String sortCapabilities) {
        this.sortCapabilities = sortCapabilities;
    }
}
