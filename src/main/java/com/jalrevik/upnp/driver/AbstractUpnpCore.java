package com.jalrevik.upnp.driver;

import com.jalrevik.upnp.driver.advert.DeviceAdvert;
import com.jalrevik.upnp.driver.advert.UpnpDeviceAdvertiserException;
import com.jalrevik.upnp.driver.common.Logger;
import com.jalrevik.upnp.driver.ssdp.AbstractSsdpControlPoint;
import com.jalrevik.upnp.driver.ssdp.SsdpListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The UPnP layer above an SSDP control point: it keeps the UpnpListeners told of found and lost
 * devices, the UpnpEventListeners told of every SSDP action and failure, and advertises local
 * devices. All of its tasks run on two process-wide pools of daemon threads, which are never shut
 * down, so a core can be stopped and started again and several cores can share them.
 */
public abstract class AbstractUpnpCore implements SsdpListener {

    /**
     * The SERVER header of SSDP and GENA replies: OS/version UPnP/1.0 product/version.
     */
    public static final String SERVER = System.getProperty("os.name", "Java") + "/"
            + System.getProperty("os.version", "1") + " UPnP/1.0 Jalrevik/1.0";

    private static final ExecutorService executor = Executors.newCachedThreadPool(daemonThreads("upnp"));
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2,
            daemonThreads("upnp-scheduled"));

    protected AbstractSsdpControlPoint ssdp;
    protected List<UpnpListener> listeners;
    protected List<UpnpEventListener> eventListeners;

    public AbstractUpnpCore(AbstractSsdpControlPoint ssdp) {
        this.ssdp = ssdp;
        this.listeners = Collections.synchronizedList(new ArrayList<UpnpListener>());
        this.eventListeners = Collections.synchronizedList(new ArrayList<UpnpEventListener>());
    }

    private static ThreadFactory daemonThreads(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public AbstractSsdpControlPoint getSsdp() {
        return ssdp;
    }

    /**
     * Starts receiving this control point's messages and opens its sockets.
     */
    public void start() {
        ssdp.addListener(this);
        ssdp.start();
    }

    /**
     * Closes the control point's sockets; removeListener() should have been called before.
     */
    public void stop() {
        ssdp.stop();
    }

    /**
     * Stops receiving the control point's messages.
     */
    protected void removeListener() {
        ssdp.removeListener(this);
    }

    public void addListener(UpnpListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(UpnpListener listener) {
        listeners.remove(listener);
    }

    public void addEventListener(UpnpEventListener listener) {
        if (listener != null) {
            eventListeners.add(listener);
        }
    }

    public void removeEventListener(UpnpEventListener listener) {
        eventListeners.remove(listener);
    }

    public void notifyActionListeners(Action action) {
        synchronized (eventListeners) {
            for (UpnpEventListener listener : eventListeners) {
                executeThread(new UpnpNotifyAction(listener, action));
            }
        }
    }

    public void notifyEventListeners(Exception exception) {
        synchronized (eventListeners) {
            for (UpnpEventListener listener : eventListeners) {
                executeThread(new UpnpNotifyOnException(listener, exception));
            }
        }
    }

    protected void notifyListenersFoundDevice(Device device) {
        synchronized (listeners) {
            for (UpnpListener listener : listeners) {
                executeThread(new UpnpNotifyFoundDevice(listener, device));
            }
        }
    }

    /**
     * Each listener counts doneSignal down once told; a null doneSignal means nobody waits.
     */
    protected void notifyListenersLostDevice(CountDownLatch doneSignal, Device device) {
        synchronized (listeners) {
            for (UpnpListener listener : listeners) {
                executeThread(new UpnpNotifyLostDevice(doneSignal, listener, device));
            }
        }
    }

    public static void executeThread(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Runs the runnable after initialDelay and then every period; cancel the future to end it.
     */
    public static ScheduledFuture<?> executeScheduledRunnable(Runnable runnable, long initialDelay,
            long period, TimeUnit unit) {
        Logger.log("UPNP|SCHEDULE|" + runnable.getClass().getSimpleName() + " every " + period + " " + unit);
        return scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    /**
     * Advertises a local device until stopDeviceAdvert(udn) or stop().
     */
    public abstract void startDeviceAdvert(DeviceAdvert advert) throws UpnpDeviceAdvertiserException;

    public abstract void stopDeviceAdvert(String udn);

    /**
     * Called when the local addresses have changed: the sockets are opened again on the new ones.
     */
    public abstract void notifyNetworkChange();
}
