/*
 * Adapter for a lazily loaded media list. It reports totalCount rows but holds only the window of
 * nodes from startPos to finishPos, and rows outside that window show a "[position] loading"
 * placeholder. updateItems replaces the window and the count, rebuilding section labels in steps
 * of 100 when the count changes; clear empties the list. getView picks a title, a next arrow for
 * folders and a default icon by node type. For nodes with an image URL it asks ImageCache for a
 * thumbnail, converting the URL to a local file path first when isDeviceEmbedded is set.
 */
package com.jalrevik.android.app.client.ui.list.media;

import com.jalrevik.android.app.common.conf.Constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.android.app.common.util.MediaUtils;
import com.jalrevik.android.app.common.util.log.Log;
import org.apache.http.HttpException;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Folder;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaBrowserAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Keys for the default bitmaps, which the constructor decodes once into imageMap.
     */
    public enum DefaultImages {
        VIDEO_ITEM,
        AUDIO_ITEM,
        IMAGE_ITEM,
        MEDIA_FOLDER,
        NEXT,
        BLANK_NEXT,
        BLANK_ITEM
    }

    private Context context;
    private ImageCache imageCache;
    /**
     * When true, image URLs are turned into local file paths before being handed to the image
     * cache.
     */
    private boolean isDeviceEmbedded;
    /**
     * When true, getView tries only photo URL variants 1 and 2.
     */
    private boolean isShiftOrChannel;
    private LayoutInflater layoutInflater;
    private String loadingText;

    // used for lazy loading
    private List<Node> items;
    /**
     * With both bounds at -1, no position from 0 up is within range, so every row shows the
     * loading placeholder.
     */
    private int startPos = -1;
    private int finishPos = -1;
    /**
     * getCount returns this rather than items.size(), so the list has rows for nodes that are not
     * loaded yet.
     */
    private int totalCount = 0;

    /**
     * Labels "0", "100", "200" and so on, built by updateItems; empty after construction or clear.
     */
    private String[] sections;

    private Map<DefaultImages, Bitmap> imageMap;

    private String[] supportedMimeTypes;

    public MediaBrowserAdapter(Context context, ImageCache imageCache, boolean isDeviceEmbedded,
                               boolean isShiftOrChannel) {

        this.context = context;
        this.imageCache = imageCache;
        this.isDeviceEmbedded = isDeviceEmbedded;
        this.isShiftOrChannel = isShiftOrChannel;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadingText = context.getString(R.string.media_browser_loading_item_text);

        items = new ArrayList<>();
        sections = new String [0];

        imageMap = new HashMap<>();

        imageMap.put(DefaultImages.MEDIA_FOLDER, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_media_folder));
        imageMap.put(DefaultImages.AUDIO_ITEM, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_audio_file));
        imageMap.put(DefaultImages.VIDEO_ITEM, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_video_file));
        imageMap.put(DefaultImages.IMAGE_ITEM, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_image_file));
        imageMap.put(DefaultImages.NEXT, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_next));
        imageMap.put(DefaultImages.BLANK_NEXT, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_blank_xsmall));
        imageMap.put(DefaultImages.BLANK_ITEM, BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_blank_regular));

        supportedMimeTypes = MediaUtils.getSupportedImageMimeTypes();
    }

    @Override
    public int getCount() {
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        if (isWithinRange(position)) {
            // Converts a list position to an index in the window. For example, with startPos 200,
            // position 205 reads items.get(5). This relies on items covering the whole
            // startPos..finishPos range.
            int absPosition = position - startPos;
            return items.get(absPosition);
        } else {
            // A placeholder string such as "[350] " plus the loading text. getView recognises it
            // because it is not a Node.
            return "[" + position + "] " + loadingText;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        if (convertView == null) {
            // Inflates against the parent for layout params without attaching the view; the list
            // attaches it itself.
            rowView = layoutInflater.inflate(R.layout.media_row, parent, false);
        }
        else {
            rowView = convertView;
        }

        ImageView imageView = (ImageView) rowView.findViewById(R.id.media_row_image);
        TextView titleView = (TextView) rowView.findViewById(R.id.media_row_title);
        ImageView nextView = (ImageView) rowView.findViewById(R.id.media_row_next_image);

        Object raw = getItem(position);

        if (raw instanceof Node) {
            Node item = (Node)raw;

            String imgUrl = item.getImageUrl();
            Bitmap defaultImage;

            if (item instanceof Folder) {
                int numberOfChildren = ((Folder) item).getNumberOfChildren();

                // For example, "Music [12]". A count of zero or less shows the bare name.
                if (numberOfChildren > 0)
                    titleView.setText(item.getName() + " [" + numberOfChildren + "]");
                else
                    titleView.setText(item.getName());

                nextView.setImageBitmap(imageMap.get(DefaultImages.NEXT));
                defaultImage = imageMap.get(DefaultImages.MEDIA_FOLDER);
            } else {
                titleView.setText(item.getName());
                nextView.setImageBitmap(imageMap.get(DefaultImages.BLANK_NEXT));

                if (item instanceof Audio) {
                    defaultImage = imageMap.get(DefaultImages.AUDIO_ITEM);
                }
                else if (item instanceof Photo) {
                    // without an image url, fall back to the photo's own urls in order of preference
                    if (imgUrl == null)
                        imgUrl = ((Photo)item).getPhotoUrl(1, supportedMimeTypes);
                    if (imgUrl == null)
                        imgUrl = ((Photo)item).getPhotoUrl(2, supportedMimeTypes);

                    // the remaining photo urls are only tried outside shift/channel mode
                    if (!isShiftOrChannel) {
                        if (imgUrl == null)
                            imgUrl = ((Photo)item).getPhotoUrl(3,
                                    supportedMimeTypes);
                        if (imgUrl == null)
                            imgUrl = ((Photo)item).getPhotoUrl(0, supportedMimeTypes);
                    }

                    defaultImage = imageMap.get(DefaultImages.IMAGE_ITEM);
                }
                else if (item instanceof Video) {
                    defaultImage = imageMap.get(DefaultImages.VIDEO_ITEM);
                }
                else {
                    defaultImage = imageMap.get(DefaultImages.BLANK_ITEM);
                }
            }

            // Without a URL the default icon is shown directly; with one, the cache is given the
            // default bitmap along with the URL.
            if (imgUrl != null) {
                if (isDeviceEmbedded) {
                    File imgFile = null;

                    try {
                        // If the conversion throws, a warning is logged and the remote URL is
                        // kept. A null file also leaves the URL unchanged.
                        imgFile = MediaUtils.generateMediaFileFromMediaUrl(context, imgUrl);
                    } catch (HttpException e) {
                        Log.w("Jalrevik-Client", "MediaBrowserAdapter.getView - an error occurred " +
                                "generating the media file from url, imgUrl: " + imgUrl, e);
                    }

                    if (imgFile != null)
                        imgUrl = imgFile.getAbsolutePath();
                }

                // The node name, default bitmap, target view and URL go to the cache at thumbnail
                // size.
                imageCache.displayImage(item.getName(), defaultImage, imageView, imgUrl,
                        ImageCache.SIZE.THUMBNAIL);
            }
            else {
                imageCache.clearQueue(imageView);
                imageView.setImageBitmap(defaultImage);
            }
        }
        else {
            // Placeholder rows get blank images and the loading text, and the view's queue entry
            // in the cache is cleared first.
            imageCache.clearQueue(imageView);

            titleView.setText(raw.toString());
            imageView.setImageBitmap(imageMap.get(DefaultImages.BLANK_ITEM));
            nextView.setImageBitmap(imageMap.get(DefaultImages.BLANK_NEXT));
        }

        return rowView;
    }

    @Override
    public int getPositionForSection(int section) {
        // Section n starts at row n times Constants.SECTION_ROW_COUNT; getSectionForPosition is
        // the inverse, using integer division.
        return section * Constants.SECTION_ROW_COUNT;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position / Constants.SECTION_ROW_COUNT;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    public void clear() {
        items.clear();

        // startPos and finishPos are left as they were, but getCount now reports zero rows.
        totalCount = 0;
        sections = new String[0];

        notifyDataSetChanged();
    }

    public void updateItems(List<Node> items, int startPos, int finishPos, int totalCount) {
        Log.d("Jalrevik-Client", "MediaBrowserAdapter.updateItems - startPos: " + startPos +
                ", finishPos: " + finishPos + ", totalCount: " + totalCount + ", items.size(): " +
                items.size());

        this.startPos = startPos;
        this.finishPos = finishPos;

        // The caller's list is stored as is and indexed by position minus startPos.
        this.items = items;

        // An empty window with a non-zero count is treated as an empty list: totalCount becomes 0
        // and the sections are kept.
        if ((items.size() == 0) && (totalCount != 0)) {
            Log.w("Jalrevik-Client", "MediaBrowserAdapter.updateItems - number of items returned " +
                    "is zero, but total count: " + totalCount);

            this.totalCount = 0;
        }
        else {
            // Sections are rebuilt only when the count changes. For example, a count of 250 gives
            // sectionNumber 2 and the labels "0", "100" and "200", while a count of 0 gives the
            // single label "0".
            if (this.totalCount != totalCount) {
                int sectionNumber = totalCount / 100; // divide by 100 to get section number

                sections = new String [sectionNumber + 1];

                for (int i=0; i <= sectionNumber; i++)
                    sections[i] = (i * 100) + "";
            }

            this.totalCount = totalCount;
        }

        notifyDataSetChanged();
    }

    private boolean isWithinRange(int relPosition) {
        // Both bounds are inclusive, so finishPos itself is a loaded row.
        return (relPosition >= startPos) && (relPosition <= finishPos);
    }
}
