/*
 * Declares one method that returns a String name for implementers.
 */
package com.calralia.office.tools.common.osgi.context;

public interface IOsgiBundleContextIdentificator {

    public String getName();
}
