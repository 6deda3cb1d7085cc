/*
 * Builds and updates two ongoing, non-clearable status-bar notifications, one for the app's
 * connection state and one for the media player. Each get method creates a fresh Notification and
 * PendingIntent and stores both. The matching update method replaces the stored notification's
 * text and posts it under a fixed id, so get must be called before update. Titles and info lines
 * come from connection flags, the master device or the current PlayItem. One instance lives in a
 * static field until shutdown cancels both notifications and clears it.
 */
package com.jalrevik.android.app.common.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.HomeActivity;
import com.jalrevik.android.app.client.app.MediaPlayerActivity;
import com.jalrevik.android.app.common.type.PlayItem;
import com.jalrevik.control.api.common.type.Audio;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Node;
import com.jalrevik.control.api.common.type.Photo;
import com.jalrevik.control.api.common.type.Video;

public final class NotificationHandler
{

	private static final String JALREVIK_APP_NOTIFICATION_TICKER_TEXT = "Jalrevik";

	/**
	 * Layout resource ids serve as notification ids; notify and cancel both use these constants,
	 * so the two notifications are posted and removed separately.
	 */
	public static final int JALREVIK_APP_NOTIFICATION_ID = R.layout.activity_home;

	private static final String JALREVIK_MEDIA_PLAYER_NOTIFICATION_TICKER_TEXT = "Jalrevik Media Player";

	public static final int JALREVIK_MEDIA_PLAYER_NOTIFICATION_ID = R.layout.activity_media_player;

	private static final int JALREVIK_APP_NOTIFICATION_ICON = R.drawable.icon_jalrevik_app_notification;

	private static final int JALREVIK_MEDIA_PLAYER_NOTIFICATION_ICON = R.drawable.icon_jalrevik_media_player_notification;

	private Context context;

	private NotificationManager notificationManager;

	private Notification jalrevikAppNotification;

	private PendingIntent jalrevikAppPendingIntent;

	private Notification jalrevikMediaPlayerNotification;

	private PendingIntent jalrevikMediaPlayerPendingIntent;

	private static volatile NotificationHandler inst;

