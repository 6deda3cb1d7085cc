package com.jalrevik.android.app.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.common.util.log.Log;

/**
 * Shows the application's toasts (the "toast" layout: the app's toast icon beside the text) from any thread.
 * <br/><br/>
 * The type says what the message is: 1 progress or information, 2 a result or notice, 3 a warning, 4 an error; the
 * message is also logged at the matching level.
 */
public final class ToastUtils {

    private ToastUtils() {
        // uninstantiable
    }

    /**
     * Shows a toast for a short time.
     *
     * @param type int the message type, 1..4
     * @param context the context
     * @param text String the message
     */
    public static void showToastShort(int type, Context context, String text) {
        showToast(type, context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a toast for a long time.
     *
     * @param type int the message type, 1..4
     * @param context the context
     * @param text String the message
     */
    public static void showToastLong(int type, Context context, String text) {
        showToast(type, context, text, Toast.LENGTH_LONG);
    }

    private static void showToast(int type, Context context, final String text, final int duration) {
        switch (type) {
            case 3 -> Log.w("Jalrevik-Common", "ToastUtils.showToast - " + text);
            case 4 -> Log.e("Jalrevik-Common", "ToastUtils.showToast - " + text);
            default -> Log.i("Jalrevik-Common", "ToastUtils.showToast - " + text);
        }
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // toasts are made on the main thread, callers may be worker threads (tasks, services)
        Runnable show = new Runnable() {
            @Override
            public void run() {
                View layout = LayoutInflater.from(appContext).inflate(R.layout.toast, null);
                ((ImageView) layout.findViewById(R.id.toast_image)).setImageResource(R.drawable.icon_jalrevik_toast);
                ((TextView) layout.findViewById(R.id.toast_text)).setText(text);
                Toast toast = new Toast(appContext);
                toast.setDuration(duration);
                toast.setView(layout);
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
