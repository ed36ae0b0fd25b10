/*
 * Kinds of failure carried by an error DocumentEvent; unlike the per-operation enums, it does not
 * implement OpType.
 */
package com.calralia.office.tools.monitoring;

public enum ErrorType {
    NONE,
    CREATE,
    LOAD,
    SAVE
}
