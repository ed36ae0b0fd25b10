/*
 * Activator for the restore bundle, which hands its identificator to the shared OSGi context base
 * class when it is constructed.
 */
package com.calralia.office.backup.restore.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class OfficeRestoreBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public OfficeRestoreBundleContextAndActivator() {
        super(new OfficeRestoreBundleContextIdentificator());
    }
}
