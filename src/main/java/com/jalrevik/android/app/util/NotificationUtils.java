/*
 * Manages one ongoing status-bar notification for the media player, under a fixed id.
 * addNotification builds the notification and stores it in static fields together with the device
 * name and the intent that reopens the player activity. updateNotification reuses those fields to
 * change only the content text, so it must come after at least one addNotification; before that
 * the stored notification is null. removeNotification cancels by id and leaves the fields as they
 * are, so a later update posts the old notification again.
 */
package com.jalrevik.android.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.media.activity.BaseMediaPlayerActivity;
import com.jalrevik.android.rpc.upnp.cdir.Item;

public final class NotificationUtils {
    // @Const Jalrevik Notification vars
    private static final int JALREVIK_NOTIFICATION_ID = 999;
    private static final int JALREVIK_NOTIFICATION_ICON = R.drawable.icon_jalrevik_notification;
    private static final String JALREVIK_NOTIFICATION_TICKER_TEXT = "Jalrevik";

    private NotificationUtils() {

    }

    /**
     * Shared state written by addNotification and read by every updateNotification call.
     */
    private static Notification notification;
    private static String deviceName;
    private static PendingIntent pendingIntent;

    public static void addNotification(final Context context,
	    final String deviceName,
	    final Class<? extends BaseMediaPlayerActivity> intentClass) {
	final String ns = Context.NOTIFICATION_SERVICE;
	final NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);

	// if previous notification exists, remove it
	notificationManager.cancel(JALREVIK_NOTIFICATION_ID);

	// create a new notification
	notification = new Notification(JALREVIK_NOTIFICATION_ICON, JALREVIK_NOTIFICATION_TICKER_TEXT, System.currentTimeMillis());
	// Ongoing and no-clear keep the user from dismissing it; only a cancel by id, as in
	// removeNotification, removes it.
	notification.flags |= Notification.FLAG_ONGOING_EVENT;
	notification.flags |= Notification.FLAG_NO_CLEAR;

	// When notification is selected re-load the Activity
	final Context onClickContext = context;

	// Keep the launched activity out of the recent tasks list
	final Intent notifcationIntent = new Intent(onClickContext, intentClass);
	// The relaunched player activity stays out of the recent tasks list.
	notifcationIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

	// Specify that this is not a new play
	notifcationIntent.putExtra("isNewPlay", false);

	// Make an Activity Pending Intent from the Notification Intent
	pendingIntent = PendingIntent.getActivity(onClickContext, 0, notifcationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

	// Update notification
	NotificationUtils.deviceName = deviceName;
	// "---" is the content text until the first update supplies track text.
	notification.setLatestEventInfo(context, "Jalrevik: " + deviceName, "---", pendingIntent);
	notificationManager.notify(JALREVIK_NOTIFICATION_ID, notification);
    }

    public static void updateNotification(final Context context,
	    final Item item) {
	String updateText;

	// Audio shows artist and title, for example artist A and title T give "A - T". Image and video
	// show only the title, and any other type shows "---".
	switch (item.getSimpleType()) {
	case AUDIO:

	    updateText = item.getProperty("upnp:artist") + " - " + item.getTitle();
	    break;
	case IMAGE:
	    updateText = item.getTitle();
	    break;
	case VIDEO:
	    updateText = item.getTitle();
	    break;
	default:
	    updateText = "---";
	    break;
	}

	updateNotification(context, updateText);
    }

    public static void updateNotification(final Context context,
	    final String updateText) {
	final String ns = Context.NOTIFICATION_SERVICE;
	final NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);

	// The title keeps the device name stored by the last addNotification call.
	notification.setLatestEventInfo(context, "Jalrevik: " + deviceName, updateText, pendingIntent);
	notificationManager.notify(JALREVIK_NOTIFICATION_ID, notification);
    }

    public static void removeNotification(final Context context) {
	final String ns = Context.NOTIFICATION_SERVICE;
	final NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
	notificationManager.cancel(JALREVIK_NOTIFICATION_ID);
    }
}
