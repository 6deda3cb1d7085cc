/*
 * Keeps a set of row positions that the list should treat as disabled and reports them through the
 * adapter's enabled checks, so those rows cannot be selected. Subclasses build each row in getView
 * and pass it through parseView. parseView pushes the same disabled state onto rows laid out with
 * ListRowLinearLayout, so those rows are drawn dimmed.
 */
package com.jalrevik.android.app.client.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * An {@link ArrayAdapter} which allows individual rows to become disabled if need be.
 *
 * @param <T> the type of item within the array adapter.
 */
public class ArrayAdapterWithDisabledRows<T> extends ArrayAdapter<T> {
	/**
	 * Holds positions, not items. Duplicates are ignored, and entries are not shifted when items
	 * are added to or removed from the adapter, so the set has to be rebuilt after such changes.
	 */
	private Set<Integer> disabledRowIndexSet = new LinkedHashSet<Integer> ();
	
	public ArrayAdapterWithDisabledRows(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public ArrayAdapterWithDisabledRows(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public ArrayAdapterWithDisabledRows(Context context, int resource,
			int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ArrayAdapterWithDisabledRows(Context context, int resource,
			int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ArrayAdapterWithDisabledRows(Context context, int textViewResourceId,
			List<T> objects) {
		super(context, textViewResourceId, objects);
	}

	public ArrayAdapterWithDisabledRows(Context context, int textViewResourceId,
			T[] objects) {
		super(context, textViewResourceId, objects);
	}
	
	public void clearDisabledRowIndexes () {
		disabledRowIndexSet.clear();
	}
	
	public void addDisabledRowIndex (int index) {
		disabledRowIndexSet.add(index);
	}
	
	public void removeDisabledRowIndex (int index) {
		// The int is boxed, so this removes that position value from the set; removing an absent
		// position does nothing.
		disabledRowIndexSet.remove(index);
	}
	
	@Override
	public boolean areAllItemsEnabled () {
		// An empty set means every row is enabled. Any entry makes this false, even a position
		// past the end of the list.
		return disabledRowIndexSet.size() == 0;
	}

	@Override
	public boolean isEnabled (int position) {
		return !disabledRowIndexSet.contains(position);
	}
	
	/**
	 * Subclasses should call this method prior to returning their views constructed
	 * in the {@link ArrayAdapter#getView(int, View, android.view.ViewGroup)}.
	 */
	protected View parseView (int position, View rowView) {
		// Disable row.
		if (rowView instanceof ListRowLinearLayout) {
			ListRowLinearLayout layoutView = (ListRowLinearLayout) rowView;
			// Both branches are needed because list views recycle row views: a view last shown
			// dimmed must be switched back on when it is reused for an enabled row.
			if (disabledRowIndexSet.contains(position)) 
				layoutView.setRowEnabled(false);
			else 
				layoutView.setRowEnabled(true);
		}
		
		return rowView;
	}
}
