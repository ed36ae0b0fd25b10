/*
 * Registered with Hazelcast as a LifecycleListener; forwards each state change to a
 * ClusterLifecycleListener, so the receiver never sees a Hazelcast type.
 */
package com.calralia.office.tools.service.cluster.impl.hazelcast;

import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;
import com.calralia.office.tools.service.cluster.ClusterLifecycleListener;

public class HazelcastClusterLifecycleListenerProxy implements LifecycleListener {

    private final ClusterLifecycleListener lifecycleListener;

    public HazelcastClusterLifecycleListenerProxy(final ClusterLifecycleListener listener) {
        lifecycleListener = listener;
    }

    @Override
    public void stateChanged(LifecycleEvent event) {
        // Builds a new wrapper for each event and passes it straight on.
        lifecycleListener.stateChanged(new HazelcastClusterLifecycleEvent(event));

    }
}
