/*
 * Activator of the spell-check bundle; it hands the base activator this bundle's context
 * identificator.
 */
package com.calralia.office.spellcheck.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class SpellCheckBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public SpellCheckBundleContextAndActivator() {
        super(new SpellCheckBundleContextIdentificator());
    }
}
