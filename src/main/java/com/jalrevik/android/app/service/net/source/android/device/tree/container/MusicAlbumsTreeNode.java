/*
 * Lists the device's music albums from the Android media store as child nodes of this container.
 * renewChildCount counts the rows of the external albums table. getChildren reads one page of that
 * table, or a single album by id, in the requested sort order and wraps each row in a
 * MusicAlbumTreeNode. Both methods close their cursor in finally. On any exception they log it and
 * return what they had so far: a count of 0 or a possibly partial list.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.virtual.MusicAlbumTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A content directory container for music albums.
 */
public final class MusicAlbumsTreeNode extends DynamicTreeNode {

    public MusicAlbumsTreeNode(Context context, String id, String parentId, String name, String type) {
        super(context, id, parentId, name, type);
    }


    @Override
    protected int renewChildCount() {
        int result = 0;
        Cursor cursor = null;
        try {
            String[] projection = new String[] {MediaStore.Audio.Albums.ALBUM_KEY};
            cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, null);
            result = cursor.getCount();
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicAlbumsTreeNode.renewChildCount - an error occurred getting the number of music albums", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    @Override
    protected List<MusicAlbumTreeNode> getChildren(String childIdToMatch, long startingIndex, long requestedCount, SortProcessor sortProcessor) {
        List<MusicAlbumTreeNode> result = new ArrayList<MusicAlbumTreeNode>();

        Cursor cursor = null;
        try {
            // Albums are ordered by album title unless a sort processor supplies clauses. In that
            // case SQLHelper builds the ORDER BY string for audio albums, with this title order
            // passed as its third argument.
            String sortOrderStmt = MediaStore.Audio.Albums.ALBUM;
            if (sortProcessor != null) {
                sortOrderStmt = SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.AUDIO_ALBUM, sortProcessor.getSortClauses(), sortOrderStmt);
            }

            // The loop reads these columns by index 0 to 4, so their order here must not change.
            String[] projection = new String[] {MediaStore.Audio.Albums._ID,
                                                MediaStore.Audio.Albums.ALBUM,
                                                MediaStore.Audio.Albums.ARTIST,
                                                MediaStore.Audio.Albums.ALBUM_ART,
                                                MediaStore.Audio.Albums.NUMBER_OF_SONGS};

            String selectionClause = null;
            String[] selectionArgs = null;
            // A child id lookup filters on the album _ID and forces the window to one row from the
            // start, so the caller's startingIndex and requestedCount are ignored.
            if (childIdToMatch != null) {
                selectionClause = MediaStore.Audio.Albums._ID + " = ?";
                selectionArgs = new String[] {childIdToMatch};
                startingIndex = 0;
                requestedCount = 1;
            }

            cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selectionClause, selectionArgs, sortOrderStmt);
            // moveToPosition returns false when startingIndex is past the last row, which gives an
            // empty list. A requestedCount of 0 or less also returns nothing, since the loop never
            // runs.
            boolean isValid = cursor.moveToPosition((int) startingIndex);
            while (isValid && (requestedCount > 0)) {
                String albumId = cursor.getLong(0) + "";
                String album = cursor.getString(1);
                String artist = cursor.getString(2);
                String albumArt = cursor.getString(3);
                int numSongs = cursor.getInt(4);

                // A child id joins this node's id and the album id with "$$"; for example, id "A"
                // and album 42 give "A$$42". The raw album id is also passed separately.
                result.add(new MusicAlbumTreeNode(context, (id + "$$" + albumId), id, album, "object.container.album.musicAlbum",
                                                  albumId, numSongs, artist, albumArt));
                requestedCount--;
                isValid = cursor.moveToNext();
            }
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicAlbumsTreeNode.getChildren - an error occurred getting the music albums, childIdToMatch: " + childIdToMatch +
                                      ", startingIndex: " + startingIndex + ", requestedCount: " + requestedCount + ", sortProcessor: " + sortProcessor, e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
