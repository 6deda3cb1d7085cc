/*
 * Holds what every item wrapper needs (the owning ItemHelper whose views get filled, a context for
 * resources, the image cache and the item) and turns UPnP dc:date values into a display form.
 */
package com.jalrevik.android.app.media.item;

import android.content.Context;
import android.util.Log;

import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.rpc.upnp.cdir.Item;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

abstract class BaseItemWrapper implements ItemWrapper {

	/**
	 * Parse patterns, tried in order: the full date-time first, then the date alone.
	 */
	static final DateFormat upnpDateFormatterLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static final DateFormat upnpDateFormatterShort = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Output patterns; MMM renders the month abbreviation in the default locale.
	 */
	static final DateFormat stdDateFormatterLong = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
	static final DateFormat stdDateFormatterShort = new SimpleDateFormat("yyyy-MMM-dd");

	ItemHelper parent;
	
	Context context;
	ImageCache imageCache;
	Item item;

	BaseItemWrapper(ItemHelper parent, Context context, ImageCache imageCache, Item item) {
		this.parent = parent;
		this.context = context;
		this.imageCache = imageCache;
		this.item = item;
	} 

	// Converts a UPnP date (with or without time) to the display format; null if it can't be parsed.
	String formatUPnPDate(String upnpDate) {
		String stdDate = null;

		if (upnpDate != null) {

			Date date = null;
			boolean isLong = false;

			try {
				// parse(String) needs only a matching prefix, so text after the seconds, such as a
				// zone offset, is ignored; a date-only string fails here for lack of the 'T'.
				date = upnpDateFormatterLong.parse(upnpDate); 
				isLong = true;
			}
			catch (ParseException pex) { }

			if (date == null) {
				try {
					date = upnpDateFormatterShort.parse(upnpDate); 
				}
				catch (ParseException pex) { }
			}

			if (date == null) {
				Log.w( "Jalrevik-App", "BaseItemWrapper.formatUPnPDate - unable to parse UPnP date: " + upnpDate );
			}
			else {
				// Example: "2010-05-01T08:30:00" gives "2010-May-01 08:30:00" in an English
				// locale, while "2010-05-01" gives "2010-May-01".
				if (isLong) {
					stdDate = stdDateFormatterLong.format(date);
				}
				else {
					stdDate = stdDateFormatterShort.format(date);
				}
			}

		}

		return stdDate;
	}
}
