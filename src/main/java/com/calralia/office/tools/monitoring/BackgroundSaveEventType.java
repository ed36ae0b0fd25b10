package com.calralia.office.tools.monitoring;

/**
 * Values a background save cycle reports; the RESET value clears the average time per document.
 */
public enum BackgroundSaveEventType implements OpType {
    FSS_LAST_CYCLE_DOC_COUNT,
    FSS_LAST_CYCLE_TIME,
    FSS_LAST_CYCLE_TIME_PER_DOC,
    FSS_LAST_CYCLE_TIME_PER_DOC_RESET
}
