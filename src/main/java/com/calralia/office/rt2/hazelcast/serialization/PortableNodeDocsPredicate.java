/*
 * Hazelcast query predicate over a map of String keys to String values that keeps the entries
 * whose value equals a given node UUID. It is Portable so it can be sent to cluster members:
 * writePortable stores the single uuid field, and readPortable fills it back in on an instance
 * made by the no-argument constructor.
 */
package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.hazelcast.query.Predicate;
import com.calralia.hazelcast.serialization.CustomPortable;

import java.io.IOException;
import java.util.Map;

public class PortableNodeDocsPredicate implements Predicate<String, String>, CustomPortable {

    private static final long serialVersionUID = -9076052927510429788L;

    public static final int CLASS_ID = 211;

    private static final String FIELD_UUID = "uuid";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        // Class id 211 with the same factory id that getFactoryId returns; the single UTF field
        // name must match the one used in writePortable and readPortable.
        PortableNodeDocsPredicate.CLASS_DEFINITION = new ClassDefinitionBuilder(873, PortableNodeDocsPredicate.CLASS_ID).

            addUTFField(PortableNodeDocsPredicate.FIELD_UUID).

            build();
    }

    private String uuid;

    public PortableNodeDocsPredicate() {
    }

    public PortableNodeDocsPredicate(String sNodeUUID) {
        this.uuid = sNodeUUID;
    }

    @Override
    public boolean apply(Map.Entry<String, String> mapEntry) {
        String sNodeUUID = mapEntry.getValue();
        // uuid must already be set; an entry whose value is null yields false.
        return this.uuid.equals(sNodeUUID);
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(PortableNodeDocsPredicate.FIELD_UUID, this.uuid);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        this.uuid = reader.readUTF(PortableNodeDocsPredicate.FIELD_UUID);
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return PortableNodeDocsPredicate.CLASS_ID;
    }

}
