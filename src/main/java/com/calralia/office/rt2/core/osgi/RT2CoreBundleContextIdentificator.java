/*
 * Identifies this OSGi bundle context by returning the fixed bundle id
 * "com.calralia.office.rt2.core" as its name.
 */
package com.calralia.office.rt2.core.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class RT2CoreBundleContextIdentificator implements
		IOsgiBundleContextIdentificator {

	/* The ID of this bundle. */
	private static final String BUNDLE_ID = "com.calralia.office.rt2.core";

	@Override
	public String getName() {
		return BUNDLE_ID;
	}

}
