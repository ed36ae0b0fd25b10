// Stand-in for the middleware host's RealtimeException: a failure of the realtime framework, with its code.
package com.calralia.realtime.exception;

import com.calralia.exception.OXException;

public class RealtimeException extends OXException {

    private static final long serialVersionUID = 1L;

    private final RealtimeExceptionCodes code;

    public RealtimeException(RealtimeExceptionCodes code, String message) {
        super(message);
        this.code = code;
    }

    public RealtimeExceptionCodes getCode() {
        return code;
    }
}
