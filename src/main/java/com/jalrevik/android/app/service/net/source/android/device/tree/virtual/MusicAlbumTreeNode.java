/*
 * Lists the tracks of one music album as leaf nodes, one page at a time. getChildren turns the
 * node's rowId into an album key through MediaUtils and queries the external audio table for rows
 * with that key. It then walks the cursor from offset for at most limit rows, building a
 * MusicItemTreeNode with one DataItem for each row. The child count is fixed at construction, and
 * every track reuses this album's albumArt. Any failure is logged, and the tracks built before it
 * are returned, so callers get an empty or partial list instead of an exception.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.virtual;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.MusicItemTreeNode;

import java.util.ArrayList;
import java.util.List;

public final class MusicAlbumTreeNode extends VirtualTreeNode
{
    private String artist;
    private String albumArt;

    /**
     * childCount is stored as given and is never queried again; renewChildCount just returns it.
     */
    public MusicAlbumTreeNode(Context context, String id, String parentId, String title, String creator,
                               String rowId, int childCount, String artist, String albumArt)
    {
        super(context, id, parentId, title, creator, rowId);

        this.childCount = childCount;
        this.artist = artist;
        this.albumArt = albumArt;
    }

    public String getArtist() { return artist; }
    public String getAlbumArt() { return albumArt; }

    @Override
    public String toString()
    {
        return "[" + super.toString() + ","
                + "artist=" + artist + ","
                + "albumArt=" + albumArt + "]";
    }

    @Override
    protected int renewChildCount() { return this.childCount; }


    @Override
    protected List<MusicItemTreeNode> getChildren(String optionalChildIdentifier, long offset, long limit,
                                        SortProcessor sortProcessor)
    {
        Cursor musicItemCursor = null;
        List<MusicItemTreeNode> songNodes = new ArrayList<MusicItemTreeNode>();

        try
        {
            // The query filters on ALBUM_KEY, not on the album row id. A missing key is therefore
            // turned into an exception, which reaches the catch below and yields an empty list.
            String albumKey = MediaUtils.lookupAlbumKeyFromAlbumRowId(context, rowId);
            if(albumKey == null)
                throw new IllegalStateException("Unable to get the album key from the album row id: " + rowId);

            /* Setup default sort order */
            String defaultSort = MediaStore.Audio.AudioColumns.TRACK;
            // Tracks come out in track-number order unless a sortProcessor is given. In that case
            // SQLHelper builds the ORDER BY text from the processor's clauses, and the default is
            // passed along to it.
            if(sortProcessor != null)
                defaultSort = SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.AUDIO_ITEM,
                        sortProcessor.getSortClauses(), defaultSort);

            /* Create a list of columns to retrieve */
            String[] columns = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.MIME_TYPE,
                    MediaStore.Audio.AudioColumns.TRACK,
                    MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.YEAR
            };

            /* Query the Data URI for the desired fields */
            String selection = MediaStore.Audio.AudioColumns.ALBUM_KEY + " = ?";
            String[] selectionArgs = new String[] { albumKey };
            // A child id narrows the query to that one track within the album and forces offset 0
            // and limit 1, so any paging the caller asked for is ignored. For example, id "345"
            // returns at most the row with _ID 345, and only if it carries this album key.
            if(optionalChildIdentifier != null)
            {
                selection += " AND " + MediaStore.Audio.AudioColumns._ID + " = ?";

                // Create args properly allocated
                selectionArgs = new String[] { albumKey, optionalChildIdentifier };

                offset = 0;
                limit = 1;
            }

            /* Query the data */
            musicItemCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, selectionArgs, defaultSort);

            /* Parse the result */
            boolean stillMoreRecords = musicItemCursor.moveToPosition((int)offset);
            // moveToPosition returns false when the offset is at or past the row count, so the
            // loop is skipped and an empty list comes back. A null cursor from query throws here
            // and ends in the catch. The loop stops at the end of the cursor or after limit rows,
            // whichever comes first. With offset 10, limit 5 and 12 rows, only rows 10 and 11 are
            // read.
            while (stillMoreRecords && limit > 0)
            {
                /* Parse each of the wanted columns */
                String albumRowId = MediaStore.Audio.Media._ID;
                String albumTitle = MediaStore.Audio.AudioColumns.TITLE;
                String albumArtist = MediaStore.Audio.AudioColumns.ARTIST;
                String albumSubject = MediaStore.Audio.AudioColumns.ALBUM;
                String albumArtUri = MediaStore.Audio.AudioColumns.DATA;
                String albumMimeType = MediaStore.Audio.AudioColumns.MIME_TYPE;
                String albumTrackNumber = MediaStore.Audio.AudioColumns.TRACK;
                String albumBytes = MediaStore.Audio.AudioColumns.SIZE;
                String albumDuration = MediaStore.Audio.AudioColumns.DURATION;
                String albumYear = MediaStore.Audio.AudioColumns.YEAR;

                // Each column-name string above is replaced by the value read from the current
                // row. _ID is read as a long and turned into text so it can be joined into the
                // child id.
                albumRowId = "" + musicItemCursor.getLong(musicItemCursor.getColumnIndex(albumRowId));
                albumTitle = musicItemCursor.getString(musicItemCursor.getColumnIndex(albumTitle));
                albumArtist = musicItemCursor.getString(musicItemCursor.getColumnIndex(albumArtist));
                albumSubject = musicItemCursor.getString(musicItemCursor.getColumnIndex(albumSubject));
                albumArtUri = musicItemCursor.getString(musicItemCursor.getColumnIndex(albumArtUri));
                albumMimeType = musicItemCursor.getString(musicItemCursor.getColumnIndex(albumMimeType));
                int trackNumber = musicItemCursor.getInt(musicItemCursor.getColumnIndex(albumTrackNumber));
                long numBytes = musicItemCursor.getLong(musicItemCursor.getColumnIndex(albumBytes));
                long duration = musicItemCursor.getLong(musicItemCursor.getColumnIndex(albumDuration));
                int year = musicItemCursor.getInt(musicItemCursor.getColumnIndex(albumYear));

                /* Create the track item */
                MusicItemTreeNode musicItemTreeNode = new MusicItemTreeNode(context, id + "$$" + albumRowId, id,
                        albumTitle, "object.item.audioItem.musicTrack", albumKey,
                        albumArtist, albumSubject, trackNumber, year, albumArt);
                // The child id is this node's id, then "$$", then the row _ID, so "7" and 345 give
                // "7$$345". The track's rowId is set to the album key rather than its own _ID. The
                // single DataItem, tagged default, carries the file path, MIME type, size and
                // duration.
                musicItemTreeNode.addDataItem(musicItemTreeNode.new DataItem("default", albumArtUri,
                        albumMimeType, numBytes, duration));

                /* Add track to ordered list */
                songNodes.add(musicItemTreeNode);

                /* Next iteration */
                stillMoreRecords = musicItemCursor.moveToNext();
                // limit counts down once for each node built, so after the loop it holds how many
                // of the requested rows were not filled.
                limit--;
            }//End while(...)
        }
        catch (Exception e)
        {
            // The offset and limit are logged as they stand at the failure, which may differ from
            // the caller's values after the child-id override or the countdown. Nodes built before
            // the failure stay in the returned list.
            Log.e("Jalrevik-ContentDir","MusicAlbumTreeNode.getChildren - an error occurred getting the music album tracks, "
                    + "childIdToMatch: " + optionalChildIdentifier + ", startingIndex: " + offset + ", "
                    + "requestedCount: " + limit + ", sortProcessor: " + sortProcessor, e);
        }
        finally
        {
            // The cursor is closed whether the method succeeds or fails. It is still null if the
            // failure happened before the query.
            if(musicItemCursor != null)
                musicItemCursor.close();
        }

        return songNodes;
    }

}
