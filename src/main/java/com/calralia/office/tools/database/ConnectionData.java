/*
 * Combines driver connection settings and pool settings into one type.
 */
package com.calralia.office.tools.database;

public interface ConnectionData extends DatabaseConnectionData, ConnectionPoolData {
}
