/*
 * Callback that gets each cluster lifecycle change as a library-neutral event.
 */
package com.calralia.office.tools.service.cluster;

import java.util.EventListener;

public interface ClusterLifecycleListener extends EventListener {

    public void stateChanged(ClusterLifecycleEvent lifeCycleEvent);
}
