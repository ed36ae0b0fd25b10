/*
 * Lets a JMX client read the cluster's document-resources map. The constructor registers the MBean
 * interface with the ManagementObject base and keeps the directory, and getObjectName creates the
 * registration name lazily. getDocResourcesMapping fetches the Hazelcast map from the directory
 * and converts every restore ID and resource entry to strings in a new HashMap that it returns.
 */
package com.calralia.office.hazelcast.management;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.doc.HazelcastDocumentResourcesDirectory;
import com.calralia.office.hazelcast.serialization.document.PortableDocumentResources;
import com.calralia.office.hazelcast.serialization.document.PortableRestoreID;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class HazelcastDocumentResourcesDirectoryManagement extends ManagementObject<HazelcastDocumentResourcesDirectoryMBean> implements HazelcastDocumentResourcesDirectoryMBean {

    private ObjectName objectName = null;

    private final HazelcastDocumentResourcesDirectory resourceDirectory;

    public HazelcastDocumentResourcesDirectoryManagement(final HazelcastDocumentResourcesDirectory resourceDirectory) {
        super(HazelcastDocumentResourcesDirectoryMBean.class);
        this.resourceDirectory = resourceDirectory;
    }

    public ObjectName getObjectName() {
        // Cached after the first successful build; a failure leaves the field null, so null is
        // returned and the next call tries again.
        if (objectName == null) {
            final String directoryName = "HazelcastDocumentResourcesDirectory";
            try {
                objectName = new ObjectName("com.calralia.office", "name", directoryName);
            } catch (MalformedObjectNameException | NullPointerException e) {
                // won't happen
            }
        }
        return objectName;
    }

    @Override
    public Map<String, String> getDocResourcesMapping() throws OXException {
        final IMap<PortableRestoreID, PortableDocumentResources> resourceMapping = resourceDirectory.getDocResourcesMapping();

        final Map<String, String> jmxMap = new HashMap<>(resourceMapping.size());

        // Keys and values both go through toString; if two restore IDs print the same, only the
        // entry met last in iteration survives in the returned map.
        for (Entry<PortableRestoreID, PortableDocumentResources> entry : resourceMapping.entrySet()) {
            final PortableRestoreID concreteID = entry.getKey();
            final PortableDocumentResources resource = entry.getValue();
            jmxMap.put(concreteID.toString(), resource.toString());
        }

        return jmxMap;
    }

}
