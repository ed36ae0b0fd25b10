/*
 * Lets implementers receive an OsgiBundleContextAndActivator through a single setter callback.
 */
package com.calralia.office.tools.common.osgi.context;

public interface OsgiBundleContextAware {

    void setApplicationContext(OsgiBundleContextAndActivator aContext);

}
