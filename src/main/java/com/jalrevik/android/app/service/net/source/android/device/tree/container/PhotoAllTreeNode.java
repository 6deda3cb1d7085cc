/*
 * Lists every image in the device's external media store as one container: renewChildCount counts
 * the image rows, and getChildren reads one sorted page of them. getChildren wraps each row in a
 * PhotoItemTreeNode that carries a single "default" data item, then adds thumbnails to the whole
 * page in one batch. A non-null childIdToMatch turns the page request into a lookup of one media
 * id. Both methods log and swallow any exception, returning 0 or the list built up to the failure.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images.Media;

import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.PhotoItemTreeNode;

import java.util.ArrayList;
import java.util.List;

public final class PhotoAllTreeNode extends DynamicTreeNode {

  public PhotoAllTreeNode(final Context context, final String id, final String parentId,
      final String title, final String clazz) {
    super(context, id, parentId, title, clazz);
  }

  @Override
  protected int renewChildCount() {
    // Any exception from the query or the count leaves photoCount at 0, so callers see an empty
    // container rather than an error.
    Cursor cursor = null;
    int photoCount = 0;

    try {
      String[] projection = { Media._ID };
      cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
      photoCount = cursor.getCount();
    } catch (Exception e) {
      Log.e("Jalrevik-ContentDir",
          "PhotoAllTreeNode.renewChildCount - an error occurred getting the number of photos", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return photoCount;
  }

  @Override
  protected List<PhotoItemTreeNode> getChildren(final String childIdToMatch, long startingIndex,
      long requestedCount, final SortProcessor sortProcessor) {
    Cursor cursor = null;
    List<PhotoItemTreeNode> children = new ArrayList<>();

    try {
      String keyField;
      // The key field is TITLE on Jelly Bean or later and DISPLAY_NAME before it; it is both the
      // sort tie-breaker and projection column 1, which the loop reads as the title.
      if (AndroidUtils.isAtLeastJellyBean()) {
        keyField = Media.TITLE;
      } else {
        keyField = Media.DISPLAY_NAME;
      }
      // By default, newest date taken comes first, with ties ordered by the key field; a
      // sortProcessor's clauses go to SQLHelper together with this default, and its result
      // replaces it.
      String sortOrder = Media.DATE_TAKEN + " DESC, " + keyField;
      if (sortProcessor != null) {
        sortOrder =
            SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.PHOTO_ITEM,
                sortProcessor.getSortClauses(), sortOrder);
      }
      // Column order fixes the indexes 0 to 6 read in the loop below, so adding or moving a column
      // means updating those reads.
      String[] projection =
          new String[] { BaseColumns._ID, keyField, Media.DATA, Media.MIME_TYPE, Media.DATE_TAKEN,
              Media.SIZE, Media.DESCRIPTION };
      String selection = null;
      String[] selectionArgs = null;

      // In match mode, paging is forced to index 0 and count 1, so at most one row is read
      // whatever paging the caller asked for.
      if (childIdToMatch != null) {
        selection = Media._ID + " = ?";
        selectionArgs = new String[] { childIdToMatch };
        startingIndex = 0;
        requestedCount = 1;
      }

      cursor =
          contentResolver.query(Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
              sortOrder);

      // moveToPosition returns false when the index is past the last row, so a page such as index
      // 40 over 25 rows yields an empty list; a requestedCount of zero or less also skips the
      // loop.
      boolean exists = cursor.moveToPosition((int) startingIndex);
      PhotoItemTreeNode photoItemTreeNode;

      while (exists && requestedCount > 0) {
        String id = "" + cursor.getLong(0);
        String title = cursor.getString(1);
        String uri = cursor.getString(2);
        String mimeType = cursor.getString(3);
        long dateTaken = cursor.getLong(4);
        long size = cursor.getLong(5);
        String description = cursor.getString(6);

        // The child id joins this node's id, "$$" and the media id, so parent "photos" and row 17
        // give "photos$$17"; the bare media id is passed separately.
        photoItemTreeNode =
            new PhotoItemTreeNode(context, this.id + "$$" + id, this.id, title,
                "object.item.imageItem.photo", id, dateTaken, description);
        photoItemTreeNode.addDataItem(photoItemTreeNode.new DataItem("default", uri, mimeType, size));
        children.add(photoItemTreeNode);
        requestedCount--;
        exists = cursor.moveToNext();
      }

      if (children.size() > 0) {
        MediaUtils.addPhotoThumbnailToPhotoItems(context, children, true);
      }
    } catch (Exception e) {
      // startingIndex and requestedCount are logged after match mode and the loop have changed
      // them, so requestedCount shows how many rows were still wanted.
      Log.e(
          "Jalrevik-ContentDir",
          "PhotoAllTreeNode.getChildren - an error occurred getting all photos, childIdToMatch: "
              + childIdToMatch + ", startingIndex: " + startingIndex + ", requestedCount: "
              + requestedCount + ", sortProcessor: " + sortProcessor, e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return children;
  }
}
