package com.jalrevik.android.app.core.service;

/**
 * Implemented by callers that need to hear when the service binding is made or dropped.
 */
public interface ServiceBinderCallback {
	
	/** callback for when the service is bound */
	void isBound();
	
	/** callback for when the service is unbound */
	void isUnbound();

}
