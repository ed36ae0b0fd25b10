/*
 * Factory for PortableNodeHealthState: create returns a state built with the no-argument
 * constructor, with all five fields null until readPortable fills them. The id and class
 * definition come straight from PortableNodeHealthState's constants.
 */
package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;
import com.calralia.hazelcast.serialization.AbstractCustomPortableFactory;
import com.calralia.office.tools.annotation.RegisteredService;

import org.springframework.stereotype.Service;

@Service
@RegisteredService
public class PortableNodeHealthStateFactory extends AbstractCustomPortableFactory {

	@Override
	public Portable create() {
		return new PortableNodeHealthState();
	}

	@Override
	public int getClassId() {
		return PortableNodeHealthState.CLASS_ID;
	}

    @Override
    public ClassDefinition getClassDefinition() {
        return PortableNodeHealthState.CLASS_DEFINITION;
    }
}
