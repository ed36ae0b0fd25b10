// Stands in for the result codes of the maker's JMS request/reply library.
package com.calralia.office_communication.jms.core.plain;

public enum EErrorCode {
    E_OK,
    E_CUSTOM,
    E_TIMEOUT,
    E_ERROR
}
