/*
 * Delivers one device-lost callback to a listener on whatever thread runs it, then counts down a
 * shared latch so a caller waiting on several such notifications can tell this one has finished.
 */
package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.driver.common.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * Thread used by upnp core to notify listeners when a device is lost.
 *
 *
 */
public class UpnpNotifyLostDevice implements Runnable {

    private UpnpListener listener;
    private Device device;
    private CountDownLatch doneSignal;

    public UpnpNotifyLostDevice(CountDownLatch doneSignal, UpnpListener listener, Device device) {
        this.listener = listener;
        this.device = device;
        this.doneSignal = doneSignal;
    }

    @Override
	public void run() {
        Thread currentThread = Thread.currentThread();
        if (currentThread != null) {
            String currentName = Thread.currentThread().getName();
            // this allows some degree of threadname preserving
            if (currentName != null) {
                // Keeps only the part before the first underscore, so a pooled thread reused for
                // many notifications is named like "pool-1-thread-2_upnp-lost_15" rather than
                // getting a name that grows with each run.
                int underscoreIndex = currentName.indexOf('_');
                if (underscoreIndex != -1) {
                    currentName = currentName.substring(0, underscoreIndex);
                }
            }

            currentThread.setName(currentName + "_upnp-lost_" + currentThread.getId());
        }

        // defensive NullPointer check
        if (listener == null || device == null || doneSignal == null) {
            Logger.log("NULL found during notify lost device!" +
                    " listener: " + listener +
                    " device: " + device +
                    " doneSignal: " + doneSignal);
        }

        if (listener != null && device != null) {
            listener.deviceLost(device);
        }

        Logger.log("UpnpNotifyLostDevice doneSignal.countDown()");
        // Counted down even when the listener or device was null, so the waiting caller is not
        // left blocked by a skipped callback.
        if (doneSignal != null) {
            doneSignal.countDown();
        }

    }

}
