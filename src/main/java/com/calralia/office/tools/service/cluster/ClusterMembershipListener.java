/*
 * Callbacks for members joining and leaving; member attribute changes have no callback here.
 */
package com.calralia.office.tools.service.cluster;

import java.util.EventListener;

public interface ClusterMembershipListener extends EventListener {

    public void memberAdded(ClusterMembershipEvent memberEvent);

    public void memberRemoved(ClusterMembershipEvent memberEvent);
}
