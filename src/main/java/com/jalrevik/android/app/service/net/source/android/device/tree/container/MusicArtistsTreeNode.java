/*
 * Lists music artists from the media store as container nodes under this one, leaving out the
 * store's unknown-artist row. renewChildCount counts the artists that pass that filter.
 * getChildren pages through them by artist name, or fetches one by id, and builds a
 * MusicArtistTreeNode carrying each artist's track count. The page is then re-sorted in memory by
 * node name. Cursors are closed in finally, and exceptions are logged, leaving 0 or the artists
 * read so far.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.virtual.MusicArtistTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A content directory container for music artists.
 */
public final class MusicArtistsTreeNode extends DynamicTreeNode {

    public MusicArtistsTreeNode(Context context, String id, String parentId, String name, String type) {
        super(context, id, parentId, name, type);
    }


    @Override
    protected int renewChildCount() {
        int result = 0;
        Cursor cursor = null;
        try {
            // The unknown marker is placed into the SQL as a quoted literal. getChildren uses the
            // same filter, so the count and the pages match.
            String selectionClause = MediaStore.Audio.Artists.ARTIST + " != '" + MediaStore.UNKNOWN_STRING + "'";
            String[] projection = new String[] {MediaStore.Audio.Artists._ID};

            cursor = contentResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, selectionClause, null, null);
            result = cursor.getCount();
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicArtistsTreeNode.renewChildCount - an error occurred getting the number of music artists", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    @Override
    protected List<MusicArtistTreeNode> getChildren(String childIdToMatch, long startingIndex, long requestedCount, SortProcessor sortProcessor) {
        List<MusicArtistTreeNode> result = new ArrayList<MusicArtistTreeNode>();

        Cursor cursor = null;
        try {
            String sortOrderStmt = MediaStore.Audio.Artists.ARTIST;

            String[] projection = new String[] {MediaStore.Audio.Artists._ID,
                                                MediaStore.Audio.Artists.ARTIST,
                                                MediaStore.Audio.Artists.NUMBER_OF_TRACKS};

            String selectionClause = MediaStore.Audio.Artists.ARTIST + " != '" + MediaStore.UNKNOWN_STRING + "'";
            String[] selectionArgs = null;
            // An id match is ANDed onto the unknown-artist filter, and the window is reset to one
            // row from the start.
            if (childIdToMatch != null) {
                selectionClause += " AND " + MediaStore.Audio.Artists._ID + " = ?";
                selectionArgs = new String[] {childIdToMatch};
                startingIndex = 0;
                requestedCount = 1;
            }

            cursor = contentResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, selectionClause, selectionArgs, sortOrderStmt);
            // A start beyond the last row, or a requestedCount of 0 or less, returns an empty
            // list.
            boolean isValid = cursor.moveToPosition((int) startingIndex);
            while (isValid && (requestedCount > 0)) {
                String artistId = cursor.getLong(0) + "";
                String artistName = cursor.getString(1);
                int numTracks = cursor.getInt(2);

                // replace the media store's unknown marker with a localized text
                if (artistName.equals(MediaStore.UNKNOWN_STRING)) {
                    artistName = context.getString(R.string.misc_unknown_text);
                }
                // The child id is this node's id plus "$$" plus the artist _ID, for example
                // "A$$5". The raw artist id and track count go into the child as well.
                result.add(new MusicArtistTreeNode(context, (id + "$$" + artistId), id, artistName, "object.container.person.musicArtist", artistId, numTracks));

                requestedCount--;
                isValid = cursor.moveToNext();
            }
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicArtistsTreeNode.getChildren - an error occurred getting the music artists, childIdToMatch: " + childIdToMatch +
                                      ", startingIndex: " + startingIndex + ", requestedCount: " + requestedCount + ", sortProcessor: " + sortProcessor, e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Sorts only the returned page, using TreeNode's case-sensitive name comparison. The page
        // therefore holds the same rows the SQL window selected, but in Java string order, which
        // can differ from the database's.
        Collections.sort(result);

        return result;
    }
}
