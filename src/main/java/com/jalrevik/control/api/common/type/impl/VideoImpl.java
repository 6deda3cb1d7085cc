/*
 * Video node whose URL lookup passes the mime types with a null profile ending, as PhotoImpl does
 * for size 0.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Video;

public class VideoImpl extends NodeImpl implements Video {

    private static final long serialVersionUID = 1L;

    @Override
    public String getVideoURL(String[] mimeTypes) {
        return getMatchingUrl(mimeTypes, null);
    }
}
