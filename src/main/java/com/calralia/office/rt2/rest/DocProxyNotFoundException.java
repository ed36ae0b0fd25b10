/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.calralia.office.rt2.rest;

public class DocProxyNotFoundException extends Exception {

	private static final long serialVersionUID = -3133269170474808496L;

	public DocProxyNotFoundException(String aMsg) {
		super(aMsg);
	}
}
