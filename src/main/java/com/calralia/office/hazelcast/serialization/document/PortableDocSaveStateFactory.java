/*
 * Supplies Portable deserialization for PortableDocSaveState by pairing a fresh instance with that
 * class's own id and class definition, so all three refer to one type.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;

public class PortableDocSaveStateFactory extends AbstractCustomPortableFactory {

    @Override
    public Portable create() {
        // The instance starts empty; Portable deserialization fills it afterwards through its
        // readPortable.
        return new PortableDocSaveState();
    }

    @Override
    public int getClassId() {
        return PortableDocSaveState.CLASS_ID;
    }

    @Override
    public ClassDefinition getClassDefinition() {
        return PortableDocSaveState.CLASS_DEFINITION;
    }

}
