package com.calralia.office.tools.service.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class ServiceBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    /**
     * Equals the package prefix of the service tools: user configuration and storage helper.
     */
    private static final String BUNDLE_ID = "com.calralia.office.tools.service";

    @Override
    public String getName() {
        return BUNDLE_ID;
    }

}
