/*
 * Base for tree nodes whose children are computed on demand: subclasses supply the count and a
 * page of children, and this class caches the count against the content directory's system update
 * id.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree;

import com.jalrevik.android.app.service.net.source.upnp.UPnPConstants;

import android.content.ContentResolver;
import android.content.Context;

import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.AndroidContentDirectory;

import java.util.List;

public abstract class DynamicTreeNode extends TreeNode {

  /**
   * Starting at -1 makes the first getChildCount recompute whenever the directory's id is above
   * -1.
   */
  protected long currentSystemUpdateId = -1;
  protected int childCount = -1;
  protected ContentResolver contentResolver;

  public DynamicTreeNode(final Context _context, final String _id, final String _parentId, final String _title, final String _upnpClass) {
    super(_context, _id, _parentId, _title, _upnpClass);
    this.contentResolver = _context.getContentResolver();
  }

  /**
   * The count is recomputed only when the system update id has grown: cached id 4 and latest 5
   * triggers renewChildCount, while a second call that still sees 5 returns the cached value.
   */
  public int getChildCount() {
    long lastestSystemUpdateId = AndroidContentDirectory.getSystemUpdateId();
    if (lastestSystemUpdateId > currentSystemUpdateId) {
      childCount = renewChildCount();
      currentSystemUpdateId = lastestSystemUpdateId;
    }
    return childCount;
  }

  /**
   * Calls the protected overload directly with -1 index and count and no sorter, so these values
   * skip the clamping of the varargs form; only the first match is kept, and no match gives null.
   */
  public TreeNode getChild(final String _id) {
    List<? extends TreeNode> childrenTreeNodes = getChildren(_id, -1L, -1L, null);
    return childrenTreeNodes.size() > 0 ? childrenTreeNodes.get(0) : null;
  }

  /**
   * Arguments are a Long starting index, a Long count and a SortProcessor, in that order; a count
   * of 0 or above MAX_REQUESTED_COUNT becomes MAX_REQUESTED_COUNT, and the id passed on is null.
   */
  public List<? extends TreeNode> getChildren(final Object... _args) {
    long startingIndex = (Long) _args[0];
    long requestedCount = (Long) _args[1];
    if (requestedCount == 0 || requestedCount > UPnPConstants.MAX_REQUESTED_COUNT) {
      requestedCount = UPnPConstants.MAX_REQUESTED_COUNT;
    }
    final SortProcessor sortProcessor = (SortProcessor) _args[2];
    return getChildren(null, startingIndex, requestedCount, sortProcessor);

  }

  protected abstract int renewChildCount();

  protected abstract List<? extends TreeNode> getChildren(final String _id, final long _startingIndex, final long _requestedCount, final SortProcessor _sortProcessor);

}
