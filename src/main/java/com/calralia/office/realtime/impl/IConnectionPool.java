/*
 * A named group of connections, held through weak references, with their count.
 */
package com.calralia.office.realtime.impl;

import java.lang.ref.WeakReference;
import java.util.List;

public interface IConnectionPool {

    String getName();

    List<WeakReference<Connection>> getConnections();

    int getConnectionCount();
}
