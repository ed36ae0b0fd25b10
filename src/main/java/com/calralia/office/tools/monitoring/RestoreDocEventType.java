/*
 * Restore-related outcomes carried by RestoreDocEvent, typed as OpType.
 */
package com.calralia.office.tools.monitoring;

public enum RestoreDocEventType implements OpType {
    NONE,
    NEW_DOC,
    REMOVED_DOC,
    RESTORED_SUCCESS,
    RESTORED_ERROR;
}
