/*
 * Identifies the backup bundle to the shared OSGi context code by always reporting one fixed name.
 */
package com.calralia.office.backup.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class OfficeBackupBundleContextIdentificator implements IOsgiBundleContextIdentificator {

	/**
	 * Same string as this package's prefix, and the value getName returns on every call.
	 */
	private static final String SERVICE_NAME = "com.calralia.office.backup";

	@Override
	public String getName() {
		return SERVICE_NAME;
	}
}
