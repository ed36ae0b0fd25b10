/*
 * Holds a DocRestoreID as its resource id and creation time, so it can key the document-state and
 * resources maps. The two fields travel under the names and types in CLASS_DEFINITION.
 * PortableDocumentResources nests this definition, and its createFrom uses the two getters to
 * rebuild the DocRestoreID. equals and hashCode use both fields, so the same resource with another
 * creation time is a different key.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;
import com.calralia.office.tools.directory.DocRestoreID;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Cluster-serializable form of a DocRestoreID (resource id plus creation time), the key of the document state and
 * resources directories: factory 873, class 206.
 */
public class PortableRestoreID implements CustomPortable {

    public static final int CLASS_ID = 206;

    private static final String FIELD_RESOURCEID = "resourceId";

    private static final String FIELD_CREATED = "created";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addUTFField(FIELD_RESOURCEID)
            .addLongField(FIELD_CREATED)
            .build();
    }

    private String resourceId;

    private long created;

    /**
     * Used when deserializing: resourceId stays null and created stays 0 until readPortable fills
     * them.
     */
    public PortableRestoreID() {
    }

    /**
     * Copies the two parts, so later changes to the source DocRestoreID do not reach this key.
     */
    public PortableRestoreID(final DocRestoreID restoreId) {
        this.resourceId = restoreId.getResourceID();
        this.created = restoreId.getCreated();
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(FIELD_RESOURCEID, resourceId);
        writer.writeLong(FIELD_CREATED, created);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        resourceId = reader.readUTF(FIELD_RESOURCEID);
        created = reader.readLong(FIELD_CREATED);
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    public String getResourceID() {
        return resourceId;
    }

    public long getCreated() {
        return created;
    }

    @Override
    public int hashCode() {
        // Combines both fields the way equals compares them. Example: resourceId "r" (hash 114)
        // and created 5 give 31 * 114 + 5 = 3539. A null resourceId counts as 0.
        return 31 * ((null == resourceId) ? 0 : resourceId.hashCode()) + Long.hashCode(created);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PortableRestoreID)) {
            return false;
        }
        final PortableRestoreID other = (PortableRestoreID) obj;
        // StringUtils.equals treats two null resource ids as equal, which matches the 0 that
        // hashCode uses for null.
        return StringUtils.equals(resourceId, other.resourceId) && (created == other.created);
    }

    /**
     * The DocRestoreID's string form, "<resourceId>:<created>".
     */
    @Override
    public String toString() {
        return DocRestoreID.toString(resourceId, created);
    }
}
