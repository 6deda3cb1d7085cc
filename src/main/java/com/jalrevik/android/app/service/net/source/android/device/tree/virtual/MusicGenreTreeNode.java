/*
 * Lists the tracks that belong to one music genre. Unlike the album and artist nodes, this node
 * uses rowId directly as the numeric genre id to build the media store's genre-members URI. No key
 * lookup is needed, and no selection is applied unless a single child is requested.
 * renewChildCount counts the members with a query the first time and caches the result in
 * childCount. getChildren pages through the members, builds a MusicItemTreeNode with one DataItem
 * for each row, and then passes a non-empty list to MediaUtils.addAlbumArtToMusicItems. Failures
 * are logged, and the tracks built so far are returned.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.virtual;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.MusicItemTreeNode;

import java.util.ArrayList;
import java.util.List;

public final class MusicGenreTreeNode extends VirtualTreeNode
{
    /**
     * No child count is given, so whether renewChildCount queries depends on the value childCount
     * already holds.
     */
    public MusicGenreTreeNode(Context context, String id, String parentId, String title, String creator, String rowId)
    {
        super(context, id, parentId, title, creator, rowId);
    }

    @Override
    protected int renewChildCount()
    {
        // Queries only while childCount is -1. After one successful count, the stored value is
        // returned without touching the provider. A failed query leaves childCount unchanged, so
        // the next call tries again.
        if(childCount == -1)
        {
            Cursor musicTrackCursor = null;
            try
            {
                // Only _ID is fetched, because just the row count is used.
                final String[] cols = new String[] { MediaStore.Audio.Genres.Members._ID };

                // rowId is used directly as the numeric genre id. Long.parseLong throws for a null
                // or non-numeric value, and that error is logged below.
                Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(rowId));
                musicTrackCursor = contentResolver.query(genreUri, cols, null, null, null);
                childCount = musicTrackCursor.getCount();
            }
            catch (Exception e)
            {
                Log.e("Jalrevik-ContentDir", "MusicGenreTreeNode.renewChildCount - an error occurred getting the number of music "
                        + "genre tracks", e);
            }
            finally
            {
                if(musicTrackCursor != null)
                    musicTrackCursor.close();
            }
        }

        // Returns the cached count, or the unchanged value if counting failed.
        return childCount;
    }

    @Override
    protected List<MusicItemTreeNode> getChildren(String optionalChildIdentifier, long offset, long limit,
                                        SortProcessor sortProcessor)
    {
        Cursor musicItemCursor = null;
        List<MusicItemTreeNode> genreTracks = new ArrayList<MusicItemTreeNode>();

        try
        {
            /* Setup default sort order */
            String defaultSort = MediaStore.Audio.AudioColumns.TITLE;
            // Members are sorted by title unless a sortProcessor supplies clauses for SQLHelper to
            // turn into the ORDER BY text.
            if(sortProcessor != null)
                defaultSort = SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.AUDIO_ITEM, sortProcessor.getSortClauses(),
                        defaultSort);

            /* Create a list of columns to retrieve */
            String[] columns = new String[]{
                    MediaStore.Audio.Genres.Members._ID,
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
            String selection = null;
            // With no child id, selection and args stay null, so every member under the genre URI
            // is returned and only offset and limit trim the result.
            String[] selectionArgs = null;
            // A child id matches the member _ID and resets paging to offset 0 and limit 1, so at
            // most that one track comes back.
            if(optionalChildIdentifier != null)
            {
                selection = MediaStore.Audio.Genres.Members._ID + " = ?";

                // Create args properly allocated
                selectionArgs = new String[] { optionalChildIdentifier };

                offset = 0;
                limit = 1;
            }

            // The same parse as in renewChildCount; a null or non-numeric rowId throws here, and
            // the method returns an empty list.
            Uri genreUri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(rowId));
            musicItemCursor = contentResolver.query(genreUri, columns, selection, selectionArgs, defaultSort);

            /* Parse the result */
            boolean stillMoreRecords = musicItemCursor.moveToPosition((int)offset);
            // The loop ends at the end of the cursor or after limit rows. An offset past the last
            // row makes moveToPosition return false, which gives an empty list, and a null cursor
            // throws into the catch.
            while (stillMoreRecords && limit > 0)
            {
                /* Parse each of the wanted columns */
                String genreRowId = MediaStore.Audio.Genres.Members._ID;
                String genreTitle = MediaStore.Audio.AudioColumns.TITLE;
                String genreArtist = MediaStore.Audio.AudioColumns.ARTIST;
                String genreSubject = MediaStore.Audio.AudioColumns.ALBUM;
                String genreArtUri = MediaStore.Audio.AudioColumns.DATA;
                String genreMimeType = MediaStore.Audio.AudioColumns.MIME_TYPE;
                String genreTrackNumber = MediaStore.Audio.AudioColumns.TRACK;
                String genreBytes = MediaStore.Audio.AudioColumns.SIZE;
                // Each row's ALBUM_KEY becomes the track node's rowId, as in the artist listing.
                String albumKey = MediaStore.Audio.AudioColumns.ALBUM_KEY;
                String genreDuration = MediaStore.Audio.AudioColumns.DURATION;
                String genreYear = MediaStore.Audio.AudioColumns.YEAR;

                genreRowId = "" + musicItemCursor.getLong(musicItemCursor.getColumnIndex(genreRowId));
                genreTitle = musicItemCursor.getString(musicItemCursor.getColumnIndex(genreTitle));
                genreArtist = musicItemCursor.getString(musicItemCursor.getColumnIndex(genreArtist));
                genreSubject = musicItemCursor.getString(musicItemCursor.getColumnIndex(genreSubject));
                genreArtUri = musicItemCursor.getString(musicItemCursor.getColumnIndex(genreArtUri));
                genreMimeType = musicItemCursor.getString(musicItemCursor.getColumnIndex(genreMimeType));
                int trackNumber = musicItemCursor.getInt(musicItemCursor.getColumnIndex(genreTrackNumber));
                long numBytes = musicItemCursor.getLong(musicItemCursor.getColumnIndex(genreBytes));
                albumKey = musicItemCursor.getString(musicItemCursor.getColumnIndex(albumKey));
                long duration = musicItemCursor.getLong(musicItemCursor.getColumnIndex(genreDuration));
                int year = musicItemCursor.getInt(musicItemCursor.getColumnIndex(genreYear));

                /* Create the track item */
                MusicItemTreeNode musicItemTreeNode = new MusicItemTreeNode(context, id + "$$" + genreRowId,
                        id, genreTitle, "object.item.audioItem.musicTrack", albumKey,
                        genreArtist, genreSubject, trackNumber, year);
                // The child id is this node's id, "$$" and the member _ID, e.g. "4$$77". The node
                // starts without album art. Its single DataItem, tagged default, holds path, MIME
                // type, size and duration.
                musicItemTreeNode.addDataItem(musicItemTreeNode.new DataItem("default", genreArtUri,
                        genreMimeType, numBytes, duration));

                /* Add track to ordered list */
                genreTracks.add(musicItemTreeNode);

                /* Next iteration */
                stillMoreRecords = musicItemCursor.moveToNext();
                // limit counts down once for each track built; the loop exits when it reaches
                // zero.
                limit--;
            }

            /* Add album art */
            if(genreTracks.size() > 0)
                MediaUtils.addAlbumArtToMusicItems(context, genreTracks);
        }
        catch (Exception e)
        {
            // The logged offset and limit reflect any child-id override and the countdown at the
            // moment of failure. Tracks built before the failure are kept.
            Log.e("Jalrevik-ContentDir","MusicGenreTreeNode.getChildren - an error occurred getting the music genre tracks, "
                    + "childIdToMatch: " + optionalChildIdentifier + ", startingIndex: " + offset + ", "
                    + "requestedCount: " + limit + ", sortProcessor: " + sortProcessor, e);
        }
        finally
        {
            // Closes the cursor on every path; it is still null if parsing rowId or building the
            // query failed.
            if(musicItemCursor != null)
                musicItemCursor.close();
        }

        // Returns an empty list on an early failure and a partial list on a failure partway
        // through.
        return genreTracks;
    }

}
