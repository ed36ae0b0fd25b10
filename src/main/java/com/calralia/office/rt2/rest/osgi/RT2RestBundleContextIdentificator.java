/*
 * Reports one fixed name through the OSGi bundle-context identification interface.
 */
package com.calralia.office.rt2.rest.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class RT2RestBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    /**
     * Same text as the parent package name, returned on every getName call.
     */
    private static final String SERVICE_NAME = "com.calralia.office.rt2.rest";

    @Override
    public String getName() {
        return SERVICE_NAME;
    }
}
