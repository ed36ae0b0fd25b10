/*
 * Bundle context and activator whose behaviour comes entirely from the base class, given this
 * bundle's identificator.
 */
package com.calralia.office.tools.jms.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class JmsOsgiContextAndActivator  extends OsgiBundleContextAndActivator {

    public JmsOsgiContextAndActivator() {
        super(new JmsOsgiBundleContextIdenticator());
    }

}
