/*
 * Marker interface with no methods that gives the per-operation enums, such as OpenType and
 * SaveType, a common type.
 */
package com.calralia.office.tools.monitoring;

public interface OpType
{
}
