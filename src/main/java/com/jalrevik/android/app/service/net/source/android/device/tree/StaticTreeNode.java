/*
 * Tree node with a fixed set of children held in a map sorted by id, so listings come back in id
 * string order and getChild is a map lookup. setChildren creates that map, so it must run before
 * any count, lookup or listing; until then they throw NullPointerException.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree;

import com.jalrevik.android.app.service.net.source.upnp.UPnPConstants;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StaticTreeNode extends TreeNode {

  private Map<String, TreeNode> children;

  public StaticTreeNode(final Context _context, final String _id, final String _parentId, final String _title, final String _upnpClass) {
    super(_context, _id, _parentId, _title, _upnpClass);
  }

  public int getChildCount() {
    return children.size();
  }

  public TreeNode getChild(final String _id) {
    return children.get(_id);
  }

  /**
   * The values are copied into a new list, so the page returned is a view of that copy and not of
   * the map.
   */
  public List<TreeNode> getChildren(final Object... _args) {
    final List<TreeNode> childrenTreeNodes = new ArrayList<TreeNode>(children.values());
    return page(childrenTreeNodes, (Long) _args[0], (Long) _args[1]);
  }

  /** The requested page of these children, as getChildren takes it of its own. */
  public static List<TreeNode> page(final List<TreeNode> childrenTreeNodes, final long startingIndex, long requestedCount) {
    // A count of 0 or above MAX_REQUESTED_COUNT means MAX_REQUESTED_COUNT.
    if (requestedCount == 0 || requestedCount > UPnPConstants.MAX_REQUESTED_COUNT) {
      requestedCount = UPnPConstants.MAX_REQUESTED_COUNT;
    }
    final long size = childrenTreeNodes.size();
    // Both ends are clamped into the list: with 5 children, start 3 and count 10 give indexes 3 to
    // 5, two nodes; start 8 gives 5 to 5, an empty list; a negative start counts as 0, and a
    // negative count yields an empty list.
    final long fromIndex = Math.max(0L, Math.min(startingIndex, size));
    final long toIndex = Math.max(fromIndex, Math.min(size, fromIndex + requestedCount));
    return childrenTreeNodes.subList((int) fromIndex, (int) toIndex);
  }

  /**
   * Replaces any earlier children, and a later node with the same id overwrites an earlier one.
   */
  public void setChildren(final List<TreeNode> _children) {
    children = new TreeMap<String, TreeNode>();
    for (final TreeNode treeNode : _children) {
      children.put(treeNode.id, treeNode);
    }
  }

  /**
   * Equal only when the superclass fields match and both children maps hold equal entries or both
   * are unset.
   */
  @Override
  public boolean equals(final Object obj) {
    boolean retVal = false;
    if (super.equals(obj)) {
      if (obj instanceof StaticTreeNode) {
        final StaticTreeNode other = (StaticTreeNode) obj;
        if (children == null ? other.children == null : children.equals(other.children)) {
          retVal = true;
        }
      }
    }

    return retVal;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 37 * result + children.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "[" + super.toString() + ",children=" + children + "]";
  }

}
