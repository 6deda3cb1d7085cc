/*
 * Binds a two-level list where each group is a Domain and its children are that domain's Devices.
 * Group rows show a place icon, the domain name and a status line built from the localized status
 * strings. Child rows show the device icon, or the source icon as a fallback, with the device's
 * friendly name. Fresh rows come from the base class's newGroupView and newChildView. Group rows
 * also go through parseGroupView before being returned.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.ui.ExpandableListAdapterWithDisabledRows;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.upnp.Device;

import java.util.ArrayList;

public final class DomainDeviceExpandableListAdapter extends
        ExpandableListAdapterWithDisabledRows<Domain, Device> {

    private Context context;

    /**
     * These labels are read from resources once in the constructor and reused on every group bind.
     */
    private String statusStr;
    private String statusOnlineStr;
    private String statusOfflineStr;

    public DomainDeviceExpandableListAdapter(Context context,
            ArrayList<Domain> groups, int groupLayout,
            ArrayList<ArrayList<Device>> children, int childLayout) {
        super(context, groups, groupLayout, children, childLayout);

        this.context = context;

        this.statusStr = context.getString(R.string.status);
        this.statusOnlineStr = context.getString(R.string.status_online);
        this.statusOfflineStr = context.getString(R.string.status_offline);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        View groupView = convertView;
        if (groupView == null) {
            // If necessary, inflate group template
            groupView = newGroupView(isExpanded, parent);
        }

        Domain domain = getGroup(groupPosition);

        ImageView placeImageView = (ImageView) groupView
                .findViewById(R.id.exp_domain_group_row_image);
        // The same place icon is decoded again each time a group row is bound.
        placeImageView.setImageBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon_place));

        TextView titleTextView = (TextView) groupView
                .findViewById(R.id.exp_domain_group_row_title);
        titleTextView.setText(domain.getDomainName());

        TextView statusTextView = (TextView) groupView
                .findViewById(R.id.exp_domain_group_row_status);
        // The status label and the online or offline word are joined with no separator, so any
        // spacing must come from the string resources. The choice depends on domain.isAlive() at
        // bind time.
        statusTextView.setText(statusStr
                + (domain.isAlive() ? statusOnlineStr : statusOfflineStr));

        // return dressed up view
        return parseGroupView(groupPosition, groupView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View childView = convertView;
        if (childView == null) {
            // If necessary, inflate child template
            childView = newChildView(isLastChild, parent);
        }

        // The child comes from the base class's children list, using the group and child
        // positions.
        Device device = getChild(groupPosition, childPosition);

        // device icon
        Bitmap deviceIcon = device.getIcon();
        // Devices without their own icon fall back to the generic source icon.
        if (deviceIcon == null) {
            deviceIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_source);
        }

        // image
        ImageView deviceImageView = (ImageView) childView
                .findViewById(R.id.exp_device_child_row_image);
        deviceImageView.setImageBitmap(deviceIcon);

        // name
        TextView titleTextView = (TextView) childView
                .findViewById(R.id.exp_device_child_row_title);
        titleTextView.setText(device.getFriendlyName());

        // Unlike group rows, child rows are returned without passing through the base class's
        // parse step.
        return childView;
    }

}
