package com.jalrevik.android.app.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;

public final class ImageUtils {

	private static final int THUMBNAIL_REQUIRED_SIZE = 70;

	private ImageUtils() {
	}

	public static Bitmap getScaledThumbnailBitmapFromFile(final String filePath) throws IOException {
		
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = THUMBNAIL_REQUIRED_SIZE;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 0;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale++;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = 1 << scale;
		return BitmapFactory.decodeFile(filePath, o2);
	}

	public static Bitmap getScaledBitmapFromFile(final String filePath, final Point displaySize)
			throws IOException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 0;
		while (true) {
			if (width_tmp <= displaySize.x && height_tmp <= displaySize.y) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale++;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = 1 << scale;
		return BitmapFactory.decodeFile(filePath, o2);
	}
	
}
