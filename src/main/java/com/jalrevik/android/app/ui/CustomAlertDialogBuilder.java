/*
 * Builds an alert dialog whose buttons and cancellation all report to one CustomDialogListener:
 * the positive button calls onOkButtonClick, the optional negative button calls
 * onCancelButtonClick, and cancelling calls onCancel. The two constructors share this setup and
 * differ only in showing a text message or a caller-supplied view as the body. The dialog type
 * picks the icon and, when no title is given, the default title. The constructors are
 * package-private, so these dialogs are created within this package, as DialogUtils does.
 */
package com.jalrevik.android.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.jalrevik.android.app.R;

public final class CustomAlertDialogBuilder extends AlertDialog.Builder {

	CustomAlertDialogBuilder(Context context,
			int dialogType,
			CustomDialogListener customAlertDialogListener,
			String title, String message,
			String positiveButtonLabel, String negativeButtonLabel) {
		super(context);

		// ALERT_DIALOG and any unknown type get the alert icon and default alert title; only
		// INFO_DIALOG switches to the info pair. A non-null title always replaces the default.
		switch (dialogType) {
		case DialogUtils.ALERT_DIALOG:
			this.setIcon(R.drawable.dialog_alert_icon);
			this.setTitle(title == null ? context.getString(R.string.default_alert_dialog_title) : title);
			break;
		case DialogUtils.INFO_DIALOG:
			this.setIcon(R.drawable.dialog_info_icon);
			this.setTitle(title == null ? context.getString(R.string.default_info_dialog_title) : title);
			break;
		default:
			this.setIcon(R.drawable.dialog_alert_icon);
			this.setTitle(title == null ? context.getString(R.string.default_alert_dialog_title) : title);
			break;
		}

		this.setMessage(message);
		this.setCancelable(true);
		// The positive button is always added; the negative one only when a label is given, so a
		// null label produces a one-button dialog.
		this.setPositiveButton(positiveButtonLabel,
				new OnOkButtonClickListener(customAlertDialogListener));
		if (negativeButtonLabel != null) {
			this.setNegativeButton(negativeButtonLabel,
					new OnCancelButtonClickListener(customAlertDialogListener));
		}
		// Cancelling, allowed by setCancelable(true), is reported as onCancel, separately from a
		// negative-button click.
		this.setOnCancelListener(
				new OnCancelListener(customAlertDialogListener));
	}

	/**
	 * Uses the same setup as the message constructor, but shows the given view as the body instead
	 * of text.
	 */
	CustomAlertDialogBuilder(Context context,
			int dialogType,
			CustomDialogListener customAlertDialogListener,
			String title, View view, String positiveButtonLabel, String negativeButtonLabel) {
		super(context);

		switch (dialogType) {
		case DialogUtils.ALERT_DIALOG:
			this.setIcon(R.drawable.dialog_alert_icon);
			this.setTitle(title == null ? context.getString(R.string.default_alert_dialog_title) : title);
			break;
		case DialogUtils.INFO_DIALOG:
			this.setIcon(R.drawable.dialog_info_icon);
			this.setTitle(title == null ? context.getString(R.string.default_info_dialog_title) : title);
			break;
		default:
			this.setIcon(R.drawable.dialog_alert_icon);
			this.setTitle(title == null ? context.getString(R.string.default_alert_dialog_title) : title);
			break;
		}

		this.setView(view);
		this.setCancelable(true);
		this.setPositiveButton(positiveButtonLabel,
				new OnOkButtonClickListener(customAlertDialogListener));
		if (negativeButtonLabel != null) {
			this.setNegativeButton(negativeButtonLabel,
					new OnCancelButtonClickListener(customAlertDialogListener));
		}
		this.setOnCancelListener(
				new OnCancelListener(customAlertDialogListener));
	}

	/**
	 * Each nested listener holds only the CustomDialogListener and forwards one event to it. It
	 * ignores the dialog and the button index it receives.
	 */
	class OnOkButtonClickListener implements DialogInterface.OnClickListener {

		private CustomDialogListener customAlertDialogListener;

		private OnOkButtonClickListener(CustomDialogListener customAlertDialogListener) {
			this.customAlertDialogListener = customAlertDialogListener;
		}

		@Override
		public void onClick(
				DialogInterface dialog, int which) {
			customAlertDialogListener.onOkButtonClick();
		}

	}

	class OnCancelButtonClickListener implements DialogInterface.OnClickListener {

		private CustomDialogListener customAlertDialogListener;

		private OnCancelButtonClickListener(CustomDialogListener customAlertDialogListener) {
			this.customAlertDialogListener = customAlertDialogListener;
		}

		@Override
		public void onClick(
				DialogInterface dialog, int which) {
			customAlertDialogListener.onCancelButtonClick();
		}

	}

	class OnCancelListener implements
			DialogInterface.OnCancelListener {

		private CustomDialogListener customAlertDialogListener;

		private OnCancelListener(CustomDialogListener customAlertDialogListener) {
			this.customAlertDialogListener = customAlertDialogListener;
		}

		@Override
		public void onCancel(
				DialogInterface dialog) {
			customAlertDialogListener.onCancel();
		}

	}

}
