package com.jalrevik.android.app.client.ui.dialog.helper;

import android.support.v4.app.DialogFragment;

/**
 * Interface implemented by Activities in order to receive callback from a dialog.
 */
public interface DialogCallbackHandler {

    /**
     * On positive button click
     *
     * @param dialogFragment the dialog fragment.
     * @param dialogId       the dialog identifier.
     */
    public void onOkButtonClick(DialogFragment dialogFragment, int dialogId);

    /**
     * On negative button click
     *
     * @param dialogFragment the dialog fragment.
     * @param dialogId       the dialog identifier.
     */
    public void onCancelButtonClick(DialogFragment dialogFragment, int dialogId);

    /**
     * On dialog cancel
     *
     * @param dialogFragment the dialog fragment.
     * @param dialogId       the dialog identifier.
     */
    public void onCancel(DialogFragment dialogFragment, int dialogId);
}
