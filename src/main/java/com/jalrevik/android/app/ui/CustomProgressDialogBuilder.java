/*
 * Creates an indeterminate progress dialog with a title, a message and one positive button whose
 * click is forwarded to a CustomDialogListener's onOkButtonClick. The constructor only stores its
 * arguments. Nothing is built until create is called, and each call to create returns a new dialog
 * wired to the same listener.
 */
package com.jalrevik.android.app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalrevik.android.app.R;

public final class CustomProgressDialogBuilder {

	private Context context;
	private CustomDialogListener customProgressDialogListener;
	private String title;
	private String message;
	private String positiveButtonLabel;

	CustomProgressDialogBuilder(Context context,
			CustomDialogListener customProgressDialogListener,
			String title, String message,
			String positiveButtonLabel) {
		this.context = context;
		this.customProgressDialogListener = customProgressDialogListener;
		this.title = title;
		this.message = message;
		this.positiveButtonLabel = positiveButtonLabel;
	}

	ProgressDialog create() {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIcon(R.drawable.dialog_info_icon);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// The dialog is not cancelable, so the back key cannot dismiss it while the work runs.
		dialog.setCancelable(false);
		// Indeterminate mode shows a moving indicator with no progress value to update.
		dialog.setIndeterminate(true);
		// ProgressDialog sets buttons by slot constant; this label goes into the positive slot,
		// and its click goes to onOkButtonClick.
		dialog.setButton(ProgressDialog.BUTTON_POSITIVE, positiveButtonLabel,
				new OnOkButtonClickListener(customProgressDialogListener));
		return dialog;
	}

	/**
	 * Forwards the positive-button click to the listener, ignoring the dialog and button index
	 * arguments.
	 */
	class OnOkButtonClickListener implements DialogInterface.OnClickListener {

		private CustomDialogListener customProgressDialogListener;

		private OnOkButtonClickListener(CustomDialogListener customProgressDialogListener) {
			this.customProgressDialogListener = customProgressDialogListener;
		}

		@Override
		public void onClick(
				DialogInterface dialog, int which) {
			customProgressDialogListener.onOkButtonClick();
		}

	}

	class OnCancelButtonClickListener implements DialogInterface.OnClickListener {

		private CustomDialogListener customProgressDialogListener;

		private OnCancelButtonClickListener(CustomDialogListener customProgressDialogListener) {
			this.customProgressDialogListener = customProgressDialogListener;
		}

		@Override
		public void onClick(
				DialogInterface dialog, int which) {
			customProgressDialogListener.onCancelButtonClick();
		}

	}

	class OnCancelListener implements
			DialogInterface.OnCancelListener {

		private CustomDialogListener customProgressDialogListener;

		private OnCancelListener(CustomDialogListener customProgressDialogListener) {
			this.customProgressDialogListener = customProgressDialogListener;
		}

		@Override
		public void onCancel(
				DialogInterface dialog) {
			customProgressDialogListener.onCancel();
		}

	}

}
