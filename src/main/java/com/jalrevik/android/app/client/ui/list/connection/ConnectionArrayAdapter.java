/*
 * Shows a list of current shifts, each row giving the source device name, the target domain name
 * and a checkbox. Unlike the channel rows, the checked state lives in the wrapper and not in the
 * wrapped CurrentShift, so toggling it leaves the shift object unchanged. Row views are inflated
 * once and reused. Every field is reset on each bind, and the row passes through parseView so that
 * disabled positions are dimmed.
 */
package com.jalrevik.android.app.client.ui.list.connection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.list.ArrayAdapterWithDisabledRows;
import com.jalrevik.control.api.common.type.CurrentShift;

import java.io.Serializable;
import java.util.List;

public final class ConnectionArrayAdapter extends ArrayAdapterWithDisabledRows<ConnectionArrayAdapter.CurrentShiftWrapper> { 
	private LayoutInflater inflater;
	
	public ConnectionArrayAdapter (final Context context, final List<ConnectionArrayAdapter.CurrentShiftWrapper> currentShifts) {
		super(context, 0, R.layout.connection_row, currentShifts);
		
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView (final int position, final View convertView, final ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.connection_row, null);
		}
		
		final CurrentShiftWrapper connection = getItem(position);
		
		// Source Device Name
		final TextView sourceDeviceNameTextView = (TextView) rowView.findViewById(R.id.connection_row_source_device_name);
		sourceDeviceNameTextView.setText(connection.getDeviceName());
		
		// Target Domain Name
		final TextView targetDomainNameTextView = (TextView) rowView.findViewById(R.id.connection_row_target_domain_name);
		targetDomainNameTextView.setText(connection.getTargetDomainName());
		
		// Checkbox
		final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.connection_row_checkbox);
		// Read from the wrapper on each bind, so a recycled checkbox never shows another row's
		// state.
		checkBox.setChecked(connection.isChecked());
				
		// Called after all fields are set, so the disabled state is applied to the finished row.
		return parseView(position, rowView);
	}
	
	/**
	 * Wrapper around a {@link CurrentShift} object.
	 */
	public static class CurrentShiftWrapper implements Serializable {
		private final static long serialVersionUID = 1L;
		
		private CurrentShift currentShift;
		/**
		 * Held apart from the shift so that selection can change without touching the shift; its
		 * starting value is whatever the constructor received.
		 */
		private boolean isChecked;
		
		public CurrentShiftWrapper (final CurrentShift currentShift, final boolean isChecked) {
			this.currentShift = currentShift;
			this.isChecked = isChecked;
		}
		
		public CurrentShift getCurrentShift () {
			return currentShift;
		}
		
		public String getDeviceName () {
			return currentShift.getDeviceName();
		}
		
		public String getTargetDomainName () {
			return currentShift.getTargetDomainName();
		}
		
		public boolean isChecked () {
			return isChecked;
		}
		
		public void setChecked (final boolean isChecked) {
			// Changes only the stored state. The row shows the change once getView runs again for
			// that position, for example after notifyDataSetChanged.
			this.isChecked = isChecked;
		}
		
		@Override
		public String toString () {
			final StringBuilder buffer = new StringBuilder ()
				.append("[currentShift.deviceName=")		.append(currentShift.getDeviceName())
				.append(",currentShift.targetDomainName=")	.append(currentShift.getTargetDomainName())
				
				.append(",isChecked=")						.append(isChecked)
				.append("]");
			
			return buffer.toString();
		}
	}
}
