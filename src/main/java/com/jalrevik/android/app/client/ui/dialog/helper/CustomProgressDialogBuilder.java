/*
 * Builds an indeterminate ProgressDialog with an info icon, a title, a message and one positive
 * button whose click reaches a CustomDialogListener. The constructor only stores the settings,
 * filling in the default info title when none is given, and create assembles a new dialog from
 * them on each call. The inner classes adapt DialogInterface callbacks to the listener's methods.
 */
package com.jalrevik.android.app.client.ui.dialog.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalrevik.android.app.R;

/**
 * The implementation of the Progress Dialog Builder.
 */
public final class CustomProgressDialogBuilder {
    private Context context;
    private String title;
    private String message;
    private String positiveButtonLabel;
    private boolean isCancelable;

    private CustomDialogListener customProgressDialogListener;

    CustomProgressDialogBuilder(Context context, CustomDialogListener customProgressDialogListener, String title, String message, String positiveButtonLabel, boolean isCancelable) {

        this.context = context;
        this.customProgressDialogListener = customProgressDialogListener;
        // Defaulted here, so create never sees a null title; context must be non-null at this
        // point.
        this.title = (title == null) ? context.getString(R.string.default_info_dialog_title) : title;
        this.message = message;
        this.positiveButtonLabel = positiveButtonLabel;
        this.isCancelable = isCancelable;
    }

    /**
     * Responsible for instantiating a new instance of a ProgressDialog.
     *
     * @return returns a Progress Dialog object.
     */
    ProgressDialog create() {

        // Each call returns a separate dialog built from the same stored settings.
        ProgressDialog progressDialog = new ProgressDialog(context);

        progressDialog.setIcon(android.R.drawable.ic_dialog_info);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        // An indeterminate bar animates without a progress value, so the caller never has to send
        // progress updates.
        progressDialog.setIndeterminate(true);

        // Uses the platform button listener directly, so unlike CustomAlertDialogBuilder the
        // standard click handling applies and the dialog is dismissed after onOkButtonClick runs.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonLabel, new OnOkButtonClickListenerImpl(customProgressDialogListener));

        return progressDialog;
    }

    /**
     * Forwards a click to onCancelButtonClick and ignores which button was pressed.
     */
    class OnCancelButtonClickListenerImpl implements DialogInterface.OnClickListener {

        private CustomDialogListener customProgressDialogListener;

        private OnCancelButtonClickListenerImpl(CustomDialogListener customProgressDialogListener) {
            this.customProgressDialogListener = customProgressDialogListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            customProgressDialogListener.onCancelButtonClick();
        }
    }

    class OnOkButtonClickListenerImpl implements DialogInterface.OnClickListener {

        private CustomDialogListener customProgressDialogListener;

        private OnOkButtonClickListenerImpl(CustomDialogListener customProgressDialogListener) {
            this.customProgressDialogListener = customProgressDialogListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            customProgressDialogListener.onOkButtonClick();

        }
    }

    /**
     * Forwards a dialog cancellation to the listener's onCancel.
     */
    class _OnCancelListenerImpl implements DialogInterface.OnCancelListener {

        private CustomDialogListener customProgressDialogListener;

        private _OnCancelListenerImpl(CustomDialogListener customProgressDialogListener) {
            this.customProgressDialogListener = customProgressDialogListener;
        }

        @Override
        public void onCancel(DialogInterface dialog) {

            customProgressDialogListener.onCancel();

        }
    }
}
