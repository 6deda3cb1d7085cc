/*
 * Represents one video bucket in the device media tree and lists the videos that belong to it.
 * getChildren queries the external video MediaStore for rows whose bucket id equals this node's
 * rowId, pages through the cursor, and turns each row into a VideoItemTreeNode carrying one data
 * item. Thumbnails are then attached to the whole batch in one MediaUtils call. The child count is
 * fixed at construction rather than queried.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.virtual;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Video.Media;

import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.SQLHelper;
import com.jalrevik.android.app.service.net.source.android.device.tree.item.VideoItemTreeNode;

import java.util.ArrayList;
import java.util.List;

public final class VideoAlbumTreeNode extends VirtualTreeNode {


	/**
	 * rowId is the bucket id that getChildren matches against Media.BUCKET_ID, and childCount is
	 * the value renewChildCount reports.
	 */
	public VideoAlbumTreeNode(Context context, String id, String parentId, String name, String type, String rowId, int childCount) {
		super(context, id, parentId, name, type, rowId);
		this.childCount = childCount;
	}


	/**
	 * Does not touch the media store, so the reported count does not follow videos added or
	 * removed after this node was built.
	 */
	@Override
	protected int renewChildCount() {
		// The count is supplied at construction time
		return this.childCount;
	}


	/**
	 * Returns an empty list when startingIndex is past the last row, and on any failure returns
	 * whatever items were built before it.
	 */
	@Override
	protected List<VideoItemTreeNode> getChildren(String childIdToMatch, long startingIndex, long requestedCount, SortProcessor sortProcessor) {
		Cursor mediaCursor = null;

		List<VideoItemTreeNode> albumVideos = new ArrayList<VideoItemTreeNode>();
		try {
			String displayNameColumn;
			// Whichever column is picked here is both the default sort key and the source of each
			// child's name (cursor index 1).
			if(AndroidUtils.isAtLeastJellyBean()) {
				displayNameColumn = Media.TITLE;
			} else {
				displayNameColumn = Media.DISPLAY_NAME;
			}
			String sortOrder = displayNameColumn;
			if(sortProcessor != null) {
				// The sort processor's clauses replace the default name-only ordering, with the
				// name column handed to SQLHelper alongside them.
				sortOrder = SQLHelper.generateSortOrderStmt(SQLHelper.MEDIA_TYPE.VIDEO_ITEM, sortProcessor.getSortClauses(), displayNameColumn);
			}

			// The cursor is read by position below, so this order must match the getXxx indices 0
			// to 9.
			String[] columns = new String[] {
					Media._ID,
					displayNameColumn,
					Media.DATA,
					Media.MIME_TYPE,
					Media.DATE_TAKEN,
					Media.SIZE,
					Media.ALBUM,
					Media.DURATION,
					Media.ARTIST,
					Media.DESCRIPTION
			};
			StringBuilder queryStmt = new StringBuilder();
			queryStmt.append(Media.BUCKET_ID);
			queryStmt.append(" = ?");
			String[] params = new String[] { rowId };
			// Looking up one child narrows the query to that _ID and forces paging to start 0,
			// count 1; for example, startingIndex 5 would otherwise skip the only matching row.
			if(childIdToMatch != null) {
				queryStmt.append(" AND ");
				queryStmt.append(Media._ID);
				queryStmt.append(" = ?");
				params = new String[] { rowId, childIdToMatch };
				startingIndex = 0;
				requestedCount = 1;
			}

			mediaCursor = contentResolver.query(
					Media.EXTERNAL_CONTENT_URI,
					columns,
					queryStmt.toString(),
					params,
					sortOrder);
			// moveToPosition returns false for an out-of-range index, which skips the loop; for
			// example, with 3 rows, startingIndex 1 and requestedCount 5, rows 1 and 2 are read
			// and then moveToNext ends the loop.
			boolean validCursor = mediaCursor.moveToPosition((int) startingIndex);
			while(validCursor && (requestedCount > 0)) {
				String mediaId           = mediaCursor.getLong(0) + "";
				String mediaTitle        = mediaCursor.getString(1);
				String mediaUri          = mediaCursor.getString(2);
				String videoFormat       = mediaCursor.getString(3);
				long   videoDateAdded    = mediaCursor.getLong(4);
				long   videoFileSize     = mediaCursor.getLong(5);
				String videoAlbumName    = mediaCursor.getString(6);
				long   videoDuration     = mediaCursor.getLong(7);
				String videoArtistName   = mediaCursor.getString(8);
				String videoDescription  = mediaCursor.getString(9);
				// The child id joins this node's id and the media _ID with "$$", and this node is
				// recorded as the parent.
				VideoItemTreeNode tn = new VideoItemTreeNode(
						context,
						id + "$$" + mediaId,
						id,
						mediaTitle,
						"object.item.videoItem",
						mediaId,
						videoDateAdded,
						videoAlbumName,
						videoArtistName,
						videoDescription);
				// Each video gets a single "default" data item holding its file path, MIME type,
				// size and duration.
				tn.addDataItem(tn.new DataItem("default", mediaUri, videoFormat, videoFileSize, videoDuration));
				albumVideos.add(tn);
				requestedCount--;
				validCursor = mediaCursor.moveToNext();
			}

			// Thumbnails are looked up only when at least one video was read.
			if(albumVideos.size() > 0) {
				MediaUtils.addVideoThumbnailToVideoItems(context, albumVideos);
			}
		} catch(Exception e) {
			// startingIndex and requestedCount are logged as they stand after any reassignment and
			// loop decrements, not as the caller passed them.
			Log.e("Jalrevik-ContentDir", "VideoAlbumTreeNode.getChildren - an error occurred getting the video album items, childIdToMatch: " + childIdToMatch + ", startingIndex: " + startingIndex + ", requestedCount: " + requestedCount + ", sortProcessor: " + sortProcessor, e);

		} finally {
			// The cursor is closed on both the normal and the failure path, and is null only if
			// the query itself threw.
			if(mediaCursor != null) {
				mediaCursor.close();
			}
		}

		return albumVideos;
	}
}
