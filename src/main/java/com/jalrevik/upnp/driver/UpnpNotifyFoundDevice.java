package com.jalrevik.upnp.driver;

/**
 * Thread used by upnp core to notify listeners when a new device is found.
 *
 *
 */
public class UpnpNotifyFoundDevice implements Runnable {

    /**
     * The listener and device are stored as given; run() calls the listener with no null check.
     */
    private UpnpListener listener;
    private Device device;

    public UpnpNotifyFoundDevice(UpnpListener listener, Device device) {
        this.listener = listener;
        this.device = device;
    }

    @Override
	public void run() {
        String currentName = Thread.currentThread().getName();
        // this allows some degree of threadname preserving
        if (currentName != null) {
            int underscoreIndex = currentName.indexOf('_');
            if (underscoreIndex != -1) {
                // Keep only the text before the first underscore, so a reused pool thread does not
                // pile up suffixes. For example "worker_upnp-found_7" becomes "worker".
                currentName = currentName.substring(0, underscoreIndex);
            }
        }

        Thread.currentThread().setName(currentName + "_upnp-found_" + Thread.currentThread().getId());

        listener.deviceFound(device);
    }



}
