/*
 * A node base that holds an id, parent id, name, UPnP class, image URL, creator, creation date, a
 * list of resources and a map of extra properties. getMatchingUrl lets subclasses pick a resource
 * URL by mime type and, optionally, by the end of its DLNA profile. It does this by splitting each
 * resource's protocol info into protocol, network, mime type and additional info. Equality checks
 * the exact class plus id, parent id, name and resources, and the hash uses id and name.
 */
package com.jalrevik.control.api.common.type.impl;

import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * What the node kinds share. Two nodes are equal when they are of the same kind and have the same id, parent,
 * name and resources.
 */
public abstract class NodeImpl implements Node {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentId;
    private String name;
    private String upnpClass;
    private String imageUrl;
    private String creator;
    private String createdDate;
    private List<Resource> resources = new ArrayList<Resource>();
    /**
     * A LinkedHashMap keeps properties in the order they were first set, so getPropertyNames
     * iterates in that order; setting an existing name again replaces the value but keeps its
     * place.
     */
    private Map<String, String> properties = new LinkedHashMap<String, String>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setUPNPClass(String upnpClass) {
        this.upnpClass = upnpClass;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    @Override
    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public List<Resource> getResources() {
        return resources;
    }

    @Override
    public void setResources(List<Resource> resources) {
        // Stores the given list itself, so null here makes getMatchingUrl throw on its loop.
        this.resources = resources;
    }

    @Override
    public Set<String> getPropertyNames() {
        // Returns the map's live key view, so removing a name through it removes that property.
        return properties.keySet();
    }

    @Override
    public String getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * @param mimeTypes the accepted mime types (compared ignoring case)
     * @param profileSuffix the end the resource's DLNA profile must have, null for any resource
     * @return the URL of the first resource of an accepted mime type (and of that profile), null when none is
     */
    protected String getMatchingUrl(String[] mimeTypes, String profileSuffix) {
        // Resources are tried in list order, and for each one the accepted mime types are checked,
        // so the first matching resource wins, not the first mime type. For resources [A
        // image/png, B image/jpeg] with mimeTypes {image/jpeg, image/png}, A is returned.
        for (Resource resource : resources) {
            // protocol info: protocol:network:mime type:additional info (with DLNA.ORG_PN=profile;...)
            String[] fields = resource.getProtocolInfo() == null ? new String[0] : resource.getProtocolInfo().split(":", 4);
            // A null protocol info gives no fields, and fewer than three fields means there is no
            // mime type, so such a resource is skipped. The limit of 4 in the split keeps any
            // colons in the additional info inside the fourth field.
            if (fields.length < 3 || (profileSuffix != null && !hasProfileSuffix(fields, profileSuffix))) {
                continue;
            }
            for (String accepted : mimeTypes) {
                // mimeTypes is read only after a resource passes the check above, so a null array
                // throws only when such a resource exists.
                if (fields[2].equalsIgnoreCase(accepted)) {
                    return resource.getUrl();
                }
            }
        }
        return null;
    }

    private static boolean hasProfileSuffix(String[] protocolInfoFields, String profileSuffix) {
        if (protocolInfoFields.length > 3) {
            // For "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN;DLNA.ORG_OP=01" with suffix "_TN",
            // the parameter "DLNA.ORG_PN=JPEG_TN" matches. The suffix must end the whole
            // parameter, and protocol info without a fourth field never matches.
            for (String parameter : protocolInfoFields[3].split(";")) {
                if (parameter.startsWith("DLNA.ORG_PN=") && parameter.endsWith(profileSuffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // The runtime classes must be identical, so an AudioImpl and a FolderImpl with the same id
        // are never equal. The UPnP class, image, creator, date and properties play no part.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NodeImpl other = (NodeImpl) obj;
        return Objects.equals(id, other.id) && Objects.equals(parentId, other.parentId)
                && Objects.equals(name, other.name) && Objects.equals(resources, other.resources);
    }

    @Override
    public int hashCode() {
        // Uses only id and name, both of which equals compares, so equal nodes always share a
        // hash; changing either while the node sits in a hash set or map leaves it under the wrong
        // hash.
        return (id == null ? 0 : id.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", parentId=" + parentId + ", name=" + name + ", upnpClass="
                + upnpClass + ", resources=" + resources + "]";
    }
}
