package com.jalrevik.service.context;

import android.graphics.Bitmap;

/**
 * A source of more information about a media item, as offered by a ContextService: a name and an
 * image to show in the list of providers.
 */
public interface ContextProvider {

	String getProviderName();

	Bitmap getProviderBitmap();
}
