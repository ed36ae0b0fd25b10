package com.calralia.office.tools.doc;

import com.calralia.office.tools.common.error.ErrorCode;

/**
 * A document could not be loaded or saved; the error code says why.
 */
public class OXDocumentException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public OXDocumentException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorcode() {
        return errorCode;
    }
}
