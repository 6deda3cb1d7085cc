/*
 * Reacts to the searching-for-master network dialog. When the user presses OK or cancels it, the
 * dialog is dismissed and the network manager's master search is cancelled. The activity is kept
 * only to report a JalrevikNetworkManagerStateException through ExceptionUtils, and the network
 * manager is kept to stop the search. Any other dialog id falls to the default case and is
 * ignored.
 */
package com.jalrevik.android.app.client.base;

import com.jalrevik.android.app.client.ui.dialog.net.NetworkDialogFragment;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.client.net.JalrevikNetworkManagerStateException;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;
import com.jalrevik.android.app.common.util.ExceptionUtils;
import com.jalrevik.android.app.common.util.log.Log;

public final class NetworkDialogCallbackHandlerImpl implements DialogCallbackHandler
{	
	private FragmentActivity activity;
	private JalrevikNetworkManager networkManager;
	
	public NetworkDialogCallbackHandlerImpl(FragmentActivity activity, JalrevikNetworkManager networkManager) 
	{
		this.activity = activity;
		this.networkManager = networkManager;
	}
		
	@Override
	public void onOkButtonClick(DialogFragment dialogFragment, int dialogStateId) 
	{
		switch(dialogStateId) 
		{
			
			/* Master Network Search Cancel (Dialog)
			 * [X] OK button */
			case NetworkDialogFragment.SEARCHING_FOR_MASTER_DIALOG_ID:
				// The dialog is dismissed before the cancel call, so it closes even when
				// cancelMasterSearch throws.
				dialogFragment.dismiss();
				
				try 
				{
					networkManager.cancelMasterSearch();
					
				} catch (JalrevikNetworkManagerStateException se) 
				{
					Log.e("Jalrevik-Client", "NetworkDialogCallbackHandlerImpl.onOkButtonClick - an error occurred cancelling the network client master search", se);
					
					// The state exception is logged and handed to ExceptionUtils with the activity
					// rather than rethrown, so the dialog callback still returns normally.
					ExceptionUtils.handleJalrevikNetworkException(activity, se);
					
				}
				break;
				
				
			default:
				break;
		}
	}

	@Override
	public void onCancelButtonClick(DialogFragment dialogFragment, int dialogStateId) 
	{
	}

	@Override
	public void onCancel(DialogFragment dialogFragment, int dialogStateId) 
	{
		switch(dialogStateId) 
		{
			
			/* Master Network Search Cancel (Dialog)
			 * [X] CANCEL button  */
			case NetworkDialogFragment.SEARCHING_FOR_MASTER_DIALOG_ID:
				// Cancelling the dialog stops the search the same way as the OK button, with the
				// same dismiss-first order and the same error handling.
				dialogFragment.dismiss();
				
				try 
				{
					networkManager.cancelMasterSearch();
					
				} catch (JalrevikNetworkManagerStateException se) 
				{
					Log.e("Jalrevik-Client", "NetworkDialogCallbackHandlerImpl.onCancel - an error occurred cancelling the network client master search", se);
					
					ExceptionUtils.handleJalrevikNetworkException(activity, se);
					
				}
				break;
				
			default:
				break;

		}
	}
	
}
