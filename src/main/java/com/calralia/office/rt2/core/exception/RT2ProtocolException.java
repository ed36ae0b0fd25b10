package com.calralia.office.rt2.core.exception;

/**
 * {@link RT2ProtocolException}
 *
 * general runtime 2 protocol specific exceptions
 * i.e. unknown, often runtime errors are logged with that kind of exception
 *
 */
public class RT2ProtocolException extends RT2Exception {
    private static final long serialVersionUID = 7445433512108654783L;

    public RT2ProtocolException(String aMsg) {
        super(aMsg);
    }

    /**
     * The cause is kept, so its stack trace stays reachable through getCause.
     */
    public RT2ProtocolException(String aMsg, final Throwable cause) {
        super(aMsg, cause);
    }
}
