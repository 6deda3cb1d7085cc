package com.jalrevik.android.app.client.ui.dialog.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.jalrevik.android.app.R;

/**
 * Factory class for creating different instances of dialogs.
 */
public final class DialogBuilderUtils {

    /**
     *  Generic dialog type
     */
    public static final int GENERIC_DIALOG = 0;

    /**
     * Info dialog type
     */
    public static final int INFO_DIALOG = 2;

    /**
     * Alert dialog type
     */
    public static final int ALERT_DIALOG = 1;

    /**
     * Private constructor: the class offers only static factory methods. The type values are
     * GENERIC_DIALOG 0, ALERT_DIALOG 1 and INFO_DIALOG 2. They differ from the fragment IDs 13001
     * and 13002, which callers map before calling here.
     */
    private DialogBuilderUtils() {

    }

    /**
     * Generates a message dialog.
     *
     * @param customAlertDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param message           the message displayed in the dialog.
     * @return an AlertDialog object
     */
    public static AlertDialog generateCustomMessageDialog(Activity context, int dialogType, CustomDialogListener customAlertDialogListener, String message, String okButtonLabel, boolean isCancelable) {
        // Passes null for the title and the Cancel label. The result is the default title for the
        // type and only an OK button.
        return DialogBuilderUtils.generateCustomMessageDialog(context, dialogType, customAlertDialogListener, null, message, okButtonLabel, null, isCancelable);
    }

    /**
     * Generates a message dialog.
     *
     * @param customAlertDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param message           the message displayed in the dialog.
     * @return an AlertDialog object
     */
    public static AlertDialog generateCustomMessageDialog(Activity context, int dialogType, CustomDialogListener customAlertDialogListener, String message, String okButtonLabel, String cancelButtonLabel, boolean isCancelable) {
        // The title is null, so the builder picks the default info or alert title from dialogType.
        CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(context, dialogType, customAlertDialogListener, null, message, okButtonLabel, cancelButtonLabel, isCancelable);
        return customAlertDialogBuilder.create();
    }

    /**
     * Generates a message dialog.
     *
     * @param customAlertDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param title             the title of the dialog. Can be <code>null</code> to use the default title.
     * @param message           the message displayed in the dialog.
     * @return an AlertDialog object
     */
    public static AlertDialog generateCustomMessageDialog(Activity context, int dialogType, CustomDialogListener customAlertDialogListener, String title, String message, String okButtonLabel, String cancelButtonLabel, boolean isCancelable) {
        // In the returned dialog, OK and Cancel clicks call the listener but do not close the
        // dialog. The listener side is responsible for dismissing it.
        CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(context, dialogType, customAlertDialogListener, title, message, okButtonLabel, cancelButtonLabel, isCancelable);
        return customAlertDialogBuilder.create();
    }

    /**
     * Generates a generic dialog.
     *
     * @param customAlertDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param view              the custom view.
     * @return an AlertDialog object
     */
    public static AlertDialog generateCustomViewDialog(Activity context, CustomDialogListener customAlertDialogListener, View view) {
        // No title, no buttons, cancelable. The listener receives no button clicks, and the
        // builder does not forward a cancel to it. The dialog closes only when cancelled or
        // dismissed explicitly.
        return DialogBuilderUtils.generateCustomViewDialog(context, DialogBuilderUtils.GENERIC_DIALOG, customAlertDialogListener, null, view, null, null, true);
    }

    /**
     * Generates a generic dialog.
     *
     * @param customAlertDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param view              the custom view.
     * @return an AlertDialog object
     */
    public static AlertDialog generateCustomViewDialog(Activity context, int dialogType, CustomDialogListener customAlertDialogListener, View view, String okButtonLabel, boolean isCancelable) {
        // With a null title, GENERIC_DIALOG shows no title, while INFO_DIALOG and ALERT_DIALOG
        // show their default title.
        return DialogBuilderUtils.generateCustomViewDialog(context, dialogType, customAlertDialogListener, null, view, okButtonLabel, null, isCancelable);
    }

