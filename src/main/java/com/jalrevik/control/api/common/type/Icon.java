package com.jalrevik.control.api.common.type;

import java.io.Serializable;

public interface Icon extends Serializable {

    String getURL();

    void setURL(String url);

    String getMimeType();

    int getWidth();

    int getHeight();

    int getDepth();

    /**
     * @return the size of the image in bytes, -1 when unknown
     */
    int getSize();
}
