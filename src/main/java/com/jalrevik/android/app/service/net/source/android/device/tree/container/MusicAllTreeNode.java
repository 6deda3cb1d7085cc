/*
 * Lists every audio file the media store flags as music as item nodes under this container.
 * renewChildCount counts the matching rows. getChildren reads a sorted page, or a single track by
 * id, and builds a MusicItemTreeNode per row with one data item describing the file. It then adds
 * album art to the whole page in one call. Cursors are closed in finally, and exceptions are
 * logged, leaving a count of 0 or the tracks collected so far.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.MusicItemTreeNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A content directory container for all music items.
 */
public final class MusicAllTreeNode extends DynamicTreeNode {

    public MusicAllTreeNode(Context context, String id, String parentId, String name, String type) {
        super(context, id, parentId, name, type);
    }


    @Override
    protected int renewChildCount() {
        int result = 0;
        Cursor cursor = null;
        try {
            // IS_MUSIC != 0 keeps only rows flagged as music. getChildren applies the same filter,
            // so the count and the listed pages agree.
            String selectionClause = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            String[] projection = new String[] {MediaStore.Audio.Media._ID};

            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selectionClause, null, null);
            result = cursor.getCount();
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicAllTreeNode.renewChildCount - an error occurred getting the number of music tracks", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    @Override
    protected List<MusicItemTreeNode> getChildren(String childIdToMatch, long startingIndex, long requestedCount, SortProcessor sortProcessor) {
        List<MusicItemTreeNode> result = new ArrayList<MusicItemTreeNode>();

        Cursor cursor = null;
        try {
            // Tracks are ordered by title unless a sort processor's clauses are converted by
            // SQLHelper for audio items, with the title passed in as the third argument.
            String sortOrderStmt = MediaStore.Audio.Media.TITLE;
            if (sortProcessor != null) {
                sortOrderStmt = SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.AUDIO_ITEM, sortProcessor.getSortClauses(), sortOrderStmt);
            }

            // The loop reads these columns by index, so any change here must keep indices 0 to 10
            // in this order.
            String[] projection = new String[] {MediaStore.Audio.Media._ID,
                                                MediaStore.Audio.Media.TITLE,
                                                MediaStore.Audio.Media.ARTIST,
                                                MediaStore.Audio.Media.ALBUM,
                                                MediaStore.Audio.Media.DATA,
                                                MediaStore.Audio.Media.MIME_TYPE,
                                                MediaStore.Audio.Media.TRACK,
                                                MediaStore.Audio.Media.SIZE,
                                                MediaStore.Audio.Media.ALBUM_KEY,
                                                MediaStore.Audio.Media.DURATION,
                                                MediaStore.Audio.Media.YEAR};

            String selectionClause = MediaStore.Audio.Media.IS_MUSIC + " != 0";
            String[] selectionArgs = null;
            // The id match is ANDed onto the music filter, so an id that exists but is not flagged
            // as music returns nothing. The window is also forced to a single row from the start.
            if (childIdToMatch != null) {
                selectionClause += " AND " + MediaStore.Audio.Media._ID + " = ?";
                selectionArgs = new String[]{childIdToMatch};
                startingIndex = 0;
                requestedCount = 1;
            }

            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selectionClause, selectionArgs, sortOrderStmt);
            // Paging happens on the cursor: it skips to startingIndex, then takes up to
            // requestedCount rows. A start past the end, or a count of 0 or less, gives an empty
            // list.
            boolean isValid = cursor.moveToPosition((int) startingIndex);
            while (isValid && (requestedCount > 0)) {
                String childId = cursor.getLong(0) + "";
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                String album = cursor.getString(3);
                String data = cursor.getString(4);
                String mimeType = cursor.getString(5);
                int trackNumber = cursor.getInt(6);
                long fileSize = cursor.getLong(7);
                String albumKey = cursor.getString(8);
                long duration = cursor.getLong(9);
                int year = cursor.getInt(10);

                // The child id is this node's id plus "$$" plus the media _ID, for example
                // "A$$17". The album key is passed along with artist, album, track number and
                // year.
                MusicItemTreeNode musicItemTreeNode = new MusicItemTreeNode(context, (id + "$$" + childId), id, title, "object.item.audioItem.musicTrack", albumKey, artist, album, trackNumber, year);
                // DataItem is an inner class, so it is created through this node instance. Each
                // track gets a single entry named "default" holding the file path, MIME type, size
                // and duration.
                musicItemTreeNode.addDataItem(musicItemTreeNode.new DataItem("default", data, mimeType, fileSize, duration));

                result.add(musicItemTreeNode);
                requestedCount--;
                isValid = cursor.moveToNext();
            }
            // Album art is filled in after the cursor loop, for the whole page in one call, and is
            // skipped when the page is empty.
            if (result.size() > 0) {
                MediaUtils.addAlbumArtToMusicItems(context, result);
            }
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "MusicAllTreeNode.getChildren - an error occurred getting all the music tracks, childIdToMatch: " + childIdToMatch +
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
