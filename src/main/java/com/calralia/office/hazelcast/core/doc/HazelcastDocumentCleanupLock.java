/*
 * Gives access to the distributed map of cleanup status entries keyed by string, with the map name
 * resolved once after Spring has injected the fields.
 */
package com.calralia.office.hazelcast.core.doc;

import com.calralia.exception.OXException;
import com.calralia.office.hazelcast.serialization.document.PortableCleanupStatus;
import com.calralia.office.tools.service.caching.DistributedMap;

import org.springframework.stereotype.Service;

@Service
public class HazelcastDocumentCleanupLock extends HazelcastDocService {

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs here rather than in the constructor, because the injected disposer is not yet set
        // while the object is being constructed.
        mapIdentifier = distributedMapnameDisposer.discoverMapName("officeCleanupLock-");
    }

    public DistributedMap<String, PortableCleanupStatus> getCleanupLockMapping() throws OXException {
        return cachingFacade.<String, PortableCleanupStatus> getDistributedMap(mapIdentifier, String.class, PortableCleanupStatus.class);
    }
}
