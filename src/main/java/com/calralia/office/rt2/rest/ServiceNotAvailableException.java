/*
 * Checked exception that pairs a message with the name of a missing service, which callers read
 * back through getMissingServiceName.
 */
package com.calralia.office.rt2.rest;

public class ServiceNotAvailableException extends Exception {

	private static final long serialVersionUID = 3874422165341243391L;
	/**
	 * Holds whatever the constructor receives, so it stays null when null is passed.
	 */
	private String serviceMissing = null;

	public ServiceNotAvailableException(String aMsg, String serviceMissing) {
		super(aMsg);
		this.serviceMissing = serviceMissing;
	}

	public String getMissingServiceName() {
		return this.serviceMissing;
	}
}
