/*
 * Bundle activator and context for the service tools, built on the
 * ServiceBundleContextIdentificator name.
 */
package com.calralia.office.tools.service.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class ServiceBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public ServiceBundleContextAndActivator() {
        super(new ServiceBundleContextIdentificator());
    }

}
