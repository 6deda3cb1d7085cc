package com.jalrevik.android.app.client.ui.dialog.custom;

/**
 * Interface implemented by Activities/Fragments in order to receive callback from a dialog.
 */
public interface CustomDialogCallbackHandler {

    /**
     * On positive button click
     *
     * @param dialogId the dialog identifier.
     */
    void onOkButtonClick(int dialogId);

    /**
     * On negative button click
     *
     * @param dialogId the dialog identifier.
     */
    void onCancelButtonClick(int dialogId);

    /**
     * On dialog cancel
     *
     * @param dialogId the dialog identifier.
     */
    void onCancel(int dialogId);
}
