package com.jalrevik.android.app.client.ui.dialog.task;

import com.jalrevik.android.app.client.ui.dialog.helper.DialogCallbackHandler;

/**
 * An interface which must be implemented by the container in order to handle
 * dialog callbacks.
 */
public interface TaskProgressDialogCallbackHandlerImplementor {

    /**
     * Returns the handler that receives task progress dialog callbacks.
     */
    public DialogCallbackHandler getTaskProgressDialogCallbackHandler();

}
