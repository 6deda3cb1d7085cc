/*
 * Lets a host activity supply the handler that connectivity dialogs report their button and cancel
 * events to.
 */
package com.jalrevik.android.app.client.ui.dialog.conn;

import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;

public interface ConnectivityDialogCallbackHandlerImplementor {
	
	public DialogCallbackHandler getConnectivityDialogCallbackHandler();

}
