/*
 * Lists the photos in one image bucket as PhotoItemTreeNode leaves, one page at a time.
 * getChildren queries the external images table for rows whose BUCKET_ID equals this node's rowId.
 * It builds one node with a single DataItem for each row from offset up to limit, then passes a
 * non-empty list to MediaUtils.addPhotoThumbnailToPhotoItems. The child count is fixed at
 * construction. Errors are logged, and the photos built so far are returned.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.virtual;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.PhotoItemTreeNode;

import java.util.ArrayList;
import java.util.List;

public final class PhotoAlbumTreeNode extends VirtualTreeNode
{
    /**
     * The given childCount is kept as is; renewChildCount returns it without a query.
     */
    public PhotoAlbumTreeNode(Context context, String id, String parentId, String title, String creator,
                                String rowId, int childCount)
    {
        super(context, id, parentId, title, creator, rowId);

        this.childCount = childCount;
    }

    @Override
    protected int renewChildCount() { return this.childCount; }


    @Override
    protected List<PhotoItemTreeNode> getChildren(String optionalChildIdentifier, long offset, long limit,
                                        SortProcessor sortProcessor)
    {
        Cursor albumItemCursor = null;
        List<PhotoItemTreeNode> albumPhotos = new ArrayList<PhotoItemTreeNode>();

        try
        {
            /* Setup default sort order */
            String titleColumn = MediaStore.Images.Media.DISPLAY_NAME;
            // DISPLAY_NAME serves as the title column before Jelly Bean and TITLE from Jelly Bean
            // on. The same variable also picks the fetched column and the one read in the loop, so
            // all three stay in step.
            if(AndroidUtils.isAtLeastJellyBean())
                titleColumn = MediaStore.Images.Media.TITLE;
            // By default the newest photos come first, ordered by DATE_TAKEN descending, with ties
            // broken by the chosen title column.
            String defaultSort = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + titleColumn;

            // A sortProcessor replaces this order with the text SQLHelper builds from its clauses,
            // and the default is passed along.
            if(sortProcessor != null)
                defaultSort = SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.PHOTO_ITEM, sortProcessor.getSortClauses(),
                                                               defaultSort);

            /* Create a list of columns to retrieve */
            String[] columns = new String[] {
                    MediaStore.Images.Media._ID,
                    titleColumn,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DESCRIPTION
            };

            /* Query the Data URI for the desired fields */
            String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            // rowId is used as the bucket id as it stands, with no lookup.
            String[] selectionArgs = new String[] { rowId };
            // A child id adds an _ID match inside the bucket and forces offset 0 and limit 1, so
            // at most one photo comes back.
            if(optionalChildIdentifier != null)
            {
                selection += " AND " + MediaStore.Images.Media._ID + " = ?";

                // Create args properly allocated
                selectionArgs = new String[] { rowId, optionalChildIdentifier };

                offset = 0;
                limit = 1;
            }

            /* Query the data */
            albumItemCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columns, selection, selectionArgs, defaultSort);

            /* Parse the result */
            boolean stillMoreRecords = albumItemCursor.moveToPosition((int)offset);
            // An offset at or past the row count makes moveToPosition return false, which gives an
            // empty list. A null cursor throws here into the catch.
            while (stillMoreRecords && limit > 0)
            {
                /* Parse each of the wanted columns */
                String albumRowId = MediaStore.Images.Media._ID;
                // Reads whichever title column was chosen above, so the title is the display name
                // before Jelly Bean.
                String albumTitle = titleColumn;
                String albumArtUri = MediaStore.Images.Media.DATA;
                String albumMimeType = MediaStore.Files.FileColumns.MIME_TYPE;
                String albumDateTaken = MediaStore.Images.Media.DATE_TAKEN;
                String albumBytes = MediaStore.Images.Media.SIZE;
                String albumDescription = MediaStore.Images.Media.DESCRIPTION;

                albumRowId = "" + albumItemCursor.getLong(albumItemCursor.getColumnIndex(albumRowId));
                albumTitle = albumItemCursor.getString(albumItemCursor.getColumnIndex(albumTitle));
                albumArtUri = albumItemCursor.getString(albumItemCursor.getColumnIndex(albumArtUri));
                albumMimeType = albumItemCursor.getString(albumItemCursor.getColumnIndex(albumMimeType));
                long dateTaken = albumItemCursor.getLong(albumItemCursor.getColumnIndex(albumDateTaken));
                long numBytes = albumItemCursor.getLong(albumItemCursor.getColumnIndex(albumBytes));
                albumDescription = albumItemCursor.getString(albumItemCursor.getColumnIndex(albumDescription));

                /* Create the photo item */
                PhotoItemTreeNode photoItemTreeNode = new PhotoItemTreeNode(context, id + "$$" + albumRowId, id,
                        albumTitle, "object.item.imageItem.photo", albumRowId,
                        dateTaken, albumDescription);
                // Unlike the music nodes, each photo node's rowId is its own _ID. The child id
                // joins this node's id, "$$" and that _ID, e.g. "3$$88". The four-argument
                // DataItem leaves duration at -1.
                photoItemTreeNode.addDataItem(photoItemTreeNode.new DataItem("default", albumArtUri,
                        albumMimeType, numBytes));

                /* Add photo to ordered list */
                albumPhotos.add(photoItemTreeNode);

                /* Next iteration */
                stillMoreRecords = albumItemCursor.moveToNext();
                // Thumbnails are only added when at least one photo was built. A failure there
                // falls into the same catch, and the photos are still returned.
                limit--;
            }

            /* Add photo thumbnails */
            if(albumPhotos.size() > 0)
                MediaUtils.addPhotoThumbnailToPhotoItems(context, albumPhotos, true);
        }
        catch (Exception e)
        {
            // The offset and limit are logged as they stood when the failure happened.
            Log.e("Jalrevik-ContentDir","PhotoAlbumTreeNode.getChildren - an error occurred getting the photo album items, "
                    + "childIdToMatch: " + optionalChildIdentifier + ", startingIndex: " + offset + ", "
                    + "requestedCount: " + limit + ", sortProcessor: " + sortProcessor, e);
        }
        finally
        {
            // Closes the cursor on every path; it is null if the failure happened before the
            // query.
            if(albumItemCursor != null)
                albumItemCursor.close();
        }

        // Returns an empty list, a partial list, or the full requested page.
        return albumPhotos;
    }

}
