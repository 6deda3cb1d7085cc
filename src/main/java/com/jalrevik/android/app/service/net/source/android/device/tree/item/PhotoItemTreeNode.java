/*
 * Holds one photo, adding date taken and description to the shared leaf fields. PhotoAlbumTreeNode
 * builds one of these for each image row and attaches a single DataItem to it.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.item;

import android.content.Context;

public final class PhotoItemTreeNode extends ItemTreeNode
{
    private long dateTaken = -1;
    private String description;

    public PhotoItemTreeNode(Context context, String id, String parentId, String title, String creator,
                              String rowId, long dateTaken, String description)
    {
        // No album art is passed here, so it starts null.
        super(context, id, parentId, title, creator, rowId);

        this.dateTaken = dateTaken;
        this.description = description;
    }

    public long getDateTaken() { return dateTaken; }
    public String getDescription() { return description; }

    @Override
    public String toString()
    {
        return "[" + super.toString() + ","
                + "dateTaken=" + dateTaken + ","
                + "description=" + description + "]";
    }
}
