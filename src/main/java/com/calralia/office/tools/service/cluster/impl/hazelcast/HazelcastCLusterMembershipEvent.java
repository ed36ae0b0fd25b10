/*
 * Adapts a Hazelcast MembershipEvent to ClusterMembershipEvent. Nothing is copied when it is
 * built: each getter reads the event's member again when it is called.
 */
package com.calralia.office.tools.service.cluster.impl.hazelcast;

import com.hazelcast.core.MembershipEvent;
import com.calralia.office.tools.service.cluster.ClusterMembershipEvent;

import java.net.InetSocketAddress;

public class HazelcastCLusterMembershipEvent implements ClusterMembershipEvent {

    private final MembershipEvent membershipEvent;

    public HazelcastCLusterMembershipEvent(MembershipEvent membershipEvent) {
        this.membershipEvent = membershipEvent;
    }

    @Override
    public String getMemberUid() {
        // The UUID is returned as text, so callers compare member ids as strings.
        return membershipEvent.getMember().getUuid().toString();
    }

    @Override
    public InetSocketAddress getMemberSocketAddress() {
        return membershipEvent.getMember().getSocketAddress();
    }

    @Override
    public boolean isLiteMember() {
        return membershipEvent.getMember().isLiteMember();
    }

}
