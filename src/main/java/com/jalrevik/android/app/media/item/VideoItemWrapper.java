/*
 * Fills the details table for a video item with title, display-formatted date and genre, and hides
 * row four. Missing or unparseable values show as empty text, and the thumbnail is loaded through
 * the image cache only when the layout has a thumbnail view.
 */
package com.jalrevik.android.app.media.item;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.rpc.upnp.cdir.Item;

final class VideoItemWrapper extends BaseItemWrapper {

	VideoItemWrapper(ItemHelper parent, Context context,
			ImageCache imageCache, Item item) {
		super(parent, context, imageCache, item);
	} 

	public void populateDetailsUI() {

		String title = item.getTitle();
		String upnpDate = item.getProperty(ItemWrapper.DATE);
		String genre = item.getProperty(ItemWrapper.GENRE);
		// This is null when dc:date is absent or matches neither UPnP pattern, and the row then
		// shows empty text.
		String stdDate = formatUPnPDate(upnpDate);

		parent.labelTextView1.setText(context.getString(R.string.media_item_title_label));
		parent.valueTextView1.setText( (title != null) ? title: "" );

		parent.labelTextView2.setText(context.getString(R.string.media_item_date_label));
		parent.valueTextView2.setText( (stdDate != null) ? stdDate : "");

		parent.labelTextView3.setText(context.getString(R.string.media_item_genre_label));
		parent.valueTextView3.setText( (genre != null) ? genre : "");

		parent.tableRow4.setVisibility(View.GONE);

		if (parent.thumbnailImageView != null) {
			imageCache.displayImage(
					title,
					BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_thumbnail),
					parent.thumbnailImageView, 
					item.getImageUrl(), 
					ImageCache.SIZE.REGULAR, 
					true);
		}
		
	}
}
