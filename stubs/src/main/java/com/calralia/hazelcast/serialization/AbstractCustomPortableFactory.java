// Stand-in for the middleware host's AbstractCustomPortableFactory: a factory of the host's portable factory id.
package com.calralia.hazelcast.serialization;

public abstract class AbstractCustomPortableFactory implements CustomPortableFactory {

    /**
     * The factory id under which the host registers all custom portables with Hazelcast.
     */
    public static final int FACTORY_ID = 873;

    @Override
    public int getFactoryId() {
        return FACTORY_ID;
    }
}
