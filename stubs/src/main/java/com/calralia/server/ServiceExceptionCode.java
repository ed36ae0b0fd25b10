// Stand-in for the middleware host's ServiceExceptionCode: errors about services a bundle needs.
package com.calralia.server;

import com.calralia.exception.OXException;

public enum ServiceExceptionCode {

    SERVICE_UNAVAILABLE("The required service %1$s is temporary not available.");

    private final String message;

    private ServiceExceptionCode(String message) {
        this.message = message;
    }

    public OXException create(Object... args) {
        return new OXException(String.format(message, args));
    }
}
