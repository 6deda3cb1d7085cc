package com.jalrevik.android.app.client.ui.dialog.helper;

/**
 * Listener attached to Activities/Fragments that must be informed about the events occurring with the Dialog<br/>
 */
public interface CustomDialogListener {

    /**
     * When the user click on the OK button
     */
    void onOkButtonClick();

    /**
     * When the user click on the Cancel button
     */
    void onCancelButtonClick();

    /**
     * When the dialog is cancelled
     */
    void onCancel();

}
