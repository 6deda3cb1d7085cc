/*
 * Lists every video in the device's external media store as one container, in the same way as the
 * photo list. renewChildCount counts video rows, and getChildren reads one sorted page into
 * VideoItemTreeNode children, each with a single "default" data item. It then adds thumbnails to
 * the page in one batch. A non-null childIdToMatch turns the page request into a lookup of one
 * media id. Failures are logged and swallowed, yielding 0 or the children built so far.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore.Video;

import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.VideoItemTreeNode;

import java.util.ArrayList;
import java.util.List;

public final class VideoAllTreeNode extends DynamicTreeNode {

  public VideoAllTreeNode(final Context context, final String id, final String parentId,
      final String title, final String clazz) {
    super(context, id, parentId, title, clazz);
  }

  @Override
  protected int renewChildCount() {
    Cursor cursor = null;
    int videoCount = 0;

    try {
      String[] projection = { Video.Media._ID };
      cursor =
          contentResolver.query(Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
      // If the query or the count throws, videoCount stays 0, so the container reports no videos
      // rather than failing.
      videoCount = cursor.getCount();
    } catch (Exception e) {
      Log.e("Jalrevik-ContentDir",
          "VideoAllTreeNode.renewChildCount - an error occurred getting the number of videos", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return videoCount;
  }

  @Override
  protected List<VideoItemTreeNode> getChildren(final String childIdToMatch,
      long startingIndex, long requestedCount, final SortProcessor sortProcessor) {
    Cursor cursor = null;
    List<VideoItemTreeNode> children = new ArrayList<>();

    try {
      String keyField;
      // TITLE is used on Jelly Bean or later and DISPLAY_NAME before it; this choice sets both the
      // default sort and projection column 1, which is read as the title.
      if (AndroidUtils.isAtLeastJellyBean()) {
        keyField = Video.Media.TITLE;
      } else {
        keyField = Video.Media.DISPLAY_NAME;
      }
      // The default order is the key field alone, without the date-first ordering the photo list
      // uses; a sortProcessor's clauses are combined with it through SQLHelper.
      String sortOrder = keyField;
      if (sortProcessor != null) {
        sortOrder =
            SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.VIDEO_ITEM,
                sortProcessor.getSortClauses(), sortOrder);
      }
      // The loop reads these ten columns by position 0 to 9, so the projection and the getString
      // and getLong indexes must change together.
      String[] projection =
          new String[] { BaseColumns._ID, keyField, Video.Media.DATA, Video.Media.MIME_TYPE,
              Video.Media.DATE_TAKEN, Video.Media.SIZE, Video.Media.ALBUM, Video.Media.DURATION,
              Video.Media.ARTIST, Video.Media.DESCRIPTION };
      String selection = null;
      String[] selectionArgs = null;

      // In match mode, paging is forced to index 0 and count 1, so at most one row is read
      // whatever paging the caller asked for.
      if (childIdToMatch != null) {
        selection = Video.Media._ID + " = ?";
        selectionArgs = new String[] { childIdToMatch };
        startingIndex = 0;
        requestedCount = 1;
      }

      cursor =
          contentResolver.query(Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
              selectionArgs, sortOrder);

      // An index past the last row makes moveToPosition return false and the list empty; for
      // example, index 30 over 12 videos returns nothing.
      boolean exists = cursor.moveToPosition((int) startingIndex);
      VideoItemTreeNode videoItemTreeNode;

      while (exists && requestedCount > 0) {
        String id = "" + cursor.getLong(0);
        String title = cursor.getString(1);
        String uri = cursor.getString(2);
        String mimeType = cursor.getString(3);
        long dateTaken = cursor.getLong(4);
        long size = cursor.getLong(5);
        String album = cursor.getString(6);
        long duration = cursor.getLong(7);
        String artist = cursor.getString(8);
        String description = cursor.getString(9);
        // The child id is this node's id, "$$" and the media id, such as "videos$$42"; album,
        // artist and description stay on the node.
        videoItemTreeNode =
            new VideoItemTreeNode(context, this.id + "$$" + id, this.id, title,
                "object.item.videoItem", id, dateTaken, album, artist, description);
        // Duration is stored on the data item next to the uri, MIME type and size, not on the node
        // itself.
        videoItemTreeNode.addDataItem(videoItemTreeNode.new DataItem("default", uri, mimeType, size,
            duration));
        children.add(videoItemTreeNode);
        requestedCount--;
        exists = cursor.moveToNext();
      }

      // Thumbnails are added to the whole page in one call, and the call is skipped when no rows
      // were read.
      if (children.size() > 0) {
        MediaUtils.addVideoThumbnailToVideoItems(context, children);
      }
    } catch (Exception e) {
      // The logged paging values are the adjusted ones, with requestedCount already reduced by the
      // rows read before the failure.
      Log.e(
          "Jalrevik-ContentDir",
          "VideoAllTreeNode.getChildren - an error occurred getting all videos, childIdToMatch: "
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
