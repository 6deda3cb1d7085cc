/*
 * Runs a background daemon thread that drains queued play and device discovery events from the
 * database and sends them through the network manager. Each pass reads both pending counts; if
 * either is positive and there is a connection that is not mobile and the network client is
 * running, it sends up to 10 of each kind, then sleeps two minutes. start() and stop() are
 * synchronized and toggle isRunning, a restarted thread first waits for the previous one to die,
 * and each thread keeps looping only while it is the current workerThread. Each fetched event is
 * deleted after its send attempt, whether the send returned or threw.
 */
package com.jalrevik.android.app.common.event;

import com.jalrevik.android.app.client.net.JalrevikNetworkManager;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.core.CoreManager;
import com.jalrevik.android.app.common.db.DBManager;
import com.jalrevik.android.app.common.util.log.Log;

import java.util.List;

final class EventTransmitter {

    /**
     * Limit passed to each DB query per pass; with 25 play events pending, successive passes take
     * 10, 10, then 5, about two minutes apart.
     */
    private static final int MAX_EVENTS_TO_PROCESS_PER_PASS = 10;
    
    /**
     * 1000 * 60 * 2 = 120000 ms between passes; stop() interrupts this sleep so the loop can end
     * without waiting it out.
     */
    private static final int SLEEP_MILLIS = 1000 * 60 * 2;
    
    /**
     * Restored from initialDbManager on every start() and set to null by a finishing thread that
     * is still the current worker, so a start after a stop works again.
     */
    private DBManager dbManager;

    /**
     * Kept so start() can restore dbManager after a finished worker has nulled it.
     */
    private final DBManager initialDbManager;

    private AndroidConnectivityMonitor androidConnectivityMonitor;
    
    private JalrevikNetworkManager jalrevikNetworkManager;
    
    /**
     * Volatile so a worker comparing it with Thread.currentThread() sees the thread most recently
     * set by start().
     */
    private volatile Thread workerThread;
    
    /**
     * Volatile because the worker loop reads it without holding the lock.
     */
    private volatile boolean isRunning;
    
    EventTransmitter(final CoreManager coreManager, final DBManager dbManager) {
        Log.i("Jalrevik-Common", "EventTransmitter.constructor - coreManager: " + coreManager +
            ", dbManager: " + dbManager);
        this.dbManager = dbManager;
        this.initialDbManager = dbManager;
        
        androidConnectivityMonitor = coreManager.getAndroidConnectivityMonitor();
        jalrevikNetworkManager = coreManager.getNetworkManager();
    }
    
    /**
     * Sets isRunning before starting the thread so its first loop check passes; the daemon flag
     * keeps the thread from holding the JVM open, and the old thread is handed over so the new one
     * can wait for it.
     */
    synchronized void start() {
        if (!isRunning) {
            final Thread previousThread = workerThread;
            dbManager = initialDbManager;
            workerThread = new Thread(new EventTransmitterThread(previousThread));
            workerThread.setDaemon(true);
            isRunning = true;
            workerThread.start();
            
            Log.i("Jalrevik-Common", "EventTransmitter.start - starting thread...");
        }
    }
    
    /**
     * Clears the flag and interrupts the worker to cut short its sleep, but returns without
     * waiting for the thread to end.
     */
    synchronized void stop() {
        if (isRunning) {
            isRunning = false;
            workerThread.interrupt();
            Log.i("Jalrevik-Common", "EventTransmitter.stop - stopping thread...");
        }
    }
    
