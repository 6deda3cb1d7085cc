/*
 * Binds one row per Shift, each showing the source device name and target domain name, with a
 * checkbox that starts checked. Clicking the checkbox reports that row's Shift to the
 * ConnectionCheckBoxClickListener as a removal request. Rows are reused or inflated from
 * connection_row and then passed to the base class's parseView.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.ui.ArrayAdapterWithDisabledRows;
import com.jalrevik.android.rpc.jalrevik.Shift;

import java.util.List;

public final class ConnectionsArrayAdapter extends
        ArrayAdapterWithDisabledRows<Shift> {

    /**
     * Called with the Shift whose checkbox was clicked. The adapter itself does not remove the
     * row.
     */
    public interface ConnectionCheckBoxClickListener {
        public void handleRemoveConnection(Shift connection);
    }

    private ConnectionCheckBoxClickListener listener;

    private LayoutInflater inflater;

    public ConnectionsArrayAdapter(Context context, List<Shift> rows,
            ConnectionCheckBoxClickListener listener) {
        super(context, 0, R.layout.connection_row, rows);
        this.listener = listener;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.connection_row, null);
        }

        Shift connection = getItem(position);

        // source
        TextView sourceDeviceNameTextView = (TextView) rowView
                .findViewById(R.id.connection_row_source_device_name);
        sourceDeviceNameTextView.setText(connection.getDeviceName());

        // target
        TextView targetDomainNameTextView = (TextView) rowView
                .findViewById(R.id.connection_row_target_domain_name);
        targetDomainNameTextView.setText(connection.getTargetDomainName());

        // checked
        CheckBox checkBox = (CheckBox) rowView
                .findViewById(R.id.connection_row_checkbox);
        // Every listed connection is shown as checked. Re-setting it on each bind restores the
        // check on a recycled view that a click had unchecked.
        checkBox.setChecked(true);
        // A click listener is used, not a checked-change listener, so setChecked(true) above never
        // triggers a removal. Each bind replaces the listener left on a recycled view.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Shift is looked up by the captured position when the click happens.
                Shift shift = getItem(position);
                listener.handleRemoveConnection(shift);
            }
        });

        // return dressed up view
        return parseView(position, rowView);
    }

}
