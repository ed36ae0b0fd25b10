/*
 * Names the bundle with the fixed string constant, which the activator also uses when it reports
 * that the bundle has not started.
 */
package com.calralia.office.hazelcast.core.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class OfficeHazelcastBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    public final static String SERVICE_NAME = "com.calralia.office.hazelcast";

    @Override
    public String getName() {
        return OfficeHazelcastBundleContextIdentificator.SERVICE_NAME;
    }
}
