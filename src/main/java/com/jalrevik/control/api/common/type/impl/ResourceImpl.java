/*
 * Describes one resource of a media item: its URL, protocol info, byte size and any further named
 * attributes. Equality rests on URL, protocol info and size only, so two resources that differ
 * just in attributes compare equal.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Resource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ResourceImpl implements Resource {

    private static final long serialVersionUID = 1L;

    private String url;
    private String protocolInfo;
    /**
     * -1 marks an unknown size and is kept until setSize is called.
     */
    private long size = -1;
    /**
     * Keeps attributes in insertion order, so getPropertyNames lists them in the order they were
     * first set; setting a name again replaces its value without moving it.
     */
    private Map<String, String> properties = new LinkedHashMap<String, String>();

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getProtocolInfo() {
        return protocolInfo;
    }

    @Override
    public void setProtocolInfo(String protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public Set<String> getPropertyNames() {
        // Returns the map's live key view, which grows as properties are added later.
        return properties.keySet();
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResourceImpl)) {
            return false;
        }
        ResourceImpl other = (ResourceImpl) obj;
        return size == other.size && Objects.equals(url, other.url) && Objects.equals(protocolInfo, other.protocolInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the URL alone, which stays consistent with equals because equal resources share
        // their URL; a null URL hashes to 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceImpl [url=" + url + ", protocolInfo=" + protocolInfo + ", size=" + size + "]";
    }
}
