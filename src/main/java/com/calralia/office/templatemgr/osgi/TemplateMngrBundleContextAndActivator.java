package com.calralia.office.templatemgr.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class TemplateMngrBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public TemplateMngrBundleContextAndActivator() {
        // Base class receives a new identificator, which always reports the name
        // com.calralia.office.templatemgr.
        super(new TemplateMngrBundleContextIdentificator());
    }
}
