package com.calralia.office.rest.tools;

/**
 * The HTTP status codes the document actions answer with.
 */
public enum HttpStatusCode {
    OK(200),
    BAD_REQUEST(400),
    FORBIDDEN(403);

    private final int statusCode;

    HttpStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
