/*
 * Identifies this bundle context to the OSGi base classes by a fixed name, which getName returns
 * on every call.
 */
package com.calralia.office.dcs.registry.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class DcsClientBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    private static final String SERVICE_NAME = "com.calralia.office.dcs.registry";

    @Override
    public String getName() {
        return SERVICE_NAME;
    }
}
