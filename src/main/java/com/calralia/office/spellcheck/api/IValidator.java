package com.calralia.office.spellcheck.api;

/**
 * Takes no arguments, so implementations must hold whatever state they check.
 */
public interface IValidator {

	/**
	 * Check start of word comparison
	 */
	boolean isValid();
}
