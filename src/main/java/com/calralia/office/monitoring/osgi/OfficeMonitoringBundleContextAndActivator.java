/*
 * Gives the shared OSGi bundle context and activator base a new monitoring identificator at
 * construction.
 */
package com.calralia.office.monitoring.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class OfficeMonitoringBundleContextAndActivator extends OsgiBundleContextAndActivator {
    public OfficeMonitoringBundleContextAndActivator() {
        super(new OfficeMonitoringBundleContextIdentificator());
    }
}
