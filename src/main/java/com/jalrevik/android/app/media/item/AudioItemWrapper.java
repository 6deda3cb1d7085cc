/*
 * Fills the shared four-row details table for an audio item: title, artist, album and genre, each
 * label read from string resources and each missing value shown as empty text. The views belong to
 * the ItemHelper passed in, which also picks this wrapper for items whose simple type is null or
 * unrecognized. No row is hidden here.
 */
package com.jalrevik.android.app.media.item;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.rpc.upnp.cdir.Item;

final class AudioItemWrapper extends BaseItemWrapper {

	AudioItemWrapper(ItemHelper parent, Context context,
			ImageCache imageCache, Item item) {
		super(parent, context, imageCache, item);
	} 

	public void populateDetailsUI() {

		String title = item.getTitle();
		String artist = item.getProperty(ItemWrapper.ARTIST);
		String album = item.getProperty(ItemWrapper.ALBUM);
		String genre = item.getProperty(ItemWrapper.GENRE);

		parent.labelTextView1.setText(context.getString(R.string.media_item_title_label));
		parent.valueTextView1.setText( (title != null) ? title: "" );

		parent.labelTextView2.setText(context.getString(R.string.media_item_artist_label));
		parent.valueTextView2.setText( (artist != null) ? artist : "");
		
		parent.labelTextView3.setText(context.getString(R.string.media_item_album_label));
		parent.valueTextView3.setText( (album != null) ? album : "");

		parent.labelTextView4.setText(context.getString(R.string.media_item_genre_label));
		parent.valueTextView4.setText( (genre != null) ? genre : "");

		// The layout may lack a thumbnail view, in which case findViewById left this field null
		// and no image load is started.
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
