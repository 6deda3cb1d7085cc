package com.jalrevik.upnp.driver;

/**
 * Thread used by upnp core to notify listeners when an exception occurs.
 *
 *
 */
public class UpnpNotifyOnException implements Runnable {

    private UpnpEventListener listener;
    private Exception e;

    public UpnpNotifyOnException(UpnpEventListener listener, Exception e) {
        this.listener = listener;
        this.e = e;
    }

    @Override
	public void run() {
        String currentName = Thread.currentThread().getName();
        // this allows some degree of threadname preserving
        if (currentName != null) {
            int underscoreIndex = currentName.indexOf('_');
            if (underscoreIndex != -1) {
                // Keep only the text before the first underscore, so a reused pool thread does not
                // pile up suffixes. For example "worker_upnp-exception_7" becomes "worker".
                currentName = currentName.substring(0, underscoreIndex);
            }
        }

        Thread.currentThread().setName(currentName + "_upnp-exception_" + Thread.currentThread().getId());

        listener.onException(e);
    }



}
