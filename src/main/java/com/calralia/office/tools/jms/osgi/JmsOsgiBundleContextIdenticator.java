/*
 * Supplies the fixed bundle name that identifies this bundle to the shared OSGi context code.
 */
package com.calralia.office.tools.jms.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class JmsOsgiBundleContextIdenticator implements IOsgiBundleContextIdentificator {

    private static final String BUNDLE_ID = "com.calralia.office.tools.jms";

    @Override
    public String getName() {
        return BUNDLE_ID;
    }

}
