/*
 * Decodes images from a URL or a file into bitmaps reduced by a power of two, aiming at about 300
 * pixels for full images and 70 for thumbnails. Each method first decodes only the bounds, then
 * finds how many times both sides can be halved without falling below the target, and decodes
 * again with that sample size. The URL variants open the stream twice because the bounds pass
 * consumes the first one; each stream is wrapped in FlushedInputStream and closed in a finally
 * block even if decoding throws.
 */
package com.jalrevik.android.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jalrevik.android.remote.FlushedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class ImageUtils {
	// @Const image required sizes
	private static final int IMAGE_REQUIRED_SIZE = 300;
	private static final int THUMBNAIL_REQUIRED_SIZE = 70;
	
	private ImageUtils() {
		
	}


	public static Bitmap getScaledThumbnailBitmap(final URL imageURL) throws Exception {
		// declare vars
		int width, height, scale;
		Bitmap bitmap;

		// compute scale values
		final BitmapFactory.Options optsScaledImageDecode = new BitmapFactory.Options();
		// return null if we are only interested in bitmap dimensions
		optsScaledImageDecode.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = imageURL.openStream();
			// With inJustDecodeBounds set, the returned bitmap is null and only outWidth and
			// outHeight are filled in; the value is overwritten by the second decode.
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, optsScaledImageDecode);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		width = optsScaledImageDecode.outWidth;
		height = optsScaledImageDecode.outHeight;
		scale = 0;
		while (true) {
			// A halving is accepted only if both halved sides stay at or above the target, so the
			// smaller side decides. For 1000x800: 500x400, then 250x200, then 125x100, after which
			// 62 < 70 stops the loop at scale 3, so inSampleSize is 8 and the result is about
			// 125x100. An image under twice the target, or one whose bounds could not be read (the
			// sides are -1), leaves scale at 0.
			if (width / 2 < THUMBNAIL_REQUIRED_SIZE || height / 2 < THUMBNAIL_REQUIRED_SIZE) {
				break;
			}
			width /= 2;
			height /= 2;
			scale++;
		}
		// now set the scale, get the scaled image, and return
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		// 1 << scale keeps the sample size a power of two: 1, 2, 4, 8 and so on.
		opts.inSampleSize = 1 << scale;
		is = null;
		try {
			is = imageURL.openStream();
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, opts);
			Log.d("Jalrevik-App", "ImageUtils.getScaledThumbnailBitmap - scaled image, outWidth: " + opts.outWidth + ", outHeight: " + opts.outHeight
					+ ", inSampleSize: " + opts.inSampleSize);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return bitmap;
	}

	public static Bitmap getScaledThumbnailBitmapFromFile(final String filename) throws IOException {
		// declare vars
		int width, height, scale;
		Bitmap bitmap;

		final BitmapFactory.Options optsScaledImageDecode = new BitmapFactory.Options();
		// return null if we are only interested in bitmap dimensions
		optsScaledImageDecode.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, optsScaledImageDecode);
		width = optsScaledImageDecode.outWidth;
		height = optsScaledImageDecode.outHeight;
		scale = 0;
		while (true) {
			if (width / 2 < THUMBNAIL_REQUIRED_SIZE || height / 2 < THUMBNAIL_REQUIRED_SIZE) {
				break;
			}
			width /= 2;
			height /= 2;
			scale++;
		}

		// now set the scale, get the scaled image, and return
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1 << scale;
		// Unlike the URL variants there is no stream to manage; decodeFile reads the path directly
		// for both passes.
		bitmap = BitmapFactory.decodeFile(filename, opts);
		Log.d("Jalrevik-App", "ImageUtils.getScaledThumbnailBitmapFromFile - scaled image, outWidth: " + opts.outWidth + ", outHeight: "
				+ opts.outHeight + ", inSampleSize: " + opts.inSampleSize);
		return bitmap;
	}

	public static Bitmap getScaledBitmap(final URL imageURL) throws Exception {
		// declare vars
		int width, height, scale;
		Bitmap bitmap;

		// compute scale values
		final BitmapFactory.Options optsScaledImageDecode = new BitmapFactory.Options();
		// return null if we are only interested in bitmap dimensions
		optsScaledImageDecode.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = imageURL.openStream();
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, optsScaledImageDecode);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		width = optsScaledImageDecode.outWidth;
		height = optsScaledImageDecode.outHeight;
		scale = 0;
		while (true) {
			// Same loop with the 300 pixel target: 2000x1500 becomes 1000x750 and then 500x375,
			// and 250 < 300 stops it at scale 2, so inSampleSize is 4 and the result is about
			// 500x375.
			if (width / 2 < IMAGE_REQUIRED_SIZE || height / 2 < IMAGE_REQUIRED_SIZE) {
				break;
			}
			width /= 2;
			height /= 2;
			scale++;
		}

		// now set the scale, get the scaled image, and return
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1 << scale;
		is = null;
		try {
			is = imageURL.openStream();
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is), null, opts);
			Log.d("Jalrevik-App", "ImageUtils.getScaledBitmap - scaled image, outWidth: " + opts.outWidth + ", outHeight: " + opts.outHeight
					+ ", inSampleSize: " + opts.inSampleSize);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return bitmap;
	}

	public static Bitmap getScaledBitmapFromFile(final String filename) throws IOException {
		// declare vars
		int width, height, scale;
		Bitmap bitmap;

		// find scale for bitmap
		final BitmapFactory.Options optsScaledImageDecode = new BitmapFactory.Options();
		optsScaledImageDecode.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, optsScaledImageDecode);
		width = optsScaledImageDecode.outWidth;
		height = optsScaledImageDecode.outHeight;
		scale = 0;
		while (true) {
			if (width / 2 < IMAGE_REQUIRED_SIZE || height / 2 < IMAGE_REQUIRED_SIZE) {
				break;
			}
			width /= 2;
			height /= 2;
			scale++;
		}
		// now set the scale, get the scaled image, and return
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1 << scale;

		bitmap = BitmapFactory.decodeFile(filename, opts);
		Log.d("Jalrevik-App", "ImageUtils.getScaledBitmapFromFile - scaled image, outWidth: " + opts.outWidth + ", outHeight: " + opts.outHeight
				+ ", inSampleSize: " + opts.inSampleSize);
		return bitmap;
	}
}
