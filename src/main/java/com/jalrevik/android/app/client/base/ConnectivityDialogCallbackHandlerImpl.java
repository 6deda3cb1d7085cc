package com.jalrevik.android.app.client.base;

import com.jalrevik.android.app.client.ui.dialog.conn.ConnectivityDialogFragment;

import android.support.v4.app.DialogFragment;

import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;

/**
 * 
 * Handles events for dialogs that request actions from connectivity events.
 * 
 */
public final class ConnectivityDialogCallbackHandlerImpl implements DialogCallbackHandler 
{
	/**
	 * Only state ids listed in the switches are handled. Any other id is ignored and its dialog
	 * stays open.
	 */
	private JalrevikAppFragmentActivity activity;
	
	/**
	 * Constructs a new connectivity dialog callback handler.
	 * 
	 * @param activity - The calling activity for this instance, used to exit if required.
	 */
	public ConnectivityDialogCallbackHandlerImpl(JalrevikAppFragmentActivity activity) 
	{
		this.activity = activity;
	}
		
	@Override
	public void onOkButtonClick(android.support.v4.app.DialogFragment dialogFragment, int dialogStateId) {
		switch(dialogStateId) 
		{
			/* Connectivity Lost */
			case ConnectivityDialogFragment.WAITING_FOR_CONNECTION_DIALOG_ID:
				// Dismissed first because handleExit finishes the owning activity.
				dialogFragment.dismiss();
		
				activity.handleExit(true, true);
				break;
				
			/* Connectivity Error - open settings */
			case ConnectivityDialogFragment.PERMIT_NETWORK_ROAMING_DIALOG_ID:
				dialogFragment.dismiss();
				
				activity.handleSettings();
				break;
				
			/* Connectivity Error - open settings */
			case ConnectivityDialogFragment.PERMIT_USING_MOBILE_NETWORK_DIALOG_ID:
				dialogFragment.dismiss();
				
				activity.handleSettings();
				break;
				
			/* Connectivity Error - open Wi-Fi settings */
			case ConnectivityDialogFragment.ENABLE_WIFI_DIALOG_ID:
				dialogFragment.dismiss();
				
				activity.handleWiFiSettings();
				break;
		}
	}

	@Override
	public void onCancelButtonClick(android.support.v4.app.DialogFragment dialogFragment, int dialogStateId) 
	{
		// 11001 has no case here, so a cancel-button press on the lost-connection dialog does
		// nothing.
		switch(dialogStateId) 
		{
			/* Connectivity Error - shut down */
			case ConnectivityDialogFragment.PERMIT_NETWORK_ROAMING_DIALOG_ID:  
				dialogFragment.dismiss();

				activity.handleExit(true, true);
				break;

			case ConnectivityDialogFragment.PERMIT_USING_MOBILE_NETWORK_DIALOG_ID:
				// close dialog
				dialogFragment.dismiss();
				break;
			case ConnectivityDialogFragment.ENABLE_WIFI_DIALOG_ID:
				// close dialog
				dialogFragment.dismiss();
				break;
		}
		
	}

	@Override
	public void onCancel(android.support.v4.app.DialogFragment dialogFragment, int dialogStateId) 
	{
		// Cancelling the dialog matches the cancel button for 11002–11004. For 11001 it matches
		// OK, so the lost-connection dialog exits whether it is confirmed or cancelled.
		switch(dialogStateId) 
		{
			/* Connectivity Lost */
			case ConnectivityDialogFragment.WAITING_FOR_CONNECTION_DIALOG_ID:
				dialogFragment.dismiss();
			
				activity.handleExit(true, true);
				break;
				
			case ConnectivityDialogFragment.PERMIT_NETWORK_ROAMING_DIALOG_ID:
				dialogFragment.dismiss();

				activity.handleExit(true, true);
				break;
				
			case ConnectivityDialogFragment.PERMIT_USING_MOBILE_NETWORK_DIALOG_ID:
				dialogFragment.dismiss();
				break;
			case ConnectivityDialogFragment.ENABLE_WIFI_DIALOG_ID:
				dialogFragment.dismiss();
				break;

		}
	}
}
