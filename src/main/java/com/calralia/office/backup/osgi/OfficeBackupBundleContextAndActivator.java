/*
 * Specializes the shared OSGi bundle context and activator only by handing its constructor a
 * backup-specific identificator instance.
 */
package com.calralia.office.backup.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class OfficeBackupBundleContextAndActivator extends OsgiBundleContextAndActivator {

	public OfficeBackupBundleContextAndActivator() {
		super(new OfficeBackupBundleContextIdentificator());
	}
}
