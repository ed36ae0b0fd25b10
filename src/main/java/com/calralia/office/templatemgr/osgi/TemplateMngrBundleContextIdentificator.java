/*
 * Implements the bundle-context identificator contract by returning one constant from getName; the
 * activator passes an instance of it to its base class.
 */
package com.calralia.office.templatemgr.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class TemplateMngrBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    /**
     * Kept constant so every call to getName returns the same name.
     */
    private final static String SERVICE_NAME = "com.calralia.office.templatemgr";

    /* (non-Javadoc)
     * @see com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator#getName()
     */
    @Override
    public String getName() {
        return SERVICE_NAME;
    }
}
