/*
 * Bridges Hazelcast membership callbacks to a ClusterMembershipListener. For joins and leaves,
 * each Hazelcast event is wrapped in a fresh HazelcastCLusterMembershipEvent and handed on at
 * once. The proxy holds only the target listener and keeps no state between calls, so the receiver
 * deals only with the library-neutral interfaces.
 */
package com.calralia.office.tools.service.cluster.impl.hazelcast;

import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipListener;
import com.calralia.office.tools.service.cluster.ClusterMembershipListener;

public class HazelcastClusterMembershipListenerProxy implements MembershipListener {
    private final ClusterMembershipListener clusterMembershipListener;

    public HazelcastClusterMembershipListenerProxy(ClusterMembershipListener clusterMembershipListener) {
        this.clusterMembershipListener = clusterMembershipListener;
    }

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        // The wrapper reads the member lazily, so the receiver should use it during the callback.
        clusterMembershipListener.memberAdded(new HazelcastCLusterMembershipEvent(membershipEvent));
    }

    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        clusterMembershipListener.memberRemoved(new HazelcastCLusterMembershipEvent(membershipEvent));
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
        // member attributes are not forwarded: ClusterMembershipListener has no callback for them
    }
}
