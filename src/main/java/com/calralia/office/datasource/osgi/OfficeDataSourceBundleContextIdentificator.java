/*
 * Identifies this bundle's OSGi context by a fixed name: getName always returns the constant
 * SERVICE_NAME string.
 */
package com.calralia.office.datasource.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

/**
 * {@link OfficeDataSourceBundleContextIdentificator}
 *
 */
public class OfficeDataSourceBundleContextIdentificator implements IOsgiBundleContextIdentificator {
    public static final String SERVICE_NAME = "com.calralia.office.datasource";

    @Override
    public String getName() {
        return SERVICE_NAME;
    }
}
