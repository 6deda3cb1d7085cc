/*
 * Binds a list of domain/device pairs to rows that show an icon, the domain name, the device's
 * friendly name and an online/offline status line. The constructor loads the row strings and the
 * icon once. getView fills a recycled or newly inflated row from the DomainDevice at that
 * position, then passes it through the base class's parseView. DomainDevice supplies the display
 * values and falls back to a shared "no active device" string when it has no device.
 */
package com.jalrevik.android.app.client.ui.list.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.list.ArrayAdapterWithDisabledRows;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Domain;

import java.io.Serializable;
import java.util.List;

public final class DomainDeviceArrayAdapter extends ArrayAdapterWithDisabledRows<DomainDeviceArrayAdapter.DomainDevice> {

    private LayoutInflater inflater;
    private Bitmap sourceIcon;
    private String statusStr;
    private String statusOnlineStr;
    private String statusOfflineStr;
    /**
     * Static so the nested DomainDevice, which holds no adapter reference, can read it. Each
     * constructor call overwrites it, and it stays null until the first adapter is built.
     */
    private static String noActiveDeviceStr;

    public DomainDeviceArrayAdapter(Context context, List<DomainDevice> items) {
        // we aren't using a resource id for textViewResourceId because we're providing our own custom view
        super(context, 0, R.layout.domain_device_row, items);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        statusStr = context.getString(R.string.misc_status_text);
        statusOnlineStr = context.getString(R.string.misc_status_online_text);
        statusOfflineStr = context.getString(R.string.misc_status_offline_text);

        noActiveDeviceStr = context.getString(R.string.selector_remote_sources_no_active_devices);

        // Decoded once here and then set on every row, rather than decoded on each getView call.
        sourceIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_source);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse a given view to reduce inflation cost of the view, if one is passed in
        View rowView = convertView;

        if (rowView == null) {
            // inflate XML to generate new view, null for root param
            rowView = inflater.inflate(R.layout.domain_device_row, null);
        }

        // fetch data from object
        DomainDevice emp = getItem(position);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.domain_device_row_image);
        imageView.setImageBitmap(sourceIcon);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.domain_device_row_domain_name);
        txtTitle.setText(emp.getDomainName());

        txtTitle = (TextView) rowView.findViewById(R.id.domain_device_row_device_name);
        txtTitle.setText(emp.getFriendlyName());

        txtTitle = (TextView) rowView.findViewById(R.id.domain_device_row_domain_status);
        // The status prefix is joined to the online or offline text, chosen by
        // DomainDevice.isAlive, so a live domain with no device still shows offline.
        txtTitle.setText(statusStr + (emp.isAlive() ? statusOnlineStr : statusOfflineStr));

        // The filled row goes through the base class's parseView with its position, and that
        // result is what the list shows.
        return parseView(position, rowView);
    }

    static public class DomainDevice implements Serializable {

        private static final long serialVersionUID = 1L;

        private Domain domain;
        private Device device;

        public DomainDevice(Domain domain, Device device) {
            this.domain = domain;
            this.device = device;
        }

        public Domain getDomain() { return domain; }
        public Device getDevice() { return device; }

        public String getDomainName() { return domain.getDomainName(); }
        /**
         * A null device shows the shared no-active-device text instead of a name.
         */
        public String getFriendlyName() { return device != null ? device.getFriendlyName() : noActiveDeviceStr; }
        /**
         * Online needs both a live domain and an attached device.
         */
        public boolean isAlive() { return domain.isAlive() && device != null; }

        @Override
        public String toString() {
            // Uses the same null-device fallback as getFriendlyName, but reports domain.isAlive on
            // its own rather than the combined isAlive().
            return "[domain.deviceName=" + domain.getDomainName() + ",device.getFriendlyName=" +
                (device != null ? device.getFriendlyName() : noActiveDeviceStr) + ",domain.isAlive=" + domain.isAlive()  + "]";
        }
    }
}
