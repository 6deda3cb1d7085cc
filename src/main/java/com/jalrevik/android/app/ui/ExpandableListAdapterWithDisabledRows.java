/*
 * Base expandable-list adapter that serves groups and their children from two parallel lists and
 * tracks which group and child positions are disabled. Disabled children are reported as not
 * selectable through isChildSelectable. Disabled groups and children appear greyed only when a
 * subclass passes its row views through parseGroupView or parseChildView. newGroupView and
 * newChildView inflate the layouts given to the constructor, while the subclass supplies
 * getGroupView and getChildView, which BaseExpandableListAdapter leaves abstract.
 */
package com.jalrevik.android.app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class ExpandableListAdapterWithDisabledRows<M, N>
		extends BaseExpandableListAdapter {

    /**
     * children is indexed in step with groups: children.get(2) holds the children of
     * groups.get(2). Both lists are used as passed, not copied.
     */
    private ArrayList<M> groups;
    private int groupLayout;
    private ArrayList<ArrayList<N>> children;
    private int childLayout;

    private LayoutInflater inflater;

    private Set<Integer> disabledGroupPositionSet;
    private Map<Integer, Set<Integer>> disabledChildrenPositionsMap; // maps group position to a set
                                                                     // of disabled child positions

    public ExpandableListAdapterWithDisabledRows(Context context,
            ArrayList<M> groups, int groupLayout,
            ArrayList<ArrayList<N>> children, int childLayout) {
        this.groups = groups;
        this.groupLayout = groupLayout;
        this.children = children;
        this.childLayout = childLayout;

        // The inflater is taken once from the construction context and reused for every new row
        // view.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        disabledGroupPositionSet = new HashSet<Integer>();
        disabledChildrenPositionsMap = new HashMap<Integer, Set<Integer>>();
    }

    public void addDisabledGroupPostion(int position) {
        disabledGroupPositionSet.add(position);
    }

    public void removeDisabledGroupPosition(int position) {
        disabledGroupPositionSet.remove(position);
    }

    public void clearDisabledGroups() {
        disabledGroupPositionSet.clear();
    }

    /**
     * Creates the group's set on first use, so disabling child 1 of group 0 on an empty map stores
     * {0: {1}}.
     */
    public void addDisabledChildPostion(int groupPosition, int childPosition) {
        Set<Integer> childPositionSet = disabledChildrenPositionsMap.get(groupPosition);
        if (childPositionSet == null) {
            childPositionSet = new HashSet<Integer>();
            disabledChildrenPositionsMap.put(groupPosition, childPositionSet);
        }
        childPositionSet.add(childPosition);
    }

    /**
     * Only removes from an existing set; a set that becomes empty stays in the map but behaves as
     * if there were no entry.
     */
    public void removeDisabledChildPosition(int groupPosition, int childPosition) {
        Set<Integer> childPositionSet = disabledChildrenPositionsMap.get(groupPosition);
        if (childPositionSet != null) {
            childPositionSet.remove(childPosition);
        }
    }

    /**
     * Clears the child entries of every group but leaves disabled groups as they are.
     */
    public void clearDisabledChildren() {
        disabledChildrenPositionsMap.clear();
    }

	public M getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Disabled groups only change appearance here; no method in this class stops them from being
	 * expanded or clicked.
	 */
	public View parseGroupView(int groupPosition, View view,
			ViewGroup parent) {
        if (view instanceof ListRowLinearLayout) {
        	ListRowLinearLayout layoutView =
        		(ListRowLinearLayout) view;
        	if (disabledGroupPositionSet.contains(groupPosition)) {
        		layoutView.setRowEnabled(false);
        	} else {
        		layoutView.setRowEnabled(true);
        	}
        }
        return view;
	}

	public N getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return children.get(groupPosition).size();
	}

	/**
	 * Every child of a group with no entry in the map is selectable; otherwise only positions
	 * missing from its set are.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		Set<Integer> childPositionSet = disabledChildrenPositionsMap.get(groupPosition);
		return childPositionSet == null || !childPositionSet.contains(childPosition);
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Applies the same overlay rule as parseGroupView, looked up per group: if group 0 has {1},
	 * child 1 is greyed and children 0 and 2 are reset to enabled, which matters for recycled
	 * views.
	 */
	public View parseChildView(int groupPosition, int childPosition,
			View view, ViewGroup parent) {
        if (view instanceof ListRowLinearLayout) {
        	Set<Integer> childPositionSet = disabledChildrenPositionsMap.get(groupPosition);
        	if (childPositionSet != null) {
        		if (childPositionSet.contains(childPosition)) {
        			((ListRowLinearLayout) view).setRowEnabled(false);
        		} else {
        			((ListRowLinearLayout) view).setRowEnabled(true);
        		}
        	} else {
        		((ListRowLinearLayout) view).setRowEnabled(true);
        	}
        }
        return view;
	}

    /**
     * Inflates with attachToRoot false so that the list, not the inflater, adds the row to parent.
     */
    protected View newGroupView(boolean isExpanded, ViewGroup parent) {
        return inflater.inflate(groupLayout, parent, false);
    }

    protected View newChildView(boolean isLastChild, ViewGroup parent) {
        return inflater.inflate(childLayout, parent, false);
    }

}
