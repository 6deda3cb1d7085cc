package com.jalrevik.android.app.client.ui.dialog.custom;

/**
 * Interface implemented by activities wanting to handle callback from a dialog.
 */
public interface CustomDialogCallbackHandlerImplementor {

    /**
     * Gets the CustomDialogCallbackHandler object assigned to the current activity
     *
     * @return the custom dialog callback handler
     */
    CustomDialogCallbackHandler getCustomDialogCallbackHandler();
}
