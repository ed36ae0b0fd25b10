/*
 * Cluster lifecycle change, reduced to a single state value.
 */
package com.calralia.office.tools.service.cluster;

public interface ClusterLifecycleEvent {

    public static enum LifecycleState {
        /**
         * These names must match the library's state names, because HazelcastClusterLifecycleEvent
         * maps states with valueOf on the name.
         */
        STARTING, STARTED, SHUTTING_DOWN, SHUTDOWN, MERGING, MERGED, MERGE_FAILED,CLIENT_CONNECTED,CLIENT_DISCONNECTED, CLIENT_CHANGED_CLUSTER;
    }

    public LifecycleState getState();
}
