/*
 * Supplies the inherited OSGi bundle activator with this bundle's identificator; the superclass
 * defines all other behavior.
 */
package com.calralia.office.dcs.registry.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class DcsClientBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public DcsClientBundleContextAndActivator() {
        super(new DcsClientBundleContextIdentificator());
    }
}
