/*
 * Enumerates calc-engine job and document event kinds, typed as OpType like the other
 * per-operation enums.
 */
package com.calralia.office.tools.monitoring;

public enum CalcEngineEventType implements OpType {
    NONE,
    JOB_PROCESSED,
    JOB_ERROR,
    DOC_INIT,
    DOC_EXIT,
    DOC_ERROR,
    DOC_RELOADED
}
