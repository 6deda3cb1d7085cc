/*
 * Shows a network-related dialog chosen by an integer type and passes its button and cancel events
 * to a handler supplied by the host activity. newInstance stores the type in the arguments.
 * onCreate reads the type back, gets the handler through NetworkDialogCallbackHandlerImplementor,
 * and wraps handler and type in a listener. onCancel then forwards through that listener. The host
 * activity must implement that interface, and onCreate must run before onCancel so the listener
 * exists.
 */
package com.jalrevik.android.app.client.ui.dialog.net;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;

public final class NetworkDialogFragment extends DialogFragment {

    /* *********************************
     * CONSTANTS
     ***********************************/

    public static final int SEARCHING_FOR_MASTER_DIALOG_ID = 14002;

    /* *********************************
     * FIELDS
     ***********************************/

    /** The type of the dialog */
    private int dialogType;

    /**
     * Created in onCreate; onCancel calls it without a null check, so onCreate must have run
     * first.
     */
    private CustomDialogListener customDialogListener;

    /* *********************************
     * STATIC FACTORY METHODS
     ***********************************/

    public static NetworkDialogFragment newInstance(int dialogType) {
        NetworkDialogFragment dialogFragment = new NetworkDialogFragment();

        // setup arguments
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /* *********************************
     * DIALOG FRAGMENT LIFECYCLE METHODS
     ***********************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Uses the arguments provided with the dialog
         */
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments leave dialogType at 0, which matches no case in the switch below.
            dialogType = args.getInt("dialogType");
        }

        // Throws ClassCastException if the host activity does not implement
        // NetworkDialogCallbackHandlerImplementor.
        NetworkDialogCallbackHandlerImplementor handlerImplementor =
            (NetworkDialogCallbackHandlerImplementor) getActivity();
        DialogCallbackHandler handler = handlerImplementor.getNetworkDialogCallbackHandler();
        customDialogListener = new CustomDialogListenerImpl(handler, dialogType);

        // Only the searching-for-master type is explicitly made cancelable here; other types keep
        // whatever cancelable setting the fragment already has.
        switch (dialogType) {
            case SEARCHING_FOR_MASTER_DIALOG_ID:
                setCancelable(true);
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;

        getActivity();

        switch (dialogType) {
        }

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The super call runs first, then the event is passed on to the activity's handler through
        // the listener.
        super.onCancel(dialog);

        customDialogListener.onCancel();
    }

    /* *********************************
     * CLICK LISTENER IMPLEMENTATION CLASSES
     ***********************************/

    private class CustomDialogListenerImpl implements CustomDialogListener {

        private DialogCallbackHandler handler;

        private int dialogType;

        /**
         * Each event is forwarded with this fragment and the dialog type, so a single handler can
         * serve several dialogs and tell them apart.
         */
        private CustomDialogListenerImpl(DialogCallbackHandler handler, int dialogType) {
            this.handler = handler;
            this.dialogType = dialogType;
        }

        @Override
        public void onOkButtonClick() {
            handler.onOkButtonClick(NetworkDialogFragment.this, dialogType);
        }

        @Override
        public void onCancelButtonClick() {
            handler.onCancelButtonClick(NetworkDialogFragment.this, dialogType);
        }

        @Override
        public void onCancel() {
            handler.onCancel(NetworkDialogFragment.this, dialogType);
        }

    }

}
