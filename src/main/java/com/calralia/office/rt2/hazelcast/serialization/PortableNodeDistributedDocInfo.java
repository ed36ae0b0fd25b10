/*
 * Carries a document uuid and a node uuid between cluster members in Hazelcast's portable format.
 * The static class definition, writePortable, readPortable and both ids must agree on names, types
 * and numbers.
 */
package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;

import java.io.IOException;

/**
 * Cluster-serializable record of an rt2 document held on a node: the document uuid and the node uuid. Factory 873,
 * class 213.
 */
public class PortableNodeDistributedDocInfo implements CustomPortable {

    public static final int CLASS_ID = 213;

    private static final String FIELD_DOC_UID = "docUID";
    private static final String FIELD_NODE_UUID = "nodeUUID";

    /**
     * Built once in the static block; its field names and types must match what writePortable
     * writes.
     */
    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        // This factory id must equal getFactoryId and CLASS_ID must equal getClassId, or the
        // definition describes a different class.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addUTFField(FIELD_DOC_UID)
            .addUTFField(FIELD_NODE_UUID)
            .build();
    }

    private String docUID;
    private String nodeUUID;

    /**
     * Leaves both fields null until readPortable fills them.
     */
    public PortableNodeDistributedDocInfo() {
    }

    public PortableNodeDistributedDocInfo(String docUID, String nodeUUID) {
        this.docUID = docUID;
        this.nodeUUID = nodeUUID;
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(FIELD_DOC_UID, docUID);
        writer.writeUTF(FIELD_NODE_UUID, nodeUUID);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        // Portable fields are read by name, so the order of these reads need not follow the write
        // order.
        docUID = reader.readUTF(FIELD_DOC_UID);
        nodeUUID = reader.readUTF(FIELD_NODE_UUID);
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public String toString() {
        return "PortableNodeDistributedDocInfo [docUID=" + docUID + ", nodeUUID=" + nodeUUID + "]";
    }
}
