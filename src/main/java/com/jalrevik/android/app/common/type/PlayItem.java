/*
 * Describes one item queued for playing: its index, the source and player devices, the browsed
 * node, previous/next availability and a mutable current position. The constructor classifies the
 * node into MEDIA_TYPE, first by its class and otherwise by the mime type of its first resource,
 * falling back to FOLDER so the type is never null. It then builds a log string of the resource
 * mime types that match that type. equals and hashCode cover the index, both devices, the node,
 * both flags and the current position, so the setters change how an item compares and hashes.
 */
package com.jalrevik.android.app.common.type;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.DeviceUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Resource;
import com.jalrevik.control.api.common.type.Video;

import java.io.Serializable;
import java.util.List;

public final class PlayItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum MEDIA_TYPE {
        AUDIO,
        PHOTO,
        VIDEO,
        FOLDER
    }

    /**
     * Position of this item within its list; compared by equals.
     */
    private int itemIndex;
    /**
     * Starts at 0 and changes only through setCurrentPosition. It takes part in equals and
     * hashCode, so an item whose position changes after it is stored in a hash-based collection
     * may no longer be found there.
     */
    private int currentPosition;
    private Device mediaSource;
    private Device mediaPlayer;
    private Node node;
    private MEDIA_TYPE mediaType;
    /**
     * Built once in the constructor and read only by toString; it is not updated later and not
     * part of equals.
     */
    private String availableResMimeTypes;
    private boolean hasPrevious;
    private boolean hasNext;

    public PlayItem(int itemIndex,
                    Device mediaSource,
                    Device mediaPlayer,
                    Node node) {
        // Defaults both hasPrevious and hasNext to false.
        this(itemIndex, mediaSource, mediaPlayer, node, false, false);
    }

    public PlayItem(int itemIndex,
                    Device mediaSource,
                    Device mediaPlayer,
                    Node node,
                    boolean hasPrevious,
                    boolean hasNext) {
        this.itemIndex = itemIndex;
        this.mediaSource = mediaSource;
        this.mediaPlayer = mediaPlayer;
        this.node = node;
        this.hasPrevious = hasPrevious;
        this.hasNext = hasNext;

        // The node's class decides first, so an Audio node is AUDIO whatever mime types its
        // resources report.
        if (node instanceof Audio) {
            this.mediaType = MEDIA_TYPE.AUDIO;
        } else if (node instanceof Video) {
            this.mediaType = MEDIA_TYPE.VIDEO;
        } else if (node instanceof Photo) {
            this.mediaType = MEDIA_TYPE.PHOTO;
        } else if (node instanceof Folder) {
            this.mediaType = MEDIA_TYPE.FOLDER;
        } else {
            // node must not be null; its name is read here and again in toString.
            Log.w("Jalrevik-Common", "PlayItem.constructor - node not of type audio, video, photo or folder, node: " + node.getName());

            // check the mime type of the first res object...
            List<Resource> resources = node.getResources();
            // Only the first resource is examined; later resources never influence the type, even
            // when the first yields no usable mime type.
            if (resources.size() > 0) {
                Resource resource = resources.get(0);
                String protocolInfoStr = resource.getProtocolInfo();
                if (protocolInfoStr != null) {
                    String mimeType = MediaUtils.getMimeTypeFromProtocolInfo(protocolInfoStr);
                    Log.d("Jalrevik-Common", "PlayItem.constructor - res object protocol, node: " + node.getName() + ", mime type: " + mimeType);
                    if (mimeType != null) {
                        if (MediaUtils.isAudioMimeType(mimeType)) {
                            this.mediaType = MEDIA_TYPE.AUDIO;
                        } else if (MediaUtils.isVideoMimeType(mimeType)) {
                            this.mediaType = MEDIA_TYPE.VIDEO;
                        } else if (MediaUtils.isImageMimeType(mimeType)) {
                            this.mediaType = MEDIA_TYPE.PHOTO;
                        }
                    }
                }
            }

            // Anything still unclassified, such as a node with no resources or with an
            // unrecognised mime type, becomes FOLDER.
            if (mediaType == null) {
                this.mediaType = MEDIA_TYPE.FOLDER;

                Log.w("Jalrevik-Common", "PlayItem.constructor - unable to derive media type from res object protocol info defaulting to folder, node: " + node.getName());
            } else {
                Log.w("Jalrevik-Common", "PlayItem.constructor - derived media type from res object protocol info, node: " + node.getName() + ", mediaType: " + mediaType);
            }
        }

        // Must run after mediaType is set: switching on a null enum throws NullPointerException,
        // which the FOLDER fallback above prevents.
        this.availableResMimeTypes = getAvailableResMimeTypes();
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public Device getMediaSource() {
        return mediaSource;
    }

    public Device getMediaPlayer() {
        return mediaPlayer;
    }

    public Node getNode() {
        return node;
    }

    public MEDIA_TYPE getMediaType() {
        return mediaType;
    }

    public boolean hasPrevious() {
        return hasPrevious;
    }

    public void setPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void setNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * mediaSource must be non-null; the result is true when either flag on the device is set.
     */
    public boolean isMediaSourceSharedOrChannel() {
        return mediaSource.isShared() || mediaSource.isChannel();
    }

    public boolean isMediaPlayerEmbedded() {
        return DeviceUtils.isDeviceEmbedded(mediaPlayer);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;

        if (this == obj) {
            equals = true;
        } else {
            if (!(obj instanceof PlayItem)) {
                equals = false;
            } else {
                PlayItem playItem = (PlayItem) obj;

                // mediaType and availableResMimeTypes are left out, but both are derived from
                // node, which is compared. mediaSource, mediaPlayer and node must be non-null or
                // this throws.
                if (itemIndex == playItem.itemIndex &&
                        mediaSource.equals(playItem.mediaSource) &&
                        mediaPlayer.equals(playItem.mediaPlayer) &&
                        node.equals(playItem.node) &&
                        hasPrevious == playItem.hasPrevious &&
                        hasNext == playItem.hasNext &&
                        currentPosition == playItem.currentPosition) {
                    equals = true;
                }
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // 17/37 accumulation over the same fields equals compares, so equal items hash equally.
        // For example, itemIndex 2 gives 37 * 17 + 2 = 631 after the first step; each later field
        // multiplies the running value by 37 before adding its own hash, and int overflow simply
        // wraps.
        int hashCode = 17;
        int multiplyFactor = 37;

        hashCode = multiplyFactor * hashCode + Integer.valueOf(itemIndex).hashCode();
        hashCode = multiplyFactor * hashCode + mediaSource.hashCode();
        hashCode = multiplyFactor * hashCode + mediaPlayer.hashCode();
        hashCode = multiplyFactor * hashCode + node.hashCode();
        // Boolean hashes are 1231 for true and 1237 for false.
        hashCode = multiplyFactor * hashCode + Boolean.valueOf(hasPrevious).hashCode();
        hashCode = multiplyFactor * hashCode + Boolean.valueOf(hasNext).hashCode();
        hashCode = multiplyFactor * hashCode + Integer.valueOf(currentPosition).hashCode();

        return hashCode;
    }

    @Override
    public String toString() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        buffy.append("itemIndex=" + itemIndex);
        buffy.append(",");
        buffy.append("mediaSource=" + DebugUtils.deviceAsString(mediaSource));
        buffy.append(",");
        buffy.append("mediaPlayer=" + DebugUtils.deviceAsString(mediaPlayer));
        buffy.append(",");
        buffy.append("node=" + node.getName());
        buffy.append(",");
        buffy.append("mediaType=" + mediaType);
        buffy.append(",");
        buffy.append("availableResMimeTypes=" + availableResMimeTypes);
        buffy.append(",");
        buffy.append("hasPrevious=" + hasPrevious);
        buffy.append(",");
        buffy.append("hasNext=" + hasNext);
        buffy.append(",");
        buffy.append("currentPosition=" + currentPosition);
        buffy.append("]");

        return buffy.toString();
    }

    /**
     * Appends each resource's mime type that fits mediaType, each followed by a comma, so two
     * matching types A and B give "[A,B,]" and none gives "[]". A FOLDER item never adds anything,
     * since the switch has no case for it, and resources without protocol info are skipped.
     */
    private String getAvailableResMimeTypes() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        List<Resource> resources = node.getResources();
        for (Resource resource : resources) {
            String protocolInfoStr = resource.getProtocolInfo();
            if (protocolInfoStr != null) {
                String mimeType = MediaUtils.getMimeTypeFromProtocolInfo(protocolInfoStr);
                switch (mediaType) {
                    case AUDIO:
                        if (MediaUtils.isAudioMimeType(mimeType)) {
                            buffy.append(mimeType + ",");
                        }
                        break;
                    case VIDEO:
                        if (MediaUtils.isVideoMimeType(mimeType)) {
                            buffy.append(mimeType + ",");
                        }
                        break;
                    case PHOTO:
                        if (MediaUtils.isImageMimeType(mimeType)) {
                            buffy.append(mimeType + ",");
                        }
                        break;
                }
            }
        }
        buffy.append("]");

        return buffy.toString();
    }
}
