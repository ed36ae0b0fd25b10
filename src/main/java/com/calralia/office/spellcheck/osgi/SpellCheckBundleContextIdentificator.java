/*
 * Identifies the spell-check bundle's OSGi context by returning one fixed name through the shared
 * identificator interface.
 */
package com.calralia.office.spellcheck.osgi;

import com.calralia.office.tools.common.osgi.context.IOsgiBundleContextIdentificator;

public class SpellCheckBundleContextIdentificator implements IOsgiBundleContextIdentificator {

    private static final String SERVICE_NAME = "com.calralia.office.spellcheck";

    @Override
    public String getName() {
        // Every call returns the same constant string.
        return SERVICE_NAME;
    }
}
