package com.jalrevik.android.app.client.ui.dialog.simple;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;

/**
 * A simple dialog class which has optional buttons.
 */
public final class SimpleMessageDialogFragment extends DialogFragment {

    /** Alert dialog type id. */
    public final static int ALERT_DIALOG_ID = 12001;

    /** Info dialog type id. */
    public final static int INFO_DIALOG_ID = 12002;

    /**
     * Creates a new instance of {@link SimpleMessageDialogFragment}.
     *
     * @param type The dialog type.
     * @param message The message text.
     * @param buttonText The text for the button.
     * @param cancelable
     *            true if the dialog should be cancelable; false otherwise.
     * @param finish
     *            true if Activity should be finished when dialog is closed;
     *            false otherwise.
     * @return The new instance of {@link SimpleMessageDialogFragment}.
     */
    public static SimpleMessageDialogFragment newInstance(int type, String message, String buttonText,
            boolean cancelable, boolean finish) {
        SimpleMessageDialogFragment f = new SimpleMessageDialogFragment();

        // Supply input arguments as an arguments Bundle.
        Bundle args = new Bundle();
        args.putInt("dialogType", type);
        args.putString("message", message);
        args.putString("buttonText", buttonText);
        args.putBoolean("isCancelable", cancelable);
        args.putBoolean("finishFlag", finish);
        f.setArguments(args);

        // Applied here for the first show and again in onCreate from "isCancelable", so a
        // recreated fragment keeps the same setting.
        f.setCancelable(cancelable);

        return f;
    }
    
    private int dialogType;

    private String message;

    private String buttonText;

    private boolean isCancelable;

    private boolean finish;

    private CustomDialogListener customDialogListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Process input arguments.
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys read as 0, null and false, so a fragment without arguments is not
            // cancelable and has no known type.
            dialogType = args.getInt("dialogType");
            message = args.getString("message");
            buttonText = args.getString("buttonText");
            isCancelable = args.getBoolean("isCancelable");
            finish = args.getBoolean("finishFlag");
        }

        // The listener keeps the activity from onCreate; when finish is set, OK and cancel both
        // report RESULT_CANCELED and close it.
        final FragmentActivity activity = this.getActivity();

        // Custom dialog listener.
        customDialogListener = new CustomDialogListener() {

            @Override
            public void onOkButtonClick() {
                dismiss();
                if (finish) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }

            // The cancel button is a no-op for this dialog; only OK and a back or outside cancel
            // close it.
            @Override
            public void onCancelButtonClick() {
            }

            @Override
            public void onCancel() {
                dismiss();
                if (finish) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            }
        };

        setCancelable(isCancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = this.getActivity();

        AlertDialog dialog = null;

        // Only ALERT_DIALOG_ID and INFO_DIALOG_ID produce a dialog; they map to builder types 1
        // and 2 respectively.
        switch (dialogType) {

            case ALERT_DIALOG_ID:
                dialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.ALERT_DIALOG,
                        customDialogListener, message, buttonText, isCancelable);
                break;

            case INFO_DIALOG_ID:
                dialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.INFO_DIALOG,
                        customDialogListener, message, buttonText, isCancelable);
                break;
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside tap lands here only when cancelable, and is routed through the
        // listener so it acts like OK.
        super.onCancel(dialog);
        customDialogListener.onCancel();
    }

}
