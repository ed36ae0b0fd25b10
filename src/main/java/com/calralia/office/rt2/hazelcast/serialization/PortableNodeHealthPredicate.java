/*
 * Hazelcast query predicate over the node health map that keeps the entries whose health state
 * names a given node as its cleanup node, comparing the stored uuid with getCleanupNodeUUID. Its
 * only serialized state is that uuid, written by writePortable and restored by readPortable, so a
 * copy rebuilt from the no-argument constructor matches the same entries as the original.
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

public class PortableNodeHealthPredicate implements Predicate<String, PortableNodeHealthState>, CustomPortable {

    private static final long serialVersionUID = 4973630189320203390L;

    public static final int CLASS_ID = 210;

    private static final String FIELD_UUID = "uuid";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        // Class id 210, distinct from the other portables sharing the same factory id, so the two
        // predicates can be told apart when read back.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, PortableNodeHealthPredicate.CLASS_ID).

            addUTFField(PortableNodeHealthPredicate.FIELD_UUID).

            build();
    }

    private String uuid;

    public PortableNodeHealthPredicate() {
    }

    public PortableNodeHealthPredicate(String sNodeUUID) {
        this.uuid = sNodeUUID;
    }

    @Override
    public boolean apply(Map.Entry<String, PortableNodeHealthState> mapEntry) {
        PortableNodeHealthState aNodeHealthState = mapEntry.getValue();
        // A state with a null cleanup UUID never matches; both uuid and the entry value must be
        // non-null.
        return this.uuid.equals(aNodeHealthState.getCleanupNodeUUID());
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(PortableNodeHealthPredicate.FIELD_UUID, this.uuid);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        this.uuid = reader.readUTF(PortableNodeHealthPredicate.FIELD_UUID);
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return PortableNodeHealthPredicate.CLASS_ID;
    }

}
