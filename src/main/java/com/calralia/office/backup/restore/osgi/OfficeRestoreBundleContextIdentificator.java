/*
 * Identifies the restore bundle to the shared OSGi context code by returning a fixed name that
 * matches the restore package name.
 */
package com.calralia.office.backup.restore.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class OfficeRestoreBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    private static final String SERVICE_NAME = "com.calralia.office.backup.restore";

    @Override
    public String getName() {
        return SERVICE_NAME;
    }
}
