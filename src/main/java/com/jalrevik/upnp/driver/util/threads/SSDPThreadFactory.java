package com.jalrevik.upnp.driver.util.threads;

import com.jalrevik.upnp.driver.common.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads of one SSDP socket: its receive loop and the handlers of the packets it receives.
 * Threads are daemons named after the socket.
 */
public class SSDPThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();
    private final ExecutorService executor;

    public SSDPThreadFactory(String name) {
        this.name = name;
        this.executor = Executors.newCachedThreadPool(this);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

    /**
     * After shutDown() the runnable is dropped and logged.
     */
    public void executeRunnable(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            Logger.log("SSDP|THREAD|" + name + " is shut down, not running " + runnable);
        }
    }

    /**
     * Tasks already handed in still run; a blocked receive ends when its socket is closed.
     */
    public void shutDown() {
        executor.shutdown();
    }
}
