package com.jalrevik.control.api.common.type;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * An object of a media server's content directory: a {@link Folder} or an {@link Audio}, {@link Video} or
 * {@link Photo} item. Properties hold the DIDL-Lite properties that have no getter of their own.
 */
public interface Node extends Serializable {

    String getId();

    void setId(String id);

    String getParentId();

    void setParentId(String parentId);

    String getName();

    void setName(String name);

    /**
     * @param upnpClass the UPnP class, e.g. object.item.audioItem.musicTrack
     */
    void setUPNPClass(String upnpClass);

    /**
     * @return the URL of the node's art (upnp:albumArtURI)
     */
    String getImageUrl();

    String getCreator();

    /**
     * @return the node's date (dc:date)
     */
    String getCreatedDate();

    List<Resource> getResources();

    void setResources(List<Resource> resources);

    Set<String> getPropertyNames();

    String getProperty(String name);
}
