/*
 * Constant names for JMS queues and database client configuration keys; the JDBC prefix is derived
 * from the database prefix so the two stay consistent.
 */
package com.calralia.office.rt2.core.jms;

/**
 * {@link RT2JmsProperties}
 *
 * Property constants
 * 
 */

public interface RT2JmsProperties {
    public static final String DOCUMENT_QUEUE_NAME =  "documents-queue-";
    public static final String DB_CLIENT_CONFIG_PREFIX = "com.calralia.dcs.client.database";
    /**
     * This evaluates to "com.calralia.dcs.client.database.jdbc".
     */
    public static final String DB_CLIENT_JDBC_CONFIG_PREFIX = DB_CLIENT_CONFIG_PREFIX + ".jdbc";
}
