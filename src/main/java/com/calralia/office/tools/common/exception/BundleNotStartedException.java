package com.calralia.office.tools.common.exception;

/**
 * Thrown when a bundle's singleton is asked for before the bundle has started; the message names the bundle.
 */
public class BundleNotStartedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BundleNotStartedException(String bundleName) {
        super("Bundle not started: " + bundleName);
    }
}
