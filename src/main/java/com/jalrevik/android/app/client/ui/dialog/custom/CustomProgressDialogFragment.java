/*
 * Shows an indeterminate progress dialog with a positive button as a support DialogFragment and
 * reports its button click or cancellation to the hosting activity with the caller's dialog ID.
 * newInstance stores the settings as fragment arguments, onCreate restores them and builds the
 * forwarding CustomDialogListener, and onCreateDialog passes both to
 * DialogBuilderUtils.generateCustomProgressDialog. The hosting activity has to implement
 * CustomDialogCallbackHandlerImplementor, because each callback casts it to reach the handler.
 */
package com.jalrevik.android.app.client.ui.dialog.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;

/**
 * Progress dialog
 */
public class CustomProgressDialogFragment extends DialogFragment {

    /**
     * Restored from the arguments in onCreate; without arguments they stay at 0, null and false.
     */
    private int dialogId;
    private String title;
    private String message;
    private String positiveButtonLabel;
    private boolean isCancelable;
    private CustomDialogListener customDialogListener;

    /**
     * Creates a new instance of the progress dialog with the given arguments.
     *
     * @param dialogId          the dialog identifier.
     * @param title             the title.
     * @param message           message.
     * @param positiveButtonLabel label of the positive button
     * @param isCancelable      true/false.
     *
     * @return returns an instance of the dialog
     */
    public static CustomProgressDialogFragment newInstance(int dialogId, String title, String message, String positiveButtonLabel, boolean isCancelable) {
        CustomProgressDialogFragment dialogFragment = new CustomProgressDialogFragment();

        // Keys here must match those read in onCreate; a null title is stored as is and later
        // replaced by the builder's default info title.
        Bundle bundle = new Bundle();
        bundle.putInt("dialogId", dialogId);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positiveButtonLabel", positiveButtonLabel);
        bundle.putBoolean("isCancelable", isCancelable);

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogId = getArguments().getInt("dialogId");
            title = getArguments().getString("title");
            message = getArguments().getString("message");
            positiveButtonLabel = getArguments().getString("positiveButtonLabel");
            isCancelable = getArguments().getBoolean("isCancelable");
        }

        // Each callback looks up the handler from this activity when the event happens and tags
        // the call with dialogId.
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

        setCancelable(isCancelable);
    }

    /**
     * Builds a new ProgressDialog each time the framework asks for one; its positive button ends
     * in customDialogListener.onOkButtonClick.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return DialogBuilderUtils.generateCustomProgressDialog(getActivity(), customDialogListener, title, message, positiveButtonLabel, isCancelable);
    }

    /**
     * A back press or outside touch, allowed only when isCancelable is true, ends here and is
     * reported to the handler as onCancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        customDialogListener.onCancel();
    }
}
