/*
 * Supplies Hazelcast Portable support for PortableNodeDistributedDocInfo: create makes a fresh
 * instance, and getClassId and getClassDefinition return that class's own constants, so the
 * factory and the class agree on the type id and field layout.
 */
package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;
import com.calralia.office.tools.annotation.RegisteredService;

import org.springframework.stereotype.Service;

/**
 * Portable factory for PortableNodeDistributedDocInfo.
 */
@RegisteredService
@Service
public class PortableNodeDistributedDocInfoFactory extends AbstractCustomPortableFactory {

    @Override
    public Portable create() {
        // Returns a new, empty instance on each call.
        return new PortableNodeDistributedDocInfo();
    }

    @Override
    public int getClassId() {
        // Must equal the class id that PortableNodeDistributedDocInfo reports, or deserialization
        // picks the wrong class.
        return PortableNodeDistributedDocInfo.CLASS_ID;
    }

    @Override
    public ClassDefinition getClassDefinition() {
        // Comes from the same class as the id, so the id and the field layout are defined in one
        // place.
        return PortableNodeDistributedDocInfo.CLASS_DEFINITION;
    }
}