    /**
     * Generates a generic dialog.
     *
     * @param customAlertDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param title             the title of the dialog.
     * @param view              the custom view.
     * @return an AlertDialog object
     */
    public static AlertDialog generateCustomViewDialog(Activity context, int dialogType, CustomDialogListener customAlertDialogListener, String title, View view, String okButtonLabel, boolean isCancelable) {
        // No Cancel button. A null okButtonLabel leaves the dialog with no buttons at all.
        return DialogBuilderUtils.generateCustomViewDialog(context, dialogType, customAlertDialogListener, title, view, okButtonLabel, null, isCancelable);
    }

    /**
     * Generates a generic dialog.
     *
     * @param customAlertDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param title             the title of the dialog.
     * @param view              the custom view.
     * @return an AlertDialog object
     */
    public static AlertDialog generateCustomViewDialog(Activity context, int dialogType, CustomDialogListener customAlertDialogListener, String title, View view, String okButtonLabel, String cancelButtonLabel, boolean isCancelable) {
        // Buttons exist only for non-null labels, so unlike the message dialogs the OK button is
        // optional here.
        CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(context, dialogType, customAlertDialogListener, title, view, okButtonLabel, cancelButtonLabel, isCancelable);
        return customAlertDialogBuilder.create();
    }

    /**
     * Generates a simple progress dialog which is not cancelable and indeterminate.
     * This progress dialog is used for long operations and displays only background panel & message.
     * The application has to execute the closure & cancelation upon completion of the background process.
     *
     * @param context the application context which is making the request.
     * @param message the message displayed past the progress bar.
     * @return a ProgressDialog object
     */
    public static ProgressDialog generateInfiniteProgressDialog(Activity context, String message) {
        // A null title selects the default info title.
        return generateInfiniteProgressDialog(context, null, message);
    }

    /**
     * Generates a simple progress dialog which is not cancelable and indeterminate.
     * This progress dialog is used for long operations and displays only background panel & message.
     * The application has to execute the closure & cancelation upon completion of the background process.
     *
     * @param context the application context which is making the request.
     * @param title   the title of the dialog. Can be <code>null</code> to use the default title.
     * @param message the message displayed past the progress bar.
     * @return a ProgressDialog object
     */
    public static ProgressDialog generateInfiniteProgressDialog(Activity context, String title, String message) {
        // No listener and no buttons. Cancelable is false, so a back press cannot close it, and
        // the caller must dismiss it when the background work ends.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(android.R.drawable.ic_dialog_info);
        progressDialog.setTitle((title == null) ? context.getString(R.string.default_info_dialog_title) : title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);

        return progressDialog;
    }

    /**
     * Generates a custom indeterminate progress dialog with a positive button.
     * This progress dialog is used for long operations.
     * The application has to execute the closure & cancelation upon completion of the background process.
     *
     * @param customProgressDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param message           the message displayed past the progress bar.
     * @param okButtonLabel     the label positive button.
     * @param isCancelable      the cancelable flag.
     * @return a ProgressDialog object
     */
    public static ProgressDialog generateCustomProgressDialog(Activity context, CustomDialogListener customProgressDialogListener, String message, String okButtonLabel, boolean isCancelable) {
        // A null title makes the builder use the default info title.
        return DialogBuilderUtils.generateCustomProgressDialog(context, customProgressDialogListener, null, message, okButtonLabel, isCancelable);
    }

    /**
     * Generates a custom indeterminate progress dialog with a positive button.
     * This progress dialog is used for long operations.
     * The application has to execute the closure & cancelation upon completion of the background process.
     *
     * @param customProgressDialogListener a {@link com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener} interface implementation.
     * @param context           the application context which is making the request.
     * @param title             the title of the dialog. Can be <code>null</code> to use the default title.
     * @param message           the message displayed past the progress bar.
     * @return a ProgressDialog object
     */
    public static ProgressDialog generateCustomProgressDialog(Activity context, CustomDialogListener customProgressDialogListener, String title, String message, String okButtonLabel, boolean isCancelable) {
        // The positive button closes this dialog after calling the listener. The builder forwards
        // neither a cancel nor a Cancel button click.
        CustomProgressDialogBuilder customProgressDialogBuilder = new CustomProgressDialogBuilder(context, customProgressDialogListener, title, message, okButtonLabel, isCancelable);
        return customProgressDialogBuilder.create();
    }

}
