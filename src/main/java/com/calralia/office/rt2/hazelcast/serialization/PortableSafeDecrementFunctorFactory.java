/*
 * Factory for PortableSafeDecrementFunctor: create returns a new instance from its no-argument
 * constructor. getClassId and getClassDefinition return that class's CLASS_ID and CLASS_DEFINITION
 * constants, so the factory holds no ids or field layouts of its own.
 */
package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;
import com.calralia.office.tools.annotation.RegisteredService;

import org.springframework.stereotype.Service;

@Service
@RegisteredService
public class PortableSafeDecrementFunctorFactory extends AbstractCustomPortableFactory {

	@Override
	public Portable create() {
		return new PortableSafeDecrementFunctor();
	}

	@Override
	public int getClassId() {
		return PortableSafeDecrementFunctor.CLASS_ID;
	}

    @Override
    public ClassDefinition getClassDefinition() {
        return PortableSafeDecrementFunctor.CLASS_DEFINITION;
    }
}
