/*
 * Kinds of document close reported by CloseEvent, typed as OpType.
 */
package com.calralia.office.tools.monitoring;

public enum CloseType implements OpType
{
    NONE,
    CLOSE,
    TIMEOUT
}
