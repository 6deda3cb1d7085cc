/*
 * Captures what is needed to start playing from a browse: the media source and player devices and
 * the object id, plus either a page of items with its positions, total count and starting play
 * index, or a single folder. The folder constructor stores the folder as the only item and sets
 * all four numbers to -1; isFolder recognises that shape. Getters return the stored values as they
 * are, including the items list itself.
 */
package com.jalrevik.android.app.common.type;

import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class BrowseSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Device mediaSource;
    private Device mediaPlayer;
    private String objectId;
    private List<Node> items;
    private int startPos;
    private int finishPos;
    private int totalCount;
    private int startPlayIndex;

    public BrowseSnapshot(Device mediaSource,
                          Device mediaPlayer,
                          String objectId,
                          List<Node> items,
                          int startPos,
                          int finishPos,
                          int totalCount,
                          int startPlayIndex) {
        this.mediaSource = mediaSource;
        this.mediaPlayer = mediaPlayer;
        this.objectId = objectId;
        this.items = items;
        this.startPos = startPos;
        this.finishPos = finishPos;
        this.totalCount = totalCount;
        this.startPlayIndex = startPlayIndex;
    }

    /**
     * Folder form: no page exists, so positions, count and start index are all -1.
     */
    public BrowseSnapshot(Device mediaSource,
                          Device mediaPlayer,
                          String objectId,
                          Folder folder) {
        this.mediaSource = mediaSource;
        this.mediaPlayer = mediaPlayer;
        this.objectId = objectId;

        // A mutable list is built here so the folder form has the one-item shape that isFolder
        // tests for.
        this.items = new ArrayList<Node>();
        this.items.add(folder);

        this.startPos = -1;
        this.finishPos = -1;
        this.totalCount = -1;
        this.startPlayIndex = -1;
    }

    /**
     * True for exactly one item that is a Folder. A list given to the first constructor holding a
     * single Folder also reports true, while any list of two or more items reports false. items
     * must not be null.
     */
    public boolean isFolder() {
        return items.size() == 1 && items.get(0) instanceof Folder;
    }

    public Device getMediaSource() {
        return mediaSource;
    }

    public Device getMediaPlayer() {
        return mediaPlayer;
    }

    public String getObjectId() {
        return objectId;
    }

    public List<Node> getItems() {
        return items;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getFinishPos() {
        return finishPos;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getStartPlayIndex() {
        return startPlayIndex;
    }

    @Override
    public String toString() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        buffy.append("mediaSource=" + DebugUtils.deviceAsString(mediaSource));
        buffy.append(",");
        buffy.append("mediaPlayer=" + DebugUtils.deviceAsString(mediaPlayer));
        buffy.append(",");
        buffy.append("objectId=" + objectId);
        buffy.append(",");
        buffy.append("items.size()=" + items.size());
        buffy.append(",");
        buffy.append("startPos=" + startPos);
        buffy.append(",");
        buffy.append("finishPos=" + finishPos);
        buffy.append(",");
        buffy.append("totalCount=" + totalCount);
        buffy.append(",");
        buffy.append("startPlayIndex=" + startPlayIndex);
        buffy.append(",");
        // Logs the derived folder flag alongside the stored fields.
        buffy.append("isFolder()=" + isFolder());
        buffy.append("]");

        return buffy.toString();
    }
}
