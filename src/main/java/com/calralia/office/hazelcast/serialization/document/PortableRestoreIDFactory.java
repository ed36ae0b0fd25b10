/*
 * Supplies Portable deserialization for PortableRestoreID, pairing a fresh instance with that
 * class's own id and class definition, so all three refer to one type.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;

public class PortableRestoreIDFactory extends AbstractCustomPortableFactory {

    @Override
    public Portable create() {
        // The instance starts empty; its readPortable then fills it.
        return new PortableRestoreID();
    }

    @Override
    public int getClassId() {
        return PortableRestoreID.CLASS_ID;
    }

    @Override
    public ClassDefinition getClassDefinition() {
        return PortableRestoreID.CLASS_DEFINITION;
    }
}
