/*
 * Base for content directory tree nodes. It holds the four identifying strings every node carries
 * and leaves child lookup, listing and counting to subclasses. The constructor validates those
 * strings, which lets equals, hashCode and toString use them directly. Equality and hashing cover
 * all four fields, while the natural ordering compares names only.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree;

import android.content.Context;

import com.jalrevik.android.app.R;

import java.util.List;

/**
 * An abstraction for a content directory tree node.
 */
public abstract class TreeNode implements Comparable<TreeNode>  {

    protected Context context;
    protected String id;
    protected String parentId;
    protected String name;
    protected String type;


    /**
     * id, parentId and type must be non-null or an IllegalArgumentException is thrown. A null name
     * is replaced by the localized unknown text, so a usable context is needed whenever name may
     * be null.
     */
    public TreeNode(Context context, String id, String parentId, String name, String type) {
        this.context = context;

        if (id == null) {
            throw new IllegalArgumentException("A tree node id can not be null");
        }
        if (parentId == null) {
            throw new IllegalArgumentException("A tree node parent id can not be null");
        }
        if (name == null) {
            name = context.getString(R.string.misc_unknown_text);
        }
        if (type == null) {
            throw new IllegalArgumentException("A tree node type can not be null");
        }

        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.type = type;
    }


    /**
     * Gets this node's id.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets this node's parent id.
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Gets this node's name (aka title).
     */
    public String getName() {
        return name;
    }

    /**
     * Gets this node's type.
     */
    public String getType() {
        return type;
    }


    /**
     * Gets the node with the given child id (if it exists).
     */
    public abstract TreeNode getChild(String childId);

    /**
     * Gets the children of this node.
     */
    public abstract List<? extends TreeNode> getChildren(Object... objects);

    /**
     * Gets the total number of children.
     */
    public abstract int getChildCount();


    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (this == o) {
            result = true;
        }
        else if ( ! (o instanceof TreeNode)) {
            result = false;
        }
        else {
            TreeNode other = (TreeNode) o;
            // Nodes are equal only when id, parentId, name and type all match, so the same id
            // under a different name counts as a different node.
            if ( (! id.equals(other.id)) ||
                 (! parentId.equals(other.parentId)) ||
                 (! name.equals(other.name)) ||
                 (! type.equals(other.type)) ) {
                result = false;
            }
        }

        return result;
    }


    @Override
    public int hashCode() {
        int hashCode = 17;

        // Uses the usual 17/37 combination over the same four fields that equals compares, so
        // equal nodes always get equal hash codes.
        hashCode = 37*hashCode + id.hashCode();
        hashCode = 37*hashCode + parentId.hashCode();
        hashCode = 37*hashCode + name.hashCode();
        hashCode = 37*hashCode + type.hashCode();

        return hashCode;
    }


    // order by name, ascending
    @Override
    public int compareTo(TreeNode other) {
        // Compares names only, so two nodes can compare as 0 while equals is false. Sorted lists
        // keep both such nodes, but a sorted set would keep just one.
        return this.name.compareTo(other.name);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        builder.append("id=").append(id).append(",parentId=").append(parentId).append(",name=").append(name)
                .append(",type=").append(type).append("]");

        return builder.toString();
    }
}
