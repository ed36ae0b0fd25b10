/*
 * Declares a store that maps string names to serializable values, with one setter and two typed
 * getters, the second returning a caller-supplied default.
 */
package com.calralia.office.tools.common;

import java.io.Serializable;

public interface IMap {

	// - API -------------------------------------------------------------------
	
	public <T extends Serializable >void set(String sElement, T aValue) throws Exception;
	
	public <T extends Serializable >T get(String sElement) throws Exception;
	
	public <T extends Serializable >T get(String sElement, T aDefault) throws Exception;

	// -------------------------------------------------------------------------
	
	} // interface IMap
