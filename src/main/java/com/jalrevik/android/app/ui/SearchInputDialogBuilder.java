/*
 * Alert-dialog builder for a search prompt. It presets a text field and a
 * local-versus-media-source radio choice, and on OK reads both back and passes them to a
 * SearchInputDialogListener. Cancel and dialog cancellation go to the listener's other two
 * methods. The caller supplies the views and still sets the title, body and cancelability, as
 * DialogUtils.generateSearchInputDialog does.
 */
package com.jalrevik.android.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jalrevik.android.app.R;

public final class SearchInputDialogBuilder extends AlertDialog.Builder {

	SearchInputDialogBuilder(Context context,
			SearchInputDialogListener searchInputDialogListener,
			EditText searchEditText, String defaultSearchText,
			RadioGroup searchRadioGroup, boolean defaultIsLocalSearch) {
		super(context);

		// A null default keeps whatever text the field already has.
		if (defaultSearchText != null) {
			searchEditText.setText(defaultSearchText);
		}

		// One radio button is checked from the start, so OK normally finds one of the two ids.
		if (defaultIsLocalSearch) {
			searchRadioGroup.check(R.id.search_input_radiobutton_local);
		} else {
			searchRadioGroup.check(R.id.search_input_radiobutton_mediasource);
		}

		this.setPositiveButton(context.getString(R.string.ok_button),
				new OnOkButtonClickListener(searchInputDialogListener, searchEditText, searchRadioGroup));
		this.setNegativeButton(context.getString(R.string.cancel_button),
				new OnCancelButtonClickListener(searchInputDialogListener));
		this.setOnCancelListener(
				new OnCancelListener(searchInputDialogListener));
	}

	class OnOkButtonClickListener implements DialogInterface.OnClickListener {

		private SearchInputDialogListener searchTextInputDialogListener;
		private EditText searchEditText;
		private RadioGroup searchRadioGroup;

		private OnOkButtonClickListener(SearchInputDialogListener searchTextInputDialogListener,
				EditText searchEditText, RadioGroup searchRadioGroup) {
			this.searchTextInputDialogListener = searchTextInputDialogListener;
			this.searchEditText = searchEditText;
			this.searchRadioGroup = searchRadioGroup;
		}

		@Override
		public void onClick(
				DialogInterface dialog, int which) {
			// The text is read when OK is clicked, so edits made while the dialog is open are
			// included. It is passed untrimmed and may be empty.
			String searchText = this.searchEditText.getText().toString();
			boolean isLocalSearch;
			switch (this.searchRadioGroup.getCheckedRadioButtonId()) {
			case R.id.search_input_radiobutton_local:
				isLocalSearch = true;
				break;
			case R.id.search_input_radiobutton_mediasource:
			// No checked button, or any other id, counts as a media-source search, so
			// isLocalSearch is true only for the local button.
			default:
				isLocalSearch = false;
				break;
			}
			this.searchTextInputDialogListener.onOkButtonClick(searchText, isLocalSearch);
		}

	}

	class OnCancelButtonClickListener implements DialogInterface.OnClickListener {

		private SearchInputDialogListener searchTextInputDialogListener;

		private OnCancelButtonClickListener(SearchInputDialogListener searchTextInputDialogListener) {
			this.searchTextInputDialogListener = searchTextInputDialogListener;
		}

		@Override
		public void onClick(
				DialogInterface dialog, int which) {
			this.searchTextInputDialogListener.onCancelButtonClick();
		}

	}

	class OnCancelListener implements
			DialogInterface.OnCancelListener {

		private SearchInputDialogListener searchTextInputDialogListener;

		private OnCancelListener(SearchInputDialogListener searchTextInputDialogListener) {
			this.searchTextInputDialogListener = searchTextInputDialogListener;
		}

		@Override
		public void onCancel(
				DialogInterface dialog) {
			this.searchTextInputDialogListener.onCancel();
		}

	}

	/**
	 * Implemented by whoever opens the dialog; onOkButtonClick receives the entered text and
	 * whether the local option was chosen.
	 */
	public interface SearchInputDialogListener {

	    public void onOkButtonClick(String searchText,
	    		boolean isLocalSearch);

	    public void onCancelButtonClick();

	    public void onCancel();

	}

}
