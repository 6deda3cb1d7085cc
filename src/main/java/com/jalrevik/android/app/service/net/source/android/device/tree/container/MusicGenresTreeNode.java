/*
 * Lists named music genres from the media store as container nodes under this one. renewChildCount
 * counts genre rows with a non-empty name. getChildren pages through the same rows by name, or
 * fetches one genre by id, wrapping each in a MusicGenreTreeNode. The page is re-sorted in memory
 * by node name before it is returned. Cursors are closed in finally, and exceptions are logged,
 * leaving 0 or the genres read so far.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.virtual.MusicGenreTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A content directory container for music genres.
 */
public final class MusicGenresTreeNode extends DynamicTreeNode {

    public MusicGenresTreeNode(Context context, String id, String parentId, String name, String type) {
        super(context, id, parentId, name, type);
    }


    @Override
    protected int renewChildCount() {
        int result = 0;
        Cursor cursor = null;
        try {
            String[] projection = new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
            String selectionClause = MediaStore.Audio.Genres.NAME + " != ''"; // not empty

            // The count uses the same non-empty name filter as getChildren, so both agree on which
            // genres exist.
            cursor = contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, selectionClause, null, null);
            result = cursor.getCount();
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicGenresTreeNode.renewChildCount - an error occurred getting the number of music genres", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    @Override
    protected List<MusicGenreTreeNode> getChildren(String childIdToMatch, long startingIndex, long requestedCount, SortProcessor sortProcessor) {
        List<MusicGenreTreeNode> result = new ArrayList<MusicGenreTreeNode>();

        Cursor cursor = null;
        try {
            String sortOrderStmt = MediaStore.Audio.Genres.NAME;

            String[] projection = new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};

            String selectionClause = MediaStore.Audio.Genres.NAME + " != ''"; // not empty
            String[] selectionArgs = null;
            // An id lookup adds an _ID match to the name filter and forces a one-row window from
            // the start.
            if (childIdToMatch != null) {
                selectionClause += " AND " + MediaStore.Audio.Genres._ID + " = ?";
                selectionArgs = new String[] {childIdToMatch};
                startingIndex = 0;
                requestedCount = 1;
            }

            cursor = contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, selectionClause, selectionArgs, sortOrderStmt);
            // Starting past the end, or a requestedCount of 0 or less, yields an empty list.
            boolean isValid = cursor.moveToPosition((int) startingIndex);
            while (isValid && (requestedCount > 0)) {
                String genreId = cursor.getLong(0) + "";
                String genreName = cursor.getString(1);

                // The child id is this node's id plus "$$" plus the genre _ID, for example "A$$3".
                // The raw genre id is passed separately.
                result.add(new MusicGenreTreeNode(context, (id + "$$" + genreId), id, genreName, "object.container.genre.musicGenre", genreId));

                requestedCount--;
                isValid = cursor.moveToNext();
            }
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicGenresTreeNode.getChildren - an error occurred getting the music genres, childIdToMatch: " + childIdToMatch +
                                      ", startingIndex: " + startingIndex + ", requestedCount: " + requestedCount + ", sortProcessor: " + sortProcessor, e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Re-sorts the page with TreeNode's case-sensitive name comparison, which may order names
        // differently from the database.
        Collections.sort(result);

        return result;
    }
}
