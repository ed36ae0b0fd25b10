/*
 * Wraps a string resource id so it can be stored and sent with Portable serialization as one UTF
 * field. The definition, the writer and the reader all use that same field, under factory id 873.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;

import java.io.IOException;

public class PortableResourceID implements CustomPortable {

    public static final int    CLASS_ID = 205;

    private static final String    FIELD_ID = "id";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID)
            .addUTFField(FIELD_ID)
            .build();
    }

    private String id;

    /**
     * Left null for deserialization; readPortable sets it.
     */
    public PortableResourceID() {
        id = null;
    }

    public PortableResourceID(String id) {
        this.id = id;
    }

    @Override
    public final String toString() {
        return id;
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
    public void writePortable(PortableWriter writer) throws IOException {
        // Calling toString on the id means it must be non-null whenever the object is written.
        writer.writeUTF(FIELD_ID, id.toString());
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        id = reader.readUTF(FIELD_ID);
    }

}
