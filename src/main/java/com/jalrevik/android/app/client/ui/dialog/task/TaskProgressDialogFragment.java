package com.jalrevik.android.app.client.ui.dialog.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;

/**
 * A class which represents a custom progress dialog which has indeterminate
 * progress.
 */
public final class TaskProgressDialogFragment extends DialogFragment {

    /**
     * Creates a new instance of {@link TaskProgressDialogFragment}.
     *
     * @param message
     *            The dialog message/description.
     * @return The new instance of {@link TaskProgressDialogFragment}.
     */
    public static TaskProgressDialogFragment newInstance(String message) {
        TaskProgressDialogFragment f = new TaskProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    /** Task progress dialog type ID. */
    public final static int TASK_PROGRESS_DIALOG = 15002;

    /** The dialog message. */
    private String message;

    /** The custom dialog listener. */
    private CustomDialogListener customDialogListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Process input arguments.
        Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message");
        }

        // The host activity must implement TaskProgressDialogCallbackHandlerImplementor, or this
        // cast throws ClassCastException. The handler is fetched on every onCreate, so a recreated
        // activity supplies its own.
        DialogCallbackHandler dialogCallbackHandler = ((TaskProgressDialogCallbackHandlerImplementor) getActivity())
                .getTaskProgressDialogCallbackHandler();
        customDialogListener = new CustomDialogListenerImpl(dialogCallbackHandler,
                TASK_PROGRESS_DIALOG);

        // Cancelable, so a back press or outside tap reaches onCancel and from there the handler.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = DialogBuilderUtils.generateCustomProgressDialog(getActivity(),
                customDialogListener, message, getString(R.string.button_cancel_label), true);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The cancel event is forwarded with this fragment and TASK_PROGRESS_DIALOG to the
        // activity's handler.
        customDialogListener.onCancel();
    }

    /**
     * Inner class which implements the {@link CustomDialogListener} interface.
     */
    private class CustomDialogListenerImpl implements CustomDialogListener {

        /** The wrapped dialog callback handler. */
        private DialogCallbackHandler handler;

        /** The dialog type. */
        private int dialogType;

        /**
         * Every callback passes the outer fragment and the stored type, not the Android dialog.
         */
        private CustomDialogListenerImpl(DialogCallbackHandler handler, int dialogType) {
            this.handler = handler;
            this.dialogType = dialogType;
        }

        @Override
        public void onOkButtonClick() {
            handler.onOkButtonClick(TaskProgressDialogFragment.this, dialogType);
        }

        @Override
        public void onCancelButtonClick() {
            handler.onCancelButtonClick(TaskProgressDialogFragment.this, dialogType);
        }

        @Override
        public void onCancel() {
            handler.onCancel(TaskProgressDialogFragment.this, dialogType);
        }

    }

}
