/*
 * Lets a host activity supply the handler that receives network dialogs' button and cancel events.
 */
package com.jalrevik.android.app.client.ui.dialog.net;

import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;

public interface NetworkDialogCallbackHandlerImplementor {

    DialogCallbackHandler getNetworkDialogCallbackHandler();

}
