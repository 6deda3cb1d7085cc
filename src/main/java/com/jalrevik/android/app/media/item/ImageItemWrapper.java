/*
 * Fills the details table for an image item with its title and a display-formatted date, then
 * hides rows three and four. A date that is absent or cannot be parsed becomes empty text.
 */
package com.jalrevik.android.app.media.item;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.rpc.upnp.cdir.Item;

final class ImageItemWrapper extends BaseItemWrapper {

	ImageItemWrapper(ItemHelper parent, Context context,
			ImageCache imageCache, Item item) {
		super(parent, context, imageCache, item);
	} 

	public void populateDetailsUI() {

		String title = item.getTitle();
		String upnpDate = item.getProperty(ItemWrapper.DATE);
		String stdDate = formatUPnPDate(upnpDate);

		parent.labelTextView1.setText(context.getString(R.string.media_item_title_label));
		parent.valueTextView1.setText( (title != null) ? title: "" );

		parent.labelTextView2.setText(context.getString(R.string.media_item_date_label));
		parent.valueTextView2.setText( (stdDate != null) ? stdDate : "");

		// GONE takes the rows out of the layout, not just their text, so the table shrinks to two
		// rows.
		parent.tableRow3.setVisibility(View.GONE);
		parent.tableRow4.setVisibility(View.GONE);

		// This is the same thumbnail load as the other wrappers, with the default icon decoded
		// from resources on each call.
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
