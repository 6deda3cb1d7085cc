/*
 * Holds one video, adding date taken, album, artist and description to the shared leaf fields.
 * Like every item node, it has no children and starts with an empty DataItem list.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.item;

import android.content.Context;

public final class VideoItemTreeNode extends ItemTreeNode
{
    private long dateTaken = -1;
    private String album;
    private String artist;
    private String description;

    public VideoItemTreeNode(Context context, String id, String parentId, String title, String creator,
                              String rowId, long dateTaken, String album, String artist, String description)
    {
        // Uses the base constructor that takes no album art, so albumArt stays null until
        // setAlbumArt is called.
        super(context, id, parentId, title, creator, rowId);

        this.dateTaken = dateTaken;
        this.album = album;
        this.artist = artist;
        this.description = description;
    }

    public long getDateTaken() { return dateTaken; }
    public String getAlbum() { return album; }
    public String getArtist() { return artist; }
    public String getDescription() { return description; }

    @Override
    public String toString()
    {
        return "[" + super.toString() + ","
                + "dateTaken=" + dateTaken + ","
                + "album=" + album + ","
                + "artist=" + artist + ","
                + "description=" + description + "]";
    }

}
