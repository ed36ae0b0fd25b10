/*
 * Supplies the fixed name com.calralia.office.fields through the IOsgiBundleContextIdentificator
 * contract, and the office fields activator hands an instance of it to its base activator.
 */
package com.calralia.office.fields.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

/**
 * Implementation of an unique service name for the office fields bundle.
 */
public class OfficeFieldsBundleContextIdentificator implements IOsgiBundleContextIdentificator {

	//---------------------------------------------------------------------
	private static final String SERVICE_NAME = "com.calralia.office.fields";

	//---------------------------------------------------------------------
	public OfficeFieldsBundleContextIdentificator() { }

	//---------------------------------------------------------------------
	public String getName() {
		// Returns the same constant on every call, so all instances report one identical name.
		return SERVICE_NAME;
	}

	//---------------------------------------------------------------------
}
