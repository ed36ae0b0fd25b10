package com.calralia.office.rt2.hazelcast.serialization;

import com.hazelcast.core.IFunction;
import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.ClassDefinitionBuilder;
import com.hazelcast.nio.serialization.PortableReader;
import com.hazelcast.nio.serialization.PortableWriter;
import com.calralia.hazelcast.serialization.CustomPortable;

import java.io.IOException;

/**
 * Function for a cluster-wide counter (IAtomicLong.alter): decrements by one, but not below zero. It has no fields, so
 * any member runs it the same. Factory 873, class 214.
 */
public class PortableSafeDecrementFunctor implements IFunction<Long, Long>, CustomPortable {

    private static final long serialVersionUID = 1L;

    public static final int CLASS_ID = 214;

    public static ClassDefinition CLASS_DEFINITION = null;

    static {
        CLASS_DEFINITION = new ClassDefinitionBuilder(873, CLASS_ID).build();
    }

    @Override
    public Long apply(Long value) {
        return (value > 0) ? value - 1 : 0L;
    }

    @Override
    public void writePortable(PortableWriter writer) throws IOException {
        // no fields
    }

    @Override
    public void readPortable(PortableReader reader) throws IOException {
        // no fields
    }

    @Override
    public int getFactoryId() {
        return 873;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }
}
