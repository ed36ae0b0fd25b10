package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;
import com.calralia.office.tools.annotation.RegisteredService;

import org.springframework.stereotype.Service;

/**
 * Creates empty PortableNodeHealthPredicate instances for Hazelcast to fill during
 * deserialization.
 */
@Service
@RegisteredService
public class PortableNodeHealthPredicateFactory extends AbstractCustomPortableFactory {

	@Override
	public Portable create() {
		return new PortableNodeHealthPredicate();
	}

	@Override
	public int getClassId() {
		return PortableNodeHealthPredicate.CLASS_ID;
	}

    @Override
    public ClassDefinition getClassDefinition() {
        return PortableNodeHealthPredicate.CLASS_DEFINITION;
    }
}
