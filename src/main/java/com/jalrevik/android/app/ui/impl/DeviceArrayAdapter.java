/*
 * Binds device rows that show an icon and the device's friendly name from the device_row layout.
 * Shared devices always get the shifted-source icon. Other devices use their own icon, and the
 * subclass's getDefaultDeviceIcon fills in when neither gives a bitmap. The row then passes
 * through the base class's parseView.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.ui.ArrayAdapterWithDisabledRows;
import com.jalrevik.android.rpc.upnp.Device;

import java.util.List;

public abstract class DeviceArrayAdapter extends
        ArrayAdapterWithDisabledRows<Device> {

    /**
     * Kept protected so subclasses can decode their default icon from this context.
     */
    protected Context context;

    protected LayoutInflater inflater;

    public DeviceArrayAdapter(Context context, List<Device> rows) {
        super(context, 0, R.layout.device_row, rows);
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.device_row, null);
        }

        Device device = getItem(position);

        // device icon
        Bitmap deviceIcon = null;
        // The shared check comes first, so a shared device's own icon is never shown.
        if (device.isShared()) {
            deviceIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_shifted_source);
        }
        else {
            deviceIcon = device.getIcon();
        }
        // Covers a non-shared device with no icon. The fallback is also used if the shifted-source
        // resource decode returns null.
        if (deviceIcon == null) {
            deviceIcon = getDefaultDeviceIcon();
        }

        // image
        ImageView deviceImageView = (ImageView) rowView
                .findViewById(R.id.device_row_image);
        deviceImageView.setImageBitmap(deviceIcon);

        // name
        TextView nameTextView = (TextView) rowView
                .findViewById(R.id.device_row_name);
        nameTextView.setText(device.getFriendlyName());

        // return dressed up view
        return parseView(position, rowView);
    }

    /**
     * Supplies the fallback icon, which is decoded on every bind in the shown subclasses.
     */
    protected abstract Bitmap getDefaultDeviceIcon();

}
