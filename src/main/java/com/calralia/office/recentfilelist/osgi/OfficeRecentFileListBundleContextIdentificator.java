/*
 * Supplies the fixed name that identifies the recent file list bundle context.
 */
package com.calralia.office.recentfilelist.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class OfficeRecentFileListBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    /**
     * getName returns this value unchanged.
     */
    private static final String SERVICE_NAME = "com.calralia.office.recentfilelist";

    @Override
    public String getName() {
        return SERVICE_NAME;
    }
}
