/*
 * Callbacks for the three ways a custom dialog can close.
 */
package com.jalrevik.android.app.ui;

public interface CustomDialogListener {

    public void onOkButtonClick();

    public void onCancelButtonClick();

    public void onCancel();

}
