/*
 * Shows media player devices, falling back to the player icon when a device has none.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrevik.android.app.R;
import com.jalrevik.android.rpc.upnp.Device;

import java.util.List;

public final class MediaPlayerArrayAdapter extends DeviceArrayAdapter {

    public MediaPlayerArrayAdapter(Context context, List<Device> rows) {
        super(context, rows);
    }

    @Override
    protected Bitmap getDefaultDeviceIcon() {
        // Decodes a new bitmap each time a row needs the fallback.
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_player);
    }

}
