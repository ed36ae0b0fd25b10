/*
 * Makes the cluster's document-state map readable over JMX. The base class is given the MBean
 * interface, and getObjectName supplies a cached registration name. getDocStateMapping walks the
 * map fetched from the directory and writes each restore ID and state as strings into a fresh
 * HashMap, a copy that later cluster changes do not touch.
 */
package com.calralia.office.hazelcast.management;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.doc.HazelcastDocumentDirectory;
import com.calralia.office.hazelcast.serialization.document.PortableDocumentState;
import com.calralia.office.hazelcast.serialization.document.PortableRestoreID;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class HazelcastDocumentDirectoryManagement extends ManagementObject<HazelcastDocumentDirectoryMBean> implements HazelcastDocumentDirectoryMBean {

    private ObjectName objectName = null;

    private final HazelcastDocumentDirectory docStateDirectory;

    public HazelcastDocumentDirectoryManagement(final HazelcastDocumentDirectory docStateDirectory) {
        super(HazelcastDocumentDirectoryMBean.class);
        this.docStateDirectory = docStateDirectory;
    }

    public ObjectName getObjectName() {
        // Created on the first call and reused afterwards; if creation failed, null is returned
        // and the next call tries again.
        if (objectName == null) {
            final String directoryName = "HazelcastDocumentDirectory";
            try {
                objectName = new ObjectName("com.calralia.office", "name", directoryName);
            } catch (MalformedObjectNameException | NullPointerException e) {
                // won't happen
            }
        }
        return objectName;
    }

    @Override
    public Map<String, String> getDocStateMapping() throws OXException {
        final IMap<PortableRestoreID, PortableDocumentState> docStateMapping = docStateDirectory.getDocStateMapping();

        // Presized to the entry count read from the cluster map; if entries arrive between this
        // read and the loop, the HashMap simply grows.
        final Map<String, String> jmxMap = new HashMap<>(docStateMapping.size());

        for (Entry<PortableRestoreID, PortableDocumentState> entry : docStateMapping.entrySet()) {
            final PortableRestoreID concreteID = entry.getKey();
            final PortableDocumentState docState = entry.getValue();
            jmxMap.put(concreteID.toString(), docState.toString());
        }

        return jmxMap;
    }

}
