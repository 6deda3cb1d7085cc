/*
 * Renders HomeMainListRow objects into home_row views: a title, a description chosen by priority,
 * a digit image, a main area that holds either custom text or an on/off image, and a right image.
 * getView reads the row's public fields on every bind. Changes made through setDevice or
 * setLastDeviceName therefore appear the next time that row is drawn. The finished view goes
 * through the base class's parseView.
 */
package com.jalrevik.android.app.client.ui.list.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.list.ArrayAdapterWithDisabledRows;

import java.util.List;

public final class HomeMainArrayAdapter extends ArrayAdapterWithDisabledRows<HomeMainListRow> {

    private Context context;
    private LayoutInflater inflater;

    public HomeMainArrayAdapter(Context context, List<HomeMainListRow> listRows) {
        // we aren't using a resource id for textViewResourceId because we're providing our own custom view
        super(context, 0, R.layout.home_row, listRows);

        // Kept so the waiting-for-device prefix can be resolved on each bind.
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse a given view to reduce inflation cost of the view, if one is passed in
        View rowView = convertView;

        if (rowView == null) {
            // inflate XML to generate new view, null for root param
            rowView = inflater.inflate(R.layout.home_row, null);
        }

        // fetch data from object
        HomeMainListRow row = getItem(position);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.home_row_title);
        txtTitle.setText(row.title);

        txtTitle = (TextView) rowView.findViewById(R.id.home_row_desc);

        // use best options for description we can display; empty string if nothing
        if (row.device != null) {
            // A live device name wins. Otherwise the waiting prefix is joined to the last known
            // device name, and the static desc is used only when neither is set.
            txtTitle.setText(row.device.getFriendlyName());
        } else if (row.lastDeviceName != null) {
            txtTitle.setText(context.getString(R.string.home_waiting_for_device_text) + row.lastDeviceName);
        } else if (row.desc != null) {
            txtTitle.setText(row.desc);
        } else {
            // Set explicitly because a recycled view would otherwise keep the previous row's
            // description.
            txtTitle.setText("");
        }

        ImageView imageView = (ImageView) rowView.findViewById(R.id.home_row_digit_image);
        imageView.setImageResource(row.digitImageId);

        LinearLayout homeRowMainTextLayout  = (LinearLayout) rowView.findViewById(R.id.home_row_main_text_layout);
        // imageView is reused from here on for the main image, and later for the right image.
        imageView                           = (ImageView)    rowView.findViewById(R.id.home_row_main_image);

        // Both branches set the visibility of the text layout and the image, because a recycled
        // view may still carry the other kind of row's state.
        if (row.isCustom) {
            homeRowMainTextLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            TextView titleView = (TextView) rowView.findViewById(R.id.home_row_main_text);
            titleView.setText(row.mainText);
        } else {
            homeRowMainTextLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            // The on image needs an enabled position and either isIgnoreDevice or an attached
            // device. For example, an enabled row with isIgnoreDevice false and no device shows
            // the off image.
            if (isEnabled(position) && (row.isIgnoreDevice || row.device != null)) {
                imageView.setImageResource(row.mainImageOnId);
            } else {
                imageView.setImageResource(row.mainImageOffId);
            }
        }

        imageView = (ImageView) rowView.findViewById(R.id.home_row_right_image);
        imageView.setImageResource(row.rightImageId);

        return parseView(position, rowView);
    }
}
