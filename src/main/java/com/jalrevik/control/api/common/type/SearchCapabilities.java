package com.jalrevik.control.api.common.type;

public interface SearchCapabilities extends APIResponse {

    /**
     * @param searchCapabilities the content directory's SearchCaps, a comma separated list
     */
    void setSearchCapabilities(String searchCapabilities);
}
