/*
 * Exposes the cluster-wide save-state map over JMX. The constructor hands the MBean interface to
 * the ManagementObject base and keeps the directory. getObjectName builds the registration name on
 * first use. getDocSaveStateMapping copies the directory's Hazelcast map into a new
 * string-to-string HashMap, so only String values cross the JMX boundary.
 */
package com.calralia.office.hazelcast.management;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.management.ManagementObject;
import com.calralia.office.hazelcast.doc.HazelcastDocSaveStateDirectory;
import com.calralia.office.hazelcast.serialization.document.PortableDocSaveState;
import com.calralia.office.hazelcast.serialization.document.PortableID;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class HazelcastDocSaveStateDirectoryManagement extends ManagementObject<HazelcastDocSaveStateDirectoryMBean> implements HazelcastDocSaveStateDirectoryMBean {

    private ObjectName objectName = null;

    private final HazelcastDocSaveStateDirectory saveStateDirectory;

    public HazelcastDocSaveStateDirectoryManagement(final HazelcastDocSaveStateDirectory saveStateDirectory) {
        super(HazelcastDocSaveStateDirectoryMBean.class);
        this.saveStateDirectory = saveStateDirectory;
    }

    public ObjectName getObjectName() {
        // The name is built once and cached; if building it failed, the field stays null, this
        // call returns null, and the next call tries again.
        if (objectName == null) {
            final String directoryName = "HazelcastDocSaveStateDirectory";
            try {
                objectName = new ObjectName("com.calralia.office", "name", directoryName);
            } catch (MalformedObjectNameException | NullPointerException e) {
                // won't happen
            }
        }
        return objectName;
    }

    @Override
    public Map<String, String> getDocSaveStateMapping() throws OXException {
        final IMap<PortableID, PortableDocSaveState> saveStateMapping = saveStateDirectory.getDocSaveStateMapping();

        final Map<String, String> jmxMap = new HashMap<>(saveStateMapping.size());

        // Each key and value is rendered with toString, so two keys with equal string forms
        // collapse into one entry, and the one met later in iteration wins.
        for (Entry<PortableID, PortableDocSaveState> entry : saveStateMapping.entrySet()) {
            final PortableID concreteID = entry.getKey();
            final PortableDocSaveState saveState = entry.getValue();
            jmxMap.put(concreteID.toString(), saveState.toString());
        }

        return jmxMap;
    }

}
