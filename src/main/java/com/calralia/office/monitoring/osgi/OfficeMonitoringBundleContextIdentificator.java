/*
 * Returns one fixed name through the identificator interface, and the activator in this package
 * passes an instance of it to its superclass constructor.
 */
package com.calralia.office.monitoring.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class OfficeMonitoringBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    private static final String SERVICE_NAME = "com.calralia.office.monitoring";

    @Override
    public String getName() {
        return SERVICE_NAME;
    }

}
