/*
 * Activator for the recent file list bundle, bound to its context through the identificator that
 * the constructor passes to the base class.
 */
package com.calralia.office.recentfilelist.osgi;

import com.calralia.exception.OXException;
import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class OfficeRecentFileListBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public OfficeRecentFileListBundleContextAndActivator() {
        super(new OfficeRecentFileListBundleContextIdentificator());
    }

    @Override
    public void start() throws OXException {
        super.start();
    }
}
