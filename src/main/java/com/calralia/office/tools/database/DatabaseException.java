/*
 * Checked exception for database failures that can carry a map of string details.
 */
package com.calralia.office.tools.database;

import java.util.Collections;
import java.util.Map;

public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> details;

	public DatabaseException(String message) {
		this(message, null, null);
	}

	public DatabaseException(String message, Throwable cause) {
		this(message, cause, null);
	}

	public DatabaseException(String message, Throwable cause, Map<String, String> details) {
		// Given details are appended to the message in Map.toString form, for example "query
		// failed {table=users}".
		super((null != details) ? message + " " + details : message, cause);
		// Never null: without details, getDetails returns an empty map.
		this.details = (null != details) ? details : Collections.emptyMap();
	}

	/**
	 * @return the details the exception was created with
	 */
	public Map<String, String> getDetails() {
		return details;
	}
}
