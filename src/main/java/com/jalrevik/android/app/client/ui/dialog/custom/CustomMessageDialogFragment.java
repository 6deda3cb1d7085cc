/*
 * Shows a one- or two-button message dialog as a support DialogFragment and sends its button
 * clicks and cancellation back to the hosting activity along with the caller's dialog ID.
 * newInstance packs every setting into the fragment arguments, onCreate reads them back and builds
 * a CustomDialogListener, and onCreateDialog hands that listener to DialogBuilderUtils, whose
 * builder calls it from the buttons. Each callback casts the activity to
 * CustomDialogCallbackHandlerImplementor and forwards to its CustomDialogCallbackHandler, so the
 * hosting activity has to implement that interface.
 */
package com.jalrevik.android.app.client.ui.dialog.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;

/**
 * Message dialog
 */
public class CustomMessageDialogFragment extends DialogFragment {

    /**
     * Alert Dialog ID
     */
    public static final int ALERT_DIALOG_ID = 13001;

    /**
     * Info Dialog ID
     */
    public static final int INFO_DIALOG_ID = 13002;

    /**
     * Filled only from the arguments in onCreate; when there are no arguments they keep their
     * defaults (0, null, false).
     */
    private int dialogId;
    private int dialogType;
    private String message;
    private String positiveButtonLabel;
    private String negativeButtonLabel;
    private boolean isCancelable;
    /**
     * Built in onCreate, which the fragment lifecycle runs before onCreateDialog and onCancel, and
     * both of those use it.
     */
    private CustomDialogListener customDialogListener;

    /**
     * Creates a new instance of the message dialog with the given arguments.
     *
     * @param dialogId          the dialog identifier.
     * @param dialogType        type of the dialog.
     * @param message           message.
     * @param positiveButtonLabel label on the positive button
     * @param isCancelable      true/false.
     *
     * @return returns an instance of the dialog
     */
    public static CustomMessageDialogFragment newInstance(int dialogId, int dialogType, String message, String positiveButtonLabel, boolean isCancelable) {
        // A null negative label sends onCreateDialog down the single-button path, so the dialog
        // shows only the positive button.
        return CustomMessageDialogFragment.newInstance(dialogId, dialogType, message, positiveButtonLabel, null, isCancelable);

    }

    /**
     * Creates a new instance of the message dialog with the given arguments.
     *
     * @param dialogId          the dialog identifier.
     * @param dialogType        type of the dialog
     * @param message           message
     * @param positiveButtonLabel label on the positive button
     * @param negativeButtonLabel label on the negative button
     * @param isCancelable      true/false.
     *
     * @return returns an instance of the dialog
     */
    public static CustomMessageDialogFragment newInstance(int dialogId, int dialogType, String message, String positiveButtonLabel, String negativeButtonLabel, boolean isCancelable) {
        CustomMessageDialogFragment dialogFragment = new CustomMessageDialogFragment();

        // Settings travel in the arguments Bundle so the framework can restore them when it
        // recreates the fragment; each key must match the one read in onCreate.
        Bundle bundle = new Bundle();
        bundle.putInt("dialogId", dialogId);
        bundle.putInt("dialogType", dialogType);
        bundle.putString("message", message);
        bundle.putString("positiveButtonLabel", positiveButtonLabel);
        bundle.putString("negativeButtonLabel", negativeButtonLabel);
        bundle.putBoolean("isCancelable", isCancelable);

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogId = getArguments().getInt("dialogId");
            dialogType = getArguments().getInt("dialogType");
            message = getArguments().getString("message");
            positiveButtonLabel = getArguments().getString("positiveButtonLabel");
            negativeButtonLabel = getArguments().getString("negativeButtonLabel");
            isCancelable = getArguments().getBoolean("isCancelable");
        }

        // The activity is captured once here, and each callback asks it for the current handler at
        // event time, so an activity that does not implement
        // CustomDialogCallbackHandlerImplementor fails with a ClassCastException at the first
        // click or cancel.
        final FragmentActivity activity = getActivity();
        customDialogListener = new CustomDialogListener() {
            @Override
            public void onOkButtonClick() {
                CustomDialogCallbackHandler handler = ((CustomDialogCallbackHandlerImplementor) activity).getCustomDialogCallbackHandler();
                handler.onOkButtonClick(dialogId);
            }

            @Override
            public void onCancelButtonClick() {
                CustomDialogCallbackHandler handler = ((CustomDialogCallbackHandlerImplementor) activity).getCustomDialogCallbackHandler();
                handler.onCancelButtonClick(dialogId);
            }

            @Override
            public void onCancel() {
                CustomDialogCallbackHandler handler = ((CustomDialogCallbackHandlerImplementor) activity).getCustomDialogCallbackHandler();
                handler.onCancel(dialogId);
            }
        };

        // Sets the flag on the fragment, which decides whether back or an outside touch can cancel
        // the dialog and so reach onCancel below.
        setCancelable(isCancelable);
    }

    /**
     * Maps this fragment's own type IDs (13001, 13002) to the builder's ALERT_DIALOG and
     * INFO_DIALOG constants; a type that matches neither case leaves alertDialog null, and null is
     * returned. Both branches pass no title, so the builder uses the default title string for the
     * type.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = null;
        FragmentActivity activity = getActivity();
        switch (dialogType) {
            case ALERT_DIALOG_ID:
                if (negativeButtonLabel != null) {
                    alertDialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.ALERT_DIALOG, customDialogListener, message, positiveButtonLabel, negativeButtonLabel, isCancelable);
                } else {
                    alertDialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.ALERT_DIALOG, customDialogListener, message, positiveButtonLabel, isCancelable);
                }
                break;
            case INFO_DIALOG_ID:
                if (negativeButtonLabel != null) {
                    alertDialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.INFO_DIALOG, customDialogListener, message, positiveButtonLabel, negativeButtonLabel, isCancelable);
                } else {
                    alertDialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.INFO_DIALOG, customDialogListener, message, positiveButtonLabel, isCancelable);
                }
                break;
        }

        return alertDialog;
    }

    /**
     * Runs when the dialog is cancelled rather than closed by a button, and reports this to the
     * activity's handler as onCancel with this dialog's ID.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        customDialogListener.onCancel();
    }
}
