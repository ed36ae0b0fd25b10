package com.calralia.office.hazelcast.doc;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.access.HazelcastAccess;
import com.calralia.office.hazelcast.management.HazelcastDocumentCleanupLockManagement;
import com.calralia.office.hazelcast.serialization.document.PortableCleanupStatus;

/**
 * The cleanup locks in the Hazelcast map of the given name: departed member uuid to the status of its cleanup.
 */
public class HazelcastDocumentCleanupLock {

    private final String mapName;

    public HazelcastDocumentCleanupLock(String mapName) {
        this.mapName = mapName;
    }

    public ManagementObject<?> getManagementObject() {
        return new HazelcastDocumentCleanupLockManagement(this);
    }

    public IMap<String, PortableCleanupStatus> getCleanupLockMapping() throws OXException {
        return HazelcastAccess.getHazelcastInstance().getMap(mapName);
    }
}