	private NotificationHandler(Context context)
	{
		this.context = context;
		this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Only builds and stores the notification with default texts; nothing is posted until
	 * updateJalrevikAppNotification calls notify.
	 */
	public Notification getJalrevikAppNotification()
	{
		this.jalrevikAppNotification = new Notification(JALREVIK_APP_NOTIFICATION_ICON, JALREVIK_APP_NOTIFICATION_TICKER_TEXT, System
				.currentTimeMillis());
		// ONGOING_EVENT and NO_CLEAR keep it in the ongoing section and out of a user's clear-all.
		this.jalrevikAppNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		this.jalrevikAppNotification.flags |= Notification.FLAG_NO_CLEAR;

		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so the stored one is the
		// only live one for HomeActivity.
		this.jalrevikAppPendingIntent = this.makeJalrevikAppPendingIntent();

		this.jalrevikAppNotification.setLatestEventInfo(this.context, this.context
				.getString(R.string.jalrevik_notification_app_default_title_text), this.context
				.getString(R.string.jalrevik_notification_app_default_info_text), this.jalrevikAppPendingIntent);

		return this.jalrevikAppNotification;
	}

	public void updateJalrevikAppNotification(boolean hasConnection, boolean isPermitted, boolean isConnectionMobile,
			String connId, Device currentJalrevikMasterDevice)
	{
		// Throws NullPointerException if getJalrevikAppNotification has not been called first.
		this.jalrevikAppNotification.setLatestEventInfo(this.context, this.getJalrevikAppTitle(hasConnection, isPermitted,
				isConnectionMobile, connId), this.getJalrevikAppInfo(hasConnection, isPermitted, isConnectionMobile,
				connId, currentJalrevikMasterDevice), this.jalrevikAppPendingIntent);

		this.notificationManager.notify(JALREVIK_APP_NOTIFICATION_ID, this.jalrevikAppNotification);
	}

	/**
	 * Builds and stores the player notification with default texts;
	 * updateJalrevikMediaPlayerNotification needs it first and posts it.
	 */
	public Notification getJalrevikMediaPlayerNotification()
	{
		this.jalrevikMediaPlayerNotification = new Notification(JALREVIK_MEDIA_PLAYER_NOTIFICATION_ICON,
				JALREVIK_MEDIA_PLAYER_NOTIFICATION_TICKER_TEXT, System.currentTimeMillis());
		this.jalrevikMediaPlayerNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		this.jalrevikMediaPlayerNotification.flags |= Notification.FLAG_NO_CLEAR;

		this.jalrevikMediaPlayerPendingIntent = this.makeJalrevikMediaPlayerPendingIntent();

		this.jalrevikMediaPlayerNotification.setLatestEventInfo(this.context, this.context
				.getString(R.string.jalrevik_notification_media_player_default_title_text), this.context
				.getString(R.string.jalrevik_notification_media_player_default_info_text),
				this.jalrevikMediaPlayerPendingIntent);

		return this.jalrevikMediaPlayerNotification;
	}

	/**
	 * A null playItem gives the placeholder title "???" and info "---".
	 */
	public void updateJalrevikMediaPlayerNotification(PlayItem playItem)
	{
		this.jalrevikMediaPlayerNotification.setLatestEventInfo(this.context, this.getJalrevikMediaPlayerTitle(playItem),
				this.getJalrevikMediaPlayerInfo(playItem), this.jalrevikMediaPlayerPendingIntent);

		this.notificationManager.notify(JALREVIK_MEDIA_PLAYER_NOTIFICATION_ID, this.jalrevikMediaPlayerNotification);
	}

	/**
	 * Cancels both ids whether or not they are showing.
	 */
	public void removeNotification()
	{
		this.notificationManager.cancel(JALREVIK_APP_NOTIFICATION_ID);
		this.notificationManager.cancel(JALREVIK_MEDIA_PLAYER_NOTIFICATION_ID);
	}

	public void shutdown()
	{
		this.removeNotification();

		inst = null;
	}

	@Override
	public String toString()
	{
		return "[jalrevikAppNotification=" + this.jalrevikAppNotification + ",jalrevikMediaPlayerNotification="
				+ this.jalrevikMediaPlayerNotification + "]";
	}

	/**
	 * Only the first call's context is kept; later arguments are ignored.
	 */
	public static NotificationHandler getInstance(Context context)
	{
		if (inst == null)
		{
			synchronized (NotificationHandler.class)
			{
				if (inst == null)
				{
					inst = new NotificationHandler(context);
				}
			}
		}

		return inst;
	}

	private PendingIntent makeJalrevikAppPendingIntent()
	{
		Intent intent = new Intent(this.context, HomeActivity.class);

		intent.putExtra("metaInfo", "Notification");

		// CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front instead of
		// stacking a new one; the "metaInfo" extra marks where it was launched from.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Example: connected, permitted, on mobile, connId "X" gives the title text, then " (X", the
	 * mobile suffix and ")". Without a connection, or without permission, a fixed message replaces
	 * connId.
	 */
	private String getJalrevikAppTitle(boolean hasConnection, boolean isPermitted, boolean isConnectionMobile, String connId)
	{
		String connStr;

		if (hasConnection)
		{
			if (isPermitted)
			{
				connStr = connId;

				if (isConnectionMobile)
				{
					connStr += this.context.getString(R.string.jalrevik_notification_app_mobile_connection_text);
				}
			}
			else
			{
				connStr = this.context.getString(R.string.jalrevik_notification_app_no_usable_connection_text);
			}
		}
		else
		{
			connStr = this.context.getString(R.string.jalrevik_notification_app_no_connection_text);
		}

		return this.context.getString(R.string.jalrevik_notification_app_title_text) + " (" + connStr + ")";
	}

	/**
	 * No connection and no permission both give the suspended text; when running, the text names
	 * the master device if one is given, else the standalone text.
	 */
	private String getJalrevikAppInfo(boolean hasConnection, boolean isPermitted, boolean isConnectionMobile, String connId,
			Device currentJalrevikMasterDevice)
	{
		String infoStr;

		if (hasConnection)
		{
			if (isPermitted)
			{
				if (currentJalrevikMasterDevice != null)
				{
					infoStr = this.context.getString(R.string.jalrevik_notification_app_running_master_info_text)
							+ currentJalrevikMasterDevice.getFriendlyName();
				}
				else
				{
					infoStr = this.context.getString(R.string.jalrevik_notification_app_running_standalone_info_text);
				}
			}
			else
			{
				infoStr = this.context.getString(R.string.jalrevik_notification_app_suspended_info_text);
			}
		}
		else
		{
			infoStr = this.context.getString(R.string.jalrevik_notification_app_suspended_info_text);
		}

		return infoStr;
	}

	private PendingIntent makeJalrevikMediaPlayerPendingIntent()
	{
		Intent intent = new Intent(this.context, MediaPlayerActivity.class);

		// isIntentNewPlay false and the recents exclusion make a tap reopen the player on the
		// current item without a new history entry.
		intent.putExtra("isIntentNewPlay", false);

		intent.putExtra("metaInfo", "Notification");

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		return PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * For a non-null playItem, getMediaPlayer must return non-null, since its friendly name is
	 * read directly.
	 */
	private String getJalrevikMediaPlayerTitle(PlayItem playItem)
	{
		String title;

		if (playItem == null)
		{
			title = "???";
		}
		else
		{
			String playedOnDevstr = playItem.getMediaPlayer().getFriendlyName();
			title = this.context.getString(R.string.jalrevik_notification_media_player_title_text) + " (" + playedOnDevstr + ")";
		}

		return title;
	}

	/**
	 * Audio gives "artist - name", with the unknown text for a null or empty artist or name; Photo
	 * and Video give just the name; any other node type gives "---". Example: an Audio item named
	 * "Intro" with no artist becomes the unknown text, then " - Intro".
	 */
	private String getJalrevikMediaPlayerInfo(PlayItem playItem)
	{
		String info;

		if (playItem == null)
		{
			info = "---";
		}
		else
		{
			Node node = playItem.getNode();

			String nodeStr = node.getName();
			if (nodeStr == null || nodeStr.length() == 0)
			{
				nodeStr = this.context.getString(R.string.misc_unknown_text);
			}

			if (node instanceof Audio)
			{
				String artist = ((Audio) node).getArtist();
				if (artist == null || artist.length() == 0)
				{
					artist = this.context.getString(R.string.misc_unknown_text);
				}

				info = artist + " - " + nodeStr;
			}
			else if (node instanceof Photo)
			{
				info = nodeStr;
			}
			else if (node instanceof Video)
			{
				info = nodeStr;
			}
			else
			{
				info = "---";
			}
		}

		return info;
	}
}
