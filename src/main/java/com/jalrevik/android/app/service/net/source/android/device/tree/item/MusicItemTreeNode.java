/*
 * Holds one music track, adding artist, album, track number and year to the shared leaf fields.
 * The virtual music nodes fill these values from audio rows in the media store.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.item;

import android.content.Context;

public final class MusicItemTreeNode extends ItemTreeNode
{
    private String artist;
    private String album;
    private int track = -1;
    private int year = -1;

    public MusicItemTreeNode(Context context, String id, String parentId, String title, String creator, String rowId,
                              String artist, String album, int track, int year, String albumArt)
    {
        super(context, id, parentId, title, creator, rowId, albumArt);
        this.artist = artist;
        this.album = album;
        this.track = track;
        this.year = year;
    }

    /**
     * Passes null album art. The artist and genre track lists use this form and then hand their
     * finished nodes to MediaUtils.addAlbumArtToMusicItems.
     */
    public MusicItemTreeNode(Context context, String id, String parentId, String title, String creator, String rowId,
                               String artist, String album, int track, int year)
    {
        this(context, id, parentId, title, creator, rowId, artist, album, track, year, null);
    }

    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public int getTrack() { return track; }
    public int getYear() { return year; }

    @Override
    public String toString()
    {
        // Appends the music fields after the base text. Track and year print as whatever the
        // constructor received.
        return "[" + super.toString() + ","
                + "artist=" + artist + ","
                + "album=" + album + ","
                + "track=" + track + ","
                + "year=" + year + "]";
    }

}
