/*
 * Turns a DIDL-Lite string into API nodes in one pass. For each parsed object the resources are
 * built first, because the node kind may depend on the first resource's mime type; the node then
 * gets id, parent id, title, UPnP class, resources and finally its properties. Objects that yield
 * no node are dropped, so the result can be shorter than the parsed list. All methods are static
 * and share no state.
 */
package com.jalrevik.control.api.common.util;

import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Resource;
import com.jalrevik.control.api.common.type.impl.AudioImpl;
import com.jalrevik.control.api.common.type.impl.FolderImpl;
import com.jalrevik.control.api.common.type.impl.NodeImpl;
import com.jalrevik.control.api.common.type.impl.PhotoImpl;
import com.jalrevik.control.api.common.type.impl.ResourceImpl;
import com.jalrevik.control.api.common.type.impl.VideoImpl;
import com.jalrevik.upnp.didl.Container;
import com.jalrevik.upnp.didl.DIDLObject;
import com.jalrevik.upnp.didl.DIDLUtils;
import com.jalrevik.upnp.didl.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the control API's {@link Node}s of DIDL-Lite: a container is a Folder, an item an Audio, Video or Photo
 * by its UPnP class (object.item.audioItem, .videoItem, .imageItem) or else by the mime type of its first resource;
 * other items are left out. The properties that have a getter of their own (dc:creator, dc:date,
 * upnp:albumArtURI, upnp:album, upnp:artist, upnp:genre, upnp:originalTrackNumber) go there, the others stay
 * properties; a res gives a Resource with its URL, protocol info, size and other attributes.
 */
public class NodeFactory {

    private NodeFactory() {
    }

    /**
     * @param didl a DIDL-Lite document, null or empty for none
     * @return its nodes, in their order
     * @throws Exception when the document cannot be read
     */
    public static List<Node> getNodesFromDIDL(String didl) throws Exception {
        List<Node> nodes = new ArrayList<Node>();
        // Null, empty or white-space-only input returns the empty list without parsing.
        if (!APIUtil.hasValue(didl)) {
            return nodes;
        }
        for (DIDLObject didlObject : DIDLUtils.parse(didl)) {
            List<Resource> resources = getResources(didlObject);
            NodeImpl node = createNode(didlObject, resources);
            if (node == null) {
                continue;
            }
            node.setId(didlObject.getId());
            node.setParentId(didlObject.getParentId());
            node.setName(didlObject.getTitle());
            node.setUPNPClass(didlObject.getUpnpClass());
            node.setResources(resources);
            // Properties are applied after the node kind is chosen, so setProperty can test the
            // node's concrete type.
            for (String name : didlObject.getPropertyNames()) {
                setProperty(node, name, didlObject.getProperty(name));
            }
            nodes.add(node);
        }
        return nodes;
    }

    private static NodeImpl createNode(DIDLObject didlObject, List<Resource> resources) {
        if (didlObject instanceof Container) {
            FolderImpl folder = new FolderImpl();
            folder.setNumberOfChildren(((Container) didlObject).getChildCount());
            return folder;
        }
        // A missing class becomes empty text, which fails every class test and leaves the choice
        // to the mime type.
        String upnpClass = didlObject.getUpnpClass() == null ? "" : didlObject.getUpnpClass();
        String mimeType = "";
        if (!resources.isEmpty() && resources.get(0).getProtocolInfo() != null) {
            // Protocol info has colon-separated fields; for http-get:*:audio/mpeg:* the third
            // field is audio/mpeg. With fewer than three fields the mime type stays empty.
            String[] fields = resources.get(0).getProtocolInfo().split(":");
            mimeType = fields.length > 2 ? fields[2] : "";
        }
        // A class under object.item. decides alone: object.item.textItem with an audio resource
        // gives no node. Only a class outside that branch, or none, falls back to the mime type;
        // audio is tested first, then video, then image.
        if (upnpClass.startsWith("object.item.audioItem") || (!upnpClass.startsWith("object.item.") && mimeType.startsWith("audio/"))) {
            return new AudioImpl();
        } else if (upnpClass.startsWith("object.item.videoItem") || (!upnpClass.startsWith("object.item.") && mimeType.startsWith("video/"))) {
            return new VideoImpl();
        } else if (upnpClass.startsWith("object.item.imageItem") || (!upnpClass.startsWith("object.item.") && mimeType.startsWith("image/"))) {
            return new PhotoImpl();
        }
        return null;
    }

    private static void setProperty(NodeImpl node, String name, String value) {
        switch (name) {
            case "dc:creator" -> node.setCreator(value);
            // The date is kept whole, and audio nodes also take its first four characters as the
            // year: 2004-05-01 gives 2004, while shorter or null dates set no year.
            case "dc:date" -> {
                node.setCreatedDate(value);
                if (node instanceof AudioImpl && value != null && value.length() >= 4) {
                    ((AudioImpl) node).setYear(value.substring(0, 4));
                }
            }
            case "upnp:albumArtURI" -> node.setImageUrl(value);
            default -> {
                // Only audio nodes have typed fields for album, artist, genre and track; on any
                // other node these names stay plain properties.
                if (!(node instanceof AudioImpl audio)) {
                    node.setProperty(name, value);
                } else if (name.equals("upnp:album")) {
                    audio.setAlbum(value);
                } else if (name.equals("upnp:artist")) {
                    audio.setArtist(value);
                } else if (name.equals("upnp:genre")) {
                    audio.setGenre(value);
                } else if (name.equals("upnp:originalTrackNumber")) {
                    audio.setTrack(value);
                } else {
                    node.setProperty(name, value);
                }
            }
        }
    }

    /**
     * Resources keep the order of the object's res elements; a missing list yields an empty one.
     */
    private static List<Resource> getResources(DIDLObject didlObject) {
        List<Resource> resources = new ArrayList<Resource>();
        if (didlObject.getRes() == null) {
            return resources;
        }
        for (Res res : didlObject.getRes()) {
            ResourceImpl resource = new ResourceImpl();
            resource.setUrl(res.getUrl());
            resource.setProtocolInfo(res.getProtocolInfo());
            try {
                // Size text is trimmed first, so " 1024 " gives 1024; a missing size gives -1.
                resource.setSize(res.getSize() == null ? -1 : Long.parseLong(res.getSize().trim()));
            } catch (NumberFormatException e) {
                // Unparsable size text such as 12kB also becomes -1, the unknown-size value,
                // instead of failing the whole document.
                resource.setSize(-1);
            }
            for (String name : res.getPropertyNames()) {
                resource.setProperty(name, res.getProperty(name));
            }
            resources.add(resource);
        }
        return resources;
    }
}
