/*
 * Publishes the cluster's cleanup-lock map over JMX under an ObjectName created on first use. Each
 * entry is turned into strings so a management client sees every key and its status text. The
 * result is a new HashMap, so later changes in the cluster do not show in it.
 */
package com.calralia.office.hazelcast.management;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.doc.HazelcastDocumentCleanupLock;
import com.calralia.office.hazelcast.serialization.document.PortableCleanupStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class HazelcastDocumentCleanupLockManagement extends ManagementObject<HazelcastDocumentCleanupLockMBean> implements HazelcastDocumentCleanupLockMBean {

    private ObjectName objectName = null;

    private final HazelcastDocumentCleanupLock docCleanupLockMap;

    public HazelcastDocumentCleanupLockManagement(final HazelcastDocumentCleanupLock docCleanupLockMap) {
        super(HazelcastDocumentCleanupLockMBean.class);
        this.docCleanupLockMap = docCleanupLockMap;
    }

    public ObjectName getObjectName() {
        // Built once and cached; a failed construction leaves the field null, so this returns null
        // and retries on the next call.
        if (objectName == null) {
            final String directoryName = "HazelcastDocumentCleanupLock";
            try {
                objectName = new ObjectName("com.calralia.office", "name", directoryName);
            } catch (MalformedObjectNameException | NullPointerException e) {
                // won't happen
            }
        }
        return objectName;
    }

    @Override
    public Map<String, String> getCleanupLockMapping() throws OXException {
        final IMap<String, PortableCleanupStatus> cleanupMapping = docCleanupLockMap.getCleanupLockMapping();

        final Map<String, String> jmxMap = new HashMap<>(cleanupMapping.size());

        for (Entry<String, PortableCleanupStatus> entry : cleanupMapping.entrySet()) {
            final String uuid = entry.getKey();
            final PortableCleanupStatus status = entry.getValue();
            // Keys are already strings and are copied unchanged, so the result has the same key
            // set as the cluster map had while it was iterated; only the status value goes through
            // toString.
            jmxMap.put(uuid, status.toString());
        }

        return jmxMap;
    }

}
