package com.calralia.office.datasource.access;

/**
 * {@link MetaData}: the metadata of an item of a data source.
 */
public class MetaData {
}
