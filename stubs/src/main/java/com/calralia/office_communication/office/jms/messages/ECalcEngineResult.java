// Stands in for the detailed calc-engine results (body of an E_CUSTOM answer) of the maker's JMS
// message library.
package com.calralia.office_communication.office.jms.messages;

public enum ECalcEngineResult {
    E_UNKNOWN_HANDLE
}
