// Stand-in for the middleware host's OXException: the checked exception of the host API.
package com.calralia.exception;

public class OXException extends Exception {

    private static final long serialVersionUID = 1L;

    public OXException() {
        super();
    }

    public OXException(String message) {
        super(message);
    }

    public OXException(String message, Throwable cause) {
        super(message, cause);
    }

    public OXException(Throwable cause) {
        super(cause);
    }
}
