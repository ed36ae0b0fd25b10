/*
 * Library-neutral view of one member joining or leaving: its id, socket address and lite flag.
 */
package com.calralia.office.tools.service.cluster;

import java.net.InetSocketAddress;

public interface ClusterMembershipEvent {

    public String getMemberUid();

    public InetSocketAddress getMemberSocketAddress();

    public boolean isLiteMember();

}
