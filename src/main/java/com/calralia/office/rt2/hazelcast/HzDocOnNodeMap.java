package com.calralia.office.rt2.hazelcast;

import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.service.caching.CachingFacade;
import com.calralia.office.tools.service.caching.DistributedMap;
import com.calralia.office.tools.service.caching.DistributedMapnameDisposer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The cluster-wide mapping of each open rt2 document (uuid) to the node (uuid) that holds it, in the map whose name
 * starts with "rt2DocOnNodeMap-".
 */
@Service
@RegisteredService
public class HzDocOnNodeMap implements InitializingBean {

    @Autowired
    private CachingFacade cachingFacade;

    @Autowired
    private DistributedMapnameDisposer distributedMapnameDisposer;

    private String mapIdentifier;

    @Override
    public void afterPropertiesSet() throws Exception {
        mapIdentifier = distributedMapnameDisposer.discoverMapName("rt2DocOnNodeMap-");
    }

    public DistributedMap<String, String> getDocNodeMapping() {
        return cachingFacade.getDistributedMap(mapIdentifier, String.class, String.class);
    }
}
