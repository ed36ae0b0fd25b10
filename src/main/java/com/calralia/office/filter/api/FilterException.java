package com.calralia.office.filter.api;

/**
 * Thrown by the document filters when a document can't be imported or exported; unchecked, so that callers decide where
 * to handle it.
 */
public class FilterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Why a filter failed.
     */
    public enum ErrorCode {
        COMPLEXITY_TOO_HIGH,
        CRITICAL_ERROR,
        MEMORY_USAGE_TOO_HIGH,
        MEMORY_USAGE_MIN_FREE_HEAP_SPACE_REACHED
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

    public FilterException(Throwable cause, ErrorCode errorcode) {
        super(cause);
        this.errorcode = errorcode;
        this.limit = 0;
    }

    public ErrorCode getErrorcode() {
        return errorcode;
    }

    public long getLimit() {
        return limit;
    }
}
