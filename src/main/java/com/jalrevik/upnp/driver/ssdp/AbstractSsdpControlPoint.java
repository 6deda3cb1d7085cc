package com.jalrevik.upnp.driver.ssdp;

import com.jalrevik.upnp.driver.AbstractUpnpCore;
import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.ssdp.message.SsdpMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractSsdpControlPoint implements SsdpControlPoint, SsdpListener {
	
	/**
	 * This is a synchronized list, so iterating it needs its lock; that is why both notify loops
	 * hold it.
	 */
	protected List<SsdpListener> listeners;
	
	public AbstractSsdpControlPoint() {
		listeners = Collections.synchronizedList(new ArrayList<SsdpListener>());
	}
	
	/**
	 * Extend and override this method to implement startUp behaviour
	 */
	public void start() {
		// do nothing, override this in a sub-class if necessary
	}
	
	/**
	 * Extend and override this method to implement shutDown behaviour
	 */
	public void stop() {
		// do nothing, override this in a sub-class if necessary
	}
	
	@Override
	public void addListener(SsdpListener listener) {
		// Null listeners are never stored, so the notify loops never hand a null listener to a
		// task.
		if (listener != null) {
			this.listeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(SsdpListener listener) {
		if (listener != null) {
			this.listeners.remove(listener);
		}
	}
	
	@Override
	public void onMessage(SsdpMessage message) {
		this.notifyListeners(message);
	}
	
	public void notifyListeners(SsdpMessage message) {
		if (message != null) {
			synchronized (this.listeners) {
				for (SsdpListener listener : this.listeners) {
					// Each listener gets its own SsdpNotifyOnMessage task through executeThread.
					// The list lock is held only while the tasks are handed off.
					AbstractUpnpCore.executeThread(new SsdpNotifyOnMessage(listener, message));					
				}
			}
		}
	}
	
	public void onException(Exception e) {
		// Exceptions are sent to listeners the same way as messages, with one
		// SsdpNotifyOnException task per listener.
		this.notifyListeners(e);
	}
	
	public void notifyListeners(Exception e) {
		if (e != null) {
			Logger.log("SSDP|notifying listeners of Exception: "+e.toString());
			synchronized (this.listeners) {
				for (SsdpListener listener : this.listeners) {
					AbstractUpnpCore.executeThread(new SsdpNotifyOnException(listener, e));					
				}
			}
		}
	}
}
