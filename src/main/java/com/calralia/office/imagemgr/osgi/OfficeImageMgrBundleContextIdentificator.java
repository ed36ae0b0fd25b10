/*
 * Names the image manager bundle for the bundle context identificator interface by always
 * returning the constant SERVICE_NAME from getName.
 */
package com.calralia.office.imagemgr.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class OfficeImageMgrBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    public static final String SERVICE_NAME = "com.calralia.office.imagemgr";

    @Override
    public String getName() {

        return SERVICE_NAME;
    }
}
