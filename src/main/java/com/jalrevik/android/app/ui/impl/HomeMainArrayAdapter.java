/*
 * Binds the home screen rows described by HomeMainListRow. Each row gets a title, a description, a
 * digit image, a main area and a right image. The description comes from the first available of
 * the attached device, a waiting message with the last device name, or the row's own text. The
 * main area shows either custom text or an on or off image, chosen from the enabled state and
 * device presence. The row then passes through the base class's parseView.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.ui.ArrayAdapterWithDisabledRows;

import java.util.List;

public final class HomeMainArrayAdapter extends
        ArrayAdapterWithDisabledRows<HomeMainListRow> {

    private Context context;

    private LayoutInflater inflater;

    public HomeMainArrayAdapter(Context context, List<HomeMainListRow> rows) {
        super(context, 0, R.layout.home_main_row, rows);
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.home_main_row, null);
        }

        // grab data
        HomeMainListRow row = getItem(position);

        // text
        TextView titleTextView = (TextView) rowView
                .findViewById(R.id.home_main_row_title);
        titleTextView.setText(row.title);
        TextView descTextView = (TextView) rowView
                .findViewById(R.id.home_main_row_desc);
        // Precedence is device, then lastDeviceName, then desc. For example, a row holding both a
        // device and a lastDeviceName shows only the device's friendly name.
        if (row.device != null) {
            descTextView.setText(row.device.getFriendlyName());
        }
        else if (row.lastDeviceName != null) {
            descTextView
                    .setText((context
                            .getString(R.string.home_main_waiting_for_device_text))
                            + row.lastDeviceName);
        }
        else if (row.desc != null) {
            descTextView.setText(row.desc);
        }
        else {
            // The text is cleared explicitly because a recycled row would otherwise keep the
            // previous row's description.
            descTextView.setText("");
        }

        // digit image
        ImageView digitImageView = (ImageView) rowView
                .findViewById(R.id.home_main_row_digit_image);
        // Set for both custom and image rows.
        digitImageView.setImageResource(row.digitImageId);

        // main image or custom view
        LinearLayout mainTextLayout = (LinearLayout) rowView
                .findViewById(R.id.home_main_row_main_text_layout);
        ImageView mainImageView = (ImageView) rowView
                .findViewById(R.id.home_main_row_main_image);

        // Both views are toggled in each branch so a recycled row from the other kind never shows
        // both areas.
        if (row.isCustom) {
            mainTextLayout.setVisibility(View.VISIBLE);
            mainImageView.setVisibility(View.GONE);

            TextView mainTextView = (TextView) rowView
                    .findViewById(R.id.home_main_row_main_text);
            mainTextView.setText(row.mainText);

        }
        else {
            mainTextLayout.setVisibility(View.GONE);
            mainImageView.setVisibility(View.VISIBLE);

            // A disabled row always shows the off image. An enabled row shows the on image only if
            // it ignores devices or has one attached. For example, an enabled row with
            // isIgnoreDevice false and no device still shows off.
            if (!isEnabled(position)) {
                mainImageView.setImageResource(row.mainImageOffId);
            }
            else if (row.isIgnoreDevice || row.device != null) {
                mainImageView.setImageResource(row.mainImageOnId);
            }
            else {
                mainImageView.setImageResource(row.mainImageOffId);
            }
        }

        // right image
        ImageView rightImageView = (ImageView) rowView
                .findViewById(R.id.home_main_row_right_image);
        // Set unconditionally, including for custom rows.
        rightImageView.setImageResource(row.rightImageId);

        // return dressed up view
        return parseView(position, rowView);
    }

}
