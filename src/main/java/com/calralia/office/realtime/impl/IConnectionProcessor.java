/*
 * A round begins with processStart and ends with processEnd, with process called per connection in
 * between.
 */
package com.calralia.office.realtime.impl;

import java.lang.ref.WeakReference;
import java.util.List;

public interface IConnectionProcessor {

    void processStart(String poolName);
    boolean process(Connection connection, long timeoutInMS);
    void processEnd();
    List<WeakReference<Connection>> getConnectionsToBeProcessed(List<WeakReference<Connection>> sourceCollection);
}