    synchronized boolean isRunning() {
        // Can report false while isRunning is still true if the worker thread has already died.
        return isRunning && workerThread.isAlive();
    }
    
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("[");
        result.append("isRunning="); result.append(isRunning);
        result.append("]");
        return result.toString();
    }
    
    private void processPlayEvents(final int maxEvents)
        throws Exception {
        
        // The finally deletes each event even when the send throws, so it is not sent again; the
        // exception still leaves this loop, so later events in the batch wait for another pass.
        final List<PlayEvent> playEvents = dbManager.getPlayEvents(maxEvents);
        for (final PlayEvent playEvent : playEvents) {
            Log.i("Jalrevik-Common", "EventTransmitter.processPlayEvents - processing play event: " + playEvent);
            
            try {
                jalrevikNetworkManager.sendPlayEvent(playEvent);
            } finally {
                dbManager.deletePlayEvent(playEvent);
            }
        }
    }
    
    private void processDeviceDiscoveryEvents(final int maxEvents)
        throws Exception {
        
        // Same send-then-delete rule as for play events; reached only after play events in the
        // same pass finished without throwing.
        final List<DeviceDiscoveryEvent> deviceDiscoveryEvents = dbManager.getDeviceDiscoveryEvents(maxEvents);
        for (final DeviceDiscoveryEvent deviceDiscoveryEvent : deviceDiscoveryEvents) {
            Log.i("Jalrevik-Common", "EventTransmitter.processDeviceDiscoveryEvents - processing device discovery event: " +
                deviceDiscoveryEvent);
            
            try {   
                jalrevikNetworkManager.sendDeviceDiscoveryEvent(deviceDiscoveryEvent);
            } finally {
                dbManager.deleteDeviceDiscoveryEvent(deviceDiscoveryEvent);
            }
        }
    }
    
    /**
     * Non-static inner class, so it reads and writes the outer instance's fields directly.
     */
    private class EventTransmitterThread
        implements Runnable {
        
        private final Thread previousThread;
        
        EventTransmitterThread(final Thread previousThread) {
            this.previousThread = previousThread;
        }
        
        public void run() {
            try {
                // Loops instead of joining once because an interrupt during join is caught and
                // logged; waiting until the old thread is dead keeps its last pass from running
                // alongside this one.
                while (previousThread != null && previousThread.isAlive()) {
                    try {
                        previousThread.join();
                    } catch (InterruptedException ie) {
                        Log.d("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - interrupted...");
                    }
                }
                Log.d("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - start main event processing loop");
                
                // isRunning ends the loop after stop(); the identity check ends an older thread's
                // loop once start() has replaced it, even though isRunning is true again.
                while (isRunning && workerThread == Thread.currentThread()) {
                    try {
                        try {
                            // Counts are read first so that empty queues skip the connectivity and
                            // client checks.
                            int pendingPlayEventsCount = dbManager.getPlayEventsCount();
                            int pendingDeviceDiscoveryEventsCount = dbManager.getDeviceDiscoveryEventsCount();

                            if ((pendingPlayEventsCount > 0) || (pendingDeviceDiscoveryEventsCount > 0)) {
                                Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - events to process, " +
                                    "play events count: " + pendingPlayEventsCount + ", device discovery events count: " +
                                    pendingDeviceDiscoveryEventsCount);

                                // only send events over non-mobile (eg wifi) network connections
                                if (androidConnectivityMonitor.hasConnection()) {
                                    if (!androidConnectivityMonitor.isConnectionMobile()) {
                                        Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - " +
                                            "current network connection is not mobile, process events...");
                                        
                                        if (jalrevikNetworkManager.isNetworkClientRunning()) {
                                            Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - " +
                                                "network client is running, process events...");
                                            
                                            // Play events go first; if their sending throws, the
                                            // catch below skips device discovery events until the
                                            // next pass.
                                            if (pendingPlayEventsCount > 0) {
                                                processPlayEvents(MAX_EVENTS_TO_PROCESS_PER_PASS);
                                            }
                                            
                                            if (pendingDeviceDiscoveryEventsCount > 0) {
                                                processDeviceDiscoveryEvents(MAX_EVENTS_TO_PROCESS_PER_PASS);
                                            }
                                        } else {
                                            Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - " +
                                                "network client is not running, do nothing...");
                                        }
                                    } else {
                                        Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - " +
                                            "current network connection is mobile, do nothing...");
                                    }
                                } else {
                                    Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - " +
                                        "no current network connection, do nothing...");
                                }
                            } else {
                                Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - no events to process, do nothing...");
                            }
                        } catch (Exception e) {
                            Log.e("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - an error occurred " +
                                "processing the events", e);
                        }

                        Log.d("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - before sleep for millis: " + SLEEP_MILLIS);
                        try {
                            // An interrupt here, usually from stop(), is swallowed, and the loop
                            // condition then decides whether to continue.
                            Thread.sleep(SLEEP_MILLIS);
                        } catch (InterruptedException ie) {
                            Log.d("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - interrupted...");
                        }
                        Log.d("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - after sleep");
                    } catch (Exception e) {
                        Log.e("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - an error occurred " +
                            "in the main event processing loop", e);
                    }
                }
                
                Log.i("Jalrevik-Common", "EventTransmitter.EventTransmitterThread.run - shutdown");
            } finally {
                // Locked on the outer instance so this check cannot interleave with start()
                // replacing workerThread and resetting dbManager; an old thread finishing after a
                // restart leaves the new thread's manager in place.
                synchronized (EventTransmitter.this) {
                    if (workerThread == Thread.currentThread()) {
                        dbManager = null;
                    }
                }
            }
        }
    }
    
}
