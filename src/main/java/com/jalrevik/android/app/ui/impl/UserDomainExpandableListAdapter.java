/*
 * Renders a two-level list in which each group row is a user and each child row is one of that
 * user's domains, on top of a base adapter that holds the group list and the per-group child
 * lists. Group rows get a thumbnail through the shared image cache and a title made of the user
 * name plus a localized suffix. Child rows get a fixed place icon, the domain name and an
 * online/offline label. Row views handed back by the list are refilled rather than inflated again.
 */
package com.jalrevik.android.app.ui.impl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.core.bitmap.ImageCache;
import com.jalrevik.android.app.ui.ExpandableListAdapterWithDisabledRows;
import com.jalrevik.android.rpc.jalrevik.Domain;
import com.jalrevik.android.rpc.jalrevik.User;

import java.util.ArrayList;

public final class UserDomainExpandableListAdapter extends ExpandableListAdapterWithDisabledRows<User, Domain> {

	/**
	 * Localized labels, resolved once in the constructor so that row binding does no resource
	 * lookups; a locale change after construction is not picked up.
	 */
	private String placeStr;
	private String statusStr;
	private String statusOnlineStr;
	private String statusOfflineStr;

	private Context context;
	/**
	 * Supplied by the caller and shared with it; used only to load the user thumbnails in group
	 * rows.
	 */
	private ImageCache imageCache;

	public UserDomainExpandableListAdapter(Context context,
			ArrayList<User> groups, int groupLayout,
			ArrayList<ArrayList<Domain>> children, int childLayout,
			ImageCache imageCache) {
		super(context, groups, groupLayout, children, childLayout);

		this.context = context;
		this.imageCache = imageCache;

		placeStr = context.getString(R.string.places);
		statusStr = context.getString(R.string.status);
		statusOnlineStr = context.getString(R.string.status_online);
		statusOfflineStr = context.getString(R.string.status_offline);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View view;
		// A null convertView means the list has no view to recycle, so a new row is inflated
		// through the base class; a recycled row must have every field overwritten below so that
		// stale data from its previous position does not show.
		if (convertView == null) {
			view = newGroupView(isExpanded, parent);
		} else {
			view = convertView;
		}

		User user = getGroup(groupPosition);

		final ImageView userThumbnailImageView = (ImageView) view.findViewById(R.id.exp_user_group_row_image);
		// The cache key is the same string as the visible title (user name plus the places label),
		// so two users whose names are equal share one cache entry. The friend icon is decoded
		// from resources on every bind and passed along with the thumbnail URL.
		this.imageCache.displayImage(user.getUserName() + placeStr, BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_friend), userThumbnailImageView, user.getProfileThumbPic(), ImageCache.SIZE.THUMBNAIL);

		final TextView titleTextView = (TextView) view.findViewById(R.id.exp_user_group_row_title);
		titleTextView.setText(user.getUserName() + placeStr);

		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View view;
		if (convertView == null) {
			view = newChildView(isLastChild, parent);
		} else {
			view = convertView;
		}

		Domain domain = getChild(groupPosition, childPosition);

		ImageView placeImageView = (ImageView) view.findViewById(R.id.exp_domain_child_row_image);
		// Every child row shows the same bundled place icon, decoded again on each bind.
		placeImageView.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon_place));

		final TextView titleTextView = (TextView) view.findViewById(R.id.exp_domain_child_row_title);
		titleTextView.setText(domain.getDomainName());

		final TextView statusTextView = (TextView) view.findViewById(R.id.exp_domain_child_row_status);
		// The status label and the online/offline word are joined with nothing between them, so
		// any separator or colon has to be part of the status resource string.
		statusTextView.setText(statusStr + (domain.isAlive() ? this.statusOnlineStr : this.statusOfflineStr));

		return view;
	}
}
