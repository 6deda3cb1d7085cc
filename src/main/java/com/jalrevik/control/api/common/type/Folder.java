package com.jalrevik.control.api.common.type;

/**
 * A container of a content directory.
 */
public interface Folder extends Node {

    /**
     * @return the number of children the server announces (childCount), 0 when it does not
     */
    int getNumberOfChildren();
}
