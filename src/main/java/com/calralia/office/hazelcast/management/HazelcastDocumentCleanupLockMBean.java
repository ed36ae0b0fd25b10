package com.calralia.office.hazelcast.management;

import com.calralia.exception.OXException;

import java.util.Map;

/**
 * JMX view of the cleanup locks, exposed as a String-to-String map.
 */
public interface HazelcastDocumentCleanupLockMBean {

    /**
     * Returns all documents currently locked for cleanup.
     *
     * @return All cleanup-locked documents
     */
    public Map<String, String> getCleanupLockMapping() throws OXException;

}
