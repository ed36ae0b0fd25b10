/*
 * Supplies Portable deserialization for PortableMemberPredicate by pairing a fresh instance with
 * that class's own id and class definition, so all three refer to one type.
 */
package com.calralia.office.hazelcast.serialization.document;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;

public class PortableMemberPredicateFactory extends AbstractCustomPortableFactory {
    @Override
    public Portable create() {
        // The predicate starts with a null uuid; its readPortable sets it.
        return new PortableMemberPredicate();
    }

    @Override
    public int getClassId() {
        return PortableMemberPredicate.CLASS_ID;
    }
    
    @Override
    public ClassDefinition getClassDefinition() {
        return PortableMemberPredicate.CLASS_DEFINITION;
    }
}
