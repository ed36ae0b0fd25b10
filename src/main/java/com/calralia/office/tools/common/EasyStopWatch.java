package com.calralia.office.tools.common;

/**
 * Measures the milliseconds between start() and stop().
 */
public class EasyStopWatch {

    private long startTime = System.currentTimeMillis();

    public EasyStopWatch() {
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * The milliseconds since the last start (or since construction).
     */
    public long stop() {
        return System.currentTimeMillis() - startTime;
    }
}
