// Stand-in for the middleware host's CustomPortableFactory: creates one portable class of the host's portable factory.
package com.calralia.hazelcast.serialization;

import com.hazelcast.nio.serialization.ClassDefinition;
import com.hazelcast.nio.serialization.Portable;

public interface CustomPortableFactory {

    Portable create();

    int getClassId();

    int getFactoryId();

    ClassDefinition getClassDefinition();
}
