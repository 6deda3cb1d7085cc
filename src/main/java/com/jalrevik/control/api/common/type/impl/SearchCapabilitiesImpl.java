/*
 * An API response carrying a device's search capabilities as one unparsed string, null until its
 * setter is called.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.SearchCapabilities;

public class SearchCapabilitiesImpl extends APIResponseImpl implements SearchCapabilities {

    private static final long serialVersionUID = 1L;

    private String searchCapabilities;

    @Override
    public void setSearchCapabilities(String searchCapabilities) {
        this.searchCapabilities = searchCapabilities;
    }
}
