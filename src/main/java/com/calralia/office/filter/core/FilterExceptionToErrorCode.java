package com.calralia.office.filter.core;

import com.calralia.office.filter.api.FilterException;
import com.calralia.office.tools.common.error.ErrorCode;

/**
 * Maps a filter's exception to the error code the client gets, and logs it at a fitting level.
 */
public class FilterExceptionToErrorCode {

    public enum LogLevel {
        LOGLEVEL_DEBUG, LOGLEVEL_INFO, LOGLEVEL_WARN, LOGLEVEL_ERROR
    }

    private FilterExceptionToErrorCode() {
    }

    /**
     * Too complex documents and a server short of memory are the document's or the load's fault and get their own
     * codes; any other filter error gives the default.
     */
    public static ErrorCode map(FilterException e, ErrorCode defaultErrorCode) {
        if (null == e || null == e.getErrorcode()) {
            return defaultErrorCode;
        }
        switch (e.getErrorcode()) {
            case COMPLEXITY_TOO_HIGH:
                return ErrorCode.LOADDOCUMENT_COMPLEXITY_TOO_HIGH_ERROR;
            case MEMORY_USAGE_TOO_HIGH:
            case MEMORY_USAGE_MIN_FREE_HEAP_SPACE_REACHED:
                return ErrorCode.GENERAL_MEMORY_TOO_LOW_ERROR;
            default:
                return defaultErrorCode;
        }
    }

    /**
     * Documents that are too complex or too large for the memory are expected events (info); other filter errors are
     * errors.
     */
    public static LogLevel determineLogLevel(FilterException e) {
        if (null != e && null != e.getErrorcode() && e.getErrorcode() != FilterException.ErrorCode.CRITICAL_ERROR) {
            return LogLevel.LOGLEVEL_INFO;
        }
        return LogLevel.LOGLEVEL_ERROR;
    }

    public static void log(org.apache.commons.logging.Log log, LogLevel level, String message, String context, FilterException e) {
        final String text = message + context + " (" + ((null == e) ? "" : e.getErrorcode()) + ")";
        switch (level) {
            case LOGLEVEL_DEBUG:
                log.debug(text, e);
                break;
            case LOGLEVEL_INFO:
                log.info(text);
                break;
            case LOGLEVEL_WARN:
                log.warn(text, e);
                break;
            default:
                log.error(text, e);
                break;
        }
    }
}
