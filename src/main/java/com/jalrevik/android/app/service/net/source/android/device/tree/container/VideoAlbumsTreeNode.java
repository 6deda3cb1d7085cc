/*
 * Groups the device's external videos into albums keyed by bucket id. renewChildCount counts the
 * distinct bucket ids across all video rows. getChildren reads the bucket id and name of every
 * video row, tallies the videos in each bucket, and builds one VideoAlbumTreeNode per bucket with
 * that tally. It then sorts and pages the albums in memory, so each call reads the whole video
 * table whatever page is asked for.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Video;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.virtual.VideoAlbumTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VideoAlbumsTreeNode extends DynamicTreeNode {

  public VideoAlbumsTreeNode(final Context context, final String id, final String parentId,
      final String title, final String clazz) {
    super(context, id, parentId, title, clazz);
  }

  @Override
  protected int renewChildCount() {
    Cursor cursor = null;
    int videoAlbumCount = 0;

    try {
      String[] projection = { Video.Media.BUCKET_ID };
      cursor = contentResolver.query(Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

      // The set keeps each bucket id once, so rows with buckets A, A and B count as 2 albums.
      Set<String> videoAlbumsBucketIds = new LinkedHashSet<>();

      while (cursor.moveToNext()) {
        videoAlbumsBucketIds.add(cursor.getString(0));
      }

      videoAlbumCount = videoAlbumsBucketIds.size();
    } catch (Exception e) {
      Log.e("Jalrevik-ContentDir",
          "VideoAlbumsTreeNode.renewChildCount - an error occurred getting the number of video albums",
          e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return videoAlbumCount;
  }

  @Override
  protected List<VideoAlbumTreeNode> getChildren(final String childIdToMatch,
      final long startingIndex, final long requestedCount, final SortProcessor sortProcessor) {
    Cursor cursor = null;
    List<VideoAlbumTreeNode> children = new ArrayList<>();

    try {
      // The name order from the query does not survive the HashMap grouping below; the final order
      // comes from Collections.sort.
      String sortOrder = Video.Media.BUCKET_DISPLAY_NAME;
      String[] projection =
          new String[] { Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME };
      String selection = null;
      String[] selectionArgs = null;

      // A matched id narrows the query to one bucket, but startingIndex and requestedCount are not
      // reset and still apply to the in-memory paging at the end.
      if (childIdToMatch != null) {
        selection = Video.Media.BUCKET_ID + " = ?";
        selectionArgs = new String[] { childIdToMatch };
      }

      cursor =
          contentResolver.query(Video.Media.EXTERNAL_CONTENT_URI, projection, selection,
              selectionArgs, sortOrder);

      boolean exists = cursor.moveToFirst();
      Map<String, String> videoAlbumIdToNameMap = new HashMap<>();
      Map<String, Integer> videoAlbumIdToChildCount = new HashMap<>();
      String videoAlbumId;
      String videoAlbumName;
      int videoAlbumChildCount;

      // The first row seen for a bucket supplies its name and starts its count at 1, and later
      // rows only add to the count; rows (7, Camera), (7, Camera), (9, Clips) give 7 with 2 videos
      // and 9 with 1.
      while (exists) {
        videoAlbumId = cursor.getString(0);
        videoAlbumName = cursor.getString(1);
        if (videoAlbumIdToNameMap.containsKey(videoAlbumId)) {
          // Increment the child count
          videoAlbumChildCount = videoAlbumIdToChildCount.get(videoAlbumId);
          videoAlbumChildCount++;
          videoAlbumIdToChildCount.put(videoAlbumId, videoAlbumChildCount);
        } else {
          videoAlbumIdToNameMap.put(videoAlbumId, videoAlbumName);
          videoAlbumIdToChildCount.put(videoAlbumId, 1);
        }
        exists = cursor.moveToNext();
      }

      // HashMap iteration order is unspecified, so nodes are built in arbitrary order before
      // sorting.
      for (Iterator<String> idIterator = videoAlbumIdToNameMap.keySet().iterator(); idIterator
          .hasNext();) {
        videoAlbumId = idIterator.next();
        videoAlbumName = videoAlbumIdToNameMap.get(videoAlbumId);
        videoAlbumChildCount = videoAlbumIdToChildCount.get(videoAlbumId);
        // Each album id joins this node's id, "$$" and the bucket id, and the node gets the video
        // tally as its child count.
        children.add(new VideoAlbumTreeNode(context, id + "$$" + videoAlbumId, id, videoAlbumName,
            "object.container", videoAlbumId, videoAlbumChildCount));
      }
    } catch (Exception e) {
      Log.e(
          "Jalrevik-ContentDir",
          "VideoAlbumsTreeNode.getChildren - an error occurred getting the video albums, childIdToMatch: "
              + childIdToMatch + ", startingIndex: " + startingIndex + ", requestedCount: "
              + requestedCount + ", sortProcessor: " + sortProcessor, e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // The sort uses VideoAlbumTreeNode's own ordering and also runs after a logged failure, on
    // whatever albums were built.
    Collections.sort(children);

    // fromIndex is clamped into 0..size, and a requestedCount of zero or less means all remaining
    // albums; with 5 albums, index 3 and count 10 give 3 to 3 + min(10, 2) = 5, while index 8
    // gives an empty page.
    int fromIndex = (int) Math.min(Math.max(startingIndex, 0), children.size());
    int toIndex = children.size();
    if (requestedCount > 0) {
      toIndex = fromIndex + (int) Math.min(requestedCount, children.size() - fromIndex);
    }

    // Copying the subList returns a list that is not a view backed by children.
    return new ArrayList<>(children.subList(fromIndex, toIndex));
  }
}
