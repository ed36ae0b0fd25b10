package com.calralia.office.hazelcast.management;

import com.calralia.exception.OXException;

import java.util.Map;

/**
 * JMX view of the save-state directory, exposed only as string keys and string values.
 */
public interface HazelcastDocSaveStateDirectoryMBean {

    /**
     * Returns all documents registered as DocSaveState documents for the whole cluster
     *
     * @return All documents of type DocSaveState in whole cluster
     */
    public Map<String, String> getDocSaveStateMapping() throws OXException;

}
