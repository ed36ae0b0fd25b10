// Stand-in for the middleware host's realtime Duration: the inactivity step of a client that inactivity notices carry.
package com.calralia.realtime.util;

public final class Duration {

    public static final Duration NONE = new Duration(0);
    public static final Duration THIRTY_SECONDS = new Duration(30);
    public static final Duration ONE_MINUTE = new Duration(60);
    public static final Duration FIVE_MINUTES = new Duration(300);
    public static final Duration THIRTY_MINUTES = new Duration(1800);

    /**
     * The steps a client's inactivity is noticed at, shortest first.
     */
    public static final Duration[] STEPS = { THIRTY_SECONDS, ONE_MINUTE, FIVE_MINUTES, THIRTY_MINUTES };

    private final long seconds;

    private Duration(long seconds) {
        this.seconds = seconds;
    }

    /**
     * The longest step that the given inactivity has reached, or NONE.
     */
    public static Duration reached(long inactiveMillis) {
        Duration reached = NONE;
        for (Duration step : STEPS) {
            if (inactiveMillis >= step.seconds * 1000) {
                reached = step;
            }
        }
        return reached;
    }

    public long getValueInS() {
        return seconds;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Duration) && seconds == ((Duration) o).seconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds);
    }

    @Override
    public String toString() {
        return seconds + "s";
    }
}
