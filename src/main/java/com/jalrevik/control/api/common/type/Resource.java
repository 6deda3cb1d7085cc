package com.jalrevik.control.api.common.type;

import java.io.Serializable;
import java.util.Set;

/**
 * One way to fetch a node's media (a DIDL-Lite res): URL, protocol info, size and the other res attributes.
 */
public interface Resource extends Serializable {

    String getUrl();

    void setUrl(String url);

    /**
     * @return the protocol info, protocol:network:mime type:additional info (e.g. http-get:*:audio/mpeg:*)
     */
    String getProtocolInfo();

    void setProtocolInfo(String protocolInfo);

    /**
     * @return the size in bytes, -1 when unknown
     */
    long getSize();

    void setSize(long size);

    Set<String> getPropertyNames();

    String getProperty(String name);
}
