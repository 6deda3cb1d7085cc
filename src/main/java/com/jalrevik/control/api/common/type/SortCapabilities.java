package com.jalrevik.control.api.common.type;

public interface SortCapabilities extends APIResponse {

    /**
     * @param sortCapabilities the content directory's SortCaps, a comma separated list
     */
    void setSortCapabilities(String sortCapabilities);
}
