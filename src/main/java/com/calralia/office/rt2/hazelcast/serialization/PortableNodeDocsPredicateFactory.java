/*
 * Factory for PortableNodeDocsPredicate: create returns an empty instance whose uuid stays null
 * until readPortable fills it, and getClassId and getClassDefinition return that class's own
 * constants, so its id and field layout are defined only once.
 */
package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;
import com.calralia.office.tools.annotation.RegisteredService;

import org.springframework.stereotype.Service;

@Service
@RegisteredService
public class PortableNodeDocsPredicateFactory extends AbstractCustomPortableFactory {

	@Override
	public Portable create() {
		return new PortableNodeDocsPredicate();
	}

	@Override
	public int getClassId() {
		return PortableNodeDocsPredicate.CLASS_ID;
	}

    @Override
    public ClassDefinition getClassDefinition() {
        return PortableNodeDocsPredicate.CLASS_DEFINITION;
    }
}
