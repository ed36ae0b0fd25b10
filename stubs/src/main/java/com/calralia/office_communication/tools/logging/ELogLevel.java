// Stands in for the log levels of the maker's communication library.
package com.calralia.office_communication.tools.logging;

public enum ELogLevel {
    E_TRACE,
    E_DEBUG,
    E_INFO,
    E_WARNING,
    E_ERROR
}
