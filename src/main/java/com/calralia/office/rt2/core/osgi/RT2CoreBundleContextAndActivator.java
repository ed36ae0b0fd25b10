/*
 * OSGi activator of the rt2 core bundle, which hands its context identificator to the shared base
 * class.
 */
package com.calralia.office.rt2.core.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class RT2CoreBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public RT2CoreBundleContextAndActivator() {
        super(new RT2CoreBundleContextIdentificator());
    }
}
