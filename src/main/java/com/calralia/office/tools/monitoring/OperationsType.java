/*
 * Operations categories, typed as OpType alongside the other per-operation enums.
 */
package com.calralia.office.tools.monitoring;

public enum OperationsType implements OpType
{
    NONE,
    INCOMING,
    DISTRIBUTED
}
