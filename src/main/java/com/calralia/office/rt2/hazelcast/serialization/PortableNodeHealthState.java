/*
 * Portable, cluster-transportable copy of an RT2NodeHealthState, holding five string fields: node
 * UUID, name, state, type and cleanup node UUID. The constructor copies from an RT2NodeHealthState
 * and createFrom converts back, so values go into a Hazelcast map as this type and come out as the
 * domain type. writePortable and readPortable handle the fields in the same order, under the names
 * listed in CLASS_DEFINITION. The health predicates read getNodeState and getCleanupNodeUUID from
 * values of this type.
 */
package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;
import com.calralia.office.rt2.hazelcast.RT2NodeHealthState;

import java.io.IOException;

import org.apache.commons.lang3.Validate;

public class PortableNodeHealthState implements CustomPortable {

    /**
     * Class id 209 within the shared factory id; PortableNodeHealthStateFactory returns it from
     * getClassId.
     */
    public static final int CLASS_ID = 209;
    
    private String nodeUUID;
    private static final String FIELD_NODE_UUID = "nodeUUID";
    
    private String nodeName;
    private static final String FIELD_NODE_NAME = "nodeName";
    
    private String nodeState;
    private static final String FIELD_NODE_STATE = "nodeState";

    private String nodeType;
    private static final String FIELD_NODE_TYPE = "nodeType";

    /**
     * Compared against PortableNodeHealthPredicate's uuid; when this is null, no predicate on a
     * cleanup uuid matches this state.
     */
    private String nodeCleanupUUID;
    private static final String FIELD_NODE_CLEANUP_UUID = "nodeCleanupUUID";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        // Declares all five fields as UTF strings; any field added to writePortable and
        // readPortable must also be added here under the same name.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID).

            addUTFField(PortableNodeHealthState.FIELD_NODE_UUID).
            addUTFField(PortableNodeHealthState.FIELD_NODE_NAME).
            addUTFField(PortableNodeHealthState.FIELD_NODE_STATE).
            addUTFField(PortableNodeHealthState.FIELD_NODE_TYPE).
            addUTFField(PortableNodeHealthState.FIELD_NODE_CLEANUP_UUID).

            build();
    }

    /**
     * Used when deserializing; every field stays null until readPortable sets it.
     */
    public PortableNodeHealthState() {
    }

    public PortableNodeHealthState(RT2NodeHealthState aState) {
        // A null state makes Validate throw a NullPointerException with this message before any
        // field is copied.
        Validate.notNull(aState, "Mandatory argument missing: state");
        this.nodeUUID = aState.getNodeUUID();
        this.nodeName = aState.getNodeName();
        // The domain getter getState fills nodeState, and getCleanupUUID fills nodeCleanupUUID,
        // whose accessors here are named getCleanupNodeUUID and setCleanupNodeUUID.
        this.nodeState = aState.getState();
        this.nodeType = aState.getNodeType();
        this.nodeCleanupUUID = aState.getCleanupUUID();
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(PortableNodeHealthState.FIELD_NODE_UUID, this.nodeUUID);
        writer.writeUTF(PortableNodeHealthState.FIELD_NODE_NAME, this.nodeName);
        writer.writeUTF(PortableNodeHealthState.FIELD_NODE_STATE, this.nodeState);
        writer.writeUTF(PortableNodeHealthState.FIELD_NODE_TYPE, this.nodeType);
        writer.writeUTF(PortableNodeHealthState.FIELD_NODE_CLEANUP_UUID, this.nodeCleanupUUID);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        // Each field is read by the name it was written under, so this reverses writePortable
        // field for field.
        this.nodeUUID = reader.readUTF(PortableNodeHealthState.FIELD_NODE_UUID);
        this.nodeName = reader.readUTF(PortableNodeHealthState.FIELD_NODE_NAME);
        this.nodeState = reader.readUTF(PortableNodeHealthState.FIELD_NODE_STATE);
        this.nodeType = reader.readUTF(PortableNodeHealthState.FIELD_NODE_TYPE);
        this.nodeCleanupUUID = reader.readUTF(PortableNodeHealthState.FIELD_NODE_CLEANUP_UUID);
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    public String getNodeUUID() {
        return nodeUUID;
    }

    public void setNodeUUID(String sNodeUUID) {
        this.nodeUUID = sNodeUUID;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String sName) {
        nodeName = sName;
    }

    public String getNodeState() {
        return nodeState;
    }

    public void setNodeState(String sState) {
        nodeState = sState;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String sType) {
        nodeType = sType;
    }

    public String getCleanupNodeUUID() {
        return nodeCleanupUUID;
    }

    public void setCleanupNodeUUID(String sUUID) {
        nodeCleanupUUID = sUUID;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, treating null as 0, so equal states
        // hash equally; e.g. with only nodeUUID set to a string whose hash is h, the result is (31
        // + h) * 31^4.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((nodeUUID == null) ? 0 : nodeUUID.hashCode());
        result = prime * result + ((nodeName == null) ? 0 : nodeName.hashCode());
        result = prime * result + ((nodeState == null) ? 0 : nodeState.hashCode());
        result = prime * result + ((nodeType == null) ? 0 : nodeType.hashCode());
        result = prime * result + ((nodeCleanupUUID == null) ? 0 : nodeCleanupUUID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than a class check, so a subclass instance with the same five
        // field values counts as equal.
        if (!(obj instanceof PortableNodeHealthState))
            return false;
        PortableNodeHealthState other = (PortableNodeHealthState) obj;
        if (nodeUUID == null) {
            if (other.nodeUUID != null)
                return false;
        } else if (!nodeUUID.equals(other.nodeUUID))
            return false;
        if (nodeName == null) {
            if (other.nodeName != null)
                return false;
        } else if (!nodeName.equals(other.nodeName))
            return false;
        if (nodeState == null) {
            if (other.nodeState != null)
                return false;
        } else if (!nodeState.equals(other.nodeState))
            return false;
        if (nodeType == null) {
            if (other.nodeType != null)
                return false;
        } else if (!nodeType.equals(other.nodeType))
            return false;
        if (nodeCleanupUUID == null) {
            if (other.nodeCleanupUUID != null)
                return false;
        } else if (!nodeCleanupUUID.equals(other.nodeCleanupUUID))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // This format is what HzNodeHealthMapManagement returns as each value of its JMX map.
        return "PortableNodeHealthState [uuid=" + nodeUUID + ", name=" + nodeName + ", state=" + nodeState + ", nodeType=" + nodeType + ", cleanupUUID=" + nodeCleanupUUID + "]";
    }

    static public RT2NodeHealthState createFrom(PortableNodeHealthState portableNodeHealthState) {
        RT2NodeHealthState aNodeHealthState = null;
        // A null input returns null instead of throwing, unlike the constructor, which rejects a
        // null state.
        if (null != portableNodeHealthState) {
            aNodeHealthState = new RT2NodeHealthState(
            		portableNodeHealthState.getNodeUUID(),
                    portableNodeHealthState.getNodeName(),
                    portableNodeHealthState.getNodeState(),
                    portableNodeHealthState.getNodeType(),
                    portableNodeHealthState.getCleanupNodeUUID());
        }
        return aNodeHealthState;
    }

}
