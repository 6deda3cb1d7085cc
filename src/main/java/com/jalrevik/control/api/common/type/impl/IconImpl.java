/*
 * The description of one device icon: URL, mime type, width, height, depth and size.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Icon;

public class IconImpl implements Icon {

    private static final long serialVersionUID = 1L;

    private String URL;
    private String mimeType;
    private int width;
    private int height;
    private int depth;
    /**
     * Starts at -1 instead of 0, so an icon whose size is never set reads as -1; width, height and
     * depth start at 0.
     */
    private int size = -1;

    @Override
    public String getURL() {
        return URL;
    }

    /**
     * Only the URL has a setter; the other fields keep their defaults within this class.
     */
    @Override
    public void setURL(String url) {
        this.URL = url;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public int getSize() {
        return size;
    }
}
