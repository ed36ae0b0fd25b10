/*
 * Kinds of save reported by SaveEvent, typed as OpType.
 */
package com.calralia.office.tools.monitoring;

public enum SaveType implements OpType
{
    NONE,
    CLOSE,
    OPS_100,
    OPS_15MINS
}
