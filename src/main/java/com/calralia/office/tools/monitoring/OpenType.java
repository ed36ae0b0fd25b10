/*
 * Kinds of document open reported by OpenEvent, typed as OpType.
 */
package com.calralia.office.tools.monitoring;

public enum OpenType implements OpType
{
    NONE,
    BINARY,
    ODF,
    MSX
}
