/*
 * Extends AlertDialog.Builder to produce an alert, info or generic dialog whose buttons report to
 * a CustomDialogListener instead of the standard button callbacks. Each constructor sets the icon,
 * title, message or custom view, cancelability and buttons, and records which buttons it added.
 * create then installs an OnShowListener that, once the buttons exist, replaces each recorded
 * button's click handler with one calling onOkButtonClick or onCancelButtonClick. Because the
 * standard dismiss-on-click path is bypassed, a button click leaves the dialog open, and closing
 * it is left to the listener side.
 */
package com.jalrevik.android.app.client.ui.dialog.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.jalrevik.android.app.R;

/**
 * Dialog builder class.
 */
public final class CustomAlertDialogBuilder extends AlertDialog.Builder {
    /**
     * Set by the constructors and read in the OnShowListener to decide which buttons get
     * forwarding click handlers.
     */
    private boolean hasPositiveButton;
    private boolean hasNegativeButton;

    private CustomDialogListener customAlertDialogListener;

    /**
     * Message variant: a null title falls back to the default info or alert title string, and any
     * type other than INFO_DIALOG is drawn as an alert. The positive button is always added here,
     * so hasPositiveButton is always true for this constructor.
     */
    CustomAlertDialogBuilder(Context context, int dialogType, CustomDialogListener customAlertDialogListener, String title, String message, String positiveButtonLabel, String negativeButtonLabel, boolean isCancelable) {
        super(context);

        this.customAlertDialogListener = customAlertDialogListener;

        switch (dialogType) {
            case DialogBuilderUtils.INFO_DIALOG:
                setIcon(android.R.drawable.ic_dialog_info);
                setTitle((title == null) ? context.getString(R.string.default_info_dialog_title) : title);
                break;
            case DialogBuilderUtils.ALERT_DIALOG:
                setIcon(android.R.drawable.ic_dialog_alert);
                setTitle((title == null) ? context.getString(R.string.default_alert_dialog_title) : title);
                break;
            default:
                setIcon(android.R.drawable.ic_dialog_alert);
                setTitle((title == null) ? context.getString(R.string.default_alert_dialog_title) : title);
                break;
        }

        setMessage(message);
        setCancelable(isCancelable);

        // The empty listener only makes the button exist; its real click handling is attached in
        // create.
        setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        hasPositiveButton = true;

        if (negativeButtonLabel != null) {
            setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            hasNegativeButton = true;
        }
    }

    /**
     * Custom-view variant: GENERIC_DIALOG gets no icon and a title only when one is given, while a
     * type matching no case gets neither. Each button is added only when its label is non-null;
     * for example, generateCustomViewDialog(context, listener, view) passes two null labels and so
     * yields a dialog with no buttons.
     */
    CustomAlertDialogBuilder(Context context, int dialogType, CustomDialogListener customAlertDialogListener, String title, View view, String positiveButtonLabel, String negativeButtonLabel, boolean isCancelable) {
        super(context);

        this.customAlertDialogListener = customAlertDialogListener;

        switch (dialogType) {
            case DialogBuilderUtils.GENERIC_DIALOG:
                if (title != null) {
                    setTitle(title);
                }
                break;
            case DialogBuilderUtils.INFO_DIALOG:
                setIcon(android.R.drawable.ic_dialog_info);
                setTitle((title == null) ? context.getString(R.string.default_info_dialog_title) : title);
                break;
            case DialogBuilderUtils.ALERT_DIALOG:
                setIcon(android.R.drawable.ic_dialog_alert);
                setTitle((title == null) ? context.getString(R.string.default_alert_dialog_title) : title);
                break;
        }

        setView(view);
        setCancelable(isCancelable);

        if (positiveButtonLabel != null) {
            setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            hasPositiveButton = true;
        }

        if (negativeButtonLabel != null) {
            setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            hasNegativeButton = true;
        }
    }

    /**
     * getButton only returns an AlertDialog's buttons once the dialog has been shown, so the
     * wiring happens in onShow and is repeated each time the dialog is shown.
     */
    @Override
    public AlertDialog create() {
        final AlertDialog alertDialog = super.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                if (hasPositiveButton) {
                    DialogInterface.OnClickListener onOkButtonClickListener = new OnOkButtonClickListenerImpl(customAlertDialogListener);
                    Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // Setting the Button's own View listener replaces the handler AlertDialog
                    // installed, so this click calls the custom listener and does not dismiss the
                    // dialog.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            onOkButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }

                if (hasNegativeButton) {
                    DialogInterface.OnClickListener onCancelButtonClickListener = new OnCancelButtonClickListenerImpl(customAlertDialogListener);
                    Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            onCancelButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }
        });

        return alertDialog;
    }

    /**
     * Adapts a DialogInterface click to CustomDialogListener.onOkButtonClick; the which argument
     * is ignored.
     */
    class OnOkButtonClickListenerImpl implements DialogInterface.OnClickListener {
        private CustomDialogListener customAlertDialogListener;

        private OnOkButtonClickListenerImpl(CustomDialogListener customAlertDialogListener) {
            this.customAlertDialogListener = customAlertDialogListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            customAlertDialogListener.onOkButtonClick();
        }
    }

    /**
     * Same adapter for the negative button, calling onCancelButtonClick and ignoring which.
     */
    class OnCancelButtonClickListenerImpl implements DialogInterface.OnClickListener {
        private CustomDialogListener customAlertDialogListener;

        private OnCancelButtonClickListenerImpl(CustomDialogListener customAlertDialogListener) {
            this.customAlertDialogListener = customAlertDialogListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            customAlertDialogListener.onCancelButtonClick();
        }
    }

}
