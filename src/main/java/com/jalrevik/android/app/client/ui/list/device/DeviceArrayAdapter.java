package com.jalrevik.android.app.client.ui.list.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.list.ArrayAdapterWithDisabledRows;
import com.jalrevik.android.app.common.core.ImageCache;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Icon;

import java.util.List;

/**
 * Base for device lists. Rows show an image and the friendly name, and subclasses supply the
 * default icon.
 */
public abstract class DeviceArrayAdapter extends ArrayAdapterWithDisabledRows<Device> {	
	protected Bitmap sharedDeviceIcon;
	protected LayoutInflater inflater;
	protected ImageCache imageCache;
	/**
	 * Kept so subclasses can decode their default icon lazily from resources.
	 */
	protected Context context;
	
	protected DeviceArrayAdapter (final Context context, final ImageCache imageCache, final List<Device> rows) {
		super(context, 0, R.layout.device_row, rows);
		
		this.context = context;
		this.imageCache = imageCache;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sharedDeviceIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_shifted_source);
	}
	
	@Override
	public View getView (final int position, final View convertView, final ViewGroup parent) {
		View rowView = convertView;
		// A recycled row still shows the previous device, so the image and name are set on every
		// path below.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.device_row, null);
		}
		
		final Device device = getItem(position);
		
		// Image
		final ImageView deviceImageView = (ImageView) rowView.findViewById(R.id.device_row_image);
		if (device.isShared()) {
			/*
			 * This icon is different than the default device icon. When the client
			 * is browsing their devices in the Source Selector or the Player
			 * Selector, a sharedDeviceIcon is shown so that the user knows that
			 * the device has been shifted to another domain. This sharedDeviceIcon
			 * is shown regardless of whether the device has an image or not.
			 */
			imageCache.clearQueue(deviceImageView);
			deviceImageView.setImageBitmap(sharedDeviceIcon);
		} else {
			final Icon icons[] = device.getIcons();
			// Only the first icon is used. A null array, an empty array or a null first entry all
			// fall back to the default icon.
			if (icons != null && icons.length > 0 && icons[0] != null) {
				final String iconURL = icons[0].getURL();
				
				// getDefaultDeviceIcon() runs for every such row, so subclasses decode it once and
				// keep it.
				imageCache.displayImage(DebugUtils.deviceAsString(device), getDefaultDeviceIcon(), deviceImageView, iconURL, ImageCache.SIZE.THUMBNAIL);
			} else {
				imageCache.clearQueue(deviceImageView);
				deviceImageView.setImageBitmap(getDefaultDeviceIcon());
			}
		}
		
		// Name
		final TextView nameTextView = (TextView) rowView.findViewById(R.id.device_row_name);
		nameTextView.setText(device.getFriendlyName());
		
		// Called last so the disabled overlay matches this position.
		return parseView(position, rowView);
	}
	
	/** 
	 * Returns the default device icon to display within each row. 
	 */
	protected abstract Bitmap getDefaultDeviceIcon (); 
}
