/*
 * Supplies the fixed name com.calralia.office.rt2.hazelcast; an instance is handed to the base
 * activator's constructor as this bundle's identificator.
 */
package com.calralia.office.rt2.hazelcast.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class RT2HazelcastBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    private static final String SERVICE_NAME = "com.calralia.office.rt2.hazelcast";

    public RT2HazelcastBundleContextIdentificator() {
    }

    @Override
    public String getName() {
        return SERVICE_NAME;
    }

}
