package com.calralia.office.rt2.core.exception;

/**
 * {@link RT2Exception}
 *
 * The basic runtime exception for the rt package
 *
 */
public class RT2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This extends Exception, so it is checked and callers must catch or declare it.
     */
    public RT2Exception(String aMsg) {
        super(aMsg);
    }

    public RT2Exception(String msg, final Throwable cause) {
        super(msg, cause);
    }
}
