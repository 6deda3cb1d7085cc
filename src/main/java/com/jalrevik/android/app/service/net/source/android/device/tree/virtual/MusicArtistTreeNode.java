/*
 * Lists every track by one music artist as leaf nodes, one page at a time. getChildren maps the
 * node's rowId to an artist key through MediaUtils and queries the external audio table for rows
 * with that key, sorted by title by default. It builds a MusicItemTreeNode with one DataItem for
 * each row, starting at offset and stopping after limit rows, then hands a non-empty list to
 * MediaUtils.addAlbumArtToMusicItems. The child count comes from the constructor and is returned
 * unchanged. Errors are logged, and the tracks built so far are returned.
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

public final class MusicArtistTreeNode extends VirtualTreeNode
{
    /**
     * The count is trusted as given; renewChildCount returns it without running a query.
     */
    public MusicArtistTreeNode(Context context, String id, String parentId, String title, String creator,
                                 String rowId, int childCount)
    {
        super(context, id, parentId, title, creator, rowId);

        this.childCount = childCount;
    }

    @Override
    protected int renewChildCount() { return this.childCount; }


    @Override
    protected List<MusicItemTreeNode> getChildren(String optionalChildIdentifier, long offset, long limit,
                                        SortProcessor sortProcessor)
    {
        List<MusicItemTreeNode> artistTracks = new ArrayList<MusicItemTreeNode>();
        Cursor musicItemCursor = null;

        try
        {
            // Rows are matched on ARTIST_KEY, so a null key becomes an exception that the catch
            // turns into an empty list.
            String artistKey = MediaUtils.lookupArtistKeyFromArtistRowId(context, rowId);
            if(artistKey == null)
                throw new IllegalStateException("Unable to get the artist key from the album row id: " + rowId);

            /* Setup default sort order */
            String defaultSort = MediaStore.Audio.AudioColumns.TITLE;
            // Tracks are sorted by title unless a sortProcessor supplies clauses, which SQLHelper
            // converts into the ORDER BY text, with the title default passed along.
            if(sortProcessor != null)
                defaultSort = SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.AUDIO_ITEM, sortProcessor.getSortClauses(),
                                                               defaultSort);

            /* Create a list of columns to retrieve */
            String[] columns = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.MIME_TYPE,
                    MediaStore.Audio.AudioColumns.TRACK,
                    MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.ALBUM_KEY,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.YEAR
            };

            /* Query the Data URI for the desired fields */
            String selection = MediaStore.Audio.AudioColumns.ARTIST_KEY + " = ?";
            String[] selectionArgs = new String[] { artistKey };
            // A child id adds an _ID match to the artist filter and resets paging to offset 0 and
            // limit 1, so at most that one track comes back.
            if(optionalChildIdentifier != null)
            {
                selection += " AND " + MediaStore.Audio.AudioColumns._ID + " = ?";

                // Create args properly allocated
                selectionArgs = new String[] { artistKey, optionalChildIdentifier };

                offset = 0;
                limit = 1;
            }

            musicItemCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                    columns, selection, selectionArgs, defaultSort);

            // An offset at or past the end makes moveToPosition return false, which gives an empty
            // list. A null cursor throws here and ends in the catch. The offset is cast to int
            // before the move.
            boolean stillMoreRecords = musicItemCursor.moveToPosition((int)offset);
            while (stillMoreRecords && limit > 0)
            {
                /* Parse each of the wanted columns */
                String artistRowId = MediaStore.Audio.Media._ID;
                String artistTitle = MediaStore.Audio.AudioColumns.TITLE;
                String artistArtist = MediaStore.Audio.AudioColumns.ARTIST;
                String artistSubject = MediaStore.Audio.AudioColumns.ALBUM;
                String artistArtUri = MediaStore.Audio.AudioColumns.DATA;
                String artistMimeType = MediaStore.Audio.AudioColumns.MIME_TYPE;
                String artistTrackNumber = MediaStore.Audio.AudioColumns.TRACK;
                String artistBytes = MediaStore.Audio.AudioColumns.SIZE;
                // ALBUM_KEY is read from each row, so each track node's rowId is the album key of
                // that row, not the artist key or the track _ID.
                String albumKey = MediaStore.Audio.AudioColumns.ALBUM_KEY;
                String artistDuration = MediaStore.Audio.AudioColumns.DURATION;
                String artistYear = MediaStore.Audio.AudioColumns.YEAR;

                artistRowId = "" + musicItemCursor.getLong(musicItemCursor.getColumnIndex(artistRowId));
                artistTitle = musicItemCursor.getString(musicItemCursor.getColumnIndex(artistTitle));
                artistArtist = musicItemCursor.getString(musicItemCursor.getColumnIndex(artistArtist));
                artistSubject = musicItemCursor.getString(musicItemCursor.getColumnIndex(artistSubject));
                artistArtUri = musicItemCursor.getString(musicItemCursor.getColumnIndex(artistArtUri));
                artistMimeType = musicItemCursor.getString(musicItemCursor.getColumnIndex(artistMimeType));
                int trackNumber = musicItemCursor.getInt(musicItemCursor.getColumnIndex(artistTrackNumber));
                long numBytes = musicItemCursor.getLong(musicItemCursor.getColumnIndex(artistBytes));
                albumKey = musicItemCursor.getString(musicItemCursor.getColumnIndex(albumKey));
                long duration = musicItemCursor.getLong(musicItemCursor.getColumnIndex(artistDuration));
                int year = musicItemCursor.getInt(musicItemCursor.getColumnIndex(artistYear));

                /* Create the track item */
                MusicItemTreeNode musicItemTreeNode = new MusicItemTreeNode(context, id + "$$" + artistRowId,
                        id, artistTitle, "object.item.audioItem.musicTrack", albumKey,
                        artistArtist, artistSubject, trackNumber, year);
                // The child id is this node's id, "$$" and the row _ID, e.g. "9$$120". No album
                // art is passed, so it stays null until the album-art step after the loop runs.
                // One DataItem, tagged default, holds path, MIME type, size and duration.
                musicItemTreeNode.addDataItem(musicItemTreeNode.new DataItem("default", artistArtUri,
                        artistMimeType, numBytes, duration));

                /* Add track to ordered list */
                artistTracks.add(musicItemTreeNode);

                /* Next iteration */
                stillMoreRecords = musicItemCursor.moveToNext();
                // Album art is only looked up when at least one track was built. Because that
                // lookup sits inside the try, a failure there is logged like a query failure, and
                // the tracks already built are still returned.
                limit--;
            }

            /* Add album art */
            if(artistTracks.size() > 0)
                MediaUtils.addAlbumArtToMusicItems(context, artistTracks);
        }
        catch (Exception e)
        {
            // The logged offset and limit are the values at the failure, after any child-id
            // override or countdown.
            Log.e("Jalrevik-ContentDir","MusicArtistTreeNode.getChildren - an error occurred getting the music album tracks, "
                    + "childIdToMatch: " + optionalChildIdentifier + ", startingIndex: " + offset + ", "
                    + "requestedCount: " + limit + ", sortProcessor: " + sortProcessor, e);
        }
        finally
        {
            // Closes the cursor on every path; it is still null if the key lookup or sort setup
            // failed.
            if(musicItemCursor != null)
                musicItemCursor.close();
        }

        return artistTracks;
    }

}
