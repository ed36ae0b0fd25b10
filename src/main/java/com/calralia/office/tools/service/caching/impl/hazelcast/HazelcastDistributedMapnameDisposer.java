package com.calralia.office.tools.service.caching.impl.hazelcast;

import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.service.caching.DistributedMapnameDisposer;
import com.hazelcast.core.HazelcastInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the configured map of the host's Hazelcast instance whose name starts with the requested name, as the host's
 * configuration names each map by a prefix plus a suffix; without one the requested name itself is used.
 */
@Service
@RegisteredService(registeredClass = DistributedMapnameDisposer.class)
public class HazelcastDistributedMapnameDisposer implements DistributedMapnameDisposer {

    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Override
    public String discoverMapName(String name) {
        for (String mapName : hazelcastInstance.getConfig().getMapConfigs().keySet()) {
            if (mapName.startsWith(name)) {
                return mapName;
            }
        }
        return name;
    }
}
