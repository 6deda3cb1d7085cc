/*
 * Supplies the source icon as the default row image for the device list, decoding it on the first
 * request and reusing it afterwards.
 */
package com.jalrevik.android.app.client.ui.list.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.control.api.common.type.Device;

import java.util.List;

public final class MediaSourceArrayAdapter extends DeviceArrayAdapter {
	private Bitmap bitmap;
	
	public MediaSourceArrayAdapter (final Context context, final ImageCache imageCache, final List<Device> rows) {
		super(context, imageCache, rows);
	}
	
	@Override
	protected Bitmap getDefaultDeviceIcon () {
		/* 'DF' pattern */
		if (bitmap == null) {
			// The outer null check skips the lock once the icon exists. The inner check prevents a
			// second decode when two callers pass the outer check at the same time.
			synchronized (this) {
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_source);
				}
			}
		}
		
		return bitmap;
	}
}
