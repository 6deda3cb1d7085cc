/*
 * Defines the base for leaf entries in the device media tree. A leaf has no children and carries a
 * media-store row id, optional album art and a list of DataItem entries, each of which describes
 * one file behind the entry. The virtual album, artist, genre and photo-album nodes create a
 * subclass instance for each row and then attach a DataItem through addDataItem, using the node as
 * the outer instance.
 */
package com.jalrevik.android.app.service.net.source.android.device.tree.item;

import android.content.Context;

import com.jalrevik.android.app.service.net.source.SortProcessor;
import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;
import com.jalrevik.android.app.service.net.source.android.device.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemTreeNode extends DynamicTreeNode
{
    /**
     * Created empty in the constructor and never replaced, so it is non-null on every instance.
     * getDataItems returns this same list, so anything a caller adds to it changes the node.
     */
    protected List<DataItem> dataItems;
    protected String rowId;
    protected String albumArt;

    /**
     * Chains to the full constructor with albumArt set to null. setAlbumArt can fill it in later.
     */
    public ItemTreeNode(final Context context, final String id, final String parentId, final String title,
                          final String creator, final String rowId)
    {
        this(context, id, parentId, title, creator, rowId, null);
    }

    public ItemTreeNode(final Context context, final String id, final String parentId, final String title,
                           final String creator, final String rowId, final String albumArt)
    {
        super(context, id, parentId, title, creator);

        this.rowId = rowId;
        this.albumArt = albumArt;

        this.dataItems = new ArrayList<DataItem>();
    }

    public String getRowId() { return rowId; }
    public String getAlbumArt() { return albumArt; }
    public void addDataItem(DataItem dataItem) { dataItems.add(dataItem); }
    public List<DataItem> getDataItems() { return dataItems; }
    public void setAlbumArt(String albumArt) { this.albumArt = albumArt; }

    @Override
    public String toString()
    {
        // Wraps the parent's text and then these fields, giving a form such as
        // "[<parent>,rowId=7,albumArt=null,dataItems=[...]]". The list prints each entry through
        // DataItem.toString.
        return "[" + super.toString() + ","
                + "rowId=" + rowId + ","
                + "albumArt=" + albumArt + ","
                + "dataItems=" + dataItems + "]";
    }

    /**
     * Leaf nodes report zero children. getChildren below returns a new empty list whatever id,
     * offset, limit or sort is asked for.
     */
    @Override
    protected int renewChildCount() { return 0; }

    @Override
    protected List<? extends TreeNode> getChildren(String childIdToMatch, long offset, long limit,
                                        SortProcessor sortProcessor)
    {
        return new ArrayList<TreeNode>();
    }


    /** DataItem represents a data item entry. */
    public class DataItem
    {
        /**
         * DataItem is a non-static inner class, so each instance belongs to an ItemTreeNode and
         * must be created as node.new DataItem(...).
         */
        private String tag;
        private String data;
        private String mimeType;
        private long size;
        private long duration;

        /**
         * Size and duration use -1 to mean "not given". The three- and four-argument constructors
         * pass -1 for the values they lack.
         */
        public DataItem(String tag, String data, String mimeType, long size, long duration)
        {
            // Default to -1 for any long
            this.size = -1;
            this.duration = -1;

            this.tag = tag;
            this.data = data;
            this.mimeType = mimeType;
            this.size = size;
            this.duration = duration;
        }

        public DataItem(String tag, String data, String mimeType)
        {
            this(tag, data, mimeType, -1, -1);
        }

        /**
         * Used for photos, so duration stays -1.
         */
        public DataItem(String tag, String data, String mimeType, long size)
        {
            this(tag, data, mimeType, size, -1);
        }

        public String getTag() { return tag; }
        public String getData() { return data; }
        public String getMimeType() { return mimeType; }
        public void setSize(long size) { this.size = size; }
        public long getSize() { return size; }
        public void setDuration(long duration) { this.duration = duration; }
        public long getDuration() { return duration; }

        @Override
        public String toString()
        {
            return "[tag=" + this.tag + ","
                    + "data=" + this.data + ","
                    + "mimeType=" + this.mimeType + ","
                    + "size=" + this.size + ","
                    + "duration=" + this.duration + "]";
        }

    }//End: DataItem

}
