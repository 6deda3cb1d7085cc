/*
 * Turns the app's network and media player exceptions into short toast messages, choosing the text
 * from the exception's runtime type. Each handler runs instanceof tests in a fixed order and shows
 * at most one toast. The not-running and not-ready state types are tested first, then the general
 * manager and service types, and the base exception type last, which shows the default error text.
 */
package com.jalrevik.android.app.common.util;

import android.content.Context;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerException;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerStateException;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManagerException;
import com.jalrevik.android.app.client.player.JalrevikMediaPlayerManagerStateException;
import com.jalrevik.android.app.common.net.JalrevikNetworkException;
import com.jalrevik.android.app.common.player.service.JalrevikMediaPlayerException;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceException;
import com.jalrevik.android.app.service.net.JalrevikNetworkServiceStateException;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayerServiceException;
import com.jalrevik.android.app.service.player.JalrevikMediaPlayerServiceStateException;

public final class ExceptionUtils {

    private ExceptionUtils() {
        // uninstantiable
    }

    /**
     * Only the first matching branch runs, so an exception that passes more than one instanceof
     * test gets the earliest branch's message. Any non-null argument matches at least the final
     * test; a null argument matches none and shows nothing.
     */
    public static void handleJalrevikNetworkException(Context context, JalrevikNetworkException jalrevikNetworkException) {
        if (jalrevikNetworkException instanceof JalrevikNetworkManagerStateException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.network_manager_error_not_running_text));
        } else if (jalrevikNetworkException instanceof JalrevikNetworkServiceStateException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.network_client_error_not_running_text));
        } else if (jalrevikNetworkException instanceof JalrevikNetworkManagerException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.network_manager_error_text));
        } else if (jalrevikNetworkException instanceof JalrevikNetworkServiceException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.network_client_error_text));
        } else if (jalrevikNetworkException instanceof JalrevikNetworkException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.default_error_text));
        }
    }

    /**
     * Same order and rules as handleJalrevikNetworkException: state types first, then the manager
     * and service types, then the default text for any other non-null media player exception. A
     * null argument shows no toast.
     */
    public static void handleJalrevikMediaPlayerException(Context context, JalrevikMediaPlayerException jalrevikMediaPlayerException) {
        if (jalrevikMediaPlayerException instanceof JalrevikMediaPlayerManagerStateException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_manager_error_not_running_text));
        } else if (jalrevikMediaPlayerException instanceof JalrevikMediaPlayerServiceStateException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.jalrevik_media_player_error_not_ready_text));
        } else if (jalrevikMediaPlayerException instanceof JalrevikMediaPlayerManagerException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.media_player_manager_error_text));
        } else if (jalrevikMediaPlayerException instanceof JalrevikMediaPlayerServiceException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.jalrevik_media_player_error_text));
        } else if (jalrevikMediaPlayerException instanceof JalrevikMediaPlayerException) {
            ToastUtils.showToastShort(4, context, context.getString(R.string.default_error_text));
        }
    }

}
