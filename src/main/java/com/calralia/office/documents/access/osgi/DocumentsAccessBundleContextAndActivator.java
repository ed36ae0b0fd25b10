/*
 * Bundle activator that ties the shared OSGi context-and-activator base to this bundle's
 * identifying name.
 */
package com.calralia.office.documents.access.osgi;

import com.calralia.office.tools.common.osgi.context.OsgiBundleContextAndActivator;

public class DocumentsAccessBundleContextAndActivator extends OsgiBundleContextAndActivator {

    public DocumentsAccessBundleContextAndActivator() {
        super(new DocumentsBundleContextIdentificator());
    }
}
