package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;

public class PortableResourceIDFactory extends AbstractCustomPortableFactory {

    @Override
    public Portable create() {
        // The instance starts empty; its readPortable then sets the id.
        return new PortableResourceID();
    }

    @Override
    public int getClassId() {
        return PortableResourceID.CLASS_ID;
    }

    @Override
    public ClassDefinition getClassDefinition() {
        return PortableResourceID.CLASS_DEFINITION;
    }
}
