package com.calralia.office.datasource.access;

/**
 * {@link DataSourceException}: thrown when an item of a data source can't be accessed.
 */
public class DataSourceException extends Exception {

    private static final long serialVersionUID = 1L;
}
