/*
 * Makes channel rows fall back to the source icon when no channel image is available.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.rpc.jalrevik.Channel;

import java.util.List;

public final class SourceChannelArrayAdapter extends ChannelArrayAdapter {

    /**
     * The base class keeps its context private, so this subclass stores its own copy to decode
     * resources.
     */
    private Context context;

    public SourceChannelArrayAdapter(Context context, List<Channel> rows,
            ChannelCheckBoxClickListener listener, ImageCache imageCache) {
        super(context, rows, listener, imageCache);
        this.context = context;
    }

    /**
     * Decodes a new bitmap from resources on every call, and the base adapter calls this once per
     * bound row.
     */
    @Override
    protected Bitmap getDefaultChannelIcon() {
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_source);
    }

}
