/*
 * Exposes the cluster-wide node health map to JMX as a read-only attribute under the NodeHealthMap
 * object name. Spring injects the health map component. Each read of the attribute walks the
 * distributed map once and returns a local snapshot in which every health state is replaced by its
 * string form.
 */
package com.calralia.office.rt2.hazelcast.management;

import com.calralia.exception.OXException;
import com.calralia.office.rt2.hazelcast.HzNodeHealthMap;
import com.calralia.office.rt2.hazelcast.serialization.PortableNodeHealthState;
import com.calralia.office.tools.service.caching.DistributedMap;
import com.udojava.jmx.wrapper.JMXBean;
import com.udojava.jmx.wrapper.JMXBeanAttribute;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Service;

@Service
@JMXBean
@ManagedResource(objectName="com.calralia.office.rt2:name=NodeHealthMap")
public class HzNodeHealthMapManagement {

    @Autowired
    private HzNodeHealthMap nodeHealthMap;
    
    /**
     * Returns a copy of the distributed node health mapping.
     * @return Map of node UUID to the string form of its health state
     * @throws OXException
     */
    @JMXBeanAttribute(name="HealthMapping")
    public Map<String, String> getHealthMapping() throws OXException {
        final DistributedMap<String, PortableNodeHealthState> healthStateMapping = nodeHealthMap.getHealthStateMapping();
        final Map<String, String> jmxMap = new HashMap<String, String>(healthStateMapping.size());
        for (final Map.Entry<String, PortableNodeHealthState> entry : healthStateMapping.entrySet()) {
            final String sUUID = entry.getKey();
            final PortableNodeHealthState aHealthState = entry.getValue();
            // Values become toString output, e.g. PortableNodeHealthState [uuid=a, name=n1,
            // state=s, nodeType=t, cleanupUUID=null], so the returned map holds only plain
            // strings.
            jmxMap.put(sUUID, aHealthState.toString());
        }
        return jmxMap;
    }

}
