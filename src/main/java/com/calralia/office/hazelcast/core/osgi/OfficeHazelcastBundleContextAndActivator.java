/*
 * Keeps the most recently constructed activator in a static field so that other code can reach it
 * through getInstance.
 */
package com.calralia.office.hazelcast.core.osgi;

import com.calralia.office.tools.common.exception.BundleNotStartedException;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class OfficeHazelcastBundleContextAndActivator extends OsgiBundleContextAndActivator {

    private static OfficeHazelcastBundleContextAndActivator INSTANCE;

    /**
     * Throws BundleNotStartedException, naming this bundle's service name, until the constructor
     * has run.
     */
    public static OfficeHazelcastBundleContextAndActivator getInstance() {
        if (INSTANCE == null) {
            throw new BundleNotStartedException(OfficeHazelcastBundleContextIdentificator.SERVICE_NAME);
        }
        return INSTANCE;
    }

    public OfficeHazelcastBundleContextAndActivator() {
        super(new OfficeHazelcastBundleContextIdentificator());
        INSTANCE = this;
    }
}
