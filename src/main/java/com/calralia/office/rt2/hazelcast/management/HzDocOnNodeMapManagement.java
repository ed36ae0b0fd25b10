package com.calralia.office.rt2.hazelcast.management;

import com.calralia.office.rt2.hazelcast.HzDocOnNodeMap;
import com.calralia.office.tools.service.caching.DistributedMap;
import com.udojava.jmx.wrapper.JMXBean;
import com.udojava.jmx.wrapper.JMXBeanAttribute;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Service;

/**
 * JMX view of the cluster-wide document-to-node mapping, exposed under the fixed object name
 * below.
 */
@Service
@JMXBean
@ManagedResource(objectName="com.calralia.office.rt2:name=DocOnNodeMap")
public class HzDocOnNodeMapManagement {

    @Autowired
    private HzDocOnNodeMap docNodeMap;
    
    /**
     * Returns a copy of the distributed document to node mapping.
     * @return Map of docUUID to nodeUUID
     */
    @JMXBeanAttribute(name="DocNodeMapping")
    public Map<String, String> getDocNodeMapping() {
        // Copies into a plain HashMap so JMX clients get a detached snapshot; later changes in the
        // distributed map are not reflected in the returned map.
        final DistributedMap<String, String> docNodeMapping = docNodeMap.getDocNodeMapping();
        final Map<String, String> jmxMap = new HashMap<String, String>(docNodeMapping.size());
        for (final Map.Entry<String, String> entry : docNodeMapping.entrySet()) {
            final String sDocUUID = entry.getKey();
            final String sNodeUUID = entry.getValue();
            jmxMap.put(sDocUUID, sNodeUUID);
        }
        return jmxMap;
    }

    /**
     * Returns the number of entries in the document to node mapping.
     * @return #docs in the mapping
     */
    @JMXBeanAttribute(name="Size")
    public long getSize() {
        // Counts through a full snapshot, so the value matches the size of what DocNodeMapping
        // returns at that moment.
        return getDocNodeMapping().size();
    }

}
