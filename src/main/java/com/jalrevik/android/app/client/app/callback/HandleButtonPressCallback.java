package com.jalrevik.android.app.client.app.callback;

/**
 * A fragment callback that can be used to handle a button press event. 
 * 
 */
public interface HandleButtonPressCallback {

	/**
	 * Handle back button press.
	 * 
	 * @return
	 * 	true if back button press handled, false otherwise.
	 */
	boolean handleBackButtonPress();
	
}
