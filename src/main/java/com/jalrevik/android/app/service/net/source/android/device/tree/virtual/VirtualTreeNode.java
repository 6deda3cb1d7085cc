package com.jalrevik.android.app.service.net.source.android.device.tree.virtual;

import android.content.Context;

import com.jalrevik.android.app.service.net.source.android.device.tree.DynamicTreeNode;

/**
 * Base for tree nodes backed by a media store row. Subclasses use rowId in their queries, and
 * toString appends it to the parent description.
 */
public abstract class VirtualTreeNode extends DynamicTreeNode {
	
	protected String rowId;
	
	
	/**
	 * 
	 * @param context - the application context
	 * @param id - unique id for the node
	 * @param parentId - id for the parent container node
	 * @param name - human-readable name
	 * @param type - UPnP class type
	 * @param rowId - id of the backing row in the media store
	 */
	public VirtualTreeNode(Context context, String id, String parentId, String name, String type, String rowId) {
		super(context, id, parentId, name, type);
		this.rowId = rowId;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(super.toString());
		sb.append(",rowId=");
		sb.append(rowId);
		sb.append("]");
		return sb.toString();
	}
}
