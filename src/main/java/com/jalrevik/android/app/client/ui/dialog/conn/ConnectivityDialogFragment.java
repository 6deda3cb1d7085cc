/*
 * Builds one of four connectivity alert dialogs chosen by an integer type, with an optional
 * connection id inserted into the roaming message. Type and id travel through fragment arguments
 * so they survive recreation, and onCreate reads them back. The host activity must implement
 * ConnectivityDialogCallbackHandlerImplementor; its handler receives every OK, cancel-button and
 * cancel event with this fragment and the dialog type. A private listener adapts the dialog
 * builder's callbacks to that handler.
 */
package com.jalrevik.android.app.client.ui.dialog.conn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;

public final class ConnectivityDialogFragment extends DialogFragment {
	
	private CustomDialogListener customDialogListener;
	private int dialogType;
	private String currentConnID;
	
	/**
	 * These values select the dialog in onCreateDialog and are passed back to the handler to tell
	 * which dialog reported.
	 */
	public static final int WAITING_FOR_CONNECTION_DIALOG_ID = 11001;
	public static final int PERMIT_NETWORK_ROAMING_DIALOG_ID = 11002;
	public static final int PERMIT_USING_MOBILE_NETWORK_DIALOG_ID = 11003;
	public static final int ENABLE_WIFI_DIALOG_ID = 11004;
	
	public static ConnectivityDialogFragment newInstance(int dialogType) {
		return newInstance(dialogType, null);
	}
	
	public static ConnectivityDialogFragment newInstance(int dialogType, String currentConnID) {
		ConnectivityDialogFragment dialogFragment = new ConnectivityDialogFragment();
		
		final Bundle args = new Bundle();
		args.putInt("dialogType", dialogType);
		// A null id is stored as well; the roaming dialog then falls back to its short text.
		args.putString("currentConnID", currentConnID);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			dialogType = args.getInt("dialogType");
			currentConnID = args.getString("currentConnID");
		}
		/* get callback handler implementor and generate fragment listener */
		DialogCallbackHandler callbackHandler = ((ConnectivityDialogCallbackHandlerImplementor)getActivity()).getConnectivityDialogCallbackHandler();
		// The type is copied into the listener so callbacks report the type read from the
		// arguments.
		customDialogListener = new CustomDialogListenerImpl(callbackHandler, dialogType);
		setCancelable(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		AlertDialog dialog = null;
		switch (dialogType) {
		// The waiting dialog offers only an exit button, built as a progress dialog rather than a
		// message dialog.
		case WAITING_FOR_CONNECTION_DIALOG_ID:
			dialog = DialogBuilderUtils.generateCustomProgressDialog(activity, customDialogListener, getString(R.string.connectivity_waiting_for_connection_text), 
					getString(R.string.button_exit_label), true);
			break;
		case PERMIT_NETWORK_ROAMING_DIALOG_ID:
			String messageText;
			if (currentConnID == null) {
				messageText = getString(R.string.connectivity_permit_network_roaming_short_text);
			} else {
				// The connection id replaces the ${1} placeholder in the resource text, e.g. an id
				// "net-2" yields a message naming net-2.
				messageText = getString(R.string.connectivity_permit_network_roaming_text).replace("${1}", currentConnID);
			}
			dialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.ALERT_DIALOG, customDialogListener, getString(R.string.default_alert_dialog_title), messageText, 
					getString(R.string.button_jalrevik_settings_label), getString(R.string.button_exit_label), true);
			break;
		case PERMIT_USING_MOBILE_NETWORK_DIALOG_ID:
			dialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.ALERT_DIALOG, customDialogListener, getString(R.string.default_alert_dialog_title), 
					getString(R.string.connectivity_permit_using_mobile_network_text), 
					getString(R.string.button_jalrevik_settings_label), getString(R.string.button_cancel_label), true);
			break;
		case ENABLE_WIFI_DIALOG_ID:	
			dialog = DialogBuilderUtils.generateCustomMessageDialog(activity, DialogBuilderUtils.ALERT_DIALOG, customDialogListener, getString(R.string.default_alert_dialog_title), 
					getString(R.string.connectivity_enable_wifi_text), 
					getString(R.string.button_wifi_settings_label), getString(R.string.button_cancel_label), true);
			break;
		}
		// A type matching none of the four cases leaves this null.
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back-key or outside-touch cancellation is forwarded to the handler like a button press.
		customDialogListener.onCancel();
	}

	/*
	 * internal callback implementation 
	 */
	
	private class CustomDialogListenerImpl implements CustomDialogListener {
		/**
		 * Supplied by the host activity in onCreate; each callback delegates to it.
		 */
		private DialogCallbackHandler handler;
		private int dialogType;
		
		private CustomDialogListenerImpl(DialogCallbackHandler handler, int dialogType) {
			this.handler = handler;
			this.dialogType = dialogType;
		}
		
		@Override
		public void onOkButtonClick() {
			handler.onOkButtonClick(ConnectivityDialogFragment.this, dialogType);
		}

		@Override
		public void onCancelButtonClick() {
			handler.onCancelButtonClick(ConnectivityDialogFragment.this, dialogType);
		}
		
		@Override
		public void onCancel() {
			handler.onCancel(ConnectivityDialogFragment.this, dialogType);
		}
		
	}

	
}
