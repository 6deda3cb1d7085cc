/*
 * Extends the stock array adapter with a set of row positions that the list treats as disabled.
 * Callers add, remove or clear positions, and areAllItemsEnabled and isEnabled both answer from
 * that one set. The protected parseView lets a subclass apply the same state to a row view, so a
 * ListRowLinearLayout row is greyed exactly when its position is disabled.
 */
package com.jalrevik.android.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArrayAdapterWithDisabledRows<T> extends ArrayAdapter<T> {

    /**
     * Holds positions, not items, so adding or removing items does not shift it; callers must keep
     * the positions in step with the data.
     */
    private Set<Integer> disabledRowIndexSet;

    public ArrayAdapterWithDisabledRows(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        disabledRowIndexSet = new HashSet<Integer>();
    }

    public ArrayAdapterWithDisabledRows(Context context, int resource,
            int textViewResourceId) {
        super(context, resource, textViewResourceId);
        disabledRowIndexSet = new HashSet<Integer>();
    }

    public ArrayAdapterWithDisabledRows(Context context, int resource,
            int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        disabledRowIndexSet = new HashSet<Integer>();
    }

    public ArrayAdapterWithDisabledRows(Context context, int resource,
            int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
        disabledRowIndexSet = new HashSet<Integer>();
    }

    public ArrayAdapterWithDisabledRows(Context context, int textViewResourceId,
            List<T> objects) {
        super(context, textViewResourceId, objects);
        disabledRowIndexSet = new HashSet<Integer>();
    }

    public ArrayAdapterWithDisabledRows(Context context, int textViewResourceId,
            T[] objects) {
        super(context, textViewResourceId, objects);
        disabledRowIndexSet = new HashSet<Integer>();
    }

    public void clearDisabledRowIndexes() {
        disabledRowIndexSet.clear();
    }

    /**
     * Adding a position twice leaves one copy in the set, and removing an absent position does
     * nothing.
     */
    public void addDisabledRowIndex(int index) {
        disabledRowIndexSet.add(index);
    }

    public void removeDisabledRowIndex(int index) {
        disabledRowIndexSet.remove(index);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false as soon as one position is in the set, which tells the list to ask
        // isEnabled row by row.
        return disabledRowIndexSet.size() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabledRowIndexSet.contains(position);
    }

    /**
     * Sets a ListRowLinearLayout's overlay from the set: with position 3 disabled, row 3 gets
     * setRowEnabled(false), while a recycled view reused for another position is reset to enabled.
     * Any other view type is returned unchanged.
     */
    protected View parseView(int position, View rowView) {
        if (rowView instanceof ListRowLinearLayout) {
            ListRowLinearLayout layoutView =
                (ListRowLinearLayout) rowView;
            if (disabledRowIndexSet.contains(position)) {
                layoutView.setRowEnabled(false);
            } else {
                layoutView.setRowEnabled(true);
            }
        }
        return rowView;
    }

}
