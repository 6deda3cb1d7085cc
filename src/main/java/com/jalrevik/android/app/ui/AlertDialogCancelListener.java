/*
 * Handles the dialog being cancelled, for example by the back key: with finish true, the activity
 * is closed with RESULT_CANCELED; with false, the dialog is only dismissed.
 */
package com.jalrevik.android.app.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class AlertDialogCancelListener implements
        DialogInterface.OnCancelListener {

    private Activity activity;
    private boolean finish;

    public AlertDialogCancelListener(Activity activity, boolean finish) {
        this.activity = activity;
        this.finish = finish;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (finish) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

}
