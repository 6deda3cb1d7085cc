package com.jalrevik.control.api.common.type;

public interface Video extends Node {

    /**
     * @param mimeTypes the mime types that may be played
     * @return the URL of the first resource of one of these mime types, null when there is none
     */
    String getVideoURL(String[] mimeTypes);
}
