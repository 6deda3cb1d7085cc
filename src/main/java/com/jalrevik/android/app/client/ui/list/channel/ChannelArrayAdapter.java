/*
 * Shows a list of channels, each row with an image, a name, a description, a checkbox and a
 * selected or not-selected label, all read from a wrapped channel metadata object. Row views are
 * inflated once and then reused. Every field is reset on each bind, so a recycled row never keeps
 * an older channel's values. The selected state comes only from the metadata, and the finished row
 * passes through parseView so that disabled positions are dimmed.
 */
package com.jalrevik.android.app.client.ui.list.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.list.ArrayAdapterWithDisabledRows;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.control.api.common.type.ChannelMetadata;

import java.io.Serializable;
import java.util.List;

public final class ChannelArrayAdapter extends ArrayAdapterWithDisabledRows<ChannelArrayAdapter.ChannelWrapper> {	
	private Bitmap sourceIcon;
	private ImageCache imageCache;
	private LayoutInflater inflater;
	private String selectedText;
	private String notSelectedText;
	
	public ChannelArrayAdapter (final Context context, final ImageCache imageCache, final List<ChannelArrayAdapter.ChannelWrapper> rows) {
		super(context, 0, R.layout.channel_row, rows);
		
		this.imageCache = imageCache;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Decoded once here and reused for every row that has no image URL; it is also passed to
		// the image cache.
		this.sourceIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_source);
		// Both labels are read once, so getView only has to pick between them.
		this.selectedText = context.getString(R.string.selector_channel_selected_text);
		this.notSelectedText = context.getString(R.string.selector_channel_not_selected_text);
	}
	
	@Override
	public View getView (final int position, final View convertView, final ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.channel_row, null);
		}
		
		final ChannelWrapper channel = getItem(position);
		
		// Image
		final ImageView channelImageView = (ImageView) rowView.findViewById(R.id.channel_row_icon);	
		final String imageUrl = channel.getImageUrl();	
		// With a URL, the image cache is given the channel name, the source icon, the target view
		// and the URL at thumbnail size. Without a URL, the source icon is set directly.
		if (imageUrl != null)
			imageCache.displayImage(channel.getChannelName(), sourceIcon, channelImageView, imageUrl, ImageCache.SIZE.THUMBNAIL);
		else
			channelImageView.setImageBitmap(sourceIcon);
		
		// Channel name
		final TextView channelNameTextView = (TextView) rowView.findViewById(R.id.channel_row_name);
		channelNameTextView.setText(channel.getChannelName());
		
		// Channel description
		final TextView channelDescTextView = (TextView) rowView.findViewById(R.id.channel_row_desc);
		channelDescTextView.setText(channel.getChannelDesc());
		
		// Checkbox.
		final CheckBox channelCheckBox = (CheckBox) rowView.findViewById(R.id.channel_row_selected_checkbox);
		channelCheckBox.setChecked(channel.isChecked());
		
		// Selected text
		final TextView selectedTextView = (TextView) rowView.findViewById(R.id.channel_row_selected_text);
		// Uses the same flag as the checkbox, so the label and the box agree.
		selectedTextView.setText(channel.isChecked() ? selectedText : notSelectedText);
		
		// Called last, after every field is set, so the disabled state is applied to the finished
		// row.
		return parseView(position, rowView);
	}
	
	/**
	 * Wrapper around an {@link ChannelMetadata}.
	 */
	public static class ChannelWrapper implements Serializable {
		private final static long serialVersionUID = 1L;
		
		/**
		 * Every getter reads through to this object, so changes to the metadata show on the next
		 * bind of the row.
		 */
		private ChannelMetadata channelMetadata;
		
		public ChannelWrapper (final  ChannelMetadata channelMetadata) {
			this.channelMetadata = channelMetadata;
		}
		
		public ChannelMetadata getChannelMetadata () {
			return channelMetadata;
		}
		
		public String getChannelName () {
			// The displayed channel name is the metadata's booster name.
			return channelMetadata.getBoosterName();
		}
		
		public String getChannelDesc () {
			return channelMetadata.getDescription();
		}
		
		public String getImageUrl () {
			return channelMetadata.getImageUrl();
		}
		
		public boolean isChecked () {
			return channelMetadata.isSelected();
		}
		
		@Override
		public String toString () {
			final StringBuilder buffer = new StringBuilder ()
				.append("[channelMetadata.channelName=")	.append(channelMetadata.getBoosterName())
				.append(",channelMetadata.channelDesc=")	.append(channelMetadata.getDescription())
				.append(",channelMetadata.imageUrl=")		.append(channelMetadata.getImageUrl())
				.append(",isChecked()=")					.append(isChecked())
				.append("]");
			
			return buffer.toString();
		}
	}
}
