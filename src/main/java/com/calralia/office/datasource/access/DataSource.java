/*
 * Names the kinds of data source as string keys in a constant holder that cannot be instantiated.
 */
package com.calralia.office.datasource.access;

/**
 * {@link DataSource}
 */
public class DataSource {

    public final static String DRIVE = "drive";
    /**
     * The value is "guardDrive", which differs from the constant's name.
     */
    public final static String DRIVE_GUARD = "guardDrive";
    public final static String MAIL = "mail";
    public final static String TASKS = "tasks";
    public final static String CALENDAR = "calendar";
    public final static String CONTACTS = "contacts";
    public final static String COMPOSE = "compose";

    private DataSource() {
        // prevent instantiation
    }
}
