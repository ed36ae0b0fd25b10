package com.calralia.office.filter.api;

/**
 * Thrown by the document filters when a document can't be imported or exported.
 */
public class FilterException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Why a filter failed.
     */
    public enum ErrorCode {
        COMPLEXITY_TOO_HIGH
    }

    private final ErrorCode errorcode;

    private final long limit;

    public FilterException(String message, ErrorCode errorcode) {
        this(message, errorcode, 0);
    }

    public FilterException(String message, ErrorCode errorcode, long limit) {
        super(message);
        this.errorcode = errorcode;
        this.limit = limit;
    }

    public ErrorCode getErrorcode() {
        return errorcode;
    }

    public long getLimit() {
        return limit;
    }
}
