/*
 * Lifecycle control plus a single call that processes the handled collection.
 */
package com.calralia.office.realtime.impl;

public interface IConnectionHandler {

    void start();
    void stop();
    void shutdown();
    void processCollection();
}
