// Stands in for the calc-engine request kinds of the maker's JMS message library.
package com.calralia.office_communication.office.jms.messages;

public enum ECalcEngineMethod {
    E_CREATE_DOCUMENT,
    E_DESTROY_DOCUMENT,
    E_EXECUTE_OPERATION,
    E_COPY,
    E_PASTE
}
