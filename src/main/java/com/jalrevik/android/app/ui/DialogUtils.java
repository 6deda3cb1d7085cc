/*
 * Static factory for the app's dialogs: plain alerts that can close the calling activity, progress
 * dialogs, custom alerts that report to a CustomDialogListener, and a search dialog. Shorter
 * overloads fill in defaults and delegate to the fullest form, so a null title falls back to a
 * default chosen by dialog type. Every method returns the created dialog without showing it, so
 * the caller must call show.
 */
package com.jalrevik.android.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jalrevik.android.app.R;

public final class DialogUtils {

	/**
	 * Dialog type codes. Any other value is treated like ALERT_DIALOG by the switches here and in
	 * CustomAlertDialogBuilder.
	 */
	public static final int ALERT_DIALOG = 1;
	public static final int INFO_DIALOG = 2;

	private DialogUtils() {
	}

	/**
	 * Uses the alert type and a null title, so the title becomes the default alert title.
	 */
	public static AlertDialog generateAlertDialog(Activity activity,
			String message, String buttonText, boolean finish) {
		return generateAlertDialog(activity, ALERT_DIALOG, null, message, buttonText, finish);
	}

	public static AlertDialog generateAlertDialog(Activity activity,
			int dialogType, String message, String buttonText, boolean finish) {
		return generateAlertDialog(activity, dialogType, null, message, buttonText, finish);
	}

	/**
	 * Chooses the icon and title the same way CustomAlertDialogBuilder does. It then attaches
	 * listeners that close the activity with RESULT_CANCELED on a button click or on cancellation
	 * when finish is true; with finish false, both only dismiss the dialog.
	 */
	public static AlertDialog generateAlertDialog(Activity activity,
			int dialogType, String title, String message, String buttonText,
			boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		switch (dialogType) {
		case DialogUtils.ALERT_DIALOG:
			builder.setIcon(R.drawable.dialog_alert_icon);
			builder.setTitle(title == null ? activity.getString(R.string.default_alert_dialog_title) : title);
			break;
		case DialogUtils.INFO_DIALOG:
			builder.setIcon(R.drawable.dialog_info_icon);
			builder.setTitle(title == null ? activity.getString(R.string.default_info_dialog_title) : title);
			break;
		default:
			builder.setIcon(R.drawable.dialog_alert_icon);
			builder.setTitle(title == null ? activity.getString(R.string.default_alert_dialog_title) : title);
			break;
		}
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(buttonText, new AlertDialogButtonClickListener(activity, finish));
		builder.setOnCancelListener(new AlertDialogCancelListener(activity, finish));
		return builder.create();
	}

	/**
	 * Set up like CustomProgressDialogBuilder.create but without a button; since it is not
	 * cancelable, only code can dismiss it.
	 */
	public static ProgressDialog generateProgressDialog(Activity activity,
			String title, String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIcon(R.drawable.dialog_info_icon);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		return dialog;
	}

	/**
	 * Message-only shortcut: the null title gives the type's default title, and the null negative
	 * label leaves only the positive button.
	 */
	public static AlertDialog generateCustomAlertDialog(Activity activity,
			int dialogType,
			CustomDialogListener customAlertDialogListener,
			String message, String positiveButtonLabel) {
		return generateCustomAlertDialog(activity, dialogType,
				customAlertDialogListener, null,
				message, positiveButtonLabel,
				null);
	}

	public static AlertDialog generateCustomAlertDialog(Activity activity,
			int dialogType,
			CustomDialogListener customAlertDialogListener,
			String title, String message,
			String positiveButtonLabel, String negativeButtonLabel) {
		AlertDialog.Builder builder =
			new CustomAlertDialogBuilder(activity, dialogType,
					customAlertDialogListener, title, message,
					positiveButtonLabel, negativeButtonLabel);
		return builder.create();
	}

	public static AlertDialog generateCustomAlertDialog(Activity activity,
			int dialogType,
			CustomDialogListener customAlertDialogListener,
			String title, View view,
			String positiveButtonLabel, String negativeButtonLabel) {
		AlertDialog.Builder builder =
			new CustomAlertDialogBuilder(activity, dialogType,
					customAlertDialogListener, title, view,
					positiveButtonLabel, negativeButtonLabel);
		return builder.create();
	}

	/**
	 * Delegates entirely to CustomProgressDialogBuilder, which builds the dialog at once.
	 */
	public static ProgressDialog generateCustomProgressDialog(Activity activity,
			CustomDialogListener customProgressDialogListener,
			String title, String message,
			String positiveButtonLabel) {
		CustomProgressDialogBuilder builder =
			new CustomProgressDialogBuilder(activity,
					customProgressDialogListener, title, message,
					positiveButtonLabel);
		return builder.create();
	}

	/**
	 * Inflates the search layout, finds its text field and radio group, and hands them to
	 * SearchInputDialogBuilder. The builder presets them from defaultText and defaultIsLocalSearch
	 * and reads them back when OK is pressed.
	 */
	public static AlertDialog generateSearchInputDialog(Activity activity,
			SearchInputDialogBuilder.SearchInputDialogListener searchInputDialogListener,
			String title, String defaultText, boolean defaultIsLocalSearch) {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.search_input_dialog,
				(ViewGroup) activity.findViewById(R.id.search_input_root));
		EditText searchEditText = (EditText) layout.findViewById(R.id.search_input_edittext);
		RadioGroup searchRadioGroup = (RadioGroup) layout.findViewById(R.id.search_input_radiogroup);
		SearchInputDialogBuilder builder =
			new SearchInputDialogBuilder(activity,
					searchInputDialogListener, searchEditText, defaultText,
					searchRadioGroup, defaultIsLocalSearch);
		// The title, body and cancelability are set here rather than in the builder, which
		// supplies only the OK and Cancel buttons and listeners.
		builder.setTitle(title);
		builder.setView(layout);
		builder.setCancelable(true);
		return builder.create();
	}

}
