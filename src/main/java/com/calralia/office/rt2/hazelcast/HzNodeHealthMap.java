/*
 * Finds, at startup, the full name of the node health map from its prefix, then hands out that
 * distributed map on request.
 */
package com.calralia.office.rt2.hazelcast;

import com.calralia.office.rt2.hazelcast.serialization.PortableNodeHealthState;
import com.calralia.office.tools.service.caching.CachingFacade;
import com.calralia.office.tools.service.caching.DistributedMap;
import com.calralia.office.tools.service.caching.DistributedMapnameDisposer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The cluster-wide health state of each rt2 node (uuid), in the map whose name starts with "rt2NodeHealthMap-".
 */
@Service
public class HzNodeHealthMap implements InitializingBean {

    @Autowired
    private CachingFacade cachingFacade;

    @Autowired
    private DistributedMapnameDisposer distributedMapnameDisposer;

    /**
     * Null until afterPropertiesSet; getHealthStateMapping called before then passes null as the
     * map name.
     */
    private String mapIdentifier;

    @Override
    public void afterPropertiesSet() throws Exception {
        mapIdentifier = distributedMapnameDisposer.discoverMapName("rt2NodeHealthMap-");
    }

    public DistributedMap<String, PortableNodeHealthState> getHealthStateMapping() {
        // Asks the caching facade for the map on each call, with string keys and
        // PortableNodeHealthState values.
        return cachingFacade.getDistributedMap(mapIdentifier, String.class, PortableNodeHealthState.class);
    }
}
