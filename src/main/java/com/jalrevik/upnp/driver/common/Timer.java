package com.jalrevik.upnp.driver.common;

/**
 * Stopwatch for log lines: runs from construction until stop().
 */
public class Timer {

    private String name;
    private long start;
    private long end;

    public Timer(String name) {
        this.name = name;
        this.start = TimeHelper.getNow();
        this.end = -1;
    }

    public void stop() {
        end = TimeHelper.getNow();
    }

    /**
     * Before stop() the time so far is shown.
     */
    @Override
    public String toString() {
        long stopped = end == -1 ? TimeHelper.getNow() : end;
        return "[Timer " + name + ": " + (stopped - start) + "ms]";
    }
}
