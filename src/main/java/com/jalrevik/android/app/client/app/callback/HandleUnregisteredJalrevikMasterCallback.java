/*
 * Declares two callbacks, each taking a master id string, to abort or complete a registration.
 */
package com.jalrevik.android.app.client.app.callback;

public interface HandleUnregisteredJalrevikMasterCallback {

	void handleAbortJalrevikMasterRegistration(String masterId);
	
	void handleCompleteJalrevikMasterRegistration(String masterId);
	
}
