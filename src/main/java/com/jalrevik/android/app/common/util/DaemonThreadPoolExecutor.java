package com.jalrevik.android.app.common.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool executor whose threads are daemon threads, so that pooled workers never keep the process alive.
 */
public class DaemonThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Creates the executor; the parameters are those of {@link ThreadPoolExecutor}.
     *
     * @param corePoolSize the number of threads to keep in the pool
     * @param maximumPoolSize the maximum number of threads in the pool
     * @param keepAliveTime the time an idle thread above the core size waits before it ends
     * @param unit the unit of keepAliveTime
     * @param workQueue the queue holding the tasks before they run
     */
    public DaemonThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new DaemonThreadFactory());
    }

    /**
     * Makes named daemon threads.
     */
    private static final class DaemonThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DaemonThreadPoolExecutor-" + threadNumber.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
}
