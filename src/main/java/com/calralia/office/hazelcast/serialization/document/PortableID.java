/*
 * Wraps a DocResourceID as one string so it can key the save-state map. The constructor stores the
 * id's string form, and writePortable and readPortable move it under the single UTF field
 * CLASS_DEFINITION declares. equals and hashCode compare only that string, so two instances built
 * from ids with equal string forms act as the same key.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;
import com.calralia.office.tools.directory.DocResourceID;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Cluster-serializable form of a DocResourceID, the key of the save-state directory: factory 873, class 200. Its
 * string form is the DocResourceID's, which DocResourceID.createDocResourceID(String) reads back.
 */
public class PortableID implements CustomPortable {

    public static final int CLASS_ID = 200;

    private static final String FIELD_ID = "id";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addUTFField(FIELD_ID)
            .build();
    }

    private String id;

    /**
     * Used when deserializing: id stays null until readPortable sets it.
     */
    public PortableID() {
    }

    public PortableID(final DocResourceID resourceId) {
        this.id = resourceId.toString();
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(FIELD_ID, id);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        id = reader.readUTF(FIELD_ID);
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
    public int hashCode() {
        // Returning 0 for a null id keeps hashCode consistent with equals, since
        // StringUtils.equals counts two null ids as equal.
        return (null == id) ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so comparing with null returns false and never throws.
        return (obj instanceof PortableID) && StringUtils.equals(id, ((PortableID) obj).id);
    }

    @Override
    public String toString() {
        // Returns null when no id has been set yet, for example right after the no-argument
        // constructor.
        return id;
    }
}
