/*
 * Adapts a Hazelcast LifecycleEvent by translating its state into the library-neutral
 * LifecycleState.
 */
package com.calralia.office.tools.service.cluster.impl.hazelcast;

import com.hazelcast.core.LifecycleEvent;
import com.calralia.office.tools.service.cluster.ClusterLifecycleEvent;

public class HazelcastClusterLifecycleEvent implements ClusterLifecycleEvent {

    private final LifecycleEvent lifecycleEvent;

    public HazelcastClusterLifecycleEvent(final LifecycleEvent lifecycleEvent) {
        this.lifecycleEvent = lifecycleEvent;
    }

    @Override
    public LifecycleState getState() {
        // Maps by constant name; a Hazelcast state with no constant of the same name makes valueOf
        // throw IllegalArgumentException.
        return LifecycleState.valueOf(lifecycleEvent.getState().name());
    }

}
