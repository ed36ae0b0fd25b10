package com.calralia.office.fields.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

//=============================================================================

public class OfficeFieldsBundleContextAndActivator extends OsgiBundleContextAndActivator {

	//---------------------------------------------------------------------
	public OfficeFieldsBundleContextAndActivator() {
		// Hands the base activator the identificator whose name, com.calralia.office.fields,
		// identifies this bundle's context.
		super(new OfficeFieldsBundleContextIdentificator());
	}
}
