/*
 * Binds the shared media details view and chooses how to fill it from an item's simple type. The
 * constructor looks up the thumbnail and four label/value rows once, and setupDetailsUI creates a
 * video, audio or image wrapper that writes into those package-visible fields. A separate static
 * method maps the same type to a comma-separated list of UPnP protocolInfo entries for the player,
 * built once per process from the running SDK level. A null or unlisted type falls back to audio
 * in both paths.
 */
package com.jalrevik.android.app.media.item;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.rpc.upnp.cdir.Item;

public final class ItemHelper {

	/**
	 * Each entry has the form protocol:network:contentFormat:additionalInfo, here always http-get
	 * with any network and an empty fourth field.
	 */
	public static final String PROTOCOL_INFO_AUDIO;
	public static final String PROTOCOL_INFO_VIDEO;
	public static final String PROTOCOL_INFO_IMAGE;

	private Context context;
	private ImageCache imageCache; 
	
	/**
	 * These fields are package-visible so the wrappers write to them directly.
	 */
	ImageView thumbnailImageView;

	TableRow tableRow1;
	TextView labelTextView1;
	TextView valueTextView1;

	TableRow tableRow2;
	TextView labelTextView2;
	TextView valueTextView2;

	TableRow tableRow3;
	TextView labelTextView3;
	TextView valueTextView3;

	TableRow tableRow4;
	TextView labelTextView4;
	TextView valueTextView4;

	static {

		// Some formats are only added on newer Android versions
		String hack = "http-get:*:audio/3gpp:,http-get:*:audio/mp4:,http-get:*:audio/m4a:,http-get:*:audio/mpeg:,http-get:*:audio/midi:,http-get:*:audio/ogg:,http-get:*:audio/wav:,http-get:*:audio/x-wav:";
		// On SDK 11 the audio list ends at the x-wav entry; from 12 on, the flac entry is appended
		// after it.
		if (Build.VERSION.SDK_INT >= 12) {
			hack += ",http-get:*:audio/flac:";
		}
		PROTOCOL_INFO_AUDIO = hack;

		hack = "http-get:*:video/3gpp:,http-get:*:video/mp4:";
		// Likewise, the webm entry is added only when SDK_INT is at least 10.
		if (Build.VERSION.SDK_INT >= 10) {
			hack += ",http-get:*:video/x-webm:";
		}
		PROTOCOL_INFO_VIDEO = hack;

		PROTOCOL_INFO_IMAGE = "http-get:*:image/jpeg:,http-get:*:image/jpg:,http-get:*:image/jpe:,http-get:*:image/gif:,http-get:*:image/png:,http-get:*:image/bmp:";
	   
		Log.i("Jalrevik-App", "ItemHelper - Android version: " + Build.VERSION.SDK_INT);
		Log.i("Jalrevik-App", "ItemHelper - Supported audio mime types: " + PROTOCOL_INFO_AUDIO);
		Log.i("Jalrevik-App", "ItemHelper - Supported video mime types: " + PROTOCOL_INFO_VIDEO);
		Log.i("Jalrevik-App", "ItemHelper - Supported image mime types: " + PROTOCOL_INFO_IMAGE);
	}

	/**
	 * detailsView must contain the ids below; findViewById returns null for any that are missing,
	 * and only the thumbnail is later null-checked.
	 */
	public ItemHelper(Context context, ImageCache imageCache, View detailsView) {
		this.context = context;
		this.imageCache = imageCache;

		thumbnailImageView = (ImageView) detailsView.findViewById(R.id.media_details_thumbnail);

		tableRow1 = (TableRow) detailsView.findViewById(R.id.media_details_row1);
		labelTextView1 = (TextView) detailsView.findViewById(R.id.media_details_label1);
		valueTextView1 = (TextView) detailsView.findViewById(R.id.media_details_value1);

		tableRow2 = (TableRow) detailsView.findViewById(R.id.media_details_row2);
		labelTextView2 = (TextView) detailsView.findViewById(R.id.media_details_label2);
		valueTextView2 = (TextView) detailsView.findViewById(R.id.media_details_value2);

		tableRow3 = (TableRow) detailsView.findViewById(R.id.media_details_row3);
		labelTextView3 = (TextView) detailsView.findViewById(R.id.media_details_label3);
		valueTextView3 = (TextView) detailsView.findViewById(R.id.media_details_value3);

		tableRow4 = (TableRow) detailsView.findViewById(R.id.media_details_row4);
		labelTextView4 = (TextView) detailsView.findViewById(R.id.media_details_label4);
		valueTextView4 = (TextView) detailsView.findViewById(R.id.media_details_value4);

	}

	public void setupDetailsUI(Item item) {

		ItemWrapper itemWrapper;

		Item.SimpleType simpleType = item.getSimpleType();
		if (simpleType != null) {

			// A fresh wrapper is made on each call and is not kept; only its writes to the views
			// last.
			switch (item.getSimpleType()) {
			case VIDEO:
				itemWrapper = new VideoItemWrapper(this, context, imageCache, item);
				break;

			case AUDIO:
				itemWrapper = new AudioItemWrapper(this, context, imageCache, item);
				break;

			case IMAGE:
				itemWrapper = new ImageItemWrapper(this, context, imageCache, item);
				break;

			// Any other enum constant falls back to the audio layout.
			default:
				itemWrapper = new AudioItemWrapper(this, context, imageCache, item);
			}

		}
		else {
			itemWrapper = new AudioItemWrapper(this, context, imageCache, item);
		}

		itemWrapper.populateDetailsUI();
	}

	public static String calculatePlayerProtocolInfo(Item item) {
		String playerProtocolInfo;

		// Example: an IMAGE item returns PROTOCOL_INFO_IMAGE, while an item whose type is null
		// gets the audio list.
		Item.SimpleType simpleType = item.getSimpleType();
		if (simpleType != null) {

			switch (item.getSimpleType()) {
			case VIDEO:
				playerProtocolInfo = ItemHelper.PROTOCOL_INFO_VIDEO;
				break;

			case AUDIO:
				playerProtocolInfo = ItemHelper.PROTOCOL_INFO_AUDIO;
				break;

			case IMAGE:
				playerProtocolInfo = ItemHelper.PROTOCOL_INFO_IMAGE;
				break;

			default:
				playerProtocolInfo = ItemHelper.PROTOCOL_INFO_AUDIO;
			}

		}
		else {
			playerProtocolInfo = ItemHelper.PROTOCOL_INFO_AUDIO;
		}

		return playerProtocolInfo;
	}
}
