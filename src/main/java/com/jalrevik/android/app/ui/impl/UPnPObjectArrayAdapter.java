/*
 * Binds rows for DIDL objects from a content directory, each showing a title, a thumbnail and an
 * indicator image. Containers get a "next" indicator and a folder icon. Items get a blank
 * indicator and an icon chosen by their simple type, with the audio icon as the final fallback.
 * When an object has an image URL, the ImageCache displays it with that default icon. Otherwise
 * any queued load for the view is cleared and the default is set directly. All default bitmaps are
 * decoded once in the constructor and shared across rows.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.ui.ArrayAdapterWithDisabledRows;
import com.jalrevik.android.rpc.upnp.cdir.Container;
import com.jalrevik.android.rpc.upnp.cdir.DIDLObject;
import com.jalrevik.android.rpc.upnp.cdir.Item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UPnPObjectArrayAdapter extends
        ArrayAdapterWithDisabledRows<DIDLObject> {

    private ImageCache imageCache;

    private LayoutInflater inflater;

    /**
     * Filled once in the constructor, so binding a row never decodes resources. IMAGE_ITEM and the
     * others stay in memory for the adapter's lifetime.
     */
    private Map<DefaultImages, Bitmap> imageMap;

    /**
     * Keys into imageMap. Each constant gets a bitmap in the constructor.
     */
    public static enum DefaultImages {
        VIDEO_ITEM, AUDIO_ITEM, IMAGE_ITEM, CONTAINER_ITEM, NEXT, BLANK
    }

    public UPnPObjectArrayAdapter(Context context, ImageCache imageCache,
            List<DIDLObject> rows) {
        super(context, 0, R.layout.upnp_object_row, rows);
        this.imageCache = imageCache;

        this.imageMap = new HashMap<DefaultImages, Bitmap>();
        this.imageMap.put(DefaultImages.CONTAINER_ITEM,
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icon_media_folder));
        this.imageMap.put(DefaultImages.AUDIO_ITEM, BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.icon_audio_file));
        this.imageMap.put(DefaultImages.VIDEO_ITEM, BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.icon_video_file));
        this.imageMap.put(DefaultImages.IMAGE_ITEM, BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.icon_image_file));
        this.imageMap.put(DefaultImages.NEXT, BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon_next));
        this.imageMap.put(DefaultImages.BLANK, BitmapFactory.decodeResource(
                context.getResources(), R.drawable.icon_blank_xsmall));

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Runs on every bind and calls getItem(position).getTitle() and parent.toString() before
        // the row is built.
        Log.d("Jalrevik-App",
                "UPnPObjectArrayAdapter.getView - pos: " + position
                        + ", item: " + getItem(position).getTitle()
                        + ", convertView: "
                        + (convertView == null ? "null" : convertView.toString())
                        + ", parent: " + parent.toString());

        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.upnp_object_row, null);
        }

        ImageView imageView = (ImageView) rowView
                .findViewById(R.id.upnp_object_row_image);
        TextView text = (TextView) rowView
                .findViewById(R.id.upnp_object_row_title);
        ImageView link = (ImageView) rowView
                .findViewById(R.id.upnp_object_view_image);

        DIDLObject upnpObject = this.getItem(position);
        // Only Container counts as a folder, and every other object takes the item path below.
        boolean isContainer = upnpObject instanceof Container;

        text.setText(upnpObject.getTitle());
        // The indicator is set on both branches so a recycled row never keeps the previous row's
        // arrow.
        if (isContainer) {
            link.setImageBitmap(this.imageMap.get(DefaultImages.NEXT));
        }
        else {
            link.setImageBitmap(this.imageMap.get(DefaultImages.BLANK));
        }

        // dress up view
        rowView = parseView(position, rowView);

        // set the right image
        Bitmap defaultImage = null;
        if (isContainer) {
            defaultImage = this.imageMap.get(DefaultImages.CONTAINER_ITEM);
        }
        else {
            // Every non-Container object must be an Item, or this cast throws ClassCastException.
            Item item = (Item) upnpObject;
            Item.SimpleType simpleType = item.getSimpleType();
            if (simpleType != null) {
                // Types other than AUDIO, VIDEO and IMAGE match no case and leave defaultImage
                // null.
                switch (item.getSimpleType()) {
                case AUDIO:
                    defaultImage = this.imageMap.get(DefaultImages.AUDIO_ITEM);
                    break;
                case VIDEO:
                    defaultImage = this.imageMap.get(DefaultImages.VIDEO_ITEM);
                    break;
                case IMAGE:
                    defaultImage = this.imageMap.get(DefaultImages.IMAGE_ITEM);
                    break;
                }

            }
        }
        // An item with a null or unmatched simple type ends up here. For example, an Item whose
        // getSimpleType() returns null gets the audio icon.
        if (defaultImage == null) {
            defaultImage = this.imageMap.get(DefaultImages.AUDIO_ITEM);
        }
        String imgUrl = upnpObject.getImageUrl();
        // When a URL is present, the ImageCache gets the title, the chosen default, the target
        // view and the THUMBNAIL size.
        if (imgUrl != null) {
            this.imageCache.displayImage(upnpObject.getTitle(), defaultImage,
                    imageView, imgUrl, ImageCache.SIZE.THUMBNAIL);
        }
        else {

            // stop queue then show default image
            this.imageCache.clearQueue(imageView);
            // The queue entry for this view is cleared before the default bitmap is set, so on
            // this path the default is written last.
            imageView.setImageBitmap(defaultImage);
        }

        // return view
        return rowView;
    }

}
