/*
 * Top-level kind stored in every DocumentEvent; the matching subclasses fix CREATE, OPEN, SAVE and
 * CLOSE.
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
    RESTORE
}
