/*
 * Closes the given activity with RESULT_CANCELED when a dialog button is clicked, but only if it
 * was built with finish set to true; otherwise the click does nothing here.
 */
package com.jalrevik.android.app.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class AlertDialogButtonClickListener implements DialogInterface.OnClickListener {

    private Activity activity;
    private boolean finish;

    public AlertDialogButtonClickListener(Activity activity, boolean finish) {
        this.activity = activity;
        this.finish = finish;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (finish) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

}
