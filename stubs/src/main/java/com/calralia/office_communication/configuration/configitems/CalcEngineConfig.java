// Stands in for the calc-engine configuration of the maker's communication library: the JMS
// request queue of the calc engine, from the system property office_communication.calcengine.in-queue.
package com.calralia.office_communication.configuration.configitems;

public class CalcEngineConfig {

    public static final String PROP_IN_QUEUE = "office_communication.calcengine.in-queue";

    public static final String DEFAULT_IN_QUEUE = "calcengine.requests";

    private static final CalcEngineConfig INSTANCE = new CalcEngineConfig();

    private CalcEngineConfig() {
    }

    public static CalcEngineConfig access() {
        return INSTANCE;
    }

    public String getInQueue() {
        return System.getProperty(PROP_IN_QUEUE, DEFAULT_IN_QUEUE);
    }
}
