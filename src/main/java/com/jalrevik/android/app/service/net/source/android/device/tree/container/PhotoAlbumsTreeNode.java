/*
 * Presents the device's image buckets as photo album containers under this node. Both methods work
 * out albums by scanning image rows. renewChildCount counts distinct bucket ids. getChildren
 * groups rows by bucket to get a name and an image count for each, builds PhotoAlbumTreeNodes,
 * sorts them by name, and only then applies the paging window. Cursors are closed in finally. On
 * an exception the error is logged, and paging is applied to whatever albums had been built.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.container;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.virtual.PhotoAlbumTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A content directory container for photo albums.
 */
public final class PhotoAlbumsTreeNode extends DynamicTreeNode {

    public PhotoAlbumsTreeNode(Context context, String id, String parentId, String name, String type) {
        super(context, id, parentId, name, type);
    }


    @Override
    protected int renewChildCount() {
        int result = 0;
        Cursor cursor = null;
        try {
            String[] projection = new String[] {MediaStore.Images.Media.BUCKET_ID};

            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

            // Reads every image row and keeps each bucket id once; for example, 10 images spread
            // over 3 buckets count as 3.
            Set<String> setOfBucketIds = new LinkedHashSet<String>();
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(0);
                setOfBucketIds.add(bucketId);
            }
            result = setOfBucketIds.size();
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "PhotoAlbumsTreeNode.renewChildCount - an error occurred getting the number of photo albums", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    @Override
    protected List<PhotoAlbumTreeNode> getChildren(String childIdToMatch, long startingIndex, long requestedCount, SortProcessor sortProcessor) {
        List<PhotoAlbumTreeNode> result = new ArrayList<PhotoAlbumTreeNode>();

        Cursor cursor = null;
        try {
            String sortOrderStmt = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;

            String[] projection = new String[] {MediaStore.Images.Media.BUCKET_ID,
                                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

            String selectionClause = null;
            String[] selectionArgs = null;
            // An id lookup restricts the rows to that bucket but leaves startingIndex and
            // requestedCount as given. The clamping below still applies to the one-album result,
            // so a startingIndex above 0 returns an empty list.
            if (childIdToMatch != null) {
                selectionClause = MediaStore.Images.Media.BUCKET_ID + " = ?";
                selectionArgs = new String[] {childIdToMatch};
            }

            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selectionClause, selectionArgs, sortOrderStmt);

            Map<String, String> bucketIdToNameMap = new HashMap<String, String>();
            Map<String, Integer> bucketIdToCountMap = new HashMap<String, Integer>();

            boolean isValid = cursor.moveToFirst();
            while (isValid) {
                String bucketId = cursor.getString(0);
                String bucketName = cursor.getString(1);

                // The first row seen for a bucket fixes its name, and later rows only raise its
                // count. For example, 4 images in one bucket give a count of 4.
                if (bucketIdToNameMap.containsKey(bucketId)) {
                    int count = bucketIdToCountMap.get(bucketId).intValue();
                    count++;
                    bucketIdToCountMap.put(bucketId, count);
                }
                else {
                    bucketIdToNameMap.put(bucketId, bucketName);
                    bucketIdToCountMap.put(bucketId, 1);
                }

                isValid = cursor.moveToNext();
            }

            // now convert the map of info to a real entities list
            for (String bucketId : bucketIdToNameMap.keySet()) {
                String bucketName = bucketIdToNameMap.get(bucketId);
                int numImages = bucketIdToCountMap.get(bucketId).intValue();

                // A null bucket name becomes the localized unknown text in the TreeNode
                // constructor, so the name sort below never meets a null.
                result.add(new PhotoAlbumTreeNode(context, (id + "$$" + bucketId), id, bucketName, "object.container.album.photoAlbum", bucketId, numImages));
            }
        }
        catch (Exception e) {
            Log.e("Jalrevik-ContentDir", "PhotoAlbumsTreeNode.getChildren - an error occurred getting the photo albums, childIdToMatch: " + childIdToMatch +
                                      ", startingIndex: " + startingIndex + ", requestedCount: " + requestedCount + ", sortProcessor: " + sortProcessor, e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Sorting by name happens before the window is cut, so every page is taken from the same
        // name-ordered list.
        Collections.sort(result);

        // startingIndex is clamped to the range 0 to size, and a positive requestedCount is capped
        // at what remains; 0 or less means all the rest. For example, with 5 albums, start 3 and
        // count 10 give fromIndex 3 and toIndex 3 + min(10, 2) = 5, which is two albums. Start 7
        // gives 5 to 5, an empty list.
        int fromIndex = (int) Math.min(Math.max(startingIndex, 0), result.size());
        int toIndex = result.size();
        if (requestedCount > 0) {
            toIndex = fromIndex + (int) Math.min(requestedCount, result.size() - fromIndex);
        }

        // Copying the subList returns a list that does not depend on the full sorted result.
        return new ArrayList<PhotoAlbumTreeNode>(result.subList(fromIndex, toIndex));
    }
}
