package com.calralia.office.rt2.core;

/**
 * One entry of a message log: when it was written and what it says.
 */
public class RT2LogInfo {

    private final long timeStamp = System.currentTimeMillis();
    private final String text;

    public RT2LogInfo(String text) {
        this.text = text;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        return new java.sql.Timestamp(timeStamp) + " " + text;
    }
}
