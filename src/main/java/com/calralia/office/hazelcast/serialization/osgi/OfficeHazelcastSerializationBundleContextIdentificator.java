/*
 * Supplies the fixed name that identifies this bundle's context to the activator's base class.
 */
package com.calralia.office.hazelcast.serialization.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class OfficeHazelcastSerializationBundleContextIdentificator implements IOsgiBundleContextIdentificator {
    private static final String SERVICE_NAME = "com.calralia.office.hazelcast.serialization";

    /* (non-Javadoc)
     * @see com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator#getName()
     */
    @Override
    public String getName() {
        // Returns the same constant on every call, so each instance names the same context.
        return SERVICE_NAME;
    }
}
