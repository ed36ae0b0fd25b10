/*
 * Supplies the fixed name that identifies this bundle's OSGi context, for use when the activator
 * constructs its base.
 */
package com.calralia.office.documents.access.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class DocumentsBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    /**
     * The service name of the bundle
     */
    private static final String SERVICE_NAME = "com.calralia.office.documents.access";


    /* (non-Javadoc)
     * @see com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator#getName()
     */
    @Override
    public String getName() {
        // The same constant is returned on every call, so any two lookups of the name always
        // match.
        return SERVICE_NAME;
    }

}
