/*
 * Kinds of event a DocumentEvent reports; NONE is its field default.
 */
package com.calralia.office.tools.monitoring;

public enum EventType {
    NONE,
    CREATE,
    OPEN,
    SAVE,
    CLOSE,
    OPERATIONS,
    ERROR,
    CALCENGINE,
}
