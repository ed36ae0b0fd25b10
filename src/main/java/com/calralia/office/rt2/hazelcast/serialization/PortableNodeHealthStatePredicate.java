/*
 * Hazelcast query predicate over the node health map that keeps the entries whose node state
 * string equals a given state. The state string is the only serialized field, written by
 * writePortable and restored by readPortable, so an instance rebuilt from the no-argument
 * constructor selects the same entries as the one it was written from.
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

public class PortableNodeHealthStatePredicate implements Predicate<String, PortableNodeHealthState>, CustomPortable {

    private static final long serialVersionUID = -637870331566389052L;

    public static final int CLASS_ID = 212;

    private static final String FIELD_STATE = "state";

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        // Class id 212, distinct from 209, 210 and 211, which are used by the other portables
        // sharing this factory id.
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, PortableNodeHealthStatePredicate.CLASS_ID).

            addUTFField(PortableNodeHealthStatePredicate.FIELD_STATE).

            build();
    }

    private String sState;

    public PortableNodeHealthStatePredicate() {
    }

    public PortableNodeHealthStatePredicate(String sState) {
        this.sState = sState;
    }

    @Override
    public boolean apply(Map.Entry<String, PortableNodeHealthState> mapEntry) {
        PortableNodeHealthState aNodeHealthState = mapEntry.getValue();
        // Exact, case-sensitive match; sState must be non-null, and a value with a null node state
        // never matches.
        return this.sState.equals(aNodeHealthState.getNodeState());
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        writer.writeUTF(PortableNodeHealthStatePredicate.FIELD_STATE, this.sState);
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        this.sState = reader.readUTF(PortableNodeHealthStatePredicate.FIELD_STATE);
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return PortableNodeHealthStatePredicate.CLASS_ID;
    }

}
