/*
 * Binds channel rows for a list screen, where each row shows a channel's image, name, description,
 * a selection checkbox and a selected or not-selected label. getView reuses or inflates the
 * channel_row layout and fills it from the Channel at that position. The image comes from the
 * shared ImageCache, with the subclass's getDefaultChannelIcon passed as the fallback bitmap.
 * Checkbox changes go to the ChannelCheckBoxClickListener given at construction. The finished row
 * is handed to the base class's parseView before it is returned.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.ui.ArrayAdapterWithDisabledRows;
import com.jalrevik.android.rpc.jalrevik.Channel;

import java.util.List;

public abstract class ChannelArrayAdapter extends
        ArrayAdapterWithDisabledRows<Channel> {

    /**
     * Receives each user-driven checkbox change together with the Channel of the row that was
     * toggled.
     */
    public interface ChannelCheckBoxClickListener {
        public void handleChannelChangeState(Channel channel, boolean isChecked);
    }

    private Context context;
    private ChannelCheckBoxClickListener listener;
    private ImageCache imageCache;

    private LayoutInflater inflater;

    public ChannelArrayAdapter(Context context, List<Channel> rows,
            ChannelCheckBoxClickListener listener, ImageCache imageCache) {
        super(context, 0, R.layout.channel_row, rows);
        this.context = context;
        this.listener = listener;
        this.imageCache = imageCache;
        // The inflater is looked up once here and reused for every row that needs a fresh layout.
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.channel_row, null);
        }

        Channel channel = getItem(position);

        // image
        ImageView channelImageView = (ImageView) rowView
                .findViewById(R.id.channel_row_icon);
        // getDefaultChannelIcon is called on every bind, and in the shown subclasses that means
        // decoding a resource each time.
        this.imageCache.displayImage(channel.getBoosterName(),
                this.getDefaultChannelIcon(), channelImageView,
                channel.getImageUrl(), ImageCache.SIZE.THUMBNAIL);

        // name
        TextView channelNameTextView = (TextView) rowView
                .findViewById(R.id.channel_row_name);
        channelNameTextView.setText(channel.getBoosterName());

        // desc
        TextView channelDescTextView = (TextView) rowView
                .findViewById(R.id.channel_row_desc);
        channelDescTextView.setText(channel.getDescription());

        // checked
        CheckBox checkBox = (CheckBox) rowView
                .findViewById(R.id.channel_row_selected_checkbox);
        // The old listener must be detached before setChecked. Otherwise, on a recycled row,
        // setChecked would fire the previous row's listener and report this channel's state
        // against the earlier position's channel.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(channel.isSelected());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The item is read again at click time through the captured position rather than
                // using the bound channel variable.
                Channel channel = getItem(position);
                listener.handleChannelChangeState(channel, isChecked);
            }
        });

        TextView selectedTextView = (TextView) rowView
                .findViewById(R.id.channel_row_selected_text);
        // The label follows channel.isSelected() at bind time only, so it changes when getView
        // runs again, not directly on a tap.
        selectedTextView
                .setText(channel.isSelected() ? context
                        .getString(R.string.selector_channels_channel_selected_text)
                        : context
                                .getString(R.string.selector_channels_channel_not_selected_text));

        // return dressed up view
        return parseView(position, rowView);
    }

    /**
     * Supplies the fallback bitmap for rows whose channel image is not available from the cache.
     */
    protected abstract Bitmap getDefaultChannelIcon();

}
